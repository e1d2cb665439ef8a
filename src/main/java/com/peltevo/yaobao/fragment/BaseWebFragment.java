/*
 * Contract for fragments that host a LoadWebView, exposing the view and its JsInterface and
 * handling intents delivered again to the host.
 */
package com.peltevo.yaobao.fragment;

import android.content.Intent;

import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.view.LoadWebView;

public abstract class  BaseWebFragment extends BaseFragment{
    public abstract JsInterface getJsInterface();

	public abstract void onNewIntent(Intent intent);
	
	public abstract LoadWebView getLoadWebView();
}
