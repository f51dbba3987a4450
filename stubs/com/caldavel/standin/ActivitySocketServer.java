/*
 * Stand-in for the game's activity server that NewWebSocketService talks to (that server is not
 * here): a WebSocket server on 127.0.0.1 speaking JSON text frames. It keeps every frame a client
 * sends and pushes the frames it is given to every connected client. Point the SDK at it with the
 * setting sdk.activity.socket.url (NewApi.activitySocketUrl()); the SDK adds the path "/webSocket".
 */
package com.caldavel.standin;

import android.util.Log;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ActivitySocketServer extends WebSocketServer {
    private static final String TAG = "ActivitySocketServer";
    /** The JSON text frames received from clients, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** The path the last client asked for, e.g. "/webSocket". */
    public volatile String path;
    private final CountDownLatch started = new CountDownLatch(1);

    /** A server on 127.0.0.1 on a free port. */
    public ActivitySocketServer() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts the server and returns its address, e.g. "ws://127.0.0.1:40123". */
    public String startAndGetUrl() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("activity server did not start");
        }
        return "ws://127.0.0.1:" + getPort();
    }

    /** Sends one JSON text frame to every connected client. */
    public void push(String json) {
        broadcast(json);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        path = handshake.getResourceDescriptor();
        Log.i(TAG, "open " + path);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.i(TAG, "close " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.e(TAG, "error " + ex);
    }
}
