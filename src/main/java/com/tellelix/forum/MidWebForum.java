/*
 * Shows the forum in a WebView that replaces the activity's content as soon as the object is
 * built. open loads the forum address, adding the user as a query parameter when there is one.
 * When the page asks for a file, the callback is kept and a picker activity is started. The
 * activity must pass its result to onActivityResult, which answers the kept callback once and
 * clears it. The close button only calls the close callback, so removing the forum is up to that
 * callback.
 */
package com.tellelix.forum;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The forum page in a WebView that fills the activity. A file the page asks for is picked by
 * another activity, whose result comes back through onActivityResult.
 */
public class MidWebForum implements IMidForum {
    /**
     * Marks the picker's result; onActivityResult ignores any other request code.
     */
    private static final int FILE_CHOOSER_REQUEST = 0x4d46;

    private final Activity activity;
    private final String forumUrl;
    private final FrameLayout root;
    private final WebView webView;
    private IMidForumClose closeCallback;
    /**
     * Set only while a pick is pending. WebView expects each callback to get exactly one answer.
     */
    private ValueCallback<Uri[]> fileCallback;

    public MidWebForum(Activity activity, String forumUrl) {
        this.activity = activity;
        this.forumUrl = forumUrl;
        root = new FrameLayout(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links of the forum stay inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one pick at a time: an earlier unanswered one is cancelled.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = callback;
                try {
                    // createIntent builds the picker request from what the page's file input
                    // accepts.
                    MidWebForum.this.activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // Returning false with the callback cleared tells WebView no chooser was
                    // shown, so a later result cannot answer it.
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Replaces everything the activity showed before.
        activity.setContentView(root);
    }

    @Override
    public void setFullScreen() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars. The sticky immersive flag lets a swipe show them
        // for a moment without clearing the flags.
        root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void setCloseButton() {
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback set, a tap does nothing; the button never closes the forum by
                // itself.
                if (closeCallback != null) {
                    closeCallback.onClose();
                }
            }
        });
        // Added after the WebView, so it is drawn above the page in the top end corner. Each call
        // adds one more button.
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    @Override
    public void setCloseCallback(IMidForumClose callback) {
        closeCallback = callback;
    }

    @Override
    public void open(String userId) {
        Uri.Builder url = Uri.parse(forumUrl).buildUpon();
        if (userId != null) {
            // Keeps any query the address already has and adds userId encoded.
            url.appendQueryParameter("userId", userId);
        }
        webView.loadUrl(url.build().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, or with no pick pending, pass through untouched.
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) {
            return;
        }
        // A cancelled pick or a result with no data answers null, which tells the page no file was
        // chosen.
        Uri picked = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        fileCallback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        // Cleared so the same callback is never answered twice.
        fileCallback = null;
    }
}
