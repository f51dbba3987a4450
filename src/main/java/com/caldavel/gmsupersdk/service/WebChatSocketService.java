/*
 * Keeps two WebSocket links for an in-game chat. The first socket is built from requestData and
 * authenticates; its reply carries a connect token that builds the URL for a second socket. The
 * second socket delivers chat messages, unread counts and do-not-disturb state to a
 * ServiceCallBack. Every frame in both directions is a 4-byte big-endian message id followed by a
 * protobuf body, as built by encodeMessageld. Each socket has its own Handler heartbeat that every
 * 5 seconds reconnects a closed client, rebuilds a null one and otherwise sends a 999 frame;
 * blocking connects run on short-lived threads, and a logout broadcast or onDestroy tears both
 * sockets down through closeConnect.
 */
package com.caldavel.gmsupersdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.caldavel.gmspersdk.proto.QpMessageBeanModel;
import com.caldavel.gmsupersdk.constant.NewApi;
import com.caldavel.gmsupersdk.floatingview.weight.FloatingView;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Works both as a started service, where onStartCommand fills requestData, and as a bound one,
 * where a caller reaches contectSocket, contectSocket2 and the setters through Binder.getService.
 */
public class WebChatSocketService extends Service {

    public WebSocketClient webSocketClient;

    /**
     * True from reconnectWs until the first socket's onOpen; while it is set, the heartbeat skips
     * its 999 frame, so nothing is sent on a client that is reconnecting.
     */
    private boolean isReConnect = false;

    /**
     * Credentials for both URLs and for every auth and heartbeat frame; created once in onCreate
     * and only mutated afterwards, so its fields are read fresh at each use.
     */
    private MessageData requestData;
    private MessageData requestDatas;

    private ServiceCallBack serviceCallBack;

    /**
     * Retry cap: the heartbeat re-posts itself while connectNum <= 30, so the 31st closed tick
     * without an onOpen in between (connectNum 31) lets it lapse; onOpen resets the counter to 0.
     */
    private int connectNumAll = 30;
    private int connectNum = 0;
    private int connectNum2 = 0;

    /**
     * Heartbeat period in milliseconds: 5 * 1000 = 5000.
     */
    private static final long HEART_BEAT_RATE = 5 * 1000;

    private static final long HEART_BEAT_RATE2 = 5 * 1000;


    private String url ;
    /**
     * Null until the first socket's 1000 reply; initSocketClient2 passes it to URI.create, so
     * building the second socket depends on that reply having arrived.
     */
    private String url2 ;

    private boolean isReConnect2 = false;

    private CommandIDAccessReceiver commandIDAccessReceiver;

    public static final String STR_COMMANDID_ACCESS = "str_commandId_access";

    public static final String STR_COMMANDID_GAME_LOGOUT = "str_commandId_game_logout";

    public  WebSocketClient webSocketClient2;

    /**
     * -1 means no 2012 reply has come yet; this is the value that 2003 history callbacks pass as
     * noDisturb.
     */
    private int notDisturb = -1;

    private int notDisturb2 = 0;

    /**
     * Handed to FloatingView in the second socket's onClose.
     */
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if(requestData == null){
            requestData = new MessageData();
        }
        registBroadcast();
    }


    /**
     * Creates the first client if there is none, reconnects it if closed, and leaves an open one
     * alone; in each case it then posts the heartbeat, which nothing else starts apart from the
     * runnable re-posting itself.
     */
    public void contectSocket(){
        if (null != webSocketClient) {
            if(webSocketClient.isClosed()){
                reconnectWs();
            }
        } else {
            webSocketClient = null;
            initSocketClient();
        }

        //启动心跳检测
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);

    }

    /**
     * Same as contectSocket for the second socket; the second socket's own onOpen calls it, so its
     * heartbeat starts once that socket opens.
     */
    public void contectSocket2(){
        if (null != webSocketClient2) {
            if(webSocketClient2.isClosed()){
                reconnectWs2();
            }
        } else {
            webSocketClient2 = null;
            initSocketClient2();
        }

        //启动心跳检测
        mHandler2.postDelayed(heartBeatRunnable2, HEART_BEAT_RATE2);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras overwrite requestData on every start. A missing command_id becomes 0. A restart
        // of the sticky service brings no intent and leaves requestData as it is.
        if (intent != null) {
            requestData.setUserId(intent.getStringExtra("user_id"));
            requestData.setGameId(intent.getStringExtra("game_id"));
            requestData.setToken(intent.getStringExtra("token"));
            requestData.setCommandId(intent.getIntExtra("command_id",0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; of the two actions, only logout does
     * anything.
     */
    private void registBroadcast(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STR_COMMANDID_ACCESS);
        intentFilter.addAction(STR_COMMANDID_GAME_LOGOUT);
        commandIDAccessReceiver = new CommandIDAccessReceiver();
        registerReceiver(commandIDAccessReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new Binder, and all of them point at this one service instance.
        return new Binder();
    }

    public class Binder extends android.os.Binder {
        public WebChatSocketService getService() {
            return WebChatSocketService.this;
        }
    }

    private void initSocketClient() {
        // Query values are concatenated without URL encoding. The token here comes from
        // requestData, unlike the connect token used for url2.
        url = NewApi.chatAuthUrl() + "/ws/chat/auth?gameId=" + requestData.getGameId()
                +"&userId=" + requestData.getUserId()+"&token=" +requestData.getToken();

          URI uri = URI.create(url);
        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {

                // A successful open ends any retry run: the counter goes back to 0 and the
                // heartbeat may send again.
                connectNum = 0;
                isReConnect =false;

                // Sends the 1000 auth frame. If gameId or userId is not a decimal int, parseInt
                // throws and the catch drops it, so no auth frame is sent and no 1000 reply will
                // build the second socket.
                try {
                    QpMessageBeanModel.QpMessageBean qpMessageBean = QpMessageBeanModel.QpMessageBean
                            .newBuilder()
                            .setGameId(Integer.parseInt(requestData.getGameId()))
                            .setUserId(Integer.parseInt(requestData.getUserId()))
                            .setToken(requestData.getToken())
                            .build();
                    Log.e("WebChatSocketService","userid"+qpMessageBean.getUserId());
                    webSocketClient.send(encodeMessageld(1000, qpMessageBean.toByteArray()).array());
                    Log.e("WebChatSocketService",""+  encodeMessageld(1000, qpMessageBean.toByteArray()).array().hashCode());
                }catch (Exception e){

                }

                Log.e("WebChatSocketService","onOpen: userId=" + requestData.getUserId() + " gameId=" + requestData.getGameId());
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onMessage(ByteBuffer bytes) {

                // getInt reads the first 4 bytes big-endian, matching encodeMessageld, and
                // advances the position, so remaining() is the body length: a 20-byte frame gives
                // a 16-byte body.
                int messageId = bytes.getInt();
                Log.e("WebChatSocketService","messageLogsize: " + bytes.array().length);
                byte[] messageBody = new byte[bytes.remaining()];
                bytes.get(messageBody);
                Log.e("WebChatSocketService","messageLogsize2: " + messageBody.length);
                try {
                    // Every body is parsed as MessageLog first, even for ids handled with another
                    // type below; a body that fails this parse is rethrown unchecked and the id
                    // branches are skipped.
                    QpMessageBeanModel.MessageLog messageLog = QpMessageBeanModel.MessageLog.parseFrom(messageBody);

                    Log.e("WebChatSocketService","messageLog: " + messageLog.getSerializedSize());

                    // A 1000 reply carries the connect token and user name for the second socket.
                    // url2 is only built here, so initSocketClient2 must not run before this reply
                    // arrives. A later reply replaces the second socket, closing the old one.
                    if(messageId==1000){
                        // userName is URL-encoded as UTF-8, so a name with spaces or non-ASCII
                        // letters survives in the query; the other values are added raw.
                        url2 = NewApi.chatRoomUrl() + "/ws/chat/auth?" + "gameId=" + requestData.getGameId()+ "&userId=" + requestData.getUserId()
                                + "&token=" + messageLog.getConnectToken() + "&userName=" + URLEncoder.encode(messageLog.getUserName(), "UTF-8") + "&req=auth";
                        Log.e("WebChatSocketService","notDisturb: " +messageLog.getNotDisturb());
                        if (webSocketClient2 != null) {
                            webSocketClient2.close();
                        }
                        initSocketClient2();
                    }else if(messageId==2012){
                        // 2012 bodies are parsed a second time as NotDisturbRes; the state is
                        // stored before the callback so that later 2003 history carries it.
                        QpMessageBeanModel.NotDisturbRes notDisturbRes =QpMessageBeanModel.NotDisturbRes.parseFrom(messageBody);
                        notDisturb = notDisturbRes.getNotDisturbState();
                        Log.e("WebChatSocketService2","notDisturbRes: " +notDisturbRes.getNotDisturbState());
                      serviceCallBack.notDisturb(notDisturb);
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                Log.e("WebChatSocketService","onMessage: " + messageId);

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {

                Log.e("WebChatSocketService","onClose: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e("WebChatSocketService","onError: " + ex.getMessage());
            }
        };

        // connect runs only after the new client is stored in webSocketClient, since its thread
        // compares against that field.
        connect();
    }

    private void initSocketClient2() {
        // URI.create throws on a null or malformed url2.
        URI uri = URI.create(url2);
        webSocketClient2 = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                connectNum2 = 0;
                isReConnect2 =false;
                try {
                    QpMessageBeanModel.QpMessageBean qpMessageBean = QpMessageBeanModel.QpMessageBean
                            .newBuilder()
                            .setGameId(Integer.parseInt(requestData.getGameId()))
                            .setUserId(Integer.parseInt(requestData.getUserId()))
                            .setToken(requestData.getToken())
                            .build();
                    // Greets the second socket with a 999 frame, the same id the heartbeats use,
                    // then starts its heartbeat through contectSocket2, which finds this client
                    // open and only posts the runnable. A parseInt failure skips both steps.
                    webSocketClient2.send(encodeMessageld(999, qpMessageBean.toByteArray()).array());
                    Log.e("WebChatSocketService2","onOpen: " +getURI().getHost());
                    contectSocket2();
                }catch (Exception e){

                }

                Log.e("WebChatSocketService2","onOpen: userId=" + requestData.getUserId() + " gameId=" + requestData.getGameId());
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onMessage(ByteBuffer bytes) {

                // Same framing as the first socket: 4-byte big-endian id, then the protobuf body.
                int messageId = bytes.getInt();
                Log.e("WebChatSocketService2","messageLogsize: " + bytes.array().length);
                byte[] messageBody = new byte[bytes.remaining()];
                bytes.get(messageBody);
                Log.e("WebChatSocketService2","messageLogsize2: " + messageBody.length);
                try {
                    // Every id is parsed as ChatHistoryRes first; the 2012 branch parses the same
                    // bytes again as NotDisturbRes.
                    QpMessageBeanModel.ChatHistoryRes chatHistoryRes =QpMessageBeanModel.ChatHistoryRes.parseFrom(messageBody);
                    if(messageId==2003){
                        serviceCallBack.getServiceData(chatHistoryRes.getChatMsgListList(),notDisturb);
                    }else if(messageId==2001){
                        // Each message is decoded as UTF-8, but only the count reaches the
                        // callback: three messages give redMsgData("3").
                        List<String> list = new ArrayList<>();
                        for(QpMessageBeanModel.ChatMsg chatMsg:chatHistoryRes.getChatMsgListList()){
                            list.add(new String(chatMsg.getMessage().toByteArray(), "UTF-8"));
                        }
                        serviceCallBack.redMsgData(list.size() + "");

                    }else if(messageId==2012){
                        QpMessageBeanModel.NotDisturbRes notDisturbRes =QpMessageBeanModel.NotDisturbRes.parseFrom(messageBody);
                        notDisturb = notDisturbRes.getNotDisturbState();
                        Log.e("WebChatSocketService2","notDisturbRes: " +notDisturbRes.getNotDisturbState());
                        serviceCallBack.notDisturb(notDisturb);
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw new RuntimeException(e);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }

                Log.e("WebChatSocketService2","onMessage: " + messageId);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // When the server drops it while the floating view is not showing read state, both
                // sockets are dropped and the first is rebuilt. Its next 1000 reply rebuilds the
                // second. A close of our own (logout, onDestroy) does not reconnect.
                if(remote && !FloatingView.getInstance(mContext).getShowRead())
                {
                    closeConnect();

                    // initSocketClient does not post a heartbeat, and closeConnect has just
                    // removed both. The first heartbeat stays off until contectSocket is called,
                    // while the second restarts when the rebuilt second socket opens.
                    initSocketClient();
                }

                Log.e("WebChatSocketService2","onClose: " + reason);
            }

            @Override
            public void onError(Exception ex) {
                Log.e("WebChatSocketService2","onError: " + ex.getMessage());
            }
        };

        connect2();
    }



    /**
     * Frame layout is a 4-byte big-endian id followed by the body: for id 1000 and a 6-byte body
     * the array is 10 bytes starting 00 00 03 E8. The buffer comes back with its position at the
     * end, so callers send array() rather than the buffer.
     */
    public static ByteBuffer encodeMessageld(int messageId, byte[] body)
    {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + body.length);
        byteBuffer.putInt(messageId);
        byteBuffer.put(body);
        return byteBuffer;
    }

    /**
     * connectBlocking waits for the handshake, so it runs on a new thread rather than on the
     * Handler's thread.
     */
    private void connect() {
        final WebSocketClient client = webSocketClient;
        new Thread() {
            @Override
            public void run() {
                try {
                    // closeConnect may have dropped the client, or a new one taken its place, since.
                    if (client == webSocketClient) {
                        client.connectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    private void connect2() {
        final WebSocketClient client = webSocketClient2;
        new Thread() {
            @Override
            public void run() {
                try {
                    // closeConnect may have dropped the client, or a new one taken its place, since.
                    if (client == webSocketClient2) {
                        client.connectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * 开启重连
     */
    private void reconnectWs() {
        // Sets isReConnect so heartbeat frames pause until onOpen, and removes any pending
        // heartbeat. When called from the heartbeat itself, that runnable re-posts right after,
        // and contectSocket posts it again, so the heartbeat keeps running.
        isReConnect =true;
        mHandler.removeCallbacks(heartBeatRunnable);
        final WebSocketClient client = webSocketClient;
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("WebChatSocketService","开启重连");
                    // reconnectBlocking reuses the existing URI, so the query built in
                    // initSocketClient is sent again unchanged.
                    // closeConnect may have dropped the client, or a new one taken its place, since.
                    if (client == webSocketClient) {
                        client.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    private void reconnectWs2() {
        // Same as reconnectWs for the second socket; reconnectBlocking reuses the url2 query the
        // client was built with, including its connect token.
        isReConnect2 =true;
        mHandler2.removeCallbacks(heartBeatRunnable2);
        final WebSocketClient client = webSocketClient2;
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("WebChatSocketService","开启重连");
                    // closeConnect may have dropped the client, or a new one taken its place, since.
                    if (client == webSocketClient2) {
                        client.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * Stops both heartbeats and closes both clients. The finally nulls both fields even if a close
     * throws, which also makes any pending connect or reconnect thread skip its work.
     */
    private void closeConnect() {
        try {
            mHandler.removeCallbacks(heartBeatRunnable);
            if (null != webSocketClient) {
                webSocketClient.close();
                Log.e("webSocket", "断开连接");
            }

            mHandler2.removeCallbacks(heartBeatRunnable2);
            if (null != webSocketClient2) {
                webSocketClient2.close();
                Log.e("webSocket", "断开连接2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            webSocketClient = null;
            webSocketClient2 = null;
        }
    }

    //send heart
    private Handler mHandler2 = new Handler();

    //每隔5秒进行一次对长连接的心跳检测
    private Runnable heartBeatRunnable2 = new Runnable() {
        @Override
        public void run() {
            Log.e("WebChatSocketService2", "心跳包检测websocket连接状态2");
            // One tick: a closed client counts a retry and reconnects, a null one is rebuilt from
            // url2, and an open one is left alone. Afterwards, while connectNum2 <= 30, the tick
            // re-posts itself and sends a 999 frame unless a reconnect is pending.
            if (null != webSocketClient2) {
                if (!webSocketClient2.isClosed()) {

                } else { //如果已经关闭，就重连
                    connectNum2 += 1;
                    reconnectWs2();
                }
            } else {
                //如果client已为空，重新初始化连接
                webSocketClient2 = null;
                // Rebuilding does not bump connectNum2, so only closed-client ticks count toward
                // the cap.
                initSocketClient2();
            }

            // Example: after 31 closed ticks with no onOpen, connectNum2 is 31, the tick is not
            // re-posted, and the heartbeat stops until contectSocket2 posts it again.
            if(connectNum2 <= connectNumAll){
                //每隔一定的时间，对长连接进行一次心跳检测
                mHandler2.postDelayed(this, HEART_BEAT_RATE2);
                if(!isReConnect2 && webSocketClient2!=null && requestData!=null){
                    try {
                        QpMessageBeanModel.QpMessageBean qpMessageBean = QpMessageBeanModel.QpMessageBean
                                .newBuilder()
                                .setGameId(Integer.parseInt(requestData.getGameId()))
                                .setUserId(Integer.parseInt(requestData.getUserId()))
                                .setToken(requestData.getToken())
                                .build();
                        webSocketClient2.send(encodeMessageld(999, qpMessageBean.toByteArray()).array());
                        Log.i("WebChatSocketService2",  "发送心跳2");
                    }catch (Exception e){

                    }
                }
            }
        }
    };


    //send heart
    private Handler mHandler = new Handler();

    //每隔5秒进行一次对长连接的心跳检测
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e("WebChatSocketService", "心跳包检测websocket连接状态");
            // Same tick as the second socket's heartbeat, but a null client is rebuilt by
            // initSocketClient, which reads requestData again into a new URL.
            if (null != webSocketClient) {
                if (!webSocketClient.isClosed()) {

                } else { //如果已经关闭，就重连
                        connectNum += 1;
                    reconnectWs();
                }
            } else {
                //如果client已为空，重新初始化连接
                webSocketClient = null;
                initSocketClient();
            }

            if(connectNum <= connectNumAll){
                //每隔一定的时间，对长连接进行一次心跳检测
                mHandler.postDelayed(this, HEART_BEAT_RATE);
                if(!isReConnect && webSocketClient!=null && requestData!=null){
                    try {
                        QpMessageBeanModel.QpMessageBean qpMessageBean = QpMessageBeanModel.QpMessageBean
                                .newBuilder()
                                .setGameId(Integer.parseInt(requestData.getGameId()))
                                .setUserId(Integer.parseInt(requestData.getUserId()))
                                .setToken(requestData.getToken())
                                .build();
                        webSocketClient.send(encodeMessageld(999, qpMessageBean.toByteArray()).array());
                        Log.i("WebChatSocketService",  "发送心跳");
                    }catch (Exception e){

                    }

                }
            }
        }
    };

    public class CommandIDAccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The access action is matched but does nothing. Logout closes both sockets and
            // removes both heartbeats, so neither reconnects until contectSocket or contectSocket2
            // is called.
            if(intent.getAction() != null && intent.getAction().equals(STR_COMMANDID_ACCESS)){
            }else if(intent.getAction() != null && intent.getAction().equals(STR_COMMANDID_GAME_LOGOUT)){
                closeConnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.e("webSocket", "onDestroy 断开连接");
        // Undoes onCreate's registration, then closes both sockets and stops their heartbeats.
        unregisterReceiver(commandIDAccessReceiver);
        closeConnect();
        super.onDestroy();
    }

    /**
     * Must be set before any 2003, 2001 or 2012 reply arrives, since every callback call uses it
     * without a null check.
     */
    public void setServiceCallBack(ServiceCallBack serviceCallBack) {
        this.serviceCallBack = serviceCallBack;
    }

    /**
     * Updates the shared requestData in place. Heartbeat and onOpen frames use the new values at
     * once, but an existing client's URL keeps the old ones until initSocketClient builds a new
     * client.
     */
    public void setRequestData(String token , String userId , String gameId , int commandId){
        requestData.setToken(token);
        requestData.setGameId(gameId);
        requestData.setUserId(userId);
        requestData.setCommandId(commandId);
    }


    /**
     * Fills a fresh MessageData in requestDatas on each call, leaving requestData and both
     * connections unchanged.
     */
    public void sendRequestData(String token , String userId , String gameId , int commandId){
        requestDatas = new MessageData();
        requestDatas.setToken(token);
        requestDatas.setGameId(gameId);
        requestDatas.setUserId(userId);
        requestDatas.setCommandId(commandId);


    }

    /**
     * Invoked from inside the sockets' onMessage handlers, so it runs on the WebSocket library's
     * thread rather than the Handler's.
     */
    public interface ServiceCallBack{
        void getServiceData(List<QpMessageBeanModel.ChatMsg> data,int noDisturb);

        void notDisturb(int notDisturb);

        void redMsgData(String data);
    }

    /**
     * Little-endian, lowest byte first, the reverse of encodeMessageld's putInt: 1000 (0x3E8)
     * gives E8 03 00 00. The last byte needs no mask because the (byte) cast keeps only the low 8
     * bits of the shift, so -1 gives FF FF FF FF.
     */
    public static byte[] int2bytes(int res){
        byte[] targets  = new byte[4];
        targets[0]=(byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8 ) & 0xff);// 次低
        targets[2] = (byte) ((res >> 16 ) & 0xff);// 次高
        targets[3] = (byte) (res >> 24);
        return targets;
    }

    private void startScreenActivity() {
    }

}
