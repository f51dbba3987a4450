package com.caldavel.gmsupersdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caldavel.gmsupersdk.ChatFixture;
import com.caldavel.standin.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebChatSocketServiceTest {
    private final ChatFixture chat = new ChatFixture();

    @After
    public void tearDown() throws Exception {
        chat.stop();
    }

    @Test
    public void logoutBroadcastClosesBothSockets() throws Exception {
        chat.signIn();
        chat.showBall();
        assertEquals(1000, chat.server.nextFrame(5000).id);
        ChatServer.Frame room = chat.server.nextFrame(5000);
        assertTrue(room.room);
        waitForConnections(2);
        // The room socket's onOpen goes on after its first frame (it starts the room heartbeat).
        ChatFixture.waitForLog("WebChatSocketService2", "onOpen: userId=", 1);

        chat.game.sendBroadcast(new Intent(WebChatSocketService.STR_COMMANDID_GAME_LOGOUT));
        ChatFixture.idle();
        assertNull(chat.service.webSocketClient);
        assertNull(chat.service.webSocketClient2);
        waitForConnections(0);
        // Frames sent before the close may still be queued: only what comes later counts.
        while (chat.server.nextFrame(0) != null) {
        }

        // Nothing signs in again afterwards, neither at once nor on a later heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(chat.server.nextFrame(500));
        assertEquals(0, chat.server.getConnections().size());
    }

    private void waitForConnections(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (chat.server.getConnections().size() != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, chat.server.getConnections().size());
    }
}
