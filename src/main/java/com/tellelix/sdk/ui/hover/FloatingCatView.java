/*
 * Shows a floating overlay button that is added directly to the WindowManager: a draggable cat
 * image with a menu on each side that slides open by animating its width. Taps go through
 * restoreCat and toggleAnimation to animateExpand or animateCollapse. onAnimationEnd flips
 * expanded and restarts a hide timer, and when that timer fires while the menu is closed,
 * applyState shrinks the cat to a narrow edge image on its current side. Dragging is handled
 * inside CatButton, which moves the window by raw touch coordinates and on release snaps it to the
 * nearer side through resetPosition. show adds the view to the window before calling applyState,
 * because applyState does nothing while the view isn't shown.
 */
package com.tellelix.sdk.ui.hover;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellelix.common.CountdownTimer;
import com.tellelix.common.ResourceLoader;
import com.tellelix.sdk.util.DensityUtils;

public class FloatingCatView extends FrameLayout implements Animator.AnimatorListener {

    /**
     * Latest raw screen coordinates of a touch on the cat, refreshed on every event before the
     * action is handled.
     */
    private float rawTouchX;
    private float rawTouchY;
    protected final ResourceLoader resourceLoader;
    private CatButton catView;
    /**
     * Touch position inside the cat at ACTION_DOWN; subtracting it from the raw position keeps the
     * same point of the cat under the finger while dragging.
     */
    private float touchDownX;
    private final WindowManager windowManager;
    private MidHoverMenu rightMenu;
    private final int screenHeight;
    private final int screenWidth;
    /**
     * Size unit from densityBucket; a third of it is the drag threshold, and it is also the bottom
     * offset used by position 4.
     */
    private final int densityUnit;
    /**
     * Index of the child to draw last; bringChildToFront sets it and getChildDrawingOrder reads
     * it.
     */
    private int childIndex;
    /**
     * Fully open width of a side menu, which is the end value of the expand animation.
     */
    private final int menuWidth;
    /**
     * Window width used while a menu is open; animateExpand sets it before the animation starts.
     */
    private final int windowWidth;
    /**
     * Set true when an expand animation ends; onAnimationEnd flips it, and applyState clears it.
     */
    private boolean expanded;
    /**
     * True between animation start and end, so restoreCat and toggleAnimation ignore calls
     * mid-animation.
     */
    private boolean animating;
    private float touchDownY;
    /**
     * True once a move passes the drag threshold; until then the gesture still counts as a tap.
     */
    private boolean dragged;
    /**
     * Side the cat sits on, 0 for left and 1 for right; it also picks which menu animates and is
     * passed to applyState as the edge state.
     */
    private int direction = 0;
    private final WindowManager.LayoutParams windowParams;
    private FrameLayout.LayoutParams catLayoutParams;
    private CountdownTimer hideTimer;
    private MidHoverMenu leftMenu;
    /**
     * Field initializers run after super(context), so getContext is already usable here.
     */
    private final int catSize = DensityUtils.dp2px(getContext(), 61);
    /**
     * A configured mini-games URL widens both the menu and the expanded window by 45 dp.
     */
    private final boolean hasMiniGames = !TextUtils.isEmpty(com.tellelix.api.SdkApi.getConfig().miniGamesUrl);

    /**
     * Maps screen dpi to a size unit: up to low density 36, medium 48, high 72, extra-high 96, and
     * 108 above that. Example: 320 dpi (extra-high) gives 96, so a drag starts after 32 px of
     * movement.
     */
    private int densityBucket(int dpi) {
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return 36;
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return 48;
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return 72;
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return 96;
        }
        return 108;
    }

    /**
     * Switches the cat between full size (state 5) and a narrow 23 dp edge image on the left (0)
     * or right (1). State 1 also moves the window so its right edge meets the screen edge. Every
     * applied state closes both menus and clears expanded. States 2 to 4, unknown values, and any
     * call made while the view isn't shown change nothing.
     */
    private void applyState(int state) {
        if (!isShown()) return;
        String imageFile;
        switch (state) {
            case 0:
                windowParams.width = DensityUtils.dp2px(getContext(), 23);
                catLayoutParams.width = DensityUtils.dp2px(getContext(), 23);
                imageFile = "cat_left.png";
                break;
            case 1:
                windowParams.width = DensityUtils.dp2px(getContext(), 23);
                catLayoutParams.width = DensityUtils.dp2px(getContext(), 23);
                windowParams.x = screenWidth - windowParams.width;
                imageFile = "cat_right.png";
                break;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                windowParams.width = catLayoutParams.width = catSize;
                imageFile = "cat.png";
                break;
            default:
                return;
        }
        // Menus are set to zero width directly, without an animation.
        leftMenu.setWidth(0);
        rightMenu.setWidth(0);
        expanded = false;
        catView.setLayoutParams(catLayoutParams);
        catView.setImage(imageFile);
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * Moves the window to a screen edge: 0 for left and 1 for right, which also align the cat
     * inside the frame and tell it which corner gets the red dot; 3 for top and 4 for bottom.
     * Position 2 changes nothing but still reapplies the window layout.
     */
    private void applyPosition(int pos) {
        switch (pos) {
            case 0:
                windowParams.x = 0;
                catView.setSide(0);
                catLayoutParams.gravity = Gravity.START;
                catView.setLayoutParams(catLayoutParams);
                break;
            case 1:
                windowParams.x = screenWidth - catSize;
                catView.setSide(1);
                catLayoutParams.gravity = Gravity.END;
                catView.setLayoutParams(catLayoutParams);
                break;
            case 2:
                break;
            case 3:
                windowParams.y = 0;
                break;
            case 4:
                // Keeps one size unit of the window above the bottom edge.
                windowParams.y = screenHeight - densityUnit;
                break;
        }
        windowManager.updateViewLayout(this, windowParams);
    }

    private LinearLayout.LayoutParams getRootFloateViewLayoutParams() {
        return new LinearLayout.LayoutParams(0, catSize);
    }

    /**
     * Snaps a dragged cat to the nearer side by comparing its center with the screen center.
     * Example: with a 1080 px screen and a 180 px cat at x 400, the center is 490, which is below
     * 540, so the cat goes left. It then restores full size and restarts the hide timer.
     */
    private void resetPosition() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int side = location[0] + catSize / 2 < screenWidth / 2 ? 0 : 1;
        applyPosition(side);
        direction = side;
        applyState(5);
        restartHideTimer();
    }

    /**
     * ObjectAnimator drives the width property of the menu on the direction side from menuWidth to
     * 0; this view is the listener, so onAnimationEnd then shrinks the window.
     */
    private void animateCollapse() {
        PropertyValuesHolder holderHide = PropertyValuesHolder.ofKeyframe(
                "width",
                Keyframe.ofInt(0.0f, menuWidth),
                Keyframe.ofInt(1.0f, 0));

        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(direction == 0 ? leftMenu : rightMenu, holderHide);
        animator.addListener(this);
        animator.start();
    }

    /**
     * The previous countdown is cancelled before a new one with 3000 starts, and timerListener
     * receives its events.
     */
    private void restartHideTimer() {
        cancelHideTimer();
        hideTimer = new CountdownTimer(3000, timerListener);
        hideTimer.start();
    }

    /**
     * The cat starts as a square of catSize.
     */
    private void initCat() {
        catView = new CatButton(getContext());
        catLayoutParams = new FrameLayout.LayoutParams(catSize, catSize);
        addView(catView, catLayoutParams);
    }

    private void addLeftMenu() {
        LinearLayout.LayoutParams params = getRootFloateViewLayoutParams();
        params.leftMargin = 0;
        leftMenu = MidHoverMenu.createLeftMenu(getContext(), this);
        addView(leftMenu, params);
    }

    private void addRightMenu() {
        // Menus are created with zero layout width, so they take no space until an animation
        // widens them.
        rightMenu = MidHoverMenu.createRightMenu(getContext(), this, menuWidth);
        LinearLayout.LayoutParams params = getRootFloateViewLayoutParams();
        params.rightMargin = 0;
        addView(rightMenu, params);
    }

    /**
     * The context is cast to Activity, because the screen size and density come from its display.
     * The window is anchored at the top-left corner and starts at x 0, y 80 dp, sized to the cat.
     */
    public FloatingCatView(Context context) {
        super(context);
        menuWidth = DensityUtils.dp2px(getContext(), hasMiniGames ? 275 : 230);
        windowWidth = DensityUtils.dp2px(getContext(), hasMiniGames ? 312 : 267);
        expanded = false;
        animating = false;
        setWillNotDraw(true);
        setChildrenDrawingOrderEnabled(true);
        resourceLoader = ResourceLoader.getInstance(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityUnit = densityBucket(metrics.densityDpi);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        windowParams = new WindowManager.LayoutParams();
        windowParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = 328744;
        windowParams.gravity = Gravity.START | Gravity.TOP;
        windowParams.x = 0;
        windowParams.y = DensityUtils.dp2px(context, 80);
        windowParams.width = catSize;
        windowParams.height = catSize;
        // The order of adding sets child indexes: right menu 0, cat 1, left menu 2.
        addRightMenu();
        initCat();
        addLeftMenu();
        // Goes through this view's bringChildToFront, so the cat (index 1) is drawn last, over
        // both menus.
        catView.bringToFront();
    }

    /**
     * Widens the window first so the growing menu has room, then animates the menu on the
     * direction side from 0 to menuWidth.
     */
    private void animateExpand() {
        windowParams.width = windowWidth;
        windowManager.updateViewLayout(this, windowParams);
        PropertyValuesHolder holderShow = PropertyValuesHolder.ofKeyframe(
                "width",
                Keyframe.ofInt(0.0f, 0),
                Keyframe.ofInt(1.0f, menuWidth));
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(direction == 0 ? leftMenu : rightMenu, holderShow);
        animator.addListener(this);
        animator.start();
    }

    /**
     * Example: a raw touch at 500, 900 with touch-down 40, 60 on a 2000 px tall screen places the
     * window at x 460, y 900 - 60 - 80 = 760.
     */
    private void updateDragPosition() {
        windowParams.x = (int) (rawTouchX - touchDownX);
        windowParams.y = (int) (rawTouchY - touchDownY - ((float) screenHeight) / 25.0f);
        windowManager.updateViewLayout(this, windowParams);
    }

    /**
     * Ignored mid-animation. When the menu is closed, it first refreshes both menus' items and
     * resets the cat width and image. Then it toggles, which opens a closed menu and closes an
     * open one.
     */
    protected void restoreCat() {
        if (!animating) {
            if (!expanded) {
                leftMenu.updateItem();
                rightMenu.updateItem();
                catLayoutParams.width = catSize;
                setLayoutParams(catLayoutParams);
                catView.setImage("cat.png");
            }
            toggleAnimation();
        }
    }

    // Fires when the idle timer runs out
    private final CountdownTimer.Listener timerListener = new CountdownTimer.Listener() {

        @Override
        public void onTimeUp(long time) {
            if (expanded) {
                restoreCat();
            } else {
                cancelHideTimer();
                applyState(direction);
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }
    };

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
        expanded = !expanded;
        if (!expanded) {
            windowParams.width = catSize;
            windowParams.x = direction == 0 ? 0 : screenWidth;
            windowManager.updateViewLayout(this, windowParams);
        }
        restartHideTimer();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        animating = true;
    }

    @Override
    public void bringChildToFront(View child) {
        childIndex = indexOfChild(child);
        if (childIndex != -1) {
            postInvalidate();
        }
    }

    public void hideRedDots() {
        if (catView != null) {
            catView.setRedDot(false);
        }
        if (leftMenu != null) {
            leftMenu.hideCusItemRedDot();
        }
        if (rightMenu != null) {
            rightMenu.hideCusItemRedDot();
        }
    }

    /**
     * Does nothing when no timer is running; clearing the reference lets the next restart create a
     * fresh timer.
     */
    protected synchronized void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (expanded) {
                restoreCat();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            cancelHideTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    public void removeFromWindow() {
        // The timer is cancelled before the view leaves the window.
        cancelHideTimer();
        windowManager.removeView(this);
    }

    public void show() {
        // A second call while the view is shown does nothing; addView comes before applyState
        // because applyState returns early for a view that isn't shown.
        if (!isShown()) {
            windowManager.addView(this, windowParams);
            applyState(5);
            restartHideTimer();
        }
    }

    /**
     * Shows the red dot on the cat and on the custom item of each side menu.
     */
    public void showRedDots() {
        if (catView != null) {
            catView.setRedDot(true);
        }

        if (leftMenu != null) {
            leftMenu.showCusItemRedDot();
        }

        if (rightMenu != null) {
            rightMenu.showCusItemRedDot();
        }
    }

    public void toggleAnimation() {
        if (!animating) {
            if (expanded) {
                animateCollapse();
            } else {
                animateExpand();
            }
        }
    }

    // Swaps the child brought to front with the last drawn one
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Example with 3 children and childIndex 1: i 0 draws 0, i 1 draws 2, and i 2 draws 1, so
        // the cat is drawn last. An index past the end is clamped to the last child.
        int drawIndex = i;
        if (childIndex != -1) {
            if (drawIndex == childCount - 1) {
                if (childIndex > childCount - 1) {
                    childIndex = childCount - 1;
                }
                drawIndex = childIndex;
            } else if (drawIndex == childIndex) {
                drawIndex = childCount - 1;
            }
        }
        if (childCount > drawIndex) {
            return drawIndex;
        }
        return childCount - 1;
    }

    /**
     * Returns the expanded window width, not the current one.
     */
    protected int getWmWidth() {
        return windowWidth;
    }

    /**
     * Cat image that tells taps from drags and can draw a red dot; it reads and writes the touch
     * fields of the enclosing view.
     */
    private class CatButton extends ImageView implements View.OnClickListener {

        private String imageName;
        private boolean redDotShown = false;
        /**
         * Corner for the red dot: 0 puts it at the top right, and any other value puts it at the
         * top left.
         */
        private int side = 0;
        private final Paint paint = new Paint();
        private final float radius = DensityUtils.dp2px(getContext(), 4);

        public void setSide(int side) {
            this.side = side;
        }

        public CatButton(Context context) {
            super(context);
            setImage("cat.png");
            setOnClickListener(this);
        }

        /**
         * A finished drag snaps to the nearer side; the touch-down offsets are cleared either way.
         */
        private void onTouchUp() {
            if (dragged) {
                resetPosition();
            }
            dragged = false;
            touchDownY = 0.0f;
            touchDownX = 0.0f;
        }

        private void onTouchDown(MotionEvent event) {
            touchDownX = event.getX();
            touchDownY = event.getY();
        }

        /**
         * Movement of more than a third of densityUnit on either axis starts a drag, and that
         * first move also restores full size. Later moves just follow the finger. Smaller moves
         * return without marking a drag.
         */
        private void onTouchMove(MotionEvent event) {
            if (dragged) {
                updateDragPosition();
            } else if (Math.abs(touchDownX - event.getX()) > ((double) densityUnit) / 3.0d || Math.abs(touchDownY - event.getY()) > ((double) densityUnit) / 3.0d) {
                updateDragPosition();
                applyState(5);
            } else {
                return;
            }
            dragged = true;
        }

        /**
         * Empty names are ignored and the current image stays; the name is kept so setRedDot can
         * reload it.
         */
        public synchronized void setImage(String img) {
            if (!TextUtils.isEmpty(img)) {
                imageName = img;
                super.setImageDrawable(resourceLoader.loadDrawable(img));
                invalidate();
            }
        }

        /**
         * Reloads the current image so the view redraws with or without the dot.
         */
        public void setRedDot(boolean redDot) {
            redDotShown = redDot;
            setImage(imageName);
        }

        /**
         * Draws the dot near the top corner on the side away from the screen edge. Example: with
         * height and width 180 and radius 12, side 0 centers it at x 180 - 45 + 24 = 159, y 45 -
         * 12 = 33; side 1 centers it at x 45 - 24 = 21, same y.
         */
        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (redDotShown) {
                float height = getHeight();
                paint.setColor(Color.RED);
                if (side == 0) {
                    canvas.drawCircle((getWidth() - height / 4.0f) + (2.0f * radius), (height / 4.0f) - radius, radius, paint);
                } else {
                    canvas.drawCircle((height / 4.0f) - (radius * 2.0f), (height / 4.0f) - radius, radius, paint);
                }
            }
        }

        @Override
        public void onClick(View v) {
            restoreCat();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            {
                rawTouchX = event.getRawX();
                rawTouchY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        onTouchUp();
                        break;
                }

                return super.onTouchEvent(event);
            }

        }
    }

}
