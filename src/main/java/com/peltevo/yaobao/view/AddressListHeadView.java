/*
 * Inflates the header layout into itself and fills in the located address, the list title and one
 * button per recommended address. The header and each recommendation button carry their Address
 * under the same tag, so a click on either is resolved by reading that tag.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.Address;

import java.util.List;

/**
 * 地区选择列表的头部：当前定位的县市、推荐地区、下方列表的标题。
 * 可点击的地址都把 Address 存在 tag R.id.address_lv_content 下，AddressActivity 从那里取。
 */
public class AddressListHeadView extends LinearLayout {
	TextView mTvAddr;
	TextView mTvTitle;
	TextView mTvRecommendTitle;
	LinearLayout mLayRecommend;

	public AddressListHeadView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.address_list_title, this);
		mTvAddr = (TextView) findViewById(R.id.address_list_title_tv_addr);
		mTvTitle = (TextView) findViewById(R.id.address_list_title_tv_title);
		mTvRecommendTitle = (TextView) findViewById(R.id.address_list_title_lay_recommend_title);
		mLayRecommend = (LinearLayout) findViewById(R.id.address_list_title_lay_recommend);
	}

	/**
	 * 显示定位的地址；不可点击时（定位中、定位失败）清掉之前的地址。
	 */
	public void setAddr(String addr, boolean clickable) {
		mTvAddr.setText(addr);
		mTvAddr.setEnabled(clickable);
		// The whole header, not just the text, follows the clickable state.
		setClickable(clickable);
		if (!clickable) {
			// Clearing the tag stops an earlier located Address from being read after relocation
			// is in progress or has failed.
			setTag(R.id.address_lv_content, null);
		}
	}

	public void setAddrTag(Address address) {
		// Set apart from setAddr, so call it after setAddr(..., true). A later setAddr with false
		// removes it again.
		setTag(R.id.address_lv_content, address);
	}

	public void setAddrTitle(String title) {
		mTvTitle.setText(title);
	}

	/**
	 * 每个推荐地区一个按钮，点击交给 listener。
	 */
	public void setRecommend(List<Address> addrs, OnClickListener listener) {
		// Old buttons are removed first, so calling this again replaces the row instead of adding
		// to it.
		mLayRecommend.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (Address addr : addrs) {
			// With attachToRoot false, the layout params come from mLayRecommend but the view is
			// not added until addView below.
			TextView tv = (TextView) inflater.inflate(R.layout.address_list_title_recommend, mLayRecommend, false);
			tv.setText(addr.name);
			tv.setTag(R.id.address_lv_content, addr);
			tv.setOnClickListener(listener);
			mLayRecommend.addView(tv);
		}
		// An empty list hides both the title and the row. addrs must not be null, or the loop
		// above throws.
		int visibility = addrs.isEmpty() ? View.GONE : View.VISIBLE;
		mTvRecommendTitle.setVisibility(visibility);
		mLayRecommend.setVisibility(visibility);
	}
}
