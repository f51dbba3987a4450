package com.caldavel.gmsupersdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.caldavel.gmsupersdk.floatingview.weight.FloatingMessgeView;
import com.caldavel.gmsupersdk.floatingview.weight.FloatingView;
import com.caldavel.gmsupersdk.service.WebChatSocketService;
import com.caldavel.standin.ChatServer;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The common start of the chat jobs: the chat stand-in on 127.0.0.1, a signed-in game, the ball. */
public class ChatFixture {
    public static final String PAGE_URL = "http://127.0.0.1:9/chat";

    public ChatServer server;
    public MQActivity game;
    public WebChatSocketService service;
    public FloatingView ball;
    private ServiceController<WebChatSocketService> serviceController;
    private static final Map<String, Object> INITIAL = new HashMap<>();

    /** Starts the chat stand-in, points the settings at it, starts the game and signs in. */
    public void signIn() throws Exception {
        resetStatics();
        server = new ChatServer();
        String url = server.startAndGetUrl();
        System.setProperty("sdk.chat.auth.url", url);
        System.setProperty("sdk.chat.room.url", url);
        System.setProperty("sdk.chat.page.url", PAGE_URL);
        game = Robolectric.buildActivity(MQActivity.class).setup().get();
        IBase.getInstance().MQLogin();
        idle();
    }

    /** Lets the system bind WebChatSocketService, then shows the ball. */
    public void showBall() {
        serviceController = Robolectric.buildService(WebChatSocketService.class).create();
        service = serviceController.get();
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(game, WebChatSocketService.class), service.onBind(new Intent()));
        ball = FloatingView.getInstance(game);
        ball.showFloat();
        idle();
    }

    public void stop() throws Exception {
        if (serviceController != null) {
            serviceController.destroy();
        }
        if (server != null) {
            // The service's own close comes first: a close from the server would make it reconnect.
            for (int i = 0; i < 100 && !server.getConnections().isEmpty(); i++) {
                Thread.sleep(20);
            }
            server.stop(2000);
        }
        System.clearProperty("sdk.chat.auth.url");
        System.clearProperty("sdk.chat.room.url");
        System.clearProperty("sdk.chat.page.url");
        resetStatics();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most 5 s) until the tag has logged a message starting with msg the given number of times. */
    public static void waitForLog(String tag, String msg, int times) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(msg)).count() >= times) {
                return;
            }
            Thread.sleep(20);
        }
        StringBuilder logs = new StringBuilder();
        ShadowLog.getLogsForTag(tag).forEach(l -> logs.append('\n').append(l.msg));
        assertTrue(tag + " never logged " + msg + ", only:" + logs, false);
    }

    /**
     * The ball and the bubble are singletons with a saved place kept in statics: each test starts
     * from the values the classes started with (read on the first call, before any ball is shown).
     */
    private static void resetStatics() throws Exception {
        for (Class<?> c : new Class<?>[]{FloatingView.class, FloatingMessgeView.class}) {
            for (String name : new String[]{"mFloatingView", "mFloatBallParamsX", "mFloatBallParamsY"}) {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                String key = c.getName() + "." + name;
                if (INITIAL.containsKey(key)) {
                    f.set(null, INITIAL.get(key));
                } else {
                    INITIAL.put(key, f.get(null));
                }
            }
        }
    }
}
