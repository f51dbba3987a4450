package com.caldavel.utils;

import android.content.Context;

import com.caldavel.ut.device.UTDevice;

/**
 * SDK 通用工具
 */
public class SuperUtil {

    /**
     * 设备标识，与 UTDevice 给出的是同一个值
     */
    public static String getDevicesId(Context context) {
        return UTDevice.getUtdid(context);
    }
}
