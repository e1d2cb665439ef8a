/*
 * Holds a WeChat API object registered with the wxkey string, and the two listeners that WeChat
 * answers are routed to. shareImg stores the share listener, then builds and sends the web-page
 * message on a pool thread because the thumbnail is downloaded synchronously. WXEntryActivity
 * passes each answer into onResp, which picks the listener by answer type. Only one listener of
 * each kind is kept, so a newer share or pay listener replaces the older one.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.peltevo.yaobao.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torsavio.util.MThreadManager;

/**
 * Shares a web page to WeChat and hands WeChat's answers (from the wxapi activities) to the
 * listeners kept here.
 */
public class WXShareManager {
	/**
	 * Edge in pixels, used both as the decode target and as the exact scaled size, 100 by 100.
	 */
	private static final int THUMB_SIZE = 100;

	private static WXShareManager mWXShareManager;
	private final Context mContext;
	private final IWXAPI mApi;
	private OnShareEndListener mOnShareEndListener;
	private OnWeiXinPayListener mOnWeiXinPayListener;

	public interface OnShareEndListener {
		void onShareEnd(int errCode);
	}

	public interface OnWeiXinPayListener {
		void onPayed(boolean succ);
	}

	private WXShareManager(Context context) {
		mContext = context;
		String appId = context.getString(R.string.wxkey);
		mApi = WXAPIFactory.createWXAPI(context, appId);
		mApi.registerApp(appId);
	}

	public static WXShareManager getInstant(Context context) {
		// Rebuilt only when the application context differs, so normally one instance is kept per
		// process.
		if (mWXShareManager == null || mWXShareManager.mContext != context.getApplicationContext())
			mWXShareManager = new WXShareManager(context.getApplicationContext());
		return mWXShareManager;
	}

	public void setOnWeiXinPayListener(OnWeiXinPayListener listener) {
		mOnWeiXinPayListener = listener;
	}

	/**
	 * Shares the page url with title, description and the picture as thumbnail.
	 * scene: SendMessageToWX.Req.WXSceneSession (0) or WXSceneTimeline (1).
	 */
	public void shareImg(Context context, final String title, final String desc, final String url, final String picUrl,
			final int scene, OnShareEndListener listener) {
		// Stored before the install check, so the listener is kept even when the method returns
		// early and no answer will come.
		mOnShareEndListener = listener;
		if (!mApi.isWXAppInstalled()) {
			DialogUtil.getInstant(context).showMsg(R.string.install_weixin_first);
			return;
		}
		// Runs on the shared pool because loadThumb blocks on the image download. sendReq is also
		// called from that pool thread.
		MThreadManager.getInstant().run(new Runnable() {

			@Override
			public void run() {
				WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(url));
				msg.title = title;
				msg.description = desc;
				Bitmap thumb = loadThumb(picUrl);
				if (thumb != null) {
					msg.setThumbImage(thumb);
				}
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The current millisecond count is appended to "webpage", so two quick shares get
				// different transaction strings.
				req.transaction = "webpage" + System.currentTimeMillis();
				req.message = msg;
				req.scene = scene;
				mApi.sendReq(req);
			}
		});
	}

	private Bitmap loadThumb(String picUrl) {
		// Without a picture url the message is sent with no thumbnail.
		if (TextUtils.isEmpty(picUrl)) {
			return null;
		}
		try {
			Bitmap bmp = ImgLoaderUtil.getInstance(mContext).getImageLoader(mContext).loadImageSync(picUrl,
					new ImageSize(THUMB_SIZE, THUMB_SIZE));
			// The decoded bitmap keeps its aspect ratio, so it is scaled to exactly 100 by 100.
			// Any load error also means no thumbnail.
			return bmp == null ? null : Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		} catch (Exception e) {
			return null;
		}
	}

	/** WeChat's answer to a pay goes to the pay listener, any other answer to the share listener. */
	public void onResp(BaseResp resp) {
		// Only ERR_OK maps to true. Every other code, including a user cancel, is reported as a
		// failed pay.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (mOnWeiXinPayListener != null)
				mOnWeiXinPayListener.onPayed(resp.errCode == BaseResp.ErrCode.ERR_OK);
		} else if (mOnShareEndListener != null) {
			mOnShareEndListener.onShareEnd(resp.errCode);
		}
	}
}
