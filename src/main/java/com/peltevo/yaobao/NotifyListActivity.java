/*
 * Web view screen that handles a flag "2" notification click by loading the push page in its
 * existing web fragment instead of opening a new screen. All other flags go to the handling
 * inherited from WebViewActivity. The params are joined to the page URL with exactly one leading
 * "?".
 */
package com.peltevo.yaobao;

import android.content.Intent;
import android.text.TextUtils;

import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.util.ConnectionUtil;

public class NotifyListActivity extends WebViewActivity {

        @Override
        protected void onNotifyClicked(Intent intent) {
                String flag = intent.getStringExtra("ext_notify_flag");
                String params = intent.getStringExtra("ext_notify_params");
                if ("2".equals(flag)) { // open url
                        // The instanceof test is already false for null, so the cast below only
                        // runs on a WebFragment.
                        if (mFragment != null && mFragment instanceof WebFragment) {
                                WebFragment fragment = (WebFragment) mFragment;
                                Intent ii = new Intent();
                                // Examples: "a=1" and "?a=1" both give push.php?a=1, "&a=1"
                                // becomes push.php?a=1 as well, and null or empty params leave the
                                // bare URL.
                                String urlResult = ConnectionUtil.htmlUrl(this, "/yao/push.php");
                                if (!TextUtils.isEmpty(params)) {
                                        if (params.startsWith("?")) {
                                                urlResult += params;
                                        } else if (params.startsWith("&")) { // 开头的&换成?
                                                urlResult += "?" + params.substring(1);
                                        } else { // 没有前缀，补上?
                                                urlResult += "?" + params;
                                        }
                                }
                                ii.putExtra("ext_url", urlResult);
                                // The fragment receives a new intent holding only "ext_url", so it
                                // loads the built URL.
                                fragment.onNewIntent(ii);
                        }
                } else {
                        super.onNotifyClicked(intent);
                }
        }

}
