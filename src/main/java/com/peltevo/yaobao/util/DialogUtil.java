/*
 * Process-wide dialog helper that keeps at most one wait dialog and one confirm or share dialog.
 * Every getInstant call rebinds mContext, and each dialog and message is built with the context
 * current at that moment, so it belongs to whichever context the last getInstant passed.
 */
package com.peltevo.yaobao.util;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peltevo.yaobao.R;

/**
 * 等待框、确认框、分享框和提示消息。getInstant 绑定到最近一次传入的 context。
 */
public class DialogUtil {
	private static DialogUtil mDialogUtil;

	private Context mContext;

	private Dialog mWaitDialog;
	private Context mWaitContext;// 等待框所在的 context
	private Dialog mDialog;// 确认框或分享框

	public static synchronized DialogUtil getInstant(Context context) {
		if (mDialogUtil == null) {
			mDialogUtil = new DialogUtil();
		}
		mDialogUtil.mContext = context;
		return mDialogUtil;
	}

	private Dialog createDialog(int layoutId) {
		Dialog dialog = new Dialog(mContext, R.style.windowDialog);
		dialog.setContentView(layoutId);
		return dialog;
	}

	/**
	 * 显示等待框，同一 context 上已在显示时不重复显示
	 */
	public void showWait() {
		// A wait dialog from another context is not reused: it is dismissed and a new one is
		// created on the current context.
		if (mWaitDialog != null && mWaitDialog.isShowing() && mWaitContext == mContext) {
			return;
		}
		dismissWait();
		mWaitDialog = createDialog(R.layout.dialog_wait);
		// The dialog is not cancelable, so only dismissWait or dismiss removes it.
		mWaitDialog.setCancelable(false);
		mWaitContext = mContext;
		mWaitDialog.show();
	}

	public void dismissWait() {
		dismiss(mWaitDialog);
		// The fields are cleared even if the dialog was not showing, so the next showWait always
		// builds a new one.
		mWaitDialog = null;
		mWaitContext = null;
	}

	/**
	 * 关闭所有显示中的对话框
	 */
	public void dismiss() {
		dismissWait();
		dismiss(mDialog);
		mDialog = null;
	}

	private void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// 所在窗口已销毁
			}
		}
	}

	public void showMsg(int resId) {
		showMsg(mContext.getString(resId));
	}

	public void showMsg(String msg) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.toast_view, null);
		((TextView) view.findViewById(R.id.toast_view_tv_msg)).setText(msg);
		// The toast is tied to the application context while its custom view is inflated from
		// mContext; that view replaces the text passed to makeText.
		Toast toast = Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 确认框：确定和取消按钮都交给 listener，由它按 view id 区分
	 *
	 * @param title  提示内容
	 * @param okText 确定按钮文字
	 */
	public void showDelDialog(String title, String okText, View.OnClickListener listener) {
		// Opening a confirm dialog closes any earlier confirm or share dialog, since both share
		// mDialog.
		dismiss(mDialog);
		mDialog = createDialog(R.layout.dialog_del);
		((TextView) mDialog.findViewById(R.id.dialog_del_tv_title)).setText(title);
		TextView del = (TextView) mDialog.findViewById(R.id.dialog_del_btn_del);
		del.setText(okText);
		del.setOnClickListener(listener);
		// The buttons do not dismiss the dialog themselves; the listener tells them apart by id
		// and decides.
		mDialog.findViewById(R.id.dialog_del_btn_cancel).setOnClickListener(listener);
		mDialog.show();
	}

	/**
	 * 分享框：微信好友、朋友圈、QQ、QQ空间四个按钮都交给 listener，由它按 view id 区分
	 *
	 * @param title 标题，为空时用默认标题
	 * @param tip   分享说明，为空时不显示
	 */
	public void showShare(String title, View.OnClickListener listener, String tip) {
		dismiss(mDialog);
		mDialog = createDialog(R.layout.dialog_share);
		// With an empty title, the layout's own title text stays.
		if (!TextUtils.isEmpty(title)) {
			((TextView) mDialog.findViewById(R.id.dialog_shar_title)).setText(title);
		}
		TextView msg = (TextView) mDialog.findViewById(R.id.dialog_share_msg);
		if (TextUtils.isEmpty(tip)) {
			msg.setVisibility(View.GONE);
		} else {
			msg.setText(tip);
		}
		mDialog.findViewById(R.id.dialog_share_weixin_friend).setOnClickListener(listener);
		mDialog.findViewById(R.id.dialog_share_weixin_group).setOnClickListener(listener);
		mDialog.findViewById(R.id.dialog_share_qq).setOnClickListener(listener);
		mDialog.findViewById(R.id.dialog_share_qzone).setOnClickListener(listener);
		mDialog.show();
	}
}
