/*
 * Default game-to-SDK layer used when no SDK subclass is present. Almost every hook is empty:
 * MQLogout reports the logout at once, and MQShare and MQDestroy return false. getInstance chooses
 * the one shared instance, either the subclass found by name or this class. init must run before
 * the getters, setOaid or setPhoneInfo, because it creates the MQUtils and MQHelper they use.
 */
package com.valnevia.sdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class IBase {
	/**
	 * Created lazily on the first getInstance call and reused for the rest of the process.
	 */
	private static IBase mBase = null;
	public MQActivity mActivity = null;
	public MQUtils mUtils = null;
	private MQHelper mHelper = null;
	
	public static IBase getInstance() {
		/** 自动加载接口实例，有接入SDK则直接加载接口实例，无接入SDK则使用基类，子类按照需要自行扩展 */
		if(mBase == null) {
			// Only ClassNotFoundException falls back to a plain IBase. When the class exists, the
			// reflective instance replaces it, and its constructor must be reachable from this
			// package.
			try {
				Class clsBase = Class.forName("com.valnevia.sdk.Entity");
				try {
					mBase = (IBase) clsBase.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				mBase = new IBase();
			}
		}
		return mBase;
	}
	public void init(MQActivity activity) {
		mActivity = activity;
		mUtils = new MQUtils();
		mHelper = new MQHelper();
	}

	/** 内部调用接口 */
	public MQUtils getMQUtils() {
		return mUtils;
	}
	public MQHelper getMQHelper() {
		return mHelper;
	}
	public MQHandler getMQHandler() {
		// Dereferences mHelper, so calling it before init throws NullPointerException.
		return mHelper.getMQHandler();
	}
	public MQActivity getMQActivity() {
		return mActivity;
	}
	public void setOaid(String oaid) {
		mHelper.setDeviceOaid(oaid);
	}
	public void setPhoneInfo(String macAddress, String idfa, String udid) {
		mHelper.setPhoneInfo(macAddress, idfa, udid);
	}
	/** SDK外部调用接口 */
	public void MQLogin() {
	}

	public void MQLogout() {
		// With no SDK there is nothing to wait for, so the logout is reported finished
		// immediately.
		mUtils.logoutEnd();
	}

	public void MQBackground() {
	}

	public void MQForeground() {
	}

	public void MQRechargeBegin() {
	}

	public void MQRechargeEnd() {
	}

	public void MQInvoke(String parameter, String data) {
	}

	public boolean MQShare(String productId) {
		// false tells the caller no share was made.
		return false;
	}

	public void MQEnter(String userId) {
	}

	public void MQExit() {
	}

	public boolean MQDestroy() {
		return false;
	}

	public void MQRecharge(MQRecharge recharge) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onDestroy() {
	}

	public void onRestart() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onBackPressed() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onAttachedToWindow() {
	}

	public void finish() {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

}
