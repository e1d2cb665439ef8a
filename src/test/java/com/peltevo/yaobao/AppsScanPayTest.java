/*
 * Robolectric tests of the app's sharing, payment, recommended-app list and QR scanning, all run
 * against the test server set up in AppTestBase. Most tests open WebViewActivity on a server page
 * and call the page's JS bridge directly. They then idle the main looper and check toasts, started
 * intents, dialogs or the last script evaluated in the WebView. The recommended-app tests follow
 * paging, refresh, download and the downloaded check. The scan tests build camera preview frames
 * holding a generated QR code and feed them until the scanner activity finishes.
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
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.peltevo.yaobao.adapter.BasePageAdapter;
import com.peltevo.yaobao.bean.RecAppInfo;
import com.peltevo.yaobao.fragment.RecAppFragment;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.qrcode.camera.CameraManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.RecAppEnv;
import com.peltevo.yaobao.util.WXShareManager;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.wxapi.WXEntryActivity;
import com.peltevo.yaobao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Share, pay, recommended apps, QR scan. */
public class AppsScanPayTest extends AppTestBase {

    private WebViewActivity openPage(String path) {
        // The URL is built through ConnectionUtil.htmlUrl so it points at the test server. setup
        // runs the activity through create, start and resume.
        Intent it = new Intent(app, WebViewActivity.class).putExtra("ext_url", ConnectionUtil.htmlUrl(app, path));
        return Robolectric.buildActivity(WebViewActivity.class, it).setup().get();
    }

    private static WebView web(WebViewActivity page) {
        // The WebView is reached through the activity's fragment and its loading view; the tests
        // read evaluated JavaScript from it.
        return page.mFragment.getLoadWebView().mWebView;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- recommended apps

    @SuppressWarnings("unchecked")
    private static List<RecAppInfo> items(RecyclerView list) {
        // The cast assumes the adapter is a BasePageAdapter of RecAppInfo; the returned list is
        // what the adapter currently shows.
        return ((BasePageAdapter<RecAppInfo>) list.getAdapter()).getItems();
    }

    private RecyclerView openAppList() {
        WebViewActivity page = openPage("/yao/index.php");
        // The bridge call starts RecAppActivity for a result. Idling lets any work the call posted
        // to the main thread run before the started intent is read.
        page.mFragment.getJsInterface().gotoAppList("好游戏", "");
        shadowOf(page.getMainLooper()).idle();
        Intent it = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity a = Robolectric.buildActivity(RecAppActivity.class, it).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The first page holds 30 items, so waiting for exactly 30 confirms the first load from
        // the server has finished.
        assertTrue(waitFor(() -> items(list).size() == 30));
        return list;
    }

    @Test
    public void recAppsPageAtFooterAndRefreshPageZero() {
        RecyclerView list = openAppList();
        // The first request asks for start=0 and size=30, and start=1 must not have been sent
        // before any scroll.
        assertTrue(served("/phone/yao.php", "act=gamelist", "start=0", "size=30"));
        assertFalse(served("start=1"));

        // Scrolling to the last item loads the next page, and the total grows from 30 to 35.
        // Because start=1 follows 30 items, start counts pages, not items.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(waitFor(() -> items(list).size() == 35));
        assertTrue(served("/phone/yao.php", "act=gamelist", "start=1"));

        // The log is cleared so the start=0 check below can only match the refresh request, not
        // the first load.
        server.log.clear();
        SwipeRefreshLayout swipe = ((Activity) list.getContext()).findViewById(R.id.swipe_refresh_widget);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Refresh replaces the list with page zero again, dropping it from 35 back to 30 items.
        assertTrue(waitFor(() -> items(list).size() == 30 && served("act=gamelist", "start=0")));
    }

    @Test
    public void recAppDownloadsThenInstallsAndTellsList() throws Exception {
        PackageInfo dm = new PackageInfo();
        // The system download provider's package is installed before the list opens, because the
        // download below goes through DownloadManager.
        dm.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(dm);
        RecyclerView list = openAppList();
        RecAppInfo game = items(list).get(0);

        // Tapping the item's button opens a CtDialog, and its positive button is what queues the
        // download.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rec_app_item_bt_tv).performClick();
        ((CtDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager sdm = Shadow.extract(app.getSystemService(DownloadManager.class));
        // Exactly one request is queued, and the download id stored on the item maps back to a
        // request for the game's URL.
        assertEquals(1, sdm.getRequestCount());
        long id = game.getDownloadingId(app);
        assertEquals(game.url, shadowOf(sdm.getRequest(id)).getUri().toString());

        // Robolectric's download manager only records requests, so the APK is fetched from the
        // game URL and written to the item's destination file here.
        try (InputStream in = new URL(game.url).openStream();
                FileOutputStream out = new FileOutputStream(game.getDownloadDstFile())) {
            out.write(in.readAllBytes()); // what DownloadManager would have written
        }
        // The completion broadcast carries the request id. The app has to match it to the item,
        // mark the item downloaded and start the installer.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertTrue(waitFor(game::isDownloaded));
        // The installer intent is ACTION_VIEW with the APK MIME type and the downloaded file's
        // path as its data.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(game.getDownloadDstFile().getPath(), install.getData().getPath());
    }

    // Two downloads the download manager no longer knows are both dropped in one pass.
    @Test
    public void recAppDropsEveryVanishedDownload() {
        RecyclerView list = openAppList();
        // mGameDownloads maps game id to download id. Ids 901 and 902 were never queued in the
        // shadow download manager.
        Map<String, String> rec = App.getInstance().getDownloadingStates(app).mGameDownloads;
        rec.put(items(list).get(0).gameid, "901");
        rec.put(items(list).get(1).gameid, "902");
        // Notifying the content URI makes the list recheck its recorded downloads. Both unknown
        // ids must be removed in that single pass, which leaves the map empty.
        app.getContentResolver().notifyChange(RecAppFragment.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.isEmpty());
    }

    @Test
    public void recAppInfoDownloadedOnlyWithRightSizeAndMd5() throws Exception {
        RecAppInfo info = new RecAppInfo();
        info.gameid = "t1";
        // updateIsDownloaded inspects a three-byte file named after the game id in the game
        // download directory.
        try (FileOutputStream out = new FileOutputStream(new File(RecAppEnv.appGameDownloadDir(), "t1.apk"))) {
            out.write("abc".getBytes("UTF-8"));
        }
        info.size = 3;
        info.md5 = "900150983CD24FB0D6963F7D28E17F72";
        // The uppercase digest is accepted, so the comparison ignores case. A wrong size, or a
        // digest that differs in its last digit, makes the file count as not downloaded.
        assertTrue(info.updateIsDownloaded());
        info.size = 4;
        assertFalse(info.updateIsDownloaded());
        info.size = 3;
        info.md5 = "900150983cd24fb0d6963f7d28e17f73";
        assertFalse(info.updateIsDownloaded());
        // isDownloaded reflects the last update, which failed.
        assertFalse(info.isDownloaded());
    }

    // ---- QR scan

    private ActivityController<? extends CaptureScanActivity> openScanner(Class<? extends CaptureScanActivity> cls) {
        // Every media source is given a 100 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<? extends CaptureScanActivity> c = Robolectric.buildActivity(cls).setup();
        SurfaceView sv = c.get().findViewById(R.id.preview_view);
        // Robolectric creates no real surface, so surfaceCreated is called on each registered
        // callback by hand. The decode handler is awaited because it only appears after that.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(sv.getHolder());
        }
        assertTrue(waitFor(() -> c.get().getHandler() != null));
        return c;
    }

    private static Camera camera() {
        // camera is a private field of CameraManager. The singleton is reset before every test, so
        // this reads the camera the current scanner opened.
        return ReflectionHelpers.getField(CameraManager.get(), "camera");
    }

    /** A landscape preview frame whose Y plane holds the QR code of text centred on white (blank when null). */
    private static byte[] frame(String text) throws Exception {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // The buffer holds a width*height luminance plane plus half as much again; for example, a
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Filling every byte with 255 makes the luminance plane white, which is the whole blank
        // frame when text is null.
        Arrays.fill(data, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            // The 200x200 code is centred, so the preview must be at least 200 pixels in each
            // direction for these offsets to stay non-negative.
            int x0 = (size.width - 200) / 2, y0 = (size.height - 200) / 2;
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    // The Y plane is row-major: row y0+y, column x0+x. Dark modules become 0
                    // (black) and light ones stay 255.
                    data[(y0 + y) * size.width + x0 + x] = m.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    /** Hands the frame to the camera until the scanner finishes (a frame only counts when one was requested). */
    private static void scan(ActivityController<? extends CaptureScanActivity> c, byte[] frame) {
        ShadowCamera sc = Shadow.extract(camera());
        assertTrue(waitFor(() -> {
            // Feeding the frame inside the condition repeats it every polling round until a decode
            // finishes the activity, within waitFor's 10 s limit.
            sc.invokePreviewCallback(frame);
            return c.get().isFinishing();
        }));
    }

    @Test
    public void scanWithHandleQrOpensScanPage() throws Exception {
        ActivityController<? extends CaptureScanActivity> c = openScanner(CaptureScanActivityWithHandleQr.class);
        scan(c, frame("hello 42"));
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The decoded text is URL-encoded into the qrcode parameter, with the space becoming '+'.
        assertEquals("http://localhost:18090/yao/scan.php?qrcode=hello+42", next.getStringExtra("ext_url"));
        c.pause();
    }

    @Test
    public void scanReturnsTextAfterFrameWithoutCode() throws Exception {
        ActivityController<? extends CaptureScanActivity> c = openScanner(CaptureScanActivity.class);
        ShadowCamera sc = Shadow.extract(camera());
        // A blank frame is offered first, to show that a frame with no code does not end the scan.
        sc.invokePreviewCallback(frame(null));
        // the blank frame gives no result; the code frame decodes only because the handler asked for another frame
        byte[] code = frame("hello 42");
        scan(c, code);
        // Plain CaptureScanActivity hands the text back as its result instead of opening a page,
        // so no activity is started.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("hello 42", shadowOf(c.get()).getResultIntent().getStringExtra(CaptureScanActivity.SCAN_RESULT));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        c.pause();
    }

    @Test
    public void flashTogglesTorchOrReportsError() {
        ActivityController<? extends CaptureScanActivity> c = openScanner(CaptureScanActivity.class);
        // The default camera parameters list no torch mode, so the first tap can only show the
        // flash error toast.
        c.get().findViewById(R.id.image_flash).performClick();
        assertEquals(app.getString(R.string.qr_flash_error), toast());

        Camera.Parameters p = camera().getParameters();
        // Listing off and torch in flash-mode-values lets the next two taps switch to torch and
        // back.
        p.set("flash-mode-values", "off,torch");
        camera().setParameters(p);
        c.get().findViewById(R.id.image_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        c.get().findViewById(R.id.image_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        // Only the earlier error toast was shown; the successful toggles show none.
        assertEquals(1, ShadowToast.shownToastCount());
        c.pause();
    }

    // ---- share

    @Test
    public void shareByTypeWithoutAppsOrByDialog() {
        WebViewActivity page = openPage("/yao/index.php");
        JsInterface js = page.mFragment.getJsInterface();
        // With the WeChat friends channel chosen and WeChat not installed, the share ends in a
        // toast asking to install it.
        js.doUserShare("invite", "weixinfriends", "t", "w", "", "", "http://localhost:18090/yao/index.php");
        shadowOf(page.getMainLooper()).idle();
        assertEquals(app.getString(R.string.install_weixin_first), toast());

        js.doUserShare("invite", "qq", "t", "w", "", "", "http://localhost:18090/yao/index.php");
        shadowOf(page.getMainLooper()).idle();
        assertEquals("未安装QQ", toast());

        // An empty channel opens the share chooser dialog, recognised here by its QQ zone entry.
        js.doUserShare("invite", "", "t", "w", "tip text", "", "http://localhost:18090/yao/index.php");
        shadowOf(page.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(d.findViewById(R.id.dialog_share_qzone));
    }

    @Test
    public void weChatShareResultPostsUserShare() {
        WebViewActivity page = openPage("/yao/index.php");
        page.mFragment.getJsInterface().doUserShare("invite7", "weixinpublic", "t", "w", "", "", "http://localhost:18090/");
        shadowOf(page.getMainLooper()).idle();

        // A non-zero errCode shows the share-failed toast. errCode 0 posts usershare with the
        // reason given when the share was started.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = -4;
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        assertEquals(app.getString(R.string.share_failed), toast());

        resp.errCode = 0;
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
        // The reason invite7 from doUserShare reaches the server, so it is kept between the bridge
        // call and the WeChat callback.
        assertTrue(waitFor(() -> served("/phone/yao.php", "act=usershare", "reason=invite7")));
    }

    // ---- pay

    private static String base64(String s) {
        // Orders reach gotoEPay Base64-encoded; NO_WRAP keeps the encoded argument free of line
        // breaks.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void aliPayUnpaidOnBetOrderGoesBackToBet() {
        WebViewActivity page = openPage("/yao/betorder.php");
        // The callback gets the order id and '0' for unpaid. On the bet order page, the activity
        // then finishes with result code 16 and a back-to URL for the bet page.
        page.mFragment.getJsInterface().gotoEPay("o1", "1", base64("partner=\"2088\"&out_trade_no=\"o1\""), "payEnd");
        assertTrue(waitFor(() -> "payEnd('o1','0')".equals(shadowOf(web(page)).getLastEvaluatedJavascript())
                && page.isFinishing()));
        assertEquals(16, shadowOf(page).getResultCode());
        assertEquals("/yao/bet.php", shadowOf(page).getResultIntent().getStringExtra("ext_url_back_to"));
    }

    @Test
    public void weChatPayAnswerRunsPageCallback() {
        WebViewActivity page = openPage("/yao/index.php");
        JsInterface js = page.mFragment.getJsInterface();
        // Pay type "2" with a JSON order takes the WeChat route; without WeChat installed it only
        // shows a toast.
        js.gotoEPay("o2", "2", base64("{\"appid\":\"wx1\",\"prepayid\":\"p1\"}"), "payEnd");
        assertEquals(app.getString(R.string.wx_pay_not_installed), toast());

        // what payWX does once WeChat is there (the SDK accepts only WeChat's own signed package)
        WXShareManager.getInstant(page).setOnWeiXinPayListener(ReflectionHelpers.getField(js, "onWeiXinPayListener"));
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
        // errCode 0 makes the callback report '1' for paid, and unlike the bet order case the page
        // stays open.
        assertTrue(waitFor(() -> "payEnd('o2','1')".equals(shadowOf(web(page)).getLastEvaluatedJavascript())));
        assertFalse(page.isFinishing());
    }

    @Test
    public void payStartedFromTheBridgeThreadAnswersThePage() throws Exception {
        WebViewActivity page = openPage("/yao/index.php");
        // gotoEPay is called off the main thread, as a WebView bridge call would be, and the
        // callback must still reach the page. join ensures the call has returned before the wait
        // starts.
        Thread bridge = new Thread(() -> page.mFragment.getJsInterface().gotoEPay("o3", "1", base64("out_trade_no=\"o3\""), "payEnd"));
        bridge.start();
        bridge.join();
        assertTrue(waitFor(() -> "payEnd('o3','0')".equals(shadowOf(web(page)).getLastEvaluatedJavascript())));
    }
}
