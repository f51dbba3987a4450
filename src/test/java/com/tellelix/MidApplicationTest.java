/*
 * Checks that GameProxyApplication forwards its lifecycle calls to whatever IMidApplication is
 * held in MidSdk.Application.midApplication.application. The test first swaps in a recorder, then
 * calls the lifecycle methods in order.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidApplicationTest {
    @Test
    public void gameApplicationDrivesTheChannelApplication() {
        GameProxyApplication app = (GameProxyApplication) RuntimeEnvironment.getApplication();
        // Before the swap, the held application is an SdkApplication sharing the game
        // application's base context.
        SdkApplication sdk = (SdkApplication) MidSdk.Application.midApplication.application;
        assertSame(app.getBaseContext(), sdk.getBaseContext());

        final List<String> calls = new ArrayList<>();
        MidSdk.Application.midApplication.application = new MidApplication.IMidApplication() {
            public void onMidAttachBaseContext(Context context) { calls.add("attach"); }
            public void onMidConfigurationChanged(Configuration newConfig) { calls.add("configuration"); }
            public void onMidCreate(Application application) { calls.add("create"); }
            public void onMidLowMemory() { calls.add("lowMemory"); }
            public void onMidTerminate() { calls.add("terminate"); }
            public void onMidTrimMemory(int level) { calls.add("trim " + level); }
        };
        app.onCreate();
        app.onConfigurationChanged(new Configuration());
        app.onTrimMemory(40);
        app.onLowMemory();
        app.onTerminate();
        // "attach" is absent because the test never calls attachBaseContext again.
        assertEquals("[create, configuration, trim 40, lowMemory, terminate]", calls.toString());
    }
}
