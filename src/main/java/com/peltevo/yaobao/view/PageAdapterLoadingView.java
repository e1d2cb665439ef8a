/*
 * A footer row, as wide as the screen, that shows one paging state at a time. Each state method
 * sets both the spinner's visibility and the message, giving four states: loading with spinner,
 * load-more prompt, no-more message, or blank.
 */
package com.peltevo.yaobao.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltevo.yaobao.App;
import com.peltevo.yaobao.R;

public class PageAdapterLoadingView extends LinearLayout {
	public ProgressBar mProgressBar;
	public TextView mTextView;

	public PageAdapterLoadingView(Context context) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root, so the layout's own root parameters are dropped; its size
		// comes from the parameters passed to addView below.
		View view = layoutInflater.inflate(R.layout.page_adapter_loading, null);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.page_adapter_loading_progress);
		mTextView = (TextView) view.findViewById(R.id.page_adapter_loading_text);

		// Width comes from App's stored screen width, not MATCH_PARENT.
		addView(view, new LinearLayout.LayoutParams(
				App.getInstance().mScreenWidth, LayoutParams.WRAP_CONTENT));
	}

	public void loading() {
		mProgressBar.setVisibility(View.VISIBLE);
		mTextView.setText(R.string.page_adapter_loading_text);
		invalidate();
	}

	public void loadMore() {
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(R.string.page_adapter_loading_text_more);
		invalidate();
	}

	/**
	 * Blanks the row but keeps it attached, so it still takes up its height.
	 */
	public void hide() {
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText("");
		invalidate();
	}

	public void loadFinished() {
		mProgressBar.setVisibility(View.GONE);
		mTextView.setText(R.string.page_adapter_loading_text_no_more);
		invalidate();
	}
}
