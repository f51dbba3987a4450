/*
 * Turns an order request from a web page into a one-item SupersdkPay, fills the role and server
 * fields from the current GMInfo, and starts channel payment on the UI thread with the caller's
 * listener. A fast-click guard shared with every other FastClickUtil caller drops repeat orders
 * made within two seconds.
 */
package com.caldavel.gmsupersdk;

import android.app.Activity;
import android.util.Log;

import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.util.FastClickUtil;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.PayListen;
import com.supersdk.presenter.SuperHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面发起的下单：生成订单，交给渠道支付，结果回到 listen
 */
public class PayUtils {
    private static final String TAG = "PayUtils";

    /**
     * @param account      页面给出的游戏账号
     * @param cash         金额
     * @param index        下单页面序号（NewApi.ORDER_INDEX）
     * @param pf_overseas  海外支付渠道标识
     * @param product_name 商品名称
     * @param notify       支付结果通知地址
     */
    public static void reqOrder(Activity activity, String account, int cash, int index, String pf_overseas,
                                String product_name, String notify, final PayListen listen) {
        // 2 秒内重复下单不处理；失败回调里会清除，允许立即重试
        if (FastClickUtil.isFastClick()) {
            Log.e(TAG, "reqOrder: fast click ignored");
            return;
        }
        final SupersdkPay pay = new SupersdkPay();
        pay.setCount(1);
        // The order number joins the page index and the current millis, e.g. index 25 at time 1000
        // gives "chat_25_1000".
        pay.setGame_order_sn("chat_" + index + "_" + System.currentTimeMillis());
        // The product name serves as both the item id and the item name.
        pay.setGood_id(product_name);
        pay.setGood_name(product_name);
        pay.setMoney(cash);
        pay.setPay_time(System.currentTimeMillis() + "");
        // 备注原样透传给渠道：账号、页面序号、支付渠道与通知地址
        JSONObject remark = new JSONObject();
        // If a JSONException occurs, the remark keeps whichever keys were added before it.
        try {
            remark.put("game_account", account);
            remark.put("index", index);
            remark.put("pf_overseas", pf_overseas);
            remark.put("notify", notify);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pay.setRemark(remark.toString());
        // Each getInfo call parses the channel remark again; any missing key comes through as an
        // empty string.
        pay.setRole_id(GMHelper.getInfo().getCp_role_id());
        pay.setRole_name(GMHelper.getInfo().getRole_name());
        pay.setRole_level(GMHelper.getInfo().getRole_level());
        pay.setService_id(GMHelper.getInfo().getServer_id());
        pay.setService_name(GMHelper.getInfo().getServer_name());
        // 页面的调用来自 JS 线程，渠道支付在界面线程发起
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SuperHelper.geApi().pay(pay, listen);
            }
        });
    }
}
