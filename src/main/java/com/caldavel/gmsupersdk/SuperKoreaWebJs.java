/*
 * Receives JSON command strings from a web page's JavaScript, dispatches on the action field, and
 * forwards results to the OnSuperWebJsCallback given at construction. For get_user_info, it reads
 * user and channel data from SuperHelper. Unknown actions do nothing. Any parse or lookup error is
 * logged, and no callback fires.
 */
package com.caldavel.gmsupersdk;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.supersdk.presenter.SuperHelper;

import org.json.JSONObject;

public class SuperKoreaWebJs {
	OnSuperWebJsCallback onSuperWebJsCallback;

	public SuperKoreaWebJs(OnSuperWebJsCallback onSuperWebJsCallback) {
		this.onSuperWebJsCallback = onSuperWebJsCallback;
	}

	public interface OnSuperWebJsCallback {
		void onGetUserInfo(String userInfo);

		void onUploadUserInfo(String data);

		void onBack();

		void onPayAction(String game_account, String cash, String product_name, String pf_overseas, String notify);
	}

	/**
	 * The WebView calls this on its own JavaScript thread, not the main thread, so each callback
	 * also runs there.
	 */
	@JavascriptInterface
	public void callAndroidFunction(String str) {
		Log.e("Jsmith", "callAndroidFunction:" + str);
		try {
			JSONObject obj = new JSONObject(str);
			String action = obj.optString("action");
			switch (action) {
				case "get_user_info":
					// The channel remark must be a JSON object string; some of its keys are
					// renamed, e.g. super_token becomes super_user_token.
					String user_info = SuperHelper.geApi().getGameHandle().getRemark();
					JSONObject remarkJson = new JSONObject(user_info);
					JSONObject jsonObjectUserinfo = new JSONObject();
					jsonObjectUserinfo.put("super_user_token", remarkJson.optString("super_token"));
					jsonObjectUserinfo.put("super_user_id", remarkJson.optString("super_user_id"));
					jsonObjectUserinfo.put("game_id", SuperHelper.geApi().getGame_id());
					jsonObjectUserinfo.put("channel_id", SuperHelper.geApi().getPlatform());
					jsonObjectUserinfo.put("super_role_id", remarkJson.optString("super_role_id"));
					onSuperWebJsCallback.onGetUserInfo(jsonObjectUserinfo.toString());
					break;
				case "webDidLoad":
					String resultStr = obj.optString("data");
					onSuperWebJsCallback.onUploadUserInfo(resultStr);
					break;
				case "back_action":
					onSuperWebJsCallback.onBack();
					break;
				case "pay_action":
					// The data field is itself a JSON string, so it is parsed a second time;
					// absent fields arrive as empty strings, and cash stays text.
					JSONObject jsonObject = new JSONObject(obj.optString("data"));
					String game_account = jsonObject.optString("game_account");
					String cash = jsonObject.optString("cash");
					String product_name = jsonObject.optString("product_name");
					String pf_overseas = jsonObject.optString("pf_overseas");
					String notify = jsonObject.optString("notify");
					Log.i("ces", "" + product_name);
					onSuperWebJsCallback.onPayAction(game_account, cash, product_name, pf_overseas, notify);
					break;
			}
		} catch (Exception e) {
			Log.e("Jsmith", e.getMessage());
		}
	}
}
