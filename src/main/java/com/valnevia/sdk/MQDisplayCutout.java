/*
 * Puts an activity's window in fullscreen mode and, on Android 9 (API 28) and later, lets its
 * layout extend into the display cutout on the short edges.
 */
package com.valnevia.sdk;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 全屏显示，刘海屏（API 28+）时内容延伸到刘海区域。
 */
public class MQDisplayCutout {
	private final Activity mActivity;

	public MQDisplayCutout(Activity activity) {
		mActivity = activity;
	}

	public void openFullScreenModel() {
		Window window = mActivity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			// The attributes are set back on the window so the new cutout mode is applied.
			window.setAttributes(lp);
		}
	}
}
