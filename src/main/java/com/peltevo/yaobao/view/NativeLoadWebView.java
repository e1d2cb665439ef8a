/*
 * Forces withPassport to false on every loadUrl, so pages load at exactly the given address, and
 * reload falls back to that same address.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 本地网页用的 LoadWebView：地址原样加载，不追加 version 和 passport。
 */
public class NativeLoadWebView extends LoadWebView {

	public NativeLoadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void loadUrl(String url, boolean withPassport) {
		super.loadUrl(url, false);
	}
}
