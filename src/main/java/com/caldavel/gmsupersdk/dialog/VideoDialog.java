/*
 * Plays a given video URL as a rewarded ad in a full-screen dialog, driving its own MediaPlayer on
 * the VideoView's surface. The caller supplies the countdown length and download link through
 * setTimeLeft and setDownloadUrl. These belong before show(), since the surface, and with it the
 * player and timer, appears only once the dialog's window is shown. When prepared, the player
 * starts the video and the countdown, whose finish sets isComplete so the close button reports
 * through the callback. show() sets and dismiss() clears the shared dialog-open flag in Config.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.caldavel.floatutil.FloatLogLevel;
import com.caldavel.floatutil.StudyFloatUtilManager;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;

import java.lang.ref.WeakReference;

public class VideoDialog {
    /**
     * Held weakly so the dialog does not keep the Activity alive. Every use goes through get().
     */
    private WeakReference<Activity> activity;
    private Dialog dialog;
    private View view;
    private VideoView videoView;
    /** The player of the current surface; released when that surface goes. */
    private volatile MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;

    private TextView txShowTimes;
    private ImageView ivShowClose, iv_show_begin;
    private Button btnGoGM;


    private String downloadUrl;
    private String videoUrl;

    /**
     * Milliseconds. It is zero until setTimeLeft is called, then lowered on each tick.
     */
    private long timeLeftInMillis = 0;
    private boolean isComplete = false;

    OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback;

    private int currentPosition = 0;
    /**
     * Created on the constructing thread. Timer updates post their view changes here, and dismiss
     * and openBrowser clear its queue.
     */
    private Handler mHandler;

    public interface OnSuperWebAdsOnclickJsCallback {
        void onPlayAds(String call_id, String ads_type);

        void onplayAdsZp(String call_id, String ads_type);
    }

    /**
     * The context must be an Activity because it is cast. If inflation fails, the constructor
     * returns before mHandler and initViews, so no views or playback are set up.
     */
    public VideoDialog(Context context, String videoUrl) {
        Log.i("VideoDialog", "videoUrl" + videoUrl);
        activity = new WeakReference<>((Activity) context);
        this.videoUrl = videoUrl;
        dialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_CustomDialog"));
        dialog.setCancelable(true);
        // Back closes the dialog like dismiss(): the flag is cleared, the countdown and video stop.
        dialog.setOnCancelListener(d -> {
            Config.getInstance().setDialogOpen(false);
            dismiss();
        });
        Log.i("VideoDialog", "videoUrl1" + videoUrl);
        try {
            int idByName = MResource.getIdByName(context, "layout", "sdk_dialog_h5_video");
            Log.i("VideoDialog", "videoUrl113" + idByName);
            view = LayoutInflater.from(context).inflate(idByName, null);
        } catch (Exception e) {
            StudyFloatUtilManager.getInstance().pushData(FloatLogLevel.Error, e.toString());
            Log.i("VideoDialog", "videoUrl11" + e.toString());

        }
        if (view == null) {
            return;
        }
        Log.i("VideoDialog", "videoUrl12" + videoUrl);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        UIUtils.getInstance(context).register(view);
        dialog.setCanceledOnTouchOutside(false);
        mHandler = new Handler();
        // Must follow the handler's creation, because the countdown that this setup eventually
        // starts posts through mHandler.
        initViews();
    }


    private void setScreenOrientation() {
        if (activity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void initViews() {
        Log.i("VideoDialog", "videoUrl2" + videoUrl);
        videoView = view.findViewById(MResource.getIdByName(activity.get(), "id", "sdk_pay_videoView"));
        Log.i("VideoDialog", "videoUrl3" + videoUrl);
        ivShowClose = view.findViewById(MResource.getIdByName(activity.get(), "id", "iv_show_close"));
        txShowTimes = view.findViewById(MResource.getIdByName(activity.get(), "id", "tx_show_times"));
        btnGoGM = view.findViewById(MResource.getIdByName(activity.get(), "id", "btn_go_gm"));
        iv_show_begin = view.findViewById(MResource.getIdByName(activity.get(), "id", "iv_show_begin"));
        // The start image stays up until the player is prepared. The loading indicator shown next
        // is hidden on prepare, on error, or on a setup exception.
        iv_show_begin.setVisibility(View.VISIBLE);
        Config.getInstance().showLoading(activity.get());
        Log.i("Api", "url1" + videoUrl);


        // Only registers the surface callback. No player exists until the dialog is shown and the
        // surface is created.
        playVideo(videoUrl);
        Log.i("Api", "url2" + videoUrl);

        btnGoGM.setOnClickListener(v -> {
            openBrowser(activity.get(), downloadUrl);
        });
        videoView.setOnClickListener(v -> {
            openBrowser(activity.get(), downloadUrl);
        });
        ivShowClose.setOnClickListener(v -> {
            // If complete but no callback is set, the tap is ignored and the dialog stays. Before
            // completion, the tap closes without reporting.
            if (isComplete) {
                Log.i("Api", "本地onPlayAds" + isComplete + onSuperWebAdsOnclickJsCallback);
                if (onSuperWebAdsOnclickJsCallback != null) {
                    onSuperWebAdsOnclickJsCallback.onPlayAds("", "");
                    dismiss();
                }
            } else {
                Config.getInstance().hideLoading(activity.get());
                dismiss();
            }
        });
    }


    private void playVideo(String url) {
        SurfaceHolder holder = videoView.getHolder();
        // Keeps the screen awake while this surface is shown.
        holder.setKeepScreenOn(true);
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player is built off the UI thread. That thread has no Looper, so MediaPlayer
                // delivers its listener calls on the main looper, where onPrepared may change
                // views.
                new Thread(() -> {
                    try {
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        // Published before setup, so surfaceDestroyed can release it even while it
                        // is still preparing.
                        VideoDialog.this.mediaPlayer = mediaPlayer;
                        mediaPlayer.setDisplay(holder);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.setOnPreparedListener(mp -> {
                            Config.getInstance().hideLoading(activity.get());
                            iv_show_begin.setVisibility(View.INVISIBLE);
                            // Video and countdown start together, using whatever length
                            // setTimeLeft gave by this moment.
                            mp.start();
                            startCountdown();
                        });
                        mediaPlayer.setOnCompletionListener(mp -> {
                            // 播放完成处理...
                            Log.i("VideoDialog", "Video playback completed");

                        });
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            // 错误处理...
                            Log.e("VideoDialog", "播放失败 what=" + what + " extra=" + extra);
                            Config.getInstance().hideLoading(activity.get());
                            // Returning true marks the error as handled, so the completion
                            // listener is not called for it.
                            return true;
                        });
                        mediaPlayer.prepareAsync();

                    } catch (Exception e) {
                        // Reached when setDataSource or another setup call throws; only the
                        // loading indicator is hidden.
                        Log.e("VideoDialog", "播放异常", e);
                        Config.getInstance().hideLoading(activity.get());
                    }
                }).start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The surface goes with the dialog or the app: its player stops; a new surface
                // starts a new one.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        // Runs during construction while timeLeftInMillis is still 0, so it shows 0s until the
        // first tick.
        txShowTimes.setText("奖励视频观看" + timeLeftInMillis / 1000 + "s");
    }

    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // For 30000 the text counts down from 30s and onFinish follows about 30 seconds later. A
        // length of zero finishes at once.
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                VideoDialog.this.timeLeftInMillis = millisUntilFinished;
                updateCountdownText();
            }

            @Override
            public void onFinish() {
                // Posted like the tick text. Clearing mHandler's queue drops this post if it has
                // not yet run.
                mHandler.post(() -> {
                    btnGoGM.setVisibility(View.VISIBLE);
                    isComplete = true;
                    ivShowClose.setVisibility(View.VISIBLE);
                    txShowTimes.setText("奖励视频观看完毕");
                });
            }
        }.start();
    }

    private void updateCountdownText() {
        // Computed before posting, so the text shows this tick's value. For example, 9400 ms shows
        // 9s.
        int seconds = (int) (timeLeftInMillis / 1000);
        mHandler.post(() -> {
            txShowTimes.setText("奖励视频观看" + seconds + "s");
        });

    }

    /**
     * Stores the playback position, then removes every pending post on mHandler, including
     * countdown text updates still queued. downloadUrl is null unless setDownloadUrl was called;
     * then a tap does nothing.
     */
    public void openBrowser(Context context, String downloadsUrl) {
        if (downloadsUrl == null) {
            return;
        }

        if (videoView != null) {
            currentPosition = videoView.getCurrentPosition();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        Uri uri = Uri.parse(downloadsUrl);
        context.startActivity(new Intent("android.intent.action.VIEW", uri));
    }


    public void dismiss() {
        // The timer stops first so no later tick or finish posts view changes. The separate
        // mediaPlayer is released by surfaceDestroyed as the dialog's surface goes.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // The flag is cleared only when the dialog was showing. A repeat call only repeats the
        // stops above.
        if (dialog.isShowing()) {
            if (dialog != null) {
                dialog.dismiss();
                Config.getInstance().setDialogOpen(false);
            }
        }

    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * Milliseconds, read when the player prepares, so set it before show().
     */
    public void setTimeLeft(long timeLeft) {
        this.timeLeftInMillis = timeLeft;
    }

    public void setOnSuperWebAdsOnclickJsCallback(OnSuperWebAdsOnclickJsCallback callback) {
        this.onSuperWebAdsOnclickJsCallback = callback;
    }

    public void show() {
        if (!dialog.isShowing()) {
            // The flag is raised before the dialog appears, and lowered by dismiss or the back
            // key.
            Config.getInstance().setDialogOpen(true);
            dialog.show();
        }
    }
}
