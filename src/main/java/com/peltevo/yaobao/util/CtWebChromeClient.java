/*
 * Sends every WebView console message to Logcat at error level under the class name, whatever the
 * message's own level.
 */
package com.peltevo.yaobao.util;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class CtWebChromeClient extends WebChromeClient {
	private static final String	TAG	= CtWebChromeClient.class.getSimpleName();
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		Log.e(TAG, "" + consoleMessage.message());
		// Returning true marks the message as handled by the app.
		return true;
	}
}
