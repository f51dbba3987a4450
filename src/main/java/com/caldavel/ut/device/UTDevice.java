/*
 * Gives a per-install device id. The id is a random UUID stored under a fixed key in a private
 * preferences file, and later calls read it back.
 */
package com.caldavel.ut.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备唯一标识：首次调用时生成并保存在应用的 SharedPreferences 中，之后每次返回同一个值
 */
public class UTDevice {
    private static final String PREFS_NAME = "ut_device";
    private static final String KEY_UTDID = "utdid";

    /**
     * Synchronized on the class, so two threads calling this at the same time in one process
     * cannot each create a different id.
     */
    public static synchronized String getUtdid(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String utdid = sp.getString(KEY_UTDID, null);
        if (utdid == null) {
            // A UUID string has 36 characters; removing its four hyphens leaves 32 hex characters.
            utdid = UUID.randomUUID().toString().replace("-", "");
            // commit writes synchronously, so the id is on disk before it is returned.
            sp.edit().putString(KEY_UTDID, utdid).commit();
        }
        return utdid;
    }
}
