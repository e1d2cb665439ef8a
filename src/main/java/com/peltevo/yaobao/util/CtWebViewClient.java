/*
 * WebViewClient that never lets the WebView navigate by itself. Every link opens in a new
 * WebViewActivity carrying the title, right button text, right button callback and theme last set
 * by setGotoUrlInfo. Page start and finish are forwarded to the listener when one is set.
 */
package com.peltevo.yaobao.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.peltevo.yaobao.WebViewActivity;
import com.peltevo.yaobao.js.JsInterface;

/**
 * 页面内的链接在新的 WebViewActivity 中打开，结果回到 view 的 tag 中的 Fragment（没有时回到所在 Activity）
 */
public class CtWebViewClient extends BaseWebViewClient {
	private String mTitle;
	private String mRightText;
	private String mRightFunc;
	private String mTheme;

	/**
	 * 设置新页面的标题、标题栏右侧按钮文字、其回调函数名和主题
	 */
	public void setGotoUrlInfo(String title, String rightText, String rightFunc, String theme) {
		// These values stay in force for every later link until set again.
		mTitle = title;
		mRightText = rightText;
		mRightFunc = rightFunc;
		mTheme = theme;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intent intent = new Intent(view.getContext(), WebViewActivity.class);
		intent.putExtra(JsInterface.EXT_URL, url);
		// Only the title defaults to an empty string; the other extras may be null.
		intent.putExtra(JsInterface.EXT_TITLE, mTitle == null ? "" : mTitle);
		intent.putExtra(JsInterface.EXT_RTEXT, mRightText);
		intent.putExtra(JsInterface.EXT_RCALLBACK, mRightFunc);
		intent.putExtra(JsInterface.EXT_THEME, mTheme);
		// A Fragment in the view's tag gets the result; otherwise an Activity context does. Any
		// other context cannot start for a result, so it needs FLAG_ACTIVITY_NEW_TASK and gets no
		// result.
		if (view.getTag() instanceof Fragment) {
			((Fragment) view.getTag()).startActivityForResult(intent, JsInterface.JSINTERFACE_REQUEST);
		} else if (view.getContext() instanceof Activity) {
			((Activity) view.getContext()).startActivityForResult(intent, JsInterface.JSINTERFACE_REQUEST);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
		}
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (mWebViewClientListener != null) {
			mWebViewClientListener.onPageStarted(url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (mWebViewClientListener != null) {
			mWebViewClientListener.onPageFinished(url);
		}
	}
}
