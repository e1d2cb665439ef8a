package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which no public registry serves.
 * A billing stand-in: no payment can be made here, so payV2 always answers unpaid (resultStatus 6001).
 */
public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocks like a payment would; call it off the main thread. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		// Unlike Alipay, no payment runs; both arguments are ignored.
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		return result;
	}
}
