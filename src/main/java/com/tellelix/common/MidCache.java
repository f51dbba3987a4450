package com.tellelix.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Values of the Mid layer kept as JSON in the app's preferences, so they outlive the process.
 * init must run before the first put.
 */
public class MidCache {
    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("mid_cache", Context.MODE_PRIVATE);
    }

    public static void putCache(String key, Object value) {
        preferences.edit().putString(key, new Gson().toJson(value)).apply();
    }

    /** The value kept under key, or null when there is none. */
    public static <T> T getCache(String key, Class<T> cls) {
        String json = preferences == null ? null : preferences.getString(key, null);
        return json == null ? null : new Gson().fromJson(json, cls);
    }
}
