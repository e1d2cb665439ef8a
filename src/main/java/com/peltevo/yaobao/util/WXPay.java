/*
 * Registers the app with the WeChat SDK under the given app id and sends PayReq objects built from
 * order fields. checkInstall and checkPay let a caller stop before pay is called.
 */
package com.peltevo.yaobao.util;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Pays a prepaid order through WeChat. WeChat answers to wxapi.WXPayEntryActivity.
 */
public class WXPay {
	private static WXPay mWXPay;
	private final Context mContext;
	private final IWXAPI mApi;

	private WXPay(Context context, String appId) {
		mContext = context;
		mApi = WXAPIFactory.createWXAPI(context, appId);
		mApi.registerApp(appId);
	}

	public static WXPay getInstant(Context context, String appId) {
		// Rebuilt only when the application context differs. A different appId on a later call
		// does not rebuild it, so the first appId stays registered.
		if (mWXPay == null || mWXPay.mContext != context.getApplicationContext())
			mWXPay = new WXPay(context.getApplicationContext(), appId);
		return mWXPay;
	}

	public boolean checkInstall() {
		return mApi.isWXAppInstalled();
	}

	public boolean checkPay() {
		// The installed WeChat's supported API level must reach the SDK's minimum for payment,
		// otherwise this returns false.
		return mApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
	}

	public void pay(String appid, String partnerid, String prepayid, String pkg, String noncestr, String timestamp,
			String sign) {
		// The fields are set exactly as passed and nothing is checked or signed here, so sign has
		// to already match these values.
		PayReq req = new PayReq();
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.packageValue = pkg;
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.sign = sign;
		mApi.sendReq(req);
	}
}
