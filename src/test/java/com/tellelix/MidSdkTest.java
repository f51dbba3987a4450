/*
 * Drives the SDK through a Robolectric-built MQActivity and the IBase game object, and checks the
 * results in two places. Values handed to the game are read back from the "Cocos2dxLuaJavaBridge"
 * log tag as "function: value" lines. Requests the SDK sends are read from a local server whose
 * url goes into the "sdk.mid.server.url" system property. setUp must set that property and the
 * device ANDROID_ID before start() builds the activity, because the init results it checks depend
 * on both. A test that needs another helper, such as the paid one, installs it and then calls
 * start() again.
 */
package com.tellelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.supersdk.common.listen.LoginListen;
import com.supersdk.common.listen.LogoutListen;
import com.supersdk.presenter.PaidSuperHelper;
import com.supersdk.presenter.SuperHelper;
import com.tellelix.common.MidCache;
import com.tellelix.config.MidConfig;
import com.tellelix.standin.MidServerStandIn;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;
import com.valnevia.sdk.MQRecharge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MidSdkTest {
    /**
     * Role event passed to MQInvoke for CreateRole, LevelChanged and EnterGame; its UserID "u1",
     * RoleID "r9" and ServerID "7" are expected back in the /game/device request body.
     */
    private static final String EVENT = "{\"UserID\":\"u1\",\"PlayerName\":\"Hero\",\"PlayerLevel\":\"3\","
            + "\"PlayerVipLevel\":\"1\",\"ServerID\":\"7\",\"ServerName\":\"S7\",\"RoleID\":\"r9\","
            + "\"RoleTime\":\"1700000000\",\"ServerTime\":\"1700000100\"}";
    /**
     * Local server the SDK talks to; take(ms) gives the next request as "path body", and the tests
     * expect null when nothing more was sent within the wait.
     */
    private MidServerStandIn server;
    /**
     * Replaced on each start(); tests use it to reach the activity and to drive its later
     * lifecycle steps.
     */
    private ActivityController<MQActivity> controller;
    private IBase game;

    @Before
    public void setUp() throws Exception {
        // The server is created first so its url exists before the property is set, and both are
        // set before start() so the activity's init reaches this server and reads "a1b2" as the
        // device id.
        server = new MidServerStandIn();
        System.setProperty("sdk.mid.server.url", server.url());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        start();
    }

    @After
    public void tearDown() {
        // Cleared so that code run after this test does not read the url of a server that is about
        // to stop.
        System.clearProperty("sdk.mid.server.url");
        server.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(MQActivity.class).setup();
        game = IBase.getInstance();
    }

    /** The values that reached the game through the named engine call. */
    private static List<String> toGame(String function) {
        List<String> values = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            // The engine log line looks like "MQLoginEnd: {...}"; skipping the name plus 2
            // characters drops the colon and space, leaving "{...}". Values come back in log
            // order, and the log keeps entries across start() calls within one test, so index 0 is
            // the first call.
            if (item.msg.startsWith(function + ": ")) {
                values.add(item.msg.substring(function.length() + 2));
            }
        }
        return values;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match at any log level, so the text can be just part of a longer
            // message.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initHandsCachedPhoneInfoAndOaidToTheGame() throws Exception {
        // The config cached under "mid_config_info" holds the anonymous id that must match the
        // idfa the game received.
        MidConfig cached = MidCache.getCache("mid_config_info", MidConfig.class);
        JSONObject phone = new JSONObject(toGame("MQPhoneInfo").get(0));
        assertEquals("a1b2", phone.getString("udid"));
        assertEquals(cached.idfa, phone.getString("idfa"));
        // Exactly one OAID hand-off per start.
        assertEquals(1, toGame("MQDeviceOaid").size());
        assertTrue(logged("MQLib", "sdk inited: true"));
        // The anonymous id is kept: a second start hands the same one.
        start();
        // Index 1 is the second start's phone info, because the first start's log entry is still
        // there.
        assertEquals(cached.idfa, new JSONObject(toGame("MQPhoneInfo").get(1)).getString("idfa"));
    }

    @Test
    public void loginIsReplayedUntilARoleEvent() throws Exception {
        game.MQLogin();
        game.MQLogin();
        List<String> logins = toGame("MQLoginEnd");
        JSONObject first = new JSONObject(logins.get(0));
        assertEquals("1", first.getString("platformId"));
        assertFalse(first.getString("token").isEmpty());
        // Before any role event, a second login hands the game exactly the same payload as the
        // first, token included.
        assertEquals(logins.get(0), logins.get(1));
        game.MQInvoke("EnterGame", EVENT);
        game.MQLogin();
        // After EnterGame, the third login (index 2) carries a new token, so the earlier login is
        // no longer the one reused.
        assertNotEquals(first.getString("token"), new JSONObject(toGame("MQLoginEnd").get(2)).getString("token"));
    }

    @Test
    public void logoutReachesTheGame() {
        game.MQLogin();
        game.MQLogout();
        // Exactly one logout result reaches the game.
        assertEquals(1, toGame("MQLogoutEnd").size());
    }

    private static MQRecharge order() {
        // A fixed order "o1" for product "p6" at price 6, built fresh for each recharge call.
        MQRecharge recharge = new MQRecharge();
        recharge.orderId = "o1";
        recharge.price = 6;
        recharge.productId = "p6";
        recharge.productName = "60 gems";
        return recharge;
    }

    @Test
    public void unpaidOrderEndsNoRecharge() {
        game.MQLogin();
        game.MQInvoke("EnterGame", EVENT);
        game.MQRecharge(order());
        // With the default helper, no recharge result is handed to the game at all, even after
        // login and a role event.
        assertTrue(toGame("MQRechargeEnd").isEmpty());
    }

    @Test
    public void paidOrderEndsTheRecharge() {
        // Installed before start() so the rebuilt activity uses the paid helper; the finally block
        // restores the default for later tests.
        PaidSuperHelper.install();
        try {
            start();
            game.MQLogin();
            game.MQRecharge(order());   // before any role event
            game.MQInvoke("EnterGame", EVENT);
            game.MQRecharge(order());
            // Two "1" results show that the recharge made before EnterGame also ended, not only
            // the one made after it.
            assertEquals(Arrays.asList("1", "1"), toGame("MQRechargeEnd"));
        } finally {
            PaidSuperHelper.uninstall();
        }
    }

    @Test
    public void failedLoginAndLogoutReachTheirOwnHandlers() {
        List<String> results = new ArrayList<>();
        MidChannelApi channel = new MidChannelApi();
        // The second and third handlers record login and logout results; the first and fourth do
        // nothing here.
        channel.setApiHandlers(r -> { }, r -> results.add("login " + r.ret), r -> results.add("logout " + r.ret), r -> { });
        channel.init(controller.get());
        // The helper is set after init, and the results show that onLogin and onLogout reach it,
        // each failure arriving at its own handler with ret -1 in call order.
        channel.superHelper = new SuperHelper() {
            @Override
            public void login(LoginListen listen) {
                listen.login_defeat("{\"msg\":\"cancelled\"}");
            }

            @Override
            public void logout(LogoutListen listen) {
                listen.logout_defeat("{\"msg\":\"failed\"}");
            }
        };
        channel.onLogin();
        channel.onLogout();
        assertEquals(Arrays.asList("login -1", "logout -1"), results);
    }

    @Test
    public void roleEventsReachTheChannelAndEnterGameSavesTheDevice() throws Exception {
        game.MQLogin();
        game.MQInvoke("CreateRole", EVENT);
        // Each role event is logged under "qipa-action" with its own role_type: createrole,
        // levelup, then enterserver.
        assertTrue(logged("qipa-action", "role_type=createrole"));
        game.MQInvoke("LevelChanged", EVENT);
        assertTrue(logged("qipa-action", "role_type=levelup"));
        game.MQInvoke("EnterGame", EVENT);
        assertTrue(logged("qipa-action", "role_type=enterserver"));
        // EnterGame sends the device record; "/game/device " is 13 characters, so substring(13)
        // leaves only the JSON body.
        String device = server.take(5000);
        assertTrue(device, device.startsWith("/game/device "));
        JSONObject body = new JSONObject(device.substring(13));
        assertEquals(1, body.getInt("partnerId"));
        assertEquals("r9", body.getString("roleId"));
        assertEquals("7", body.getString("serverId"));
        assertEquals("u1", body.getString("userId"));
        // udid comes from the ANDROID_ID set in setUp, while the other ids come from EVENT.
        assertEquals("a1b2", body.getString("udid"));
    }

    @Test
    public void selectServerAnswersTheGame() {
        game.MQLogin();
        game.MQInvoke("OnSelectServer", "{\"ServerName\":\"S7\",\"ServerID\":\"7\"}");
        // Malformed JSON still gets an answer, but with value "0" instead of the "1" given for a
        // well-formed server choice.
        game.MQInvoke("OnSelectServer", "{ServerName");
        List<String> answers = toGame("MQInvokeEnd");
        assertEquals("{\"method\":\"OnSelectServer\",\"value\":\"1\"}", answers.get(0));
        assertEquals("{\"method\":\"OnSelectServer\",\"value\":\"0\"}", answers.get(1));
    }

    @Test
    public void numericMethodReportsAStepAndOtherNamesAreIgnored() throws Exception {
        // An unknown method name sends nothing to the server, so the only request seen is the step
        // from "12".
        game.MQInvoke("NoSuchMethod", "");
        game.MQInvoke("12", "");
        String step = server.take(5000);
        assertTrue(step, step.startsWith("/game/step "));
        // "/game/step " is 11 characters; the method name "12" becomes the numeric step 12.
        assertEquals(12, new JSONObject(step.substring(11)).getInt("step"));
        // A short 300 ms wait confirms no second request followed.
        assertNull(server.take(300));
    }

    @Test
    public void destroyAsksToExitAndCancelKeepsTheGame() {
        // MQDestroy returns true and only asks; it does not end the activity by itself.
        assertTrue(game.MQDestroy());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs anything the button click posted to the main looper before the dialog and activity
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(controller.get().isFinishing());
        // Cancelling hands nothing to the game under MQDestroy.
        assertTrue(toGame("MQDestroy").isEmpty());
    }

    @Test
    public void activityLifecycleReachesTheChannel() {
        MQActivity activity = controller.get();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(pick, 5);
        // RESULT_OK is -1, which is why the expected log line reads "activity_Result 5 -1".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(7, new String[0], new int[0]);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        // The configuration is a copy of the current one with only the orientation changed to
        // portrait; the calls run in the order the log lines below are checked for.
        controller.newIntent(new Intent()).configurationChange(turned)
                .saveInstanceState(new Bundle()).pause().stop().destroy();
        for (String call : new String[]{"activity_start", "activity_resume", "activity_Result 5 -1",
                "activity_RequestPermissionsResult 7", "activity_newIntent", "activity_configurationChanged",
                "activity_save_instance_state", "activity_pause", "activity_stop", "activity_destroy"}) {
            // Each activity callback is expected in the "SuperHelper" log as a substring, so extra
            // words after the name do not matter.
            assertTrue(call, logged("SuperHelper", call));
        }
    }
}
