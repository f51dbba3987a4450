package com.valnevia.sdk;

import android.os.Message;

import com.valnevia.sd.master.BuildConfig;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meeting point with the game: the Native and Jni members hand values to the game's script side,
 * all through one engine bridge call, each to a global function named after the event.
 */
public class MQHelper {
	public static final boolean DEBUG = BuildConfig.DEBUG;
	private final MQHandler mHandler = new MQHandler();

	/** 游戏配置项，与MQUtils.getConfig读同一份配置 */
	public static String NativeGetConfigItem(String key) {
		return MQUtils.getConfig(IBase.getInstance().getMQActivity(), key);
	}

	public static void sendMessageDelayed(int what, Object obj, long delayMillis) {
		MQHandler handler = IBase.getInstance().getMQHandler();
		handler.sendMessageDelayed(Message.obtain(handler, what, obj), delayMillis);
	}

	/** 通知游戏回到前台 */
	public static void JniForeground() {
		callGame("MQForeground", "");
	}

	/** 回传MQInvoke的结果 */
	public void NativeInvokeEnd(String method, String value) {
		callGame("MQInvokeEnd", json("method", method, "value", value));
	}

	public MQHandler getMQHandler() {
		return mHandler;
	}

	public void setDeviceOaid(String oaid) {
		callGame("MQDeviceOaid", oaid);
	}

	public void setPhoneInfo(String mac, String idfa, String udid) {
		callGame("MQPhoneInfo", json("mac", mac, "idfa", idfa, "udid", udid));
	}

	/** The one way into the game. */
	static void callGame(String function, String value) {
		MQUtils.dumpD(function + ": " + value);
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(function, value);
	}

	/** Pairs of key and value; a null value is left out. */
	private static String json(String... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				json.put(pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			MQUtils.dumpE(e.getMessage());
		}
		return json.toString();
	}
}
