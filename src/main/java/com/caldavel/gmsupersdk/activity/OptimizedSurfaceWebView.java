/*
 * Shows a web page on a SurfaceView by rendering a WebView off screen and painting snapshots of it
 * onto the surface. createWebView builds the WebView on the main thread, inside a zero-alpha
 * container added to the parent when one is given. After a page finishes loading, a loop on a
 * background HandlerThread asks the main thread for a snapshot about every 66 ms. A separate
 * render thread paints the newest snapshot, scaled to fit and centred, at about the same rate. The
 * two threads share the snapshot through bitmapLock, and their loops stop when isRunning or
 * isWebViewReady turns false. Touches on the surface are rescaled and passed to the WebView;
 * destroy releases the threads, the WebView and the last snapshot.
 */
package com.caldavel.gmsupersdk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.caldavel.gmsupersdk.util.SuperKoreaNewPopWebJs;
import com.caldavel.utils.SuperUtil;

/**
 * 优化的SurfaceView + WebView
 * 使用独立的渲染线程和Handler线程
 */
public class OptimizedSurfaceWebView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable {

    /**
     * Created and used only inside runnables posted to the main thread; null until createWebView's
     * runnable runs and again after destroy.
     */
    private WebView webView;
    /**
     * Latest snapshot of the WebView, or null before the first capture. It is replaced and read
     * only while holding bitmapLock, and the old bitmap is recycled when it is replaced.
     */
    private Bitmap currentBitmap;
    private SurfaceHolder holder;
    private Thread renderThread;
    /**
     * Volatile because surface callbacks and destroy write it while the render thread's loop and
     * the capture loop on bitmapThread read it.
     */
    private volatile boolean isRunning = false;
    /**
     * Guards currentBitmap, so the render thread never scales a bitmap that performCapture is
     * recycling at the same moment.
     */
    private final Object bitmapLock = new Object();
    private Context context;
    private String url;
    /**
     * Handed to the SuperKoreaNewPopWebJs object that is exposed to page scripts as "superapi".
     */
    private SuperKoreaNewPopWebJs.OnSuperWebJsCallback callback;

    // Handlers用于线程通信
    private Handler mainHandler;      // 主线程Handler，用于WebView操作
    /**
     * Only times the capture loop; each capture is then posted to mainHandler, because the WebView
     * is read on the main thread.
     */
    private Handler bitmapHandler;    // 后台Handler，用于定期截图
    /**
     * Started in the constructor and ended only by destroy via quitSafely.
     */
    private HandlerThread bitmapThread;

    private Paint paint;

    /**
     * 0 means no surface size is known yet, and sizing code then falls back to 1080x1920. Set by
     * surfaceCreated and surfaceChanged, read by the render thread when scaling.
     */
    private int targetWidth = 0;   // 目标宽度
    private int targetHeight = 0;  // 目标高度

    /**
     * False while a page is loading and true after onPageFinished. It gates the capture loop, the
     * render thread's startup wait and touch forwarding.
     */
    private boolean isWebViewReady = false;
    /**
     * Set inside createWebView's posted runnable. surfaceCreated uses it being non-null to decide
     * whether to reuse the existing WebView instead of building a new one.
     */
    private FrameLayout webViewContainer;
    /**
     * May be null; the WebView is then created and laid out by hand but never attached to any view
     * hierarchy.
     */
    private ViewGroup parentContainer;

    /**
     * Drawing begins only once the surface is created; the constructor just registers callbacks,
     * starts the background looper thread and sets up the paint.
     */
    public OptimizedSurfaceWebView(Context context, String url,
                                   SuperKoreaNewPopWebJs.OnSuperWebJsCallback callback,
                                   ViewGroup parentContainer) {
        super(context);
        this.context = context;
        this.url = url;
        this.callback = callback;
        this.parentContainer = parentContainer;

        holder = getHolder();
        holder.addCallback(this);
        // Keeps the surface behind the window, so other views in the window can still be drawn
        // over it.
        setZOrderOnTop(false);  // 不放在顶层，允许其他View显示
        // A translucent pixel format gives the surface an alpha channel.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        setBackgroundColor(0xFFFFFFFF);  // 白色背景

        // 主线程Handler
        mainHandler = new Handler(Looper.getMainLooper());

        // 后台截图线程
        bitmapThread = new HandlerThread("BitmapThread");
        // The thread must be running before getLooper, which waits until the thread's looper
        // exists.
        bitmapThread.start();
        bitmapHandler = new Handler(bitmapThread.getLooper());

        paint = new Paint();
        // Filtering smooths the per-frame createScaledBitmap output when it is drawn.
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
    }

    /**
     * Returns at once; all work runs later on the main thread, so webView stays null for a while
     * after this call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        // Any exception during setup is only logged, which leaves webView or the container
        // possibly unset.
        mainHandler.post(() -> {
            try {
                Log.d("OptimizedSurfaceWebView", "开始创建WebView，父容器: " + parentContainer);

                // 创建WebView容器
                webViewContainer = new FrameLayout(context);

                // 如果有父容器，将容器添加到父容器中
                if (parentContainer != null) {
                    // The container starts at a fixed 1080x1920 whatever the surface size is;
                    // surfaceChanged later resizes it to the surface.
                    FrameLayout.LayoutParams containerParams =
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                    // 设置容器初始尺寸为竖屏尺寸(1080x1920)
                    containerParams.width = 1080;   // 竖屏宽度
                    containerParams.height = 1920;  // 竖屏高度
                    containerParams.leftMargin = 0;
                    containerParams.topMargin = 0;
                    // At alpha 0 the container is invisible but still measured and laid out, so
                    // the WebView keeps a real size that can be drawn into a bitmap.
                    webViewContainer.setAlpha(0.0f);  // 初始透明（隐藏）

                    // Adding to the parent is what places the WebView in a window; without a
                    // parent, only the manual measure and layout below give it a size.
                    parentContainer.addView(webViewContainer, containerParams);
                    Log.d("OptimizedSurfaceWebView", "WebView容器已添加到父容器");
                }

                // 创建WebView
                webView = new WebView(context);

                WebSettings webSettings = webView.getSettings();

                // JavaScript执行
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDomStorageEnabled(true);  // 本地存储

                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);  // 使用默认缓存策略

                // 启用文件访问，允许加载本地路径；文件页面的脚本不得读取其他文件或跨域
                webSettings.setAllowFileAccess(true);
                webSettings.setAllowContentAccess(true);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);

                // 禁止混合内容（HTTPS页面不加载HTTP资源）
                // 注意：只有在 API 21+ 才有这个方法
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Hardware layer and the mixed-content block apply on API 21 and above; older
                    // versions fall back to a software layer.
                    webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);  // 硬件渲染
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                } else {
                    webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }

                // 启用渲染优化
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                // 禁用自动缩放和用户缩放，防止布局变换
                webSettings.setBuiltInZoomControls(false);
                webSettings.setSupportZoom(false);
                webSettings.setDisplayZoomControls(false);

                // 设置背景
                webView.setBackgroundColor(0x00000000);  // 透明背景

                // 启用绘图缓存
                webView.setDrawingCacheEnabled(true);
                webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);

                // 设置初始布局参数（MATCH_PARENT，跟随容器尺寸）
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                webView.setLayoutParams(layoutParams);

                // 立即添加WebView到容器
                webViewContainer.addView(webView);

                // 强制WebView初始尺寸（竖屏, 1080x1920）
                int initialWidth = 1080;   // 竖屏宽度
                int initialHeight = 1920;  // 竖屏高度
                // Uses the surface size if surfaceCreated already knew it. For example, a 720x1280
                // surface gives a 720x1280 WebView; with no size yet it stays 1080x1920.
                if (targetWidth > 0) initialWidth = targetWidth;
                if (targetHeight > 0) initialHeight = targetHeight;

                // 强制测量和布局WebView
                webView.measure(
                        View.MeasureSpec.makeMeasureSpec(initialWidth, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(initialHeight, View.MeasureSpec.EXACTLY)
                );
                // Forcing measure and layout gives the WebView a non-zero width and height right
                // away, which captureWebView checks before choosing a capture path.
                webView.layout(0, 0, initialWidth, initialHeight);

                Log.d("OptimizedSurfaceWebView", "WebView创建完成，初始尺寸: 1080x1920");

                // 添加JavaScript接口
                SuperKoreaNewPopWebJs jsInterface = new SuperKoreaNewPopWebJs(callback);
                // Pages reach the native callback through the global object "superapi".
                webView.addJavascriptInterface(jsInterface, "superapi");

                // 设置WebViewClient
                webView.setWebViewClient(new WebViewClient() {
                    // 只有本页面的站点在此（带JS接口）加载；其他站点交给外部应用打开
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String link) {
                        // Returning true stops the WebView from loading the link itself.
                        // SuperUtil.openOutside decides this from the link and the page's starting
                        // url.
                        return SuperUtil.openOutside(context, link, url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Log.d("OptimizedSurfaceWebView", "开始加载: " + url);
                        // Setting this false on a new load makes the running capture loop stop
                        // rescheduling and pauses touch forwarding until the page finishes.
                        isWebViewReady = false;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.d("OptimizedSurfaceWebView", "加载完成: " + url);
                        // The 500 ms delay before starting captures gives the newly loaded page
                        // time to draw. Each finished load calls startPeriodicCapture again, which
                        // restarts the loop that the false flag stopped.
                        isWebViewReady = true;

                        // 等待WebView完全渲染后再显示
                        Log.d("OptimizedSurfaceWebView", "WebView实际尺寸: " + webView.getWidth() + "x" + webView.getHeight());

                        // 延迟500ms再显示，确保Canvas已经渲染数据
                        mainHandler.postDelayed(() -> {
                            // startPeriodicCapture内部已经调度了第一次截图
                            // 这里只需要启动定期截图
                            startPeriodicCapture();
                        }, 500);  // 给Canvas 500ms渲染
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        Log.e("OptimizedSurfaceWebView", "加载错误: " + description);
                    }
                });

                // 添加Console日志监听
                webView.setWebChromeClient(new android.webkit.WebChromeClient() {
                    @Override
                    public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                        Log.d("WebConsole", "JS控制台[" + consoleMessage.messageLevel() + "]: " + consoleMessage.message());
                        // Returning true marks the console message as handled after it is logged.
                        return true;
                    }
                });

                // 加载URL
                Log.d("OptimizedSurfaceWebView", "加载URL: " + url);
                webView.loadUrl(url);

            } catch (Exception e) {
                Log.e("OptimizedSurfaceWebView", "创建WebView失败", e);
            }
        });
    }

    /**
     * 检查是否可以后退
     */
    public boolean canGoBack() {
        // Reads WebView state on the calling thread rather than through mainHandler.
        return webView != null && webView.canGoBack();
    }

    /**
     * 后退一页
     */
    public void goBack() {
        if (webView != null) {
            // Skipped when the WebView has not been created yet; otherwise posted, because
            // navigation must run on the main thread.
            mainHandler.post(() -> webView.goBack());
        }
    }

    /**
     * 刷新页面
     */
    public void reload() {
        if (webView != null) {
            mainHandler.post(() -> webView.reload());
        }
    }

    /**
     * 调用WebView中的JavaScript方法CallbackFromAndroid
     * @param javascript 传给CallbackFromAndroid的字符串参数
     */
    public void evaluateJavascript(String javascript) {
        // The null check runs inside the posted runnable, so a call made before createWebView's
        // runnable finishes does nothing.
        mainHandler.post(() -> {
            Log.i("Api", javascript);
            // Backslashes are doubled first so that the backslashes added for quotes and newlines
            // are not doubled again. For example, the text it's\ok becomes it\'s\\ok inside the
            // single-quoted argument.
            if (webView != null) {
                // 转义后放入单引号字符串字面量
                String escaped = javascript.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r");
                // Below KITKAT only the javascript: URL form exists and gives no result; the newer
                // path logs the returned value.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // API < 19，使用旧方法
                    webView.loadUrl("javascript:CallbackFromAndroid('" + escaped + "')");
                } else {
                    // API >= 19，使用新的evaluateJavascript方法
                    webView.evaluateJavascript("javascript:CallbackFromAndroid('" + escaped + "')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d("OptimizedSurfaceWebView", "JS返回: " + value);
                        }
                    });
                }
            }
        });
    }

    /**
     * 启动定期截图（后台任务）
     */
    private void startPeriodicCapture() {
        Log.d("OptimizedSurfaceWebView", "开始定期截图");
        // The first tick comes 66 ms after the call, and each tick reschedules itself 66 ms later,
        // about 15 per second. Once the WebView is null, rendering has stopped, or a load is in
        // progress, the chain ends until this method is called again.
        bitmapHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check runs on bitmapThread; captureWebView then moves the real work onto
                // the main thread.
                if (webView != null && isRunning && isWebViewReady) {
                    captureWebView();
                    // 每66ms截图一次，约15fps
                    bitmapHandler.postDelayed(this, 66);
                }
            }
        }, 66);
    }

    /**
     * 截图WebView（在主线程执行）
     */
    private void captureWebView() {
        if (webView == null) return;

        // Runs on the main thread. An OutOfMemoryError from bitmap allocation is caught and logged
        // here, so one failed frame does not end the loop.
        mainHandler.post(() -> {
            try {
                int webViewWidth = webView.getWidth();
                int webViewHeight = webView.getHeight();

                Log.d("OptimizedSurfaceWebView", "尝试截图，WebView尺寸: " + webViewWidth + "x" + webViewHeight);

                // 如果WebView尺寸无效（可能还没布局），强制布局
                if (webViewWidth <= 0 || webViewHeight <= 0) {
                    // A zero width or height means layout has not happened yet, so the size is
                    // forced to the surface size, or 1080x1920 if that is unknown, before
                    // capturing.
                    Log.w("OptimizedSurfaceWebView", "WebView尺寸无效，使用目标尺寸");
                    int targetW = targetWidth > 0 ? targetWidth : 1080;  // 竖屏宽度
                    int targetH = targetHeight > 0 ? targetHeight : 1920;  // 竖屏高度

                    // 更新布局参数
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
                    params.width = targetW;
                    params.height = targetH;
                    webView.setLayoutParams(params);

                    // 强制测量和布局
                    webView.measure(
                            View.MeasureSpec.makeMeasureSpec(targetW, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(targetH, View.MeasureSpec.EXACTLY)
                    );
                    // webView.post then waits for the next pass of the main looper, and a further
                    // 100 ms gives the page time to draw before the capture.
                    webView.layout(0, 0, targetW, targetH);

                    // 等待布局完成后再截图
                    webView.post(() -> {
                        // In this path the capture runs asynchronously, so a later tick can start
                        // before it finishes.
                        Log.d("OptimizedSurfaceWebView", "WebView布局完成，尺寸: " + webView.getWidth() + "x" + webView.getHeight());
                        // 再延迟100ms确保内容渲染
                        mainHandler.postDelayed(() -> performCapture(), 100);
                    });
                } else {
                    // WebView已经有尺寸，直接截图
                    performCapture();
                }
            } catch (OutOfMemoryError e) {
                Log.e("OptimizedSurfaceWebView", "内存不足", e);
            } catch (Exception e) {
                Log.e("OptimizedSurfaceWebView", "截图失败", e);
            }
        });
    }

    /**
     * 执行实际的截图操作
     */
    private void performCapture() {
        // Runs on the main thread. It tries the drawing cache first and falls back to drawing into
        // a fresh bitmap only if that yields no bitmap or throws.
        try {
            if (webView == null) return;

            int viewWidth = webView.getWidth();
            int viewHeight = webView.getHeight();

            Log.d("OptimizedSurfaceWebView", "执行截图，WebView尺寸: " + viewWidth + "x" + viewHeight);

            // 方法1：尝试使用getDrawingCache()
            try {
                // The finally block below turns the cache off even after a successful return, so
                // the cache is enabled here again on every call.
                webView.setDrawingCacheEnabled(true);
                webView.buildDrawingCache(true);

                // 强制WebView刷新渲染
                webView.requestLayout();  // 请求布局
                webView.invalidate();     // 失效重绘
                // Sleeps the calling main thread for 50 ms before reading the cache.
                Thread.sleep(50);         // 等待渲染完成

                Bitmap drawingCache = webView.getDrawingCache(true);

                if (drawingCache != null) {
                    // 拷贝位图，防止后续被回收
                    Bitmap copy = drawingCache.copy(drawingCache.getConfig(), false);
                    // The copy is stored, not the cache bitmap, because the view owns the cache
                    // and the finally block disables it right after.
                    Log.d("OptimizedSurfaceWebView", "getDrawingCache() 截图成功: " + copy.getWidth() + "x" + copy.getHeight());

                    // Swapping under the lock means the render thread sees either the old bitmap
                    // or the new one, never one that has just been recycled.
                    synchronized (bitmapLock) {
                        if (currentBitmap != null) {
                            currentBitmap.recycle();
                        }
                        currentBitmap = copy;
                    }
                    return; // 成功，直接返回
                }
            } catch (Exception e) {
                Log.w("OptimizedSurfaceWebView", "getDrawingCache() 失败: " + e.getMessage());
            } finally {
                // 安全清理：总是关闭缓存
                webView.setDrawingCacheEnabled(false);
            }

            // 方法2：使用Canvas绘制（更直接可靠）
            try {
                // Allocated at the current view size; a zero width or height throws here and the
                // exception is only logged.
                Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // 需要先清空canvas为透明，再绘制WebView内容
                canvas.drawColor(0x00000000, android.graphics.PorterDuff.Mode.CLEAR);

                // The save and restore leave the canvas state unchanged after WebView.draw.
                int saveCount = canvas.save();
                webView.draw(canvas);
                canvas.restoreToCount(saveCount);

                Log.d("OptimizedSurfaceWebView", "draw() 截图成功: " + bitmap.getWidth() + "x" + bitmap.getHeight());

                synchronized (bitmapLock) {
                    if (currentBitmap != null) {
                        currentBitmap.recycle();
                    }
                    currentBitmap = bitmap;
                }
            } catch (Exception e) {
                Log.w("OptimizedSurfaceWebView", "draw() 失败: " + e.getMessage());
                Log.e("OptimizedSurfaceWebView", "所有截图方法均失败");
            }

        } catch (Exception e) {
            Log.e("OptimizedSurfaceWebView", "performCapture() 失败", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("OptimizedSurfaceWebView", "surfaceCreated");
        // Must be true before the render thread starts, or its loops would exit at once.
        isRunning = true;

        // 获取初始尺寸
        if (getWidth() > 0 && getHeight() > 0) {
            // The view may not be laid out yet; the size then stays as it was, and surfaceChanged
            // fills it in.
            targetWidth = getWidth();
            targetHeight = getHeight();
        }

        // 创建WebView（只创建一次：表面重建时沿用原WebView，重新开始截图）
        if (webViewContainer == null) {
            // On a recreated surface the WebView and page are reused, and only the capture loop is
            // restarted.
            createWebView();
        } else {
            startPeriodicCapture();
        }

        // 启动渲染线程
        renderThread = new Thread(this, "RenderThread");
        // A new render thread is started for each surface; surfaceDestroyed waits for the previous
        // one.
        renderThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The target fields change at once on the calling thread, while the container and WebView
        // resize later on the main thread.
        Log.d("OptimizedSurfaceWebView", "surfaceChanged: " + width + "x" + height);

        // 更新目标尺寸
        targetWidth = width;
        targetHeight = height;

        // 更新WebView容器的大小（容器尺寸跟随渲染区）
        mainHandler.post(() -> {
            // Skipped until createWebView's runnable has built both views; the sizes stored above
            // still apply once they exist.
            if (webViewContainer != null && webView != null) {
                FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) webViewContainer.getLayoutParams();
                containerParams.width = width;
                containerParams.height = height;

                webViewContainer.setLayoutParams(containerParams);
                webViewContainer.requestLayout();

                // 使用requestLayout让WebView重新布局
                FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
                webViewParams.width = width;
                webViewParams.height = height;
                webView.setLayoutParams(webViewParams);
                webView.requestLayout();

                // 强制完全测量和布局
                webView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                );
                webView.layout(0, 0, width, height);

                Log.d("OptimizedSurfaceWebView", "更新WebView尺寸为: " + width + "x" + height);

                // 页面已加载时重新截图
                if (isWebViewReady) {
                    // A fresh capture makes the surface show the page at its new size without
                    // waiting for the next loop tick.
                    captureWebView();
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("OptimizedSurfaceWebView", "surfaceDestroyed");
        // Ends the render loop and stops the capture loop at its next tick. The WebView is kept so
        // a new surface can reuse it.
        isRunning = false;

        try {
            if (renderThread != null) {
                // Waits up to one second, so the render thread normally stops locking the canvas
                // before the surface goes away.
                renderThread.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 渲染线程的主循环
     */
    @Override
    public void run() {
        Log.d("OptimizedSurfaceWebView", "渲染线程启动");

        // 等待WebView准备好
        int waitCount = 0;
        // Polls every 100 ms up to 50 times, so it waits at most about 5 seconds for the first
        // page before drawing anyway.
        while (isRunning && !isWebViewReady && waitCount < 50) {
            try {
                Thread.sleep(100);
                waitCount++;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (!isWebViewReady) {
            Log.w("OptimizedSurfaceWebView", "WebView未在5秒内准备好，继续渲染");
        }

        while (isRunning) {
            // Loops back without drawing or sleeping until the surface is valid.
            if (!holder.getSurface().isValid()) {
                continue;
            }

            Canvas canvas = null;
            try {
                // 从SurfaceView获取Canvas
                canvas = holder.lockCanvas();
                // lockCanvas can return null even when the surface is valid; the loop then sleeps
                // 10 ms and tries again.
                if (canvas == null) {
                    Thread.sleep(10);
                    continue;
                }

                // 清空背景
                canvas.drawColor(0xFFFFFFFF);

                // 获取当前位图
                synchronized (bitmapLock) {
                    // Scaling and drawing happen inside the lock so performCapture cannot recycle
                    // currentBitmap midway. Each frame is followed by a 66 ms sleep, close to the
                    // capture rate.
                    if (currentBitmap != null) {
                        // 计算缩放
                        float scaleX = (float) targetWidth / currentBitmap.getWidth();
                        float scaleY = (float) targetHeight / currentBitmap.getHeight();
                        // Taking the smaller factor fits the whole snapshot inside the surface
                        // while keeping its aspect ratio.
                        float scale = Math.min(scaleX, scaleY);

                        // Example: a 1080x1920 snapshot on a 1080x1080 target gives scaleX 1.0 and
                        // scaleY 0.5625, so scale 0.5625 and 607x1080 after truncation.
                        int scaledWidth = (int) (currentBitmap.getWidth() * scale);
                        int scaledHeight = (int) (currentBitmap.getHeight() * scale);

                        // Centres the image. With the numbers above, offsetX is (1080 - 607) / 2 =
                        // 236 and offsetY is 0.
                        int offsetX = (targetWidth - scaledWidth) / 2;
                        int offsetY = (targetHeight - scaledHeight) / 2;

                        // 绘制缩放后的位图
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(currentBitmap, scaledWidth, scaledHeight, true);
                        // A scaled copy is made each frame and recycled right after it is drawn,
                        // so only currentBitmap outlives the frame.
                        canvas.drawBitmap(scaledBitmap, offsetX, offsetY, paint);
                        scaledBitmap.recycle();
                    } else {
                        // 等待位图
                        paint.setColor(0xFF888888);
                        paint.setTextSize(60);
                        // Shown until the first capture succeeds; this changes the color and text
                        // size of the paint that is shared with bitmap drawing.
                        canvas.drawText("等待页面加载...", 100, 300, paint);
                    }
                }

                // 提交渲染结果
                holder.unlockCanvasAndPost(canvas);

                // 控制帧率
                Thread.sleep(66);  // 约15fps

            } catch (InterruptedException e) {
                Log.e("OptimizedSurfaceWebView", "渲染线程被中断", e);
                break;
            } catch (Exception e) {
                Log.e("OptimizedSurfaceWebView", "渲染错误", e);
                // Posts the canvas back after an error so the surface is not left locked for the
                // next lockCanvas.
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (Exception e2) {
                        Log.e("OptimizedSurfaceWebView", "释放 Canvas 失败", e2);
                    }
                }
            }
        }

        Log.d("OptimizedSurfaceWebView", "渲染线程结束");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before a page finishes loading, touches go to the normal SurfaceView handling.
        if (webView != null && isWebViewReady) {
            // 转发触摸事件到WebView
            // 注意：这里需要坐标转换
            MotionEvent webViewEvent = MotionEvent.obtain(event);

            // 计算坐标转换
            float scaleX = (float) webView.getWidth() / getWidth();
            // Maps surface coordinates to WebView coordinates by the ratio of their sizes. For
            // example, a 1080x1920 WebView on a 540x960 surface gives 2.0, so a touch at (100,
            // 200) goes to (200, 400).
            float scaleY = (float) webView.getHeight() / getHeight();

            webViewEvent.setLocation(event.getX() * scaleX, event.getY() * scaleY);

            // 分发完成后再回收事件
            mainHandler.post(() -> {
                // Dispatch runs on the main thread; the copy is recycled there whether or not the
                // WebView still exists.
                if (webView != null) {
                    webView.dispatchTouchEvent(webViewEvent);
                }
                webViewEvent.recycle();
            });

            // The event is consumed here even though the WebView handles it later.
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 清理资源
     */
    public void destroy() {
        // Clearing both flags ends the render loop and the capture loop.
        isRunning = false;
        isWebViewReady = false;

        if (renderThread != null) {
            try {
                // Waits up to one second for the render loop to see isRunning false and exit.
                renderThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (bitmapThread != null) {
            // quitSafely runs messages already due and drops delayed ones, so no further capture
            // ticks run after the looper stops.
            bitmapThread.quitSafely();
        }

        // The WebView is destroyed and the container removed on the main thread; when destroy
        // itself runs there, this happens after it returns.
        mainHandler.post(() -> {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            if (webViewContainer != null && parentContainer != null) {
                parentContainer.removeView(webViewContainer);
                webViewContainer = null;
            }
        });

        // Frees the last snapshot under the lock, so a render frame still in progress cannot draw
        // it after it is recycled.
        synchronized (bitmapLock) {
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }
    }
}
