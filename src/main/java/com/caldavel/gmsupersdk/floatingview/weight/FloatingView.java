/*
 * A single shared floating button that sits in its own window over other apps' content, can be
 * dragged, and opens ChatQPActivity when tapped. Building it binds WebChatSocketService, whose
 * callbacks fill a chat list capped at ten entries, set the red-dot text and switch the bubble
 * loop on or off. The loop runs on mHandlerMasseage: message 1 shows the next chat line in
 * FloatingMessgeView and queues message 3 after 6 s, and message 3 hides the bubble and queues
 * message 1 after 4 s. showFloat adds the window and dismissFloatView removes it and drops every
 * queued message. The window position lives in static fields, so a later showFloat puts the button
 * back where it was last moved.
 */
package com.caldavel.gmsupersdk.floatingview.weight;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldavel.gmspersdk.proto.QpMessageBeanModel;
import com.caldavel.gmsupersdk.ChatQPActivity;
import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.floatingview.utils.ScreenUtils;
import com.caldavel.gmsupersdk.service.WebChatSocketService;
import com.caldavel.gmsupersdk.toast.ToastHelper;
import com.caldavel.gmsupersdk.util.MResource;
import com.supersdk.presenter.SuperHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class FloatingView extends RelativeLayout {
    private static final String TAG = "FloatingView";
    private Context mContext;

    private GifView mGif_float;
    private ImageView mSdv_cover;
    private LinearLayout ll_float_normal;
    private TextView tvMsg;
    private RelativeLayout rel_red;

    /**
     * Set by showFloat and cleared by dismissFloatView, so it tracks whether the view is currently
     * added to the window manager.
     */
    private boolean mIsShow;
    private WindowManager mWindowManager;
    private boolean mLoading;
    private float mStartX;
    private float mStartY;
    private WindowManager.LayoutParams mFloatBallParams;
    /**
     * -1 means no position has been saved yet; showFloat then computes a default, and
     * updateWindowManager writes each new position back here.
     */
    private static int mFloatBallParamsX = -1; // 全局静态变量，保存位置
    private static int mFloatBallParamsY = -1; // 全局静态变量，保存位置
    private int mScreenWidth;
    private int mScreenHeight;
    private float x;
    private float y;
    private boolean isDrag;
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN and during ACTION_MOVE, plus the window
     * origin at ACTION_DOWN; the drag target is the origin plus the finger's travel.
     */
    private int inputStartX = 0;
    private int inputStartY = 0;
    private int viewStartX = 0;
    private int viewStartY = 0;
    private int inMovingX = 0;
    private int inMovingY = 0;
    /**
     * Pixel sizes for 167 dp and 48 dp, used only for the default position in showFloat.
     */
    private int mDp167;
    private int mDp48;
    private int slop;
    private ValueAnimator mValueAnimator;
    private boolean moveHorizontal;
    private ChatQPActivity mChatQPActivity;
    /**
     * Chat lines waiting to be shown in the bubble, filled by the service callback and emptied
     * when the chat is opened.
     */
    private List<QpMessageBeanModel.ChatMsg> mList = new ArrayList<>();
    /**
     * Index of the next line message 1 will show; it goes back to 0 once it passes the end of
     * mList.
     */
    private int mPosition = 0;
    private String redData = "";
    private boolean isBound = false; // serviceConnection is bound and not yet unbound
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("webSocket", "服务与活动成功绑定");
            // The cast holds only while the bound service returns its own
            // WebChatSocketService.Binder.
            WebChatSocketService webChatSocketService = ((WebChatSocketService.Binder) service).getService();
            // Both calls pass the same token, user id and game id and differ only in the trailing
            // command number.
            webChatSocketService.setRequestData(GMHelper.getInfo().getToken(), GMHelper.getInfo().getSuper_user_id(), SuperHelper.geApi().getGame_id(), 999);
            webChatSocketService.sendRequestData(GMHelper.getInfo().getToken(), GMHelper.getInfo().getSuper_user_id(), SuperHelper.geApi().getGame_id(), 2003);
            // The callback goes in before the sockets start: their first replies call it.
            webChatSocketService.setServiceCallBack(new WebChatSocketService.ServiceCallBack() {
                @Override
                public void getServiceData(List<QpMessageBeanModel.ChatMsg> chatMsgList, int newVersion) {
                    Log.e("webSocket", "回调数据: " + chatMsgList);
                    // A newVersion of 0 cancels the queued messages 1 and 3, which stops the
                    // bubble loop, but the new lines are still added below.
                    if (newVersion == 0) {
                        mHandlerMasseage.removeMessages(1);
                        mHandlerMasseage.removeMessages(3);
                    }
                    isMessage = true;
                    mList.addAll(chatMsgList);
                    // 只保留前 10 条消息
                    if (mList.size() > 10) {
                        // Removing from the tail keeps the lower indexes in place. For example, 8
                        // stored lines plus 5 new ones give 13, so indexes 12, 11 and 10 are
                        // dropped and the newest arrivals are the ones lost.
                        for (int i = mList.size() - 1; i > 9; i--) {
                            mList.remove(i);
                        }
                    }
                }

                @Override
                public void redMsgData(String chatMsg) {
                    // The red dot is shown only while the chat has not been opened. This runs on
                    // the socket's thread, so the dot and its text are updated through message 2.
                    redData = chatMsg;
                    mHandlerMasseage.sendEmptyMessage(2);
                }

                @Override
                public void notDisturb(int notDistrib) {
                    // 0 stops the bubble loop. 1 restarts it through message 3, which hides the
                    // bubble first and resumes after 4 s; a loop already running is stopped first.
                    if (notDistrib == 0) {
                        mHandlerMasseage.removeMessages(1);
                        mHandlerMasseage.removeMessages(3);
                    } else if (notDistrib == 1) {
                        mHandlerMasseage.removeMessages(1);
                        mHandlerMasseage.removeMessages(3);
                        mHandlerMasseage.sendEmptyMessage(3);
                    }
                }
            });
            webChatSocketService.contectSocket();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("webSocket", "服务与活动成功断开");
        }
    };
    private int theroll = 0;
    private Handler handler;
    private Runnable runnable;
    private boolean isMessage = false;
    private StringBuffer maqueeText = new StringBuffer();
    /**
     * A Handler built with no looper argument uses the looper of the thread that constructs
     * FloatingView, so messages 1, 2 and 3 all run there.
     */
    private Handler mHandlerMasseage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // With nothing to show, the loop polls again after 10 s without opening the
                    // bubble.
                    if (mList.size() == 0) {
                        mHandlerMasseage.sendEmptyMessageDelayed(1, 10 * 1000);
                        return;
                    }
                    FloatingMessgeView.getInstance(mContext).showFloat();
                    if (mList.size() > 0) {
                        if (mPosition >= mList.size()) {
                            mPosition = 0;
                        }
                        String decode = "";
                        try {
                            // UTF-8 is a charset every Java platform must support, so the catch
                            // only wraps a checked exception.
                            decode = new String(mList.get(mPosition).getMessage().toByteArray(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // Any line whose text contains "img" is shown as the "[图片]" placeholder
                        // instead of its raw text.
                        if (decode.contains("img")) {
                            setMaQueeText("[图片]", mList.get(mPosition).getFromUserName());
                        } else {
                            setMaQueeText(decode, mList.get(mPosition).getFromUserName());
                        }
                        mPosition++;
                        // The bubble stays up for 6 s and message 3 adds a 4 s gap, so one line
                        // appears every 10 s.
                        mHandlerMasseage.sendEmptyMessageDelayed(3, 6000);
                    }
                    break;
                case 2:
                    // After the chat has been opened, isRedShow is true, so the dot stays hidden
                    // while its text still updates.
                    if (!isRedShow) {
                        rel_red.setVisibility(VISIBLE);
                    }
                    tvMsg.setText(redData);
                    break;
                case 3:
                    // The 4 s pause is queued whether or not the bubble was showing, so message 3
                    // always restarts the loop.
                    if (FloatingMessgeView.getInstance(mContext).isShow()) {
                        FloatingMessgeView.getInstance(mContext).dismissFloatView();
                    }
                    mHandlerMasseage.sendEmptyMessageDelayed(1, 4 * 1000);
                    break;
            }
        }
    };

    /**
     * These two arrays must stay the same length and be paired by index; setMaQueeText reads the
     * background with the index that getRandom left in randomIndex.
     */
    private final int[] gifIcons = new int[]{R.mipmap.mailgif, R.mipmap.mailgif2, R.mipmap.mailgif3, R.mipmap.mailgif4, R.mipmap.mailgif5};
    private final int[] gifBackgrounds = new int[]{R.mipmap.mailgif_bg, R.mipmap.mailgif_bg2, R.mipmap.mailgif_bg3, R.mipmap.mailgif_bg4, R.mipmap.mailgif_bg5};

    /**
     * Written by getRandom and read right after by setMaQueeText, so the icon and the background
     * come from the same slot.
     */
    private int randomIndex;
    private boolean isRedShow = false;

    public boolean isShow() {
        return mIsShow;
    }

    public FloatingView(Context context) {
        this(context, null);
    }

    private static volatile FloatingView mFloatingView;

    /**
     * Double-checked locking on a volatile field. The context from the first call is kept for the
     * life of the instance, and the context passed to any later call is ignored.
     */
    public static FloatingView getInstance(Context context) {
        if (mFloatingView == null) {
            synchronized (FloatingView.class) {
                if (mFloatingView == null) {
                    mFloatingView = new FloatingView(context);
                }
            }
        }
        return mFloatingView;
    }


    /**
     * The extras carry the same token, user id and game id that onServiceConnected sends again.
     * isBound lets the tap path and onClickService unbind only when a bind has been made and not
     * yet undone.
     */
    private void bindService() {
        Intent socketServiceIntent = new Intent(mContext, WebChatSocketService.class);
        socketServiceIntent.putExtra("token", GMHelper.getInfo().getToken());
        socketServiceIntent.putExtra("user_id", GMHelper.getInfo().getSuper_user_id());
        socketServiceIntent.putExtra("game_id", SuperHelper.geApi().getGame_id());
        socketServiceIntent.putExtra("command_id", "1000");
        //启动和绑定服务
        mContext.bindService(socketServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE); //绑定服务
        isBound = true;
    }

    public FloatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void marquee() {
        // Each tick adds 2 to theroll every 50 ms. Once theroll passes 340 (at 342) it resets to
        // -80 and steps to -78, so one sweep from 0 takes 171 ticks, about 8.5 s.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (theroll > 85 * 4) {
                    theroll = -20 * 4;
                }
                theroll += 2;
                handler.postDelayed(this, 50);
            }
        };
        handler.postDelayed(runnable, 0);
    }

    public int getRandom(int[] temp) {
        // Math.random() is below 1, so for the five-entry arrays the index is 0 to 4.
        randomIndex = (int) (Math.random() * temp.length);
        return temp[randomIndex];
    }

    public void setMaQueeText(String maqueeText, String name) {
        // For example, index 2 pairs R.mipmap.mailgif3 with R.mipmap.mailgif_bg3.
        int gifIcon = getRandom(gifIcons);
        int gifBackground = gifBackgrounds[randomIndex];

        FloatingMessgeView.getInstance(mContext).setTextViewMsg(maqueeText, name, gifIcon, gifBackground);
    }

    /**
     * Order matters: the views are found before any handler message can touch rel_red or tvMsg,
     * and the service is bound and message 1 queued here. Message 1 runs only after the
     * constructor returns, so the screen sizes set at the end are ready by then.
     */
    public FloatingView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ToastHelper.init(context);
        mContext = context;
        // Layout and view ids are looked up by resource name through MResource rather than by R
        // constants.
        inflate(context, MResource.getIdByName(context, "layout", "float_normal_view"), this);
        mSdv_cover = findViewById(MResource.getIdByName(context, "id", "iv_show_control_view"));
        ll_float_normal = findViewById(MResource.getIdByName(context, "id", "ll_float_normal"));
        tvMsg = findViewById(MResource.getIdByName(context, "id", "tvMsg"));
        rel_red = findViewById(MResource.getIdByName(context, "id", "rel_red"));
        bindService();

        initFloatBallParams(mContext);
        mHandlerMasseage.sendEmptyMessage(1);

        // While the bubble is dragged, the loop is paused. When the drag ends, message 3 hides the
        // bubble and resumes after 4 s. A click on the bubble runs the same cleanup as tapping the
        // button, without opening the activity.
        FloatingMessgeView.getInstance(mContext).setmisMoveState(new FloatingMessgeView.isMoveState() {
            @Override
            public boolean isMoveing() {
                mHandlerMasseage.removeMessages(1);
                mHandlerMasseage.removeMessages(3);
                return false;
            }

            @Override
            public boolean endMoveing() {
                mHandlerMasseage.sendEmptyMessage(3);
                return false;
            }

            @Override
            public boolean onClickService() {
                mList.clear();
                isRedShow = true;
                mHandlerMasseage.removeMessages(1);
                mHandlerMasseage.removeMessages(3);
                if (FloatingMessgeView.getInstance(mContext).isShow()) {
                    FloatingMessgeView.getInstance(mContext).dismissFloatView();
                }
                //解除绑定
                if (isBound) {
                    mContext.unbindService(serviceConnection);
                    isBound = false;
                }
                return false;
            }
        });

        // The screen size bounds the drag in onTouchEvent, the snap targets in welt and the
        // default spot in showFloat.
        mScreenWidth = ScreenUtils.getScreenWidth(context);
        mScreenHeight = ScreenUtils.getScreenHeight(context);
        mDp167 = (int) ScreenUtils.dp2px(mContext, 167);
        mDp48 = (int) ScreenUtils.dp2px(mContext, 48);
        slop = 3;
    }

    private void initFloatBallParams(Context context) {
        mFloatBallParams = new WindowManager.LayoutParams();
        // Without focus, key input stays with the app underneath, and because the window is not
        // touch-modal, touches outside the button pass through to that app.
        mFloatBallParams.flags = mFloatBallParams.flags
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        mFloatBallParams.dimAmount = 0.2f;
        mFloatBallParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mFloatBallParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

        // With a top-left gravity, x and y are plain offsets from the screen corner, matching the
        // raw-coordinate math in onTouchEvent.
        mFloatBallParams.gravity = Gravity.LEFT | Gravity.TOP;//必须放在左上角
        mFloatBallParams.format = PixelFormat.RGBA_8888;
        mFloatBallParams.alpha = 1.0F;
        mFloatBallParams.x = 0;
        mFloatBallParams.y = 0;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // The status bar height comes from the top of the visible frame. x and y are measured
        // below the status bar and serve only the tap test on ACTION_UP.
        int statusBarHeight = frame.top;
        x = event.getRawX();
        y = event.getRawY() - statusBarHeight;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any running snap animation, so the drag starts from where
                // the window currently is.
                if (mValueAnimator != null && mValueAnimator.isRunning()) {
                    mValueAnimator.cancel();
                }
                setPressed(true);
                isDrag = false;
                inputStartX = (int) event.getRawX();
                inputStartY = (int) event.getRawY();
                viewStartX = mFloatBallParams.x;
                viewStartY = mFloatBallParams.y;
                mStartX = x;
                mStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                inMovingX = (int) event.getRawX();
                inMovingY = (int) event.getRawY();
                // For example, with the window at (1000, 1500) and a finger going down at (1040,
                // 1520) and moving to (900, 1400), the window moves to (860, 1380).
                int moveToX = viewStartX + inMovingX - inputStartX;
                int moveToY = viewStartY + inMovingY - inputStartY;
                // Until both screen sizes are positive, moves are ignored and never count as a
                // drag.
                if (mScreenHeight > 0 && mScreenWidth > 0) {
                    // The window moves once either axis has passed slop (3 px); a move within slop
                    // on both axes is not treated as a drag.
                    if (Math.abs(inMovingX - inputStartX) <= slop && Math.abs(inMovingY - inputStartY) <= slop) {
                        isDrag = false;
                        break;
                    }
                    isDrag = true;
                    mFloatBallParams.x = moveToX;
                    mFloatBallParams.y = moveToY;
                    updateWindowManager();
                } else {
                    isDrag = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap means less than 5 px of travel on both axes with mChatQPActivity unset. It
                // hides the dot, marks the chat as seen, clears the buffer, stops the loop, hides
                // the bubble and unbinds before opening the chat.
                if (Math.abs(x - mStartX) < 5 && Math.abs(y - mStartY) < 5 && mChatQPActivity == null) {
                    rel_red.setVisibility(INVISIBLE);
                    isRedShow = true;
                    mList.clear();
                    mHandlerMasseage.removeMessages(1);
                    mHandlerMasseage.removeMessages(3);

                    if (FloatingMessgeView.getInstance(mContext).isShow()) {
                        FloatingMessgeView.getInstance(mContext).dismissFloatView();
                    }
                    //解除绑定
                    if (isBound) {
                        mContext.unbindService(serviceConnection);
                        isBound = false;
                    }

                    mContext.startActivity(new Intent(mContext, ChatQPActivity.class));
                }
                // The pressed state set on ACTION_DOWN is cleared here only after a drag.
                if (isDrag) {
                    setPressed(false);
                }
                break;
        }

        // A drag consumes the event; otherwise RelativeLayout's own handling runs, so ordinary
        // click and pressed behaviour still applies.
        return isDrag || super.onTouchEvent(event);
    }

    private boolean isLeftSide() {
        // Exact equality with the view's x property, so a position even 1 px off the edge is not
        // counted.
        return getX() == 0;
    }

    private boolean isRightSide() {
        return getX() == mScreenWidth - getWidth();
    }


    /**
     * 靠近边缘 回弹
     * ValueAnimator
     * 上滑 下滑 回退
     */
    private void welt() {
        // Near the top edge the button snaps to y 0, near the bottom edge to the lowest row, and
        // otherwise to the nearer side. For example, with a 1080×2000 screen and a 150 px view, y
        // 100 with x 500 goes to the top, while y 1000 with x 500 goes right to x 930, because 500
        // is not below 465.
        int moveToX = mFloatBallParams.x;
        int moveToY = mFloatBallParams.y;
        moveHorizontal = false;
        if (mFloatBallParams.y < getHeight()
                && mFloatBallParams.x >= slop
                && mFloatBallParams.x <= mScreenWidth - getWidth() - slop) {
            moveToY = 0;
        } else if (mFloatBallParams.y > mScreenHeight - getHeight() * 2
                && mFloatBallParams.x >= slop
                && mFloatBallParams.x <= mScreenWidth - getWidth() - slop) {
            moveToY = mScreenHeight - getHeight();
        } else {
            moveHorizontal = true;
            // 平移
            if (mFloatBallParams.x < mScreenWidth / 2 - getWidth() / 2) {
                moveToX = 0;
            } else {
                moveToX = mScreenWidth - getWidth();
            }
        }
        // moveHorizontal is set only in the side-snap branch, so when it is true the animator drives
        // x.
        if (moveHorizontal) {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.x, moveToX);
            // The duration equals the distance in ms, so a 430 px slide lasts 430 ms and a zero
            // distance finishes at once.
            mValueAnimator.setDuration(Math.abs(moveToX - mFloatBallParams.x));
        } else {
            mValueAnimator = ValueAnimator.ofInt(mFloatBallParams.y, moveToY);
            mValueAnimator.setDuration(Math.abs(moveToY - mFloatBallParams.y));
        }

        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves only the chosen axis and goes through updateWindowManager, so
                // the saved static position follows the animation.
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
        // Cancelling stops the update listener from calling updateViewLayout once the view has
        // left the window.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension and returns 0 if the system resource is
        // not found.
        int result = 0;
        int resourceId = mContext.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    //获取ImageView空间
    public ImageView CircleImageView() {
        return mSdv_cover;
    }

    public void showFloat() {
        mIsShow = true;
        // The first showFloat places the button at x = width − 48 dp and y = height − 167 dp − 48
        // dp; at density 3 on a 1080×2340 screen that is (936, 1695).
        if (mFloatBallParamsX == -1 || mFloatBallParamsY == -1) {
            mFloatBallParams.x = mScreenWidth - mDp48;
            mFloatBallParams.y = mScreenHeight - mDp167 - mDp48;
            mFloatBallParamsX = mFloatBallParams.x;
            mFloatBallParamsY = mFloatBallParams.y;
        } else {
            mFloatBallParams.x = mFloatBallParamsX;
            mFloatBallParams.y = mFloatBallParamsY;
        }
        // WindowManager rejects adding a view that is already added, so each call must follow
        // dismissFloatView or come first.
        mWindowManager.addView(this, mFloatBallParams);
    }

    public void dismissFloatView() {
        mIsShow = false;
        // Passing null drops every queued message 1, 2 and 3, so the bubble loop stops along with
        // the window. The service binding is left as it is.
        mHandlerMasseage.removeCallbacksAndMessages(null);
        mWindowManager.removeViewImmediate(this);
        FloatingMessgeView.getInstance(mContext).setmisMoveState(null);
    }

    public void updateWindowManager() {
        mWindowManager.updateViewLayout(this, mFloatBallParams);
        // Saving here is what lets the next showFloat restore the last dragged or snapped
        // position.
        mFloatBallParamsX = mFloatBallParams.x;
        mFloatBallParamsY = mFloatBallParams.y;
    }

    public void setReadShow(boolean isShowRed) {
        // Binds the service again and restarts the bubble loop, then sets whether the red dot
        // counts as already seen.
        bindService();
        mHandlerMasseage.sendEmptyMessage(1);
        isRedShow = isShowRed;
    }

    public boolean getShowRead() {
        return isRedShow;
    }


    private void loadData() {
        // The flag is never reset here, so only the first call gets past this check.
        if (mLoading) {
            return;
        }
        mLoading = true;


    }

}
