/*
 * Reports whether the system download provider can be used and, if not, opens its app details
 * screen so the user can turn it back on.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * 系统下载管理器（com.android.providers.downloads）是否可用，以及打开其设置页
 */
public class DownloadManagerResolver {
	private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";

	/**
	 * 下载管理器已安装且未被禁用时返回 true
	 */
	public static boolean resolve(Context context) {
		int state;
		try {
			// getApplicationEnabledSetting throws IllegalArgumentException for a package that is
			// not installed, and the catch turns that into false.
			state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME);
		} catch (IllegalArgumentException e) {
			// 未安装
			return false;
		}
		// COMPONENT_ENABLED_STATE_DEFAULT and ENABLED both pass, so a package never changed in
		// settings counts as usable.
		return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
				&& state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
	}

	/**
	 * 打开下载管理器的应用详情页，让用户启用它
	 */
	public static void enableDownloadManager(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE_NAME));
		// Starting an activity from an application or service context needs a new task, so the
		// flag lets any context be passed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
