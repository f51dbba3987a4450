/*
 * Stand-in for the channel SDK's logger (the channel SDK is not here): writes to the Android log.
 */
package com.supersdk.superutil;

import android.util.Log;

public class LogUtil {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
