package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewDialogManager {
    private static final String TAG = "WechatRedirectHelper";

    /**
     * 显示透明Loading对话框（WebView静默加载）
     *
     * @param activity 上下文Activity
     * @param url      要加载的URL（如微信Scheme）
     */
    public static void showWebViewDialog(Activity activity, String url) {
        Log.e(TAG, "显示wx跳转loading");
        showTransparentLoadingDialog(activity, url);
    }

    /**
     * 显示透明Loading对话框（WebView静默加载）
     *
     * @param activity  上下文Activity
     * @param url       要加载的URL（如微信Scheme）
     * @param isFullscreen 未使用
     */
    public static void showWebViewDialog(Activity activity, String url, boolean isFullscreen) {
        // The third argument is ignored, so both overloads behave the same.
        showTransparentLoadingDialog(activity, url);
    }

    /**
     * 仅显示透明Loading Dialog（WebView隐藏，无标题栏）
     */
    private static void showTransparentLoadingDialog(Activity activity, String url) {
        // This theme gives a transparent window with no title bar, so only the spinner box is
        // visible over the activity.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

        // 自定义ViewGroup：确保Loading居中，WebView不可见
        ViewGroup rootLayout = new ViewGroup(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof WebView) {
                        // WebView不布局，完全不可见
                        child.layout(0, 0, 0, 0);
                    } else {
                        // 居中布局Loading视图
                        int childWidth = child.getMeasuredWidth();
                        int childHeight = child.getMeasuredHeight();
                        // Centring example: a 1080x1920 root with a 300x200 child gives left 390
                        // and top 860.
                        int left = (r - l - childWidth) / 2;
                        int top = (b - t - childHeight) / 2;
                        child.layout(left, top, left + childWidth, top + childHeight);
                    }
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The super call sets the root's own measured size from the parent specs before
                // the children are measured.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof WebView) {
                        // WebView不测量，不占用空间
                        child.measure(0, 0);
                    } else {
                        measureChild(child, widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        };
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

        // 隐藏的WebView（仅用于后台加载Scheme）
        WebView webView = new WebView(activity);
        webView.setVisibility(View.INVISIBLE); // 强制不可见
        webView.setBackgroundColor(Color.TRANSPARENT);


        // 添加Loading圆环和文字（居中）
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The item is inflated with no parent. Whether it turns out to be a ViewGroup decides
        // which branch below holds the spinner and the text.
        View loadingView = inflater.inflate(android.R.layout.simple_spinner_item, null);

        // 创建加载文字视图
        TextView loadingText = new TextView(activity);
        loadingText.setText("加载中..."); // 自定义提示文字
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(16); // 字体大小适配
        loadingText.setPadding(20, 20, 20, 20); // 文字与圆环的间距

        // 创建圆环进度条
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);

        // 将圆环和文字添加到布局中
        if (loadingView instanceof ViewGroup) {
            ViewGroup loadingContainer = (ViewGroup) loadingView;
            loadingContainer.addView(progressBar);
            loadingContainer.addView(loadingText);
        } else {
            // 若布局不是ViewGroup，重新创建ViewGroup容器
            ViewGroup container = new ViewGroup(activity) {
                @Override
                protected void onLayout(boolean changed, int l, int t, int r, int b) {
                    // 自定义布局逻辑（居中排列）
                    int centerX = (r - l) / 2;
                    int centerY = (b - t) / 2;
                    // 圆环居中
                    View circle = getChildAt(0);
                    int circleWidth = circle.getMeasuredWidth();
                    int circleHeight = circle.getMeasuredHeight();
                    // The spinner's bottom edge sits on the vertical centre and the text starts 10
                    // px below it. For a 400x300 box with a 96x96 spinner, centerX is 200 and
                    // centerY is 150, so the spinner spans 152..248 by 54..150 and the text starts
                    // at y 160.
                    circle.layout(centerX - circleWidth / 2, centerY - circleHeight, centerX + circleWidth / 2, centerY);
                    // 文字在圆环下方
                    View text = getChildAt(1);
                    int textWidth = text.getMeasuredWidth();
                    int textHeight = text.getMeasuredHeight();
                    text.layout(centerX - textWidth / 2, centerY + 10, centerX + textWidth / 2, centerY + 10 + textHeight);
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    for (int i = 0; i < getChildCount(); i++) {
                        measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
                    }
                }
            };
            container.addView(progressBar);
            container.addView(loadingText);
            loadingView = container;
        }
        // Alpha 150 of 255 gives a box that is about 59% opaque.
        loadingView.setBackgroundColor(Color.argb(150, 0, 0, 0)); // 半透明黑色背景（透明度150/255）
        loadingView.setPadding(40, 40, 40, 40); // 内边距
        loadingView.setMinimumWidth(200); // 最小宽度
        loadingView.setMinimumHeight(150); // 最小高度
        loadingView.setClipToOutline(true); // 按轮廓裁剪
        loadingView.setElevation(5); // 阴影效果

        rootLayout.addView(webView);
        rootLayout.addView(loadingView);

        // Dialog配置：确保居中
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER); // 窗口居中
            // Clearing the dim flag leaves the activity behind the dialog at full brightness.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setContentView(rootLayout);
        // Back and outside touches cannot close the dialog, so only the dismissDialog paths end
        // it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // However the dialog closes, its WebView stops loading and is released.
        dialog.setOnDismissListener(d -> destroyWebView(webView));

        // WebView配置与加载逻辑（仅触发Scheme跳转）
        configureWebView(webView, activity, url, dialog);

        // show() runs after configureWebView. A dismiss that configureWebView posted runs on a
        // later pass of the main loop, so it finds the dialog already showing.
        dialog.show();
    }

    /**
     * 配置WebView：拦截Scheme并跳转，页面不展示
     */
    private static void configureWebView(WebView webView, Activity activity, String url, Dialog dialog) {
        // WebView基础设置
        WebSettings ws = webView.getSettings();
        // JavaScript and DOM storage are turned on so that pages which redirect through script can
        // run.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The UA is set to its current value, so the default user agent stays unchanged.
        ws.setUserAgentString(ws.getUserAgentString()); // 保持原始UA

        // WebView静默加载客户端：拦截Scheme并跳转
        webView.setWebViewClient(new WebViewClient() {
            // Newer-API overload. Returning true stops the WebView from loading the URL after it
            // has been handed to shouldBlockUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String schemeUrl = request.getUrl().toString();
                boolean isIntercepted = shouldBlockUrl(activity, schemeUrl);
                if (isIntercepted) dismissDialog(dialog); // 跳转后立即关闭Dialog
                return isIntercepted;
            }

            // Older-API overload with the same logic as the one above.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isIntercepted = shouldBlockUrl(activity, url);
                if (isIntercepted) dismissDialog(dialog); // 跳转后立即关闭Dialog
                return isIntercepted;
            }

            // A reported load error also ends the wait.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                dismissDialog(dialog); // 加载失败也关闭Dialog
            }
        });

        // 5秒超时强制关闭Dialog
        final long timeout = 5000;
        // The timer is posted on the activity's decor view and is never removed. If the dialog is
        // already closed when it fires, dismissDialog does nothing.
        activity.getWindow().getDecorView().postDelayed(() -> {
            dismissDialog(dialog);
        }, timeout);

        // 加载URL（仅触发跳转，页面不可见）。loadUrl does not pass shouldOverrideUrlLoading, so a
        // scheme given here is handed on at once and the dialog closes as soon as it shows.
        if (shouldBlockUrl(activity, url)) {
            // The dismiss is posted rather than called directly, so it runs after show() and still
            // closes the dialog.
            activity.getWindow().getDecorView().post(() -> dismissDialog(dialog));
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * 拦截URL并跳转到对应跳转应用，返回是否拦截
     */
    private static boolean shouldBlockUrl(Activity activity, String url) {
        if (url == null) {
            return false;
        }

        // 1. 检测是否为微信Scheme
        boolean isWechatScheme = url.startsWith("weixin://");
        // 2. 检测是否为企业微信Scheme
        boolean isWorkWechatScheme = url.contains("//dl/business");

        // 3. 非目标Scheme，不拦截
        if (!isWechatScheme && !isWorkWechatScheme) {
            Log.d(TAG, "非微信Scheme，继续加载: " + url);
            return false;
        }

        // Failures from parsing the URI or starting the activity are caught and shown as a toast.
        // The method still returns true, so the dialog closes either way.
        try {
            Log.d(TAG, "检测到微信跳转Scheme: " + url);

            // 通用Intent（VIEW协议自动匹配对应应用）
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The intent is started in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 检查设备是否安装了目标应用
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);

                Log.i(TAG, "成功跳转到微信应用");
                Log.d(TAG, "========== 企业微信跳转成功 ==========");
            } else {
                Log.e(TAG, "微信未安装 | URL: " + url);
                Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "启动微信失败: " + e.getMessage() + " | URL: " + url);
            Toast.makeText(activity, "跳转微信失败", Toast.LENGTH_SHORT).show();
        }

        return true; // 所有Scheme都标记为已拦截（无论是否跳转成功，阻止WebView继续加载）
    }

    /**
     * 立即关闭Dialog（跳转后或超时后）
     */
    private static void dismissDialog(Dialog dialog) {
        // The isShowing check makes repeated calls harmless. Interception, an error and the
        // timeout can each call this method for the same dialog.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            Log.d(TAG, "Loading Dialog已关闭");
        }
    }

    /**
     * 安全销毁WebView（建议在Activity的onDestroy调用）
     */
    public static void destroyWebView(WebView webView) {
        if (webView != null) {
            // Loading stops, the WebView is detached from its parent, and only then is it
            // destroyed. The dismiss listener calls this after every dialog close.
            webView.stopLoading();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
    }
}
