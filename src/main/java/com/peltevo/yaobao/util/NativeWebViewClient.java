package com.peltevo.yaobao.util;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * 页面内的链接在当前 WebView 中打开
 */
public class NativeWebViewClient extends BaseWebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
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
