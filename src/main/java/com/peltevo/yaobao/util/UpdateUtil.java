/*
 * Shows a single app-upgrade dialog from a Version record and, when the user agrees, downloads the
 * package into the cache folder on a worker thread. Progress is reported through a status-bar
 * notification and the dialog's positive button. The download reports back through mHandler:
 * percentage messages update the notification, while 200 and the negative codes clear it and
 * re-enable the button, and 200 also launches the installer. The dialog, notification and handler
 * live in the one shared instance, so notification(Context) must run before progress updates have
 * a view to draw on.
 */
package com.peltevo.yaobao.util;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.RemoteViews;

import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.Version;
import com.peltevo.yaobao.view.CtDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;

public class UpdateUtil {
	/**
	 * Created lazily on the first getInstance call and reused afterwards; that first call must
	 * happen on a thread with a Looper, because mHandler is built together with the instance.
	 */
	private static UpdateUtil mUpdateUtil;

	/**
	 * The dialog currently on screen; a new showUpgradeDialog call cancels it first, and the
	 * handler updates its positive button.
	 */
	private CtDialog mUpdateDialog;
	private UpdateUtil() { };

	public static UpdateUtil getInstance() {
		if(mUpdateUtil == null)
			mUpdateUtil = new UpdateUtil();
		return mUpdateUtil;
	}


	public void showUpgradeDialog(final Context context,final Version version  ) {
		if(mUpdateDialog != null)
			mUpdateDialog.cancel();

		//判断强制升级
		int id = R.string.update_dialog_text_later;
		// Only a force value of exactly "1" turns the negative button into an exit button; any
		// other value, including null, keeps the later option.
		if("1".equals(version.force)) {
			id =  R.string.update_dialog_text_exit;
		}

		//本地下载文件的路径，如果为空的话，就重新跳到网址下载
		String cacheFolder = MUtil.getCacheFolder(context);
		String name = "";
		try{
			// Takes the URL text after the last slash, decodes it and keeps only its final path
			// segment, so a%2F..%2Fb.apk decodes to a/../b.apk and ends up as b.apk; "." and ".."
			// are then dropped to an empty name.
			name = new File(URLDecoder.decode(version.url.substring(version.url.lastIndexOf("/") + 1), "utf-8")).getName();
			if(".".equals(name) || "..".equals(name)) {
				name = "";
			}
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// An empty cache folder yields an empty path, which the update button treats as a request
		// to open the URL in a browser; otherwise the name is appended with no separator added
		// here.
		final String path = TextUtils.isEmpty(cacheFolder) ? "" : cacheFolder + name;
		mUpdateDialog = new CtDialog.Builder(context).setTitle(context.getString(R.string.update_dialog_title))
					.setMessage(context.getString(R.string.update_dialog_msg, version.note == null ? "" : version.note))
					.setPositiveButton(R.string.update_dialog_text_update, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the dialog's showing flag first so the click does not close
							// it, which keeps it up when the network check below fails or a forced
							// download is running.
							setUpdateDialogCancel(mUpdateDialog, false);
							if(!ConnectionUtil.getInstance().isNetworkConnected(context)) {
								DialogUtil.getInstant(context).showMsg(R.string.loadwebview_no_net);
								return;
							}

							if(TextUtils.isEmpty(path)) {
 								Uri uri=  Uri.parse(version.url);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								context.startActivity(intent);
							} else {
								// Forced updates keep the dialog open with a disabled button that
								// the handler re-enables when the download ends; optional updates
								// restore the flag so the dialog closes after this click.
								if("1".equals(version.force)) {
									Button btn = mUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
									if(btn != null) {
										btn.setClickable(false);
										btn.setText(R.string.downloading);
									}
								} else {
									setUpdateDialogCancel(mUpdateDialog, true);
								}

								// Builds the notification before the download starts so the
								// progress messages reaching mHandler have a view to update.
								notification(context);
								MThreadManager.getInstant().run(new Runnable() {
									@Override
									public void run() {
										// Runs off the UI thread; progress and results come back
										// as messages to mHandler on its own thread.
										ConnectionUtil.getInstant().downLoadFile(version.url, mHandler, path ,"12");
									}
								});
							}
						}
					})
					.setNegativeButton(id, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if("1".equals(version.force)) {
								// Ends the whole process, since a forced update leaves no way to
								// keep using the current version.
								System.exit(0);
							}
						}
					})
					.create();
		mUpdateDialog.setCancelable(false);
		mUpdateDialog.show();
	}

	/**
	 * Writes the private mShowing field on the dialog's direct superclass by reflection: false
	 * makes the button's automatic dismiss skip the dialog, true lets it close again. Any failure
	 * is only printed, leaving the default dismiss behaviour.
	 */
	private void  setUpdateDialogCancel(Dialog dialog, boolean cancle) {
		try{
			Class<?> clz = dialog.getClass().getSuperclass();
			Field field = clz.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, cancle);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the Looper of the thread that creates the singleton. what 200 carries the finished
	 * File in obj; -1, -2 and -3 are failures that clear the notification and show their text on
	 * the button; any other what is treated as a progress percentage.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Button button = null;
			if(mUpdateDialog != null) {
				button = mUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			}
			switch (msg.what) {
			case 200:
				clearNotify();
				File file = (File)msg.obj;

				if(button != null) {
					button.setClickable(true);
					button.setText(R.string.download_finished);
				}

				Util.installAPK(App.getInstance(), file);
				break;
			case -3:
				DialogUtil.getInstant(App.getInstance()).showMsg(App.getInstance().getString(R.string.network_err));
				clearNotify();
				if(button != null) {
					button.setClickable(true);
					button.setText(R.string.network_err);
				}
				break;
			case -2:
				DialogUtil.getInstant(App.getInstance()).showMsg(App.getInstance().getString(R.string.down_retry));
				clearNotify();
				if(button != null) {
					button.setClickable(true);
					button.setText(R.string.down_retry);
				}
				break;
			case -1:
				DialogUtil.getInstant(App.getInstance()).showMsg(App.getInstance().getString(R.string.no_memory));
				clearNotify();
				if(button != null) {
					button.setClickable(true);
					button.setText(R.string.no_memory);
				}
				break;
			default:
				notification(msg.what);
				break;
			}
		};
	};


	/**
	 * Shared by notification(Context), notification(int) and clearNotify, all of which address
	 * notification id 0.
	 */
	private NotificationManager mNotificationManager;
	private Notification notification;
	private RemoteViews rv;
	@SuppressWarnings("deprecation")
	public void notification(Context context) {
		try {
			notification = new Notification(R.drawable.ic_launcher, context.getString(R.string.app_name)+ "下载中", System.currentTimeMillis());
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// FLAG_NO_CLEAR stops the user from swiping the notification away mid-download; only
			// clearNotify removes it.
			notification.flags |= Notification.FLAG_NO_CLEAR;
			rv = new RemoteViews(context.getPackageName(),R.layout.layout_notification);
			rv.setTextViewText(R.id.lay_notification_tv_content, context.getString(R.string.app_name)+ "下载中");
			notification.contentView = rv;
			mNotificationManager.notify(0, notification);
		}catch (Exception e) {
		}
	}

	@SuppressWarnings("deprecation")
	public void notification(int progress) {
		try {
			// Does nothing until notification(Context) has built the custom view; progress is
			// drawn on a 0 to 100 bar, so a message of 37 fills 37 percent.
			if(rv != null) {
				rv.setProgressBar(R.id.lay_notification_progress, 100, progress, false);
				mNotificationManager.notify(0, notification);
			}
		} catch (Exception e) {
		}
	}

	public void clearNotify() {
		if(mNotificationManager != null)
			mNotificationManager.cancel(0);
	}
}
