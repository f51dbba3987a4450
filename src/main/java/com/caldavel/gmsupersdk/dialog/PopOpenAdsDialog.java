/*
 * Shows a full-screen dialog holding a WebView page that calls into the app through a JavaScript
 * bridge registered as superapi. The constructor inflates the layout and calls set_context, which
 * configures the WebView and loads the page URL. show loads a URL, sets the global dialog-open
 * flag and queues the encoded user info. Page requests arrive on the callback field: ad plays are
 * forwarded to a registered listener, payments start through SuperHelper, and close requests
 * dismiss the dialog. Every reply to the page is Base64 text sent as an EVENT_USER_INFO message to
 * mHandler, which passes it to the page's CallbackFromAndroid function.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldavel.QpSDKManager;
import com.caldavel.floatutil.FloatLogLevel;
import com.caldavel.floatutil.StudyFloatUtilManager;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.SuperKoreaAdsWebJs;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.caldavel.ut.device.UTDevice;
import com.caldavel.utils.DesCbcUtil;
import com.caldavel.utils.SuperUtil;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.PayListen;
import com.supersdk.presenter.SuperHelper;
import com.supersdk.superutil.ManifestManage;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PopOpenAdsDialog {
    /**
     * Value placed in Message.arg1 so mHandler knows that msg.obj holds a Base64 string for the
     * page; messages with any other arg1 are ignored.
     */
    protected static final int EVENT_USER_INFO = 2220;
    private OnGameDataListener listener;
    private String ScretKeys;
    private String orderid;
    private Dialog dialog;
    private Activity activity;
    private String url;
    private ManifestManage manifestManage;
    private String pay_money;
    private int intValue;

    private String payType = "";
    private String referer;

    private String goodName, remarks, goodid;

    private View view;

    /**
     * URL of the page last loaded. shouldOverrideUrlLoading compares clicked links with it, so
     * show updates it before loading a new page.
     */
    private String murl;

    /**
     * Lets the host run an ad when the page asks: playAds goes to onPlayAds and playAdsZp goes to
     * onplayAdsZp. With no listener set, both requests are dropped.
     */
    public interface OnSuperWebAdsOnclickJsCallback{
        void onPlayAds(String call_id, String ads_type);
        void onplayAdsZp(String call_id, String ads_type);
    }

    OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback;

    /**
     * Set in set_context; it stays null if the layout failed to inflate.
     */
    private WebView sdk_pay_h5_web;

    /**
     * The context must be an Activity because it is cast. If inflation fails, the constructor
     * returns early with view, the WebView and the order fields left unassigned.
     */
    public PopOpenAdsDialog(Context context, String orderid, String goodName, String goodid, String ScretKeys, String pay_money, String remark, String murl) {

        this.activity = (Activity) context;
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_CustomDialog"));
        dialog.setCancelable(true);
        // However the dialog closes (the page, back, dismiss), the global dialog-open flag is cleared.
        dialog.setOnDismissListener(d -> Config.getInstance().setDialogOpen(false));
        try {
            view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "sdk_dialog_h5_ads"), null);
        }catch (Exception e){
            StudyFloatUtilManager.getInstance().pushData(FloatLogLevel.Error,e.toString());
        }

        // Without a layout there is nothing to configure, so the rest of the setup, set_context
        // included, is skipped.
        if (view == null){
            return;
        }
        // Assigned before set_context, which loads this URL.
        this.murl = murl;

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        UIUtils.getInstance(context).register(view);

        this.goodid = goodid;
        this.goodName = goodName;
        this.ScretKeys = ScretKeys;
        this.pay_money = pay_money;
        this.remarks  =remark;
        this.orderid = orderid;

        // Runs last because it needs view, activity and murl from the lines above.
        set_context();
    }

    /**
     * Configures the WebView for the page: JavaScript on, transparent background, wide viewport
     * and no caching. It then registers the bridge and loads murl. It needs view already inflated.
     */
    public void set_context(){

        sdk_pay_h5_web = view.findViewById(MResource.getIdByName(activity, "id", "sdk_pay_h5_web"));
        sdk_pay_h5_web.getSettings().setJavaScriptEnabled(true);
        sdk_pay_h5_web.setWebViewClient(new MyWebViewClient());
        sdk_pay_h5_web.setWebChromeClient(new MyWebViewChromeClient());

        WebSettings wessSettings = sdk_pay_h5_web.getSettings();

        sdk_pay_h5_web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        //设置背景色
        sdk_pay_h5_web.setBackgroundColor(Color.parseColor("#00000000"));
        //设置滚动条
        sdk_pay_h5_web.setVerticalScrollBarEnabled(false);
        wessSettings.setUseWideViewPort(true);
        //设置js可用
        wessSettings.setJavaScriptEnabled(true);
        wessSettings.setAllowFileAccess(true);
        //设置webview缓存模式
        wessSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The bridge hands every page call to the callback field. That field is already set at
        // this point, because field initializers run before the constructor body.
        SuperKoreaAdsWebJs superKoreaAdsWebJs = new SuperKoreaAdsWebJs(callback);
        sdk_pay_h5_web.addJavascriptInterface(superKoreaAdsWebJs,"superapi");
        sdk_pay_h5_web.requestFocus(View.FOCUS_DOWN);
        sdk_pay_h5_web.setEnabled(true);
        // Gives the WebView focus on each press or release. Returning false lets the WebView still
        // handle the touch itself.
        sdk_pay_h5_web.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Both orientations load the same URL.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            loadurl(sdk_pay_h5_web,murl);
        } else {
            loadurl(sdk_pay_h5_web,murl);
        }
    }
    /**
     * Opens url in whatever app handles ACTION_VIEW, then dismisses the dialog. If no app matches,
     * startActivity throws and the dialog stays open.
     */
    public  void openBrowser(Context context, String url) {
        Uri uri = Uri.parse(url);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        dialog.dismiss();
    }

    /**
     * The handler is bound to the Looper of the thread that builds this object. Bridge callbacks,
     * which arrive on the WebView's JavaScript thread, post here so the WebView is touched on that
     * thread.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Only arg1 is checked; msg.what is not used.
            switch (msg.arg1){
                case EVENT_USER_INFO:
                    callJavascript((String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Calls the page's global CallbackFromAndroid with action in single quotes. Callers pass
     * Base64 text, whose characters include no quote, so the call string stays well formed. Below
     * API 19 the script is loaded as a javascript: URL; from API 19 it goes through
     * evaluateJavascript, and the returned value is ignored.
     */
    private void callJavascript(final String action) {
        Log.w("tag", "javascript:CallbackFromAndroid('" + action + "')");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sdk_pay_h5_web.loadUrl("javascript:CallbackFromAndroid('" + action + "')");
        } else {
            sdk_pay_h5_web.evaluateJavascript("javascript:CallbackFromAndroid('" + action + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {

                }
            });
        }
    }



    /**
     * Tells the page an ad finished. It queues {"action":"ads_success","data":"ads_success"},
     * Base64-encoded without line breaks, through mHandler, so it can be called from any thread.
     */
    public void adsEnd(){
        Log.i("Api","adsEnd");
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("action", "ads_success");
            dataJson.put("data", "ads_success");
            Message msg = Message.obtain();
            String base64EncodedData = Base64.encodeToString(dataJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            msg.obj = base64EncodedData;
            msg.arg1 = EVENT_USER_INFO;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same path as adsEnd, but the action and data are "ads_fail".
     */
    public void  adsfailEnd(){
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("action", "ads_fail");
            dataJson.put("data", "ads_fail");
            Message msg = Message.obtain();
            String base64EncodedData = Base64.encodeToString(dataJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            msg.obj = base64EncodedData;
            msg.arg1 = EVENT_USER_INFO;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds 62 characters: 26 upper-case letters, 26 lower-case letters and 10 digits.
     */
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 8;

    /**
     * Picks 8 characters, each uniformly from the 62, giving a result such as "aZ3k9QxB". There
     * are 62^8 possible results, so repeats are unlikely but can happen.
     */
    public static String generateRandomString() {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LENGTH; i++) {
            int index = random.nextInt(CHARACTERS.length());
            char randomChar = CHARACTERS.charAt(index);
            sb.append(randomChar);
        }
        return sb.toString();
    }
    private void sendPayEvent(String pay_money, String orderid) {
        JSONObject jsonEventObject = new JSONObject();
        try {
            jsonEventObject.put("付费金额", pay_money);
            jsonEventObject.put("商品订单ID", orderid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the user-info reply for the page. It reads the game's remark string, collects player,
     * server, device and game fields into a JSON object, and passes its text to DesCbcUtil.encode
     * with two fixed strings. The result becomes the data field of
     * {"action":"getSuperUserInfo","data":...,"gameId":...,"index":"0"}, and that whole text is
     * Base64-encoded.
     */
    private String getUserCallBackData() throws RuntimeException {
        String action = "";
        JSONObject actionMap;
        String activityCode = "ads";
        try {
            actionMap = new JSONObject();
            String extendParams = SuperHelper.geApi().getGameHandle().getRemark();
            JSONObject extendParamsMap = null;
            try {
                // If the remark is not JSON, the whole call fails with a RuntimeException; neither
                // ongetSuperUserInfo nor show catches it.
                extendParamsMap = new JSONObject(extendParams);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            Map<String, String> paramsMap = new TreeMap<>();
            // optString returns an empty string when the remark has no super_user_id, so openId is
            // then blank rather than missing.
            actionMap.put("openId", extendParamsMap.optString("super_user_id"));
            actionMap.put("deviceId", UTDevice.getUtdid(activity));
            actionMap.put("nowTime", System.currentTimeMillis() + "");
            actionMap.put("osType", "1");
            actionMap.put("modelName", Build.DEVICE);
            actionMap.put("devTools", activityCode);
            actionMap.put("versionCode", "1.3.5");
            actionMap.put("gameId", GMHelper.getInfo().getGame_id());
            actionMap.put("packageName", SuperHelper.geApi().getPackageName());
            actionMap.put("serverId", GMHelper.getInfo().getServer_id());
            actionMap.put("serverName", GMHelper.getInfo().getServer_name());
            actionMap.put("chanleNo", SuperHelper.geApi().getPlatform());
            actionMap.put("roleId", GMHelper.getInfo().getRole_id());
            actionMap.put("roleName", GMHelper.getInfo().getRole_name());
            actionMap.put("level", GMHelper.getInfo().getRole_level());
            // The raw remark text is also sent whole, alongside the fields picked from it.
            actionMap.put("extendParams", extendParams);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        action = actionMap.toString();
        // The encoded data is placed between quotes in JSON built by hand, so the page can parse
        // it only if DesCbcUtil's output has no quote or backslash.
        return Base64.encodeToString(("{\"action\":\"getSuperUserInfo\",\"data\":" + "\"" + DesCbcUtil.encode(action, "YOUR_DES_KEY", "20220409") + "\",\"gameId\":\"" + GMHelper.getInfo().getGame_id() + "\",\"index\":\"0\"}").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
    SuperKoreaAdsWebJs.OnSuperWebAdsJsCallback callback = new SuperKoreaAdsWebJs.OnSuperWebAdsJsCallback() {
        @Override
        public void onGetUserInfo(String action) {
            // For pay_success, pay_money is parsed as a double and truncated to an int, so "9.99"
            // gives 9; a null or non-numeric pay_money throws here. game_close dismisses the
            // dialog, and any other action is ignored. A null action throws on equals.
            if(action.equals("pay_fail")){
                Log.e("Api","pay_fail");
            }else if(action.equals("pay_success")){
                double d = Double.parseDouble(pay_money);
                intValue = (int) d;
                Log.e("Api","pay_success");
            }else if(action.equals("game_close")){
                dialog.dismiss();
            }

        }

        @Override
        public void ongetSuperUserInfo(String action) {
            // Answers the page's request with the encoded user info through mHandler; the incoming
            // action text is not read.
            Message msg = Message.obtain();
            msg.obj = getUserCallBackData();
            msg.arg1 = EVENT_USER_INFO;
            mHandler.sendMessage(msg);
        }

        @Override
        public void playAds(String call_id, String ads_type) {
            if(onSuperWebAdsOnclickJsCallback!=null){
                onSuperWebAdsOnclickJsCallback.onPlayAds(call_id,ads_type);
            }
        }

        @Override
        public void playAdsZp(String call_id, String ads_type) {
            if(onSuperWebAdsOnclickJsCallback!=null){
                onSuperWebAdsOnclickJsCallback.onplayAdsZp(call_id,ads_type);
            }

        }

        @Override
        public void playAdsLucky(String call_id, String ads_type) {
            // Lucky-draw ads bypass the host listener and go straight to QpSDKManager.
            QpSDKManager.getInstance().startAdsLucky(call_id,ads_type);
        }

        @Override
        public void playClose() {
            dialog.dismiss();
        }

        // Starts a one-item purchase through SuperHelper. pay_not becomes the goods id, coin goes
        // into the remark, and money must parse as a float or the call throws; good_detail is not
        // used. The game order number is "7pa_card_" followed by the current milliseconds and 8
        // random characters.
        @Override
        public void onPayAction(String pay_not,String good_detail,String good_name, String coin,String money) {
                SupersdkPay pay = new SupersdkPay();
                pay.setCount(1);
                pay.setGame_order_sn("7pa_card_" + System.currentTimeMillis() + generateRandomString());
                pay.setGood_id(pay_not);
                pay.setGood_name(good_name);
                pay.setMoney(Float.parseFloat(money));
                pay.setPay_time(System.currentTimeMillis() + "");
                pay.setRemark(coin);
                // Platform id "1" sends the CP role id, and any other platform sends the regular
                // role id. A null platform id throws on equals.
                if(GMHelper.getInfo().getPlatform_id().equals("1")){
                    pay.setRole_id(GMHelper.getInfo().getCp_role_id());
                }else{
                    pay.setRole_id(GMHelper.getInfo().getRole_id());
                }
                pay.setRole_name(GMHelper.getInfo().getRole_name());
                pay.setService_name(GMHelper.getInfo().getServer_name());
                pay.setService_id(GMHelper.getInfo().getServer_id());
                // Each outcome goes back to the page as Base64 JSON whose data is the SDK's
                // response parsed as JSON. If that response is not valid JSON, the exception is
                // only printed and the page receives nothing.
                SuperHelper.geApi().pay(pay, new PayListen() {
                    @Override
                    public void defeat(String data) {
                        Log.i("Api","支付shib");
                        JSONObject dataJson = new JSONObject();
                        try {
                            dataJson.put("action", "gm_pay_fail");
                            dataJson.put("data", new JSONObject(data));
                            Message msg = Message.obtain();
                            String base64EncodedData = Base64.encodeToString(dataJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                            msg.obj = base64EncodedData;
                            msg.arg1 = EVENT_USER_INFO;
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void pay_success(String data) {
                        Log.i("Api","支付成功");
                        JSONObject dataJson = new JSONObject();
                        try {
                            dataJson.put("action", "gm_pay_success");
                            dataJson.put("data", new JSONObject(data));
                            Message msg = Message.obtain();
                            String base64EncodedData = Base64.encodeToString(dataJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                            msg.obj = base64EncodedData;
                            msg.arg1 = EVENT_USER_INFO;
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void pay_defeat(String data) {
                        // This callback reports pay_fail, while defeat reports gm_pay_fail, so the
                        // page sees different action names for the two failure callbacks.
                        Log.i("Api","支付shib");
                        JSONObject dataJson = new JSONObject();
                        try {
                            dataJson.put("action", "pay_fail");
                            dataJson.put("data", new JSONObject(data));
                            Message msg = Message.obtain();
                            String base64EncodedData = Base64.encodeToString(dataJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                            msg.obj = base64EncodedData;
                            msg.arg1 = EVENT_USER_INFO;
                            mHandler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        }

        @Override
        public void onGoGm(String action) {

        }

        @Override
        public void message_reply_game(String action) {
            // Passes the page's action text unchanged to the game-status listener held by
            // QpSDKManager.
            QpSDKManager.getInstance().getonPlayGameInterfaceStatus().onGmmeLoaded(action);
        }

        @Override
        public void onPayMsgInfo(String msgStr) {

        }

        @Override
        public void webPayMsgInfo(String action,String amount) {

        }
    };
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only the page's own site loads here, with the bridge; other sites open outside it.
            if (!SuperUtil.openOutside(activity, url, murl)) {
                view.loadUrl(url);
            }
            // Returning true means the WebView never navigates on its own; each allowed link is
            // loaded again through loadUrl above.
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Leaves SSL errors to the default WebViewClient handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        public void openFileChooser(ValueCallback uploadMsg) {
        }

        // For Lollipop 5.0+ Devices
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                Intent intent = fileChooserParams.createIntent();

                // A capture request returns before any setup.
                if(fileChooserParams.isCaptureEnabled()){

                    return false;
                }


                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.length > 0) {
                    intent.setType(acceptTypes[0]);
                } else {
                    intent.setType("*/*");
                }


            }
            // No chooser is started, so the WebView answers the page itself (no file).
            return false;
        }
    }

    /**
     * Loads serverUrl as given, with no checks.
     */
    public void loadurl(WebView webView, String serverUrl) {
        webView.loadUrl(serverUrl);
    }


    public void onDestroy() {

    }

    public interface OnGameDataListener {
        void onOnGameDataListenerSuccess(String gameData);
    }

    /**
     * Closes the dialog and clears the global dialog-open flag. The dismiss listener set in the
     * constructor clears the flag too, so it ends false either way.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
                Config.getInstance().setDialogOpen(false);
            }
        }
    }

    /**
     * Does nothing while the dialog is already showing. Otherwise it stores murl so link checks
     * use the new page, sets the dialog-open flag, loads the page and queues the user info before
     * showing. If getUserCallBackData throws, the flag is already set and the dialog is not shown.
     */
    public void show(String murl) {
        if (!dialog.isShowing()) {

            this.murl = murl;

            Config.getInstance().setDialogOpen(true);

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                loadurl(sdk_pay_h5_web,this.murl);
            } else {
                loadurl(sdk_pay_h5_web,this.murl);
            }
            Message msg = Message.obtain();
            msg.obj = getUserCallBackData();
            msg.arg1 = EVENT_USER_INFO;
            // The reply is queued, not run at once, so it reaches the page only after this method
            // returns and mHandler's Looper handles it.
            mHandler.sendMessage(msg);
            dialog.show();
        }
    }

    /**
     * Replaces any earlier listener; passing null stops ad requests from reaching the host.
     */
    public void setOnSuperWebAdsOnclickJsCallback(OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback) {
        this.onSuperWebAdsOnclickJsCallback = onSuperWebAdsOnclickJsCallback;
    }

    public void setOnGameDataLoginListener(OnGameDataListener listener) {
        this.listener = listener;
    }
}
