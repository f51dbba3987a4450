/*
 * Shows the chat dialog when the activity is created and forwards every activity result, such as a
 * picked image, to that dialog.
 */
package com.caldavel.gmsupersdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 承载聊天对话框的透明页面：对话框关闭时本页面随之结束；选图等结果转给对话框
 */
public class ChatQPActivity extends Activity {
    private static final String INDEX = "0";

    private ChatQPDialog chatQPDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatQPDialog = new ChatQPDialog(this, this, INDEX, null);
        chatQPDialog.show(INDEX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive only after onCreate has run, so the dialog field is already set here.
        chatQPDialog.onActivityResult(requestCode, resultCode, data);
    }
}
