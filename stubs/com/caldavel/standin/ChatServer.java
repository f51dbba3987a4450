/*
 * Stand-in for the GM chat server that WebChatSocketService talks to (the game's chat server is
 * not here). One plain WebSocket server on 127.0.0.1 plays both of its endpoints, told apart by
 * the query: the sign-in socket (.../ws/chat/auth?gameId&userId&token) answers 1000 with a
 * MessageLog (a fresh connect token and the user's name); the room socket (...&token=<connect
 * token>&userName&req=auth) answers its first 999 with the 2003 history, and carries 2001 (new
 * messages) and 2012 (not-disturb state) when a run or a test calls say / setNotDisturb.
 * A sign-in whose body does not match the query, or a room socket with an unknown connect token,
 * is closed. Every frame is a 4-byte big-endian message id followed by the protobuf body; each
 * frame that arrives is kept for the caller to read (nextFrame).
 */
package com.caldavel.standin;

import com.caldavel.gmspersdk.proto.QpMessageBeanModel;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ChatServer extends WebSocketServer {

    /** A frame that reached the server: on which socket, its id and its sign-in body. */
    public static class Frame {
        public final boolean room;
        public final int id;
        public final QpMessageBeanModel.QpMessageBean bean;

        Frame(boolean room, int id, QpMessageBeanModel.QpMessageBean bean) {
            this.room = room;
            this.id = id;
            this.bean = bean;
        }
    }

    private final BlockingQueue<Frame> received = new LinkedBlockingQueue<>();
    private final List<QpMessageBeanModel.ChatMsg> history = new ArrayList<>();
    /** connect token → user name, handed out on sign-in. */
    private final Map<String, String> connectTokens = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile int notDisturb = 1;

    public ChatServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts listening on an ephemeral port and returns the ws:// address of both endpoints. */
    public String startAndGetUrl() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("chat stand-in did not start");
        }
        return "ws://127.0.0.1:" + getPort();
    }

    /** The next frame a client sent, or null when none came within the timeout. */
    public Frame nextFrame(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Adds messages to the room's history and pushes them to the open room sockets as one 2001. */
    public void say(String fromUserName, String... texts) {
        QpMessageBeanModel.ChatHistoryRes.Builder news = QpMessageBeanModel.ChatHistoryRes.newBuilder();
        for (String text : texts) {
            QpMessageBeanModel.ChatMsg msg = QpMessageBeanModel.ChatMsg.newBuilder()
                    .setMessage(ByteString.copyFrom(text, StandardCharsets.UTF_8))
                    .setFromUserName(fromUserName)
                    .build();
            synchronized (history) {
                history.add(msg);
            }
            news.addChatMsgList(msg);
        }
        sendToRooms(2001, news.build());
    }

    /** Sets the user's do-not-disturb state and pushes it to the open room sockets as 2012. */
    public void setNotDisturb(int state) {
        notDisturb = state;
        sendToRooms(2012, QpMessageBeanModel.NotDisturbRes.newBuilder().setNotDisturbState(state).build());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Peer peer = new Peer(parseQuery(handshake.getResourceDescriptor()));
        conn.setAttachment(peer);
        if (peer.room && !connectTokens.containsKey(String.valueOf(peer.query.get("token")))) {
            conn.close(1008, "unknown connect token");
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frame) {
        Peer peer = conn.getAttachment();
        int id = frame.getInt();
        byte[] body = new byte[frame.remaining()];
        frame.get(body);
        QpMessageBeanModel.QpMessageBean bean;
        try {
            bean = QpMessageBeanModel.QpMessageBean.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            conn.close(1003, "bad body");
            return;
        }
        boolean first = !peer.seen;
        peer.seen = true;
        received.add(new Frame(peer.room, id, bean));
        if (!peer.room && id == 1000) {
            if (!String.valueOf(bean.getGameId()).equals(peer.query.get("gameId"))
                    || !String.valueOf(bean.getUserId()).equals(peer.query.get("userId"))
                    || !bean.getToken().equals(peer.query.get("token"))) {
                conn.close(1008, "sign-in does not match");
                return;
            }
            String connectToken = UUID.randomUUID().toString().replace("-", "");
            String userName = "user" + bean.getUserId();
            connectTokens.put(connectToken, userName);
            send(conn, 1000, QpMessageBeanModel.MessageLog.newBuilder()
                    .setConnectToken(connectToken).setUserName(userName).setNotDisturb(notDisturb).build());
        } else if (peer.room && id == 999 && first) {
            QpMessageBeanModel.ChatHistoryRes.Builder res = QpMessageBeanModel.ChatHistoryRes.newBuilder();
            synchronized (history) {
                res.addAllChatMsgList(history);
            }
            send(conn, 2003, res.build());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close(1003, "binary frames only");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    /** One client socket: its query, which endpoint it is, and whether it has sent a frame yet. */
    private static class Peer {
        final Map<String, String> query;
        final boolean room;
        boolean seen;

        Peer(Map<String, String> query) {
            this.query = query;
            this.room = "auth".equals(query.get("req"));
        }
    }

    private void sendToRooms(int id, MessageLite body) {
        for (WebSocket conn : getConnections()) {
            Peer peer = conn.getAttachment();
            if (conn.isOpen() && peer != null && peer.room) {
                send(conn, id, body);
            }
        }
    }

    private static void send(WebSocket conn, int id, MessageLite body) {
        byte[] bytes = body.toByteArray();
        ByteBuffer frame = ByteBuffer.allocate(4 + bytes.length);
        frame.putInt(id);
        frame.put(bytes);
        frame.flip();
        conn.send(frame);
    }

    private static Map<String, String> parseQuery(String resource) {
        Map<String, String> query = new HashMap<>();
        String raw = URI.create(resource).getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }
}
