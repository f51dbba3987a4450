/*
 * Forwards the game Application's events to one channel application object, which is created
 * together with this object. MidSdk.Application builds an instance in attachBaseContext and calls
 * these package-private methods in the order Android delivers the events. Each method passes its
 * argument straight through and does no checks of its own.
 */
package com.tellelix;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * Drives the channel's application object (SdkApplication) from the game's Application, which
 * MidSdk.Application forwards each event of.
 */
public class MidApplication {
    /** The Application events a channel application takes. */
    public interface IMidApplication {
        void onMidAttachBaseContext(Context context);

        void onMidConfigurationChanged(Configuration newConfig);

        void onMidCreate(Application application);

        void onMidLowMemory();

        void onMidTerminate();

        void onMidTrimMemory(int level);
    }

    /**
     * Created when the MidApplication is built, so it already exists when the first event,
     * attachBaseContext, arrives.
     */
    IMidApplication application = new SdkApplication();

    void attachBaseContext(Context base) {
        // Android calls attachBaseContext before onCreate, so the channel gets the base context
        // before the Application object.
        application.onMidAttachBaseContext(base);
    }

    void onCreate(Application app) {
        application.onMidCreate(app);
    }

    void onConfigurationChanged(Configuration newConfig) {
        application.onMidConfigurationChanged(newConfig);
    }

    void onTerminate() {
        application.onMidTerminate();
    }

    void onTrimMemory(int level) {
        application.onMidTrimMemory(level);
    }

    void onLowMemory() {
        application.onMidLowMemory();
    }
}
