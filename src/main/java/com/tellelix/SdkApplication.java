/*
 * Application whose framework callbacks are run through IMidApplication. onMidAttachBaseContext,
 * onMidConfigurationChanged and onMidCreate call the matching Application superclass methods, and
 * the attached context is kept in baseContext. The low-memory, terminate and trim-memory hooks do
 * nothing.
 */
package com.tellelix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class SdkApplication extends Application implements MidApplication.IMidApplication {
    Context baseContext;

    @Override
    public void onMidAttachBaseContext(Context context) {
        super.attachBaseContext(context);
        this.baseContext = context;
    }

    @Override
    public void onMidConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMidCreate(Application application) {
        super.onCreate();
    }

    @Override
    public void onMidLowMemory() {
    }

    @Override
    public void onMidTerminate() {
    }

    @Override
    public void onMidTrimMemory(int level) {
    }
}
