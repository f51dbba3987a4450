/*
 * Connects the game to MidSdk. MQActivity passes its lifecycle events here and IBase passes MQ*
 * requests, and both are forwarded to MidSdk. MidSdk's results come back through the handler,
 * which reports them to the game through mUtils. onCreate registers that handler with MidSdk.init,
 * so login, logout, pay and exit results can only arrive after it runs. MQInvoke dispatches named
 * string commands, and some of them answer later through getMQHelper().NativeInvokeEnd. Everything
 * here relies on IBase.init having already set mActivity, mUtils and mHelper.
 */
package com.valnevia.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.tellelix.MidForumActivity;
import com.tellelix.MidSdk;
import com.tellelix.common.IMidHandler;
import com.tellelix.common.MidCache;
import com.tellelix.config.MidConfig;
import com.tellelix.entity.MidEventParams;
import com.tellelix.entity.MidPayParams;
import com.tellelix.entity.result.MidLoginResult;
import com.tellelix.entity.result.MidRealNameResult;
import com.tellelix.entity.result.MidResult;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.base.IGmTopupListen;
import com.caldavel.gmsupersdk.constant.FunctionType;
import com.valnevia.sdk.common.PermissionUtils;
import com.google.gson.Gson;
import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.listen.CanEnterListen;
import com.supersdk.presenter.SuperHelper;

import org.json.JSONObject;

/**
 * IBase.getInstance loads this class by its full name "com.valnevia.sdk.Entity", so moving or
 * renaming it makes the app fall back to the plain IBase with no SDK.
 */
public class Entity extends IBase {
	/**
	 * Receives every MidSdk result. Each callback acts only when ret is 0, so a failed or
	 * cancelled result is never passed to the game.
	 */
	IMidHandler handler = new IMidHandler() {
		/** 初始化回调 */
		@Override
		public void onInit(MidResult result) {
			if (result.ret == 0) {
				mUtils.setSdkInited(true);
				// The cached config supplies the device identifiers. setPhoneInfo and setOaid hand
				// them to the MQHelper created in IBase.init, which must already have run.
				MidConfig config = MidCache.getCache("mid_config_info", MidConfig.class);
				Entity.this.setPhoneInfo(config.mac, config.idfa, config.udid);
				Entity.this.setOaid(MidSdk.Config.midConfig().oaid);
			}
		}
		/** 登录回调 */
		@Override
		public void onLogin(MidLoginResult result) {
			if (result.ret == 0) {
				Entity.this.setOaid(MidSdk.Config.midConfig().oaid);
				// The local class gives loginEnd an object holding just platformId and token. The
				// platform id is read from the app config key PartnerID, not from the SDK result.
				class LoginInfo{
					public String platformId;
					public String token;
				}
				LoginInfo loginInfo = new LoginInfo();
				loginInfo.platformId = MQUtils.getConfig(mActivity, "PartnerID");
				loginInfo.token = result.token;
				mUtils.loginEnd(loginInfo);
			}
		}
		/** 登出回调 */
		@Override
		public void onLogout(MidResult result) {
			if (result.ret == 0) {
				mUtils.logoutEnd();
			}
		}
		/** 支付回调 */
		@Override
		public void onPay(MidResult result) {
			if (result.ret == 0) { //充值成功
				mUtils.rechargeEnd(true);
			}
		}
		/** 退出回调 */
		@Override
		public void onExit(MidResult result) {
			if (result.ret == 0) {
				//退出游戏操作
				mUtils.destroy(true);
			}
		}
		/** 实名认证回调 */
		@Override
		public void onRealName(MidRealNameResult result) {
			int authResult = result.ret;
		}		
	};

	/**
	 * Protected, so instances come from IBase.getInstance, which is in the same package and
	 * creates this class by reflection.
	 */
	protected Entity() {

	}

	@Override
	public void MQLogin() {
		MidSdk.Game.login();
	}

	@Override
	public void MQLogout() {
		MidSdk.Game.logout();
	}

	@Override
	public void MQInvoke(String method, String value) {
		dump("invoke:method=" + method + ",value=" + value);
		MidEventParams eventParams = new MidEventParams();
		Gson gson = new Gson();
		// The value is JSON with ServerName and ServerID. The answer is "1" or "0" through
		// NativeInvokeEnd, sent later from canEnter's callback. A missing key or bad JSON answers
		// "0" at once instead.
		if (method.equalsIgnoreCase("OnSelectServer")) {
			try {
				JSONObject json = new JSONObject(value);
				GameInfor gameInfor = new GameInfor();
				gameInfor.setService_name(json.getString("ServerName"));
				gameInfor.setService_id(json.getString("ServerID"));
				SuperHelper.geApi().canEnter(gameInfor, new CanEnterListen() {
					@Override
					public void canEnterListen(boolean b) {
						getMQHelper().NativeInvokeEnd(method, b?"1":"0");
						dump("OnSelectServer: " + b);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				getMQHelper().NativeInvokeEnd(method, "0");
				dump("OnSelectServer: " + e.getMessage());
			}
			// Each handled command returns here so it never reaches the numeric step fallback at
			// the end.
			return;
		}else if (method.equalsIgnoreCase("GMStore") || method.equalsIgnoreCase("ResourcesStore") || method.equalsIgnoreCase("SuperDiscount")) {
			// GMStore is only the starting value. The three checks below repeat the outer
			// condition, so one of them always sets the final type.
			FunctionType type = FunctionType.GMStore;
			if(method.equalsIgnoreCase("GMStore")){
				type = FunctionType.GMStore;
			}else if(method.equalsIgnoreCase("ResourcesStore")){
				type = FunctionType.ResourcesStore;
			}else if(method.equalsIgnoreCase("SuperDiscount")){
				type = FunctionType.SuperDiscount;
			}
			GMHelper.geApi().openGMStore(type, mActivity, new IGmTopupListen() {
				@Override
				public void onTopupClick() {
					// A top-up click is reported on the UI thread as NativeInvokeEnd with a null
					// value. Nothing is reported if the store is closed without a click.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getMQHelper().NativeInvokeEnd(method, null);
						}
					});
				}
			});
			return;
		} else if(method.equalsIgnoreCase("OpenForum")) {
			// When MidSdk reports no forum, the command does nothing and the game gets no reply.
			if(MidSdk.Forum.exist()) {
				Intent intent = new Intent(mActivity.getApplicationContext(), MidForumActivity.class);
				intent.putExtra("userId", value);
				mActivity.startActivity(intent);
			}
			return ;
		} else if(method.equalsIgnoreCase("EnterGame") || method.equalsIgnoreCase("CreateRole") || method.equalsIgnoreCase("LevelChanged")) {
			// Gson fills Event by field name, and every field is a string. Level, VIP level and
			// server ID are parsed with Integer.valueOf, so "PlayerLevel":"12" gives roleLevel 12,
			// while "12a" throws NumberFormatException out of MQInvoke before any event is sent.
			Event event = gson.fromJson(value, Event.class);
			eventParams.userId = event.UserID;
			eventParams.roleId = event.RoleID;
			eventParams.roleName = event.PlayerName;
			eventParams.roleLevel = Integer.valueOf(event.PlayerLevel);
			eventParams.roleVipLevel = Integer.valueOf(event.PlayerVipLevel);
			eventParams.serverId = Integer.valueOf(event.ServerID);
			eventParams.serverName = event.ServerName;
			eventParams.roleCreateTime = event.RoleTime;
			eventParams.currentTime = event.ServerTime;
			// The event type codes are CreateRole 0, EnterGame 1 and LevelChanged 2. Only
			// EnterGame also saves the device record, with PartnerID parsed as an integer.
			if(method.equalsIgnoreCase("EnterGame")) {
				eventParams.type = 1;
		        MidSdk.Game.saveGameDevice(Integer.valueOf(MQUtils.getConfig(mActivity, "PartnerID")), event.RoleID, event.ServerID, event.UserID);
			}else if(method.equalsIgnoreCase("CreateRole")) {
				eventParams.type = 0;
			}else if(method.equalsIgnoreCase("LevelChanged")) {
				eventParams.type = 2;
			}
			// This branch sends no NativeInvokeEnd reply and falls through to the end of the
			// method.
			MidSdk.Game.event(eventParams);
		} else {
			// Any other command name must be a number: "3" calls MidSdk.Game.step(3). A name like
			// "Foo" throws NumberFormatException, which is printed and ignored.
			try {
				MidSdk.Game.step(new Integer(method));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ;
		}
	}

	@Override
	public void MQRechargeBegin() {

	}

	@Override
	public void MQRechargeEnd() {

	}

	@Override
	public void MQRecharge(MQRecharge recharge) {
		// Copies the game's order into MidPayParams. The price is narrowed to float, the
		// description reuses the product name, and the count is fixed at 1. The outcome arrives
		// later in handler.onPay.
		MidPayParams payParams = new MidPayParams();
		payParams.userId = recharge.userId;
		payParams.orderId= recharge.orderId;
		payParams.price = (float) recharge.price;
		payParams.roleId = recharge.roleId;
		payParams.roleName = recharge.playerName;
		payParams.roleLevel = recharge.playerLevel;
		payParams.roleVipLevel = recharge.vipLevel;
		payParams.serverId = recharge.serverId;
		payParams.serverName = recharge.serverName;
		payParams.productId = recharge.productId;
		payParams.productName = recharge.productName;
		payParams.description = recharge.productName;
		payParams.buyCount = 1;
		MidSdk.Game.pay(payParams);
	}

	@Override
	public boolean MQDestroy() {
		// Only asks MidSdk to exit. The teardown itself runs in handler.onExit through
		// mUtils.destroy(true), and only if ret is 0.
		MidSdk.Game.exit();
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The LifeCycle call comes before MidSdk.init, so the SDK sees onCreate before it is
		// initialized with the handler.
		MidSdk.LifeCycle.onCreate(mActivity, savedInstanceState);
		sdkInit();
	}

	private void sdkInit() {
		MidSdk.init(mActivity, handler);
	}

	@Override
	public void onStart() {
		// This and the following lifecycle overrides only forward to MidSdk.LifeCycle. MQActivity
		// calls most of them after its own super call.
		MidSdk.LifeCycle.onStart();
	}

	@Override
	public void onStop() {
		MidSdk.LifeCycle.onStop();
	}

	@Override
	public void onPause() {
		MidSdk.LifeCycle.onPause();
	}

	@Override
	public void onResume() {
		MidSdk.LifeCycle.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		MidSdk.LifeCycle.onNewIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		MidSdk.LifeCycle.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		MidSdk.LifeCycle.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		MidSdk.LifeCycle.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		MidSdk.LifeCycle.onDestroy();
	}

	@Override
	public void onRestart() {
		MidSdk.LifeCycle.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MidSdk.LifeCycle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		MidSdk.LifeCycle.onBackPressed();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		MidSdk.LifeCycle.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow() {
		MidSdk.LifeCycle.onAttachedToWindow();
	}

	@Override
	public void finish() {
		MidSdk.LifeCycle.finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to IBase's empty hook, then PermissionUtils, then MidSdk, in that
		// order.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MidSdk.LifeCycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	private void dump(String text) {
		Log.d("xqw-action", text);
	}
	
	/**
	 * Field names must match the JSON keys exactly; a renamed field is silently left null by Gson.
	 */
	class Event {
		public String UserID;
		public String PlayerName;
		public String PlayerLevel;
		public String PlayerVipLevel;
		public String ServerID;
		public String ServerName;
		public String Union;
		public String RoleID;
		public String GoldNum;
		public String RoleTime;
		public String ServerTime;
	}
}
