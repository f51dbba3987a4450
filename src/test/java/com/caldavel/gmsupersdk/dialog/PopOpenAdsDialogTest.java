/*
 * Tests PopOpenAdsDialog's WebView page and bridge. setUp logs in through IBase on an MQActivity
 * and saves QpSDKManager's game-status listener. The test replaces that listener and the lucky
 * listener, so tearDown restores the first and clears the second. page() calls the "superapi"
 * bridge and idles the main looper; answer() takes the Base64 text between (' and ') in the last
 * evaluated JavaScript and parses it as JSON. The one test follows the dialog from show through
 * user info, pay and ad callbacks to each way of closing.
 */
package com.caldavel.gmsupersdk.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldavel.QpSDKManager;
import com.caldavel.gmsupersdk.R;
import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.constant.Config;
import com.caldavel.gmsupersdk.util.SuperKoreaAdsWebJs;
import com.valnevia.sdk.IBase;
import com.valnevia.sdk.MQActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class PopOpenAdsDialogTest {
    private static final String PAGE = "http://127.0.0.1:9/ads";
    private Activity activity;
    private QpSDKManager.OnPlayGameInterfaceStatus gameStatus;
    /**
     * Set once the dialog is shown; page and answer read it, so neither can be used before that.
     */
    private WebView web;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MQActivity.class).setup().get();
        IBase.getInstance().MQLogin();
        gameStatus = QpSDKManager.getInstance().getonPlayGameInterfaceStatus();
    }

    @After
    public void tearDown() {
        QpSDKManager.getInstance().setOnPlayAdsLuckyListener(null);
        QpSDKManager.getInstance().setOnPlayGameInterfaceStatus(gameStatus);
    }

    private void page(String json) {
        ((SuperKoreaAdsWebJs) shadowOf(web).getJavascriptInterface("superapi")).callAndroidFunction(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message handed to the page, decoded. */
    private JSONObject answer() throws Exception {
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Base64 flag 0 is DEFAULT. indexOf("('") + 2 skips the opening quote, and
        // lastIndexOf("')") stops before the closing one.
        return new JSONObject(new String(Base64.decode(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")), 0), "UTF-8"));
    }

    @Test
    public void pageGetsUserInfoAndItsActionsReachPayAdsGameAndClose() throws Exception {
        final List<String> calls = new ArrayList<>();
        PopOpenAdsDialog ads = new PopOpenAdsDialog(activity, "o1", "gem", "g1", "k", "6", "r", PAGE);
        ads.setOnSuperWebAdsOnclickJsCallback(new PopOpenAdsDialog.OnSuperWebAdsOnclickJsCallback() {
            public void onPlayAds(String callId, String adsType) {
                calls.add("ads " + callId + " " + adsType);
            }

            public void onplayAdsZp(String callId, String adsType) {
                calls.add("zp " + callId + " " + adsType);
            }
        });
        // Lucky and game-status events go through QpSDKManager rather than the dialog's callback,
        // so the one list shows which path each action took.
        QpSDKManager.getInstance().setOnPlayAdsLuckyListener((callId, adsType) -> calls.add("lucky " + callId + " " + adsType));
        QpSDKManager.getInstance().setOnPlayGameInterfaceStatus(status -> calls.add("game " + status));

        ads.show(PAGE + "?show=1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        web = dialog.findViewById(R.id.sdk_pay_h5_web);
        // Idled so the work that show posted has run, including the getSuperUserInfo message that
        // answer() reads below before any bridge call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE + "?show=1", shadowOf(web).getLastLoadedUrl());
        // The page's own site loads in the dialog; another site opens outside it, away from the bridge.
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, PAGE + "/next"));
        assertEquals(PAGE + "/next", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/x"));
        assertEquals(PAGE + "/next", shadowOf(web).getLastLoadedUrl());
        assertEquals("https://other.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        JSONObject info = answer();
        assertEquals("getSuperUserInfo", info.getString("action"));
        assertEquals("1001", info.getString("gameId"));
        // The data field is Base64 of DES in CBC mode with PKCS5 padding; the test builds a
        // matching cipher to decrypt it and check the fields.
        Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("YOUR_DES_KEY".getBytes())),
                new IvParameterSpec("20220409".getBytes()));
        JSONObject user = new JSONObject(new String(des.doFinal(Base64.decode(info.getString("data"), 0)), "UTF-8"));
        assertEquals(GMHelper.getInfo().getSuper_user_id(), user.getString("openId"));
        assertFalse(user.getString("openId").isEmpty());
        // The decrypted user JSON must not carry a ScretKeys field.
        assertFalse(user.has("ScretKeys"));

        // The channel's billing answers unpaid.
        page("{\"action\":\"pay_action\",\"data\":\"{\\\"goodId\\\":\\\"g1\\\",\\\"goodName\\\":\\\"gem\\\",\\\"money\\\":\\\"6\\\"}\"}");
        assertEquals("pay_fail", answer().getString("action"));
        page("{\"action\":\"webDidLoad\"}");
        // webDidLoad makes the dialog send getSuperUserInfo again.
        assertEquals("getSuperUserInfo", answer().getString("action"));

        for (String action : new String[]{"playAds", "playAdsZp", "playAdsLucky"}) {
            // Here data is a JSON object, not a string; orderSn and adsId come back as callId and
            // adsType.
            page("{\"action\":\"" + action + "\",\"data\":{\"orderSn\":\"o1\",\"adsId\":\"a1\"}}");
        }
        page("{\"action\":\"message_reply_game\",\"data\":\"loaded\"}");
        // The order of the list is the order of the actions: three ad kinds, then
        // message_reply_game's data passed to the game-status listener.
        assertEquals(Arrays.asList("ads o1 a1", "zp o1 a1", "lucky o1 a1", "game loaded"), calls);

        // adsEnd and adsfailEnd report the outcome to the page; the main looper is idled after
        // each before the answer is read.
        ads.adsEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ads_success", answer().getString("action"));
        ads.adsfailEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ads_fail", answer().getString("action"));

        // Each close action must dismiss the dialog and clear Config's dialog-open flag. The test
        // checks the dialog reference from the first show every time, so it relies on show reusing
        // that dialog.
        for (String close : new String[]{"close", "game_close"}) {
            ads.show(PAGE);
            page("{\"action\":\"" + close + "\"}");
            assertFalse(close, dialog.isShowing());
            assertFalse(close, Config.getInstance().isDialogOpen());
        }
        ads.show(PAGE);
        assertTrue(Config.getInstance().isDialogOpen());
        // Back does the same as the close actions: the dialog is dismissed and the flag cleared.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(Config.getInstance().isDialogOpen());
    }
}
