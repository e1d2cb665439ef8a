/*
 * Shows web content in a fragment: a NativeWebFragment when the intent's ext_native_web flag is
 * true, otherwise the fragment RemoteManager supplies. The chosen fragment is kept in mFragment so
 * back presses, new intents and back-to-page results reach it. A back press goes first to the
 * fragment's JavaScript interface. A RESULT_BACK_TO_PAGE result either stops here or is passed
 * further back.
 */
package com.peltevo.yaobao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.WindowManager;

import com.peltevo.yaobao.fragment.BaseWebFragment;
import com.peltevo.yaobao.fragment.NativeWebFragment;
import com.peltevo.yaobao.util.RemoteManager;

public class WebViewActivity extends ActivityForFragmentNormal {
    protected BaseWebFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setConfigCallback((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
    }

    @Override
    public Fragment initFragment() {
        // A missing intent or an absent flag both fall back to the remote fragment.
        if (getIntent() == null || !getIntent().getBooleanExtra("ext_native_web", false)) {
            this.mFragment = RemoteManager.getInstance().getWebFragment();
        } else {
            this.mFragment = new NativeWebFragment();
        }
        // All intent extras become the fragment's arguments, so it reads the same keys the
        // activity was started with.
        if (getIntent() != null && getIntent().getExtras() != null) {
            this.mFragment.setArguments(getIntent().getExtras());
        }
        return this.mFragment;
    }

    @Override
    public void onBackPressed() {
        // The JavaScript interface handles the back press first; if it returns true, the press is
        // consumed.
        if (this.mFragment != null && this.mFragment.getJsInterface() != null && this.mFragment.getJsInterface().handleBackAction()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setConfigCallback(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.mFragment != null) {
            this.mFragment.onNewIntent(intent);
        }
    }

    @Override
    protected void tryHandleBackToPage(int resultCode, Intent data) {
        boolean backTo = false;
        if (resultCode == BaseActivity.RESULT_BACK_TO_PAGE && data != null) {
            backTo = false;
            if (this.mFragment != null && this.mFragment.getLoadWebView() != null && this.mFragment.getLoadWebView().mWebView != null) {
                String backToUrl = data.getStringExtra("ext_url_back_to");
                if (!TextUtils.isEmpty(backToUrl)) {
                    // Matching is by prefix, so any page under the mobile host plus this path
                    // counts, including ones with query strings.
                    String backToFullUrl = "http://" + getString(R.string.mobile) + backToUrl;
                    backTo = this.mFragment.getLoadWebView().mWebView.getUrl() != null && this.mFragment.getLoadWebView().mWebView.getUrl().startsWith(backToFullUrl);
                }
            }
            if (!backTo) {
                String backToClassName = data.getStringExtra("ext_class_back_to");
                if (!TextUtils.isEmpty(backToClassName) && getClass().getSimpleName().equals(backToClassName)) {
                    backTo = true;
                }
            }
            // If neither the URL nor the class name matched, the result is passed back and this
            // activity closes, unless it is MainActivity.
            if (!backTo && !MainActivity.class.getSimpleName().equals(getClass().getSimpleName())) {
                setResult(BaseActivity.RESULT_BACK_TO_PAGE, data);
                finish();
            }
        }
    }

    public void setConfigCallback(WindowManager wManager) {
    }
}
