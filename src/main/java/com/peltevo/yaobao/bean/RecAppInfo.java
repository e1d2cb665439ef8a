/*
 * Describes one recommended app and tracks its download: the apk path comes from the game id, the
 * active download id is looked up in the shared ApplicationBean map, and updateIsDownloaded checks
 * the file's size and MD5, then caches the answer that isDownloaded returns.
 */
package com.peltevo.yaobao.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.torsavio.util.MUtil;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.util.RecAppEnv;
import com.peltevo.yaobao.util.Util;

import java.io.File;

public class RecAppInfo extends BaseBean {
	public String logo;
	public String gameid;
	/**
	 * Mapped from the JSON keys class and package, which are Java keywords.
	 */
	@SerializedName("class")
	public String cls;
	@SerializedName("package")
	public String pkg;
	public String version;
	public int vercode;
	public String url;
	public String intro;
	public String note;
	public long size;
	public String isforce;
	public String name;
	public String md5;

	public int isInstalled(final Context context) {
		return Util.isPackageInstalled(pkg, context);
	}

	public int progress;

	/**
	 * 下载的 apk 目标文件
	 */
	public File getDownloadDstFile() {
		return getDownloadDstFile(this.gameid);
	}

	public static File getDownloadDstFile(String gameid) {
		return new File(RecAppEnv.appGameDownloadDir(), gameid + ".apk");
	}

	/**
	 * Returns 0 when the game has no entry or its stored id is not a number.
	 */
	public long getDownloadingId(final Context context) {
		String id = App.getInstance().getDownloadingStates(context).mGameDownloads.get(this.gameid);
		long downloadingId = 0;
		if (null != id) {
			try {
				downloadingId = Long.parseLong(id);
			} catch (Exception e) {
				downloadingId = 0;
			}
		}
		return downloadingId;
	}

	/**
	 * Removes the game's entry, persists the map and always returns 0.
	 */
	public long delDownloadingId(final Context context) {
		App.getInstance().getDownloadingStates(context).mGameDownloads.remove(this.gameid);
		App.getInstance().getDownloadingStates(context).saveToDisk(context);
		return 0;
	}

	private boolean mIsDownloaded = false;

	public boolean updateIsDownloaded() {
		mIsDownloaded = false;
		File file = getDownloadDstFile();
		// Size is checked before the costly MD5; e.g. size 1000 with a 999-byte file stays false
		// without hashing.
		if (file.exists() && file.length() == size) {
			// check md5
			try {
				final String fileMD5 = MUtil.getFileMD5String(file);
				if (fileMD5 != null && fileMD5.equalsIgnoreCase(md5)) {
					mIsDownloaded = true;
				} else {
					mIsDownloaded = false;
				}
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		return mIsDownloaded;
	}

	public boolean isDownloaded() {
		return mIsDownloaded;
	}
}
