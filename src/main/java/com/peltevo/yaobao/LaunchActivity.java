/*
 * Splash screen that logs in with a stored passport or registers a new one, then may show a cached
 * start image before opening MainActivity. onCreate picks the path: a saved "logout" flag skips
 * the network and schedules MSG_SHOW_AD after 1.5 s, while login and reg both hand their result to
 * onSucc, which stores the user and schedules the same message. The handler tries to show a random
 * image from the startLogo cache folder. It then moves to MainActivity at once, or after 3 s if an
 * image was shown, and forwards any notification flag and params it has captured.
 */
package com.peltevo.yaobao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.torsavio.util.MUtil;
import com.peltevo.yaobao.bean.User;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.SPUtil;

import java.io.File;
import java.util.Random;

@SuppressLint("NewApi")
public class LaunchActivity extends BaseActivity {

        /**
         * MSG_SHOW_AD always leads to MSG_GOTO_MAIN, either at once or after the image has been
         * shown.
         */
        private static final int MSG_SHOW_AD = 1;
        private static final int MSG_GOTO_MAIN = 2;
        /**
         * Preference key for the splash background; the default is "1", and both branches below
         * set the same drawable.
         */
        public static final String BG_KEY = "BG_KEY";

        /**
         * Set in onCreate before any message can run, so the handler can rely on it being
         * non-null.
         */
        LinearLayout lay;

        /**
         * 先尝试显示启动图，再进入MainActivity
         */
        private Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                        switch (msg.what) {
                        case MSG_SHOW_AD:
                                // When no image can be shown, go to MainActivity at once;
                                // otherwise keep the image on screen for 3000 ms.
                                if (!trySetStartLogo(lay)) {
                                        handler.sendEmptyMessage(MSG_GOTO_MAIN);
                                } else {
                                        handler.sendEmptyMessageDelayed(MSG_GOTO_MAIN, 3000);
                                }
                                break;
                        case MSG_GOTO_MAIN:
                                Intent ii = new Intent(LaunchActivity.this, MainActivity.class);
                                // Flag and params are put together because MainActivity only acts
                                // when both extras are present.
                                if (!TextUtils.isEmpty(mNotifyFlag)) {
                                        ii.putExtra("ext_notify_flag", mNotifyFlag);
                                        ii.putExtra("ext_notify_params", mNotifyParams);
                                }
                                startActivity(ii);
                                // Finishing removes the splash, so pressing back in MainActivity
                                // does not return here.
                                finish();
                                break;
                        }
                }
        };

        /**
         * Filled either from the launching intent in onCreate or later by onNotifyClicked, and
         * read only when MSG_GOTO_MAIN runs.
         */
        private String mNotifyFlag; // the flag of the clicked notification
        private String mNotifyParams;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_launch);
                // Extras are read only on a fresh start; a recreated activity keeps the fields
                // null unless a notification click sets them.
                if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("ext_notify_flag") && getIntent().hasExtra("ext_notify_params")) {
                        mNotifyFlag = getIntent().getStringExtra("ext_notify_flag");
                        mNotifyParams = getIntent().getStringExtra("ext_notify_params");
                }
                lay = (LinearLayout) findViewById(R.id.launch_logo);
                initSystemBarTint(lay, 0);
                // The stored value is read as an object and turned into a string; "1" is used when
                // nothing is stored.
                String bgKey = SPUtil.getInstant(this).get(BG_KEY, "1").toString();
                if ("2".equals(bgKey)) {
                        lay.setBackgroundResource(R.drawable.launch_logo);
                } else {
                        lay.setBackgroundResource(R.drawable.launch_logo);
                }
                final String passport = ConnectionUtil.getInstance().getPassport(this);
                // A logged-out user skips both login and registration, and only the delay leads on
                // to the image and MainActivity.
                final boolean isLogout = (Boolean) SPUtil.getInstant(this).get("logout", false);
                if (isLogout) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_AD, 1500);
                } else if (!TextUtils.isEmpty(passport)) { // 之前已经注册过
                        // A stored passport means the device registered before, so it logs in;
                        // onSucc then decides what is stored.
                        ConnectionManager.getInstance().login(this, passport, new ConnectionUtil.OnDataLoadEndListener() {
                                @Override
                                public void OnLoadEnd(String result) {
                                        onSucc(result);
                                }
                        });
                } else { // 首次安装，先注册
                        // With no passport, a new registration is requested, and its result goes
                        // through the same onSucc path.
                        ConnectionManager.getInstance().reg(this, new ConnectionUtil.OnDataLoadEndListener() {
                                @Override
                                public void OnLoadEnd(String result) {
                                        onSucc(result);
                                }
                        });
                }

        }

        /**
         * Returns true only when a passport exists and the cache folder holds at least one file
         * that was set as the background. An empty folder, a missing passport or any exception
         * gives false. With 3 files, nextInt(3) picks index 0, 1 or 2.
         */
        private boolean trySetStartLogo(LinearLayout lay) {
                if (!TextUtils.isEmpty(ConnectionUtil.getInstance().getPassport(getApplicationContext()))) {
                        try {
                                // listFiles returns null when the path is not a readable
                                // directory, and the null check covers that case.
                                File[] files = new File(getStartLogCacheFolder()).listFiles();
                                if (files != null && files.length > 0) {
                                        String path = files[new Random().nextInt(files.length)].getAbsolutePath();
                                        lay.setBackgroundDrawable(new BitmapDrawable(getResources(), path));
                                        return true;
                                }
                        } catch (Exception e) {
                                return false;
                        }
                }
                return false;
        }

        private String getStartLogCacheFolder() {
                // "startLogo" is appended directly to the cache folder path, and the folder is
                // created if missing so the listing above can find it.
                String folder = MUtil.getCacheFolder(this) + "startLogo";
                MUtil.createFolder(folder);
                return folder;
        }

        /**
         * The stored user changes only on a success or on a "fail" result. Any other result leaves
         * it as it was. MSG_SHOW_AD is scheduled in every case unless the splash is finishing.
         */
        public void onSucc(String result) {
                // Parsing runs before the empty check, so user can be null for an empty or
                // unreadable result.
                User user = App.getInstance().getBeanFromJson(result, User.class);
                if (!TextUtils.isEmpty(result)) {
                        if (user != null && user.isResultSuccess()) {
                                ConnectionUtil.getInstance().setUser(this, user, true, null);
                                // The server's enableum value is saved under "um_enabled" on
                                // success and also on a "fail" result.
                                SPUtil.getInstant(this).save("um_enabled", user.enableum);
                        } else if (user != null && "fail".equalsIgnoreCase(user.ret)) {
                                // A "fail" result clears the stored user by passing null and an
                                // empty string.
                                ConnectionUtil.getInstance().setUser(this, null, true, "");
                                SPUtil.getInstant(this).save("um_enabled", user.enableum);
                        }
                }
                // This guard stops a late network callback from scheduling messages once the
                // splash is closing.
                if (!isFinishing()) {
                        handler.sendEmptyMessageDelayed(MSG_SHOW_AD, 1500);
                }
        }

        @Override
        protected void onDestroy() {
                // Dropping pending messages stops a destroyed splash from starting MainActivity
                // later.
                handler.removeCallbacksAndMessages(null);
                super.onDestroy();
        }

        @Override
        protected void onNotifyClicked(Intent intent) {
                String flag = intent.getStringExtra("ext_notify_flag");
                String params = intent.getStringExtra("ext_notify_params");
                // Only flags "1" and "2" are kept for forwarding, and they overwrite any values
                // read in onCreate; other values are ignored.
                if ("0".equals(flag)) { // set case do nothing

                } else if ("1".equals(flag)) {
                        mNotifyFlag = flag;
                        mNotifyParams = params;
                } else if ("2".equals(flag)) { // open url
                        mNotifyFlag = flag;
                        mNotifyParams = params;
                }
        }

        @Override
        protected boolean statisticsMe() {
                return false;
        }

}
