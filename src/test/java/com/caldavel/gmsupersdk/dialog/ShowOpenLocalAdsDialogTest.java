/*
 * Tests ShowOpenLocalAdsDialog against a local AdsInfoServer. setUp starts the server with a sign
 * key and an ad, points the sdk.ads.api.url property at it and logs in; tearDown clears the
 * property and stops the server. One test signs with the server's key and follows the ad from
 * countdown to reward. The other signs with a different key and expects the server's msg as a
 * toast, with no video. Results arrive off the main thread, so await polls a condition while
 * idling the main looper.
 */
package com.caldavel.gmsupersdk.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.gmsupersdk.R;
import com.caldavel.standin.AdsInfoServer;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShowOpenLocalAdsDialogTest {
    private static final String VIDEO = "http://127.0.0.1:9/ad.mp4";
    private static final String VERTICAL = "http://127.0.0.1:9/ad-vertical.mp4";
    private AdsInfoServer adsServer;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        adsServer = new AdsInfoServer("s3cret", VIDEO, "http://127.0.0.1:9/get", 3);
        System.setProperty("sdk.ads.api.url", adsServer.startAndGetUrl());
        activity = Robolectric.buildActivity(MQActivity.class).setup().get();
        IBase.getInstance().MQLogin();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("sdk.ads.api.url");
        adsServer.stop();
    }

    /** Runs the main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s, failing after that. Each round idles the main looper
        // so that posted results are applied.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Keeps the buffering listener, so the test can report the buffer full. */
    static class Player extends MediaPlayer {
        OnBufferingUpdateListener buffering;

        @Override
        public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
            buffering = listener;
        }
    }

    @Test
    public void signedRequestGetsAdWhichPlaysAndRewardsAfterCountdown() throws Exception {
        final StringBuilder rewards = new StringBuilder();
        // Adds a vertical URL to the ad the server returns, so the screen's orientation decides
        // which video plays.
        adsServer.ad.put("verticalUrl", VERTICAL);
        ShowOpenLocalAdsDialog ads = new ShowOpenLocalAdsDialog(activity, "o1", "gem", "g1", "s3cret", "6", "ref");
        ads.setOnSuperWebAdsOnclickJsCallback(new ShowOpenLocalAdsDialog.OnSuperWebAdsOnclickJsCallback() {
            public void onPlayAds(String callId, String adsType) {
                rewards.append("[").append(callId).append(",").append(adsType).append("]");
            }

            public void onplayAdsZp(String callId, String adsType) {
                rewards.append("zp");
            }
        });
        ads.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView times = dialog.findViewById(R.id.tx_show_times);
        // The stand-in answers 200 only to a request signed with the shared secret.
        await(() -> "观看视频倒计时3s".equals(times.getText().toString()));
        VideoView video = dialog.findViewById(R.id.sdk_pay_videoView);
        // The screen is portrait: the vertical video plays.
        assertEquals(VERTICAL, shadowOf(video).getVideoURIString());

        Player player = new Player();
        // The test plays the player's part: onPrepared first, then a buffer report of 100 percent,
        // after which the video must be playing.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        player.buffering.onBufferingUpdate(player, 100);
        assertTrue(video.isPlaying());
        // Three seconds of looper time run the countdown out, and the close button then shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("奖励视频观看完毕", times.getText().toString());
        View close = dialog.findViewById(R.id.iv_show_close);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Closing reports the reward with empty callId and adsType, which the builder writes as
        // [,].
        assertEquals("[,]", rewards.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void badSignIsRefusedWithToastOfMsgAndNothingPlays() throws Exception {
        // "wrong" differs from the key the server was started with, so the request's sign does not
        // match.
        new ShowOpenLocalAdsDialog(activity, "o1", "gem", "g1", "wrong", "6", "ref").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("sign error", ShadowToast.getTextOfLatestToast());
        // No ad came, so the countdown label stays empty and no video URI is set.
        assertEquals("", ((TextView) dialog.findViewById(R.id.tx_show_times)).getText().toString());
        assertNull(shadowOf((VideoView) dialog.findViewById(R.id.sdk_pay_videoView)).getVideoURIString());
        // No ad came, so there is no link: a tap on the video or the button opens nothing.
        dialog.findViewById(R.id.sdk_pay_videoView).performClick();
        dialog.findViewById(R.id.btn_go_gm).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
