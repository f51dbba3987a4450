/*
 * Serves as the plugin entry point. init sets up screen adaptation from the game activity. getInfo
 * wraps the channel's current remark JSON as a GMInfo. openGMStore builds a store page URL from
 * the configured base plus a path chosen by FunctionType, and shows it in a new GMStoreDialog.
 */
package com.caldavel.gmsupersdk.base;

import android.app.Activity;
import android.util.Log;

import com.caldavel.gmsupersdk.constant.FunctionType;
import com.caldavel.gmsupersdk.constant.NewApi;
import com.caldavel.gmsupersdk.dialog.GMStoreDialog;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.supersdk.presenter.SuperHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GM 插件入口：初始化、打开商城页面、当前用户与角色信息
 */
public class GMHelper {
    private static final String TAG = "GMHelper";
    /** GM 插件版本 */
    private static final String VERSION = "1.0.0";

    private static final GMHelper api = new GMHelper();

    private GMHelper() {
    }

    public static GMHelper geApi() {
        return api;
    }

    /**
     * 以游戏的 Activity 初始化屏幕适配
     */
    public static void init(Activity activity) {
        UIUtils.getInstance(activity);
        Log.i(TAG, "init GM " + VERSION);
    }

    /**
     * 渠道所知的当前登录用户与角色，每次调用时读取
     */
    public static GMInfo getInfo() {
        JSONObject remark;
        try {
            // A remark that cannot be parsed becomes an empty object, so every GMInfo getter then
            // returns an empty string.
            remark = new JSONObject(SuperHelper.geApi().getGameHandle().getRemark());
        } catch (JSONException e) {
            remark = new JSONObject();
        }
        return new GMInfo(remark);
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * 打开对应类型的商城页面；页面中的“充值”回调 listen
     */
    public void openGMStore(FunctionType type, Activity activity, IGmTopupListen listen) {
        String path;
        // GMStore has no case of its own and takes the default; e.g. SuperDiscount gives
        // gmStoreUrl() + "/super-discount".
        switch (type) {
            case ResourcesStore:
                path = "/resources-store";
                break;
            case SuperDiscount:
                path = "/super-discount";
                break;
            default:
                path = "/gm-store";
                break;
        }
        new GMStoreDialog(activity, NewApi.gmStoreUrl() + path, listen).show();
    }
}
