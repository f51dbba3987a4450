package com.caldavel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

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

    /**
     * 网页内的跳转：与 pageUrl 同一站点的 link 返回 false（留在带 JS 接口的 WebView 里加载）；
     * 其他站点交给外部应用打开（没有应用能打开时不打开）并返回 true
     */
    public static boolean openOutside(Context context, String link, String pageUrl) {
        if (TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(pageUrl).getHost())) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app opens this link: it stays unopened
        }
        return true;
    }
}
