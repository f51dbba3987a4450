/*
 * Bridges the game's channel-neutral calls to SuperHelper. init obtains the helper, reports
 * success and registers a shared logout listener. Login, pay and logout are forwarded to the
 * helper, and its listener callbacks are turned into MidResult values passed to the matching api
 * handler. Activity lifecycle calls are relayed whenever a helper exists. One midResult instance
 * is mutated and handed out by every callback, so a handler that keeps the reference sees later
 * results overwrite it. Login data is cached in loginmap, which onEvent and onLogout clear. Before
 * init, superHelper is null and every forwarding call does nothing.
 */
package com.tellelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.tellelix.common.IMidLifeCycle;
import com.tellelix.common.MidBaseChannelApi;
import com.tellelix.entity.MidEventParams;
import com.tellelix.entity.MidPayParams;
import com.tellelix.entity.result.MidOrderResult;
import com.tellelix.entity.result.MidResult;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.GameInforListen;
import com.supersdk.common.listen.LoginListen;
import com.supersdk.common.listen.LogoutGameListen;
import com.supersdk.common.listen.LogoutListen;
import com.supersdk.common.listen.PayListen;
import com.supersdk.presenter.SuperHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MidChannelApi extends MidBaseChannelApi implements IMidLifeCycle {
    /**
     * Reused by every result path: each callback sets ret (0 for success, -1 for failure) and msg,
     * then passes this same object to a handler.
     */
    MidResult midResult = new MidResult();

    /**
     * Taken from the context given to init; the cast means init needs an Activity, otherwise it
     * throws ClassCastException.
     */
    private Activity mActivity;

    SuperHelper superHelper;
    /**
     * Cached login payload with super_user_id and token. While it is non-null, onLogin replays it
     * without asking the helper. It is cleared on logout success, onLogout and onEvent.
     */
    JSONObject loginmap = null;

    /**
     * Registered with the helper in init and also passed to logout. A logout success clears the
     * login cache before reporting ret 0. Both failure callbacks report -1 and leave the cache
     * untouched.
     */
    LogoutListen logoutListen = new LogoutListen() {
        @Override
        public void logout_success(String s) {
            loginmap = null;
            midResult.ret = 0;
            midResult.msg = "onLogoutSucess";
            getLogoutApiHandler().onResult(midResult);
        }

        @Override
        public void logout_defeat(String s) {
            midResult.ret = -1;
            midResult.msg = "onLogoutFailed";
            getLogoutApiHandler().onResult(midResult);
        }

        @Override
        public void defeat(String s) {
            midResult.ret = -1;
            midResult.msg = "onLogoutFailed";
            getLogoutApiHandler().onResult(midResult);
        }
    };

    /**
     * Creates the helper with the activity's intent extras, initialises GMHelper, then reports ret
     * 0 to the init handler whether or not geApi returned a helper. The logout listener is
     * registered last.
     */
    @Override
    public void init(Context context) {
        mActivity = (Activity) context;
        setLifeCycle(this);

        // geApi may return null; every later use of superHelper checks for that.
        superHelper = SuperHelper.geApi();
        if (superHelper != null) {
            superHelper.activity_creat(mActivity, mActivity.getIntent().getExtras());
        }

        GMHelper.init(this.mActivity);

        midResult.ret = 0;
        midResult.msg = "init suss";
        getInitApiHandler().onResult(midResult);

        if (superHelper != null) {
            superHelper.register_logoutListen(logoutListen);
        }
    }

    public MidChannelApi() {
    }

    @Override
    public void onLogin() {

        // Replays the cached login, so a second onLogin with no event or logout in between returns
        // the same super_user_id and token at once.
        if (loginmap != null) {
            loginCallback(loginmap);
            return;
        }
        if (superHelper != null) {
            superHelper.login(new LoginListen() {
                @Override
                public void login_success(String s) {
                    try {
                        // Expects string fields super_user_id and token. A missing field throws
                        // JSONException, which is only printed, so the login handler receives no
                        // result. The login failure callbacks below hand ret -1 to the handler.
                        JSONObject jsonObject = new JSONObject(s);
                        String super_user_id = jsonObject.getString("super_user_id");
                        String token = jsonObject.getString("token");
                        JSONObject map = new JSONObject();
                        map.put("super_user_id", super_user_id);
                        map.put("token", token);
                        // The cache is stored before the callback, so a login handler that calls
                        // onLogin again already gets the replay path.
                        loginmap = map;
                        dumpD("map: super_user_id=" + super_user_id);
                        loginCallback(map);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void login_defeat(String s) {
                    dumpD("login_defeat: " + s);
                    midResult.ret = -1;
                    midResult.msg = "onLoginCancelled";
                    getLoginApiHandler().onResult(midResult);
                }

                @Override
                public void defeat(String s) {
                    dumpD("defeat: " + s);
                    midResult.ret = -1;
                    midResult.msg = "onLoginCancelled";
                    getLoginApiHandler().onResult(midResult);
                }
            });
        }
    }

    /**
     * Reports success with msg set to the JSON text of the map, e.g.
     * {"super_user_id":"42","token":"abc"}. optString returns an empty string for a missing key,
     * so the log line never throws.
     */
    public void loginCallback(JSONObject jsonObject) {

        dumpD("super_user_id: " + jsonObject.optString("super_user_id"));
        midResult.ret = 0;
        midResult.msg = jsonObject.toString();
        getLoginApiHandler().onResult(midResult);
    }

    /**
     * Params from the most recent onEvent, kept so onPay can reuse the role id the game last
     * reported.
     */
    MidEventParams mparams;

    /**
     * Builds a SupersdkPay from the order. Count is fixed at 1, and the order id is used both as
     * the game order number and as the remark. The price is cast to float. Numeric fields become
     * strings by concatenation, e.g. roleLevel 30 becomes "30". The pay time is the current epoch
     * milliseconds as text. Without a helper, the pay handler receives no result.
     */
    @Override
    public void onPay(MidOrderResult payResult) {
        MidPayParams payParams = payResult.payParams;

        SupersdkPay pay = new SupersdkPay();
        pay.setCount(1);                      // 数量
        pay.setGame_order_sn(payResult.orderId);   // 研发游戏订单
        pay.setGood_id(payParams.productId);                 // 商品id
        pay.setGood_name(payParams.productName);            // 商品名称
        pay.setMoney((float) (payParams.price));                    // 商品价格
        pay.setPay_time("" + System.currentTimeMillis());               // 时间戳
        pay.setRemark(payResult.orderId);                    // 随便填 备注
        // The role id comes from the last onEvent params; before any onEvent, from the pay params.
        pay.setRole_id(mparams != null ? mparams.roleId : payParams.roleId);
        pay.setRole_name(payParams.roleName);
        pay.setRole_level("" + payParams.roleLevel);                   // 等级
        pay.setService_id("" + payParams.serverId);                 //区服id
        pay.setService_name(payParams.serverName);               //区服名称

        if (superHelper != null) {
            superHelper.pay(pay, new PayListen() {
                @Override
                public void pay_success(String s) {
                    midResult.ret = 0;
                    midResult.msg = "Sucess";
                    getPayApiHandler().onResult(midResult);
                }

                @Override
                public void pay_defeat(String s) {
                    midResult.ret = -1;
                    midResult.msg = "FAIL";
                    getPayApiHandler().onResult(midResult);
                }

                @Override
                public void defeat(String s) {
                    midResult.ret = -1;
                    midResult.msg = "FAIL";
                    getPayApiHandler().onResult(midResult);
                }
            });
        }
    }

    /**
     * Reports role data to the helper and clears the login cache, so the next onLogin asks the
     * helper again. Experience is filled from roleLevel and money is fixed at "0". The type checks
     * are separate ifs; since the values differ, at most one matches, and any type outside 0, 1
     * and 2 leaves the role type unset.
     */
    @Override
    public void onEvent(MidEventParams params) {
        loginmap = null;
        mparams = params;
        GameInfor gameInfor = new GameInfor();

        gameInfor.setService_name(params.serverName);  // 区服名称
        gameInfor.setService_id("" + params.serverId);    // 区服ID
        gameInfor.setRole_id(params.roleId);               // 角色ID
        gameInfor.setRole_name(params.roleName);           // 角色名称
        gameInfor.setRole_level("" + mparams.roleLevel);   //  等级
        gameInfor.setDescribe("");                            // 描述
        gameInfor.setMoney("0");                              // 元宝
        gameInfor.setExperience("" + params.roleLevel);                           // 经验
        gameInfor.setVip("" + params.roleVipLevel);                                 // vip等级
        gameInfor.setPartyName("");                           //公会名称
        gameInfor.setRole_time("" + System.currentTimeMillis());                      //时间戳
        // event types: 1 = enter server, 2 = level up, 0 = create role
        if (params.type == 1)
            gameInfor.setRole_type("enterserver");
        if (params.type == 2)
            gameInfor.setRole_type("levelup");
        if (params.type == 0)
            gameInfor.setRole_type("createrole");

        dumpD(gameInfor.toString());
        if (superHelper != null) {
            // These callbacks only log; no api handler is told the outcome of setData.
            superHelper.setData(gameInfor, new GameInforListen() {
                @Override
                public void game_info_success(String s) {
                    dumpD("game_info_success: " + s);
                }

                @Override
                public void game_info_defeat(String s) {
                    dumpD("game_info_defeat: " + s);
                }

                @Override
                public void defeat(String s) {
                    dumpD("defeat: " + s);
                }
            });
        }
    }

    /**
     * The cache is cleared before the helper answers, so even after a failed logout the next
     * onLogin goes to the helper.
     */
    @Override
    public void onLogout() {
        loginmap = null;
        if (superHelper != null) {
            superHelper.logout(logoutListen);
        }
    }

    /**
     * The helper's end-game prompt decides the exit. On confirm, this class's empty finish runs
     * and then System.exit(0) ends the process. On cancel, nothing happens and the game keeps
     * running. Without a helper, onExit does nothing.
     */
    @Override
    public void onExit() {

        if (superHelper != null) {
            superHelper.EndGame(new LogoutGameListen() {
                @Override
                public void confirm() {
                    finish();
                    System.exit(0);
                }

                @Override
                public void cancel() {

                }
            });
        }
    }

    /**
     * Left empty because the helper's activity_creat call is made in init.
     */
    @Override
    public void onCreate(Context context, Bundle savedInstanceState) {
    }

    /**
     * Like the other relays below, this forwards only while superHelper is non-null, so calls made
     * before init, or after geApi returned null, are dropped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (superHelper != null)
            superHelper.activity_configurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        if (superHelper != null)
            superHelper.activity_resume();
    }

    @Override
    public void onPause() {
        if (superHelper != null)
            superHelper.activity_pause();
    }

    @Override
    public void onDestroy() {
        if (superHelper != null)
            superHelper.activity_destroy();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onStart() {
        if (superHelper != null)
            superHelper.activity_start();
    }

    @Override
    public void onStop() {
        if (superHelper != null)
            superHelper.activity_stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    public void onRestart() {
        if (superHelper != null)
            superHelper.activity_restart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (superHelper != null)
            superHelper.activity_newIntent(intent);
    }

    @Override
    public void finish() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (superHelper != null) {
            superHelper.activity_Result(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (superHelper != null)
            superHelper.activity_save_instance_state(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (superHelper != null)
            superHelper.activity_restore_instance_state(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (superHelper != null)
            superHelper.activity_RequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Debug-level log under the tag "qipa-action", used to trace login, event and game-info
     * callbacks.
     */
    void dumpD(String msg) {
        Log.d("qipa-action", msg);
    }

}
