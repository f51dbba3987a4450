/*
 * Builds MQActivity with Robolectric and checks its window setup, keep-screen-on handling,
 * broadcast receivers, low-memory reports and a hidden reset gesture. Calls to the game are read
 * from the "Cocos2dxLuaJavaBridge" log tag and SDK messages from the "MQLib" tag. Timed behaviour
 * is driven by idling the main looper, except the gesture window, which needs real sleeping.
 */
package com.valnevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MQActivityTest {
	/** What reached the game through the engine bridge. */
	static List<String> game() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			// Keeps every bridge message whole and in order, so callers compare complete lines
			// such as "MQForeground: ".
			calls.add(item.msg);
		}
		return calls;
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MQLib")) {
			// An exact match, unlike the substring checks in the other tests.
			if (item.msg.equals(text)) {
				return true;
			}
		}
		return false;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startAndLifecycle() {
		ActivityController<MQActivity> controller = Robolectric.buildActivity(MQActivity.class).setup();
		MQActivity a = controller.get();
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, lp.layoutInDisplayCutoutMode);
		View surface = a.getGLSurfaceView();
		assertTrue(surface.getKeepScreenOn());

		// After one second and a focus gain, the game is told it is in the foreground, and
		// keep-screen-on stays off until another second has passed.
		idle(1000);
		a.setKeepScreenOn(false);
		controller.windowFocusChanged(true);
		assertTrue(game().contains("MQForeground: "));
		assertFalse(surface.getKeepScreenOn());
		idle(1000); // message 25
		assertTrue(surface.getKeepScreenOn());
		a.setKeepScreenOn(false);
		// A volume key press also makes the screen stay on again once a second has passed.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		idle(1000);
		assertTrue(surface.getKeepScreenOn());

		// A close-system-dialogs broadcast only counts as a home press when its reason extra is
		// "homekey".
		Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
		a.sendBroadcast(home);
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		View decor = a.getWindow().getDecorView();
		// System UI flags are cleared before the configuration broadcast, so the check below shows
		// that the broadcast sets hide-navigation again.
		decor.setSystemUiVisibility(0);
		a.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		// Runs the broadcasts queued on the main looper before the log and the flags are checked.
		idle(0);
		assertTrue(logged("home press"));
		assertTrue(logged("screen off"));
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		a.onLowMemory();
		a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		// onLowMemory and onTrimMemory at RUNNING_LOW each send one low-memory call, two in total.
		assertEquals(2, game().stream().filter("MQLowMemory: "::equals).count());

		controller.pause().stop().destroy();
		// After destroy, no receiver is left for the home or screen-off intents.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(home));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
	}

	@Test
	public void longPressThenVolumeDownResetsTheGame() throws Exception {
		MQActivity a = Robolectric.buildActivity(MQActivity.class).setup().get();
		ViewGroup content = a.findViewById(android.R.id.content);
		TextView corner = null;
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			// The corner view is the content child whose text is blank spaces; if several match,
			// the last one is kept.
			if (child instanceof TextView && ((TextView) child).getText().toString().equals("       ")) {
				corner = (TextView) child;
			}
		}
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		corner.performLongClick();
		// A long click shows build and device details in a toast, including the guid from MQUtils.
		assertEquals("p: 1\nvc: 1\nvn: 1.0.0\nv: 1.0.0\nu: " + MQUtils.getGuid(a) + "\ngs: release\ngu: 1.0.0",
				ShadowToast.getTextOfLatestToast());
		Thread.sleep(2050); // the window is measured in wall-clock time
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		// More than 2050 ms after the long click, volume-down no longer opens the reset dialog.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		corner.performLongClick();
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, reset);
		File save = new File(a.getFilesDir(), "save.dat");
		// The save file is created just before confirming, so its removal shows that the reset
		// clears the files directory.
		assertTrue(save.createNewFile());
		reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(save.exists());
		assertEquals(MQRebootService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// Confirming also starts MQRebootService and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
