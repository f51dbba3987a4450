/*
 * Writes debug text to the system log under the tag StudyFloat, at the priority of the given
 * level.
 */
package com.caldavel.floatutil;

import android.util.Log;

/**
 * 调试日志：按级别写入系统日志
 */
public class StudyFloatUtilManager {
    private static final String TAG = "StudyFloat";
    private static final StudyFloatUtilManager instance = new StudyFloatUtilManager();

    private StudyFloatUtilManager() {
    }

    public static StudyFloatUtilManager getInstance() {
        return instance;
    }

    public void pushData(FloatLogLevel level, String data) {
        // String.valueOf makes a null message appear as the text null.
        Log.println(level.priority, TAG, String.valueOf(data));
    }
}
