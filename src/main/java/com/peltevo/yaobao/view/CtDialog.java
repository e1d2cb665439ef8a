/*
 * Shows a dialog built from the alert_dialog layout, with a title, a message and up to two
 * buttons. Builder only records texts, listeners and cancelability. create makes the dialog, fills
 * its views and wires each button through setButton, and show is create followed by Dialog.show.
 */
package com.peltevo.yaobao.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltevo.yaobao.R;

/**
 * 应用统一样式的提示框。button1 为确定（BUTTON_POSITIVE），button2 为取消（BUTTON_NEGATIVE），
 * 点击按钮先回调监听，再 dismiss()。
 */
public class CtDialog extends Dialog {

	public CtDialog(Context context) {
		// The content view is set here so that create can find the title, message and button views
		// right after construction.
		super(context, R.style.CtDialog);
		setContentView(R.layout.alert_dialog);
	}

	public Button getButton(int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			return (Button) findViewById(R.id.button1);
		case DialogInterface.BUTTON_NEGATIVE:
			return (Button) findViewById(R.id.button2);
		}
		// Any other value, such as BUTTON_NEUTRAL, gives null. setButton is only called with the
		// two supported values.
		return null;
	}

	private void setButton(final int which, CharSequence text, final DialogInterface.OnClickListener listener) {
		Button btn = getButton(which);
		// Null or empty text hides the button. A dialog built without setNegativeButton shows only
		// the positive one, and one built without either shows no buttons.
		if (TextUtils.isEmpty(text)) {
			btn.setVisibility(View.GONE);
			return;
		}
		btn.setText(text);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener still lets the button close the dialog.
				if (listener != null) {
					listener.onClick(CtDialog.this, which);
				}
				dismiss();
			}
		});
	}

	public static class Builder {
		private Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		/**
		 * Defaults to true, so the back key cancels the dialog unless setCancelable(false) is
		 * called.
		 */
		private boolean mCancelable = true;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int resId) {
			// The resource is resolved right away with the builder's context, so the builder keeps
			// text, not ids.
			return setTitle(mContext.getString(resId));
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int resId) {
			return setMessage(mContext.getString(resId));
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(mContext.getString(resId), listener);
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
			return setNegativeButton(mContext.getString(resId), listener);
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		/**
		 * Each call builds a new dialog from the current builder state, so one Builder can produce
		 * several dialogs.
		 */
		public CtDialog create() {
			CtDialog dialog = new CtDialog(mContext);
			TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
			// An empty title hides the title view. The message view is never hidden, even when the
			// message is null.
			if (TextUtils.isEmpty(mTitle)) {
				title.setVisibility(View.GONE);
			} else {
				title.setText(mTitle);
			}
			((TextView) dialog.findViewById(R.id.message)).setText(mMessage);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveText, mPositiveListener);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
			dialog.setCancelable(mCancelable);
			return dialog;
		}

		/**
		 * Returns the shown dialog so the caller can dismiss it or reach its buttons later.
		 */
		public CtDialog show() {
			CtDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
