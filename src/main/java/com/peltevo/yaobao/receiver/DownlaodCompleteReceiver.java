/*
 * Reacts to the system download-complete broadcast for downloads this app recorded. It checks the
 * id against the values of the app's downloading states, then reads the finished file's local URI
 * from DownloadManager and passes the file to Util.installAPK. Finally it broadcasts
 * ACTION_REC_APP_DOWNLOAD_COMPLETED with the file's base name as EXT_REC_APP_ID.
 */
package com.peltevo.yaobao.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.peltevo.yaobao.App;
import com.peltevo.yaobao.bean.ApplicationBean;
import com.peltevo.yaobao.util.Util;

import java.io.File;
import java.util.Iterator;

/** 下载任务完成广播 */
public class DownlaodCompleteReceiver extends BroadcastReceiver {

	/** 应用下载完成广播 */
	public static final String ACTION_REC_APP_DOWNLOAD_COMPLETED = "com.peltevo.yaobao.ACTION_REC_APP_DOWNLOAD_COMPLETED";
	/** 应用下载完成广播附加字段 */
	public static final String EXT_REC_APP_ID = "ext_rec_app_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing extra gives 0, which passes the next check only if some recorded id is the
			// string "0".
			long extral_id = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			// Ids are compared as decimal strings, so the recorded values must be stored in that
			// form.
			if (!isMyDownloadId(context, String.valueOf(extral_id))) {
				return;
			}

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(extral_id);
			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = downloadManager.query(query);

			String uriString = null;
			if (cursor != null && cursor.moveToFirst()) {
				int uriColumn = cursor
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				uriString = cursor.getString(uriColumn);
			}

			if (cursor != null) {
				cursor.close();
			}
			if (uriString != null) {
				if (uriString.startsWith("file://")) {
					uriString = uriString.substring("file://".length());
				}
			} else {
				return;
			}
			File file = new File(uriString);
			if (file.exists()) {
				Util.installAPK(context, file);
				String androidAppId = "";
				try {
					// Takes the text between the last separator and the last ".apk", e.g.
					// "/sdcard/Download/com.x.y.apk" gives "com.x.y". Without ".apk" the end index
					// is -1, substring throws, and the id stays empty, so no broadcast is sent.
					androidAppId = uriString.substring(
							uriString.lastIndexOf(File.separator) + 1,
							uriString.lastIndexOf(".apk"));
				} catch (Exception e) {
				}

				if (!TextUtils.isEmpty(androidAppId)) {
					Intent recIntent = new Intent(
							ACTION_REC_APP_DOWNLOAD_COMPLETED);
					recIntent.putExtra(EXT_REC_APP_ID, androidAppId);

					context.sendBroadcast(recIntent);
				}
			}

		} else if (action
				.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {// 下载中点击下载通知
		}
	}

	/**
	 * True only when the id equals one of the map's values; a null state, a null map or an empty
	 * map gives false.
	 */
	private boolean isMyDownloadId(Context context, String id) {
		ApplicationBean applicationBean = App.getInstance()
				.getDownloadingStates(context);
		if (applicationBean == null || applicationBean.mGameDownloads == null
				|| applicationBean.mGameDownloads.size() <= 0) {
			return false;
		}
		Iterator<String> iterator = applicationBean.mGameDownloads.values()
				.iterator();

		while (iterator.hasNext()) {
			String downloadId = iterator.next();
			if (id.equals(downloadId)) {
				return true;
			}
		}

		return false;
	}
}
