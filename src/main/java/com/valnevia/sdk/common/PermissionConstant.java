/*
 * Groups of permissions under names that PermissionUtils uses as SharedPreferences keys, plus the
 * request code it matches results against.
 */
package com.valnevia.sdk.common;

import android.Manifest;

public class PermissionConstant {
    public static final String NAME_CALENDDAE = "CALENDDAE";
    public static final String NAME_APPLOG = "APP_LOG";

    public static final String[] CALENDDAE_PERMISSION = { Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR };
    public static final String[] APPLOG_PERMISSION = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    public static final int PERMISSION_RESULT = 10011;
}
