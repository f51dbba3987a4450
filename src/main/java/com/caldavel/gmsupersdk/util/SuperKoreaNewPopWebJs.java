/*
 * Acts as a JavaScript bridge for the login, payment and navigation pop-up page.
 * callAndroidFunction parses the page's JSON message and uses its "action" field to pick a
 * callback method. Some actions also read user data from SuperHelper's game handle remark and send
 * it back through onGetUserInfo. Unknown actions are ignored, and exceptions are logged and
 * swallowed, so a bad message does not reach the host.
 */
package com.caldavel.gmsupersdk.util;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.supersdk.presenter.SuperHelper;

import org.json.JSONObject;

public class SuperKoreaNewPopWebJs {
	OnSuperWebJsCallback onSuperWebJsCallback;

	public SuperKoreaNewPopWebJs(OnSuperWebJsCallback onSuperWebJsCallback) {
		this.onSuperWebJsCallback = onSuperWebJsCallback;
	}

	public interface OnSuperWebJsCallback {
		void openPopup(String name);

		void onBack();

		void openGMRecharge();

		void onUploadUserInfo(String ext);

		void onLoginSuccess(String ext);

		void onLoginCache();

		void onLoginOut();

		void onGoToIndex(String index, String url, String params);

		void oneKeyLogin();

		void jump_game(String jump_game, String opened_game);

		void jump_wx(String url);

		void open_service();

		void close_dialog();

		void open_url(String url);

		void onGetUserInfo(String role);

		void start_game(JSONObject json);

		void onPayAction(String goodId, String menuId, String goodName, String remark, String money, String payState);

		void webPayMsgInfo(String name, String order_id);

		void message_reply_game(String status);
	}

	@JavascriptInterface
	public void callAndroidFunction(String str) {
		Log.e("Jsmith", "callAndroidFunction-:" + str);
		try {
			JSONObject obj = new JSONObject(str);
			String action = obj.optString("action");
			switch (action) {
				case "get_user_info":
					// The remark must be a JSON string; otherwise the parse throws and no user
					// info is sent back.
					String user_info = SuperHelper.geApi().getGameHandle().getRemark();
					JSONObject remarkJson = new JSONObject(user_info);
					JSONObject jsonObjectUserinfo = new JSONObject();
					String super_user_token = remarkJson.optString("super_token");
					String super_user_id = remarkJson.optString("super_user_id");
					String super_role_id = remarkJson.optString("super_role_id");
					jsonObjectUserinfo.put("super_user_token", super_user_token);
					jsonObjectUserinfo.put("super_user_id", super_user_id);
					jsonObjectUserinfo.put("game_id", SuperHelper.geApi().getGame_id());
					// channel_id is filled from getPlatform(), alongside fields copied from the
					// remark.
					jsonObjectUserinfo.put("channel_id", SuperHelper.geApi().getPlatform());
					jsonObjectUserinfo.put("super_role_id", super_role_id);
					onSuperWebJsCallback.onGetUserInfo(jsonObjectUserinfo.toString());
					break;
				case "get_pay_action":
					String pay_info = SuperHelper.geApi().getGameHandle().getRemark();
					// Sends the remark back unparsed, unlike get_user_info.
					onSuperWebJsCallback.onGetUserInfo(pay_info);
					break;
				case "pay_action":
					JSONObject jsonObject = new JSONObject(obj.optString("data"));
					String goodId = jsonObject.optString("goodId");
					String menuId = jsonObject.optString("menuId");
					String goodName = jsonObject.optString("goodName");
					String remark = jsonObject.optString("remark");
					String money = jsonObject.optString("money");
					String payState = jsonObject.optString("payState");
					Log.i("ces", "" + goodId);
					onSuperWebJsCallback.onPayAction(goodId, menuId, goodName, remark, money, payState);
					break;
				case "go_to_index_action":
					String go_to_index = obj.optString("index");
					String go_to_index_url = obj.optString("url");
					String go_to_index_params = obj.optString("params");
					// optString gives "" for a missing index, so equals is null-safe; index "25"
					// turns this into a payment using "payParams", and any other index is
					// forwarded as navigation.
					if (go_to_index.equals("25")) {
						String payParams = obj.optString("payParams");
						JSONObject payParamsObj = new JSONObject(payParams);
						String goodId2 = payParamsObj.optString("goodId");
						String menuId2 = payParamsObj.optString("menuId");
						String goodName2 = payParamsObj.optString("goodName");
						String remark2 = payParamsObj.optString("remark");
						String money2 = payParamsObj.optString("money");
						String payState2 = payParamsObj.optString("payState");
						Log.i("ces", "支付：" + goodId2);
						onSuperWebJsCallback.onPayAction(goodId2, menuId2, goodName2, remark2, money2, payState2);
					} else {
						onSuperWebJsCallback.onGoToIndex(go_to_index, go_to_index_url, go_to_index_params);
					}
					break;
				case "webPayMsgInfo":
					String payMsgInfo = obj.optString("data");
					// As in the ads bridge, the order id comes from "type".
					String order_id = obj.optString("type");
					onSuperWebJsCallback.webPayMsgInfo(payMsgInfo, order_id);
					break;
				case "openGMRecharge":
					onSuperWebJsCallback.openGMRecharge();
					break;
				case "game_switch_logout":
					onSuperWebJsCallback.onGetUserInfo("game_switch_logout");
					break;
				case "message_reply":
					Log.e("Api", "message_reply2");
					onSuperWebJsCallback.onGetUserInfo("message_reply");
					break;
				case "message_reply_game":
					Log.e("Api", "message_reply_game");
					String message_reply_game = obj.optString("data");
					onSuperWebJsCallback.message_reply_game(message_reply_game);
					break;
				case "start_game":
					// optJSONObject yields null when "data" is absent or not an object, and that
					// null is passed to the callback.
					JSONObject start_game_obj = obj.optJSONObject("data");
					onSuperWebJsCallback.start_game(start_game_obj);
					break;
				case "jump_game":
					JSONObject jump_game_obj = obj.optJSONObject("data");
					// A missing "data" object makes this throw a NullPointerException, which the
					// catch swallows, so jump_game is not called.
					String jump_game = jump_game_obj.optString("packageName");
					String opened_game = jump_game_obj.optString("packageUrl");
					onSuperWebJsCallback.jump_game(jump_game, opened_game);
					break;
				case "jump_wxgroup":
					String jump_wx = obj.optString("data");
					Log.e("Api", "message_reply2:" + jump_wx);
					onSuperWebJsCallback.jump_wx(jump_wx);
					break;
				case "open_url":
					String open_url = obj.optString("data");
					onSuperWebJsCallback.open_url(open_url);
					break;
				case "back_action":
					onSuperWebJsCallback.onBack();
					break;
				case "webActiveId":
					// Reports through onGetUserInfo with this fixed literal rather than the page's
					// data.
					onSuperWebJsCallback.onGetUserInfo("game_activte");
					break;
				case "openPopup":
					// Any popup name the page sends is ignored; an empty string is always passed.
					onSuperWebJsCallback.openPopup("");
					break;
				case "hzsdk_close":
					onSuperWebJsCallback.close_dialog();
					break;
				case "webDidLoad":
					String resultStr = obj.optString("data");
					onSuperWebJsCallback.onUploadUserInfo(resultStr);
					break;
				case "open_service":
					onSuperWebJsCallback.open_service();
					break;
				case "fast_login":
					onSuperWebJsCallback.oneKeyLogin();
					break;
				case "login_success":
					JSONObject jsonObj = obj.optJSONObject("data");
					// Same null risk as jump_game: without a "data" object, onLoginSuccess is not
					// called.
					onSuperWebJsCallback.onLoginSuccess(jsonObj.toString());
					break;
				case "login_cache":
					onSuperWebJsCallback.onLoginCache();
					break;
				case "login_out":
					onSuperWebJsCallback.onLoginOut();
					break;
			}
		} catch (Exception e) {
			// Swallows every failure above, including callback exceptions, after logging the
			// message.
			Log.e("Jsmith", e.getMessage());
		}
	}
}
