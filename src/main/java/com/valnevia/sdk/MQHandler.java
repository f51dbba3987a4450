package com.valnevia.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs MQHelper's messages on the main thread. Message 25 keeps the screen on.
 */
public class MQHandler extends Handler {
	static final int KEEP_SCREEN_ON = 25;

	public MQHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == KEEP_SCREEN_ON) {
			IBase.getInstance().getMQActivity().setKeepScreenOn(true); //保持屏幕常亮
		}
	}
}
