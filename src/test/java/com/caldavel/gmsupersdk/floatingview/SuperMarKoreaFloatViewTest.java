/*
 * Drives SuperMarKoreaFloatView on a Robolectric MQActivity. Each view is built from a commandId
 * 1099 JSON message, and the tests check the active danmu list, how the marquee strip hides and
 * holds back, how the window is dragged and docked, the menu callbacks and the broadcast-driven
 * marquee text. Posted delays run by advancing the main looper with idleFor. The half-hide after
 * docking also needs real sleeps, because those timers follow wall-clock time. Each test keeps its
 * view in floatView so that tearDown can remove it from the window.
 */
package com.caldavel.gmsupersdk.floatingview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caldavel.gmsupersdk.R;
import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.listen.GameInforListen;
import com.supersdk.presenter.SuperHelper;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class SuperMarKoreaFloatViewTest {
    private MQActivity activity;
    /**
     * Stays null if a test fails before building the view, which is why tearDown checks it.
     */
    private SuperMarKoreaFloatView floatView;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the float view has a
        // live window to attach to.
        activity = Robolectric.buildActivity(MQActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (floatView != null) {
            floatView.removeView();
        }
    }

    /**
     * Builds the message the view parses: code 200, commandId 1099, and a data object with the
     * giftWriting text and num. The broadcast test shows num is the number of seconds the marquee
     * stays visible.
     */
    private static String msg(String giftWriting, int num) throws Exception {
        return new JSONObject().put("code", 200).put("commandId", 1099)
                .put("data", new JSONObject().put("giftWriting", giftWriting).put("num", num)).toString();
    }

    /**
     * Sends one single-pointer event whose down and event times are both now, straight into the
     * view's dispatchTouchEvent, with x and y exactly as given.
     */
    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        floatView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The drag and dock steps move the view through its WindowManager.LayoutParams, so the x there
     * is the window's position on screen.
     */
    private int windowX() {
        return ((WindowManager.LayoutParams) floatView.getLayoutParams()).x;
    }

    @Test
    public void floatPlaysDanmuHoldsItBackDragsDocksAndOpensNews() throws Exception {
        floatView = new SuperMarKoreaFloatView(activity, msg("first", 5));
        // 100 ms of looper time lets the posted attach work run before the view is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(floatView.isAttachedToWindow());
        assertEquals(Collections.singletonList("first"), floatView.getAllActiveDanmuData());
        floatView.setMsg(msg("second", 5));
        // The order of the active danmu is not asserted, so the list is sorted first.
        assertEquals(Arrays.asList("first", "second"), sorted(floatView.getAllActiveDanmuData()));

        View strip = floatView.findViewById(R.id.lin_marqueeTextView);
        // Clicking iv_marquee hides the strip and clears the danmu. A message arriving soon after
        // stays held back, and one arriving after two minutes of looper time shows the strip
        // again.
        floatView.findViewById(R.id.iv_marquee).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        assertTrue(floatView.getAllActiveDanmuData().isEmpty());
        floatView.setMsg(msg("held", 5));
        assertEquals(View.GONE, strip.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
        floatView.setMsg(msg("back", 5));
        assertEquals(View.VISIBLE, strip.getVisibility());

        // A drag moves the window; the release slides it to the nearer (left) edge.
        View panel = floatView.findViewById(R.id.super_layout_left);
        assertEquals(View.GONE, panel.getVisibility());
        int icon = floatView.findViewById(R.id.super_ico).getWidth();
        // From a down at (5, 5), a move to (quarter + 5, 105) shifts the window by (quarter, 100).
        // That leaves its x in the left half, so the release slides it to 0.
        int quarter = activity.getResources().getDisplayMetrics().widthPixels / 4;
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_MOVE, quarter + 5, 105);
        assertEquals(quarter, windowX());
        assertEquals(100, ((WindowManager.LayoutParams) floatView.getLayoutParams()).y);
        touch(MotionEvent.ACTION_UP, quarter + 5, 105);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, windowX());
        // Docks after 3 s, then hides half after 2 s more (real timers).
        for (int i = 0; i < 200 && windowX() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(-icon / 2, windowX());

        List<String> urls = new ArrayList<>();
        // The proxy records only the first argument of goKefu calls; every other interface call
        // answers null.
        floatView.setOnMenuClick((onKoreaMenuClick) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{onKoreaMenuClick.class}, (proxy, method, args) -> {
                    if (method.getName().equals("goKefu")) urls.add((String) args[0]);
                    return null;
                }));
        // The red-point click calls goKefu with "news" and also opens the left panel.
        floatView.findViewById(R.id.sdk_rel_red_point).performClick();
        assertEquals(Collections.singletonList("news"), urls);
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void tapOpensTheMenuAndOnTheRightHidesTheIconOnlyWhileItIsOpen() throws Exception {
        // Logs in through IBase and stores a role with id r9 via SuperHelper before the view is
        // built. The GameInforListen proxy answers every callback with null.
        IBase.getInstance().MQLogin();
        GameInfor role = new GameInfor();
        role.setRole_id("r9");
        SuperHelper.geApi().setData(role, (GameInforListen) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GameInforListen.class}, (proxy, method, args) -> null));
        floatView = new SuperMarKoreaFloatView(activity, msg("first", 5));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> urls = new ArrayList<>();
        floatView.setOnMenuClick((onKoreaMenuClick) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{onKoreaMenuClick.class}, (proxy, method, args) -> {
                    if (method.getName().equals("goKefu")) urls.add((String) args[0]);
                    return null;
                }));
        View panel = floatView.findViewById(R.id.super_layout_left);
        View icon = floatView.findViewById(R.id.super_ico);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A move to three quarters of the width puts the window in the right half, so the release
        // docks it at width - icon width.
        touch(MotionEvent.ACTION_MOVE, width * 3 / 4 + 5, 105);
        touch(MotionEvent.ACTION_UP, width * 3 / 4 + 5, 105);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(width - icon.getWidth(), windowX());

        // Docked on the right: a tap opens the menu and the panel, which stands in for the icon.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The tap reaches goKefu with an empty string, unlike the red point's "news".
        assertEquals(Collections.singletonList(""), urls);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // A second tap closes the panel and the icon comes back.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void marqueeBroadcastShowsHexColouredPaddedTextThenHides() throws Exception {
        // Runs in landscape because of the method's land qualifier; the strip is hidden at once so
        // that only the broadcast can show it.
        floatView = new SuperMarKoreaFloatView(activity, msg("first", 5));
        View strip = floatView.findViewById(R.id.lin_marqueeTextView);
        floatView.findViewById(R.id.iv_marquee).performClick();
        // sent is taken before the broadcast and delivered after the looper runs it, so the hide
        // time lies between sent + 3000 and delivered + 3000 ms.
        long sent = SystemClock.uptimeMillis();
        // The view's receiver takes msgData under the STR_MESSAGE_REPLY_MAR_DATA action. Its text
        // carries a font tag with an rgb() colour, and num is 3.
        activity.sendBroadcast(new Intent(SuperMarKoreaFloatView.STR_MESSAGE_REPLY_MAR_DATA)
                .putExtra("msgData", msg("<font color=\"rgb(255, 0, 16)\">Hi</font>", 3)));
        shadowOf(getMainLooper()).idle();
        long delivered = SystemClock.uptimeMillis();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // The strip and the danmu area are wide enough to be read, not the icon's width.
        int icon = floatView.findViewById(R.id.super_ico).getWidth();
        assertTrue(strip.getWidth() + " vs icon " + icon, strip.getWidth() > icon);
        assertTrue(floatView.findViewById(R.id.super_parent).getWidth() > icon);

        CharSequence text = ((TextView) floatView.findViewById(R.id.sdk_marqueeTextView)).getText();
        // Works out to (50 - 2 + 2) / 2 = 25 full-width spaces on each side of "Hi", after one
        // leading no-break space.
        String pad = "\u3000".repeat((50 - 2 + 2) / 2);
        assertEquals("\u00A0" + pad + "Hi" + pad, text.toString());
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // rgb(255, 0, 16) gives red FF, green 00 and blue 10, with full alpha in front:
        // 0xFFFF0010.
        assertEquals(0xFFFF0010, spans[0].getForegroundColor());

        // Hides num (3) seconds after the delivery, which lies between sent and delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(sent + 2990 - delivered));
        assertEquals(View.VISIBLE, strip.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(delivered + 3010 - SystemClock.uptimeMillis()));
        assertEquals(View.GONE, strip.getVisibility());
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
