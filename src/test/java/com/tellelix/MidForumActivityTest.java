/*
 * Checks that "OpenForum" through IBase.MQInvoke starts nothing until forumUrl is set. Once it is,
 * MidForumActivity opens fullscreen with hidden navigation, showing a WebView followed by a
 * Button. The page loads forumUrl with the invoke argument as userId, file choosers get their
 * result from the activity result, and the button finishes the activity.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MidForumActivityTest {
    @Test
    public void openForumShowsTheUsersPageOnlyWithAForumAddress() {
        MQActivity game = Robolectric.buildActivity(MQActivity.class).setup().get();
        // Before forumUrl is set, the call starts no activity.
        IBase.getInstance().MQInvoke("OpenForum", "42");
        assertNull(shadowOf(game).getNextStartedActivity());

        MidSdk.Config.midConfig().forumUrl = "http://127.0.0.1/forum";
        IBase.getInstance().MQInvoke("OpenForum", "42");
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The activity is built from the intent the game actually started, so its extras come from
        // the invoke.
        MidForumActivity forum = Robolectric.buildActivity(MidForumActivity.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) forum.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = (WebView) root.getChildAt(0);
        // The "42" given to MQInvoke becomes the userId query parameter.
        assertEquals("http://127.0.0.1/forum?userId=42", shadowOf(page).getLastLoadedUrl());
        assertTrue((forum.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // A file the page asks for comes back through the activity result.
        final Uri[][] picked = new Uri[1][];
        // onShowFileChooser starts an activity for result. A RESULT_OK whose data is a URI reaches
        // the callback as a one-element array.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new Chooser());
        ShadowActivity.IntentForResult request = shadowOf(forum).getNextStartedActivityForResult();
        shadowOf(forum).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        assertEquals(Uri.parse("content://photos/1"), picked[0][0]);

        ((Button) root.getChildAt(1)).performClick();
        assertTrue(forum.isFinishing());
    }

    private static class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }
}
