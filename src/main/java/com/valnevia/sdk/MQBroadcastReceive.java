package com.valnevia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MQActivity for ACTION_CONFIGURATION_CHANGED: a change (rotation, screen size)
 * can bring the system bars back, so they are hidden again.
 */
public class MQBroadcastReceive extends BroadcastReceiver {
	private final MQActivity mActivity;

	public MQBroadcastReceive(MQActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		MQUtils.dumpD("configuration changed");
		MQUtils.hideSystemUI(mActivity);
	}
}
