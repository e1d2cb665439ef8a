/*
 * Robolectric tests of the area display and chooser, location, push messages, the notification
 * list page and the empower login flow, all run against the test server. The login helper
 * registers a user with the server and stores its passport, while locateAt plants a network fix
 * and a geocoder answer. push and tapNewest deliver a push message and replay the notification tap
 * through PushNotifyHandleActivity. Page scripts are answered by hand through the shadow WebView,
 * and CtDialogs are found by message text and confirmed.
 */
package com.peltevo.yaobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.peltevo.yaobao.bean.Address;
import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.receiver.YHPushMessageReceiver;
import com.peltevo.yaobao.receiver.YHPushNotifyReceiver;
import com.peltevo.yaobao.util.AreaUtil;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.view.QuickBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.server.YaobaoServer;

/** Area, area chooser, push, notify list, empower, and the rules they rest on. */
public class AreaAndPushTest extends AppTestBase {
    /**
     * The logged-in user's id; push messages carry it right after the flag digit, as in "1" + UID.
     */
    static final int UID = 30001;
    /**
     * The permission the ordered notify broadcasts are sent with in these tests.
     */
    static final String PERM = "com.peltevo.yaobao.permission.RECEIVE_ORDERED_BROADCAST";

    /** Robolectric drops the manifest's android:priority of YHPushNotifyReceiver (-1000): the front screen goes first. */
    @Before
    public void notifyReceiverLast() {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof YHPushNotifyReceiver) {
                w.getIntentFilter().setPriority(-1000);
            }
        }
    }

    /** A user the server knows, stored as the app's login. */
    private String login() {
        YaobaoServer.User u = new YaobaoServer.User();
        u.uid = UID;
        // The passport is the user id, a dot and 32 hex digits. The server map is keyed by it, and
        // the app reads it from the passport preference.
        u.passport = UID + ".0123456789abcdef0123456789abcdef";
        server.users.put(u.passport, u);
        SPUtil.getInstant(app).save("passport", u.passport);
        return u.passport;
    }

    /** The device's network location, which the geocoder names as the given district. */
    private void locateAt(String district) {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        // Any fixed coordinates will do, because the district name comes from the shadow geocoder,
        // not from these numbers.
        loc.setLatitude(23.13);
        loc.setLongitude(113.36);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        // The geocoder lives inside the app's location client and is read by reflection so its
        // shadow can be given the answer.
        Geocoder geocoder = ReflectionHelpers.getField(ReflectionHelpers.getField(App.getInstance(), "mLocationClient"),
                "mGeocoder");
        android.location.Address a = new android.location.Address(Locale.CHINA);
        a.setSubLocality(district);
        // Every reverse-geocode query now returns a single address whose sub-locality is the given
        // district.
        shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
    }

    private static WebView web(Activity a) {
        if (a instanceof WebViewActivity) {
            return ((WebViewActivity) a).mFragment.getLoadWebView().mWebView;
        }
        // On MainActivity, the home page is the WebFragment tagged "0".
        return ((WebFragment) ((MainActivity) a).getSupportFragmentManager().findFragmentByTag("0")).getLoadWebView().mWebView;
    }

    private static void pageFinished(WebView w) {
        // Robolectric loads no page, so onPageFinished is called on the WebView client directly;
        // the app reacts by evaluating its page scripts.
        shadowOf(w).getWebViewClient().onPageFinished(w, w.getUrl());
    }

    /** The page answers the script the app ran last. */
    private static void answer(WebView w, String js, String value) {
        // Checks that the app evaluated exactly this script, then passes its callback the raw JSON
        // value, such as "\"440305\"" for a string or "null".
        assertEquals(js, shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /** The showing CtDialog whose message holds the text, or null. */
    private static CtDialog dialog(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only showing CtDialogs are searched, so dismissed dialogs with the same text are
            // skipped.
            if (d instanceof CtDialog && d.isShowing()
                    && ((TextView) d.findViewById(R.id.message)).getText().toString().contains(text)) {
                return (CtDialog) d;
            }
        }
        return null;
    }

    private static void ok(String text) {
        assertTrue(text, waitFor(() -> dialog(text) != null));
        dialog(text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the list row of the area with this name, as the user would. */
    private static void click(AddressActivity a, String name) {
        ListView lv = (ListView) a.findViewById(R.id.address_lv_content);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof Address && name.equals(((Address) o).name)) {
                // performItemClick with the adapter-built row fires the list's item listener as a
                // tap would. The first row with that name is the one clicked.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        fail("no row " + name);
    }

    private static Address result(Activity a) {
        // ext_result carries the chosen Address as a Serializable.
        return (Address) shadowOf(a).getResultIntent().getSerializableExtra("ext_result");
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_name)).getText().toString();
    }

    private void push(String message) {
        // setPackage keeps the broadcast inside the app. Idling afterwards lets the receiver's
        // posted work, such as showing the notification, complete.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the newest notification: PushNotifyHandleActivity sends the ordered broadcast. */
    private void tapNewest() throws Exception {
        List<Notification> all = notifications();
        // Sending the PendingIntent starts activities. The loop skips any earlier started activity
        // until PushNotifyHandleActivity is found.
        all.get(all.size() - 1).contentIntent.send();
        Intent it;
        while ((it = shadowOf(app).getNextStartedActivity()) != null
                && !it.getComponent().getClassName().equals(PushNotifyHandleActivity.class.getName())) {
        }
        assertNotNull(it);
        // Only create is run on it, and the 300 ms idle lets its delayed posts and the ordered
        // broadcast run.
        Robolectric.buildActivity(PushNotifyHandleActivity.class, it).create();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent since the last clear, not only the latest one.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    // The index page's area: a stored county shows; else locate, confirm, setareaid.
    @Test
    public void indexPageShowsStoredAreaOrLocatesAndSetsIt() {
        String pp = login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = web(main);
        TextView loc = (TextView) main.findViewById(R.id.title_location);
        pageFinished(w);
        // A stored county id makes the title show that county's name without locating.
        answer(w, "_phone_getArea()", "\"440305\"");
        assertEquals("南山区", loc.getText().toString());

        locateAt("天河区");
        pageFinished(w);
        // A null area makes the app ask the page for recommended areas next; only after that
        // answer does it offer the located district for confirmation.
        answer(w, "_phone_getArea()", "null");
        answer(w, "_phone_getRecArea()", "\"440106\"");
        ok("天河区");
        assertTrue(waitFor(() -> "天河区".equals(loc.getText().toString())));
        // Confirming sends setareaid, so the server stores 440106 on the user, and the app saves
        // it locally under C_ADDR_ID.
        assertEquals("440106", server.users.get(pp).areaid);
        assertEquals("440106", SPUtil.getInstant(app).get("C_ADDR_ID", ""));
    }

    // JS changeArea opens the chooser; its result refreshes the title from the stored area.
    @Test
    public void changeAreaOpensChooserAndShowsItsChoice() {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebFragment home = (WebFragment) main.getSupportFragmentManager().findFragmentByTag("0");
        // The bridge passes the promo message and the recommended areas through as extras on the
        // chooser intent.
        home.getJsInterface().changeArea("送10乐币", "440106");
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddressActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals("送10乐币", next.intent.getStringExtra(AddressActivity.EXT_MSG));
        assertEquals("440106", next.intent.getStringExtra(AddressActivity.EXT_REC_AREAS));

        // The title is read back from the stored C_ADDR name, not from the result intent, which is
        // empty here.
        SPUtil.getInstant(app).save("C_ADDR", "海珠区");
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, new Intent());
        assertEquals("海珠区", ((TextView) main.findViewById(R.id.title_location)).getText().toString());
        // The result also reloads the home page exactly once.
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
    }

    // Location: the chooser's header follows App.startBDLoc: failed after 30 s, then the located county.
    @Test
    public void chooserHeaderShowsLocatedCounty() {
        AddressActivity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
        assertEquals(a.getString(R.string.title_current_location, a.getString(R.string.locating)), title(a));
        App.getInstance().startBDLoc();
        // Nothing answers this first request, so after 30 s the timeout switches the header to
        // failed.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.title_current_location, a.getString(R.string.locate_failed)), title(a));

        locateAt("天河区");
        App.getInstance().startBDLoc();
        // With a fix and a geocoder answer planted, one second is enough for the header to show
        // the district.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.title_current_location, "天河区"), title(a));
        // Tapping the header offers the located county in a confirm dialog.
        a.headView.performClick();
        assertNotNull(dialog("天河区"));
    }

    // A failed fix keeps locating until the timeout reports failure; a closed chooser gets no result.
    @Test
    public void failedFixEndsInTimeoutAndClosedChooserIsDropped() {
        AddressActivity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
        // A second chooser is destroyed before locating starts, and it must keep showing locating
        // because a closed chooser receives no update.
        ActivityController<AddressActivity> closed = Robolectric.buildActivity(AddressActivity.class).setup();
        closed.pause().stop().destroy();
        App.getInstance().startBDLoc();
        BDLocation failed = ReflectionHelpers.callConstructor(BDLocation.class, ClassParameter.from(int.class, 62),
                ClassParameter.from(Location.class, new Location(LocationManager.NETWORK_PROVIDER)),
                ClassParameter.from(android.location.Address.class, null));
        ((BDLocationListener) ReflectionHelpers.getField(App.getInstance(), "myListener")).onReceiveLocation(failed);
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);
        assertEquals(a.getString(R.string.title_current_location, a.getString(R.string.locate_failed)), title(a));
        assertEquals(a.getString(R.string.title_current_location, a.getString(R.string.locating)), title(closed.get()));
    }

    private AddressActivity nested(String province) {
        // Starts the chooser one level down, at the province fetched from the area database by its
        // id.
        return Robolectric.buildActivity(AddressActivity.class, new Intent().putExtra("CID",
                AreaUtil.getInstance(app).mDBOptions2.getAddressById("province", province))).setup().get();
    }

    private static void touch(QuickBar bar, View row) {
        // Touches the bar at the row's height: y is the row's top relative to the bar plus one
        // pixel, and x is a fixed 5.
        int[] b = new int[2], r = new int[2];
        bar.getLocationInWindow(b);
        row.getLocationInWindow(r);
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, r[1] - b[1] + 1, 0));
    }

    // The side bar: the tip keeps its padding; an empty bar (one city) and a bar whose index was rebuilt take touches.
    @Test
    public void quickBarPadsTipAndTakesTouchesWhenEmptyOrStale() {
        AddressActivity gd = nested("440000");
        TextView tip = (TextView) gd.findViewById(R.id.fast_position);
        // 16 dp converted to pixels; the tip must keep exactly this padding on top and bottom.
        int pad = Math.round(16 * app.getResources().getDisplayMetrics().density);
        assertEquals(pad, tip.getPaddingTop());
        assertEquals(pad, tip.getPaddingBottom());
        QuickBar bar = (QuickBar) gd.findViewById(R.id.fast_scroller);
        // The first index row of the bar, captured before another chooser rebuilds the shared
        // index; touching it afterwards must not throw.
        View row = ((ViewGroup) bar.getChildAt(0)).getChildAt(1);
        nested("330000"); // rebuilds the shared index
        touch(bar, row);
        QuickBar bj = (QuickBar) nested("110000").findViewById(R.id.fast_scroller);
        // A province with one city gets an empty bar, and touching it must not throw.
        assertEquals(0, bj.getChildCount());
        touch(bj, bj);
    }

    // The chooser: provinces -> cities with counties -> county -> confirm -> setareaid -> ext_result up the chain.
    @Test
    public void chooserPicksCountyThroughCityList() {
        String pp = login();
        AddressActivity top = Robolectric.buildActivity(AddressActivity.class,
                new Intent().putExtra(AddressActivity.EXT_REC_AREAS, "440106,999999,440305")).setup().get();
        assertEquals(2, ((LinearLayout) top.findViewById(R.id.address_list_title_lay_recommend)).getChildCount());
        click(top, "广东");
        IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        AddressActivity cities = Robolectric.buildActivity(AddressActivity.class, next.intent).setup().get();
        assertEquals("广东", title(cities));
        View bar = cities.findViewById(R.id.fast_scroller);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(3, ((ViewGroup) ((ViewGroup) bar).getChildAt(0)).getChildCount()); // 广州市, 深圳市, 珠海市

        // Cities with counties list those counties in the same screen, so a county can be clicked
        // here.
        click(cities, "天河区");
        ok("天河区");
        assertTrue(waitFor(cities::isFinishing));
        // The result id, the server's area and the stored name all reflect the confirmed county.
        assertEquals("440106", result(cities).id);
        assertEquals("440106", server.users.get(pp).areaid);
        assertEquals("天河区", SPUtil.getInstant(app).get("C_ADDR", ""));

        // Passing the child's result to the province list makes it finish with the same
        // ext_result, carrying the choice up the chain.
        shadowOf(top).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        assertTrue(top.isFinishing());
        assertEquals("440106", result(top).id);
    }

    // Chooser rules: the stored area returns at once without the server; a failed setareaid stores nothing.
    @Test
    public void chooserStoredAreaAndFailedServer() {
        Intent guangdong = new Intent().putExtra("CID",
                AreaUtil.getInstance(app).mDBOptions2.getAddressById("province", "440000"));
        // A county equal to the stored C_ADDR_ID returns at once, with no dialog and no setareaid
        // request.
        SPUtil.getInstant(app).save("C_ADDR_ID", "440106");
        AddressActivity a = Robolectric.buildActivity(AddressActivity.class, guangdong).setup().get();
        click(a, "天河区");
        assertTrue(a.isFinishing());
        assertEquals("440106", result(a).id);

        AddressActivity b = Robolectric.buildActivity(AddressActivity.class, guangdong).setup().get();
        click(b, "南山区");
        ok("南山区");
        // After the failed setareaid the toast appears, and the request is counted as sent exactly
        // once, with no retry.
        assertTrue(waitFor(() -> "设置地区失败".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(served("/phone/yao.php", "act=setareaid", "areaid=440305"));
        assertEquals(1, server.log.stream().filter(l -> l.contains("act=setareaid")).count());
        assertFalse(b.isFinishing());
        // The failure keeps the earlier id, leaves C_ADDR empty and leaves the chooser open.
        assertEquals("440106", SPUtil.getInstant(app).get("C_ADDR_ID", ""));
        assertEquals("", SPUtil.getInstant(app).get("C_ADDR", ""));
    }

    @Test
    public void countyLookupFallsBackToCity() {
        AreaUtil.DBOptions2 db = AreaUtil.getInstance(app).mDBOptions2;
        // A city id queried as a county still resolves and is typed as a county; unknown ids and
        // names give null.
        Address byId = db.getAddressById("county", "440300");
        Address byName = db.getAddressByName("深圳市", "county");
        assertEquals("深圳市", byId.name);
        assertEquals("440300", byName.id);
        assertEquals(Address.TYPE_COUNTY, byId.type);
        assertEquals(Address.TYPE_COUNTY, byName.type);
        assertNull(db.getAddressById("county", "999999"));
        assertNull(db.getAddressByName("无此地", "county"));
    }

    @Test
    public void areaListsCloseTheirCursors() {
        AreaUtil.DBOptions2 db = AreaUtil.getInstance(app).mDBOptions2;
        List<Cursor> opened = new ArrayList<>();
        // The area database is reopened with a cursor factory that records every cursor the
        // queries create.
        ReflectionHelpers.setField(db, "db", SQLiteDatabase.openDatabase(app.getDatabasePath("area.db").getPath(),
                (d, driver, table, query) -> { opened.add(new SQLiteCursor(driver, table, query)); return opened.get(opened.size() - 1); },
                SQLiteDatabase.OPEN_READONLY));
        assertFalse(db.getCity(db.getPro().get(0).id).isEmpty());
        // getPro and getCity together open more than two cursors, and each must be closed once the
        // lists are built.
        assertTrue(opened.size() > 2);
        for (Cursor c : opened) {
            assertTrue(c.isClosed());
        }
    }

    // Push: bind uploads the push ids; a message for this user -> notification -> tap -> home page jump.
    @Test
    public void pushBindsAndMessageJumpsOnHomePage() throws Exception {
        String pp = login();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // Opening MainActivity while logged in binds push and uploads a channel id, which the
        // server then stores on the user.
        assertTrue(waitFor(() -> served("/phone/ypush.php", "act=bind", "passport=" + pp)));
        assertTrue(waitFor(() -> server.users.get(pp).channelId != null));

        // The message is the flag digit 1 and UID, then the comma-separated fields 3, the params
        // abc and the title Hello.
        push("1" + UID + ",3,abc,Hello");
        assertEquals(1, notifications().size());
        // The notification's contentView is inflated so its custom title view can be read.
        View v = notifications().get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals("Hello", ((TextView) v.findViewById(R.id.notification_title)).getText().toString());
        tapNewest();
        // With MainActivity in front, it takes the ordered broadcast and runs pushJump with the
        // params in the page.
        assertEquals("_phone_pushJump(\"abc\")", shadowOf(web(main)).getLastEvaluatedJavascript());
        assertNull(shadowOf(app).getNextStartedActivity()); // handled by the front screen: no relaunch

        c.pause(); // no screen in front: YHPushNotifyReceiver relaunches with the extras
        tapNewest();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("abc", launch.getStringExtra(YHPushNotifyReceiver.EXT_NOTIFY_PARAMS));
        // The reload count is kept to show that the new intent jumps without reloading the page.
        int reloads = shadowOf(web(main)).getReloadInvocations(); // the relaunch reaches MainActivity.onNewIntent
        c.newIntent(new Intent().putExtra("ext_notify_flag", "1").putExtra("ext_notify_params", "def"));
        assertEquals("_phone_pushJump(\"def\")", shadowOf(web(main)).getLastEvaluatedJavascript());
        assertEquals(reloads, shadowOf(web(main)).getReloadInvocations());
    }

    @Test
    public void pushForAnotherUserOrMalformedPostsNothing() {
        login();
        push("1" + (UID + 1) + ",3,abc,Hello");
        // The other user's id does not match the login, and a message without commas is malformed;
        // neither shows a notification.
        YHPushMessageReceiver.showNotification(app, "1" + UID + "abcHello");
        assertTrue(notifications().isEmpty());
    }

    // Push flag 2 and the notify list: the tap opens NotifyListActivity on push.php?abc; a later flag-2 push reloads it.
    @Test
    public void flag2PushOpensAndReloadsNotifyList() throws Exception {
        login();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        push("2" + UID + ",0,abc,Hi");
        tapNewest();
        // Flag 2 opens the notify list, with the params appended after '?'.
        Intent it = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NotifyListActivity.class.getName(), it.getComponent().getClassName());
        String base = ConnectionUtil.htmlUrl(app, "/yao/push.php");
        assertEquals(base + "?abc", it.getStringExtra("ext_url"));
        main.pause();

        NotifyListActivity list = Robolectric.buildActivity(NotifyListActivity.class, it).setup().get();
        // The list adds its own query parameters after the given ones, hence the check for a
        // following '&'.
        assertTrue(shadowOf(web(list)).getLastLoadedUrl().startsWith(base + "?abc&"));
        push("2" + UID + ",0,def,Hi");
        tapNewest();
        // The second tap reaches the open list, which reloads with the new params.
        assertTrue(shadowOf(web(list)).getLastLoadedUrl().startsWith(base + "?def&"));
    }

    // The notify list's query start: "?" kept, "&" and bare become "?", both in the list and in gotoNotifyList.
    @Test
    public void notifyListParamsStartTheQuery() {
        String base = ConnectionUtil.htmlUrl(app, "/yao/push.php");
        NotifyListActivity list = Robolectric.buildActivity(NotifyListActivity.class,
                new Intent().putExtra("ext_url", base)).setup().get();
        String[] params = {"?a=1", "&a=2", "a=3"};
        for (int i = 0; i < params.length; i++) {
            app.sendOrderedBroadcast(new Intent(YHPushNotifyReceiver.ACTION_ORDER_NOTIFY_CLICKED_ORDERED)
                    .putExtra(YHPushNotifyReceiver.EXT_NOTIFY_FLAG, "2")
                    .putExtra(YHPushNotifyReceiver.EXT_NOTIFY_PARAMS, params[i]), PERM);
            shadowOf(Looper.getMainLooper()).idle();
            // Each form ends up right after '?', both in the list's reload and in the URL
            // gotoNotifyList builds; for example, "&a=2" becomes "?a=2" and "a=3" becomes "?a=3".
            assertTrue(shadowOf(web(list)).getLastLoadedUrl().startsWith(base + "?a=" + (i + 1) + "&"));
            ConnectionUtil.getInstance().gotoNotifyList(list, params[i]);
            assertEquals(base + "?a=" + (i + 1), shadowOf(list).getNextStartedActivity().getStringExtra("ext_url"));
        }
    }

    // Empower after re-creation (rotation): the fragment manager restores the page with the empower bridge.
    @Test
    public void empowerSurvivesRecreation() {
        // recreate destroys and rebuilds the activity, so the fragment comes back from saved state
        // rather than being added anew.
        EmpowerActivity e = Robolectric.buildActivity(EmpowerActivity.class).setup().recreate().get();
        WebFragment restored = (WebFragment) e.getSupportFragmentManager().getFragments().get(0);
        // The restored fragment must carry the empower bridge, not the plain JsInterface.
        assertEquals("EmpowerJsInterface", restored.getJsInterface().getClass().getSimpleName());
    }

    // Empower: EmpowerActivity on login.php; JS login and reg store the user, bind push, broadcast and finish.
    @Test
    public void empowerLogsInForAnotherApp() {
        for (int i = 0; i < 2; i++) {
            EmpowerActivity e = Robolectric.buildActivity(EmpowerActivity.class).setup().get();
            assertTrue(shadowOf(web(e)).getLastLoadedUrl().startsWith(ConnectionUtil.htmlUrl(app, "/yao/login.php")));
            // The bridge is looked up under the name it is registered with in the WebView.
            JsInterface js = (JsInterface) shadowOf(web(e)).getJavascriptInterface("DkJs");
            if (i == 0) {
                // The first round logs in and the second registers; both must create the server
                // user, store its passport, bind push and broadcast.
                js.login("13800000000", "secret", "");
            } else {
                js.reg("13800000001", "secret", "123456", "");
            }
            assertTrue(waitFor(e::isFinishing));
            String pp = ConnectionUtil.getInstance().getPassport(e);
            assertTrue(server.users.containsKey(pp));
            assertEquals(pp, SPUtil.getInstant(app).get("passport", ""));
            assertTrue(waitFor(() -> served("/phone/ypush.php", "act=bind", "passport=" + pp)));
            assertTrue(broadcast("com.peltevo.yaobao.empower"));
            // Clearing the broadcasts stops the next round from passing on the previous round's
            // broadcast.
            shadowOf(app).clearBroadcastIntents();
        }
        EmpowerActivity e = Robolectric.buildActivity(EmpowerActivity.class).setup().get();
        // Back without logging in sends the back broadcast and finishes the activity.
        e.onBackPressed();
        assertTrue(broadcast("com.peltevo.yaobao.empower.back"));
        assertTrue(e.isFinishing());
    }
}
