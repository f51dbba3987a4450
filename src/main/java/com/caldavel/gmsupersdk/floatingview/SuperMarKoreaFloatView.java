/*
 * Shows a draggable floating icon as an overlay window above an Activity, together with a
 * scrolling danmu strip, a marquee line and a panel that can be opened and closed. The constructor
 * inflates the layout, wires the child views, parses the initial JSON into the first danmu,
 * registers a broadcast receiver and adds the whole view to the WindowManager. Touches move the
 * window, and a release slides it step by step to the nearer side edge. After that, chained Timer
 * countdowns post codes to mHandler on the main thread: three seconds later the icon swaps to
 * darkResource, and two seconds after that it slides half off-screen. Server JSON arriving through
 * the constructor, setMsg, the broadcast receiver or handler code 10000 is parsed with Gson into
 * SerViceActiveDataBean, and its giftWriting text feeds the danmu view or the marquee. removeView
 * cancels the timers, unregisters the receiver, empties both handlers and detaches the window.
 */
package com.caldavel.gmsupersdk.floatingview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caldavel.gmsupersdk.bean.DanmuItem;
import com.caldavel.gmsupersdk.newsocket.NewWebSocketService;
import com.caldavel.gmsupersdk.service.SerViceActiveDataBean;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.SuperSpUtils;
import com.caldavel.gmsupersdk.view.DanmuView;
import com.caldavel.gmsupersdk.view.MarqueeTextView;
import com.caldavel.gmsupersdk.view.bubbleview.BubbleTextView;
import com.supersdk.presenter.SuperHelper;
import com.supersdk.superutil.ToastUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is itself the overlay root. It is its own OnTouchListener, so touches that no child
 * consumes drag the window.
 */
public class SuperMarKoreaFloatView extends LinearLayout implements View.OnTouchListener {
    /**
     * These are the what codes handled by mHandler. KEEP_TO_SIDE, HIDE and MOVE_SLOWLR are posted
     * from Timer threads, and MOVE_SLOWLL reposts itself every 18 ms to animate a slide.
     */
    private static final int KEEP_TO_SIDE = 0;
    private static final int HIDE = 1;
    private static final int MOVE_SLOWLL = 2;
    private static final int MOVE_SLOWLR = 3;
    private static final int AUTH_HIDE = 4;
    private static final int AUTH_SHOW = 9;
    private Activity mActivity;
    private WindowManager mWindowManager;
    /**
     * One params object is reused for every updateViewLayout call. With LEFT|TOP gravity, x and y
     * are the window's top-left corner in screen pixels.
     */
    private WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
    private int defaultResource;
    private int darkResource;
    private ImageView mIcoView;
    private int screenWidth;
    private int screenHeight;
    /**
     * Icon size, re-read on every touch and first set in onPreDraw. The edge and clamp arithmetic
     * depends on it.
     */
    private int mViewWidth;
    private int mViewHeiht;
    private int rawX;
    private int rawY;
    private int downX;
    private int downY;

    /**
     * Pixels moved per 18 ms step of the edge slide. On a 1080 px screen with a 120 px icon, a
     * release at x=400 steps through 250 and 100, then clamps to 0.
     */
    private int defaultSpeed = 150;
    private View mLeftView;

    /**
     * Three countdowns, each a Timer with its TimerTask: timer (3 s to KEEP_TO_SIDE), timerView (3
     * s to close the panel) and secondTimer (2 s to HIDE).
     */
    private Timer timer;
    private TimerTask timerTask;

    private Timer timerView;
    private TimerTask timerTaskView;

    private Timer secondTimer;
    private TimerTask secondTask;
    private GestureDetector gestureDetector;

    private boolean isMove = false;

    /**
     * Set by moveHalfView and cleared by moveView. A tap uses it to decide whether to pull the
     * icon back in first.
     */
    private boolean isHide;
    /**
     * True when the icon is parked on the right edge. It is set on every MOVE_SLOWLL step from the
     * current x.
     */
    private boolean isLeftOrRight = false;

    private MarqueeTextView mTextMarequee;
    private FrameLayout super_parent;
    private ImageView iv_marquee;
    private LinearLayout lin_marqueeTextView;
    private LinearLayout lin_cilck;

    private MarqueeTextView sdk_marqueeTextView;
    private ImageView iv_good;
    private DanmuView danmu_view;
    private ImageView switch_danmu;
    private ImageView iv_tips;
    private BubbleTextView bubble_view;

    /**
     * Keys are the DanmuItem ids from sendDanmu and values are the caller-side ids. When the map
     * empties, the danmu strip is hidden.
     */
    private Map<String, String> danmuDataMap = new HashMap<>();
    private PhoneAccessMarReceiver phoneAccessReceiver;
    /**
     * The only action registBroadcast subscribes PhoneAccessMarReceiver to.
     */
    public static final String STR_MESSAGE_REPLY_MAR_DATA = "str_message_reply_mar_data";//跑马灯
    public static final String STR_GONE_DATA = "str_gone_data";
    public static final String STR_PHONE_ACCESS = "str_logout_access";
    public static final String STR_USER_DATA = "str_user_data";
    private boolean isConnect = false;
    /**
     * Raw activity JSON stored by handler code 10000, or empty. onClickFloat passes it to goKefu
     * on a tap.
     */
    private String serviceMsg = "";


    private String uid;
    private String user_id;
    private String service_id;
    private String game_id;
    private int command_id;
    private int auth_hide_time = 10000;
    private Timer authHideTimerView;
    private TimerTask authHideTimerTaskView;
    private int picCount = 0;
    /**
     * isRedRead becomes true once the red point has been clicked. After that, handler code 10002
     * no longer makes the point visible again.
     */
    private boolean isRedRead = false;
    private boolean isRedhasRead = false;
    private ImageView sdk_iv_red_point;
    private RelativeLayout sdk_rel_red_point;
    private String mMsg = "";
    private TextView tvMsg;

    /**
     * mMsg must be JSON with a data object, because initView parses it straight away and calls
     * getData() on the result.
     */
    public SuperMarKoreaFloatView(Activity activity, String mMsg) {
        super(activity);
        this.mActivity = activity;
        this.mMsg = mMsg;
        // The layout is resolved by name through MResource, so it must exist in the host app's
        // resources.
        View popupView = View.inflate(activity, MResource.getIdByName(activity, "layout", "super_korea_float_mar_left"), null);
        // initView reads mActivity and mMsg, so both must be assigned before this call.
        initView(popupView);
        addView(popupView);
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        defaultResource = MResource.getIdByName(activity, "drawable", "hongkongsdk_korea_float_icon");//游戏图标
        darkResource = MResource.getIdByName(activity, "drawable", "hongkongsdk_korea_float_icon");//游戏图标
        // Screen size is captured once. All later clamps and edge tests use these values even if
        // the display changes.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        setOnTouchListener(this);
        windowManagerParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        windowManagerParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches outside the overlay reach the Activity
        // underneath. LAYOUT_NO_LIMITS allows the negative x that HIDE uses to push the icon
        // partly off-screen.
        windowManagerParams.flags = windowManagerParams.flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManagerParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowManagerParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowManager.addView(this, windowManagerParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting means child views get events first. onTouch only sees events that no
        // child consumed.
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Sizes are refreshed here because the icon may have no measured size yet when the view is
        // constructed.
        mViewWidth = mIcoView.getWidth();
        mViewHeiht = mIcoView.getHeight();
        // Raw coordinates are screen-based. downX/downY from ACTION_DOWN are the finger's offset
        // inside the view, so raw minus offset gives the view's top-left.
        rawX = (int) motionEvent.getRawX();
        rawY = (int) motionEvent.getRawY();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) motionEvent.getX();
                downY = (int) motionEvent.getY();
                // Cancelling all three countdowns on touch-down stops a pending dim, hide or panel
                // close from firing mid-gesture. The icon is reset to defaultResource.
                cancelTimerCount();
                cancelTimerViewCount();
                cancelSecondTimerCount();
                mIcoView.setImageResource(defaultResource);
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) Math.abs(motionEvent.getX() - downX);
                int moveY = (int) Math.abs(motionEvent.getY() - downY);
                // A 10 px slop on either axis. Below it, the gesture still counts as a tap at
                // ACTION_UP.
                if (moveX > 10 || moveY > 10) {
                    // While the panel is showing, drags are swallowed and the window does not
                    // move.
                    if (mLeftView.getVisibility() != GONE) {
                        return true;
                    }
                    cancelTimerCount();
                    cancelTimerViewCount();
                    cancelSecondTimerCount();
                    isMove = true;
                    // Clamps the top edge to the range 0 to screenHeight − iconHeight −
                    // iconWidth/2. On a 1920 px screen with a 120×120 icon the maximum is 1740.
                    // moveView applies the same clamp.
                    int tempY = rawY - downY;
                    if (tempY < 0) {
                        tempY = 0;
                    }
                    if (tempY > screenHeight - mViewHeiht - mViewWidth / 2) {
                        tempY = screenHeight - mViewHeiht - mViewWidth / 2;
                    }
                    // x is not clamped here, so during a drag the window follows the finger
                    // freely. The snap to an edge only happens on release.
                    moveView(rawX - downX, tempY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isMove) {
                    isMove = false;
                    // After a drag, MOVE_SLOWLL starts from the window's last top-left and slides
                    // toward the nearer edge.
                    Message message = new Message();
                    message.what = MOVE_SLOWLL;
                    message.arg1 = rawX - downX;
                    message.arg2 = rawY - downY;
                    mHandler.sendMessageDelayed(message, 18);
                } else {
                    // A tap on a half-hidden icon pulls it fully back to the edge it was parked
                    // on, then opens the menu. On the right the panel stands in for the icon
                    // while it shows; closing it (controlIco) brings the icon back.
                    if (isHide) {
                        if (isLeftOrRight) {//判断位置
                            moveHalfView(screenWidth - mViewWidth);
                        } else {
                            moveHalfView(0);
                        }
                    }
                    // The panel opens only when the game remark holds a role id. Otherwise a toast
                    // is shown.
                    onClickFloat();
                    if (isLeftOrRight && mLeftView.getVisibility() == VISIBLE) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mIcoView.setVisibility(View.INVISIBLE);
                            }
                        }, 18);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Invokes every declared method whose name starts with "get", with no arguments, in the order
     * getDeclaredMethods returns them. It returns false at the first null or empty-string result,
     * and true otherwise, including when there are no getters. A getter that takes parameters
     * makes invoke throw IllegalArgumentException.
     */
    public boolean check(Object thisObj) throws InvocationTargetException, IllegalAccessException {
        Class<?> clazz = thisObj.getClass();
        Method[] methods = clazz.getDeclaredMethods();
        for (Method method : methods) {// 遍历类中声明的所有方法
            if (method.getName().startsWith("get")) {
                Object value = method.invoke(thisObj);
                if (value == null || "".equals(value.toString())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clamps y, moves the window and clears isHide. If x lands exactly on an edge, it starts the 3
     * s countdown to KEEP_TO_SIDE.
     */
    public void moveView(int x, int y) {
        if (y < 0) {
            y = 0;
        }
        if (y > screenHeight - mViewHeiht - mViewWidth / 2) {
            y = screenHeight - mViewHeiht - mViewWidth / 2;
        }
        windowManagerParams.x = x;
        windowManagerParams.y = y;
        mWindowManager.updateViewLayout(this, windowManagerParams);
        // Exact equality means that, during a slide, only the final clamped step starts the
        // countdown. With a 1080 px screen and a 120 px icon, the edges are 0 and 960.
        if (x == 0 || x == screenWidth - mViewWidth) {
            startTimerCount();//贴边后开始隐藏倒计时
        }
        isHide = false;
    }

    /**
     * 幕移动到屏幕边缘
     */
    public void moveHalfView(int x) {
        // Only x changes and y stays where it was. No timer is started, and isHide tells the next
        // tap to pull the icon back in.
        windowManagerParams.x = x;
        mWindowManager.updateViewLayout(this, windowManagerParams);
        isHide = true;
    }

    private void onClickFloat() {
        // The remark is expected to be JSON. A parse failure leaves jsonObject null, which takes
        // the toast branch just like an empty cp_role_id does.
        String remark = SuperHelper.geApi().getGameHandle().getRemark();
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(remark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null || jsonObject.optString("cp_role_id").length() == 0) {
            new ToastUtils(mActivity, 1500).show("먼저 게임에 들어가세요.");
        } else {
            // mOnMenuClick must have been set through setOnMenuClick before any tap reaches here,
            // since it is called without a null check.
            controlIco();
            mOnMenuClick.goKefu(serviceMsg);
        }
    }

    /**
     * Wraps str with numSpaces copies of the HTML reference for U+3000, a full-width space, on
     * each side. For example, addSpaces("ab", 1) gives "&#12288ab&#12288".
     */
    public String addSpaces(String str, int numSpaces) {
        StringBuilder sb = new StringBuilder(str);
        for (int i = 0; i < numSpaces; i++) {
            String space = "&#12288";
            sb.append(space);
        }
        String result = sb.toString();
        // A second loop prepends the same number of spaces, so both sides match. A zero or
        // negative numSpaces returns str unchanged.
        for (int i = 0; i < numSpaces; i++) {
            String space = "&#12288";
            result = space + result;
        }
        return result;
    }

    /**
     * Stays empty until checkInitialization runs. Because that method fills it only when empty,
     * the colors are never added twice.
     */
    private List<Integer> colors = new ArrayList<>();

    private void initColors() {
        // 确保颜色集合不为空
        colors.add(Color.WHITE);
        colors.add(Color.YELLOW);
        colors.add(Color.GREEN);
        colors.add(Color.CYAN);
        colors.add(Color.MAGENTA);
        colors.add(Color.RED);
        colors.add(Color.BLUE);
        colors.add(Color.LTGRAY);
    }

    /**
     * 安全获取随机索引，避免空列表异常
     */
    private int safeRandomInt(int max) {
        // Returns 0 for a non-positive bound instead of letting nextInt throw. safeRandomInt(2) +
        // 1 yields a speed of 1 or 2.
        if (max <= 0) return 0;
        return new Random().nextInt(max);
    }

    /**
     * 安全获取随机元素
     */
    private <T> T safeRandomElement(List<T> list, T defaultValue) {
        // A null or empty list yields defaultValue, which is how danmu get white before initColors
        // has run.
        if (list == null || list.isEmpty()) {
            return defaultValue;
        }
        return list.get(safeRandomInt(list.size()));
    }

    /**
     * 弹幕控制方法
     */
    private void togglePause() {
        // Flips the danmu view between playing and paused, depending on its current state.
        if (danmu_view.isPlaying()) {
            danmu_view.pause();
        } else {
            danmu_view.resume();
        }
    }

    /**
     * Looks up the children by resource name, wires the listeners, sends the first danmu from
     * mMsg, registers the receiver and arranges for the panel to be measured before it is hidden.
     */
    private void initView(View popupView) {
        mIcoView = popupView.findViewById(MResource.getIdByName(mActivity, "id", "super_ico"));
        mTextMarequee = popupView.findViewById(MResource.getIdByName(mActivity, "id", "marquee1"));
        super_parent = popupView.findViewById(MResource.getIdByName(mActivity, "id", "super_parent"));
        iv_marquee = popupView.findViewById(MResource.getIdByName(mActivity, "id", "iv_marquee"));
        sdk_marqueeTextView = popupView.findViewById(MResource.getIdByName(mActivity, "id", "sdk_marqueeTextView"));
        lin_marqueeTextView = popupView.findViewById(MResource.getIdByName(mActivity, "id", "lin_marqueeTextView"));
        danmu_view = popupView.findViewById(MResource.getIdByName(mActivity, "id", "danmu_view"));
        switch_danmu = popupView.findViewById(MResource.getIdByName(mActivity, "id", "switch_danmu"));
        lin_cilck = popupView.findViewById(MResource.getIdByName(mActivity, "id", "lin_cilck"));
        iv_tips = popupView.findViewById(MResource.getIdByName(mActivity, "id", "iv_tips"));
        sdk_rel_red_point = popupView.findViewById(MResource.getIdByName(mActivity, "id", "sdk_rel_red_point"));
        sdk_iv_red_point = popupView.findViewById(MResource.getIdByName(mActivity, "id", "sdk_iv_red_point"));
        tvMsg = popupView.findViewById(MResource.getIdByName(mActivity, "id", "tvMsg"));

        sdk_rel_red_point.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the point as read stops handler code 10002 from showing it again. The
                // panel then opens and goKefu receives "news".
                isRedRead = true;
                controlIco();
                mOnMenuClick.goKefu("news");
            }
        });

        danmu_view.setOnDanmuCompleteListener(new DanmuView.OnDanmuCompleteListener() {
            @Override
            public void onDanmuComplete(DanmuItem danmuItem) {
                // danmuItem.getId() matches the map keys written in sendDanmu, so each finished
                // item removes its own entry.
                String danmuId = danmuItem.getId();
                danmuDataMap.remove(danmuId);
                if (danmuDataMap.size() == 0) {
                    lin_marqueeTextView.setVisibility(GONE);
                    super_parent.setVisibility(GONE);
                }
                Log.d("DanmuComplete", "弹幕显示完成，已从数据中移除: " + danmuItem.getText());
            }
        });

        String message = mMsg;
        Log.e("Api", "message" + message);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // Gson returns null for null or empty input, and state.getData() would then throw. mMsg
        // has to carry a data object.
        SerViceActiveDataBean state = gson.fromJson(message, SerViceActiveDataBean.class);
        String giftWriting = state.getData().getGiftWriting();
        // At construction, colors has not been filled yet, so this first danmu falls back to white
        // through safeRandomElement.
        sendDanmu(giftWriting, giftWriting);
        // 根据状态显示或隐藏弹幕区域
        if (isDanmuSuppressed) {
            lin_marqueeTextView.setVisibility(GONE);
            super_parent.setVisibility(GONE);
            clearAllDanmuData();
        } else {
            lin_marqueeTextView.setVisibility(VISIBLE);
            super_parent.setVisibility(VISIBLE);
        }
        iv_marquee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon hides the strip, drops every pending danmu, and starts the
                // two-minute suppression in handleMsg.
                lin_marqueeTextView.setVisibility(GONE);
                super_parent.setVisibility(GONE);
                clearAllDanmuData();
                handleMsg();
            }
        });
        lin_marqueeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        iv_tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        lin_cilck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        //拖拽的界面
        mLeftView = popupView.findViewById(MResource.getIdByName(mActivity, "id", "super_layout_left"));


        registBroadcast();

        // The panel is made INVISIBLE rather than GONE, so it still takes layout space. The first
        // pre-draw can then record the full measured width before the panel is set to GONE.
        if (mRightWidth == 0) {
            mLeftView.setVisibility(View.INVISIBLE);
            ViewTreeObserver vto = popupView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener stays registered and returns true on every frame. This check
                    // turns every call after the first into a no-op.
                    if (mRightWidth == 0) {
                        mRightWidth = popupView.getMeasuredWidth();
                        mLeftView.setVisibility(View.GONE);
                        // Taking the icon width here lets the edge arithmetic work before the
                        // first touch.
                        mViewWidth = mIcoView.getMeasuredWidth();
                    }
                    return true;
                }
            });
        }
        initItemView(popupView);
    }


    /**
     * While isDanmuSuppressed is set, setMsg hides the strip and clears data. Each call queues its
     * own AUTH_SHOW, and the earliest one to arrive lifts the flag.
     */
    private void handleMsg() {
        //2分钟后恢复显示
        isDanmuSuppressed = true;
        mHandler.sendEmptyMessageDelayed(AUTH_SHOW, 2 * 60 * 1000);
    }

    /**
     * Empty text is ignored. Otherwise the item gets a random color, size 15, speed 1 or 2 and a
     * display count of 3, then is recorded and added. If anything throws, one retry adds an item
     * with speed 2, and that item is not recorded in danmuDataMap.
     */
    private void sendDanmu(String text, String danmuId) {
        try {
            if (TextUtils.isEmpty(text)) {
                Log.w("DanmuError", "弹幕文本为空");
                return;
            }

            DanmuItem danmuItem = new DanmuItem(text);
            int randomColor = safeRandomElement(colors, Color.WHITE);
            danmuItem.setTextColor(randomColor);
            danmuItem.setTextSize(15f);
            danmuItem.setSpeed(safeRandomInt(2) + 1);
            danmuItem.setMaxDisplayCount(3);

            // 保存弹幕数据映射
            danmuDataMap.put(danmuItem.getId(), danmuId);

            danmu_view.addDanmu(danmuItem);
            Log.d("DanmuAdded", "添加弹幕: " + text + ", ID: " + danmuItem.getId());
        } catch (Exception e) {
            Log.e("DanmuError", "弹幕添加失败: " + e.getMessage());
            try {
                // 备用弹幕
                DanmuItem backupDanmu = new DanmuItem(text);
                backupDanmu.setTextColor(safeRandomElement(colors, Color.WHITE));
                backupDanmu.setTextSize(15f);
                backupDanmu.setSpeed(2);
                backupDanmu.setMaxDisplayCount(3);
                danmu_view.addDanmu(backupDanmu);
            } catch (Exception backupException) {
                Log.e("DanmuError", "弹幕添加彻底失败: " + backupException.getMessage());
            }
        }
    }

    /**
     * This overload fills colors first. The two-argument overload leaves it as it is, so its danmu
     * stay white until colors has been filled.
     */
    public void addDanmuMessage(String message) {
        // 确保颜色集合已初始化
        checkInitialization();
        if (!TextUtils.isEmpty(message)) {
            sendDanmu(message, message);
        }
    }

    public void addDanmuMessage(String message, String danmuId) {
        if (!TextUtils.isEmpty(message)) {
            sendDanmu(message, danmuId);
        }
    }

    /**
     * danmuDataMap is keyed by DanmuItem ids, so the map entry is removed only when danmuId is
     * such an id.
     */
    public void removeDanmu(String danmuId) {
        danmu_view.removeDanmuById(danmuId);
        danmuDataMap.remove(danmuId);
    }

    /**
     * Returns a new list of the caller-side ids. Its order follows HashMap iteration and is not
     * defined.
     */
    public List<String> getAllActiveDanmuData() {
        return new ArrayList<>(danmuDataMap.values());
    }

    public void clearAllDanmuData() {
        danmuDataMap.clear();
        danmu_view.clear();
    }

    private void checkInitialization() {
        if (colors.isEmpty()) {
            initColors();
        }
    }

    // 递归设置所有子View为不可点击
    private void setAllViewsNonClickable(View view) {
        // Only leaf views are changed. ViewGroups themselves keep their clickable and enabled
        // state while their descendants are switched off.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setAllViewsNonClickable(vg.getChildAt(i));
            }
        } else {
            view.setClickable(false);
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setEnabled(false);
            // 清除所有触摸监听器，避免干扰
            view.setOnTouchListener(null);
        }
    }

    // 添加手势检测
    private void setupGestureDetector() {
        // onDown claims the gesture only when it lands on a danmu, and records that in
        // isDanmuClick. onSingleTapUp hit-tests again at the up point and calls that item's click
        // listener. Both require danmuEnabled.
        gestureDetector = new GestureDetector(
            mActivity,
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    if (danmuEnabled && danmu_view != null && danmu_view.getVisibility() == VISIBLE) {
                        DanmuItem clickedDanmu = danmu_view.findDanmuAtPoint(e.getX(), e.getY());
                        if (clickedDanmu != null) {
                            // 标记点击在弹幕上
                            isDanmuClick = true;
                            return true; // 返回true表示处理了事件
                        }
                    }
                    isDanmuClick = false;
                    return super.onDown(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (isDanmuClick && danmuEnabled && danmu_view != null) {
                        DanmuItem clickedDanmu = danmu_view.findDanmuAtPoint(e.getX(), e.getY());
                        if (clickedDanmu != null && clickedDanmu.getClickListener() != null) {
                            clickedDanmu.getClickListener().onDanmuClick(clickedDanmu);
                            return true;
                        }
                    }
                    return false;
                }

            });
    }

    private boolean isDanmuClick = false; // 标记是否点击在弹幕上


    public void setMsg(String msg) {
        // Visibility is decided first from the current suppression. The new message is still
        // parsed and added afterwards, so while suppressed it goes into a hidden strip.
        if (isDanmuSuppressed) {
            lin_marqueeTextView.setVisibility(GONE);
            super_parent.setVisibility(GONE);
            clearAllDanmuData();
        } else {
            lin_marqueeTextView.setVisibility(VISIBLE);
            super_parent.setVisibility(VISIBLE);
        }
        checkInitialization();
        String message = msg;
        Log.e("Api", "message" + message);
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // msg must be JSON with a data object, or state.getData() throws.
        SerViceActiveDataBean state = gson.fromJson(message, SerViceActiveDataBean.class);
        String giftWriting = state.getData().getGiftWriting();
        sendDanmu(giftWriting, giftWriting);

    }


    public void animateImage() {
        // Scales the red point from 1 to 1.1 over one second without reversing. Repeated every 2 s
        // by handler code 10002, each run restarts at 1, giving a pulse.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(sdk_iv_red_point, "scaleX", 1f, 1.1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(sdk_iv_red_point, "scaleY", 1f, 1.1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1000).play(scaleX).with(scaleY);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
    }


    /**
     * Turns the broadcast's giftWriting into centered HTML for the marquee line, then hides the
     * strip after data.num seconds.
     */
    public class PhoneAccessMarReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This path ignores isDanmuSuppressed and shows the strip even during the two-minute
            // suppression. msgData must hold JSON with a data object, or the getData() chain
            // throws.
            if (intent.getAction() != null && intent.getAction().equals(STR_MESSAGE_REPLY_MAR_DATA)) {
                lin_marqueeTextView.setVisibility(VISIBLE);
                super_parent.setVisibility(VISIBLE);
                String msgData = intent.getStringExtra("msgData");
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                SerViceActiveDataBean state = gson.fromJson(msgData, SerViceActiveDataBean.class);
                String giftWriting = state.getData().getGiftWriting();

                // 正则表达式匹配 rgb(r, g, b) 格式的颜色值
                Pattern pattern = Pattern.compile("rgb\\((\\d{1,3}),\\s*(\\d{1,3}),\\s*(\\d{1,3})\\)");
                Matcher matcher = pattern.matcher(giftWriting);

                // 逐个替换找到的每个颜色值
                StringBuffer sb = new StringBuffer();
                while (matcher.find()) {
                    int red = Integer.parseInt(matcher.group(1));
                    int green = Integer.parseInt(matcher.group(2));
                    int blue = Integer.parseInt(matcher.group(3));
                    matcher.appendReplacement(sb, String.format("#%02X%02X%02X", red, green, blue));
                }
                matcher.appendTail(sb);

                String giftWritingHTML = sb.toString();

                // The visible text length, with tags removed, decides how much padding is needed.
                String giftWritingText = String.valueOf(Html.fromHtml(giftWritingHTML));
                Log.i("Api", "" + giftWritingText.length());
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // 当前为横屏
                    if (giftWritingText.length() <= 50) {
                        // In landscape, 40 visible characters get (50 − 40 + 2) / 2 = 6 full-width
                        // spaces on each side. In portrait, 30 characters get (36 − 30 + 2) / 2 =
                        // 4. Text longer than the limit is not padded.
                        giftWritingHTML = addSpaces(giftWritingHTML, (50 - giftWritingText.length() + 2) / 2);
                    }
                } else {
                    // 当前为竖屏
                    if (giftWritingText.length() <= 36) {
                        giftWritingHTML = addSpaces(giftWritingHTML, (36 - giftWritingText.length() + 2) / 2);
                    }
                }
                Log.i("Api", String.valueOf(Html.fromHtml(giftWritingHTML)).length() + giftWritingHTML);
                sdk_marqueeTextView.setText(Html.fromHtml("&nbsp;" + giftWritingHTML));
                sdk_marqueeTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // A repeat limit of −1 makes the MARQUEE ellipsize scroll without end. The focus
                // flags allow the scroll to start.
                sdk_marqueeTextView.setMarqueeRepeatLimit(-1);
                sdk_marqueeTextView.setFocusable(true);
                sdk_marqueeTextView.setFocusableInTouchMode(true);


                // The strip hides after num × 1000 ms; for example, num 5 hides it after 5
                // seconds. Earlier hide runnables are not cancelled, so an older one can hide a
                // newer message.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("webSocket", "隐藏");
                        lin_marqueeTextView.setVisibility(GONE);
                        super_parent.setVisibility(GONE);
                    }
                }, state.getData().getNum() * 1000);

            }

        }
    }

    /**
     * 屏幕滑动到边缘 开始隐藏悬浮球倒计时
     */

    public void startTimerCount() {
        // INVISIBLE is the state a tap on the right side leaves the icon in.
        if (mIcoView.getVisibility() == INVISIBLE) {
            mIcoView.setVisibility(VISIBLE);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();
        // The TimerTask runs on the Timer's own thread, so it only posts to mHandler. It skips the
        // post while a drag is in progress.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!isMove) {
                    mHandler.sendEmptyMessage(KEEP_TO_SIDE);
                }
            }
        };
        //延迟3秒退回到屏幕边缘
        timer.schedule(timerTask, 3000);
    }

    /**
     * Three seconds later, MOVE_SLOWLR runs controlIco, which closes the panel if it is still
     * open.
     */
    public void startTimerViewCount() {
        // A countdown still pending is cancelled first, so only the latest one fires.
        cancelTimerViewCount();
        timerView = new Timer();
        timerTaskView = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MOVE_SLOWLR);
            }
        };
        timerView.schedule(timerTaskView, 3000);
    }

    /**
     * The single Timer is reused and AUTH_HIDE is scheduled after auth_hide_time, which is 10 s.
     */
    public void startAuthHideCount() {
        Log.e("floatdev", "10秒后自动隐藏浮标");
        if (authHideTimerView == null) {
            authHideTimerView = new Timer();
        }
        if (authHideTimerTaskView != null) {
            authHideTimerTaskView = null;
        }
        authHideTimerTaskView = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(AUTH_HIDE);
            }
        };
        authHideTimerView.schedule(authHideTimerTaskView, auth_hide_time);
    }

    public void cancelAuthHideCount() {
        Log.e("floatdev", "取消自动隐藏浮标");
        if (authHideTimerView != null) {
            authHideTimerView.cancel();
            authHideTimerView = null;
        }
        if (authHideTimerTaskView != null) {
            authHideTimerTaskView.cancel();
            authHideTimerTaskView = null;
        }
    }

    /**
     * 取消上次的倒计时
     */

    public void cancelTimerViewCount() {
        if (timerView != null) {
            timerView.cancel();
            timerView = null;
        }
        if (timerTaskView != null) {
            timerTaskView.cancel();
            timerTaskView = null;
        }
    }

    public void cancelTimerCount() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 开启隐藏倒计时，即2秒钟缩进屏幕中
     */

    public void startSecondTimerCount() {
        // Two seconds later, HIDE is posted, and mHandler slides the icon half off the edge it is
        // parked on.
        secondTimer = new Timer();
        secondTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(HIDE);
            }
        };
        secondTimer.schedule(secondTask, 2000);
    }

    public void cancelSecondTimerCount() {
        if (secondTimer != null) {
            secondTimer.cancel();
            secondTimer = null;
        }
        if (secondTask != null) {
            secondTask.cancel();
            secondTask = null;
        }
    }

    /**
     * 注册广播接收器
     */

    private void registBroadcast() {
        // The receiver is kept in a field so that removeView can unregister the same instance.
        IntentFilter filter = new IntentFilter();
        filter.addAction(STR_MESSAGE_REPLY_MAR_DATA);
        phoneAccessReceiver = new PhoneAccessMarReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.registerReceiver(phoneAccessReceiver, filter);
        } else {
            mActivity.registerReceiver(phoneAccessReceiver, filter);
        }
    }

    /**
     * 移除View
     */

    public void removeView() {
        // The steps run in order, and the first exception ends the sequence silently. For example,
        // unregistering a receiver that is already unregistered throws, which skips clearing the
        // handlers and removing the window.
        try {
            cancelTimerCount();
            cancelSecondTimerCount();
            cancelTimerViewCount();
            if (listTextView != null) {
                listTextView.clear();
            }
            if (danmu_view != null) {
                danmu_view.stop();
            }
            mActivity.unregisterReceiver(phoneAccessReceiver);
            handler.removeCallbacksAndMessages(null);
            mHandler.removeCallbacksAndMessages(null);
            if (mWindowManager != null) {
                mWindowManager.removeView(this);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 切换悬浮球和拖拽布局
     */

    public void controlIco() {
        // Opening the panel starts its 3 s auto-close. Closing it cancels that and restarts the
        // edge countdown, and startTimerCount also makes an INVISIBLE icon visible again.
        if (mLeftView.getVisibility() == View.GONE) {
            mLeftView.setVisibility(VISIBLE);
            startTimerViewCount();
        } else {
            mLeftView.setVisibility(GONE);
            cancelTimerViewCount();
            startTimerCount();
        }
    }

    /**
     * Callback for panel actions. It must be set before the user can tap, since onClickFloat and
     * the red point call it directly.
     */
    private onKoreaMenuClick mOnMenuClick;

    public void setOnMenuClick(onKoreaMenuClick menuClick) {
        this.mOnMenuClick = menuClick;
    }

    private List<View> listTextView = new ArrayList<>();
    /**
     * 0 means the panel has not been measured yet, which initView checks before adding its
     * pre-draw listener.
     */
    private int mRightWidth = 0;
    private boolean danmuEnabled = true;
    private boolean isChecks = true;

    private boolean isDanmuSuppressed = false;

    /**
     * Code 10000 reads activity JSON from msg.obj, which must be non-null. The entry lin_cilck
     * shows only when code is 200, data is present, giftWriting is non-null, isGetGift is 0 and
     * onclick is 1. Any other 200 response clears serviceMsg and hides the entry.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10000://处理服务端活动数据
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    String data = msg.obj.toString();
                    if (!TextUtils.isEmpty(data) && data.length() > 0) {
                        SerViceActiveDataBean mbean = gson.fromJson(data, SerViceActiveDataBean.class);
                        // A code other than 200 leaves serviceMsg and lin_cilck as they were.
                        if (mbean.getCode() == 200) {
                            if (mbean.getData() != null) {
                                if (mbean.getData().getGiftWriting() != null && mbean.getData().getIsGetGift() == 0) {
                                    //未领取且可点击时显示入口
                                    if (mbean.getData().getOnclick() == 1) {
                                        serviceMsg = data;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mIcoView.getVisibility() == View.INVISIBLE) {
                                                    mIcoView.setVisibility(VISIBLE);
                                                }
                                                lin_cilck.setVisibility(VISIBLE);
                                            }
                                        });
                                        //弹出消息
                                        //判断是否第一次弹出
                                        if (!SuperSpUtils.getInstance(SuperMarKoreaFloatView.this.mActivity, "icon").getBoolean("firsttips")) {
                                            SuperSpUtils.getInstance(SuperMarKoreaFloatView.this.mActivity, "icon").putBoolean("firsttips", true);
                                            iv_tips.setVisibility(VISIBLE);
                                            handler.sendEmptyMessageDelayed(10001, 1000);
                                        }
                                        // Cancelling the edge countdown keeps the icon from
                                        // switching to darkResource and tucking away while the
                                        // entry is showing.
                                        if (timer != null) {
                                            timer.cancel();
                                            timer = null;
                                        }
                                        if (timerTask != null) {
                                            timerTask.cancel();
                                            timerTask = null;
                                        }
                                    } else {
                                        serviceMsg = "";
                                        lin_cilck.setVisibility(GONE);
                                    }
                                } else {
                                    serviceMsg = "";
                                    lin_cilck.setVisibility(GONE);
                                }
                            } else {
                                serviceMsg = "";
                                lin_cilck.setVisibility(GONE);
                            }
                        }
                    }
                    break;
                case 10001://提示图标显示计时
                    // picCount goes 1, 2, 3 with a reschedule each time, and the fourth tick hides
                    // the tip, about four seconds after it appeared. picCount is never reset.
                    picCount++;
                    if (picCount > 3) {
                        iv_tips.setVisibility(GONE);
                        handler.removeMessages(10001);
                    } else {
                        handler.sendEmptyMessageDelayed(10001, 1000);
                    }
                    break;
                case 10002:
                    // Once started, code 10002 reposts itself every 2 s until removeView clears
                    // the handler, pulsing the red point each time.
                    isRedhasRead = true;
                    if (!isRedRead) {
                        sdk_rel_red_point.setVisibility(VISIBLE);
                    }
                    animateImage();
                    handler.sendEmptyMessageDelayed(10002, 2000);
                    break;

            }
            return true;
        }
    });

    /**
     * Timer callbacks route through this handler, so every window and view change runs on the
     * thread that created the view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case KEEP_TO_SIDE:
                    // Swaps the icon drawable, then starts the 2 s countdown to HIDE.
                    mIcoView.setImageResource(darkResource);
                    cancelTimerCount();
                    startSecondTimerCount();
                    break;
                case HIDE://缩进屏幕边缘
                    cancelSecondTimerCount();
                    // Leaves half the icon showing. On a 1080 px screen with a 120 px icon, the
                    // right edge gives x = 1020 and the left gives x = −60.
                    if (isLeftOrRight) {
                        moveHalfView(screenWidth - mViewWidth / 2);
                    } else {
                        moveHalfView(-mViewWidth / 2);
                    }
                    break;
                case MOVE_SLOWLL://左右移动动画
                    // The side is re-chosen on every step from the current x against half the
                    // screen width. On a 1080 px screen with a 120 px icon, a release at 700 steps
                    // right to 850, then clamps to 960 and stops.
                    int x = msg.arg1;
                    if (screenWidth / 2 > x) {//在屏幕左侧x>0
                        isLeftOrRight = false;
                        x = x - defaultSpeed;
                        if (x < 0) {
                            x = 0;
                        }
                    } else {
                        isLeftOrRight = true;
                        x = x + defaultSpeed;
                        if (x > screenWidth - mViewWidth) {
                            x = screenWidth - mViewWidth;
                        }
                    }
                    moveView(x, msg.arg2);
                    // The slide stops at either edge. moveView has already started the 3 s
                    // countdown for that final position.
                    if (x >= screenWidth - mViewWidth) {
                        return;
                    }
                    if (x == 0) {
                        return;
                    }
                    Message message = new Message();
                    message.what = MOVE_SLOWLL;
                    message.arg1 = x;
                    message.arg2 = msg.arg2;
                    message.obj = msg.obj;
                    mHandler.sendMessageDelayed(message, 18);
                    break;
                case MOVE_SLOWLR://切换悬浮球和拖拽布局
                    // Posted 3 s after the panel opened; it closes the panel through controlIco.
                    controlIco();
                    break;
                // Sent 120000 ms after handleMsg to lift the danmu suppression.
                case AUTH_SHOW://恢复显示弹幕
                    isDanmuSuppressed = false;
                    break;
            }
        }
    };

    private void bindService() {
        // Builds an Intent for NewWebSocketService that carries uid, user_id, service_id, game_id
        // and command_id as extras.
        Intent intent = new Intent(mActivity, NewWebSocketService.class);
        intent.putExtra("uid", uid);
        intent.putExtra("user_id", user_id);
        intent.putExtra("service_id", service_id);
        intent.putExtra("game_id", game_id);
        intent.putExtra("command_id", command_id);
    }

    /**
     * 初始化左侧view
     */
    private void initItemView(View popupView) {

    }


}
