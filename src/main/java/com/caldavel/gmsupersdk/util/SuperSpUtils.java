/*
 * Wraps one private SharedPreferences file, chosen by name, for boolean reads and writes. Each
 * getInstance call builds a new wrapper, but wrappers given the same name read and write the same
 * file.
 */
package com.caldavel.gmsupersdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按文件名读写 SharedPreferences。
 */
public class SuperSpUtils {
    private final SharedPreferences sp;

    private SuperSpUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SuperSpUtils getInstance(Context context, String name) {
        return new SuperSpUtils(context, name);
    }

    // 未保存过时为 false
    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but a getBoolean call right after it already
        // sees the new value.
        sp.edit().putBoolean(key, value).apply();
    }
}
