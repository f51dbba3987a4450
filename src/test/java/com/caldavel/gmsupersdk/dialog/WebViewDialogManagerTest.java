/*
 * Tests WebViewDialogManager.showWebViewDialog, which shows a dialog holding a WebView. shown()
 * finds the WebView as the first child of the first child of the content view, and show() also
 * checks that the URL was loaded. The one test registers a resolver entry only for the WX scheme.
 * It then checks the scheme given directly, the scheme reached from a page, the WORK URL with
 * nothing to open it, and an ordinary page that closes on a timeout.
 */
package com.caldavel.gmsupersdk.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class WebViewDialogManagerTest {
    private static final String WX = "weixin://dl/business/?t=1";
    private static final String WORK = "https://work.example//dl/business/?t=2";
    private static final String PAGE = "http://127.0.0.1:9/jump";

    /** Shows the dialog and returns its hidden WebView. */
    private static WebView shown(Activity activity, String url) {
        WebViewDialogManager.showWebViewDialog(activity, url);
        ViewGroup root = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // Depends on the dialog's layout being exactly content, then a container, then the WebView
        // as its first child.
        return (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }

    /** Shows the dialog on a page, which its hidden WebView loads. */
    private static WebView show(Activity activity, String url) {
        WebView web = shown(activity, url);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test
    public void wechatSchemesAreHandedOnAndCloseOthersLoadUntilTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.chat";
        app.activityInfo.name = "com.example.chat.Open";
        // Only an ACTION_VIEW intent for WX resolves, so that scheme has an activity to open it
        // and WORK has none.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WX)), app);

        // Given at once, the scheme is handed on (the WebView cannot load it) and the dialog closes.
        WebView web = shown(activity, WX);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Nothing was loaded: the URL went to an activity instead.
        assertNull(shadowOf(web).getLastLoadedUrl());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(WX, started.getDataString());
        // The dialog is checked only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // Reached from a page, too.
        web = show(activity, PAGE);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WX));
        assertEquals(WX, shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // Nothing handles the work scheme.
        web = show(activity, PAGE);
        dialog = ShadowDialog.getLatestDialog();
        // WORK is an https URL, yet it is overridden rather than loaded; with no activity to take
        // it, a toast shows and the dialog closes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, WORK));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        web = show(activity, PAGE);
        dialog = ShadowDialog.getLatestDialog();
        // A plain page is left to the WebView, so the call returns false.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "/next"));
        // The dialog is still open at 4900 ms and closed by 5100 ms, so the timeout falls between
        // the two, around 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
    }
}
