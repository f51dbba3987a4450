/*
 * Shows a chat web page in an undimmed dialog, docked to the bottom in portrait or to one side in
 * landscape, and bridges the page to the SDK. The constructor picks the URL by orientation and
 * calls swictView, which sizes the window, inflates a layout and calls initView to wire the
 * WebView. The side toggle reruns swictView, and initView then moves the open WebView into the new
 * layout. Page calls arrive through the callback field, and replies go through mHandler to
 * callJavascript. File picks return through onActivityResult, which the host activity must
 * forward.
 */
package com.caldavel.gmsupersdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.caldavel.base.JsonFactory;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.bean.BaseRequest;
import com.caldavel.gmsupersdk.constant.NewApi;
import com.caldavel.gmsupersdk.floatingview.weight.FloatingView;
import com.caldavel.gmsupersdk.util.FastClickUtil;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.caldavel.gmsupersdk.view.CornersWebView;
import com.caldavel.ut.device.UTDevice;
import com.supersdk.common.listen.PayListen;
import com.supersdk.superutil.Constant;
import com.supersdk.superutil.LogUtil;
import com.supersdk.superutil.SuperUtil;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatQPDialog {

    private static final String TAG = ChatQPDialog.class.getSimpleName();

    private ProgressBar progressBar;
    /**
     * Pending reply for a chooser opened through onShowFileChooser; it is cleared after its one
     * reply so a later result is not delivered to it again.
     */
    private ValueCallback<Uri[]> mValueCallback;
    /**
     * Single-Uri reply set by openFileChooser; uploadImgFromSysPhotos answers it before
     * mValueCallback when both are set.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code shared by both chooser paths; onActivityResult ignores every other code.
     */
    private static final int FILECHOOSER_RESULTCODE = 101;
    private CornersWebView sdk_fragment_message_webview;
    /**
     * Starts as the portrait URL; the constructor always replaces it, and shouldOverrideUrlLoading
     * passes it to openOutside as the page's home.
     */
    private String url = NewApi.chatPageUrl() + "/group-chat?ostype=2";
    public View.OnClickListener callGameCallBack;
    private String index;
    /**
     * Must be an Activity, because the constructor casts it; layouts are inflated and resources
     * resolved by name through it.
     */
    public Context context;
    private Dialog gmDialog;
    private View view;
    /**
     * arg1 value that marks a message whose obj is a String for callJavascript; every message
     * posted in this class uses it.
     */
    protected static final int EVENT_USER_INFO = 0;
    /**
     * The cast context; payment orders are placed with it, while mActivity handles sizing, file
     * picking and finishing.
     */
    private Activity activity;

    private ImageView iv_right;
    /**
     * Landscape side: false docks left, true docks right with a wider window; the portrait
     * branches never read it.
     */
    private boolean isRight = false;
    private Activity mActivity;
    /**
     * Screen metrics read once in the constructor; swictView reuses them on every side toggle.
     */
    private DisplayMetrics dm;
    private Window window;
    private Configuration cf;

    public ChatQPDialog(Context context, Activity mActivity, String index, View.OnClickListener call) {
        this.context = context;
        this.callGameCallBack = call;
        this.index = index;
        this.mActivity = mActivity;
        activity = (Activity) context;
        // The dialog style is looked up by resource name at runtime through MResource.
        gmDialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_mydialog"));
        dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        window = gmDialog.getWindow();
        cf = mActivity.getResources().getConfiguration(); //获取设置的配置信息
        // The query value tells the page the orientation read here once: 1 for landscape, 2 for
        // portrait.
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            url = NewApi.chatPageUrl() + "/group-chat?ostype=1";
        } else {
            // portrait
            url = NewApi.chatPageUrl() + "/group-chat?ostype=2";
        }
        // Must come last: swictView needs context, window and dm already set, and it builds the
        // content view and the WebView.
        swictView(window, cf, dm);
    }

    /**
     * 按横竖屏设置对话框大小与布局
     */
    private void swictView(Window mDialogWindow, Configuration cf, DisplayMetrics dm) {
        // Runs at construction and on each toggle. Example: on a 2400x1080 landscape screen the
        // window is 2400*7/10 = 1680 wide docked right or 2400*3/5 = 1440 docked left; on a
        // 1080x2400 portrait screen it is 1080 wide and 2400*2/3 = 1600 tall at the bottom.
        if (mDialogWindow != null) {
            WindowManager.LayoutParams p = mDialogWindow.getAttributes();  // 获取对话框当前的参数值
            if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // landscape
                if (isRight) {
                    p.width = dm.widthPixels * 7 / 10;    // 宽度设置为屏幕的0.7
                    p.height = dm.heightPixels;   // 高度设置为屏幕高度
                    p.gravity = Gravity.RIGHT;
                } else {
                    p.width = dm.widthPixels * 3 / 5;    // 宽度设置为屏幕的0.6
                    p.height = dm.heightPixels;   // 高度设置为屏幕高度
                    p.gravity = Gravity.LEFT;
                }
            } else {
                // portrait
                p.gravity = Gravity.BOTTOM;
                p.width = dm.widthPixels;    // 宽度设置为屏幕宽度
                p.height = dm.heightPixels * 2 / 3;   // 高度设置为屏幕的2/3
            }
            mDialogWindow.setAttributes(p);
        }
        // Each orientation and side inflates its own layout by name; each must contain the ids
        // web_url and iv_right, and in landscape web_url's parent must be a RelativeLayout,
        // because initView casts its layout params.
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            if (isRight) {
                view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "activity_web_main_landscape_right"), null, false);
            } else {
                view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "activity_web_main_landscape"), null, false);
            }
        } else {
            // portrait
            view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "activity_web_main"), null, false);
        }
        // A touch outside the panel closes it, which also finishes mActivity through the dismiss
        // listener below.
        gmDialog.setCanceledOnTouchOutside(true);
        gmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        gmDialog.getWindow().setDimAmount(0f);//降低灰度

        UIUtils.getInstance(mActivity).register(view);
        gmDialog.setContentView(view);
        initView();
        // Set again on every toggle, which replaces the earlier listener. Every dismissal,
        // including onBack and an outside touch, calls setReadShow(false) on the floating view and
        // finishes mActivity.
        gmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FloatingView
                        .getInstance(mActivity)
                        .setReadShow(false);
                mActivity.finish();
            }
        });
    }

    public void show(String index) {
        // Calling show again is harmless: the dialog is shown only while hidden, and index is
        // replaced either way.
        if (!gmDialog.isShowing()) {
            gmDialog.show();
        }
        this.index = index;
    }

    private void initView() {
        // Null on the first build; on a toggle it holds the WebView from the previous layout.
        CornersWebView shown = sdk_fragment_message_webview;
        sdk_fragment_message_webview = view.findViewById(MResource.getIdByName(context, "id", "web_url"));
        if (shown != null) {
            // The side toggle keeps the page that is open, with its chat, in the new layout.
            ViewGroup parent = (ViewGroup) sdk_fragment_message_webview.getParent();
            // The new layout's placeholder is removed, and the old WebView is detached from its
            // old parent first because a View that already has a parent cannot be added elsewhere;
            // it then takes the placeholder's slot and layout params.
            int position = parent.indexOfChild(sdk_fragment_message_webview);
            parent.removeViewAt(position);
            ((ViewGroup) shown.getParent()).removeView(shown);
            parent.addView(shown, position, sdk_fragment_message_webview.getLayoutParams());
            sdk_fragment_message_webview = shown;
        }
        // The toggle listener below captures this local cf together with the dm field, not the
        // local dm declared inside the landscape branch.
        Configuration cf = mActivity.getResources().getConfiguration(); //获取设置的配置信息
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // landscape
            //设置webview的控件宽高等
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Example on a 2400x1080 screen: the WebView is 2400*2/3 = 1600 wide docked right or
            // 2400*1/2 = 1200 docked left, each narrower than the 1680 or 1440 window that
            // swictView set.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sdk_fragment_message_webview.getLayoutParams();
            params.height = dm.heightPixels;
            if (isRight)
                params.width = dm.widthPixels * 2 / 3;  //设置当前控件布局的宽度
            else
                params.width = dm.widthPixels * 1 / 2;//设置当前控件布局的宽度
            sdk_fragment_message_webview.setLayoutParams(params);
        }

        iv_right = view.findViewById(MResource.getIdByName(context, "id", "iv_right"));

        //为我们的webview设置自定义的WebViewClient
        sdk_fragment_message_webview.setWebViewClient(new MyWebViewClient());
        //为我们的webview设置自定义的WebChromeClient
        sdk_fragment_message_webview.setWebChromeClient(new MyWebViewChromeClient());
        sdk_fragment_message_webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // JavaScript must stay enabled for the superapi bridge and the CallbackFromAndroid replies
        // to work.
        WebSettings setting = sdk_fragment_message_webview.getSettings();
        setting.setUseWideViewPort(true);
        setting.setJavaScriptEnabled(true);
        setting.setAllowFileAccess(true);
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Exposes a SuperKoreaWebJs built on the callback field to the page's JavaScript as
        // superapi; on a toggle this runs again for the same WebView.
        SuperKoreaWebJs js = new SuperKoreaWebJs(this.callback);
        sdk_fragment_message_webview.addJavascriptInterface(js, "superapi");

        iv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping isRight and rerunning swictView inflates the other side's layout and
                // resizes the window, while initView carries the loaded WebView across.
                if (isRight) {
                    isRight = false;
                    swictView(window, cf, dm);
                } else {
                    isRight = true;
                    swictView(window, cf, dm);
                }
            }
        });
        // Only the first build loads the URL, since shown is non-null on every toggle.
        if (shown == null && url != null && "" != url) {
            loadurl(sdk_fragment_message_webview, url);
        }
    }

    //方法回调 支付-初始化
    SuperKoreaWebJs.OnSuperWebJsCallback callback = new SuperKoreaWebJs.OnSuperWebJsCallback() {

        // Sends the page {"action":"get_user_info","user_info":...}; if userInfo is not a JSON
        // object, the parse throws, the trace is printed and the page gets no reply.
        @Override
        public void onGetUserInfo(String userInfo) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("action", "get_user_info");
                obj.put("user_info", new JSONObject(userInfo));
                //消息构建
                Message msg = Message.obtain();
                msg.obj = obj.toString();
                msg.arg1 = EVENT_USER_INFO;
                //通知主线程执行
                mHandler.sendMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The data argument is ignored; the reply is the Base64 text from getCallBackData, not
        // JSON, passed to the page as is.
        @Override
        public void onUploadUserInfo(String data) {
            //消息构建
            Message msg = Message.obtain();
            msg.obj = getCallBackData();
            msg.arg1 = EVENT_USER_INFO;
            //通知主线程执行
            mHandler.sendMessage(msg);
        }

        @Override
        public void onBack() {
            // cancel already dismisses, so the dismiss listener runs and finishes mActivity; the
            // following dismiss finds the dialog closed.
            gmDialog.cancel();
            gmDialog.dismiss();
        }

        @Override
        public void onPayAction(String game_account, String cash, String product_name, String pf_overseas, String notify) {
            // cash must be a decimal integer string, or parseInt throws NumberFormatException
            // before any order is placed, and nothing here catches it. The outcome reaches the
            // page as action pay_success or pay_fail, with the SDK's data parsed as a JSON object.
            PayUtils.reqOrder(activity,
                    game_account,
                    Integer.parseInt(cash),
                    NewApi.ORDER_INDEX,
                    pf_overseas,
                    product_name,
                    notify, new PayListen() {
                        @Override
                        public void pay_success(String data) {

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("action", "pay_success");
                                obj.put("data", new JSONObject(data));
                                //消息构建
                                Message msg = Message.obtain();
                                msg.obj = obj.toString();
                                msg.arg1 = EVENT_USER_INFO;
                                //通知主线程执行
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.e("zc", "支付上报成功" + data);
                        }

                        @Override
                        public void pay_defeat(String data) {
                            JSONObject obj = new JSONObject();
                            // Both failure callbacks call FastClickUtil.clearLastTime; pay_success
                            // does not.
                            FastClickUtil.clearLastTime();
                            try {
                                obj.put("action", "pay_fail");
                                obj.put("data", new JSONObject(data));
                                //消息构建
                                Message msg = Message.obtain();
                                msg.obj = obj.toString();
                                msg.arg1 = EVENT_USER_INFO;
                                //通知主线程执行
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.e("zc", "支付上报失败" + data);
                        }

                        @Override
                        public void defeat(String data) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("action", "pay_fail");
                                obj.put("data", new JSONObject(data));
                                //消息构建
                                Message msg = Message.obtain();
                                msg.obj = obj.toString();
                                msg.arg1 = EVENT_USER_INFO;
                                //通知主线程执行
                                mHandler.sendMessage(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            FastClickUtil.clearLastTime();

                            Log.e("zc", "支付上报失败" + data);
                        }
                    });
        }
    };

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs
     * this dialog; bridge and payment callbacks can post from any thread, and callJavascript then
     * reaches the WebView only on that thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only EVENT_USER_INFO is handled; a message with any other arg1 is dropped.
            switch (msg.arg1) {
                case EVENT_USER_INFO:
                    callJavascript((String) msg.obj);
                    break;
            }
        }
    };

    private String getCallBackData() {
        // Builds a double Base64 payload: the BaseRequest JSON is Base64-encoded into the data
        // field of {"action":"getSuperUserInfo","data":...,"gameId":...}, and that whole string is
        // Base64-encoded again. game_id and platform_id must be numeric strings, or parseInt
        // throws. NO_WRAP keeps each encoding on one line, and Base64 output holds only letters,
        // digits, '+', '/' and '=', so nothing needs escaping in the JSON or in the JavaScript
        // literal.
        BaseRequest baseRequest = new BaseRequest();
        baseRequest.setGameId(Integer.parseInt(GMHelper.getInfo().getGame_id()));
        baseRequest.setPlatformId(Integer.parseInt(GMHelper.getInfo().getPlatform_id()));
        baseRequest.setServiceId(GMHelper.getInfo().getServer_id());
        baseRequest.setServiceName(GMHelper.getInfo().getServer_name());
        baseRequest.setUserId(GMHelper.getInfo().getSuper_user_id());
        baseRequest.setRoleIdPublish(GMHelper.getInfo().getRole_id());
        baseRequest.setRoleId(GMHelper.getInfo().getCp_role_id());
        baseRequest.setRoleName(GMHelper.getInfo().getRole_name());
        baseRequest.setPackageName(context.getPackageName());
        baseRequest.setDevicesInfo(UTDevice.getUtdid(context));
        baseRequest.setSdkVersion(GMHelper.geApi().getVersion());
        baseRequest.setDeviceName(Build.DEVICE);
        // osType is fixed at 1 here, unlike the URL's ostype, which follows orientation.
        baseRequest.setOsType("1");
        baseRequest.setSystemVersion(Build.VERSION.RELEASE);
        baseRequest.setMD5(SuperUtil.getMD5Signature(context));
        baseRequest.setToken(GMHelper.getInfo().getToken());

        String data = JsonFactory.getInstance().toJson(baseRequest);
        // 数据中含有token，不输出到日志
        LogUtil.w(Constant.tagWarn, "action:getSuperUserInfo");
        String encodedata = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String action = "{\"action\":\"" + "getSuperUserInfo" + "\",\"data\":\"" + encodedata + "\",\"gameId\":\"" + GMHelper.getInfo().getGame_id() + "\"}";

        return Base64.encodeToString(action.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * 调用JavaScript中的callback方法
     *
     * @param jsonData 要传给H5的json String
     */
    private void callJavascript(final String jsonData) {
        // 转义反斜杠和单引号，避免破坏JS字符串字面量
        String escaped = jsonData == null ? null : jsonData.replace("\\", "\\\\").replace("'", "\\'");
        // 数据中可能含有token，不输出到日志
        LogUtil.w(Constant.tagWarn, "javascript:CallbackFromAndroid");
        // Backslashes are doubled before single quotes are escaped, so the backslash added before
        // a quote is not doubled again; for example it's becomes it\'s. A null jsonData turns into
        // the text null inside the quotes.
        if (Build.VERSION.SDK_INT < 19) {
            sdk_fragment_message_webview.loadUrl("javascript:CallbackFromAndroid('" + escaped + "')");
        } else {
            // evaluateJavascript exists from API 19 and runs the script without a navigation; its
            // result is ignored.
            sdk_fragment_message_webview.evaluateJavascript("javascript:CallbackFromAndroid('" + escaped + "')", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });
        }
    }


    private void goToPhotos() {
        Intent i = null;
        // Below API 19 any app offering image content may answer; from 19 a chooser wraps the
        // gallery pick action. The result comes back only through onActivityResult.
        if (Build.VERSION.SDK_INT < 19) {
            i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
        } else {
            i = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), null);
        }
        mActivity.startActivityForResult(i, FILECHOOSER_RESULTCODE);
    }

    /**
     * The host activity must call this from its own onActivityResult, since every chooser is
     * started on mActivity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.w(Constant.tagWarn, "onActivityResult,requestCode=" + requestCode);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            uploadImgFromSysPhotos(resultCode, data);
        }
    }

    private void uploadImgFromSysPhotos(int resultCode, Intent data) {
        // A cancelled pick or one with no data answers null; each pending callback is cleared
        // after its single reply.
        if (mUploadMessage != null) {
            Uri uri = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                uri = data.getData();
            }
            mUploadMessage.onReceiveValue(uri);
            mUploadMessage = null;
        } else if (mValueCallback != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // parseResult turns the result into the chosen Uris, or null when the pick was
                // cancelled.
                mValueCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data)); // 核心方法
            }
            mValueCallback = null;
        }
    }

    public void loadurl(final WebView view, final String url) {
        view.loadUrl(url);
        Log.e(TAG, "loadUrl:" + url);
    }

    // 自定义 WebChromeClient
    private class MyWebViewChromeClient extends WebChromeClient {

        // 进度发生变化
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.e(TAG, "打开系统图库");
            // Stored so uploadImgFromSysPhotos can answer it after the picker returns.
            mValueCallback = filePathCallback;
            if (Build.VERSION.SDK_INT >= 21) {
                Intent intent = fileChooserParams.createIntent();
                if (fileChooserParams.isCaptureEnabled()) {
                    // 拍照请求不处理：回复页面“无文件”
                    filePathCallback.onReceiveValue(null);
                    mValueCallback = null;
                } else {
                    // Only the first accepted type is kept, so accept types {image/png,
                    // image/jpeg} give image/png; with no accept types any file may be picked.
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    if (acceptTypes != null && acceptTypes.length > 0) {
                        intent.setType(acceptTypes[0]);
                    } else {
                        intent.setType("*/*");
                    }
                    mActivity.startActivityForResult(intent, FILECHOOSER_RESULTCODE);
                }
            }
            // true tells the WebView this client will call filePathCallback itself, either at once
            // for capture or later from onActivityResult.
            return true;
        }

        public void openFileChooser(ValueCallback uploadMsg) {
            mUploadMessage = uploadMsg;
            goToPhotos();
        }
    }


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
            // Only the chat page's own site loads here, with the bridge; other sites open outside it.
            if (!com.caldavel.utils.SuperUtil.openOutside(mActivity, url, ChatQPDialog.this.url)) {
                view.loadUrl(url);
            }
            // true in both branches: openOutside has handled the URL or loadUrl above has, so the
            // WebView must not load it a second time.
            return true;
        }

        /**
         * 当SSL认证失败后执行
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Asks the user whether to continue: the positive button lets the load proceed despite
            // the certificate error, and the negative one cancels it.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage("SSL 인증 실페,계속 방문하시겠습니까?");
            builder.setPositiveButton("true", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.proceed();
                }
            });

            builder.setNegativeButton("false", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();
            super.onReceivedSslError(view, handler, error);
        }
    }
}
