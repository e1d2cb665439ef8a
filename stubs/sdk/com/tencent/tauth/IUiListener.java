package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth), which no public registry serves:
 * the outcome of a share handed to QQ.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
