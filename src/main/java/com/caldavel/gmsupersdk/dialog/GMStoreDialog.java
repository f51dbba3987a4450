/*
 * Shows a store web page full-screen in a dialog and bridges its JavaScript to the SDK under the
 * name superapi. The constructor builds the window, the WebView and the bridge. show loads the URL
 * and raises Config's dialog-open flag. Every close path goes through dismiss, which posts to the
 * main thread, and the dismiss listener clears the flag again. Only the page's top-up, back and
 * close callbacks act; the rest are empty.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldavel.gmsupersdk.base.IGmTopupListen;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.SuperKoreaNewPopWebJs;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;

import org.json.JSONObject;

/**
 * GM 商城页面（GM 商城、资源商城、超值折扣）：整屏 WebView，页面通过 SuperKoreaNewPopWebJs 与 SDK 通信。
 * 页面的“充值”交给游戏（IGmTopupListen），关闭/返回关闭本页；页面的其余动作不在商城页处理。
 */
public class GMStoreDialog {
    private final Dialog dialog;
    private final String url;
    private final IGmTopupListen listen;
    private final WebView webView;
    /**
     * Bound to the main looper, so closes requested from the page's thread run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public GMStoreDialog(Activity activity, String url, IGmTopupListen listen) {
        this.url = url;
        this.listen = listen;
        dialog = new Dialog(activity, MResource.getIdByName(activity, "style", "gm_CustomDialog"));
        // A cancel by the back key also counts as a dismissal, so the listener below still clears
        // the open flag.
        dialog.setCancelable(true);
        View view = LayoutInflater.from(activity).inflate(MResource.getIdByName(activity, "layout", "sdk_dialog_h5_ads"), null);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        UIUtils.getInstance(activity).register(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clears the shared flag on every kind of close, whether by the back key or by
                // dismiss().
                Config.getInstance().setDialogOpen(false);
            }
        });

        webView = view.findViewById(MResource.getIdByName(activity, "id", "sdk_pay_h5_web"));
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network every time instead of from the HTTP
        // cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 页面内的跳转留在本页
        webView.setWebViewClient(new WebViewClient());
        // callback is an instance field initializer, which runs before this constructor body, so
        // it is already set here.
        webView.addJavascriptInterface(new SuperKoreaNewPopWebJs(callback), "superapi");
    }

    public void show() {
        // A second show while visible is ignored; otherwise the URL is reloaded on each opening,
        // so reopening starts a fresh page.
        if (!dialog.isShowing()) {
            Config.getInstance().setDialogOpen(true);
            webView.loadUrl(url);
            dialog.show();
        }
    }

    public void dismiss() {
        // 页面的回调不在主线程，关闭交给主线程
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    SuperKoreaNewPopWebJs.OnSuperWebJsCallback callback = new SuperKoreaNewPopWebJs.OnSuperWebJsCallback() {
        @Override
        public void openGMRecharge() {
            // dismiss only queues the close, so onTopupClick runs on the page thread before the
            // dialog is actually gone.
            dismiss();
            listen.onTopupClick();
        }

        @Override
        public void onBack() {
            dismiss();
        }

        @Override
        public void close_dialog() {
            dismiss();
        }

        // These page actions have no effect in the store.
        @Override
        public void onGetUserInfo(String role) {
        }

        @Override
        public void onPayAction(String goodId, String menuId, String goodName, String remark, String money, String payState) {
        }

        @Override
        public void openPopup(String name) {
        }

        @Override
        public void onUploadUserInfo(String ext) {
        }

        @Override
        public void onLoginSuccess(String ext) {
        }

        @Override
        public void onLoginCache() {
        }

        @Override
        public void onLoginOut() {
        }

        @Override
        public void onGoToIndex(String index, String url, String params) {
        }

        @Override
        public void oneKeyLogin() {
        }

        @Override
        public void jump_game(String jump_game, String opened_game) {
        }

        @Override
        public void jump_wx(String url) {
        }

        @Override
        public void open_service() {
        }

        @Override
        public void open_url(String url) {
        }

        @Override
        public void start_game(JSONObject json) {
        }

        @Override
        public void webPayMsgInfo(String name, String order_id) {
        }

        @Override
        public void message_reply_game(String status) {
        }
    };
}
