/*
 * Runs the app end to end and prints where it ended up instead of asserting. It first makes sure a
 * server answers on PORT and sets the device identifiers the app reads. It then launches
 * LaunchActivity and advances time until that activity starts another. Finally it builds
 * MainActivity from that intent, lets it run, and prints the screen, the last URL loaded by the
 * first WebView found and the passport that ConnectionUtil returns.
 */
package com.peltevo.yaobao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.peltevo.yaobao.util.ConnectionUtil;

import org.junit.Test;
import stubs.server.YaobaoServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.Socket;
import java.time.Duration;

/**
 * Not a test: starts the app as its host would (mvn -B -q test -Dtest=StartApp). Plays the host's
 * part (device ids, the backend stand-in when nothing answers on its port), launches LaunchActivity,
 * lets the splash run and prints the screen reached, the home page URL and the stored passport.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The port that the app's page and request URLs use; a server must listen here for them to be
     * answered.
     */
    static final int PORT = 18090;

    @Test
    public void start() throws Exception {
        // A successful connection means a server is already running, so only a failed probe starts
        // YaobaoServer in-process.
        try {
            new Socket("localhost", PORT).close();
        } catch (Exception e) {
            YaobaoServer.start(PORT);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Sets fixed device and Android ids, so registration sees the same identifiers on every
        // run.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718"); // Util.getAndroidId reads it here

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = null;
        // Runs at most 200 rounds, each sleeping 50 ms for server threads and advancing the main
        // looper 100 ms. That gives the splash up to 20 s of looper time.
        for (int i = 0; i < 200 && next == null; i++) { // the splash waits for the server, then 1.5 s (+3 s with a start image)
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            next = shadowOf(launch).getNextStartedActivity();
        }
        if (next == null) {
            System.out.println("screen: " + launch.getClass().getSimpleName() + " (no next screen)");
            return;
        }
        // Building MainActivity from the captured intent passes on whatever extras the splash set.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Forty rounds give the home page 4 s of looper time to load before its state is read.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        WebView web = findWebView(main.getWindow().getDecorView());
        System.out.println("screen: " + main.getClass().getSimpleName());
        System.out.println("page: " + (web == null ? "" : shadowOf(web).getLastLoadedUrl()));
        System.out.println("passport: " + ConnectionUtil.getInstance().getPassport(main));
    }

    /**
     * Searches the view tree depth-first and returns the first WebView in child order, or null
     * when there is none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
