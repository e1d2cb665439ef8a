/*
 * Drives LaunchActivity and MainActivity under Robolectric against the shared test server held in
 * AppTestBase's server field. It checks which requests arrived with served and polls asynchronous
 * outcomes with waitFor. The launch tests follow the stored passport through SPUtil and detect the
 * hand-off to MainActivity from the next started intent. The home tests reach into fragments by
 * tag and into dialogs by view id. Some tests clear or replace static singletons by reflection,
 * either to start as a new process would or to hold back background work.
 */
package com.peltevo.yaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.view.LoadWebView;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.server.YaobaoServer;

/** Launch, home, page tabs and the launch error path. */
public class LaunchAndHomeTest extends AppTestBase {

    /**
     * Pops the next started intent, so each intent is inspected only once. It is true only when
     * that intent names MainActivity; under waitFor, an intent for any other activity is consumed
     * and polling goes on.
     */
    private static boolean startedMain(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /**
     * Returns the stored passport as a string, with "" meaning none, so tests can compare it or
     * test it for emptiness without null checks.
     */
    private String passport() {
        return SPUtil.getInstant(app).get("passport", "").toString();
    }

    @Test
    public void firstRunRegistersNextRunLogsInAndShowsCachedStartImage() throws Exception {
        // On a first run there is no stored passport, so the launch registers through the coin
        // request before handing over. The passport it stores must be one the server has recorded
        // as a user.
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(waitFor(() -> startedMain(first)));
        assertTrue(served("/phone/yquick.php", "act=coin", "ugid="));
        String passport = passport();
        assertTrue(server.users.containsKey(passport));
        // The passport must live only in the app's preferences; the system settings entry under
        // that key stays unset.
        assertNull(Settings.System.getString(app.getContentResolver(), "com.peltevo.yaobao_p")); // no other app may read it
        assertEquals("version=1.0&passport=" + passport, Util.getUrlFromPostAgent(app, "")); // a page's empty post too

        // The second launch must not reuse the ConnectionUtil instance built by the first one.
        ReflectionHelpers.setStaticField(ConnectionUtil.class, "connectionUtil", null); // a new process
        File folder = new File(MUtil.getCacheFolder(app) + "startLogo");
        folder.mkdirs();
        // An empty file in the startLogo cache folder is enough to send the next launch down the
        // start-image path.
        new FileOutputStream(new File(folder, "start.png")).close();
        LaunchActivity next = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Reading the splash handler lets the test watch for the pending message 2 instead of a
        // started intent.
        Handler splash = ReflectionHelpers.getField(next, "handler");
        assertTrue(waitFor(() -> splash.hasMessages(2))); // the start image is up, MainActivity is due later
        assertTrue(served("/phone/ylogin.php", "passport=" + passport));
        // Two seconds of looper time are not enough when a start image is shown, so MainActivity
        // must still be pending here. It arrives only after waitFor advances further.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(startedMain(next));
        assertTrue(waitFor(() -> startedMain(next)));
        assertEquals(passport, passport());
    }

    @Test
    public void loggedOutUserSkipsLoginAndRegistration() {
        // With the logout flag set, the launch must neither register nor log in, yet it still
        // reaches MainActivity.
        SPUtil.getInstant(app).save("logout", true);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(waitFor(() -> startedMain(launch)));
        assertFalse(served("/phone/yquick.php"));
        assertFalse(served("/phone/ylogin.php"));
    }

    @Test
    public void failedLoginClearsStoredUser() {
        // The server has no user for this passport, so ylogin fails. The app is expected to drop
        // the passport, set logout to true and make ConnectionUtil report an empty passport.
        SPUtil.getInstant(app).save("passport", "19999.0badc0de");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Waiting for the cleared passport first makes sure the login reply was handled before the
        // request and the flags are checked.
        assertTrue(waitFor(() -> passport().isEmpty()));
        assertTrue(served("/phone/ylogin.php", "passport=19999.0badc0de"));
        assertEquals(true, SPUtil.getInstant(app).get("logout", false));
        assertEquals("", ConnectionUtil.getInstance().getPassport(app));
        assertTrue(waitFor(() -> startedMain(launch)));
    }

    // Leaving the splash before its timer or the reply: no MainActivity afterwards; the reply is still stored.
    @Test
    public void leftSplashStartsNoMain() {
        // In the first case logout is set, so no request is in flight and only the splash timer
        // could start MainActivity.
        SPUtil.getInstant(app).save("logout", true);
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class).setup();
        c.get().finish();
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(startedMain(c.get()));

        // In the second case a registration request is still in flight when the activity is
        // destroyed. The passport it returns must still be saved, but no hand-off may follow.
        SPUtil.getInstant(app).save("logout", false);
        ActivityController<LaunchActivity> d = Robolectric.buildActivity(LaunchActivity.class).setup();
        d.get().finish();
        d.pause().stop().destroy();
        assertTrue(waitFor(() -> !passport().isEmpty()));
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(startedMain(d.get()));
    }

    // The start-image cleanup keeps the images being fetched (their thread held back) and drops the rest.
    @Test
    public void startLogoCleanupKeepsListedImages() throws Exception {
        File folder = new File(MUtil.getCacheFolder(app) + "startLogo");
        folder.mkdirs();
        // The file is named by the URL-encoded image address, the same naming the home test
        // expects for downloaded start images.
        File kept = new File(folder, URLEncoder.encode("http://localhost:18090/img/start1.png"));
        File old = new File(folder, "old.png");
        new FileOutputStream(kept).close();
        new FileOutputStream(old).close();
        // The single worker thread is taken up by a task waiting on this latch. Any download
        // submitted through the swapped MThreadManager queues behind it, so the kept file stays
        // empty while the deletion is checked.
        CountDownLatch hold = new CountDownLatch(1);
        ExecutorService one = Executors.newSingleThreadExecutor();
        one.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        MThreadManager held = new MThreadManager();
        // Replacing both the pool and the static instance routes the background work of
        // getStartLogo into the held executor.
        ReflectionHelpers.setField(held, "mPool", one);
        ReflectionHelpers.setStaticField(MThreadManager.class, "threadManager", held);
        try {
            App.getInstance().getStartLogo();
            assertTrue(waitFor(() -> !old.exists()));
            assertTrue(kept.exists());
        } finally {
            hold.countDown();
            ReflectionHelpers.setStaticField(MThreadManager.class, "threadManager", null);
        }
        // Once released, the queued fetch fills the kept file, which shows it was listed for
        // download and not merely skipped.
        assertTrue(waitFor(() -> kept.length() > 0));
    }

    @Test
    public void homeLoadsIndexChecksUpdateUploadsLogBindsPushFetchesStartImagesAndAsksOnBack() throws Exception {
        // Registering this user on the server lets the stored passport log in.
        YaobaoServer.User user = new YaobaoServer.User();
        user.passport = "10500.home";
        server.users.put(user.passport, user);
        SPUtil.getInstant(app).save("passport", user.passport);
        // Writes a GB2312 crash log containing a line break. The upload must send its text with
        // the newline removed, so "at Foo" follows the first line directly, and must then delete
        // the file.
        File log = new File(MUtil.getSDPath(), "com.peltevo.yaobao.log");
        log.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("崩溃了\nat Foo".getBytes(Charset.forName("GB2312")));
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fragment "0" is the home tab. Its mWebView field is a LoadWebView, whose own mWebView
        // field is the WebView that loads pages.
        WebView web = ((LoadWebView) ReflectionHelpers.getField(
                main.getSupportFragmentManager().findFragmentByTag("0"), "mWebView")).mWebView;
        // The index URL carries version and passport as query parameters, the same pair the post
        // agent string holds.
        assertTrue(waitFor(() -> ("http://localhost:18090/yao/index.php?version=1.0&passport=" + user.passport)
                .equals(shadowOf(web).getLastLoadedUrl())));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && "发现新版本".equals(text(ShadowDialog.getLatestDialog(), R.id.alertTitle))));
        assertTrue(waitFor(() -> served("/phone/yelog.php", "passport=" + user.passport) && !log.exists()));
        assertEquals("崩溃了at Foo", server.last.get("/phone/yelog.php").get("log"));
        // Push binding sends the passport and must leave a channel id on the server's record of
        // this user.
        assertTrue(waitFor(() -> served("/phone/ypush.php", "act=bind", "passport=" + user.passport)));
        assertTrue(waitFor(() -> user.channelId != null));
        // After the startlogo request, both images must be fetched into the cache folder under
        // their URL-encoded names.
        assertTrue(served("/phone/yao.php", "act=startlogo"));
        File folder = new File(MUtil.getCacheFolder(app) + "startLogo");
        assertTrue(waitFor(() -> new File(folder, URLEncoder.encode("http://localhost:18090/img/start1.png")).length() > 0
                && new File(folder, URLEncoder.encode("http://localhost:18090/img/start2.png")).length() > 0));

        // Back on the home screen does not finish the activity; it opens a confirm dialog with the
        // exit message.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.exit_confirm), text(exit, R.id.message));
        assertFalse(main.isFinishing());
    }

    @Test
    public void pageIndexAddsAndShowsOnlyThatPageAndClampsToLast() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        FragmentManager fm = c.get().getSupportFragmentManager();
        // Index 2 with a URL adds only the tab tagged "2", hides the others and marks it visible
        // to the user.
        c.newIntent(new Intent().putExtra("ext_page_index", 2).putExtra("ext_url", "http://localhost:18090/yao/my.php"));
        assertTrue(waitFor(() -> Arrays.asList("2").equals(shownTags(fm))));
        assertTrue(fm.findFragmentByTag("2").getUserVisibleHint());
        // Index 9 is past the last tab, so it is clamped to 5 and no fragment "9" is created. The
        // manager then holds only "0", "2" and "5", three in all, because a tab is added only when
        // first shown.
        c.newIntent(new Intent().putExtra("ext_page_index", 9));
        assertTrue(waitFor(() -> Arrays.asList("5").equals(shownTags(fm))));
        assertNull(fm.findFragmentByTag("9"));
        assertEquals(3, fm.getFragments().size());
    }

    /**
     * Collects the tags of fragments that are not hidden, in the manager's order. Tests use it to
     * check that exactly one tab is shown.
     */
    private static List<String> shownTags(FragmentManager fm) {
        List<String> tags = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (!f.isHidden()) {
                tags.add(f.getTag());
            }
        }
        return tags;
    }

    /**
     * Reads the text of a view inside a dialog; the view must be a TextView, as the alert title
     * and message are.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
