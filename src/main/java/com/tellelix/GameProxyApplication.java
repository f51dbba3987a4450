/*
 * Application that lets SuperApplication handle each lifecycle callback first, then forwards the
 * same callback and arguments to MidSdk.Application. Every override follows this
 * super-then-forward order, so MidSdk always sees state after the base class has processed the
 * event.
 */
package com.tellelix;

import android.content.Context;
import android.content.res.Configuration;

import com.supersdk.application.SuperApplication;

public class GameProxyApplication extends SuperApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        MidSdk.Application.onCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MidSdk.Application.onConfigurationChanged(newConfig);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MidSdk gets the base context only after super.attachBaseContext has attached it to this
        // Application, so context lookups on the application already work inside the forwarded
        // call.
        MidSdk.Application.attachBaseContext(base);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        MidSdk.Application.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        MidSdk.Application.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MidSdk.Application.onLowMemory();
    }
}
