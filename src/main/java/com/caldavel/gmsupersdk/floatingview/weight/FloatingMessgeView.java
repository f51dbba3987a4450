/*
 * A RelativeLayout placed in its own overlay window through WindowManager that shows an animated
 * GIF, a message and a nickname; getInstance shares one instance. showFloat adds the window at the
 * last remembered position, or at a default offset from the right and bottom edges.
 * updateWindowManager pushes the changed LayoutParams and records the position in static fields,
 * so the spot is kept when the window is hidden and shown again. Touch handling drags the window
 * or, on a tap, opens ChatQPActivity, and it reports clicks and drags through isMoveState.
 * showFloat must come before any drag or update, because updateViewLayout needs the view to be
 * attached.
 */
package com.caldavel.gmsupersdk.floatingview.weight;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavel.gmsupersdk.ChatQPActivity;
import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.floatingview.utils.ScreenUtils;
import com.caldavel.gmsupersdk.toast.ToastHelper;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.caldavel.gmsupersdk.view.MarqueeTextView;

/**
 * Description: 新消息滚动view
 */

public class FloatingMessgeView extends RelativeLayout {
    private static final String TAG = "FloatingView";

    /**
     * -1 means no position has been recorded yet. Because these fields are static, the position
     * outlives dismissFloatView and any later instance.
     */
    private static int mFloatBallParamsX = -1;
    private static int mFloatBallParamsY = -1;

    /**
     * Raw touch coordinates with the status bar height taken off y. They are compared with
     * mStartX/mStartY to detect a tap.
     */
    private float x;
    private float y;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mFloatBallParams;

    private float mStartX;
    private float mStartY;
    private ValueAnimator mValueAnimator;

    /**
     * volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile FloatingMessgeView mFloatingView;

    private isMoveState misMoveState;

    private Handler handler;
    private Runnable runnable;
    private MarqueeTextView mytext;

    private boolean mLoading; // 当前 是否在加载
    private boolean mIsShow; // 当前 悬浮球 是否显示
    private int mScreenHeight; // 屏幕高
    private int mScreenWidth; // 屏幕宽
    private int mBottomMarginPx; // 距离底部距离
    private int mRightMarginPx; // 距离右边距离
    /**
     * Pixel threshold for drag detection, also used as the side margin in welt.
     */
    private int slop;
    private ImageView iv_gif_img;

    private TextView tvMsgshow;
    private TextView chat_user_name;
    private RelativeLayout rel_messge_username;
    private GifView mGif_float;
    /**
     * 默认悬浮球位置偏移（dp）
     */
    private static final float mFloatingBasePaddingBottom = 167f;
    private static final float mFloatingBasePaddingRight = 48f;



    public boolean isShow() {
        return mIsShow;
    }

    public FloatingMessgeView(Context context) {
        this(context, null);
    }

    public static FloatingMessgeView getInstance(Context context) {
        // Double-checked locking: only the first caller's context builds the instance, and that
        // context is kept for the instance's life.
        if (mFloatingView == null) {
            synchronized (FloatingMessgeView.class) {
                if (mFloatingView == null) {
                    mFloatingView = new FloatingMessgeView(context);
                }
            }
        }
        return mFloatingView;
    }

    private Context mContext;

    public FloatingMessgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingMessgeView(Context contxt, AttributeSet attr, int defStyleAttr) {
        super(contxt, attr, defStyleAttr);
        ToastHelper.init(contxt);
        this.mContext = contxt;
        // The layout and view ids are looked up by name at runtime through MResource, and the
        // inflated view is attached to this layout.
        View view = inflate(contxt, MResource.getIdByName(contxt, "layout", "message_toast_layout"), this);
        mGif_float = findViewById(MResource.getIdByName(contxt, "id", "iv_gif_img"));
        tvMsgshow = findViewById(MResource.getIdByName(contxt, "id", "toast_text"));
        chat_user_name = findViewById(MResource.getIdByName(contxt, "id", "user_name"));
        rel_messge_username = findViewById(MResource.getIdByName(contxt, "id", "rel_messge_username"));
        mGif_float.setOnShot(false);
        mGif_float.setGifResource(R.mipmap.mailgif);
        mGif_float.play();
        UIUtils.getInstance(mContext).register(view);
        initFloatBallParams(mContext);
        mScreenWidth = ScreenUtils.getScreenWidth(contxt);
        mScreenHeight = ScreenUtils.getScreenHeight(contxt);
        mBottomMarginPx = (int) ScreenUtils.dp2px(mContext, mFloatingBasePaddingBottom);
        mRightMarginPx = (int) ScreenUtils.dp2px(mContext, mFloatingBasePaddingRight);
        slop = 3;
    }


    private void initFloatBallParams(Context context) {
        mFloatBallParams = new WindowManager.LayoutParams();

        // Not focusable, so key input stays with the app. Not touch-modal, so touches outside the
        // window go to the windows behind it.
        mFloatBallParams.flags = mFloatBallParams.flags
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH // 监听窗口外的点击
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL // 窗口外的事件传递给后面的窗口
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE // 不能获取焦点
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; // 透明状态栏

        mFloatBallParams.dimAmount = 0.2f;
        mFloatBallParams.windowAnimations = R.style.anim_view;
        mFloatBallParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mFloatBallParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // With RIGHT gravity, x is the distance from the right screen edge and y the distance from
        // the top. This is why the touch handler negates raw X.
        mFloatBallParams.gravity = Gravity.RIGHT | Gravity.TOP;
        mFloatBallParams.format = PixelFormat.RGBA_8888;
        mFloatBallParams.alpha = 1.0f;
        mFloatBallParams.x = 0;
        mFloatBallParams.y = 0;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Touch and window positions at ACTION_DOWN, used as the anchor for every later move.
     */
    private int inputStartX = 0;
    private int inputStartY = 0;

    private int viewStartX = 0;
    private int viewStartY = 0;

    private int inMovingX = 0;
    private int inMovingY = 0;

    private boolean isDrag;
    private int theroll = 0;
    private boolean isMessage = false;
    private boolean isRedShow = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //获取相对屏幕的坐标，即以屏幕左上角为原点
        Rect frame = new Rect();
        // The top of the visible display frame is taken as the status bar height.
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下
                if (mValueAnimator != null && mValueAnimator.isRunning()) {
                    mValueAnimator.cancel();
                }
                setPressed(true);
                isDrag = false;
                // 窗口以右侧为基准，X方向取反
                inputStartX = -(int) event.getRawX();
                inputStartY = (int) event.getRawY();
                viewStartX = mFloatBallParams.x;
                viewStartY = mFloatBallParams.y;
                mStartX = x;
                mStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                //移动手指时调用
                inMovingX = -(int) event.getRawX();
                inMovingY = (int) event.getRawY();
                // Example: the window x is 100 and down is at raw X 900, so inputStartX is -900. A
                // move to raw X 850 gives inMovingX -850 and movedX = 100 - 850 + 900 = 150.
                // Moving 50 px left adds 50 to the distance from the right edge.
                int movedX = viewStartX + inMovingX - inputStartX;
                int movedY = viewStartY + inMovingY - inputStartY;
                if (mScreenHeight <= 0 || mScreenWidth <= 0) {
                    isDrag = false;
                    break;
                }
                // Both axes must move more than slop. A drag 20 px right and 2 px down does not
                // count, so the window stays where it is.
                if (Math.abs(inMovingX - inputStartX) > slop && Math.abs(inMovingY - inputStartY) > slop) {
                    //设为拖动，不再响应点击
                    isDrag = true;
                    mFloatBallParams.x = movedX;
                    mFloatBallParams.y = movedY;
                    updateWindowManager();
                    if (misMoveState != null) {
                        misMoveState.isMoveing();
                    }
                } else {
                    isDrag = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 若获取悬浮球 坐标 以【元素左上角 位置】 为基准，此处则需要加上悬浮球宽高。
                if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5) {
                    mContext.startActivity(new Intent(mContext, ChatQPActivity.class));
                    if (misMoveState != null) {
                        misMoveState.onClickService();
                    }
                }
                //松开手指时执行
                if (isDrag) {
                    if (misMoveState != null) {
                        misMoveState.endMoveing();
                    }
                    setPressed(false);
                }
                break;
        }
        // The event is consumed while dragging; otherwise RelativeLayout handles it.
        return isDrag || super.onTouchEvent(event);
    }

    private boolean moveHorizontal; // 是否水平移动 true 水平移动 false 竖直移动

    private boolean isLeftSide() {
        return getX() == 0;
    }

    private boolean isRightSide() {
        return getX() == mScreenWidth - getWidth();
    }

    boolean showEllipsis = false; // 是否显示省略号
    private int mShowLine = -1;  //要显示的行数

    /**
     * Snaps the window to an edge with an animation. It goes to the top when y is within one view
     * height of the top, or to the bottom when within two heights of the bottom, provided x is
     * more than slop from both sides. Otherwise it moves horizontally. Under RIGHT gravity, x 0 is
     * flush with the anchored edge and mScreenWidth - getWidth() with the opposite edge.
     */
    private void welt() {
        int endX = mFloatBallParams.x;
        int endY = mFloatBallParams.y;
        moveHorizontal = false;
        if (mFloatBallParams.y < getHeight() && mFloatBallParams.x >= slop && mFloatBallParams.x <= mScreenWidth - getWidth() - slop) { //碰到上方边界
            endY = 0;
        } else if (mFloatBallParams.y > mScreenHeight - getHeight() * 2 && mFloatBallParams.x >= slop && mFloatBallParams.x <= mScreenWidth - getWidth() - slop) { //碰到下边边界
            endY = mScreenHeight - getHeight();
        } else {
            moveHorizontal = true;
            if (mFloatBallParams.x < mScreenWidth / 2 - getWidth() / 2) { //移动到左边
                endX = 0;
            } else { //移动到右边
                endX = mScreenWidth - getWidth();
            }
        }
        if (moveHorizontal) {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.x, endX);
            // The duration in ms equals the distance in pixels, so a 300 px slide takes 300 ms.
            mValueAnimator.setDuration(Math.abs(endX - mFloatBallParams.x));
        } else {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.y, endY);
            mValueAnimator.setDuration(Math.abs(endY - mFloatBallParams.y));
        }
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value into the params and updates the window,
                // which also stores the new static position.
                Integer value = (Integer) animation.getAnimatedValue();
                if (moveHorizontal) {
                    mFloatBallParams.x = value;
                } else {
                    mFloatBallParams.y = value;
                }
                updateWindowManager();
            }
        });
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animation is cancelled on detach so it no longer updates the layout of a window that
        // has been removed.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension; the result is 0 if it is absent.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void setmisMoveState(isMoveState misMoveState) {
        this.misMoveState = misMoveState;
    }

    /**
     * 展示悬浮球
     */
    public void showFloat() {
        mIsShow = true;
        // Default placement example: width 1080 at density 3 gives a right margin of 144 px, so x
        // is 936. Height 1920 and a bottom margin of 501 px give y = 1920 - 501 - 144 = 1275.
        if (mFloatBallParamsX == -1 || mFloatBallParamsY == -1) {
            mFloatBallParams.x = mScreenWidth - mRightMarginPx;
            mFloatBallParams.y = mScreenHeight - mBottomMarginPx - mRightMarginPx;
            mFloatBallParamsX = mFloatBallParams.x;
            mFloatBallParamsY = mFloatBallParams.y;
        } else {
            mFloatBallParams.x = mFloatBallParamsX;
            mFloatBallParams.y = mFloatBallParamsY;
        }
        // addView fails if this view is already attached, so each showFloat needs a
        // dismissFloatView before it.
        mWindowManager.addView(this, mFloatBallParams);
    }

    /**
     * 隐藏悬浮球
     */
    public void dismissFloatView() {
        mIsShow = false;
        if (mGif_float != null) {
            mGif_float.pause();
        }
        if (mWindowManager != null) {
            // The view is removed at once rather than on a later frame.
            mWindowManager.removeViewImmediate(this);
        }
    }


    /**
     * 更新悬浮球 坐标
     */
    public void updateWindowManager() {
        // The view must be attached; the recorded coordinates are what the next showFloat
        // restores.
        mWindowManager.updateViewLayout(this, mFloatBallParams);
        mFloatBallParamsX = mFloatBallParams.x;
        mFloatBallParamsY = mFloatBallParams.y;
    }

    /**
     * 拖动与点击回调
     */
    public interface isMoveState {
        /**
         * This class ignores the returned booleans.
         */
        boolean onClickService();
        boolean isMoveing();

        boolean endMoveing();
    }


    public void setTextViewMsg(String msg, String nickName, int gifIcon, int background) {
        // The message is padded with two tabs on each side; the background resource is applied to
        // the nickname area.
        tvMsgshow.setText("\t\t" + msg + "\t\t");
        rel_messge_username.setBackgroundResource(background);
        chat_user_name.setText(nickName);
        mGif_float.setGifResource(gifIcon);
        if (mGif_float.isPaused()) {
            mGif_float.play();
        }
    }

    /**
     * Puts oriText in tv and, on the first layout pass, trims it to mShowLine lines, which is
     * capped by the view's maxLines. It sums the characters on those lines and replaces the last
     * three with "...". For example, two 20-character lines give sum 40, which becomes
     * substring(0, 37) + "...". The listener removes itself after this single run.
     */
    private void ellipsizeEnd(final TextView tv, int maxLine, final String oriText) {
        if (tv == null || TextUtils.isEmpty(oriText)) {
            return;
        }
        mShowLine = maxLine;
        tv.setText(oriText);

        tv.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            int count = tv.getLineCount();
                            System.out.println(":> ### lineCount = " + count);

                            final int maxLine = tv.getMaxLines();

                            if (maxLine > 0 && maxLine < mShowLine) {
                                mShowLine = maxLine;
                            }

                            if (count <= mShowLine) {
                                mShowLine = count;
                                showEllipsis = false;
                            } else {
                                //更多...
                                showEllipsis = true;
                            }

                            if (showEllipsis) {
                                Layout layout = tv.getLayout();
                                int sum = 0;
                                for (int i = 0; i < mShowLine; i++) {
                                    sum = sum + (layout.getLineEnd(i) - layout.getLineStart(i));
                                }

                                System.out.println(":> ### sum = " + sum);
                                tv.setText(oriText.substring(0, sum - 3) + "...");
                            }

                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                tv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                tv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Only the first call sets mLoading; later calls return at once.
     */
    private void loadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;
    }

}
