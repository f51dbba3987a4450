/*
 * Runs NewWebSocketService against an ActivitySocketServer that each test starts; its URL is
 * published under the system property URL_KEY, which is cleared afterwards. The tests check the
 * JSON frames the service sends, and how server pushes reach ServiceCallBack depending on code and
 * commandId. They also check that the socket closes on destroy and on the game-logout broadcast.
 * Because the socket runs on its own thread, results are read from blocking queues with timeouts,
 * and closes are awaited by polling.
 */
package com.caldavel.gmsupersdk.newsocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caldavel.standin.ActivitySocketServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewWebSocketServiceTest {
    private static final String URL_KEY = "sdk.activity.socket.url";
    private ActivitySocketServer server;

    @Before
    public void setUp() throws Exception {
        server = new ActivitySocketServer();
        System.setProperty(URL_KEY, server.startAndGetUrl());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(URL_KEY);
        server.stop(1000);
    }

    /**
     * Waits up to 10 s for the next text the server received, fails if none came, and parses it as
     * JSON.
     */
    private JSONObject nextFrame() throws Exception {
        String frame = server.received.poll(10, TimeUnit.SECONDS);
        assertTrue("no frame reached the server", frame != null);
        return new JSONObject(frame);
    }

    @Test
    public void boundServiceSendsOnOpenBeatsDispatchesAndCloses() throws Exception {
        ServiceController<NewWebSocketService> controller = Robolectric.buildService(NewWebSocketService.class).create();
        // onBind returns the service's Binder, whose getService hands back the service instance.
        NewWebSocketService service = ((NewWebSocketService.Binder) controller.get().onBind(new Intent())).getService();
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        service.setServiceCallBack((NewWebSocketService.ServiceCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NewWebSocketService.ServiceCallBack.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        // Stores request data for commandIds 1 to 5, then connects. Frames 1, 2, 3 and 5 arrive; 4
        // never does.
        service.setRequestData("u1", "s1", "su1", "g1", 1);
        service.sendRequestData("u1", "s1", "su1", "g1", 2);
        service.sendRequestData2("u1", "s1", "su1", "g1", 3);
        service.sendreRequestData("u1", "s1", "su1", "g1", 4);
        service.sendRequestDataIAA("u1", "s1", "su1", "g1", 5);
        service.contectSocket();

        JSONObject first = nextFrame();
        assertEquals(1, first.getInt("commandId"));
        assertEquals("u1", first.getString("uid"));
        assertEquals("s1", first.getString("serviceId"));
        assertEquals("g1", first.getString("gameId"));
        assertEquals("su1", first.getString("superUserId"));
        assertEquals("/webSocket", server.path);
        for (int id : new int[]{2, 3, 5}) {
            assertEquals(id, nextFrame().getInt("commandId"));
        }
        // After 15 s of looper time, the heartbeat sends commandIds 1 and 3 again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, nextFrame().getInt("commandId"));
        assertEquals(3, nextFrame().getInt("commandId"));

        // Each row is a code, a commandId and the expected callback record. A 200 with an unlisted
        // commandId 7, and a 500 even with 9526, both end in getServiceData.
        String[][] cases = {{"200", "9526", "popWindow http://a"}, {"200", "9890", "openIAA http://a"},
                {"200", "6860", "openGM http://a"}, {"200", "20005", "OpenFloat"}, {"200", "1099", "popMarWindow"},
                {"200", "7", "getServiceData"}, {"500", "9526", "getServiceData"}};
        for (String[] c : cases) {
            server.push("{\"code\":" + c[0] + ",\"commandId\":" + c[1] + ",\"data\":{\"url\":\"http://a\"}}");
            assertEquals(c[2], calls.poll(10, TimeUnit.SECONDS));
        }

        controller.destroy();
        // Polls for at most 200 × 25 ms = 5 s until the server sees the close.
        for (int i = 0; i < 200 && !server.getConnections().isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(server.getConnections().isEmpty());
    }

    @Test
    public void restartWithNoIntentThenGameLogoutClosesTheSocket() throws Exception {
        ServiceController<NewWebSocketService> controller = Robolectric.buildService(NewWebSocketService.class).create();
        NewWebSocketService service = controller.get();
        // The system restarts a sticky service with no intent.
        service.onStartCommand(null, 0, 1);
        service.setRequestData("u1", "s1", "su1", "g1", 1);
        service.contectSocket();
        assertEquals(1, nextFrame().getInt("commandId"));

        // The logout broadcast sets webSocketClient to null and closes the server's connection.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(NewWebSocketService.STR_COMMANDID_GAME_LOGOUT));
        shadowOf(getMainLooper()).idle();
        assertNull(service.webSocketClient);
        for (int i = 0; i < 200 && !server.getConnections().isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(server.getConnections().isEmpty());
        controller.destroy();
    }
}
