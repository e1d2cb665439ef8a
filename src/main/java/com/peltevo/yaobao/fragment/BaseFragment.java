/*
 * Base class for the app's fragments. It forwards every activity result to the shared
 * QQShareManager, and, when App reports Umeng enabled, it brackets the visible period with page
 * start and end. Because getClass() returns the runtime subclass, each fragment type is reported
 * under its own simple name, and onPause closes the same page that onResume opened.
 */
package com.peltevo.yaobao.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.util.QQShareManager;

public class BaseFragment extends Fragment{
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		QQShareManager.getInstant().onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		if(App.getInstance().isUmengEnabled(App.getInstance().getApplicationContext()))
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(App.getInstance().isUmengEnabled(App.getInstance().getApplicationContext()))
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
	

}
