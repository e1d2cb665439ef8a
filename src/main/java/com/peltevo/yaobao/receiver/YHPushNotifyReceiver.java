/*
 * Opens LaunchActivity when the notification-clicked broadcast arrives. Flag "0" starts it as a
 * plain launcher entry, while any other flag, null included, restarts its task and forwards flag
 * and params as extras.
 */
package com.peltevo.yaobao.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peltevo.yaobao.LaunchActivity;

/** 推送通知消息广播接收器 */
public class YHPushNotifyReceiver extends BroadcastReceiver {

	/** 通知消息点击 */
	public static final String ACTION_ORDER_NOTIFY_CLICKED_ORDERED = "com.peltevo.yaobao.action.ACTION_NOTIFY_CLICKED_ORDERED";

	/** 通知消息类型，"0" 表示打开启动首页 */
	public static final String EXT_NOTIFY_FLAG = "ext_notify_flag";
	/** 通知消息参数 */
	public static final String EXT_NOTIFY_PARAMS = "ext_notify_params";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_ORDER_NOTIFY_CLICKED_ORDERED.equals(intent.getAction())) {
			/* 获取推送过来的数据 */
			String flag = intent.getStringExtra(EXT_NOTIFY_FLAG);
			String params = intent.getStringExtra(EXT_NOTIFY_PARAMS);

			Intent skip = new Intent();
			skip.setClass(context, LaunchActivity.class);
			if ("0".equals(flag)) {
				skip.setAction(Intent.ACTION_MAIN);
				skip.addCategory(Intent.CATEGORY_LAUNCHER);
				// A receiver context has no task of its own, so NEW_TASK is needed to start an
				// activity from here.
				skip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// CLEAR_TASK with NEW_TASK finishes the task's existing activities, so
				// LaunchActivity starts fresh and reads the forwarded extras.
				skip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				skip.putExtra(EXT_NOTIFY_FLAG, flag);
				skip.putExtra(EXT_NOTIFY_PARAMS, params);
			}
			context.startActivity(skip);
		}
	}
}
