/*
 * With MQApplication as the Robolectric application, checks what its start logs and how an
 * uncaught crash on another thread is handled by MQCrash. The crash trace must already be in the
 * MQ log file when the default handler runs. A start of MQRebootService follows, and running that
 * service brings MQActivity back.
 */
package com.valnevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = MQApplication.class)
public class MQApplicationTest {
	private static boolean logged(int level, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MQLib")) {
			if (item.type == level && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startLogsAndCrashComesBackThroughReboot() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The start log line carries the guid, at debug level.
		assertTrue(logged(Log.DEBUG, "mq: " + MQUtils.getGuid(app)));
		assertTrue(logged(Log.ERROR, "dexClass")); // the optional asset is absent
		// Starting the app installs MQCrash as the process-wide default handler.
		assertSame(MQCrash.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

		// A default handler of our own shows what the log held when the default handling came.
		final String[] logAtDefault = {null};
		// The test handler is set before init, and the assertion below shows the crash went on to
		// reach it with the trace already written to the log file.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			try {
				logAtDefault[0] = new String(Files.readAllBytes(MQUtils.getMQLogFile(app).toPath()));
			} catch (Exception ignored) {
			}
		});
		try {
			MQCrash.getInstance().init(app);
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			crashing.start();
			// Waits up to 5 s for the crashing thread to finish, so its handlers have run before
			// the log is checked.
			crashing.join(5000);
		} finally {
			// Cleared in finally so no later test inherits a handler that reads this test's log
			// file.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertTrue(logAtDefault[0].contains("java.lang.IllegalStateException: boom"));

		Intent reboot = shadowOf(app).getNextStartedService();
		assertEquals(MQRebootService.class.getName(), reboot.getComponent().getClassName());
		// Flags 0 and start id 1; the idle that follows gives the service a second to start the
		// activity.
		Robolectric.buildService(MQRebootService.class, reboot).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MQActivity.class.getName(), back.getComponent().getClassName());
	}
}
