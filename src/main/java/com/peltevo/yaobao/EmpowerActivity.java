/*
 * Shows a login and registration page in a web view and installs a JavaScript bridge named "DkJs"
 * that the page calls. The page's login and reg calls run on the UI thread through
 * ConnectionManager, with a wait dialog shown while they run. On a successful User response the
 * activity stores the user, starts Baidu push, broadcasts "com.peltevo.yaobao.empower" and
 * finishes; otherwise it shows the server's tip. A back press sends
 * "com.peltevo.yaobao.empower.back" instead.
 */
package com.peltevo.yaobao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushManager;
import com.peltevo.yaobao.bean.User;
import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.Util;

public class EmpowerActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Written into the launching Intent before super.onCreate runs: the title is the app name
        // followed by the empower string, and the URL is built for the /yao/login.php page.
        getIntent().putExtra("ext_title", getString(R.string.app_name) + getString(R.string.empower));
        getIntent().putExtra("ext_url", ConnectionUtil.htmlUrl(this,"/yao/login.php"));
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment initFragment() {
        mFragment = new EmpowerFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        // Lets listeners tell a back press apart from a successful login, which uses a different
        // action, before normal back handling runs.
        sendBroadcast(new Intent("com.peltevo.yaobao.empower.back"));
        super.onBackPressed();
    }

    public static class EmpowerFragment extends WebFragment {
        @Override
        protected void initViews(View parent) {
            super.initViews(parent);
            // The bridge is added only when both web view levels exist; it is created as an inner
            // instance of the host activity, so the cast requires the fragment to sit in an
            // EmpowerActivity.
            if (mWebView != null && mWebView.mWebView != null) {
                mJsInterface = ((EmpowerActivity) getActivity()).new EmpowerJsInterface(parent.getContext(), mWebView.mWebView);
                mWebView.addJavascriptInterface(mJsInterface, "DkJs");
            }
        }

    }

    private class EmpowerJsInterface extends JsInterface {

        public EmpowerJsInterface(Context context, WebView webView) {
            super(context, webView);
        }

        @Override
        @JavascriptInterface
        public void login(final String phone, final String pass, final String msgCode) {
            // Work is posted to the UI thread because WebView calls JavascriptInterface methods on
            // a background thread, while dialogs and finish need the UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.getInstant(mContext).showWait();
                    // The fourth argument is "0" when msgCode is null or empty and "1" otherwise,
                    // since TextUtils.isEmpty treats both cases as empty.
                    ConnectionManager.getInstance().login(mContext, phone, pass, TextUtils.isEmpty(msgCode) ? "0" : "1", msgCode, new ConnectionUtil.OnDataLoadEndListener() {
                        @Override
                        public void OnLoadEnd(String json) {
                            DialogUtil.getInstant(mContext).dismissWait();
                            // A response that fails to parse and a response that is not successful
                            // both end in showMsg, with the tip built from user, which may be
                            // null.
                            User user = App.getInstance().getBeanFromJson(json, User.class);
                            if (user != null && user.isResultSuccess()) {
                                ConnectionUtil.getInstance().setUser(mContext, user, true, phone);
                                // Push is started with the value stored under the
                                // "com.baidu.lbsapi.API_KEY" meta-data key before the success
                                // broadcast is sent.
                                PushManager.startWork(mContext.getApplicationContext(), 0, Util.getMetaValue(mContext, "com.baidu.lbsapi.API_KEY"));
                                //登录成功发送广播
                                EmpowerActivity.this.sendBroadcast(new Intent("com.peltevo.yaobao.empower"));
                                EmpowerActivity.this.finish();
                            } else {
                                DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, user));
                            }
                        }
                    });
                }
            });
        }

        @Override
        @JavascriptInterface
        public void reg(final String phone, final String pass, final String msgCode, final String inviteCode) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogUtil.getInstant(mContext).showWait();
                    // Same flow as login, but msgCode and inviteCode are passed straight through
                    // with no "0"/"1" flag.
                    ConnectionManager.getInstance().reg(mContext, phone, pass, msgCode, inviteCode, new ConnectionUtil.OnDataLoadEndListener() {
                        @Override
                        public void OnLoadEnd(String json) {
                            DialogUtil.getInstant(mContext).dismissWait();
                            User user = App.getInstance().getBeanFromJson(json, User.class);
                            if (user != null && user.isResultSuccess()) {
                                ConnectionUtil.getInstance().setUser(mContext, user, true, phone);
                                PushManager.startWork(mContext.getApplicationContext(), 0, Util.getMetaValue(mContext, "com.baidu.lbsapi.API_KEY"));
                                //注册成功发送广播
                                EmpowerActivity.this.sendBroadcast(new Intent("com.peltevo.yaobao.empower"));
                                EmpowerActivity.this.finish();
                            } else {
                                DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, user));
                            }
                        }
                    });
                }
            });
        }

    }

}
