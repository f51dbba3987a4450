package com.caldavel.gmsupersdk.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caldavel.gmsupersdk.bean.DanmuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DanmuViewTest {
    private static final int WIDTH = 200;

    /** The item's left x, found through findDanmuAtPoint on the centre line of the one track. */
    private static int leftOf(DanmuView view, DanmuItem item) {
        for (int x = -2000; x <= WIDTH; x++) {
            if (view.findDanmuAtPoint(x, 15) == item) {
                return x;
            }
        }
        throw new AssertionError("item not found");
    }

    /** Runs animation frames. Robolectric plays an endlessly repeating animator only twice, so
     * start() plays it again once it has stopped (start() does nothing while it runs). */
    private static void frames(DanmuView view, boolean restart) {
        if (restart) {
            view.start();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void itemMovesPausesResumesAndCompletesAfterMaxCount() throws Exception {
        DanmuView view = new DanmuView(RuntimeEnvironment.getApplication());
        // One 30dp track (mdpi: 30 px): the item's centre line is y = 15.
        view.layout(0, 0, WIDTH, 30);
        List<DanmuItem> done = new ArrayList<>();
        view.setOnDanmuCompleteListener(done::add);
        DanmuItem item = new DanmuItem("hello");
        item.setSpeed(5); // 0.5 px per ms of wall-clock time: a pass takes at least 400 ms
        item.setMaxDisplayCount(2);
        view.addDanmu(item);
        view.start();

        int before = leftOf(view, item);
        Thread.sleep(100);
        assertTrue(leftOf(view, item) <= before - 50);

        // Paused: the item passes the left edge by the clock, but no pass is counted.
        frames(view, true);
        int counted = item.getDisplayCount();
        view.pause();
        assertFalse(view.isPlaying());
        Thread.sleep(700);
        frames(view, false);
        assertEquals(counted, item.getDisplayCount());

        // Resumed, it goes on from where the pause left it: the paused time counts no pass.
        view.resume();
        frames(view, true);
        assertEquals(counted, item.getDisplayCount());
        assertTrue(done.isEmpty());
        for (int i = 0; i < 100 && done.isEmpty(); i++) {
            Thread.sleep(50);
            frames(view, true);
        }
        assertEquals(2, item.getDisplayCount());
        assertEquals(List.of(item), done);
    }
}
