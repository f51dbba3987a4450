/*
 * Lets the host app supply an ad service key, start lucky-wheel ads and receive game-interface
 * status from the ad page, all through one shared instance that keeps whatever the host last set.
 */
package com.caldavel;

import android.util.Log;

/**
 * 广告插件的对接点：广告服务的密钥、幸运转盘广告的播放、把广告页的游戏状态交给游戏。
 * 由接入方设置；未设置时只记日志。
 */
public class QpSDKManager {
    private static final String TAG = "QpSDKManager";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final QpSDKManager instance = new QpSDKManager();

    private String scretKeys = "";
    private OnPlayAdsLuckyListener onPlayAdsLuckyListener;
    /**
     * Default listener that only logs; passing null to the setter replaces it, and the getter then
     * returns null.
     */
    private OnPlayGameInterfaceStatus onPlayGameInterfaceStatus = new OnPlayGameInterfaceStatus() {
        @Override
        public void onGmmeLoaded(String status) {
            Log.i(TAG, "onGmmeLoaded:" + status);
        }
    };

    /** 幸运转盘广告：callId 为订单号，adsType 为广告位 */
    public interface OnPlayAdsLuckyListener {
        void onPlayAdsLucky(String callId, String adsType);
    }

    /** 广告页传给游戏的状态 */
    public interface OnPlayGameInterfaceStatus {
        void onGmmeLoaded(String status);
    }

    private QpSDKManager() {
    }

    public static QpSDKManager getInstance() {
        return instance;
    }

    public String getScretKeys() {
        return scretKeys;
    }

    public void setScretKeys(String scretKeys) {
        this.scretKeys = scretKeys;
    }

    public void setOnPlayAdsLuckyListener(OnPlayAdsLuckyListener listener) {
        this.onPlayAdsLuckyListener = listener;
    }

    public void setOnPlayGameInterfaceStatus(OnPlayGameInterfaceStatus status) {
        this.onPlayGameInterfaceStatus = status;
    }

    public OnPlayGameInterfaceStatus getonPlayGameInterfaceStatus() {
        return onPlayGameInterfaceStatus;
    }

    /**
     * Calls the listener on the caller's thread; with no listener set, the request is logged as a
     * warning and dropped, with no retry.
     */
    public void startAdsLucky(String callId, String adsType) {
        if (onPlayAdsLuckyListener == null) {
            Log.w(TAG, "startAdsLucky: no ads player, " + callId + " " + adsType);
            return;
        }
        onPlayAdsLuckyListener.onPlayAdsLucky(callId, adsType);
    }
}
