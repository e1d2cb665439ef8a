package com.peltevo.yaobao.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.PushNotifyHandleActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.LogUtil;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.util.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link PushMessageReceiver} 的一个实现类, 用于接收透传消息和通知的点击
 * 
 */
public class YHPushMessageReceiver extends PushMessageReceiver {
	/** TAG to Log */
	public static final String TAG = YHPushMessageReceiver.class
			.getSimpleName();

	/**
	 * 绑定请求的结果回调。绑定成功且已登录时，把 user id 和 channel id 上传到应用服务器。
	 * 
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// The ids are uploaded only when a passport is stored at bind time; without one nothing is
		// sent from here.
		if (errorCode == 0) {
			String passport = ConnectionUtil.getInstance().getPassport(context);
			if (!TextUtils.isEmpty(passport)) {
				ConnectionManager.getInstance().bindUser(context,
						passport, userId, channelId,
						new ConnectionUtil.OnDataLoadEndListener() {

							// The server response is not used.
							@Override
							public void OnLoadEnd(String data) {

							}
						});
			}
		}

	}

	/**
	 * 检查绑定状态的回调函数。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            接口返回值，0 - 成功
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onCheckBindState(Context context, int errorCode,
			String requestId, boolean isBind) {
		super.onCheckBindState(context, errorCode, requestId, isBind);
	}

	/**
	 * 接收透传消息的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            推送的消息
	 * @param customContentString
	 *            自定义内容,为空或者json字符串
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		// Every pass-through message goes to showNotification; customContentString is not read.
		showNotification(context, message);
	}

	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented.
	 * Each notification therefore keeps its own extras despite FLAG_UPDATE_CURRENT. It is static
	 * and not stored, so it starts again at 10000 in a new process.
	 */
	private static int NOTIFICATION_ID = 10000;

	/**
	 * 
	 * @param context
	 *            上下文
	 * @param params
	 *            消息
	 */
	public static void showNotification(Context context, String params) {
		if (TextUtils.isEmpty(params)) {
			return;
		}
		String flag = null;
		String uid = "";
		String num = "";
		String notifyParams = "";
		String message = "";
		// 消息格式：一位 flag，随后依次为 uid,num,params,message，以逗号分隔
		try {
			// Example: "1123,5,abc,Hello" gives flag "1", uid "123", num "5", notifyParams "abc" and
			// message "Hello". The message keeps any later commas. If a comma is missing, indexOf
			// returns -1 and substring throws. The fields parsed before that keep their values and
			// the rest stay "".
			flag = params.substring(0, 1);
			String substring = params.substring(1);
			uid = substring.substring(0, substring.indexOf(","));
			substring = substring.substring(substring.indexOf(",") + 1);
			num = substring.substring(0, substring.indexOf(","));
			substring = substring.substring(substring.indexOf(",") + 1);
			notifyParams = substring.substring(0, substring.indexOf(","));
			substring = substring.substring(substring.indexOf(",") + 1);
			message = substring;
		} catch (Exception e) {
		}

		// Only a missing uid can end up here, because params is non-empty, so the flag always
		// parses.
		if (flag == null || TextUtils.isEmpty(uid)) {
			LogUtil.d(TAG, " flag or uid empry .return");
			return;
		}

		String passport = ConnectionUtil.getInstance().getPassport(context);
		// A uid of "0" is shown to every user. Any other uid must match the uid taken from the
		// stored passport.
		if (!"0".equals(uid) && !uid.equals(Util.getUidFromPassPort(passport))) {
			LogUtil.d(TAG, " uid error ,not notify");
			return;
		}

		// A non-numeric count is ignored and the saved unread count is kept.
		if (!TextUtils.isEmpty(num)) {
			try {
				int number = Integer.parseInt(num);
				SPUtil.getInstant(context).save("unRead_msg", number);
			} catch (NumberFormatException e) {
			}

		}

		Notification notification = new Notification();

		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.lay_notification_push);
		// message is "" unless all three commas after the uid were found, so the title may be
		// blank.
		views.setTextViewText(R.id.notification_title, message);

		notification.contentView = views;

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = message;
		// Uses the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;

		Intent notifyIntent = new Intent();
		notifyIntent.setClass(context, PushNotifyHandleActivity.class);

		notifyIntent.setPackage(App.getInstance().getPackageName());

		// These are the same extra keys that YHPushNotifyReceiver reads.
		notifyIntent.putExtra(YHPushNotifyReceiver.EXT_NOTIFY_FLAG, flag);
		notifyIntent.putExtra(YHPushNotifyReceiver.EXT_NOTIFY_PARAMS, notifyParams);
		notification.contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		manager.notify(NOTIFICATION_ID++, notification);

	}

	/**
	 * 接收通知点击的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;

		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 接收通知到达的函数。
	 * 
	 * @param context
	 *            上下文
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容，为空或者json字符串
	 */
	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		String notifyString = "onNotificationArrived  title=\"" + title
				+ "\" description=\"" + description + "\" customContent="
				+ customContentString;

		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				customJson = new JSONObject(customContentString);
				if (!customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
	}

	/**
	 * PushManager.stopWork() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param requestId
	 *            分配给对云推送的请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
	}

}
