/*
 * Drives WebViewActivity and MainActivity under Robolectric the way a loaded page would. Each test
 * opens a screen and takes the JavascriptInterface registered as DkJs from the shadow WebView. It
 * calls that interface's methods, then checks the last evaluated script, the views, toasts,
 * dialogs and started intents. Screen-to-screen flows are replayed by hand: go captures the intent
 * started for result, open builds the next screen from it, and returnTo hands the finished
 * screen's code and intent back to its opener. Answers come from the base class's server, and work
 * finished on other threads is awaited with waitFor.
 */
package com.peltevo.yaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.baidu.mobads.AdView;
import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.fragment.NativeWebFragment;
import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.view.LoadWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Web screens and what their pages ask of the DkJs bridge (navigation, page UI, account, data, shake and sound, ads), driven as a page would. */
public class WebAndJsTest extends AppTestBase {
    /**
     * Every page and post URL in these tests is built on this origin; server records posts by path
     * only.
     */
    static final String HOST = "http://localhost:18090";

    @Test
    public void webScreenShowsTitleRunsRightButtonAndLetsThePageTakeBack() {
        // The extras give the title, the right button's text and the script that button runs.
        WebViewActivity a = open(new Intent().putExtra("ext_url", HOST + "/yao/bet.php").putExtra("ext_title", "投注")
                .putExtra("ext_r_text", "规则").putExtra("ext_r_callback", "showRules()"));
        assertTrue(a.mFragment instanceof WebFragment);
        // With no passport saved, the screen appends version=1.0 and an empty passport to the URL
        // it loads.
        assertEquals(HOST + "/yao/bet.php?version=1.0&passport=", shadowOf(web(a)).getLastLoadedUrl());
        assertEquals("投注", text(a, R.id.title_name));
        a.findViewById(R.id.title_right).performClick();
        assertEquals("showRules()", lastJs(a));
        // Once the page sets a back action, a back press runs that script instead of closing the
        // screen.
        js(a).setBackAction("closePopup()");
        a.onBackPressed();
        assertEquals("closePopup()", lastJs(a));
        assertFalse(a.isFinishing());
        // An empty back action restores normal closing, here through the title's back button.
        js(a).setBackAction("");
        a.findViewById(R.id.title_back).performClick();
        assertTrue(a.isFinishing());

        // ext_native_web selects NativeWebFragment, which loads the URL unchanged, without version
        // or passport.
        WebViewActivity n = open(new Intent().putExtra("ext_url", HOST + "/yao/help.php").putExtra("ext_native_web", true));
        assertTrue(n.mFragment instanceof NativeWebFragment);
        assertEquals(HOST + "/yao/help.php", shadowOf(web(n)).getLastLoadedUrl());
    }

    @Test
    public void backToPagePassesResult16DownTheChainToTheMatchingPage() {
        // Builds the chain bet → list → order, each opened from the one before through go; results
        // are then replayed backwards with returnTo.
        WebViewActivity bet = open("/yao/bet.php");
        Intent toList = go(bet, "/yao/list.php");
        WebViewActivity list = open(toList);
        Intent toOrder = go(list, "/yao/order.php");
        WebViewActivity order = open(toOrder);
        // order closes at once. list, not the named page, finishes with code 16 and passes
        // ext_url_back_to on. bet, the named page, stays open.
        js(order).backToPage("/yao/bet.php", "", "1");
        assertTrue(order.isFinishing());
        returnTo(list, toOrder, order);
        assertTrue(list.isFinishing());
        assertEquals(16, shadowOf(list).getResultCode());
        assertEquals("/yao/bet.php", shadowOf(list).getResultIntent().getStringExtra("ext_url_back_to"));
        returnTo(bet, toList, list);
        assertFalse(bet.isFinishing());
    }

    @Test
    public void backToPageStopsAtTheNamedClassAndAtMainActivity() {
        WebViewActivity a = open("/yao/a.php");
        Intent toB = go(a, "/yao/b.php");
        WebViewActivity b = open(toB);
        // Naming WebViewActivity as the class stops the walk at b itself, so b stays open and a,
        // given b's result, stays open too.
        js(b).backToPage("/yao/none.php", "WebViewActivity", "0");
        assertFalse(b.isFinishing());
        returnTo(a, toB, b);
        assertFalse(a.isFinishing());

        // MainActivity's home WebFragment is found under tag "0".
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebFragment home = (WebFragment) main.getSupportFragmentManager().findFragmentByTag("0");
        home.getJsInterface().go(HOST + "/yao/c.php", "", "", "", "red");
        Intent toC = shadowOf(main).getNextStartedActivityForResult().intent;
        // Even a code-16 result naming a page that no screen shows leaves MainActivity open.
        shadowOf(main).receiveResult(toC, 16, new Intent().putExtra("ext_url_back_to", "/yao/none.php"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pageNavigationOpensScreensAndHandsThePageResultBackToTheOpener() {
        WebViewActivity a = open("/yao/index2.php");
        ShadowActivity sa = shadowOf(a);
        // gotoWeb uses a plain startActivity and marks the new screen as native web.
        js(a).gotoWeb(HOST + "/yao/help.php", "帮助", null, null);
        Intent help = sa.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("ext_native_web", false));
        // A numeric index opens MainActivity on that tab, passed as ext_page_index.
        js(a).newUrl(HOST + "/yao/my.php", "我的", "", "", "2");
        Intent tab = sa.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(2, tab.getIntExtra("ext_page_index", -2));
        // A non-numeric index starts nothing, and the call does not throw.
        js(a).newUrl(HOST + "/yao/my.php", "我的", "", "", "x");
        assertNull(sa.getNextStartedActivity());
        js(a).gotoUrl(HOST + "/yao/old.php", "旧", "", "");
        assertEquals("red", sa.getNextStartedActivityForResult().intent.getStringExtra("ext_theme"));
        // A link followed inside the page is intercepted and opened as a new screen for result.
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), HOST + "/yao/link.php");
        assertEquals(HOST + "/yao/link.php", sa.getNextStartedActivityForResult().intent.getStringExtra("ext_url"));

        js(a).go(HOST + "/yao/pick.php", "选择", "完成", "done()", "white");
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        // Only the low 16 bits are compared, because the support FragmentActivity keeps a
        // fragment's index in the upper bits when a fragment starts the activity.
        assertEquals(100, pick.requestCode & 0xffff);
        WebViewActivity b = open(pick.intent);
        assertEquals("完成", text(b, R.id.title_right));
        // back finishes b. The opener then runs the named function with the value single-quoted,
        // its apostrophe escaped.
        js(b).back("onPicked", "it's 5");
        assertTrue(b.isFinishing());
        assertTrue(asked(a, () -> returnTo(a, pick.intent, b)).containsKey("onPicked('it\\'s 5')"));
    }

    @Test
    public void pageUiAlertsWaitsConfirmsAndSetsTheTitleBar() {
        WebViewActivity a = open("/yao/bet.php");
        JsInterface js = js(a);
        js.alert("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        js.showLoading();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        js.hideLoading();
        assertFalse(wait.isShowing());
        // Each pass opens a fresh confirm dialog. The delete button answers 1 and cancel answers
        // 0, the parameter goes in double quotes, and both buttons close the dialog.
        for (int[] button : new int[][] {{R.id.dialog_del_btn_del, 1}, {R.id.dialog_del_btn_cancel, 0}}) {
            js.showConfimDialog("删除？", "onDel", "7");
            Dialog confirm = ShadowDialog.getLatestDialog();
            confirm.findViewById(button[0]).performClick();
            assertEquals("onDel(" + button[1] + ",\"7\")", lastJs(a));
            assertFalse(confirm.isShowing());
        }
        js.setTitle("新标题");
        assertEquals("新标题", text(a, R.id.title_name));
        js.setLeftButton("首页", "goHome()");
        a.findViewById(R.id.title_left).performClick();
        assertEquals("goHome()", lastJs(a));
        js.setRightButton("分享", "share()");
        a.findViewById(R.id.title_right).performClick();
        assertEquals("share()", lastJs(a));
        // "1" shows the scan button and "0" removes it as GONE, not INVISIBLE.
        js.setScanButton("1");
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_scan).getVisibility());
        js.setScanButton("0");
        assertEquals(View.GONE, a.findViewById(R.id.title_scan).getVisibility());
        // "1" disables the WebView's parent view and "0" enables it again.
        js.setSlideClose("1");
        assertFalse(((View) web(a).getParent()).isEnabled());
        js.setSlideClose("0");
        assertTrue(((View) web(a).getParent()).isEnabled());
    }

    @Test
    public void loadingIsShownAndHiddenWhenThePageAsksFromTheBridgeThread() throws Exception {
        WebViewActivity a = open("/yao/bet.php");
        // The page's calls arrive off the UI thread; the dialog still appears once the main looper
        // has run.
        onBridgeThread(js(a)::showLoading);
        Dialog wait = ShadowDialog.getLatestDialog();
        // The null check comes first, so a missing dialog fails the assertion instead of throwing.
        assertTrue(wait != null && wait.isShowing());
        onBridgeThread(js(a)::hideLoading);
        assertFalse(wait.isShowing());
    }

    @Test
    public void pageFinishAsksThePageForItsTitleButtons() {
        WebViewActivity a = open("/yao/bet.php");
        // On page finish the fragment asks three scripts, keyed here by script text.
        Map<String, ValueCallback<String>> asked = pageFinished(a);
        // Answers come JSON-encoded, as evaluateJavascript delivers them: a quoted "text,callback"
        // string. "null" leaves the right button GONE, and "1" shows the scan button titled
        // qr_scan_title.
        asked.get("_phone_getLeftButton()").onReceiveValue("\"关闭,closeIt()\"");
        asked.get("_phone_getRightButton()").onReceiveValue("null");
        asked.get("_phone_getScanButton()").onReceiveValue("\"1\"");
        assertEquals("关闭", text(a, R.id.title_left));
        a.findViewById(R.id.title_left).performClick();
        assertEquals("closeIt()", lastJs(a));
        assertEquals(View.GONE, a.findViewById(R.id.title_right).getVisibility());
        assertEquals(a.getString(R.string.qr_scan_title), text(a, R.id.title_scan));

        // On a second load, a button whose callback part is empty still takes its text.
        asked = pageFinished(a);
        asked.get("_phone_getLeftButton()").onReceiveValue("\"返回,\"");
        asked.get("_phone_getRightButton()").onReceiveValue("\"规则,\"");
        assertEquals("返回", text(a, R.id.title_left));
        assertEquals("规则", text(a, R.id.title_right));
    }

    @Test
    public void accountPostsAreRsaEncryptedAndStoreTheUser() {
        WebViewActivity a = open("/yao/login.php");
        JsInterface js = js(a);
        // changePasswd posts encrypted to /phone/yao.php and stores the passport the server
        // issued; getLoginState then answers "1".
        js.changePasswd("old1", "new1");
        String p1 = storedUserAfter("/phone/yao.php", "");
        assertEquals("1", js.getLoginState());
        // Login saves the phone, clears the logout flag, opens MainActivity and replaces the
        // passport again.
        js.login("13800000001", "pw", "");
        String p2 = storedUserAfter("/phone/ylogin.php", p1);
        assertEquals("13800000001", SPUtil.getInstant(a).get("phone", ""));
        assertEquals(false, SPUtil.getInstant(a).get("logout", true));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        js.reg("13800000002", "pw", "1234", "");
        storedUserAfter("/phone/yreg.php", p2);
        // reset only shows the reset_succ tip; its post is checked for encryption after that.
        js.reset("13800000002", "pw2", "1234");
        assertTrue(waitFor(() -> a.getString(R.string.reset_succ).equals(ShadowToast.getTextOfLatestToast())));
        assertEncrypted("/phone/yreset.php");
    }

    @Test
    public void loginStateLogoutAndSmsCodeAnswerThePage() {
        // With a passport and phone saved before opening, isLogin answers 2. setLogout sets logout
        // true and empties the passport, after which it answers 0.
        SPUtil.getInstant(app).save("passport", "10001.abc");
        SPUtil.getInstant(app).save("phone", "13800000001");
        WebViewActivity a = open("/yao/my.php");
        js(a).isLogin("st");
        assertEquals("st(2)", lastJs(a));
        js(a).setLogout();
        assertEquals(true, SPUtil.getInstant(a).get("logout", false));
        assertEquals("", SPUtil.getInstant(a).get("passport", "x"));
        js(a).isLogin("st");
        assertEquals("st(0)", lastJs(a));

        // sendSMS posts phone and act to /phone/ysms.php and answers sms(1). A malformed number
        // answers sms(0) with that tip toasted.
        js(a).sendSMS("13800000001", "reg", "", "sms");
        assertTrue(waitFor(() -> "sms(1)".equals(lastJs(a))));
        assertTrue(served("/phone/ysms.php", "phone=13800000001", "act=reg"));
        js(a).sendSMS("123", "reg", "", "sms");
        assertTrue(waitFor(() -> "sms(0)".equals(lastJs(a))));
        assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAgentPostsPlainOrEncryptedAndChainsTheNextCallbackToTheOpener() {
        WebViewActivity a = open("/yao/bet.php");
        // Last argument "0" posts a plain form with version and passport added. The callback gets
        // the server's JSON as an escaped quoted string, followed by the page's parameter.
        js(a).postAgent(HOST + "/phone/yao.php", "act=startlogo", "gotLogo", "s1", "0");
        // The latest dialog is the wait dialog shown during the post.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(waitFor(() -> lastJs(a).startsWith("gotLogo(\"{\\\"ret\\\":\\\"succ\\\"")));
        assertTrue(lastJs(a).endsWith("\",\"s1\")"));
        assertTrue(served("/phone/yao.php", "act=startlogo", "version=1.0", "passport="));
        // The page's answer to the callback script, not the post itself, closes the wait dialog.
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(wait.isShowing());

        Intent toPay = go(a, "/yao/pay.php");
        WebViewActivity pay = open(toPay);
        // "1" encrypts the form. With "first,second", first runs on this page, and the screen's
        // result carries second with the same data and parameter to the opener.
        js(pay).postAgent(HOST + "/phone/yreg.php", "phone=13800000001", "first,second", "p2", "1");
        assertTrue(waitFor(() -> lastJs(pay).startsWith("first(")));
        assertEncrypted("/phone/yreg.php");
        assertEquals(JsInterface.RESULT_POST_AGENT, shadowOf(pay).getResultCode());
        String second = asked(a, () -> returnTo(a, toPay, pay)).keySet().iterator().next();
        assertTrue(second.startsWith("second(\"{\\\"ret\\\":\\\"succ\\\""));
        assertTrue(second.endsWith("\",\"p2\")"));
    }

    @Test
    public void overlappingPostAgentsEachRunTheirOwnCallbackWithTheirOwnData() {
        WebViewActivity a = open("/yao/bet.php");
        JsInterface js = js(a);
        List<String> ran = new ArrayList<>();
        // ShadowWebView keeps only the last script, so JsInterface's own WebView is swapped for
        // one that records every script.
        ReflectionHelpers.setField(js, "mWebView", new WebView(a) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                ran.add(script);
            }
        });
        js.postAgent(HOST + "/phone/yao.php", "act=startlogo", "first", "s1", "0");
        js.postAgent(HOST + "/phone/yao.php", "act=startlogo", "second", "s2", "0");
        assertTrue(waitFor(() -> ran.size() == 2));
        // Sorted because the two posts may answer in either order.
        Collections.sort(ran);
        assertTrue(ran.get(0).startsWith("first(\"{") && ran.get(0).endsWith("\",\"s1\")"));
        assertTrue(ran.get(1).startsWith("second(\"{") && ran.get(1).endsWith("\",\"s2\")"));
    }

    @Test
    public void chainedPostAgentCallbackGetsThePagesOwnDataAsAString() {
        WebViewActivity a = open("/yao/bet.php");
        Intent toPay = go(a, "/yao/pay.php");
        BaseBean bean = new BaseBean();
        bean.ret = "succ";
        // The opener serialises the BaseBean to JSON but passes ext_param on as an escaped string,
        // without parsing it.
        Intent result = new Intent().putExtra("ext_function", "second").putExtra("ext_param", "{\"n\":2}").putExtra("ext_result", bean);
        assertTrue(asked(a, () -> shadowOf(a).receiveResult(toPay, JsInterface.RESULT_POST_AGENT, result))
                .containsKey("second(\"{\\\"ret\\\":\\\"succ\\\"}\",\"{\\\"n\\\":2}\")"));
    }

    @Test
    public void postAgentWithoutCallbackFinishesAndAFailedAnswerOnlyShowsTheTip() {
        WebViewActivity a = open("/yao/a.php");
        // With no callback, the screen finishes once the post succeeds.
        js(a).postAgent(HOST + "/phone/yao.php", "act=startlogo", "", "", "0");
        assertTrue(waitFor(a::isFinishing));
        WebViewActivity b = open("/yao/b.php");
        // A failed answer only toasts the tip: cb never runs and the screen stays open.
        js(b).postAgent(HOST + "/phone/ysms.php", "phone=123", "cb", "", "0");
        assertTrue(waitFor(() -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(lastJs(b).startsWith("cb("));
        assertFalse(b.isFinishing());
    }

    @Test
    public void keyValuesVersionAndUpdateCheckAnswerThePage() {
        WebViewActivity a = open("/yao/my.php");
        JsInterface js = js(a);
        js.setKV("coin", "42");
        js.getKV("coin", "kv");
        assertEquals("kv(\"42\")", lastJs(a));
        // Inside the double-quoted answer, an apostrophe becomes \', a quote becomes \" and a
        // newline becomes \n.
        js.setKV("name", "Tom's \"shop\"\n2");
        js.getKV("name", "kv");
        assertEquals("kv(\"Tom\\'s \\\"shop\\\"\\n2\")", lastJs(a));
        // A deleted key reads back as an empty string.
        js.delKV("coin");
        js.getKV("coin", "kv");
        assertEquals("kv(\"\")", lastJs(a));
        // Unlike the key values, the version is single-quoted.
        js.getVersion("ver");
        assertEquals("ver('1.0')", lastJs(a));

        // The server's newest version 1.1 is above 1.0, so the page gets cv(1) and a CtDialog
        // offers the update. An equal version answers cv(0).
        js.checkVersion("cv");
        assertTrue(waitFor(() -> "cv(1)".equals(lastJs(a))));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof CtDialog && update.isShowing());
        update.dismiss();
        server.newest = "1.0";
        try {
            js.checkVersion("cv");
            assertTrue(waitFor(() -> "cv(0)".equals(lastJs(a))));
        } finally {
            // The server outlives this test, so its newest version is restored even when an
            // assertion fails.
            server.newest = "1.1";
        }
    }

    @Test
    public void fourHardShakesCallThePageWithSoundThenTheEndCallbackAfterThreeSeconds() {
        // The accelerometer must exist before the screen opens so that shakeListen can register
        // for it.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        WebViewActivity a = open("/yao/shake.php");
        SensorEventListener listener = (SensorEventListener) a.mFragment;
        // The fragment itself is the SensorEventListener; shakeListen registers it.
        js(a).shakeListen("onShake", "onShakeEnd", "1");
        assertTrue(shadowOf(sm).hasListener(listener));
        int readings = 0; // the first reading is the start, the second starts the clock, then 4 hard shakes
        // The bound of 10 readings stops the loop if onShake never comes.
        while (!"onShake()".equals(lastJs(a)) && readings < 10) {
            long sent = System.currentTimeMillis(); // the fragment compares readings >100 ms (wall clock) apart
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(new float[] {readings++ % 2 == 0 ? 20 : -20, 0, 9.8f}).build());
            if (!"onShake()".equals(lastJs(a))) {
                waitFor(() -> System.currentTimeMillis() - sent > 120);
            }
        }
        assertEquals(6, readings);
        assertEquals("onShake()", lastJs(a));
        // The listener is removed once the shake is reported, and the third argument "1" plays
        // R.raw.shaking.
        assertFalse(shadowOf(sm).hasListener(listener));
        SoundPool pool = ReflectionHelpers.getField(App.getInstance(), "mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.shaking));
        // The end callback is posted 3000 ms later: after 2900 ms it has not run, and after 100 ms
        // more it has.
        shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
        assertEquals("onShake()", lastJs(a));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals("onShakeEnd()", lastJs(a));
        js(a).playSound("bomb");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.bomb));
    }

    @Test
    public void adStateAddsOneBannerAndAnInterstitialShownOnlyWhenReady() {
        WebViewActivity a = open("/yao/game.php");
        ViewGroup adRoot = (ViewGroup) a.findViewById(R.id.ad_root);
        // "banner1,it1" adds one AdView to ad_root and builds the interstitial.
        pageFinished(a).get("_phone_getAdState()").onReceiveValue("\"banner1,it1\"");
        assertEquals(1, adRoot.getChildCount());
        assertTrue(adRoot.getChildAt(0) instanceof AdView);
        assertNotNull(ReflectionHelpers.getField(a.mFragment, "mInterstitialAd"));
        // The interstitial has not loaded, so showItAd opens nothing.
        js(a).showItAd();
        assertNull(shadowOf(a).getNextStartedActivity());
        // The same state reported again adds no second banner.
        pageFinished(a).get("_phone_getAdState()").onReceiveValue("\"banner1,it1\"");
        assertEquals(1, adRoot.getChildCount());
    }

    // ---- driving helpers ----

    private WebViewActivity open(String path) {
        return open(new Intent().putExtra("ext_url", HOST + path));
    }

    private WebViewActivity open(Intent intent) {
        // setup runs the activity through create, start and resume.
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Running the main looper lets posted work, such as the first page load, finish before the
        // test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The page opens a link through DkJs.go; returns the intent its screen started for result. */
    private static Intent go(WebViewActivity a, String path) {
        // Always uses theme "red"; the test checks that the opener started one activity for
        // result.
        js(a).go(HOST + path, "", "", "", "red");
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Hands the finished screen's result back to the screen that opened it. */
    private static void returnTo(Activity opener, Intent started, Activity done) {
        shadowOf(opener).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static WebView web(WebViewActivity a) {
        return a.mFragment.getLoadWebView().mWebView;
    }

    private static JsInterface js(WebViewActivity a) {
        return (JsInterface) shadowOf(web(a)).getJavascriptInterface("DkJs");
    }

    /** Runs a page's call on a thread of its own, as the WebView's bridge does, then lets the UI thread run. */
    private static void onBridgeThread(Runnable call) throws InterruptedException {
        // join comes before idle, so everything the call posted is queued by the time the main
        // looper runs.
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastJs(WebViewActivity a) {
        // valueOf turns a missing script into "null", so startsWith and endsWith never meet a
        // null.
        return String.valueOf(shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Runs what makes the fragment ask its page. ShadowWebView keeps only the last script, so a recording view
     * stands in for the page meanwhile; returns each script asked, in order, with its answer slot.
     */
    private static Map<String, ValueCallback<String>> asked(WebViewActivity a, Runnable action) {
        Map<String, ValueCallback<String>> asked = new LinkedHashMap<>();
        LoadWebView lw = a.mFragment.getLoadWebView();
        WebView real = lw.mWebView;
        lw.mWebView = new WebView(a) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                asked.put(script, callback);
            }
        };
        try {
            action.run();
        } finally {
            lw.mWebView = real;
        }
        return asked;
    }

    /** The WebView reports the page finished. */
    private static Map<String, ValueCallback<String>> pageFinished(WebViewActivity a) {
        WebView real = web(a);
        // Reports the page finished at the URL the WebView last loaded.
        return asked(a, () -> shadowOf(real).getWebViewClient().onPageFinished(real, shadowOf(real).getLastLoadedUrl()));
    }

    private static void assertEncrypted(String path) {
        // Waits for the post to arrive, because it is sent from another thread.
        assertTrue(waitFor(() -> server.last.containsKey(path)));
        Map<String, String> form = server.last.get(path);
        // An encrypted post carries only the field "input". Its Base64 decodes to a non-empty
        // length that is a multiple of 512 bytes, e.g. 512 or 1024.
        assertEquals(Collections.singleton("input"), form.keySet());
        int n = Base64.getDecoder().decode(form.get("input")).length;
        assertTrue(n > 0 && n % 512 == 0);
    }

    /** Waits for an encrypted post to path, then for the app to store the new user the server answered. */
    private String storedUserAfter(String path, String before) {
        assertEncrypted(path);
        // The user counts as stored once the saved passport has changed from before and the server
        // knows it.
        assertTrue(waitFor(() -> !before.equals(passport()) && server.users.containsKey(passport())));
        return passport();
    }

    private String passport() {
        return SPUtil.getInstant(app).get("passport", "").toString();
    }
}
