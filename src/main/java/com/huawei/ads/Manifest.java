/*
 * Holds the Android permission name for reading system logs as a string constant.
 */
package com.huawei.ads;

public final class Manifest {

    public static final class permission {
        public static final String READ_LOGS = "android.permission.READ_LOGS";
    }
}
