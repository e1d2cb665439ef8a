/*
 * Keeps the map from game id to download id and stores the whole bean as JSON in the default
 * shared preferences.
 */
package com.peltevo.yaobao.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ApplicationBean extends BaseBean {
	public static final String SPKey_AppJson = "SPKey_AppJson";
	// gameid 与 downloadid 的映射
	public Map<String, String> mGameDownloads = new HashMap<String, String>();

	public void saveToDisk(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(SPKey_AppJson, new Gson().toJson(this));
		// commit blocks until the preferences are written.
		editor.commit();
	}
}
