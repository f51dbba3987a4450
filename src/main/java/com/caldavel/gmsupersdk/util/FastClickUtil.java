/*
 * Keeps one global click clock shared by every caller.
 */
package com.caldavel.gmsupersdk.util;

/**
 * 防止短时间内重复点击（如重复下单）
 */
public class FastClickUtil {
	// 两次点击的最小间隔（毫秒）
	private static final long MIN_DELAY_TIME = 2000;
	private static long lastClickTime;

	/**
	 * 距上次点击不足 MIN_DELAY_TIME 时返回 true；否则记下本次点击时间并返回 false
	 */
	public static synchronized boolean isFastClick() {
		long now = System.currentTimeMillis();
		// A blocked click does not update the time; e.g. clicks at 10000, 11500 and 12000 ms give
		// false, true and false.
		if (lastClickTime != 0 && now - lastClickTime < MIN_DELAY_TIME) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	/**
	 * 清除上次点击时间，下一次点击不再被拦截（如支付失败后可立即重试）
	 */
	public static synchronized void clearLastTime() {
		lastClickTime = 0;
	}
}
