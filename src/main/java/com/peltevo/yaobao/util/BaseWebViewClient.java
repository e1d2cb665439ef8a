/*
 * WebViewClient base holding one replaceable listener for page-start and page-finish events,
 * reached by subclasses through mWebViewClientListener.
 */
package com.peltevo.yaobao.util;

import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient {

	public interface WebViewClientListener {
		void onPageStarted(String url);

		void onPageFinished(String url);
	}

	protected WebViewClientListener mWebViewClientListener;

	public void setWebViewClientListener(
			WebViewClientListener webViewClientListener) {
		mWebViewClientListener = webViewClientListener;
	}
}
