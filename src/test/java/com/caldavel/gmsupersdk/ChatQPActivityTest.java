/*
 * Drives the chat flow under Robolectric in landscape. A ChatFixture signs in and shows the
 * floating ball, a tap on the ball starts ChatQPActivity, and the test then checks the dialog that
 * activity shows. The page's JavaScript bridge, read from the WebView shadow as "superapi", is
 * called with JSON actions. Each answer is read back from the last evaluated JavaScript through
 * pageCallbackText, which strips the CallbackFromAndroid wrapper and undoes its quote escaping.
 * The fixture holds the sign-in, ball and game activity, and tearDown stops it after each test.
 */
package com.caldavel.gmsupersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.caldavel.gmsupersdk.base.GMHelper;
import com.caldavel.gmsupersdk.constant.NewApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatQPActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own fixture; tearDown calls
     * stop on it when the test ends.
     */
    private final ChatFixture chat = new ChatFixture();

    @After
    public void tearDown() throws Exception {
        chat.stop();
    }

    @Test
    public void tapOpensChatPageAndItsActionsWork() throws Exception {
        // Unset, the chat page is the shipped one, reached over TLS.
        assertTrue(NewApi.chatPageUrl().startsWith("https://"));
        chat.signIn();
        chat.showBall();
        // Waits for the chat socket service to log an onMessage 2003 before tapping, so the tap
        // comes after that message has arrived.
        ChatFixture.waitForLog("WebChatSocketService2", "onMessage: 2003", 1);

        // Down and up at the same point 50 ms apart make a short tap with no movement, and the
        // test expects that tap to start ChatQPActivity.
        long t = SystemClock.uptimeMillis();
        chat.ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        chat.ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // The ball starts its activity from the game activity, so the intent is read from the
        // game's shadow and then used to build ChatQPActivity through setup.
        Intent open = shadowOf(chat.game).getNextStartedActivity();
        assertEquals(ChatQPActivity.class.getName(), open.getComponent().getClassName());
        ChatQPActivity chatActivity = Robolectric.buildActivity(ChatQPActivity.class, open).setup().get();

        // Landscape: the page on the left; iv_right moves it to the right.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Gravity.LEFT, dialog.getWindow().getAttributes().gravity);
        // The size swictView computes holds from the first show: 3/5 of the width, the full height.
        DisplayMetrics screen = chatActivity.getResources().getDisplayMetrics();
        // Integer arithmetic: on an 800-pixel-wide screen the expected width is 800 * 3 / 5 = 480,
        // and any remainder is dropped.
        assertEquals(screen.widthPixels * 3 / 5, dialog.getWindow().getAttributes().width);
        assertEquals(screen.heightPixels, dialog.getWindow().getAttributes().height);
        assertEquals(ChatFixture.PAGE_URL + "/group-chat?ostype=1", shadowOf(web(dialog)).getLastLoadedUrl());
        // Moving the dialog to the right must not change the page: the last loaded URL is checked
        // again afterwards on the WebView looked up anew.
        dialog.findViewById(R.id.iv_right).performClick();
        assertEquals(Gravity.RIGHT, dialog.getWindow().getAttributes().gravity);
        WebView page = web(dialog);
        assertEquals(ChatFixture.PAGE_URL + "/group-chat?ostype=1", shadowOf(page).getLastLoadedUrl());
        SuperKoreaWebJs js = (SuperKoreaWebJs) shadowOf(page).getJavascriptInterface("superapi");
        // The chat page's own site loads here; another site opens outside it, away from the bridge.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, ChatFixture.PAGE_URL + "/next"));
        // shouldOverrideUrlLoading returns true for the own site, yet the WebView still loads that
        // URL itself.
        assertEquals(ChatFixture.PAGE_URL + "/next", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://other.example/x"));
        assertEquals(ChatFixture.PAGE_URL + "/next", shadowOf(page).getLastLoadedUrl());
        // The other site leaves as an activity started from ChatQPActivity, with the URL as its
        // data.
        assertEquals("https://other.example/x", shadowOf(chatActivity).getNextStartedActivity().getDataString());

        js.callAndroidFunction("{\"action\":\"get_user_info\"}");
        // ChatFixture.idle runs after each bridge call and before the answer is read back from the
        // page.
        ChatFixture.idle();
        JSONObject info = pageCallback(page);
        assertEquals("get_user_info", info.getString("action"));
        assertEquals(GMHelper.getInfo().getSuper_user_id(), info.getJSONObject("user_info").getString("super_user_id"));

        js.callAndroidFunction("{\"action\":\"webDidLoad\"}");
        ChatFixture.idle();
        // webDidLoad is answered in two layers of Base64: the callback text decodes to JSON whose
        // data field decodes again to the user JSON.
        JSONObject upload = new JSONObject(decode(pageCallbackText(page)));
        assertEquals("getSuperUserInfo", upload.getString("action"));
        JSONObject user = new JSONObject(decode(upload.getString("data")));
        assertEquals(1001, user.getInt("gameId"));
        assertEquals(GMHelper.getInfo().getSuper_user_id(), user.getString("userId"));
        assertEquals(GMHelper.getInfo().getToken(), user.getString("token"));

        // The data field is itself a JSON string, so its quotes are escaped twice: once for the
        // inner JSON and once for the Java literal.
        js.callAndroidFunction("{\"action\":\"pay_action\",\"data\":\"{\\\"game_account\\\":\\\"acc\\\",\\\"cash\\\":\\\"6\\\","
                + "\\\"product_name\\\":\\\"gems\\\",\\\"pf_overseas\\\":\\\"kr\\\",\\\"notify\\\":\\\"n\\\"}\"}");
        ChatFixture.idle();
        JSONObject pay = pageCallback(page);
        // No real billing runs here, so the pay request comes back as pay_fail with msg unpaid.
        assertEquals("pay_fail", pay.getString("action"));
        assertEquals("unpaid", pay.getJSONObject("data").getString("msg"));

        // A picked file goes back to the page through ChatQPActivity.onActivityResult. (The
        // file-chooser path that needs the system WebView's statics is not available here, so the
        // page's chooser is opened through openFileChooser.)
        Uri[] picked = new Uri[1];
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        openFileChooser.setAccessible(true);
        // The lambda stores the Uri the chooser hands back, so it can be checked after
        // receiveResult.
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) value -> picked[0] = value);
        ShadowActivity.IntentForResult pick = shadowOf(chatActivity).getNextStartedActivityForResult();
        // The chooser is started for result with request code 101, and the result below is
        // delivered under that same request.
        assertEquals(101, pick.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(chatActivity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, picked[0]);

        // back_action closes the dialog and the activity, and the ball binds the chat again.
        int bound = shadowOf(chat.game.getApplication()).getBoundServiceConnections().size();
        js.callAndroidFunction("{\"action\":\"back_action\"}");
        ChatFixture.idle();
        assertFalse(dialog.isShowing());
        assertTrue(chatActivity.isFinishing());
        assertEquals(bound + 1, shadowOf(chat.game.getApplication()).getBoundServiceConnections().size());
    }

    private static WebView web(Dialog dialog) {
        return dialog.findViewById(R.id.web_url);
    }

    /**
     * Expects exactly javascript:CallbackFromAndroid('...') and returns the text between the
     * quotes, dropping the closing ') with length - 2. For example,
     * javascript:CallbackFromAndroid('{"k":"it\'s"}') gives {"k":"it's"}.
     */
    private static String pageCallbackText(WebView page) {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        String prefix = "javascript:CallbackFromAndroid('";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
        return js.substring(prefix.length(), js.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
    }

    private static JSONObject pageCallback(WebView page) throws Exception {
        return new JSONObject(pageCallbackText(page));
    }

    /**
     * Decodes without line wrapping and reads the bytes as UTF-8.
     */
    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
