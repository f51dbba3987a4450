/*
 * Wraps one broadcast receiver that turns the system's screen-on and screen-off broadcasts into
 * calls on a single ScreenListener. Only those two actions are registered, on the context given to
 * the constructor.
 */
package com.valnevia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 屏幕亮/灭监听：startScreenListner注册，stopScreenListener注销。
 */
public class MQScreen {
	private final Context mContext;
	private ScreenListener mListener = null;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				// The listener is stored before the receiver is registered, so it is set by the
				// time any broadcast arrives.
				mListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mListener.onScreenOff();
			}
		}
	};

	public MQScreen(Context context) {
		mContext = context;
	}

	public void startScreenListner(ScreenListener listener) {
		mListener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mReceiver, filter);
	}

	public void stopScreenListener() {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so this must follow startScreenListner.
		mContext.unregisterReceiver(mReceiver);
	}

	public interface ScreenListener {
		void onScreenOn();
		void onScreenOff();
	}
}
