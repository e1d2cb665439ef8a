/*
 * Exercises the update flow, the crash log and the network helpers under them, all against the
 * shared test server from AppTestBase. Download outcomes arrive as Handler messages on the main
 * looper. The tests record msg.what for each non-progress message and compare the whole sequence,
 * while waitFor gives those messages time to be delivered. Extra server paths are added to the
 * underlying HttpServer by reflection and tolerate already being registered, since the server is
 * shared across tests.
 */
package com.peltevo.yaobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;

import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.bean.User;
import com.peltevo.yaobao.bean.Version;
import com.peltevo.yaobao.util.UpdateUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.view.CtDialog;
import com.sun.net.httpserver.HttpServer;
import com.torsavio.util.MExceptionHandler;
import com.torsavio.util.MNetWorkUtil;
import com.torsavio.util.MUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Update, crash log and the rules they rest on: result flags, broken JSON, download outcomes. */
public class UpdateAndCrashTest extends AppTestBase {
    /**
     * The download is expected to land in the cache folder under this URL's last path segment,
     * yaobao-1.1.apk.
     */
    private static final String APK = "http://localhost:18090/apk/yaobao-1.1.apk";

    @Test
    public void upgradeDownloadsApkWithProgressNotificationThenInstalls() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity runs the update check, which must end in a CtDialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof CtDialog));
        CtDialog dialog = (CtDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the download and posts a progress notification with id 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));

        // Peeking rather than popping keeps waitFor from consuming the intent that the test takes
        // next.
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        File apk = new File(MUtil.getCacheFolder(app) + "yaobao-1.1.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // More than 4096 bytes shows the real package was written. Once the install intent is
        // sent, the notification is removed and the dialog dismissed.
        assertTrue(apk.length() > 4096);
        assertEquals(0, shadowOf(nm).size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpgradeKeepsDialogAndOffersExit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Version v = new Version();
        // A force value of "1" turns the negative button into exit, and the dialog must stay up
        // through the whole download.
        v.force = "1";
        v.url = APK;
        UpdateUtil.getInstance().showUpgradeDialog(activity, v);
        CtDialog dialog = (CtDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.update_dialog_text_exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        Button update = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // While the download runs, the button shows the downloading text and ignores clicks; both
        // return to normal when it finishes.
        update.performClick();
        assertEquals(activity.getString(R.string.downloading), update.getText());
        assertFalse(update.isClickable());
        assertTrue(waitFor(() -> activity.getString(R.string.download_finished).equals(update.getText().toString())));
        assertTrue(update.isClickable());
    }

    @Test
    public void uncaughtExceptionIsLoggedInGb2312AndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The app installs MExceptionHandler as the default handler. Its mDefaultHandler is
        // swapped for a recorder so the crash never reaches the real default handler, and the
        // original is put back in finally.
        assertTrue(handler instanceof MExceptionHandler);
        Object previous = ReflectionHelpers.getField(handler, "mDefaultHandler");
        List<Throwable> handedOn = new ArrayList<>();
        ReflectionHelpers.setField(handler, "mDefaultHandler", (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));
        try {
            RuntimeException crash = new IllegalStateException("摇一摇崩溃");
            handler.uncaughtException(Thread.currentThread(), crash);
            // The log is GB2312 and holds the exception line with its message, followed by stack
            // frames. The frame prefix matches because the exception was created inside this test
            // method, whose name begins with uncaughtException.
            byte[] bytes = Files.readAllBytes(Paths.get(MUtil.getSDPath(), "com.peltevo.yaobao.log"));
            String text = new String(bytes, Charset.forName("GB2312"));
            assertTrue(text.contains("java.lang.IllegalStateException: 摇一摇崩溃"));
            assertTrue(text.contains("at " + getClass().getName() + ".uncaughtException"));
            // The same Throwable must be handed on exactly once.
            assertEquals(Collections.singletonList(crash), handedOn);
        } finally {
            ReflectionHelpers.setField(handler, "mDefaultHandler", previous);
        }
    }

    @Test
    public void resultFlagsAndBrokenJson() {
        BaseBean bean = new BaseBean();
        // Result codes compare without regard to case: "SUCC" counts as success, "fail" as
        // failure, and null as neither.
        bean.ret = "SUCC";
        assertTrue(bean.isResultSuccess() && !bean.isResultFailed());
        bean.ret = "fail";
        assertTrue(!bean.isResultSuccess() && bean.isResultFailed());
        bean.ret = null;
        assertTrue(!bean.isResultSuccess() && !bean.isResultFailed());
        // Truncated JSON yields an empty User rather than null or an exception, with every field
        // left null.
        User user = App.getInstance().getBeanFromJson("{\"ret\":\"succ\",\"passport\":", User.class);
        assertNotNull(user);
        assertNull(user.ret);
        assertNull(user.passport);
    }

    @Test
    public void downLoadFileReportsEachOutcome() throws Exception {
        List<Integer> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An arg1 of 1 marks a progress update; every other message is an outcome and is
                // recorded by its what.
                if (msg.arg1 != 1) { // not a progress message
                    got.add(msg.what);
                }
            }
        };
        HttpServer http = ReflectionHelpers.getField(server, "server");
        try {
            // A 200 reply with length -1 has no body, and downLoadFile reports it as -3. An
            // IllegalArgumentException means the path was registered by an earlier test on the
            // shared server.
            http.createContext("/empty.apk", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        } catch (IllegalArgumentException alreadyThere) {
        }
        String dir = MUtil.getCacheFolder(app);
        MNetWorkUtil net = MNetWorkUtil.getInstant();
        // The outcomes come in call order: an unparseable URL and an unwritable path each give -2,
        // the empty body gives -3 and a normal download gives 200. With external storage pointed
        // at a missing directory the result is -1, and the partial file is removed.
        net.downLoadFile("not a url", handler, dir + "a.apk", "");
        net.downLoadFile(APK, handler, "/proc/none/a.apk", "");
        net.downLoadFile("http://localhost:18090/empty.apk", handler, dir + "b.apk", "");
        net.downLoadFile(APK, handler, dir + "c.apk", "");
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(dir, "no-sd-card")); // no space there
        net.downLoadFile(APK, handler, dir + "d.apk", "");
        assertTrue(waitFor(() -> got.size() == 5));
        assertEquals(Arrays.asList(-2, -2, -3, 200, -1), got);
        assertTrue(new File(dir + "c.apk").length() > 4096);
        assertFalse(new File(dir + "d.apk").exists());
    }

    /** A stand-in answer: the body, or with a Range header only the rest of it (206). */
    private static void serve(String path, byte[] body) {
        HttpServer http = ReflectionHelpers.getField(server, "server");
        try {
            http.createContext(path, ex -> {
                String range = ex.getRequestHeaders().getFirst("Range");
                // For a Range header of "bytes=1000-", stripping the non-digits leaves 1000, so
                // the reply is the body from index 1000 onward with status 206.
                byte[] b = range == null ? body : Arrays.copyOfRange(body, Integer.parseInt(range.replaceAll("\\D", "")), body.length);
                ex.sendResponseHeaders(range == null ? 200 : 206, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
        } catch (IllegalArgumentException alreadyThere) {
        }
    }

    @Test
    public void downloadResumesWithTheRestAndStopsWhenSpaceIsShort() throws Exception {
        List<Integer> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.arg1 != 1) {
                    got.add(msg.what);
                }
            }
        };
        // The full package is fetched directly to build a 1000-byte partial file. The resumed
        // download must then request only the rest and end byte-identical to the whole.
        byte[] whole = new URL(APK).openStream().readAllBytes();
        serve("/range.apk", whole);
        File part = new File(MUtil.getCacheFolder(app) + "part.apk");
        Files.write(part.toPath(), Arrays.copyOf(whole, 1000));
        MNetWorkUtil.getInstant().downLoadFile("http://localhost:18090/range.apk", handler, part.getPath(), "");
        assertArrayEquals(whole, Files.readAllBytes(part.toPath()));

        ShadowEnvironment.setExternalStorageDirectory(Paths.get(MUtil.getCacheFolder(app), "no-sd-card")); // no space there
        File apk = new File(MUtil.getCacheFolder(app) + "util.apk");
        Util.downLoad(APK, handler, apk.getPath());
        // The handler also received the 200 from the resumed download, so the list reads 200 then
        // -1. The -1 comes from Util.downLoad finding no space, and its target file must not
        // remain.
        assertTrue(waitFor(() -> got.size() >= 2));
        assertEquals(Arrays.asList(200, -1), got);
        assertFalse(apk.exists());
    }

    @Test
    public void uploadReadsUtf8Reply() {
        // The upload reply is decoded as UTF-8, so the Chinese text comes back unchanged.
        serve("/utf8.php", "{\"ret\":\"succ\",\"tip\":\"日志已收到\"}".getBytes(StandardCharsets.UTF_8));
        String reply = MNetWorkUtil.getInstant().upLoadFile("http://localhost:18090/utf8.php", null, "log".getBytes(), "log", "a.log");
        assertEquals("{\"ret\":\"succ\",\"tip\":\"日志已收到\"}", reply);
    }
}
