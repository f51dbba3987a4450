/*
 * Keeps the first non-null application context passed to init; later calls change nothing.
 */
package com.caldavel.gmsupersdk.toast;

import android.content.Context;

/**
 * 保存应用级 Context，供悬浮窗之外的提示使用（不持有 Activity，避免泄漏）
 */
public class ToastHelper {
    private static Context sContext;

    public static void init(Context context) {
        if (sContext == null && context != null) {
            sContext = context.getApplicationContext();
        }
    }
}
