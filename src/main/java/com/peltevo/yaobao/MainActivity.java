/*
 * Hosts the app's web pages as fragments tagged "0" to "5" in one container and shows one page at
 * a time by hiding the others and setting user-visible hints. onCreate builds the home page with
 * tag "0", starts the update check and the error-log upload, and starts the Baidu push service.
 * onNewIntent switches to or creates the page named by "ext_page_index", or sends a notification
 * jump through handlePushJump, or passes the intent to the visible page. getCurrentFragment finds
 * the visible page by its hint, so each show or hide step here also updates that hint.
 */
package com.peltevo.yaobao;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.baidu.android.pushservice.PushManager;
import com.baidu.mobads.AppActivity;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;
import com.umeng.analytics.MobclickAgent;
import com.peltevo.yaobao.bean.Version;
import com.peltevo.yaobao.fragment.BaseWebFragment;
import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.receiver.YHPushMessageReceiver;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.RemoteManager;
import com.peltevo.yaobao.util.UpdateUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.wxapi.WXPayEntryActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class MainActivity extends BaseFragmentActivity {
        /**
         * Valid page indexes are 0 to 5; any index out of range maps to 5, so -1 or 9 both open
         * page "5".
         */
        private final static int MAX_PAGE_COUNT = 6;

        /**
         * Built on the first back press and reused on later ones.
         */
        Dialog mDialog;
        private YHPushMessageReceiver mYHPushMessageReceiver;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                initViews();
                checkUpdate();
                mYHPushMessageReceiver = new YHPushMessageReceiver();
                int flag = WXPayEntryActivity.FLAG_NETWORK_CHECK_PAY_COIN;
                new AppActivity();
                // The push service key is read from the manifest meta-data entry
                // "com.baidu.lbsapi.API_KEY".
                PushManager.startWork(getApplicationContext(), 0, Util.getMetaValue(this, "com.baidu.lbsapi.API_KEY"));
                App.getInstance().getStartLogo();
                // Automatic activity duration tracking is turned off only when App reports
                // analytics as enabled.
                if (App.getInstance().isUmengEnabled(this)) {
                        MobclickAgent.openActivityDurationTrack(false);
                }
        }

        private void initViews() {
                // No tag "0" means a fresh start; if it exists, the activity was recreated and the
                // existing fragments are reused instead of added again.
                if (getSupportFragmentManager().findFragmentByTag("0") == null) {
                        BaseWebFragment fragment = RemoteManager.getInstance().getWebFragment();
                        Bundle bundle = new Bundle();
                        // The home page URL is built from the path "/yao/index.php".
                        bundle.putString("ext_url", ConnectionUtil.htmlUrl(this, "/yao/index.php"));
                        fragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().add(R.id.fragment_continer, fragment, "0").commit(); // add to manager
                        // commit() runs later, so findFragmentByTag would not find the new
                        // fragment yet; the fragment is passed to handlePushJump directly instead.
                        if (getIntent() != null && getIntent().hasExtra("ext_notify_flag") && getIntent().hasExtra("ext_notify_params")) {
                                handlePushJump((WebFragment) fragment, getIntent().getStringExtra("ext_notify_flag"), getIntent().getStringExtra("ext_notify_params"));
                        }
                } else {
                        // After recreation, each visible fragment is hidden and page "0" is shown,
                        // with hints reset so getCurrentFragment returns the home page.
                        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                        for (Fragment ft : getSupportFragmentManager().getFragments()) {
                                if (!ft.isHidden()) {
                                        trans.hide(ft);
                                        ft.setUserVisibleHint(false);
                                }
                        }
                        trans.show(getSupportFragmentManager().findFragmentByTag("0")).commit();
                        getSupportFragmentManager().findFragmentByTag("0").setUserVisibleHint(true);
                }
        }

        private void checkUpdate() {
                // The upgrade dialog appears only when the result parses, reports success and has
                // isnew equal to "1".
                ConnectionManager.getInstance().checkUpdate(this, new ConnectionUtil.OnDataLoadEndListener() {
                        @Override
                        public void OnLoadEnd(String result) {
                                Version version = App.getInstance().getBeanFromJson(result, Version.class);
                                if (version != null && version.isResultSuccess() && "1".equals(version.isnew)) {
                                        UpdateUtil.getInstance().showUpgradeDialog(MainActivity.this, version);
                                }
                        }
                }, "0");
                // The log file is read on a worker thread so file work stays off the main thread.
                MThreadManager.getInstant().run(new Runnable() {
                        @Override
                        public void run() {
                                try {
                                        // The log lives at the SD path followed by the package
                                        // name and ".log".
                                        File file = new File(MUtil.getSDPath() + File.separator + getPackageName() + ".log");
                                        if (file != null && file.exists()) {
                                                // Files up to 20 * 1024 = 20480 bytes are read as
                                                // gb2312, joined without line breaks, uploaded with
                                                // the passport and then deleted; larger files are
                                                // deleted without upload.
                                                if (file.length() <= 20 * 1024) {
                                                        FileInputStream fis = new FileInputStream(file);
                                                        InputStreamReader isr = new InputStreamReader(fis, "gb2312");
                                                        BufferedReader br = new BufferedReader(isr);
                                                        String str = "";
                                                        String line = null;
                                                        while ((line = br.readLine()) != null) {
                                                                str = str + line;
                                                        }
                                                        br.close();
                                                        isr.close();
                                                        fis.close();
                                                        ConnectionManager.getInstance().uploadErrorLog(MainActivity.this, str, ConnectionUtil.getInstance().getPassport(MainActivity.this));
                                                        file.delete();
                                                } else {
                                                        file.delete();
                                                }
                                        }
                                } catch (Exception e) {
                                }
                        }
                });
        }

        @Override
        protected void onNewIntent(Intent intent) {
                super.onNewIntent(intent);
                if (intent != null) {
                        // -2 marks a missing "ext_page_index" extra, because getIntExtra returns
                        // that default when the key is absent.
                        if (intent.getIntExtra("ext_page_index", -2) != -2) {
                                int index = intent.getIntExtra("ext_page_index", -2);
                                if (index < 0 || index >= MAX_PAGE_COUNT) {
                                        index = MAX_PAGE_COUNT - 1;
                                }
                                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                // An existing page gets the intent and is brought forward only if
                                // it is hidden; a page already on screen just gets the intent.
                                if (getSupportFragmentManager().findFragmentByTag(String.valueOf(index)) != null) { // 同一个页面
                                        BaseWebFragment fragment = (BaseWebFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(index));
                                        fragment.onNewIntent(intent);
                                        if (!fragment.getUserVisibleHint()) { // 不是当前显示

                                                for (Fragment ft : getSupportFragmentManager().getFragments()) {
                                                        trans.hide(ft);
                                                        ft.setUserVisibleHint(false);
                                                }
                                                trans.show(fragment).commit();
                                                fragment.setUserVisibleHint(true);
                                        } else { // 当前显示

                                        }
                                } else { // 不同页面
                                        // A new page hides all others and gets the intent's extras
                                        // as its arguments, tagged with the index as a string.
                                        for (Fragment ft : getSupportFragmentManager().getFragments()) {
                                                trans.hide(ft);
                                                ft.setUserVisibleHint(false);
                                        }
                                        BaseWebFragment fragment = RemoteManager.getInstance().getWebFragment();
                                        fragment.setArguments(intent.getExtras());
                                        trans.add(R.id.fragment_continer, fragment, String.valueOf(index)).commit(); // add to
                                                                                                                                                            // manager
                                }
                                // Returning here stops the same intent from also being passed to
                                // the visible page below.
                                return;
                        } else if (intent.hasExtra("ext_notify_flag") && intent.hasExtra("ext_notify_params")) {
                                // Passing null makes handlePushJump look up page "0" itself.
                                // Returning keeps the current page from reloading over the jump.
                                handlePushJump(null, intent.getStringExtra("ext_notify_flag"), intent.getStringExtra("ext_notify_params"));
                                return;
                        }
                }
                // Intents with no page index or notification extras go to whichever page is
                // visible, if any.
                BaseWebFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                        currentFragment.onNewIntent(intent);
                }
        }

        /**
         * Flag "1" opens params in the home page and "2" opens the notification list; other flags
         * are ignored. When fragment is null and page "0" does not exist yet, nothing happens.
         */
        public void handlePushJump(WebFragment fragment, String flag, String params) {
                if ("1".equals(flag)) {
                        if (fragment != null) { // 由initViews传入的首页Fragment
                                fragment.handlePushJump(params);
                        } else {
                                if (getSupportFragmentManager().findFragmentByTag("0") != null) { // 之前已经拉起过
                                        if (!getSupportFragmentManager().findFragmentByTag("0").getUserVisibleHint()) { // 但是不是当前hidden
                                                FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                                // Only fragments whose hint marks them as visible
                                                // are hidden, so page "0" is the only one left
                                                // marked visible.
                                                for (Fragment ft : getSupportFragmentManager().getFragments()) { // hide all visible fragments
                                                        if (ft.getUserVisibleHint()) {
                                                                trans.hide(ft);
                                                                ft.setUserVisibleHint(false);
                                                        }
                                                }
                                                final WebFragment webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag("0");
                                                // commitAllowingStateLoss lets the switch go through
                                                // even if state has already been saved, where commit
                                                // would throw.
                                                trans.show(webFragment).commitAllowingStateLoss();
                                                webFragment.setUserVisibleHint(true);
                                                webFragment.handlePushJump(params);
                                        } else { // 之前已经拉起过而且当前可见
                                                ((WebFragment) getSupportFragmentManager().findFragmentByTag("0")).handlePushJump(params);
                                        }
                                }
                        }
                } else if ("2".equals(flag)) { // open url
                        ConnectionUtil.getInstance().gotoNotifyList(this, params);
                }
        }

        /**
         * Returns the first fragment whose user-visible hint is true, or null when none is marked
         * visible.
         */
        private BaseWebFragment getCurrentFragment() {
                for (Fragment ft : getSupportFragmentManager().getFragments()) {
                        if (ft.getUserVisibleHint()) {
                                return (BaseWebFragment) ft;
                        }
                }
                return null;
        }

        @Override
        public void onBackPressed() {
                BaseWebFragment currentFragment = getCurrentFragment();
                // The exit prompt appears unless the visible page's JS interface exists and
                // reports that it handled back itself.
                if (currentFragment == null || currentFragment.getJsInterface() == null || !currentFragment.getJsInterface().handleBackAction()) {
                        if (mDialog == null) {
                                mDialog = new CtDialog.Builder(this).setTitle(R.string.tip).setMessage(R.string.exit_confirm).setCancelable(false)
                                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                MainActivity.this.finish();
                                                                // After finishing, System.exit(0) ends the whole
                                                                // process instead of leaving it running in the
                                                                // background.
                                                                System.exit(0);
                                                        }
                                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                if (mDialog != null && mDialog.isShowing()) {
                                                                        mDialog.dismiss();
                                                                }
                                                        }
                                                }).create();
                        }
                        // The isShowing check stops a second back press from showing the dialog
                        // again while it is open.
                        if (mDialog != null && !mDialog.isShowing()) {
                                mDialog.show();
                        }
                }
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
        }

}
