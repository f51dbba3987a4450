package com.caldavel.gmsupersdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.caldavel.gmspersdk.proto.QpMessageBeanModel;
import com.caldavel.gmsupersdk.ChatFixture;
import com.caldavel.standin.ChatServer;

import org.java_websocket.client.WebSocketClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    @Test
    public void nullRestartIntentAndAnotherSignInReplyLeaveOneRoomSocketForAnyUserName() throws Exception {
        chat.signIn();
        chat.showBall();
        // The system restarts a sticky service with no intent.
        chat.service.onStartCommand(null, 0, 1);
        assertEquals(1000, chat.server.nextFrame(5000).id);
        assertTrue(chat.server.nextFrame(5000).room);
        waitForConnections(2);
        ChatFixture.waitForLog("WebChatSocketService2", "onOpen: userId=", 1);

        // A second 1000 reply (as after the sign-in socket reconnects), for a name with a space.
        WebSocketClient oldRoom = chat.service.webSocketClient2;
        Matcher token = Pattern.compile("token=([^&]+)").matcher(oldRoom.getURI().getRawQuery());
        assertTrue(token.find());
        byte[] reply = QpMessageBeanModel.MessageLog.newBuilder().setConnectToken(token.group(1))
                .setUserName("Kim Hero").build().toByteArray();
        chat.service.webSocketClient.onMessage(ByteBuffer.wrap(WebChatSocketService.encodeMessageld(1000, reply).array()));
        ChatServer.Frame room = chat.server.nextFrame(5000);
        assertTrue(room.room);
        assertEquals(999, room.id);
        assertTrue(chat.service.webSocketClient2.getURI().getRawQuery().contains("&userName=Kim+Hero&"));
        // The old room socket is closed: the sign-in socket and the new room socket are left.
        waitForConnections(2);
        assertTrue(oldRoom.isClosed());
    }

    private void waitForConnections(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (chat.server.getConnections().size() != count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, chat.server.getConnections().size());
    }
}
