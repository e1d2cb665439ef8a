package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's UiError (com.tencent.tauth), which no public registry serves:
 * why a share handed to QQ failed.
 */
public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
