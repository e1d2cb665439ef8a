/*
 * Adds a WebView created in code into the inflated refresh layout, with loading and error panels
 * on top. Every load goes through checkNetwork, which shows the no-network panel instead of
 * loading. Page callbacks set mError during a load, and the finish callback decides whether the
 * error panel stays. The panels only react to page events after setWebViewClient is called, since
 * the wrapping client is installed there.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.BaseWebViewClient;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.Util;

/**
 * 带下拉刷新、加载中和出错提示的网页控件。
 * mWebView 直接放在下拉刷新控件 loadwebview_swipe_ly 里（JsInterface.setSlideClose 依赖这一点）。
 */
public class LoadWebView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	/**
	 * Public, so callers can reach the inner WebView directly. Loading through it bypasses the
	 * network check and the panels.
	 */
	public WebView mWebView;
	SwipeRefreshLayout mSwipeRefreshLayout;
	View mLoadingLay;
	View mErrorLay;
	TextView mErrorTv;

	/**
	 * The last address requested through loadUrl, after any passport suffix. reload falls back to
	 * it when no page has loaded.
	 */
	private String mUrl;
	/**
	 * Set by onReceivedError during a load and read in onPageFinished. onPageStarted resets it so
	 * one failure does not carry over to later pages.
	 */
	private boolean mError;

	public LoadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.loadwebview, this);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.loadwebview_swipe_ly);
		mLoadingLay = findViewById(R.id.loadwebview_lay_loading);
		mErrorLay = findViewById(R.id.loadwebview_error_layout);
		mErrorTv = (TextView) findViewById(R.id.loadwebview_tv_error);
		findViewById(R.id.loadwebview_btn_error_refresh).setOnClickListener(this);

		mWebView = new WebView(context);
		mSwipeRefreshLayout.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_refrsh_color1, R.color.swipe_refrsh_color2,
				R.color.swipe_refrsh_color3, R.color.swipe_refrsh_color4);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// Pull-to-refresh starts disabled and is turned on through setRef.
		mSwipeRefreshLayout.setEnabled(false);
	}

	public WebSettings getSettings() {
		return mWebView.getSettings();
	}

	public void addJavascriptInterface(Object obj, String name) {
		mWebView.addJavascriptInterface(obj, name);
	}

	/**
	 * 页面事件先更新加载中/出错的显示，再交给 client。
	 */
	public void setWebViewClient(final BaseWebViewClient client) {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mError = false;
				client.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Finishing always stops the refresh spinner and hides the loading panel. The
				// error panel shows only if an error was recorded since the last page start.
				mSwipeRefreshLayout.setRefreshing(false);
				mLoadingLay.setVisibility(View.GONE);
				mErrorLay.setVisibility(mError ? View.VISIBLE : View.GONE);
				client.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mError = true;
				// Only the text changes here. The panel itself is shown in onPageFinished.
				mErrorTv.setText(R.string.loadwebview_error);
				client.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setRef(boolean ref) {
		mSwipeRefreshLayout.setEnabled(ref);
	}

	/**
	 * @param withPassport true 时地址追加 version 和 passport（Util.getUrl）
	 */
	public void loadUrl(String url, boolean withPassport) {
		// Stored even when offline, so a later reload can still start this address.
		mUrl = withPassport ? Util.getUrl(getContext(), url) : url;
		if (checkNetwork()) {
			// The loading panel is shown only when a load really starts, and onPageFinished hides
			// it again.
			mLoadingLay.setVisibility(View.VISIBLE);
			mWebView.loadUrl(mUrl);
		}
	}

	public void reload() {
		if (checkNetwork()) {
			// 无网络时没有加载过的页面，重新加载原地址
			if (mWebView.getUrl() == null && mUrl != null) {
				mWebView.loadUrl(mUrl);
			} else {
				// Reloads the current page, which may differ from mUrl after the user followed
				// links.
				mWebView.reload();
			}
		}
	}

	/**
	 * 无网络时显示提示和刷新按钮
	 */
	private boolean checkNetwork() {
		// When online, any earlier error panel is hidden before the load.
		if (ConnectionUtil.getInstance().isNetworkConnected(getContext())) {
			mErrorLay.setVisibility(View.GONE);
			return true;
		}
		// When offline, stops a spinner started by a pull, hides the loading panel and shows the
		// no-network text with its refresh button.
		mSwipeRefreshLayout.setRefreshing(false);
		mLoadingLay.setVisibility(View.GONE);
		mErrorTv.setText(R.string.loadwebview_no_net);
		mErrorLay.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public void onRefresh() {
		reload();
	}

	@Override
	public void onClick(View v) {
		// The retry button shows the loading panel before reloading. If still offline,
		// checkNetwork hides it again at once.
		mLoadingLay.setVisibility(View.VISIBLE);
		reload();
	}
}
