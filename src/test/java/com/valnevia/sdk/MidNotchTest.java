package com.valnevia.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidNotchTest {
	@Test
	public void notchRectWithoutAndWithACutout() throws Exception {
		Activity a = Robolectric.buildActivity(MQActivity.class).setup().get();
		assertEquals(new Rect(0, 0, 0, 0), MidNotch.getInstance().getNotchRect(a));

		// A device whose cutout sits on the right edge, 80 px wide: Robolectric has no such
		// device, so the window's root insets are set to hold that cutout.
		int w = a.getWindowManager().getDefaultDisplay().getWidth();
		int h = a.getWindowManager().getDefaultDisplay().getHeight();
		Rect notch = new Rect(w - 80, 100, w, 200);
		DisplayCutout cutout = new DisplayCutout(Insets.of(0, 0, 80, 0), null, null, notch, null);
		Object root = a.getWindow().getDecorView().getViewRootImpl();
		java.lang.reflect.Field last = root.getClass().getDeclaredField("mLastWindowInsets");
		last.setAccessible(true);
		last.set(root, new WindowInsets.Builder().setDisplayCutout(cutout).build());
		assertEquals(new Rect(0, h - 200, 80, h - 100), MidNotch.getInstance().getNotchRect(a));
	}
}
