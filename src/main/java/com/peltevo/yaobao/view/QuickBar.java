/*
 * A side index bar. setIndex takes a map from label to list position and builds a vertical column
 * of label rows. Touching or dragging over a row scrolls the attached ListView to that row's
 * position and shows the label in a tip view. setTextView must come before setIndex with two or
 * more entries, because initViews pads the tip. setListView must come before the first touch that
 * lands on a label.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltevo.yaobao.R;

import java.util.Iterator;
import java.util.Map;

public class QuickBar extends RelativeLayout {
	private ListView mListView;
	private TextView mPositionTip;

	private int mTopMarginInWindow;
	private String mLastName = "";
	/**
	 * Rows appear in this map's key iteration order, so an ordered map keeps the labels in
	 * sequence.
	 */
	private Map<String, Integer> mNameToPostion;

	public QuickBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIndex(Map<String, Integer> nameToPostion) {
		this.mNameToPostion = nameToPostion;
		initViews();
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	public void setTextView(TextView positionTip) {
		mPositionTip = positionTip;
	}

	LinearLayout mLinearLayout;

	private void initViews() {
		removeAllViews();
		// With fewer than two entries no bar is built, and the null layout makes every touch
		// lookup return an empty name.
		if (mNameToPostion == null || mNameToPostion.size() < 2) {
			mLinearLayout = null;
			return;
		}

		Context context = getContext();

		mLinearLayout = new LinearLayout(context);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView row;
		Iterator<String> it = mNameToPostion.keySet().iterator();
		int maxWidth = 0;
		int qColor = getResources().getColor(R.color.address_quick_color);
		while (it.hasNext()) {
			row = new TextView(context);
			row.setText(it.next());
			row.setMaxEms(5);
			row.setSingleLine();
			row.setEllipsize(TextUtils.TruncateAt.END);
			row.setTextColor(qColor);
			mLinearLayout.addView(row);
			// A zero spec is UNSPECIFIED, so each row reports its natural width, capped by the
			// five-em limit.
			row.measure(0, 0);
			maxWidth = maxWidth < row.getMeasuredWidth() ? row.getMeasuredWidth() : maxWidth;
		}
		// Pads the tip on both sides by the widest label; for example, a widest row of 60px gives
		// 60px on the left and 60px on the right.
		mPositionTip.setPadding(maxWidth, mPositionTip.getPaddingTop(), maxWidth,
				mPositionTip.getPaddingBottom());

		addView(mLinearLayout, lParams);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int location[] = new int[2];
			getLocationInWindow(location);

			// The bar's window top, taken on each press, turns each row's window position into the
			// event's local coordinates.
			mTopMarginInWindow = location[1];
			mPositionTip.setText(mLastName);
			mPositionTip.setVisibility(VISIBLE);
			tryGotoPostionByName(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			tryGotoPostionByName(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			mLastName = "";
			mPositionTip.setVisibility(INVISIBLE);
			break;
		default:
			break;
		}

		// Always consuming the event keeps MOVE and UP events coming to this view for the rest of
		// the gesture.
		return true;
	}

	private void tryGotoPostionByName(float y) {
		String currentName = getCurrntTouchedName(y);
		if (TextUtils.isEmpty(currentName))
			return;

		// Moves within the same row do not reselect, which avoids repeated setSelection calls
		// while dragging inside one label.
		if (currentName.equals(mLastName))
			return;

		Integer select = mNameToPostion.get(currentName);
		if (select != null && select >= 0)
			mListView.setSelection(select + mListView.getHeaderViewsCount());

		mLastName = currentName;
		mPositionTip.setText(mLastName);
	}

	private String getCurrntTouchedName(float y) {
		String name = "";
		// Stays 0 until the first ACTION_DOWN, so no row matches before then, nor while the bar
		// is empty.
		if (mTopMarginInWindow <= 0 || mLinearLayout == null)
			return name;

		int location[] = new int[2];
		int count = mLinearLayout.getChildCount();
		TextView qv;
		int top = 0, bottom = 0;
		for (int i = 0; i < count; i++) {
			qv = (TextView) mLinearLayout.getChildAt(i);
			qv.getLocationInWindow(location);

			// Converts the row's window top to the bar's coordinates. For example, a row at 420 in
			// a bar at 300 gives top 120; with height 30 it matches y from 120 up to, but not
			// including, 150.
			top = location[1] - mTopMarginInWindow;
			bottom = top + qv.getHeight();
			if (y >= top && y < bottom)
				return qv.getText().toString();
		}
		return name;
	}
}
