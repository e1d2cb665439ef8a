/*
 * Single place that picks the concrete classes behind the web container. Each getter creates a
 * fresh WebFragment, JsInterface or CtWebViewClient, so swapping one means changing only its
 * method here.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.webkit.WebView;

import com.peltevo.yaobao.fragment.BaseWebFragment;
import com.peltevo.yaobao.fragment.WebFragment;
import com.peltevo.yaobao.js.JsInterface;

/**
 * 网页容器各部件的来源
 */
public class RemoteManager {
	private static RemoteManager mRemoteManager;

	public static RemoteManager getInstance() {
		if (mRemoteManager == null) {
			mRemoteManager = new RemoteManager();
		}
		return mRemoteManager;
	}

	public BaseWebFragment getWebFragment() {
		return new WebFragment();
	}

	public JsInterface getJsInterface(Context context, WebView webView) {
		return new JsInterface(context, webView);
	}

	public BaseWebViewClient getWebViewClient() {
		return new CtWebViewClient();
	}
}
