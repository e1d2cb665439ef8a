/*
 * Base for page JS bridges: it runs JavaScript in a WebView on the main thread and hands the
 * decoded return value to a listener.
 */
package com.peltevo.yaobao.js;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONTokener;

/**
 * 页面 JS 接口的基类：在 UI 线程执行页面的 JS 方法，并把返回值交给回调。
 */
public class ParentJsInterface {
	private Handler mUiHandler = new Handler(Looper.getMainLooper());

	public ParentJsInterface(Context context, WebView webView) {
	}

	/**
	 * 执行 js；listener 不为空时收到 (js, 返回值)：字符串去掉 JSON 引号，null/undefined 为 ""。
	 */
	public void runJsFunction(final WebView webView, final String js, final JsInterface.OnJsLoadEndListener listener) {
		if (webView == null || TextUtils.isEmpty(js)) {
			return;
		}
		Runnable run = new Runnable() {
			@Override
			public void run() {
				webView.evaluateJavascript(js, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {
						if (listener != null) {
							listener.onLoadEnd(js, toPlainText(value));
						}
					}
				});
			}
		};
		// WebView calls must be made on the main thread, so calls from other threads are posted to
		// mUiHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			run.run();
		} else {
			mUiHandler.post(run);
		}
	}

	private static String toPlainText(String value) {
		if (value == null || "null".equals(value)) {
			return "";
		}
		// evaluateJavascript returns JSON text. A quoted string is unquoted and unescaped, so
		// "\"a\\nb\"" becomes a, newline, b. Numbers and objects come back as their JSON text.
		if (value.startsWith("\"")) {
			try {
				return (String) new JSONTokener(value).nextValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
