/*
 * Keeps one WebSocket connection to the activity server alive from an Android service and forwards
 * the server's messages to a bound client. A caller binds, gets the service through
 * Binder.getService, stores request payloads with the set/send methods and a ServiceCallBack, then
 * calls contectSocket. contectSocket starts a 15-second heartbeat on mHandler that reconnects a
 * closed client and resends the payloads. onOpen sends every stored payload, and onMessage routes
 * each parsed reply to a callback by its command id. A logout broadcast or onDestroy stops the
 * heartbeat and drops the client.
 */
package com.caldavel.gmsupersdk.newsocket;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.caldavel.base.JsonFactory;
import com.caldavel.gmsupersdk.constant.NewApi;
import com.caldavel.gmsupersdk.service.SerViceActiveDataBean;
import com.caldavel.utils.SuperUtil;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class NewWebSocketService extends Service {

    /**
     * Null means no client exists yet or closeConnect dropped it; contectSocket and the heartbeat
     * then build a new one, while a reconnect reuses the same instance.
     */
    public WebSocketClient webSocketClient;

    /**
     * Created in onCreate and filled by onStartCommand or setRequestData; it is sent on every open
     * and on every heartbeat that is not reconnecting.
     */
    private MessageData requestData;
    /**
     * Built by sendRequestData and sent only from onOpen.
     */
    private MessageData requestDatas;
    /**
     * Built by sendRequestData2; it is sent from onOpen and again on each heartbeat.
     */
    private MessageData requestOpenDatas;
    private MessageData requestreOpenDatas;

    /**
     * Built by sendRequestDataIAA and sent from onOpen only when that open was not started by
     * reconnectWs.
     */
    private MessageData iaarequestOpenDatas;
    /**
     * Set to true in reconnectWs and cleared at the end of onOpen; while true, the heartbeat skips
     * its sends.
     */
    private boolean isReConnect = false;
    // 心跳检测的最大重连次数
    private int connectNumAll = 2400;
    /**
     * Counts heartbeat ticks that found the client closed; onOpen resets it to 0.
     */
    private int connectNum = 0;

    // websocket 定频心跳 15 秒发一次
    private static final long HEART_BEAT_RATE = 15 * 1000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * heartBeatRunnable runs there.
     */
    private Handler mHandler = new Handler();
    private CommandIDAccessReceiver commandIDAccessReceiver;
    public final static String STR_COMMANDID_ACCESS = "str_commandId_access";
    public final static String STR_COMMANDID_GAME_LOGOUT = "str_commandId_game_logout";
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if (requestData == null) {
            requestData = new MessageData();
        }
        // Paired with unregisterReceiver in onDestroy.
        registBroadcast();
    }

    private ServiceCallBack serviceCallBack;

    // websocket 断线重连
    public void contectSocket() {

        // 如果从未创建过 则创建
        if (webSocketClient != null) {
            if (webSocketClient.isClosed()) {
                reconnectWs();
            }
        } else {
            webSocketClient = null;
            initSocketClient();
        }
        //每隔一段时间就检查是否处于连接状态
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);

    }

    /**
     * Each tick first repairs the connection (reconnect when closed, rebuild when null), then
     * reposts itself and resends requestData and requestOpenDatas.
     */
    private Runnable heartBeatRunnable = new Runnable() {

        @Override
        public void run() {
            //如果连接断开了，去重新连接
            Log.e("webSocketpao", "心跳包检测websocket连接状态");
            if (webSocketClient != null) {
                Log.e("webSocketpao", "fasongs10" + webSocketClient.isClosed());
                if (webSocketClient.isClosed()) {
                    connectNum++;
                    reconnectWs();
                }
            } else {
                //如果client已为空，重新初始化链接
                Log.e("webSocketpao", "fasongs220");
                webSocketClient = null;
                initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            if(connectNum<=connectNumAll){
                mHandler.postDelayed(this, HEART_BEAT_RATE);
                Log.e("webSocketpao", "fasongs0" + isReConnect);
                // Skips the sends while a reconnect is pending, because reconnectWs sets
                // isReConnect before its thread has connected.
                if (!isReConnect) {
                    Log.e("webSocketpao", "fasongs1" + isReConnect);
                    if (null != webSocketClient) {

                        if (requestData != null) {
                            // Both sends share one try, so if the first throws, the second is
                            // skipped until the next tick.
                            try {
                                Log.e("webSocketpao", "fasongs" + JsonFactory.getInstance().toJson(requestData));
                                webSocketClient.send(JsonFactory.getInstance().toJson(requestData));
                                webSocketClient.send(JsonFactory.getInstance().toJson(requestOpenDatas));

                            } catch (Exception e) {
                                // 发送失败时忽略，等待下一次心跳
                            }

                        }
                    }
                }
            }

        }
    };

    //onStartCommand 请求参数
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 粘性服务被系统重启时 intent 为 null
        if (intent != null) {
            // A missing extra yields null for the string fields, and command_id defaults to 0.
            requestData.setUid(intent.getStringExtra("uid"));
            requestData.setServiceId(intent.getStringExtra("service_id"));
            requestData.setGameId(intent.getStringExtra("game_id"));
            requestData.setSuperUserId(intent.getStringExtra("user_id"));
            requestData.setCommandId(intent.getIntExtra("command_id", 0));
        }

        // Runs even when the intent is null, so the device info is refreshed on every start.
        requestData.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    private void registBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(STR_COMMANDID_ACCESS);
        intentFilter.addAction(STR_COMMANDID_GAME_LOGOUT);
        commandIDAccessReceiver = new CommandIDAccessReceiver();
        registerReceiver(commandIDAccessReceiver, intentFilter);
    }


    /**
     * Listens for both registered actions but acts only on the logout action, which closes the
     * connection and stops the heartbeat.
     */
    public class CommandIDAccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 游戏退出时断开连接
            if (intent.getAction() != null && intent.getAction().equals(STR_COMMANDID_GAME_LOGOUT)) {
                closeConnect();
            }
        }
    }


    private void startScreenActivity() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new Binder whose getService hands back this running service
        // instance.
        return new Binder();
    }

    public class Binder extends android.os.Binder {
        public NewWebSocketService getService() {
            return NewWebSocketService.this;
        }
    }


    /**
     * 网址、端口、资源名称  其中包涵了主机号、端口号、资源地址
     */
    private void initSocketClient() {
        //定义网址资源
        URI uri = URI.create(NewApi.activitySocketUrl() + "/webSocket");


        // The overridden callbacks read this service's fields directly, so payloads and
        // serviceCallBack set before or after creation are the ones they see.
        webSocketClient = new WebSocketClient(uri) {


            /**
             * 打开连接
             *
             * @param handshakedata 状态集
             */
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // A successful open ends the failure count, so the heartbeat limit applies only to
                // consecutive failures.
                connectNum=0;
                try {
                    Log.e("webSocketpao", "解析请求 " + JsonFactory.getInstance().toJson(requestData) + ":" + JsonFactory.getInstance().toJson(requestDatas) + ":" + JsonFactory.getInstance().toJson(requestOpenDatas));

                    webSocketClient.send(JsonFactory.getInstance().toJson(requestData));
                    webSocketClient.send(JsonFactory.getInstance().toJson(requestDatas));
                    webSocketClient.send(JsonFactory.getInstance().toJson(requestOpenDatas));
                    // A fresh connection also sends the IAA payload; an open that follows
                    // reconnectWs does not.
                    if (!isReConnect) {
                        webSocketClient.send(JsonFactory.getInstance().toJson(iaarequestOpenDatas));
                    }

                } catch (Exception e) {
                    Log.e("webSocketpao", "解析请求参数失败: " + e.toString());

                }
                // Cleared after the sends, so the next heartbeat tick sends again.
                isReConnect = false;
                Log.e("webSocketpao", "onOpen: " + JsonFactory.getInstance().toJson(requestData));

            }

            /**
             * 接收服务器消息
             *
             * @param message 接收的消息
             */
            @Override
            public void onMessage(String message) {
                Log.e("webSocketpao", "onMessage: " + message);
                // Parses every message as SerViceActiveDataBean. Only code 200 combined with one
                // of the five listed command ids takes a dedicated callback.
                SerViceActiveDataBean bean = new Gson().fromJson(message, SerViceActiveDataBean.class);
                if (bean.getCode() == 200) {
                    if (bean.getCommandId() == 9526) {
                        // For 9526 the callback gets the raw message and the data url, and only
                        // when the url is present.
                        if (serviceCallBack != null && bean.getData() != null && bean.getData().getUrl() != null) {
                            serviceCallBack.popWindow(message, bean.getData().getUrl());
                        }
                        // Each matched id returns here, so getServiceData is not called for it,
                        // even when serviceCallBack is null or the data is missing.
                        return;
                    } else if (bean.getCommandId() == 9890) {
                        if (serviceCallBack != null && bean.getData() != null)
                            serviceCallBack.openIAA(message, bean.getData().getUrl());
                        return;
                    } else if (bean.getCommandId() == 6860) {
                        if (serviceCallBack != null && bean.getData() != null)
                            serviceCallBack.openGM(message, bean.getData().getUrl());
                        return;
                    } else if (bean.getCommandId() == 20005) {
                        //弹浮窗
                        if (serviceCallBack != null)
                            serviceCallBack.OpenFloat(message);
                        return;
                    } else if (bean.getCommandId() == 1099) {
                        if (serviceCallBack != null)
                            serviceCallBack.popMarWindow(message);
                        return;
                    }
                }
                // Non-200 codes and all other command ids go to getServiceData with the raw
                // message.
                if (serviceCallBack != null)
                    serviceCallBack.getServiceData(message);
            }

            /**
             * 连接中断
             *
             * @param code   状态码
             * @param reason 关闭原因
             * @param remote 是否由远端关闭
             */
            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e("webSocketpao", "onClose: " + reason);
            }

            /**
             * 出现错误（一般在出现异常的时候调用）
             *
             * @param ex 异常
             */
            @Override
            public void onError(Exception ex) {
                Log.e("webSocketpao", "onError: " + ex.getMessage());
            }
        };


        // Connects on a background thread, so initSocketClient returns before the connection
        // opens.
        connect();
    }

    private void connect() {
        // Captures the client that was current when connect was called, so the thread can tell
        // whether it has since been replaced or dropped.
        final WebSocketClient client = webSocketClient;
        new Thread() {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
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

    private void reconnectWs() {
        // Set before the thread starts, so heartbeat ticks pause their sends right away.
        isReConnect = true;
        // Removes any pending tick; both callers repost heartBeatRunnable after this returns.
        mHandler.removeCallbacks(heartBeatRunnable);
        final WebSocketClient client = webSocketClient;
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e("webSocketpao", "开启重连");
                    // closeConnect may have dropped the client, or a new one taken its place, since.
                    if (client == webSocketClient) {
                        // Reconnects the same client object, so its callbacks and the payload
                        // fields stay in effect.
                        client.reconnectBlocking();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Stops the heartbeat and closes the current client, if any.
     */
    private void closeConnect() {
        try {
            mHandler.removeCallbacks(heartBeatRunnable);

            if (null != webSocketClient) {
                webSocketClient.close();
                Log.e("webSocketpao", "断开连接");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Nulling in finally clears the field even if close throws, so any pending connect or
            // reconnect thread finds a mismatch and skips its call.
            webSocketClient = null;
        }

    }

    @Override
    public void onDestroy() {
        Log.e("webSocketpao", "onDestroy 断开连接");
        // The receiver is unregistered before closing, so a late logout broadcast cannot call
        // closeConnect a second time.
        unregisterReceiver(commandIDAccessReceiver);
        closeConnect();
        super.onDestroy();
    }

    /**
     * May be null or replaced at any time; every use in onMessage checks for null first.
     */
    public void setServiceCallBack(ServiceCallBack serviceCallBack) {
        this.serviceCallBack = serviceCallBack;
    }

    public interface ServiceCallBack {
        void getServiceData(String data);

        void screenShot(String data);

        void popWindow(String url, String imgType);

        void openIAA(String url, String imgType);

        void openGM(String url, String imgType);

        void popMarWindow(String url);

        void OpenFloat(String url);
    }

    //存储请求参数
    public void setRequestData(String uid, String serviceId, String superUserId, String gameId, int commandId) {
        requestData.setUid(uid);
        requestData.setServiceId(serviceId);
        requestData.setGameId(gameId);
        requestData.setSuperUserId(superUserId);
        requestData.setCommandId(commandId);
        Log.i("webSocketpao", "");
        requestData.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));
    }

    public void sendRequestData(String uid, String serviceId, String superUserId, String gameId, int commandId) {
        // Replaces requestDatas with a new object on each call; it goes out only at the next
        // onOpen.
        requestDatas = new MessageData();
        requestDatas.setUid(uid);
        requestDatas.setServiceId(serviceId);
        requestDatas.setGameId(gameId);
        requestDatas.setSuperUserId(superUserId);
        requestDatas.setCommandId(commandId);
        requestDatas.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));

    }

    public void sendreRequestData(String uid, String serviceId, String superUserId, String gameId, int commandId) {
        requestreOpenDatas = new MessageData();
        requestreOpenDatas.setUid(uid);
        requestreOpenDatas.setServiceId(serviceId);
        requestreOpenDatas.setGameId(gameId);
        requestreOpenDatas.setSuperUserId(superUserId);
        requestreOpenDatas.setCommandId(commandId);
        requestreOpenDatas.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));

    }

    public void sendRequestData2(String uid, String serviceId, String superUserId, String gameId, int commandId) {
        // Replaces requestOpenDatas; the next heartbeat tick sends it as well as the next onOpen.
        requestOpenDatas = new MessageData();
        requestOpenDatas.setUid(uid);
        requestOpenDatas.setServiceId(serviceId);
        requestOpenDatas.setGameId(gameId);
        requestOpenDatas.setSuperUserId(superUserId);
        requestOpenDatas.setCommandId(commandId);
        requestOpenDatas.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));

    }


    public void sendRequestDataIAA(String uid, String serviceId, String superUserId, String gameId, int commandId) {
        // Replaces iaarequestOpenDatas; it takes effect only at the next open that is not a
        // reconnect.
        iaarequestOpenDatas = new MessageData();
        iaarequestOpenDatas.setUid(uid);
        iaarequestOpenDatas.setServiceId(serviceId);
        iaarequestOpenDatas.setGameId(gameId);
        iaarequestOpenDatas.setSuperUserId(superUserId);
        iaarequestOpenDatas.setCommandId(commandId);
        iaarequestOpenDatas.setDevicesInfo(getAndroidID(mContext) + SuperUtil.getDevicesId(mContext));
    }

}
