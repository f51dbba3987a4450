package com.valnevia.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Brings the game back after its process ended (crash or factory reset). It runs in its own
 * process (":reboot"), waits a second for the game's process to go, then starts the launcher
 * activity, which stops this service when it starts.
 */
public class MQRebootService extends Service {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if (launch != null) {
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(launch);
				}
			}
		}, 1000L);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
