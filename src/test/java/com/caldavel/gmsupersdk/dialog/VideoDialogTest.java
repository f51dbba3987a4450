/*
 * Tests VideoDialog on a plain Activity. ShadowMediaPlayer is given a 10-second media entry for
 * the video URL, so the player can prepare without a network. The first test follows setTimeLeft
 * through the countdown to the close button and the reward. The second replaces the surface to
 * check that the first player reaches END, and that back dismisses the dialog and stops the
 * countdown. Surface callbacks are fired by hand from the fake holder, and the tests poll while
 * idling the main looper because the player prepares on another thread.
 */
package com.caldavel.gmsupersdk.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.constant.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoDialogTest {
    private static final String VIDEO = "http://127.0.0.1:9/v.mp4";

    @Test
    public void countsDownFromSetTimeThenCloseRewardsAndClearsDialogFlag() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MediaInfo(10000, 0): a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        final StringBuilder rewards = new StringBuilder();
        VideoDialog video = new VideoDialog(activity, VIDEO);
        video.setOnSuperWebAdsOnclickJsCallback(new VideoDialog.OnSuperWebAdsOnclickJsCallback() {
            public void onPlayAds(String callId, String adsType) {
                rewards.append("[").append(callId).append(",").append(adsType).append("]");
            }

            public void onplayAdsZp(String callId, String adsType) {
                rewards.append("zp");
            }
        });
        // 2500 ms left; once playback starts the label reads 2s, so 2500 / 1000 shows as whole
        // seconds rounded down.
        video.setTimeLeft(2500);
        video.show();
        // show sets Config's dialog-open flag; closing clears it again.
        assertTrue(Config.getInstance().isDialogOpen());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Full screen, as the dialog's code sets it.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
        final TextView times = dialog.findViewById(R.id.tx_show_times);
        // Built during construction, before setTimeLeft.
        assertEquals("奖励视频观看0s", times.getText().toString());

        // The surface comes up; the player prepares on its own thread and reports on the main looper.
        VideoView view = dialog.findViewById(R.id.sdk_pay_videoView);
        SurfaceHolder holder = view.getHolder();
        // Each callback on the fake holder is told the surface exists, which is what starts the
        // player.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 s, until the label leaves its 0s text.
        while ("奖励视频观看0s".equals(times.getText().toString())) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("奖励视频观看2s", times.getText().toString());
        View close = dialog.findViewById(R.id.iv_show_close);
        // The close button stays hidden while time remains.
        assertEquals(View.GONE, close.getVisibility());
        // Three seconds cover the 2.5 s left, so the countdown ends and the close button shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("奖励视频观看完毕", times.getText().toString());
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        assertEquals("[,]", rewards.toString());
        assertFalse(dialog.isShowing());
        assertFalse(Config.getInstance().isDialogOpen());
    }

    @Test
    public void lostSurfaceReleasesItsPlayerAndBackStopsTheCountdown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // The create listener records each player's shadow in creation order. The list is
        // copy-on-write because players are prepared on another thread.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        VideoDialog video = new VideoDialog(activity, VIDEO);
        video.setTimeLeft(2500);
        video.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView times = dialog.findViewById(R.id.tx_show_times);
        VideoView view = dialog.findViewById(R.id.sdk_pay_videoView);
        // No download link was set: a tap opens nothing.
        view.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The app goes to the background and comes back: one player at a time plays.
        for (int surface = 1; surface <= 2; surface++) {
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                if (surface == 2) callback.surfaceDestroyed(view.getHolder());
                callback.surfaceCreated(view.getHolder());
            }
            long end = System.currentTimeMillis() + 10000;
            while (players.size() < surface || players.get(surface - 1).getState() != ShadowMediaPlayer.State.STARTED) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The first player reached END once its surface went away.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Config.getInstance().isDialogOpen());
        // After back, three more seconds leave the label at 2s, so the countdown stopped with the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("奖励视频观看2s", times.getText().toString());
    }
}
