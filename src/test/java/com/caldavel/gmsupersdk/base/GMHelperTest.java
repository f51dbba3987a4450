/*
 * Checks the store pages opened through IBase.MQInvoke. The store base URL comes from a system
 * property that is set before each test and cleared after, and an MQActivity is set up first. The
 * page's bridge is read from the dialog's WebView as "superapi". What reached the game is found by
 * scanning Robolectric's log under the Cocos2dxLuaJavaBridge tag.
 */
package com.caldavel.gmsupersdk.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;

import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.util.SuperKoreaNewPopWebJs;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GMHelperTest {
    /**
     * Only the URLs built from this base are checked; no response from it is needed.
     */
    private static final String STORE = "http://127.0.0.1:9/store";

    @Before
    public void setUp() {
        System.setProperty("sdk.gm.store.url", STORE);
        Robolectric.buildActivity(MQActivity.class).setup();
    }

    @After
    public void tearDown() {
        System.clearProperty("sdk.gm.store.url");
    }

    /**
     * Takes the latest dialog straight after MQInvoke, so it relies on the store dialog being
     * shown within that call.
     */
    private static SuperKoreaNewPopWebJs openStore(String method) {
        IBase.getInstance().MQInvoke(method, "");
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.sdk_pay_h5_web);
        return (SuperKoreaNewPopWebJs) shadowOf(web).getJavascriptInterface("superapi");
    }

    /** What reached the game as MQInvokeEnd. */
    private static List<String> invokeEnds() {
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith("MQInvokeEnd: ")) {
                // 13 is the length of "MQInvokeEnd: ", so the rest of the message is the value.
                values.add(item.msg.substring(13));
            }
        }
        return values;
    }

    @Test
    public void storeTopUpGoesToGameOnUiThreadAndCloseOrBackDismisses() throws Exception {
        final SuperKoreaNewPopWebJs page = openStore("ResourcesStore");
        Dialog store = ShadowDialog.getLatestDialog();
        WebView web = store.findViewById(R.id.sdk_pay_h5_web);
        assertEquals(STORE + "/resources-store", shadowOf(web).getLastLoadedUrl());
        assertTrue(store.isShowing());

        // The page calls in on its own thread; the game hears of it on the UI thread.
        Thread bridge = new Thread(() -> page.callAndroidFunction("{\"action\":\"openGMRecharge\"}"));
        bridge.start();
        bridge.join(5000);
        assertTrue(invokeEnds().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // openGMRecharge reports the method the store was opened with, and the store closes.
        assertEquals("[{\"method\":\"ResourcesStore\"}]", invokeEnds().toString());
        assertFalse(store.isShowing());

        // Each close action dismisses a GMStore page without sending anything to the game, so the
        // count of MQInvokeEnd stays at one.
        for (String action : new String[]{"back_action", "hzsdk_close"}) {
            openStore("GMStore").callAndroidFunction("{\"action\":\"" + action + "\"}");
            store = ShadowDialog.getLatestDialog();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(action, store.isShowing());
        }
        assertEquals(1, invokeEnds().size());
    }
}
