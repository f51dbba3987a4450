/*
 * Full-screen activity that hosts a forum. onCreate sets immersive full-screen window flags, and
 * on Android P and later also a translucent status bar and drawing into short-edge display
 * cutouts. It then creates the forum through MidSdk.Forum, enables full screen and a close button,
 * ties closing to finish, and opens the forum for the userId intent extra. Activity results go to
 * the forum before the superclass.
 */
package com.tellelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.tellelix.forum.IMidForum;
import com.tellelix.forum.IMidForumClose;

public class MidForumActivity extends Activity {
    private IMidForum forum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The LayoutParams edits above take effect only when written back here, so this call must
        // follow every change to params.
        getWindow().setAttributes(params);

        Intent intent = getIntent();
        // Null when the launching intent has no "userId" extra; the value is passed to open
        // unchanged.
        String userId = intent.getStringExtra("userId");
        forum = MidSdk.Forum.create(this);
        forum.setFullScreen();
        forum.setCloseButton();
        forum.setCloseCallback(new IMidForumClose() {
            @Override
            public void onClose() {
                finish();
            }
        });
        forum.open(userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forum is assigned in onCreate, so this null check only matters for a result that arrives
        // before onCreate has finished.
        if (forum != null) {
            forum.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
