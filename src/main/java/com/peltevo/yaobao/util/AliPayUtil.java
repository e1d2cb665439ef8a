/*
 * A process-wide instance that pays through the Alipay SDK using the activity passed to the latest
 * getInstant call. pay builds the PayTask on the calling thread, runs the blocking payV2 on
 * MThreadManager and posts the result to the main thread.
 */
package com.peltevo.yaobao.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.torsavio.util.MThreadManager;

import java.util.Map;

/**
 * Pays an order through Alipay. The pay runs off the main thread; the listener gets the result on
 * the main thread: 0 paid, 1 not paid.
 */
public class AliPayUtil {
	private static AliPayUtil mAliPayUtil;
	private Activity mActivity;

	public interface OnAliPayListener {
		void onResult(int preplay);
	}

	private AliPayUtil() {
	}

	public static AliPayUtil getInstant(Activity activity) {
		if (mAliPayUtil == null)
			mAliPayUtil = new AliPayUtil();
		mAliPayUtil.mActivity = activity;
		return mAliPayUtil;
	}

	public void pay(final String orderInfo, final OnAliPayListener listener) {
		final PayTask payTask = new PayTask(mActivity);
		final Handler handler = new Handler(Looper.getMainLooper());
		MThreadManager.getInstant().run(new Runnable() {

			@Override
			public void run() {
				Map<String, String> result = payTask.payV2(orderInfo, true);
				// Only a resultStatus of "9000" gives 0; any other value, or none, gives 1.
				final int preplay = "9000".equals(result.get("resultStatus")) ? 0 : 1;
				handler.post(new Runnable() {

					@Override
					public void run() {
						listener.onResult(preplay);
					}
				});
			}
		});
	}
}
