/*
 * Loads images from the app's assets as Drawables. One shared loader is kept for the current
 * application context.
 */
package com.tellelix.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the SDK's images from the assets.
 */
public class ResourceLoader {

    private static final String TAG = "ResourceLoader";
    private static ResourceLoader instance;
    private final Context context;

    private ResourceLoader(Context context) {
        this.context = context;
    }

    public static synchronized ResourceLoader getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by identity: a different application context replaces the shared loader, and
        // the same one reuses it.
        if (instance == null || instance.context != app) {
            instance = new ResourceLoader(app);
        }
        return instance;
    }

    public Drawable loadDrawable(String file) {
        // The path is relative to the assets root. try-with-resources closes the stream even when
        // decoding fails.
        try (InputStream is = context.getAssets().open(file)) {
            // BitmapFactory gives null for data it cannot decode, and the drawable is still
            // returned in that case.
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
        } catch (IOException e) {
            Log.e(TAG, "loadDrawable " + file, e);
            // A file that is missing or cannot be read is logged and gives null.
            return null;
        }
    }
}
