package com.valnevia.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught exceptions: written to the MQ log, MQRebootService asked to bring the game back, then
 * the default handling (which ends the process).
 */
public class MQCrash implements Thread.UncaughtExceptionHandler {
	private static MQCrash mInstance = null;
	private Thread.UncaughtExceptionHandler mDefault = null;
	private Context mContext = null;

	public static synchronized MQCrash getInstance() {
		if (mInstance == null) {
			mInstance = new MQCrash();
		}
		return mInstance;
	}

	/** Installing twice keeps the first default handler, so it never calls itself. */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		MQUtils.getMQLogFile(mContext);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefault = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			MQUtils.dumpE("crash in " + thread.getName() + ": " + trace);
			mContext.startService(new Intent(mContext, MQRebootService.class));
		} finally {
			if (mDefault != null) {
				mDefault.uncaughtException(thread, ex);
			}
		}
	}
}
