/*
 * Looks up a resource id by name at runtime in the app's own package.
 */
package com.peltevo.yaobao.util;

import android.content.Context;

public class ThemeUtil {

	/**
	 * 按名称查找应用自身的资源 id，找不到时返回 def
	 *
	 * @param name 资源名
	 * @param type 资源类型，如 "id"、"layout"、"string"
	 * @param def  默认 id
	 */
	public static int getRemoteId(Context context, String name, String type, int def) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier returns 0 when nothing matches, so 0 is treated as not found.
		return id == 0 ? def : id;
	}
}
