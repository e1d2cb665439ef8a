/*
 * Shared Robolectric base for the app tests. Before each test it makes sure one YaobaoServer runs
 * on port 18090 and empties its request log and last-request record. It also fixes the device and
 * Android ids, then clears the static self-typed fields of the app's singleton utilities so each
 * test builds them afresh. Subclasses drive the app and use waitFor to pump the main looper while
 * background threads finish. They use served to check which requests reached the server.
 */
package com.peltevo.yaobao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.peltevo.yaobao.qrcode.camera.CameraManager;
import com.peltevo.yaobao.util.AreaUtil;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.UpdateUtil;
import com.peltevo.yaobao.util.WXPay;
import com.peltevo.yaobao.util.WXShareManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.YaobaoServer;

/** The host's part for every test: the backend stand-in on the app's port, device ids, fresh singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server lives across all tests in the JVM; it is started lazily on the first
     * setup and never stopped here.
     */
    protected static YaobaoServer server;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        if (server == null) {
            server = YaobaoServer.start(18090);
        }
        server.log.clear();
        server.last.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The same ANDROID_ID goes into both the secure and the system table, so code reading
        // either table sees one value.
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        for (Class<?> c : new Class<?>[] {ConnectionUtil.class, AreaUtil.class, UpdateUtil.class, DialogUtil.class,
                WXShareManager.class, WXPay.class, CameraManager.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Only a static field whose type is the class itself is reset, which is the cached
                // instance of a getInstance-style singleton; other statics keep their values.
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    ReflectionHelpers.setStaticField(f, null);
                }
            }
        }
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    protected static boolean waitFor(BooleanSupplier cond) {
        // The loop runs 500 rounds of a 20 ms looper idle plus a 20 ms sleep. The looper is
        // advanced before each check so callbacks posted by worker threads run, and an interrupt
        // ends the wait with false.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** True once the server has received a request whose log line contains all the given parts. */
    protected static boolean served(String... parts) {
        // Iterates while holding the list's monitor, so a writer locking the same list cannot
        // change it mid-scan.
        synchronized (server.log) {
            for (String line : server.log) {
                boolean all = true;
                for (String p : parts) {
                    // A line matches only if it contains every part. With no parts, any logged
                    // line matches; an empty log never matches.
                    all &= line.contains(p);
                }
                if (all) {
                    return true;
                }
            }
        }
        return false;
    }
}
