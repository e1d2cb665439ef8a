/*
 * Builds the yaobao/game folder under the external storage root and creates any missing parents.
 * The File is returned even if mkdirs fails.
 */
package com.peltevo.yaobao.util;

import android.os.Environment;

import java.io.File;

public class RecAppEnv {

	/**
	 * 推荐应用 apk 的下载目录（外部存储上，不存在时创建）
	 */
	public static File appGameDownloadDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "yaobao" + File.separator + "game");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
