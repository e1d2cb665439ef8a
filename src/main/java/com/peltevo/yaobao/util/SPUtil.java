/*
 * Stores values by type in the default preferences. The branch in get is chosen from the default's
 * type, so it must match the type save used for that key.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 本地键值存储。getInstant 每次绑定到传入 context 的默认 SharedPreferences。
 */
public class SPUtil {
	private static SPUtil mSPUtil;

	private SharedPreferences mSp;

	public static synchronized SPUtil getInstant(Context context) {
		if (mSPUtil == null) {
			mSPUtil = new SPUtil();
		}
		// Because of this rebinding, the shared object always uses the preferences of the last
		// context passed in.
		mSPUtil.mSp = PreferenceManager.getDefaultSharedPreferences(context);
		return mSPUtil;
	}

	/**
	 * 按值的类型保存：Boolean、Integer 原样保存，其余按字符串保存（null 删除该键）
	 */
	public void save(String key, Object value) {
		SharedPreferences.Editor editor = mSp.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes synchronously and blocks the calling thread until the disk write finishes.
		editor.commit();
	}

	/**
	 * 按默认值的类型读取，没有保存过时返回默认值
	 */
	public Object get(String key, Object defaultObject) {
		if (defaultObject instanceof Boolean) {
			return mSp.getBoolean(key, (Boolean) defaultObject);
		} else if (defaultObject instanceof Integer) {
			return mSp.getInt(key, (Integer) defaultObject);
		}
		// Any other default type goes through strings: a Long 5L saved is stored as "5" and read
		// back as the String "5". Reading a key saved as Boolean with a string default makes
		// getString throw ClassCastException.
		return mSp.getString(key, defaultObject == null ? null : defaultObject.toString());
	}
}
