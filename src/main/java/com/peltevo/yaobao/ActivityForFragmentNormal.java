/*
 * Hosts one fragment in R.id.main_container: onCreate sets the layout, then initViews asks
 * initFragment for the fragment, passes it the intent's extras as arguments when there are any,
 * and adds it in a single transaction.
 */
package com.peltevo.yaobao;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Activity继承本类可直接使用Fragment来做界面
 */
public class ActivityForFragmentNormal extends BaseFragmentActivity {
	Fragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_for_fragment_normal);
		initViews();
	}
	
	private void initViews() {
		mFragment = initFragment();
		if (getIntent() != null && getIntent().getExtras() != null) {
			mFragment.setArguments(getIntent().getExtras());
		}
		getSupportFragmentManager().beginTransaction().add(R.id.main_container, mFragment).commit();
	}
	
	/**
	 * Called once from initViews during onCreate; its result is the fragment that gets added.
	 */
	public Fragment initFragment() {
		return null;
	}
}
