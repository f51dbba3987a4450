/*
 * Mirrors the game activity's lifecycle callbacks for the channel. MidSdk.LifeCycle checks for a
 * missing channel only in onCreate. It calls every other method without a null check, so those
 * need MidSdk.init to have run and the channel to have set a lifecycle.
 */
package com.tellelix.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The game activity's lifecycle, as MidSdk.LifeCycle hands it to the channel.
 */
public interface IMidLifeCycle {
    void onCreate(Context context, Bundle savedInstanceState);

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration newConfig);

    void onBackPressed();

    void onWindowFocusChanged(boolean hasFocus);

    void onAttachedToWindow();

    void finish();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
