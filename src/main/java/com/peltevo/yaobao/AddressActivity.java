/*
 * Lets the user pick a county from a two-level list. Opened without a "CID" extra, it lists
 * provinces and may show recommended counties from EXT_REC_AREAS in the header. Opened with a
 * "CID" Address, it lists that entry's cities and turns on the QuickBar index. Picking a
 * non-county entry opens a nested AddressActivity with request code 12113, and its result is
 * passed up through finishWData, so the chosen Address reaches the first caller under
 * "ext_result". The header shows the stored area or App.mCity and is refreshed whenever App
 * reports a location.
 */
package com.peltevo.yaobao;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.peltevo.yaobao.adapter.AddrAdapter;
import com.peltevo.yaobao.bean.Address;
import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.util.AreaUtil;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.ConnectionUtil.OnDataLoadEndListener;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.view.AddressListHeadView;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.view.QuickBar;
import com.peltevo.yaobao.view.TitleView;

import java.io.Serializable;
import java.util.ArrayList;

public class AddressActivity extends BaseActivity implements
		App.OnLocationGetListener, OnItemClickListener, OnClickListener {
	/**
	 * Comma-separated county ids shown as header recommendations, read only on the top level.
	 */
	public static final String EXT_REC_AREAS = "ext_rec_areas";
	/**
	 * Parent entry taken from the "CID" extra; null means this is the top (province) level.
	 */
	public Address adrs = null;
	public static final String EXT_MSG = "ext_msg";
	/**
	 * Appended to the change confirmation text; when empty, the change_location_free string is
	 * used instead.
	 */
	private String mAppendMsg = "";
	TitleView mTitleView;
	ListView lv_content;
	QuickBar mBar;
	TextView tv_qbar;
	/**
	 * True only on the nested level; it is passed to the adapter and makes choose ignore city
	 * entries.
	 */
	boolean mShowCountyAndCity = false;

	AddressListHeadView headView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_location);

		headView = new AddressListHeadView(this);
		lv_content = (ListView) findViewById(R.id.address_lv_content);
		mBar = (QuickBar) findViewById(R.id.fast_scroller);
		tv_qbar = (TextView) findViewById(R.id.fast_position);

		mTitleView = (TitleView) findViewById(R.id.title_view);
		initSystemBarTint(mTitleView, 0);
		mTitleView.setTitleBackOnClickListener(this);
		mTitleView.setTitleBackVisibility(View.VISIBLE);

		// The header goes in before setAdapter, which older ListView versions require.
		lv_content.addHeaderView(headView);

		ArrayList<Address> addrs = null;
		adrs = (Address) getIntent().getSerializableExtra("CID");
		mAppendMsg = getIntent().getStringExtra(EXT_MSG);
		if (adrs != null) {
			addrs = AreaUtil.getInstance(this).mDBOptions2.getCity(adrs.id);
			mShowCountyAndCity = true;
			mBar.setVisibility(View.VISIBLE);
			mBar.setListView(lv_content);
			mBar.setTextView(tv_qbar);
			mBar.setIndex(AreaUtil.getInstance(this).mDBOptions2.index);
		} else {
			addrs = AreaUtil.getInstance(this).mDBOptions2.getPro();
			// Example: "a,b" gives two ids and "a" gives one; each is looked up as a county.
			String strRecAreas = getIntent().getStringExtra(EXT_REC_AREAS);
			if (!TextUtils.isEmpty(strRecAreas)) {
				String[] areas = null;
				if (strRecAreas.contains(",")) {
					areas = strRecAreas.split(",");
				} else {
					areas = new String[] { strRecAreas };
				}
				if (areas != null) {
					ArrayList<Address> recommendeds = new ArrayList<Address>();
					for (int i = 0; i < areas.length; i++) {
						// Ids with no matching county are skipped, and the recommendation row is
						// only set when at least one id is found.
						Address adr = AreaUtil.getInstance(this).mDBOptions2
								.getAddressById("county", areas[i]);
						if (adr != null) {
							recommendeds.add(adr);
						}
					}
					if (recommendeds != null && recommendeds.size() > 0) {
						headView.setRecommend(recommendeds, listener);
					}
				}
			}
		}
		AddrAdapter adp = new AddrAdapter(this, addrs, adrs == null,
				mShowCountyAndCity);
		lv_content.setAdapter(adp);
		lv_content.setOnItemClickListener(this);
		// A stored C_ADDR, the last area the server accepted, takes precedence over the located
		// city; App.mCity is used only when nothing is stored.
		String c_addr = SPUtil.getInstant(this).get("C_ADDR", "").toString();
		setCity(TextUtils.isEmpty(c_addr) ? App.getInstance().mCity : c_addr);
		// Later location results re-run setCity through onGet until onDestroy. Registering twice
		// is ignored.
		App.getInstance().addOnLocationGetListener(this);
	}

	/**
	 * Maps the city value to three header states: LOCATION_UNKNOWN means still locating, null or
	 * "" (what App reports after a timeout) means failed, and anything else is looked up as a
	 * county by name. Only a county that is found is tagged on the header and made clickable.
	 */
	private void setCity(String city) {
		if (App.LOCATION_UNKNOWN.equals(city)) {
			headView.setAddr(getString(R.string.geting_location), false);
			mTitleView.setTitle(getString(R.string.title_current_location,
					getString(R.string.locating)));
		} else if (city == null || city.equals("")) {
			headView.setAddr(getString(R.string.locate_failed), false);
			mTitleView.setTitle(getString(R.string.title_current_location,
					getString(R.string.locate_failed)));
		} else {
			headView.setAddr(city, true);
			mTitleView.setTitle(getString(R.string.title_current_location, city));
			Address ads = AreaUtil.getInstance(this).mDBOptions2
					.getAddressByName(city, "county");
			if (ads == null) {
				DialogUtil.getInstant(this).showMsg(
						getString(R.string.location_date_err));
			} else {
				headView.setAddrTag(ads);
				headView.setOnClickListener(listener);
			}
		}
		// This runs after every branch, so on the nested level the title always shows the parent's
		// name, even after a later location update.
		if (adrs != null) {
			mTitleView.setTitle(adrs.name);
			headView.setAddrTitle(getString(R.string.county_list));
		}
	}

	@Override
	public void onGet(String city) {
		setCity(city);
	}

	/**
	 * Used by the header and the recommendation entries; it acts only when the view carries an
	 * Address under tag key R.id.address_lv_content, so a header whose city had no match ignores
	 * clicks.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Address adrs = (Address) v.getTag(R.id.address_lv_content);
			if (adrs != null) {
				choose(v);
			}
		}

	};

	/**
	 * Reads the Address stored on the view under tag key R.id.address_lv_content and branches on
	 * its type.
	 */
	private void choose(View v) {
		final Address ads = (Address) v.getTag(R.id.address_lv_content);
		if (ads == null) {
			DialogUtil.getInstant(this).showMsg(
					getString(R.string.location_date_err));
		} else {
			// On the nested level, city entries do nothing. County entries are final choices,
			// and any other type opens another AddressActivity for that entry.
			if (!mShowCountyAndCity || ads == null || ads.type != Address.TYPE_CITY) {
				// Picking the county already stored as C_ADDR_ID finishes at once with the success
				// message, without a server call.
				if (ads.type == Address.TYPE_COUNTY) {
					String oldAreaId = SPUtil.getInstant(this)
							.get("C_ADDR_ID", "").toString();
					if (oldAreaId.equals(ads.id)) {
						DialogUtil.getInstant(this).showMsg(
								getString(R.string.change_area_succ));
						finishWData(ads);
					} else {
						String msg = getString(
								R.string.change_location_confirm,
								ads.name,
								TextUtils.isEmpty(mAppendMsg) ? getString(R.string.change_location_free)
										: mAppendMsg);
						// A dialog that back and outside touches cannot dismiss; only OK sends the
						// change to the server, and Cancel leaves this screen open.
						new CtDialog.Builder(AddressActivity.this)
								.setMessage(msg)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Stopping also removes App's pending timeout, so no
												// further onGet call reaches this screen while the
												// request runs.
												App.getInstance()
														.stopBDLoc();
												String psport = ConnectionUtil
														.getInstance()
														.getPassport(
																AddressActivity.this);
												ConnectionManager
														.getInstance()
														.setAreaId(
																AddressActivity.this,
																psport,
																ads.id,
																new OnDataLoadEndListener() {

																	@Override
																	public void OnLoadEnd(
																			String jsonData) {
																		BaseBean bb = App
																				.getInstance()
																				.getBeanFromJson(
																						jsonData,
																						BaseBean.class);
																		if (bb != null
																				&& bb.isResultSuccess()) {
																			// Both keys are written only after a successful
																			// response; C_ADDR is what onCreate shows next time,
																			// and C_ADDR_ID enables the shortcut above.
																			SPUtil.getInstant(
																					AddressActivity.this)
																					.save("C_ADDR",
																							ads.name);
																			SPUtil.getInstant(
																					AddressActivity.this)
																					.save("C_ADDR_ID",
																							ads.id);
																			DialogUtil
																					.getInstant(
																							AddressActivity.this)
																					.showMsg(getString(R.string.change_area_succ));
																			finishWData(ads);
																			App.getInstance()
																					.getStartLogo();
																		} else {
																			// On a failed or unparsable response the screen
																			// stays open and shows the tip built from the bean.
																			DialogUtil
																					.getInstant(
																							AddressActivity.this)
																					.showMsg(
																							ConnectionUtil
																									.getInstance()
																									.getShowTip(
																											AddressActivity.this,
																											bb));
																		}
																	}
																});
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.setCancelable(false).create().show();
					}
				} else {
					// The nested screen gets the same mAppendMsg, so its confirmation text matches
					// this one.
					Intent intent = new Intent(this, AddressActivity.class);
					intent.putExtra("CID", ads);
					intent.putExtra(EXT_MSG, mAppendMsg);
					startActivityForResult(intent, 12113);
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row clicks go through the same tag-based choose as header clicks.
		choose(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes, and a cancelled child, are ignored and this screen stays open; a
		// child only returns RESULT_OK through finishWData, which always supplies the intent.
		if (requestCode == 12113 && resultCode == RESULT_OK) {
			finishWData(data.getSerializableExtra("ext_result"));
		}
	}

	/**
	 * Every exit that carries a choice goes through here, so callers always find the Address under
	 * "ext_result".
	 */
	private void finishWData(Serializable obj) {
		Intent dt = new Intent();
		dt.putExtra("ext_result", obj);
		setResult(RESULT_OK, dt);
		finish();
	}

	@Override
	public void onClick(View view) {
		// Only the title's back control is registered with this listener.
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops App from calling setCity on this destroyed screen's views.
		App.getInstance().removeOnLocationGetListener(this);
		super.onDestroy();
	}
}
