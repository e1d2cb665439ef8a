/*
 * A title bar whose layout, child ids and height dimension are looked up through
 * ThemeUtil.getRemoteId by name and type, together with the app's own resource id. The constructor
 * inflates the layout into this view. onFinishInflate then finds the children and sets the root's
 * height. Text setters hide their child when given empty text and show it otherwise. Setters other
 * than setTitleLocation and setStatusBarTopInsert do nothing when their child was not found.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.ThemeUtil;

public class TitleView extends LinearLayout {
	RelativeLayout mTitleViewRoot;
	ImageView mTitleBack;
	TextView  mTitleAddr;
	TextView  mTitleRight;
	TextView  mTitleName;
	TextView  mTitleLeft;
	TextView  mTitleScan;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int layoutId = ThemeUtil.getRemoteId(context, "activity_title", "layout", R.layout.activity_title);
		// Passing this as the root attaches the layout's children directly to this LinearLayout.
		LayoutInflater.from(context).inflate(layoutId, this);
	}

	@Override
	protected void onFinishInflate() {
		// Called when this view is inflated from XML; a TitleView built in code never reaches it,
		// so every child field stays null.
		super.onFinishInflate();
		mTitleViewRoot = (RelativeLayout) findViewById(ThemeUtil.getRemoteId(getContext(), "title_view_root", "id", R.id.title_view_root));
		mTitleBack = (ImageView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_back", "id", R.id.title_back));
		mTitleName = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_name", "id", R.id.title_name));
		mTitleRight = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_right", "id", R.id.title_right));
		mTitleAddr = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_location", "id", R.id.title_location));
		mTitleLeft = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_left", "id", R.id.title_left));
		mTitleScan = (TextView) findViewById(ThemeUtil.getRemoteId(getContext(), "title_scan", "id", R.id.title_scan));
		// The cast requires the root to sit directly inside a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitleViewRoot.getLayoutParams();
		lp.height = getResources().getDimensionPixelSize(ThemeUtil.getRemoteId(getContext(), "title_height", "dimen", R.dimen.title_height));
		mTitleViewRoot.setLayoutParams(lp);
	}

	/**
	 * Resolves the string resource, then goes through the String overload and its null check.
	 */
	public void setTitle(int resid) {
		setTitle(getResources().getString(resid));
	}

	public void setTitle(String title) {
		if (mTitleName != null) {
			mTitleName.setText(title);
		}
	}

	public void setTitleBackVisibility(int visibility) {
		if (mTitleBack != null) {
			mTitleBack.setVisibility(visibility);
		}
	}

	public void setTitleRightText(String title) {
		if (mTitleRight != null) {
			// Null or empty text uses GONE so the label takes no space; otherwise the text is set
			// before the label is shown.
			if (TextUtils.isEmpty(title)) {
				mTitleRight.setVisibility(View.GONE);
			} else {
				mTitleRight.setText(title);
				mTitleRight.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Also clears the old text when hiding, so a later show without new text starts blank.
	 */
	public void setTitleLocation(String title) {
		if (TextUtils.isEmpty(title)) {
			mTitleAddr.setText("");
			mTitleAddr.setVisibility(View.GONE);
		} else {
			mTitleAddr.setText(title);
			mTitleAddr.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleLocationOnClickListener(OnClickListener listener) {
		if (mTitleAddr != null) {
			mTitleAddr.setOnClickListener(listener);
		}
	}

	public void setTitleBackOnClickListener(OnClickListener listener) {
		if (mTitleBack != null) {
			mTitleBack.setOnClickListener(listener);
		}
	}

	public void setTitleRightOnClickListener(OnClickListener listener) {
		if (mTitleRight != null) {
			mTitleRight.setOnClickListener(listener);
		}
	}
	
	/**
	 * The height is rebuilt from the base title height each call, so repeated calls do not add up.
	 * For example, a 48px base with a 24px inset gives 72px.
	 */
	public void setStatusBarTopInsert(int in) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitleViewRoot.getLayoutParams();
		lp.height = getResources().getDimensionPixelSize(ThemeUtil.getRemoteId(getContext(), "title_height", "dimen", R.dimen.title_height)) + in;
		mTitleViewRoot.setLayoutParams(lp);
	}
	/**
	 * Same show and hide rule as the right text: empty text collapses the left label.
	 */
	public void setTitleLeftText(String title) {
		if (mTitleLeft != null) {
			if (TextUtils.isEmpty(title)) {
				mTitleLeft.setVisibility(View.GONE);
			} else {
				mTitleLeft.setText(title);
				mTitleLeft.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setTitleLeftOnClickListener(OnClickListener listener) {
		if (mTitleLeft != null) {
			mTitleLeft.setOnClickListener(listener);
		}
	}
	
	/**
	 * Same show and hide rule for the scan label: null or empty collapses it, otherwise it shows
	 * the given text.
	 */
	public void setTitleScanText(String title) {
		if (mTitleScan != null) {
			if (TextUtils.isEmpty(title)) {
				mTitleScan.setVisibility(View.GONE);
			} else {
				mTitleScan.setText(title);
				mTitleScan.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The listener is attached even while the label is hidden, so it takes effect once the label
	 * is shown.
	 */
	public void setTitleScanOnClickListener(OnClickListener listener) {
		if (mTitleScan != null) {
			mTitleScan.setOnClickListener(listener);
		}
	}
	
}
