/*
 * Checks the floating cat window that FloatingCatView adds through the WindowManager: where it
 * starts, how taps open and close its menu, how it docks to a screen edge when idle, how drags
 * move it, and how red dots and the optional mini-games item behave. State is read from the view's
 * WindowManager.LayoutParams, from its children by index, and from the centre pixel of the cat's
 * bitmap, which tells the plain, left-docked and right-docked images apart. Timed steps run by
 * advancing the paused main looper by fixed amounts: 400 ms after a tap and 3000 ms for docking.
 */
package com.tellelix.sdk.ui.hover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tellelix.api.SdkApi;
import com.tellelix.sdk.util.DensityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingCatViewTest {

    // Centre colours of the placeholder assets
    private static final int CAT = 0xFFF08C1E;
    /**
     * Shown once the cat has docked at the left edge; CAT_RIGHT is the image for the right edge.
     */
    private static final int CAT_LEFT = 0xFF2E6BE6;
    private static final int CAT_RIGHT = 0xFF2EA84A;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // SdkApi's config is shared between tests, and the mini-games test sets this url; leaving
        // it set would widen the menu in every later test.
        SdkApi.getConfig().miniGamesUrl = null;
    }

    @Test
    public void showAddsTheCatAtTheLeft80dpDown() {
        FloatingCatView view = show();

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(view));
        assertEquals(0, params(view).x);
        assertEquals(dp(80), params(view).y);
        // 61 dp is the width of the closed, undocked window; once docked it narrows to 23 dp.
        assertEquals(dp(61), params(view).width);
        assertEquals(CAT, colourOf(cat(view)));
    }

    @Test
    public void tapExpandsTheMenuNextTapCollapsesAndTheIdleCatDocks() {
        FloatingCatView view = show();
        ImageView cat = cat(view);
        MidHoverMenu menu = leftMenu(view);

        cat.performClick();
        idle(400);
        // When open, the window is the menu width plus 37 dp: 230 + 37 = 267 here, and 275 + 37 =
        // 312 when the mini-games item is shown.
        assertEquals(dp(230), menu.getLayoutParams().width);
        assertEquals(dp(267), params(view).width);
        // With no mini-games url set, the item stays hidden, which keeps the menu at 230 dp.
        assertEquals(View.GONE, menu.miniGamesItem.getVisibility());

        cat.performClick();
        idle(400);
        assertEquals(0, menu.getLayoutParams().width);
        assertEquals(dp(61), params(view).width);
        assertEquals(CAT, colourOf(cat));

        // 3000 ms of idle time with the menu closed docks the cat at its edge.
        idle(3000);
        assertEquals(0, params(view).x);
        assertEquals(dp(23), params(view).width);
        assertEquals(CAT_LEFT, colourOf(cat));
    }

    @Test
    public void dragMovesTheWindowWithTheFingerAndReleaseTakesItToTheNearerEdge() {
        FloatingCatView view = show();
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // under a third of the density unit (48 at mdpi): not yet a drag
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 14, 14));
        assertEquals(0, params(view).x);
        assertEquals(dp(80), params(view).y);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 210));
        // x follows the finger: 110 minus the 10 px down point gives 100.
        assertEquals(100, params(view).x);
        // y is the finger's 200 px travel minus a twenty-fifth of the screen height; for a screen
        // 470 px high, that is (int) (200 - 18.8) = 181.
        assertEquals((int) (200 - screenHeight / 25.0f), params(view).y);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 110, 210));
        // Released left of the middle, the window returns to x 0 with its y kept, and shows the
        // plain cat until it docks.
        assertEquals(0, params(view).x);
        assertEquals((int) (200 - screenHeight / 25.0f), params(view).y);
        assertEquals(CAT, colourOf(cat(view)));

        // released right of the middle, once laid out there: it goes to the right edge and docks there
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, screenWidth - 20, 210));
        // Lets the move lay out before the release, so the release is judged from the new
        // position.
        idle(20);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, screenWidth - 20, 210));
        // Flush with the right edge: screen width minus the 61 dp open width.
        assertEquals(screenWidth - dp(61), params(view).x);
        idle(3000);
        // Docked on the right, only 23 dp stay on screen.
        assertEquals(screenWidth - dp(23), params(view).x);
        assertEquals(CAT_RIGHT, colourOf(cat(view)));
    }

    @Test
    public void removedWithTheMenuOpenTheCatIsLeftAloneUntilShownAgain() {
        FloatingCatView view = show();
        cat(view).performClick();
        idle(400);
        view.removeFromWindow();
        // While the view is out of the window, neither the menu closing nor docking happens, even
        // after 4000 ms.
        idle(4000);
        assertEquals(dp(230), leftMenu(view).getLayoutParams().width);

        view.show();
        idle(3000);
        // Shown again, the idle timer runs and the cat docks as usual.
        assertEquals(dp(23), params(view).width);
    }

    @Test
    public void redDotsShowAndHideOnTheCatAndTheMenuItem() {
        FloatingCatView view = show();
        MidHoverMenu menu = leftMenu(view);

        view.showRedDots();
        // The cat's dot is a red circle drawn on its canvas, not a child view, so it is checked by
        // drawing.
        assertTrue(drawsRedDot(cat(view)));
        assertEquals(View.VISIBLE, menu.cusRedDot.getVisibility());

        view.hideRedDots();
        assertFalse(drawsRedDot(cat(view)));
        assertEquals(View.GONE, menu.cusRedDot.getVisibility());
    }

    @Test
    public void miniGamesAddressWidensTheMenuAndItsItemOpensIt() {
        String url = "http://127.0.0.1/mini-games";
        SdkApi.getConfig().miniGamesUrl = url;
        FloatingCatView view = show();
        MidHoverMenu menu = leftMenu(view);

        cat(view).performClick();
        idle(400);
        // The mini-games item adds 45 dp to the open menu: 275 instead of 230.
        assertEquals(dp(275), menu.getLayoutParams().width);
        assertEquals(dp(312), params(view).width);

        menu.miniGamesItem.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        idle(400);
        // Opening the mini-games page also closes the menu.
        assertEquals(0, menu.getLayoutParams().width);
    }

    private FloatingCatView show() {
        FloatingCatView view = new FloatingCatView(activity);
        view.show();
        // Runs work that show() posted to the main looper, so params and children are in place
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private int dp(int dp) {
        return DensityUtils.dp2px(activity, dp);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static WindowManager.LayoutParams params(FloatingCatView view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    // children in the order FloatingCatView adds them: right menu, cat, left menu
    private static ImageView cat(FloatingCatView view) {
        // Index 1 is valid only while FloatingCatView keeps its children in that order.
        return (ImageView) view.getChildAt(1);
    }

    private static MidHoverMenu leftMenu(FloatingCatView view) {
        return (MidHoverMenu) view.getChildAt(2);
    }

    private static int colourOf(ImageView cat) {
        Bitmap bitmap = ((BitmapDrawable) cat.getDrawable()).getBitmap();
        // Reads the pixel at the bitmap's centre; this needs the cat's drawable to be a
        // BitmapDrawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, and meta state is 0; only the action and position
        // matter to the view.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private static boolean drawsRedDot(ImageView cat) {
        // Draws onto a 100x100 scratch bitmap; Robolectric's ShadowCanvas records each circle with
        // its paint, which is then scanned for pure red.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        cat.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        for (int i = 0; i < shadow.getCirclePaintHistoryCount(); i++) {
            if (shadow.getDrawnCircle(i).paint.getColor() == Color.RED) {
                return true;
            }
        }
        return false;
    }
}
