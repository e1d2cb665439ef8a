/*
 * Stays open only while the WeChat SDK parses the launching intent and calls back onReq or onResp.
 * Every path finishes the activity.
 */
package com.peltevo.yaobao.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.WXShareManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this activity with its answer to a share; the answer goes to WXShareManager.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// handleIntent returns false for an intent that is not a WeChat message. No callback comes
		// then, so the activity closes at once.
		if (!WXAPIFactory.createWXAPI(this, getString(R.string.wxkey)).handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// Passing this activity still returns the app-wide manager, because getInstant compares
		// application contexts.
		WXShareManager.getInstant(this).onResp(resp);
		finish();
	}
}
