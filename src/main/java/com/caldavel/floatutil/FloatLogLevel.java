/*
 * Maps log levels to android.util.Log priorities; Error is the only level.
 */
package com.caldavel.floatutil;

import android.util.Log;

/**
 * 日志级别（对应 android.util.Log 的优先级）
 */
public enum FloatLogLevel {
    Error(Log.ERROR);

    final int priority;

    FloatLogLevel(int priority) {
        this.priority = priority;
    }
}
