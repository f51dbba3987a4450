/*
 * Resizes a view tree laid out for the design size so it fits the current screen. getInstance
 * stores the application context in one shared instance. register computes a single factor from
 * the display metrics and the orientation. scale then walks the tree recursively and applies that
 * factor to fixed sizes, margins, padding and text size. Each call multiplies the values the views
 * hold now, so a tree registered twice is scaled twice.
 */
package com.caldavel.gmsupersdk.util.adaptation;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 屏幕适配：布局按 360x640dp（竖屏，横屏时宽高互换）的设计稿编写，
 * register 把一棵 View 树中的固定尺寸、边距、内边距与字号按当前屏幕（dp）与设计稿之比等比缩放
 */
public class UIUtils {
	private static final float STANDARD_WIDTH = 360f;
	private static final float STANDARD_HEIGHT = 640f;

	/**
	 * One shared instance: each getInstance call replaces the context that the next register call
	 * measures with.
	 */
	private static final UIUtils instance = new UIUtils();
	private Context context;

	private UIUtils() {
	}

	/** 以调用方的 Context 计算屏幕尺寸 */
	public static UIUtils getInstance(Context context) {
		instance.context = context.getApplicationContext();
		return instance;
	}

	/** 当前屏幕与设计稿的缩放比例，取宽、高比例中较小的一个，保证内容不超出屏幕 */
	private float getScale() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		float width = landscape ? STANDARD_HEIGHT : STANDARD_WIDTH;
		float height = landscape ? STANDARD_WIDTH : STANDARD_HEIGHT;
		// Screen pixels are turned into dp first. For example, 2340x1080 px at density 3 in
		// landscape is 780x360 dp. Then 780/640 = 1.22 and 360/360 = 1.0, so the factor is 1.0 and
		// the height fills the screen exactly.
		return Math.min(dm.widthPixels / dm.density / width, dm.heightPixels / dm.density / height);
	}

	public void register(View view) {
		if (view != null) {
			scale(view, getScale());
		}
	}

	private void scale(View view, float scale) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null) {
			// MATCH_PARENT / WRAP_CONTENT 为负数，保持不变
			if (params.width > 0) {
				// The (int) cast truncates: 15 px at a factor of 1.5 becomes 22, not 23. A size of
				// 0 stays 0.
				params.width = (int) (params.width * scale);
			}
			if (params.height > 0) {
				params.height = (int) (params.height * scale);
			}
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
				// All four margins are scaled as they are, including negative ones.
				margin.leftMargin = (int) (margin.leftMargin * scale);
				margin.topMargin = (int) (margin.topMargin * scale);
				margin.rightMargin = (int) (margin.rightMargin * scale);
				margin.bottomMargin = (int) (margin.bottomMargin * scale);
			}
			// setLayoutParams is needed so the view lays itself out again with the changed values.
			view.setLayoutParams(params);
		}
		view.setPadding((int) (view.getPaddingLeft() * scale), (int) (view.getPaddingTop() * scale),
				(int) (view.getPaddingRight() * scale), (int) (view.getPaddingBottom() * scale));
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// getTextSize returns pixels, so the size is set back in pixels; setting it in sp
			// would apply the density a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Every child uses the factor computed once in register, so the whole tree scales
				// evenly.
				scale(group.getChildAt(i), scale);
			}
		}
	}
}
