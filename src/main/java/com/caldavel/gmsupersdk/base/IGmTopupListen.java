/*
 * GMStoreDialog calls this from the page callback, off the main thread, after queueing its own
 * close.
 */
package com.caldavel.gmsupersdk.base;

/**
 * 商城页面点击“充值”时回调，由游戏打开自己的充值
 */
public interface IGmTopupListen {
    void onTopupClick();
}
