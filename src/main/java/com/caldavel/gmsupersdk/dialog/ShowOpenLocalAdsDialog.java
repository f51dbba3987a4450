/*
 * Shows a full-screen rewarded-video dialog whose ad comes from the ads server. The constructor
 * inflates the layout and calls set_context, which binds the views and sends the signed info
 * request in initAdsVideo. A successful response sets downloadUrl, the countdown length and the
 * video URL for the current orientation, then playvideo loads that URL into the VideoView.
 * Playback and startCountdown begin only once buffering reports 100 percent. The timer's finish
 * sets isComplete, which decides whether the close button reports a watched ad through the
 * callback or just closes. Taps on the video or the action button open downloadUrl in a browser.
 */
package com.caldavel.gmsupersdk.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.caldavel.base.HttpFactory;
import com.caldavel.base.JsonFactory;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.constant.NewApi;
import com.caldavel.gmsupersdk.util.MResource;
import com.caldavel.gmsupersdk.util.adaptation.UIUtils;
import com.caldavel.utils.MD5Util;
import com.supersdk.presenter.SuperHelper;

import okhttp3.Request;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowOpenLocalAdsDialog {
    private Activity activity;
    private Dialog dialog;
    private View view;
    private boolean isComplete = false;
    /**
     * Whole milliseconds. It is zero until the response arrives, then the server seconds times
     * 1000, then the remaining time after each tick.
     */
    private long timeLeftInMillis = 0;

    private VideoView videoViewsdk_pay;
    private CountDownTimer countDownTimer;
    private TextView tx_show_times;
    private ImageView iv_show_close, iv_show_begin;
    private Button btn_go_gm;
    /**
     * goodid, goodName, ScretKeys, pay_money, orderid and remarks are set by the constructor.
     * downloadUrl and urls come from the server response. ScretKeys is the secret appended when
     * signing the request.
     */
    private String goodid, goodName, ScretKeys, pay_money, orderid, remarks, url, downloadUrl, urls, referer, times;

    protected static final int EVENT_USER_INFO = 2220;
    /**
     * Built without a Looper argument, so it posts to the thread that constructs the dialog. The
     * Runnables posted in initAdsVideo and playvideo run there, on the thread that owns the views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case EVENT_USER_INFO:

                    break;

                default:
                    break;
            }
        }
    };

    OnSuperWebAdsOnclickJsCallback onSuperWebAdsOnclickJsCallback;

    /**
     * Implemented by the caller. Here only onPlayAds is invoked, with two empty strings, after a
     * completed watch.
     */
    public interface OnSuperWebAdsOnclickJsCallback {
        void onPlayAds(String call_id, String ads_type);

        void onplayAdsZp(String call_id, String ads_type);
    }

    /**
     * The context must be an Activity because it is cast at once. The referer argument is stored
     * in remarks. If inflation fails, the constructor returns before set_context, so no views are
     * bound and no ad is requested.
     */
    public ShowOpenLocalAdsDialog(Context context, String order_id, String good_name, String goodid, String ScretKeys, String pay_money, String referer) {
        activity = (Activity) context;

        dialog = new Dialog(context, MResource.getIdByName(context, "style", "gm_CustomDialog"));
        dialog.setCancelable(true);
        // Back closes the dialog through dismiss(), so the countdown and the video stop too.
        dialog.setOnCancelListener(d -> dismiss());
        try {
            view = LayoutInflater.from(context).inflate(MResource.getIdByName(context, "layout", "sdk_dialog_h5_video"), null);
        } catch (Exception e) {
        }

        if (view == null) {
            return;
        }
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width and height, centred, so the video layout fills the window.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.setGravity(Gravity.CENTER);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        UIUtils.getInstance(context).register(view);

        this.goodid = goodid;
        this.goodName = good_name;
        this.ScretKeys = ScretKeys;
        this.pay_money = pay_money;
        this.remarks = referer;
        this.orderid = order_id;
        // Must come after the fields above are set, because it starts initAdsVideo, whose request
        // signature uses ScretKeys.
        set_context();
    }

    private void playvideo(String url) {
        Uri uri = Uri.parse(url);
        videoViewsdk_pay.setVideoURI(uri);
        Log.i("Api", "2222");
        videoViewsdk_pay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                System.out.println("视频播放完成！");
            }
        });
        // Returning false leaves the error to VideoView's own handling; this listener only hides
        // the loading indicator.
        videoViewsdk_pay.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Config.getInstance().hideLoading(activity);
                return false;
            }
        });
        videoViewsdk_pay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                Log.i("Api", "222342");
                // Held paused right after preparing, so neither playback nor the timer begins
                // before buffering completes. The start image is hidden on mHandler's thread.
                videoViewsdk_pay.pause();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        iv_show_begin.setVisibility(View.INVISIBLE);
                    }
                });

                Config.getInstance().hideLoading(activity);
                // start playback and the countdown only once the video is fully buffered
                mediaPlayer.setOnBufferingUpdateListener((player, percent) -> {
                    if (percent >= 100) {
                        // Buffering updates repeat, so this guard keeps a further 100 percent
                        // report from restarting the timer while the video plays.
                        if (!videoViewsdk_pay.isPlaying() == true) {
                            videoViewsdk_pay.start();
                            startCountdown();
                        }
                    }
                });
            }
        });
    }


    /**
     * Counts down from timeLeftInMillis, which is the server "time" in seconds times 1000, ticking
     * once per second. Only onFinish sets isComplete, which is what lets the close button report a
     * watched ad. Any earlier timer is cancelled (as when a buffering update restarts the ended
     * video), so dismiss() can always stop the one that runs.
     */
    private void startCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ticks about once a second. For example, 15000 ms ticks near 15000, 14000 and so on, then
        // finishes after roughly 15 seconds. A length of zero finishes at once, so the ad counts
        // as watched immediately.
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // updateCountdownText reads this stored value. A restart through the buffering
                // listener counts down from the last stored value, not from the server's time.
                ShowOpenLocalAdsDialog.this.timeLeftInMillis = millisUntilFinished;
                updateCountdownText();
            }

            @Override
            public void onFinish() {
                btn_go_gm.setVisibility(View.VISIBLE);
                isComplete = true;
                iv_show_close.setVisibility(View.VISIBLE);
                tx_show_times.setText("奖励视频观看完毕");
            }
        }.start();
    }

    private void updateCountdownText() {
        // Integer division floors, so 14600 ms shows 14s.
        int seconds = (int) (timeLeftInMillis / 1000);
        tx_show_times.setText("奖励视频观看" + seconds + "s");

    }

    public void set_context() {
        videoViewsdk_pay = view.findViewById(MResource.getIdByName(activity, "id", "sdk_pay_videoView"));
        iv_show_close = view.findViewById(MResource.getIdByName(activity, "id", "iv_show_close"));
        tx_show_times = view.findViewById(MResource.getIdByName(activity, "id", "tx_show_times"));
        btn_go_gm = view.findViewById(MResource.getIdByName(activity, "id", "btn_go_gm"));
        iv_show_begin = view.findViewById(MResource.getIdByName(activity, "id", "iv_show_begin"));
        iv_show_begin.setVisibility(View.VISIBLE);
        // Sends the ad request. The views that its response updates are bound just above, so this
        // call must stay after the findViewById lines.
        initAdsVideo();

        btn_go_gm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(activity, downloadUrl);
            }
        });
        videoViewsdk_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser(activity, downloadUrl);
            }
        });

        iv_show_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the timer has finished but no callback is set, the tap does nothing and the
                // dialog stays open. Before the finish, the tap closes the dialog without
                // reporting.
                if (isComplete) {
                    if (onSuperWebAdsOnclickJsCallback != null) {
                        onSuperWebAdsOnclickJsCallback.onPlayAds("", "");
                        dismiss();
                    }
                } else {
                    Config.getInstance().hideLoading(activity);
                    dismiss();
                }
            }
        });
    }

    /**
     * downloadUrl stays null until a successful server response sets it; until then a tap opens
     * nothing.
     */
    public void openBrowser(Context context, String downloadsUrl) {
        if (downloadsUrl == null) {
            return;
        }
        Uri uri = Uri.parse(downloadsUrl);
        // A generic VIEW intent. startActivity throws ActivityNotFoundException when no app
        // handles the URI.
        context.startActivity(new Intent("android.intent.action.VIEW", uri));
    }

    public void show() {
        // A second call while the dialog is visible does nothing.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private String mapData(Map<String, Object> params) {
        // TreeMap orders keys in String order, so the result does not depend on insertion order.
        // For example, {b=2, a=1} gives "a=1&b=2&" with the trailing ampersand kept, and a null
        // value appears as "null".
        Map sorted = new TreeMap(params);
        StringBuilder builder = new StringBuilder();

        for (Object o : sorted.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Leaves out a "sign" key, so the signature never covers itself.
            if (!"sign".equals(entry.getKey())) {
                builder.append((String) entry.getKey());
                builder.append("=");
                builder.append(entry.getValue());
                builder.append("&");
            }
        }
        return builder.toString();
    }

    public void initAdsVideo() {
        String updateUrl = NewApi.adsApiUrl() + "/iosFile/getInfo";
        Log.i("Api", "url:" + NewApi.adsApiUrl() + "korea-appList/getUrl?gameId=");
        // The remark must parse as JSON. Otherwise the RuntimeException escapes through
        // set_context and out of the constructor.
        String data = SuperHelper.geApi().getGameHandle().getRemark();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        Map<String, Object> map = new TreeMap<>();
        // optString yields an empty string when super_user_id is absent.
        map.put("openId", jsonObject.optString("super_user_id"));
        map.put("deviceId", "deviceId");
        map.put("nowTime", System.currentTimeMillis() + "");
        map.put("osType", "1");
        map.put("modelName", "android");
        map.put("packageName", SuperHelper.geApi().getPackageName());
        map.put("devTools", "ads");
        map.put("chanleNo", SuperHelper.geApi().getPlatform());
        map.put("versionCode", "1.1.1");
        map.put("gameId", SuperHelper.geApi().getGame_id());
        // sign = MD5 of the sorted "key=value&" pairs followed by the secret key
        map.put("sign", MD5Util.MD5Encode(mapData(map) + ScretKeys));

        // The posted body is the whole map, sign included, serialized to JSON.
        String jSonStr = JsonFactory.getInstance().toJson(map);
        HttpFactory.postDataAsync(updateUrl, jSonStr, new HttpFactory.ResultCallback<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Api", "string:" + response);
                try {
                    JSONObject object = new JSONObject(response);
                    // A non-200 code shows the server's msg and stops. No URL or timer is set and
                    // showLoadFailed is not called, so the close button is not made visible.
                    if (object.getInt("code") != 200) {
                        Toast.makeText(activity, object.getString("msg"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.i("Api", "urls：" + timeLeftInMillis);
                    // Each field is read from a fresh parse of the response. A missing data object
                    // or key throws JSONException, which the catch turns into showLoadFailed.
                    downloadUrl = new JSONObject(response).getJSONObject("data").getString("downloadUrl");
                    Log.i("Api", "urls2：" + timeLeftInMillis);
                    String timeSeconds = new JSONObject(response).getJSONObject("data").getString("time");

                    // "time" is whole seconds; for example, "15" becomes 15000 ms below. A
                    // non-integer value throws, the catch tells the player, and no video is played.
                    timeLeftInMillis = Integer.parseInt(timeSeconds);

                    Log.i("Api", "urls3：" + timeLeftInMillis);

                    // Computed as a long, so no int seconds value can overflow here.
                    timeLeftInMillis = timeLeftInMillis * 1000;

                    Log.i("Api", "urls3：" + timeLeftInMillis);
                    Log.i("Api", "urls：" + timeLeftInMillis);
                    // Portrait picks verticalUrl. Landscape, or any other orientation value, uses
                    // url trimmed of surrounding whitespace.
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        urls = new JSONObject(response).getJSONObject("data").getString("verticalUrl");
                    } else {
                        urls = new JSONObject(response).getJSONObject("data").getString("url").trim();
                    }

                    Log.i("Api", "urls" + urls);
                    // Views and the VideoView are touched only inside this Runnable, on mHandler's
                    // thread. The loading indicator shown here is hidden when the video prepares
                    // or fails.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Config.getInstance().showLoading(activity);
                            tx_show_times.setText("观看视频倒计时" + timeLeftInMillis / 1000 + "s");
                            playvideo(urls);
                        }
                    });
                } catch (Exception e) {
                    showLoadFailed();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                showLoadFailed();
            }
        });

    }

    /** No ad came: the player is told, and the close button lets them leave. */
    private void showLoadFailed() {
        Toast.makeText(activity, "广告加载失败", Toast.LENGTH_SHORT).show();
        iv_show_close.setVisibility(View.VISIBLE);
    }

    public void dismiss() {


        // Does nothing when dialog is null. Otherwise the timer is cancelled first, so no onTick
        // or onFinish updates views after closing.
        if (dialog != null) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (videoViewsdk_pay != null) {
                videoViewsdk_pay.stopPlayback();
            }
            dialog.dismiss();
        }
    }

    public void setOnSuperWebAdsOnclickJsCallback(OnSuperWebAdsOnclickJsCallback callback) {
        this.onSuperWebAdsOnclickJsCallback = callback;
    }


    public void onDestroy() {
    }
}
