package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for the QQ open SDK's Tencent (com.tencent.tauth), which no public registry serves.
 * Shares go to the installed QQ app (com.tencent.mobileqq) as a plain text send intent; the
 * result comes back through onActivityResult. Without QQ the listener gets onError at once.
 */
public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	/** Request code of the share activity started by this class. */
	public static final int REQUEST_SHARE = 10103;

	private final String mAppId;
	private IUiListener mListener;

	private Tencent(String appId) {
		mAppId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/** params: title, summary, targetUrl, imageUrl, appName. */
	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, "qq");
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, listener, "qzone");
	}

	private void share(Activity activity, Bundle params, IUiListener listener, String target) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(-1, "未安装QQ", QQ_PACKAGE));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(QQ_PACKAGE);
		// This is a plain-text send: imageUrl and appName travel only as extras. The QQ SDK
		// instead builds a card from the title, summary and image.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, params.getString("title"));
		intent.putExtra(Intent.EXTRA_TEXT, params.getString("summary") + " " + params.getString("targetUrl"));
		intent.putExtras(params);
		intent.putExtra("appId", mAppId);
		intent.putExtra("target", target);
		try {
			activity.startActivityForResult(intent, REQUEST_SHARE);
			mListener = listener;
		} catch (ActivityNotFoundException e) {
			listener.onError(new UiError(-2, "无法分享到QQ", e.getMessage()));
		}
	}

	/** Hands the share activity's result to the listener of the share; other requests are ignored. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE || mListener == null) {
			return;
		}
		IUiListener listener = mListener;
		mListener = null;
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(data == null ? null : data.getExtras());
		} else {
			listener.onCancel();
		}
	}
}
