package com.caldavel.gmsupersdk.floatingview.weight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caldavel.gmsupersdk.ChatFixture;
import com.caldavel.gmsupersdk.ChatQPActivity;
import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.floatingview.utils.ScreenUtils;
import com.caldavel.standin.ChatServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewTest {
    /**
     * The log tag under which waitForLog counts the service's onMessage and onOpen lines.
     */
    private static final String TAG2 = "WebChatSocketService2";
    private final ChatFixture chat = new ChatFixture();

    @After
    public void tearDown() throws Exception {
        chat.stop();
    }

    @Test
    public void ballSignsInToChatAndShowsMessagesRedDotAndNotDisturb() throws Exception {
        chat.signIn();
        // Queues twelve messages before the ball shows. The third is an image JSON, which the
        // bubble shows as "[图片]" instead of text.
        for (int i = 1; i <= 12; i++) {
            chat.server.say("alice", i == 3 ? "{\"img\":\"a.png\"}" : "m" + i);
        }
        chat.showBall();

        // The ball sits at its default place, 48dp from the right and 167dp + 48dp from the bottom.
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) chat.ball.getLayoutParams();
        int dp48 = (int) ScreenUtils.dp2px(chat.game, 48);
        assertEquals(ScreenUtils.getScreenWidth(chat.game) - dp48, place.x);
        assertEquals(ScreenUtils.getScreenHeight(chat.game) - (int) ScreenUtils.dp2px(chat.game, 167) - dp48, place.y);

        // The first frame is a non-room sign-in with id 1000, carrying game id 1001 and the user
        // id and token from GMHelper.getInfo. The second is the room frame with id 999.
        ChatServer.Frame signIn = chat.server.nextFrame(5000);
        assertFalse(signIn.room);
        assertEquals(1000, signIn.id);
        assertEquals(1001, signIn.bean.getGameId());
        assertEquals(GMHelper.getInfo().getSuper_user_id(), String.valueOf(signIn.bean.getUserId()));
        assertEquals(GMHelper.getInfo().getToken(), signIn.bean.getToken());
        ChatServer.Frame room = chat.server.nextFrame(5000);
        assertTrue(room.room);
        assertEquals(999, room.id);
        // Waits for the first 2003 message to be handled before any looper time is spent on
        // bubbles.
        ChatFixture.waitForLog(TAG2, "onMessage: 2003", 1);

        // Only the oldest ten of the twelve are queued; the bubble shows one every 10 s, then wraps.
        FloatingMessgeView bubble = FloatingMessgeView.getInstance(chat.game);
        List<String> shown = new ArrayList<>();
        // Eleven 10-second steps show m1 to m10 in order and then wrap back to m1. m11 and m12
        // never appear, because only the oldest ten were queued.
        for (int i = 0; i < 11; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertTrue(bubble.isShow());
            shown.add(((TextView) bubble.findViewById(R.id.user_name)).getText() + ":"
                    + ((TextView) bubble.findViewById(R.id.toast_text)).getText().toString().trim());
        }
        WindowManager.LayoutParams bubblePlace = (WindowManager.LayoutParams) bubble.getLayoutParams();
        assertEquals(place.x, bubblePlace.x);
        assertEquals(place.y, bubblePlace.y);
        assertEquals(Arrays.asList("alice:m1", "alice:m2", "alice:[图片]", "alice:m4", "alice:m5", "alice:m6",
                "alice:m7", "alice:m8", "alice:m9", "alice:m10", "alice:m1"), shown);

        // 2001: the red dot shows the count of new messages.
        chat.server.say("bob", "x", "y", "z");
        ChatFixture.waitForLog(TAG2, "onMessage: 2001", 1);
        ChatFixture.idle();
        assertEquals(View.VISIBLE, chat.ball.findViewById(R.id.rel_red).getVisibility());
        assertEquals("3", ((TextView) chat.ball.findViewById(R.id.tvMsg)).getText().toString());

        // 2012 not-disturb 0 stops the bubbles; 1 starts them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(bubble.isShow());
        chat.server.setNotDisturb(0);
        ChatFixture.waitForLog(TAG2, "onMessage: 2012", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(bubble.isShow());
        chat.server.setNotDisturb(1);
        // The count is 2 because the earlier not-disturb message already logged one 2012 line.
        ChatFixture.waitForLog(TAG2, "onMessage: 2012", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(bubble.isShow());

        // A tap opens the chat and unbinds the service; a second one before the chat binds it again
        // does not unbind once more (the system throws for a connection that is not bound).
        tapBall();
        assertFalse(bubble.isShow());
        assertEquals(View.INVISIBLE, chat.ball.findViewById(R.id.rel_red).getVisibility());
        // From here on unbindService throws IllegalArgumentException, so the second tap passes
        // only if it does not unbind again. It still starts ChatQPActivity.
        shadowOf(chat.game.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        tapBall();
        assertEquals(ChatQPActivity.class.getName(), shadowOf(chat.game).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A down and an up at the same point and time make a tap with no movement, which the ball
     * treats as a click rather than a drag.
     */
    private void tapBall() {
        long now = SystemClock.uptimeMillis();
        chat.ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chat.ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
