/*
 * Only the constructor is defined, so it behaves exactly like a WebView created with the given
 * context.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * 不显示的 WebView，JsInterface.go 用它把当前页面的 Fragment（tag）带给 CtWebViewClient。
 */
public class GotoUrlWebView extends WebView {

	public GotoUrlWebView(Context context) {
		super(context);
	}
}
