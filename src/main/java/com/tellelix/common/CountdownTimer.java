/*
 * Calls a listener after a delay on the main thread. start reports onStart right away on the
 * calling thread, and then schedules one Runnable. cancel removes that Runnable and reports
 * onStop.
 */
package com.tellelix.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its listener on the main thread once the given time has run out after start().
 */
public class CountdownTimer {

    private final long millis;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeUp = new Runnable() {
        @Override
        public void run() {
            // Passes the full length that was set, not the time that has passed.
            listener.onTimeUp(millis);
        }
    };

    public CountdownTimer(long millis, Listener listener) {
        this.millis = millis;
        this.listener = listener;
    }

    public void start() {
        listener.onStart();
        // If start is called twice, two callbacks are scheduled, and one cancel removes both.
        handler.postDelayed(timeUp, millis);
    }

    public void cancel() {
        handler.removeCallbacks(timeUp);
        // onStop is reported on every cancel call, even when the time is already up or start was
        // never called.
        listener.onStop();
    }

    public interface Listener {

        void onTimeUp(long time);

        void onStart();

        void onStop();
    }
}
