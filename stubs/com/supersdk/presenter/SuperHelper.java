/*
 * Stand-in for the channel SDK's entry point (the channel's sign-in and billing services are not
 * here). Sign-in signs the device's own user in at once, with a new token each time; billing always
 * answers unpaid; the game and channel ids are the application's meta-data SUPER_GAME_ID and
 * SUPER_PLATFORM. Each activity_* call is logged under the tag "SuperHelper".
 */
package com.supersdk.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.supersdk.common.bean.GameInfor;
import com.supersdk.common.bean.SupersdkPay;
import com.supersdk.common.listen.CanEnterListen;
import com.supersdk.common.listen.GameInforListen;
import com.supersdk.common.listen.LoginListen;
import com.supersdk.common.listen.LogoutGameListen;
import com.supersdk.common.listen.LogoutListen;
import com.supersdk.common.listen.PayListen;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

public class SuperHelper {
    private static final String TAG = "SuperHelper";
    /** The helper that geApi hands out; a test in this package may put its own in its place. */
    static SuperHelper api = new SuperHelper();

    private Activity activity;
    private LogoutListen logoutListen;
    private String userId;
    private String token;
    private GameInfor role;
    private final GameHandle gameHandle = new GameHandle();

    public static SuperHelper geApi() {
        return api;
    }

    public void activity_creat(Activity activity, Bundle extras) {
        this.activity = activity;
        Log.d(TAG, "activity_creat");
    }

    public void activity_start() { Log.d(TAG, "activity_start"); }

    public void activity_stop() { Log.d(TAG, "activity_stop"); }

    public void activity_pause() { Log.d(TAG, "activity_pause"); }

    public void activity_resume() { Log.d(TAG, "activity_resume"); }

    public void activity_restart() { Log.d(TAG, "activity_restart"); }

    public void activity_destroy() { Log.d(TAG, "activity_destroy"); }

    public void activity_newIntent(Intent intent) { Log.d(TAG, "activity_newIntent"); }

    public void activity_Result(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity_Result " + requestCode + " " + resultCode);
    }

    public void activity_save_instance_state(Bundle outState) { Log.d(TAG, "activity_save_instance_state"); }

    public void activity_restore_instance_state(Bundle savedInstanceState) {
        Log.d(TAG, "activity_restore_instance_state");
    }

    public void activity_configurationChanged(Configuration newConfig) {
        Log.d(TAG, "activity_configurationChanged");
    }

    public void activity_RequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "activity_RequestPermissionsResult " + requestCode);
    }

    public void register_logoutListen(LogoutListen logoutListen) {
        this.logoutListen = logoutListen;
    }

    /** Signs in this device's user, whose id is made once and kept in the app's preferences. */
    public void login(LoginListen listen) {
        SharedPreferences sp = activity.getSharedPreferences("super_sdk_user", Context.MODE_PRIVATE);
        userId = sp.getString("super_user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000 + new Random().nextInt(900000));
            sp.edit().putString("super_user_id", userId).apply();
        }
        token = UUID.randomUUID().toString().replace("-", "");
        JSONObject json = new JSONObject();
        try {
            json.put("super_user_id", userId);
            json.put("token", token);
        } catch (JSONException e) {
            listen.defeat(e.getMessage());
            return;
        }
        listen.login_success(json.toString());
    }

    public void logout(LogoutListen listen) {
        if (userId == null) {
            listen.logout_defeat("{\"msg\":\"not signed in\"}");
            return;
        }
        userId = null;
        token = null;
        role = null;
        listen.logout_success("{\"msg\":\"logout\"}");
    }

    /** No billing service is here: every order is answered unpaid. */
    public void pay(SupersdkPay pay, PayListen listen) {
        JSONObject json = new JSONObject();
        try {
            json.put("game_order_sn", pay.getGame_order_sn());
            json.put("good_id", pay.getGood_id());
            json.put("money", pay.getMoney());
            json.put("msg", "unpaid");
        } catch (JSONException e) {
            listen.defeat(e.getMessage());
            return;
        }
        listen.pay_defeat(json.toString());
    }

    public void setData(GameInfor gameInfor, GameInforListen listen) {
        if (userId == null) {
            listen.game_info_defeat("{\"msg\":\"not signed in\"}");
            return;
        }
        role = gameInfor;
        listen.game_info_success(gameHandle.getRemark());
    }

    /** A server can be entered once a user is signed in. */
    public void canEnter(GameInfor gameInfor, CanEnterListen listen) {
        listen.canEnterListen(userId != null);
    }

    public void EndGame(final LogoutGameListen listen) {
        new AlertDialog.Builder(activity)
                .setMessage("Exit the game?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listen.confirm();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listen.cancel();
                    }
                })
                .show();
    }

    public GameHandle getGameHandle() {
        return gameHandle;
    }

    public String getGame_id() {
        return metaData("SUPER_GAME_ID");
    }

    public String getPlatform() {
        return metaData("SUPER_PLATFORM");
    }

    public String getPackageName() {
        return activity.getPackageName();
    }

    private String metaData(String key) {
        try {
            Bundle data = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return data == null || data.get(key) == null ? "" : String.valueOf(data.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The signed-in user and the last role the game set, as the channel knows them. */
    public class GameHandle {
        public String getRemark() {
            JSONObject json = new JSONObject();
            try {
                json.put("super_user_id", userId == null ? "" : userId);
                json.put("super_token", token == null ? "" : token);
                json.put("game_id", getGame_id());
                json.put("platform", getPlatform());
                if (role != null) {
                    json.put("super_role_id", userId + "_" + role.getRole_id());
                    json.put("cp_role_id", role.getRole_id());
                    json.put("role_name", role.getRole_name());
                    json.put("role_level", role.getRole_level());
                    json.put("service_id", role.getService_id());
                    json.put("service_name", role.getService_name());
                }
            } catch (JSONException e) {
                Log.w(TAG, e);
            }
            return json.toString();
        }
    }
}
