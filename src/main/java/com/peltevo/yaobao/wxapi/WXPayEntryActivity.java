/*
 * Reuses WXEntryActivity unchanged, so onResp routes the pay answer by its type.
 */
package com.peltevo.yaobao.wxapi;

/**
 * WeChat starts this activity with its answer to a pay (PayResp); the answer goes to
 * WXShareManager's pay listener.
 */
public class WXPayEntryActivity extends WXEntryActivity {
	public static final int FLAG_NETWORK_CHECK_PAY_COIN = 1;
}
