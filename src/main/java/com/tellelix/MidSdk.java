package com.tellelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.caldavel.gmsupersdk.constant.NewApi;
import com.tellelix.common.IMidHandler;
import com.tellelix.common.MidBaseChannelApi;
import com.tellelix.common.MidCache;
import com.tellelix.config.MidConfig;
import com.tellelix.entity.MidEventParams;
import com.tellelix.entity.MidPayParams;
import com.tellelix.entity.result.MidLoginResult;
import com.tellelix.entity.result.MidOrderResult;
import com.tellelix.entity.result.MidResult;
import com.tellelix.forum.IMidForum;
import com.tellelix.forum.MidWebForum;
import com.valnevia.http.HttpAsyn;
import com.valnevia.http.HttpAsynCallback;
import com.valnevia.sdk.MQUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Entry of the Mid layer. The game calls it; it drives the channel (MidChannelApi) and hands the
 * channel's results to the IMidHandler given to init. Game steps and devices are reported to the
 * Mid server.
 */
public class MidSdk {
    private static final String TAG = "MidSdk";
    private static final String CONFIG_CACHE = "mid_config_info";

    private static MidBaseChannelApi channelApi;

    /**
     * The device info is cached before the channel starts, because the game reads the cache as
     * soon as the init result reaches it.
     */
    public static void init(Activity activity, IMidHandler handler) {
        MidCache.init(activity);
        Config.load(activity);
        channelApi = new MidChannelApi();
        channelApi.setApiHandlers(
                result -> handler.onInit(result),
                result -> handler.onLogin(loginResult(result)),
                result -> handler.onLogout(result),
                result -> handler.onPay(result));
        channelApi.init(activity);
    }

    /** A channel login answers with the JSON text of the login in msg; its token goes to the game. */
    private static MidLoginResult loginResult(MidResult result) {
        MidLoginResult login = new MidLoginResult();
        login.ret = result.ret;
        login.msg = result.msg;
        if (result.ret == 0) {
            try {
                login.token = new JSONObject(result.msg).getString("token");
            } catch (JSONException e) {
                Log.w(TAG, "login without token: " + result.msg);
                login.ret = -1;
            }
        }
        return login;
    }

    /** Sends data as JSON to the Mid server; the answer is only logged. */
    private static void report(final String path, Map<String, Object> data) {
        HttpAsyn.post(NewApi.midServerUrl() + path, new JSONObject(data), new HttpAsynCallback() {
            @Override
            public void onFinish(int code, String responseString) {
                Log.w(TAG, path + " failed: " + responseString);
            }

            @Override
            public void onSuccess(int code, String responseString) {
                Log.d(TAG, path + " answered " + code);
            }
        });
    }

    /** The device ids that go with every report. */
    private static Map<String, Object> deviceInfo() {
        MidConfig config = Config.midConfig();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mac", config.mac);
        data.put("idfa", config.idfa);
        data.put("udid", config.udid);
        data.put("oaid", config.oaid);
        return data;
    }

    public static class Game {
        public static void login() {
            channelApi.onLogin();
        }

        public static void logout() {
            channelApi.onLogout();
        }

        public static void pay(MidPayParams payParams) {
            MidOrderResult order = new MidOrderResult();
            order.orderId = payParams.orderId;
            order.payParams = payParams;
            channelApi.onPay(order);
        }

        public static void event(MidEventParams params) {
            channelApi.onEvent(params);
        }

        public static void exit() {
            channelApi.onExit();
        }

        /** Reports that the game reached step n (loading, update, ...). */
        public static void step(int step) {
            Map<String, Object> data = deviceInfo();
            data.put("step", step);
            report("/game/step", data);
        }

        /** Reports the device a role plays on. */
        public static void saveGameDevice(int partnerId, String roleId, String serverId, String userId) {
            Map<String, Object> data = deviceInfo();
            data.put("partnerId", partnerId);
            data.put("roleId", roleId);
            data.put("serverId", serverId);
            data.put("userId", userId);
            report("/game/device", data);
        }
    }

    /** Hands the game activity's lifecycle to the channel. */
    public static class LifeCycle {
        public static void onCreate(Context context, Bundle savedInstanceState) {
            // The game forwards onCreate before init, when no channel exists yet; the channel's
            // init does its own create work then.
            if (channelApi != null) {
                channelApi.getLifeCycle().onCreate(context, savedInstanceState);
            }
        }

        public static void onStart() {
            channelApi.getLifeCycle().onStart();
        }

        public static void onRestart() {
            channelApi.getLifeCycle().onRestart();
        }

        public static void onResume() {
            channelApi.getLifeCycle().onResume();
        }

        public static void onPause() {
            channelApi.getLifeCycle().onPause();
        }

        public static void onStop() {
            channelApi.getLifeCycle().onStop();
        }

        public static void onDestroy() {
            channelApi.getLifeCycle().onDestroy();
        }

        public static void onNewIntent(Intent intent) {
            channelApi.getLifeCycle().onNewIntent(intent);
        }

        public static void onActivityResult(int requestCode, int resultCode, Intent data) {
            channelApi.getLifeCycle().onActivityResult(requestCode, resultCode, data);
        }

        public static void onSaveInstanceState(Bundle outState) {
            channelApi.getLifeCycle().onSaveInstanceState(outState);
        }

        public static void onRestoreInstanceState(Bundle savedInstanceState) {
            channelApi.getLifeCycle().onRestoreInstanceState(savedInstanceState);
        }

        public static void onConfigurationChanged(Configuration newConfig) {
            channelApi.getLifeCycle().onConfigurationChanged(newConfig);
        }

        public static void onBackPressed() {
            channelApi.getLifeCycle().onBackPressed();
        }

        public static void onWindowFocusChanged(boolean hasFocus) {
            channelApi.getLifeCycle().onWindowFocusChanged(hasFocus);
        }

        public static void onAttachedToWindow() {
            channelApi.getLifeCycle().onAttachedToWindow();
        }

        public static void finish() {
            channelApi.getLifeCycle().finish();
        }

        public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            channelApi.getLifeCycle().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public static class Config {
        private static MidConfig midConfig;

        public static MidConfig midConfig() {
            return midConfig;
        }

        /**
         * Collects the device ids and the forum address and caches them. Android has no IDFA and
         * no advertising-id or OAID provider is in this build: idfa is an anonymous id made once
         * and kept in the cache, and oaid stays empty.
         */
        static void load(Context context) {
            MidConfig cached = MidCache.getCache(CONFIG_CACHE, MidConfig.class);
            MidConfig config = new MidConfig();
            config.mac = macAddress();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            config.udid = androidId == null ? "" : androidId;
            config.idfa = cached != null && !TextUtils.isEmpty(cached.idfa) ? cached.idfa : UUID.randomUUID().toString();
            config.oaid = "";
            config.forumUrl = MQUtils.getConfig(context, "ForumUrl").trim();
            MidCache.putCache(CONFIG_CACHE, config);
            midConfig = config;
        }

        /** The Wi-Fi MAC address, or "" where the system hides it. */
        private static String macAddress() {
            try {
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                byte[] address = wlan == null ? null : wlan.getHardwareAddress();
                if (address != null) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : address) {
                        mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return mac.toString();
                }
            } catch (SocketException e) {
                Log.w(TAG, "no mac: " + e);
            }
            return "";
        }
    }

    public static class Forum {
        /** True when the game config names a forum address. */
        public static boolean exist() {
            return Config.midConfig != null && !TextUtils.isEmpty(Config.midConfig.forumUrl);
        }

        public static IMidForum create(Activity activity) {
            return new MidWebForum(activity, Config.midConfig.forumUrl);
        }
    }

    /** Hands the game Application's events to the channel's application through MidApplication. */
    public static class Application {
        static MidApplication midApplication;

        /** Comes first in a process; each Application gets its own MidApplication. */
        public static void attachBaseContext(Context base) {
            midApplication = new MidApplication();
            midApplication.attachBaseContext(base);
        }

        public static void onCreate(android.app.Application application) {
            midApplication.onCreate(application);
        }

        public static void onConfigurationChanged(Configuration newConfig) {
            midApplication.onConfigurationChanged(newConfig);
        }

        public static void onTerminate() {
            midApplication.onTerminate();
        }

        public static void onTrimMemory(int level) {
            midApplication.onTrimMemory(level);
        }

        public static void onLowMemory() {
            midApplication.onLowMemory();
        }
    }
}
