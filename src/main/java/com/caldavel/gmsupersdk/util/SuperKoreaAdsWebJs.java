/*
 * Acts as a JavaScript bridge for an ads/payment web page. The page calls callAndroidFunction with
 * a JSON string whose "action" field selects which callback method receives the accompanying data.
 * Unknown actions and "get_user_info" do nothing, and any parse or callback exception is logged
 * and swallowed.
 */
package com.caldavel.gmsupersdk.util;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public class SuperKoreaAdsWebJs {
	OnSuperWebAdsJsCallback onSuperWebJsCallback;

	public SuperKoreaAdsWebJs(OnSuperWebAdsJsCallback onSuperWebJsCallback) {
		this.onSuperWebJsCallback = onSuperWebJsCallback;
	}

	public interface OnSuperWebAdsJsCallback {

		void onGetUserInfo(String role);

		void ongetSuperUserInfo(String game_info);

		void onGoGm(String url);

		void onPayAction(String goods_id, String menu_id, String good_name, String remark, String money);

		void onPayMsgInfo(String game_info);

		void webPayMsgInfo(String game_info, String order_id);

		void message_reply_game(String status);

		void playAds(String order_sn, String slot_id);

		void playAdsZp(String order_sn, String slot_id);

		void playAdsLucky(String order_sn, String slot_id);

		void playClose();
	}

	/**
	 * Exposed to page script by the annotation; WebView runs such methods on a background thread,
	 * so callbacks that touch UI must post to the main thread themselves.
	 */
	@JavascriptInterface
	public void callAndroidFunction(String str) {
		Log.e("Jsmith", "callAndroidFunction:" + str);
		try {
			JSONObject obj = new JSONObject(str);
			String action = obj.optString("action");
			switch (action) {
				case "get_user_info":
					break;
				case "webDidLoad":
					onSuperWebJsCallback.ongetSuperUserInfo(obj.optString("data"));
					break;
				case "pay_action":
					// "data" may hold either a JSON string or a nested object, since optString
					// returns the object's text; missing fields become empty strings.
					JSONObject jsonObject = new JSONObject(obj.optString("data"));
					String goods_id = jsonObject.optString("goodId");
					String menu_id = jsonObject.optString("menuId");
					String good_name = jsonObject.optString("goodName");
					String remark = jsonObject.optString("remark");
					String money = jsonObject.optString("money");
					Log.i("ces", "" + goods_id);
					onSuperWebJsCallback.onPayAction(goods_id, menu_id, good_name, remark, money);
					break;
				case "webPayMsgInfo":
					String payMsgInfo = obj.optString("data");
					// The order id is read from the "type" field, not from "data".
					String order_id = obj.optString("type");
					onSuperWebJsCallback.webPayMsgInfo(payMsgInfo, order_id);
					break;
				case "webPayAction":
					onSuperWebJsCallback.onPayMsgInfo(obj.optString("data"));
					break;
				case "gotoGM":
					onSuperWebJsCallback.onGoGm(obj.optString("data"));
					break;
				case "message_reply_game":
					Log.e("Api", "message_reply_game");
					String message_reply_game = obj.optString("data");
					onSuperWebJsCallback.message_reply_game(message_reply_game);
					break;
				case "pay_success":
					// Payment results and game close share onGetUserInfo, told apart only by a
					// fixed status string.
					onSuperWebJsCallback.onGetUserInfo("pay_success");
					break;
				case "pay_fail":
					Log.e("Api", "message_reply2");
					onSuperWebJsCallback.onGetUserInfo("pay_fail");
					break;
				case "game_close":
					onSuperWebJsCallback.onGetUserInfo("game_close");
					break;
				case "playAds":
					// These use strict getters, so a missing "data", "orderSn" or "adsId" throws,
					// is caught below, and the callback is skipped.
					String orderSn = new JSONObject(str).getJSONObject("data").getString("orderSn");
					String slotId = new JSONObject(str).getJSONObject("data").getString("adsId");
					onSuperWebJsCallback.playAds(orderSn, slotId);
					break;
				case "playAdsZp":
					String orderSnzp = new JSONObject(str).getJSONObject("data").getString("orderSn");
					String slotIdzp = new JSONObject(str).getJSONObject("data").getString("adsId");
					onSuperWebJsCallback.playAdsZp(orderSnzp, slotIdzp);
					break;
				case "playAdsLucky":
					String orderSnLucky = new JSONObject(str).getJSONObject("data").getString("orderSn");
					String slotIdLucky = new JSONObject(str).getJSONObject("data").getString("adsId");
					onSuperWebJsCallback.playAdsLucky(orderSnLucky, slotIdLucky);
					break;
				case "close":
					onSuperWebJsCallback.playClose();
					break;
			}
		} catch (Exception e) {
			// Failures end here without any callback, so the page receives no error reply.
			Log.e("Jsmith", e.getMessage());
		}
	}

}
