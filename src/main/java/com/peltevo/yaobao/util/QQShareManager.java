/*
 * Keeps one Tencent instance, created on the first share, and uses it both to send QQ or Qzone
 * shares and to receive their results. Both share methods build the same five-key bundle and
 * differ only in the SDK call.
 */
package com.peltevo.yaobao.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

/**
 * Shares a web page to QQ or Qzone. The share result comes back through the activity's
 * onActivityResult, which hands it on here.
 */
public class QQShareManager {
	// The app's QQ Connect id is not part of the sources: a placeholder.
	private static final String QQ_APP_ID = "0";

	private static QQShareManager mQQShareManager;
	private Tencent mTencent;

	private QQShareManager() {
	}

	/**
	 * Creates the manager on first use. The Tencent object inside it is created later, on the
	 * first share.
	 */
	public static QQShareManager getInstant() {
		if (mQQShareManager == null)
			mQQShareManager = new QQShareManager();
		return mQQShareManager;
	}

	public void shareToQQ(Activity activity, String title, String imageUrl, String targetUrl, String summary, String appName,
			IUiListener listener) {
		getTencent(activity).shareToQQ(activity, getParams(title, imageUrl, targetUrl, summary, appName), listener);
	}

	public void shareQzone(Activity activity, String title, String imageUrl, String targetUrl, String summary, String appName,
			IUiListener listener) {
		getTencent(activity).shareToQzone(activity, getParams(title, imageUrl, targetUrl, summary, appName), listener);
	}

	/**
	 * Before any share mTencent is still null, so a result arriving then is dropped instead of
	 * being passed to the SDK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	private Tencent getTencent(Activity activity) {
		// The application context keeps the stored Tencent instance from referring to the activity
		// that shared first.
		if (mTencent == null)
			mTencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
		return mTencent;
	}

	private Bundle getParams(String title, String imageUrl, String targetUrl, String summary, String appName) {
		// QQ and Qzone shares both use this bundle, so renaming a key here changes both.
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("imageUrl", imageUrl);
		params.putString("targetUrl", targetUrl);
		params.putString("summary", summary);
		params.putString("appName", appName);
		return params;
	}
}
