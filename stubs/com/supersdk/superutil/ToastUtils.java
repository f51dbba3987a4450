/*
 * Stand-in for the channel SDK's toast helper (the channel SDK is not here): shows the text for the
 * given number of milliseconds, as a short or a long toast.
 */
package com.supersdk.superutil;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils {
    private final Activity activity;
    private final int duration;

    public ToastUtils(Activity activity, int duration) {
        this.activity = activity;
        this.duration = duration;
    }

    public void show(String text) {
        Toast.makeText(activity, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
