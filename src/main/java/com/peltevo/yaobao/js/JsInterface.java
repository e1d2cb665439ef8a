/*
 * Bridges page JavaScript in a WebView to native Android features such as dialogs, navigation,
 * login, key-value storage, sharing and payment. Methods marked @JavascriptInterface are called
 * from the page on a background thread, so most of them hop to the host Activity with
 * runOnUiThread before they touch dialogs, intents or views. Results go back to the page by
 * building a call string (a function name plus escaped arguments) and passing it to runJsFunction.
 * Results can also go to the previous Activity through setResult with EXT_FUNCTION/EXT_PARAM
 * extras. postAgent, share and pay store each request's state in fields (callback names, share
 * texts, order id, pay callback) that a later asynchronous listener reads, so a new request
 * overwrites the state of a pending one. Title bar, shake and ad requests are forwarded to the one
 * JsEventListener set by the host.
 */
package com.peltevo.yaobao.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.peltevo.yaobao.AddressActivity;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.BaseActivity;
import com.peltevo.yaobao.CaptureScanActivityWithHandleQr;
import com.peltevo.yaobao.MainActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.RecAppActivity;
import com.peltevo.yaobao.WebViewActivity;
import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.bean.Tensign;
import com.peltevo.yaobao.bean.User;
import com.peltevo.yaobao.bean.Version;
import com.peltevo.yaobao.util.AliPayUtil;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.CtWebViewClient;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.QQShareManager;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.util.ThemeUtil;
import com.peltevo.yaobao.util.UpdateUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.util.WXPay;
import com.peltevo.yaobao.util.WXShareManager;
import com.peltevo.yaobao.view.GotoUrlWebView;
import com.peltevo.yaobao.view.LoadWebView;

/**
 * Implements the network, QQ share (IUiListener), WX share-end and AliPay listener interfaces
 * itself, so `this` is passed as the callback and those callbacks read the fields set by the
 * request that started them.
 */
@SuppressWarnings("deprecation")
public class JsInterface extends ParentJsInterface implements View.OnClickListener, ConnectionUtil.OnDataLoadEndListener, IUiListener,
		WXShareManager.OnShareEndListener, AliPayUtil.OnAliPayListener {

	/**
	 * 容器版本号
	 */
	public static final int VERSION_CODE = 2;
	/**
	 * Request code for RecAppActivity, opened by gotoAppList.
	 */
	public static final int JSINTERFACE_REQUEST = 100;

	/**
	 * Request code for AddressActivity, opened by changeArea; the result goes to the Fragment held
	 * in the WebView's tag if there is one, otherwise to the Activity.
	 */
	public static final int REQUEST_CHOOSE_LOCATION = 110;
	/**
	 * Host Activity, cast from the constructor's Context; a context that is not an Activity throws
	 * ClassCastException there.
	 */
	protected Activity mContext;

	/**
	 * PostAgent成功返回结果
	 */
	public static final int RESULT_POST_AGENT = 10;
	/**
	 * 运行回调函数操作成功返回
	 */
	public static final int RESULT_RUN_BACK_FUN = 11;
	public static final int RESULT_LOGIN_SUCC = 12;
	public static final int RESULT_REG_SUCC = 13;
	public static final int RESULT_LOGOUT = 14;

	/**
	 * Intent extra keys that gotoWeb and newUrl put when they open WebViewActivity or
	 * MainActivity.
	 */
	public static final String EXT_URL = "ext_url";
	public static final String EXT_TITLE = "ext_title";
	public static final String EXT_NATIVE_WEB = "ext_native_web";

	/**
	 * 主题参数，red：红色风格，white：白色风格
	 */
	public static final String EXT_THEME = "ext_theme";
	/**
	 * 颜色：白色风格
	 */
	public static final String THEME_WHITE = "white";
	/**
	 * 颜色：红色风格
	 */
	public static final String THEME_RED = "red";

	/**
	 * 标题栏右侧按钮文字，配合ext_r_callback使用
	 */
	public static final String EXT_RTEXT = "ext_r_text";
	/**
	 * 点击标题栏右侧文字时的回调JS方法名
	 */
	public static final String EXT_RCALLBACK = "ext_r_callback";

	/**
	 * 启动MainActivity时要显示的页面索引值
	 */
	public static final String EXT_PAGE_INDEX = "ext_page_index";

	/**
	 * Extras set with setResult for the previous page: EXT_FUNCTION is a JS function name.
	 * EXT_PARAM is either the raw selfPar (postAgent) or a ready argument list like ('x')
	 * (setPageResult). EXT_RESULT is the parsed BaseBean.
	 */
	public final static String EXT_FUNCTION = "ext_function";
	public final static String EXT_PARAM = "ext_param";
	public final static String EXT_RESULT = "ext_result";

	/**
	 * Both fields are overwritten by every postAgent call and read in OnLoadEnd and
	 * setPostAgentNextCallBack.
	 */
	private String mSelfPar; // postAgent得到的，OnLoadEnd时要回传的数据
	private String mCallBack;// postAgent得到的，OnLoadEnd时要回调的函数名
	/**
	 * The single host listener for shake, title bar, scan button and ad events; every forwarding
	 * method does nothing while it is null.
	 */
	private JsEventListener mShakeListenListener;

	/**
	 * Becomes true after the first call that routes the volume keys to STREAM_MUSIC, so
	 * shakeListen and playSound change the stream only once per instance.
	 */
	private boolean mStreamTypeSeted = false;

	private WebView mWebView;

	/**
	 * Last successful postAgent response, kept so setPostAgentNextCallBack can put it in the
	 * result intent.
	 */
	private BaseBean bean;

	private PostAgentJsLoadEndListener mPostAgentJsLoadEndListener;

	/**
	 * Second name of a comma-separated postAgent callback list; it is handed to the previous page
	 * instead of being run here.
	 */
	private String mNextCallBack;
	
	public WebView getWeb() {
		return mWebView;
	}

	/**
	 * webView is the view whose page receives every callback built by this class.
	 */
	public JsInterface(Context context, WebView webView) {

		super(context, webView);
		mContext = (Activity) context;
		mWebView = webView;
		mPostAgentJsLoadEndListener = new PostAgentJsLoadEndListener();
	}

	/**
	 * Kept as an alias of go with the same arguments.
	 */
	@JavascriptInterface
	@Deprecated
	public void gotoUrl(final String url, final String title, final String rightText, final String rFuncation, final String theme) {

		go(url, title, rightText, rFuncation, theme);
	}

	@JavascriptInterface
	@Deprecated
	public void gotoUrl(final String url, final String title, final String rightText, final String rFuncation) {

		// The four-argument form defaults the theme to THEME_RED.
		gotoUrl(url, title, rightText, rFuncation, THEME_RED);
	}

	/**
	 * 打开新的webview
	 * 
	 * @param url
	 *            网址
	 * @param title
	 *            标题栏标题
	 * @param rightText
	 *            标题栏右侧按钮文字
	 * @param rFuncation
	 *            点击标题栏右侧按钮后的回调函数名
	 */
	@JavascriptInterface
	public void gotoWeb(final String url, final String title, final String rightText, final String rFuncation) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra(EXT_URL, url);
				// A null or empty title becomes "", while a null rightText or callback is put as
				// is; EXT_NATIVE_WEB true marks the page as opened from native code.
				intent.putExtra(EXT_TITLE, TextUtils.isEmpty(title) ? "" : title);
				intent.putExtra(EXT_RTEXT, rightText);
				intent.putExtra(EXT_RCALLBACK, rFuncation);
				intent.putExtra(EXT_NATIVE_WEB, true);
				mContext.startActivity(intent);
			}
		});

	}

	/**
	 * Brings MainActivity to the front, clearing the Activities above it, with the page index. -2
	 * marks an unparsable index: "3" opens with index 3, while "abc", null or a literal "-2" start
	 * nothing.
	 */
	@JavascriptInterface
	public void newUrl(final String url, final String title, final String rightText, final String rFuncation, final String package_index) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(EXT_URL, url);
				intent.putExtra(EXT_TITLE, title);
				intent.putExtra(EXT_RTEXT, rightText);
				intent.putExtra(EXT_RCALLBACK, rFuncation);
				int idx = -2;
				try {
					idx = Integer.parseInt(package_index);
				} catch (NumberFormatException e) {
				}
				if (idx != -2) {
					intent.putExtra(EXT_PAGE_INDEX, idx);
					mContext.startActivity(intent);
				}
			}
		});
	}

	@JavascriptInterface
	public void alert(final String msg) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showMsg(msg);
			}
		});
	}

	/**
	 * Starts an agent request: stores the callback and selfPar, shows the wait dialog on the UI
	 * thread, rewrites the url through Util.getUrlFromPostAgent and posts through ConnectionUtil;
	 * the response ends in OnLoadEnd.
	 */
	@JavascriptInterface
	public void postAgent(String action, String url, final String callBack, final String selfPar, String parm) {
		mSelfPar = selfPar;
		mCallBack = callBack;

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
			}
		});

		url = Util.getUrlFromPostAgent(mContext, url);
		ConnectionUtil.getInstance().postAgent(mContext, action, url, parm, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String res) {
				// Stored again when the response arrives, so OnLoadEnd uses this request's
				// callback and data even if another postAgent call changed the fields in between.
				mSelfPar = selfPar;
				mCallBack = callBack;
				JsInterface.this.OnLoadEnd(res);
			}
		});
	}

	/**
	 * Shows a confirm dialog and then calls callback(ret,"selfpar"), where ret is 1 for the delete
	 * button and 0 for cancel.
	 */
	@JavascriptInterface
	public void showConfimDialog(final String title, final String callback, final String selfpar) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showDelDialog(title, mContext.getString(ThemeUtil.getRemoteId(mContext, "ok", "string", R.string.ok)),
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Defaults to 1, so a click on any other view id also answers 1.
								String ret = "1";
								// Boxed to Integer so the ids, resolved through
								// ThemeUtil.getRemoteId with the local R id as fallback, are
								// compared with equals.
								Integer id = view.getId();
								if (id.equals(ThemeUtil.getRemoteId(mContext, "dialog_del_btn_del", "id", R.id.dialog_del_btn_del))) {
									ret = "1";
								} else if (id.equals(ThemeUtil.getRemoteId(mContext, "dialog_del_btn_cancel", "id", R.id.dialog_del_btn_cancel))) {
									ret = "0";
								}
								DialogUtil.getInstant(mContext).dismiss();

								runJsFunction(mWebView, callback + "(" + ret + "," + "\"" + escapeJsString(selfpar) + "\"" + ")" , null);
								
							}
						});
			}
		});
	}

	/**
	 * Handles postAgent responses. It returns quietly if the Activity is gone or finishing,
	 * dismisses the wait dialog, and reports empty, unparsable or failed results with a message
	 * before any callback runs.
	 */
	@Override
	public void OnLoadEnd(String res) {
		if (null == mContext || mContext.isFinishing()) {
			return;
		}
		DialogUtil.getInstant(mContext).dismiss();
		if (TextUtils.isEmpty(res)) {
			DialogUtil.getInstant(mContext).showMsg(
					ThemeUtil.getRemoteId(mContext, "error_unknown", "string",
							R.string.error_unknown));
			return;
		}

		bean = App.getInstance().getBeanFromJson(res, BaseBean.class);
		if (null == bean) {

			DialogUtil.getInstant(mContext).showMsg(
					ThemeUtil.getRemoteId(mContext, "error_unknown", "string",
							R.string.error_unknown));
			return;
		}
		if (!bean.isResultSuccess()) {
			DialogUtil.getInstant(mContext).showMsg(
					ConnectionUtil.getInstance().getShowTip(mContext, bean));
			return;
		}
		

		if (null == mWebView) {
			return;
		}

		// mCallBack holds one or two names separated by a comma. For "a,b", a runs now with (res,
		// selfPar) and b goes into the Activity result. For "" or ",b" the first name is empty, so
		// the Activity finishes instead, after the result for b is set.
		String[] callBacks = mCallBack.split(",");
		// A lone "," splits to an empty array because trailing empty strings are dropped, and then
		// nothing runs.
		if (0 == callBacks.length) {
			return;
		}

		String curCallBack = callBacks[0];
		if (callBacks.length >= 2) {
			mNextCallBack = callBacks[1];
			setPostAgentNextCallBack();
		}

		if ("".equals(curCallBack)) {
			mContext.finish();
			return;
		}

		// 结果作为JS字符串参数传入，需转义反斜杠、引号和换行
		runJsFunction(mWebView, curCallBack + "(\"" + escapeJsString(res) + "\",\"" + escapeJsString(mSelfPar) + "\")", mPostAgentJsLoadEndListener);
		
	}

	/**
	 * 转义作为JS字符串字面量内容的文本
	 */
	public static String escapeJsString(String s) {
		// Works in a single pass, so inserted backslashes are never escaped twice: a"b\ becomes
		// a\"b\\. String.valueOf turns null into the text "null". U+2028 and U+2029 are escaped
		// because JavaScript engines may treat them as line terminators inside a string literal.
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * 设置回调函数以及PostAgent BaseBean
	 */
	public void setPostAgentNextCallBack() {
		// Does nothing until a successful bean and a non-empty next name exist; OnLoadEnd calls it
		// after bean is set.
		if (bean == null || mNextCallBack == null || "".equals(mNextCallBack)) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra(EXT_FUNCTION, mNextCallBack);
		intent.putExtra(EXT_PARAM, mSelfPar);
		intent.putExtra(EXT_RESULT, bean);

		// RESULT_POST_AGENT asks the previous Activity to run EXT_FUNCTION, with the raw selfPar
		// in EXT_PARAM and the bean in EXT_RESULT.
		mContext.setResult(RESULT_POST_AGENT, intent);

	}

	/**
	 * Filled by share; onClick reads the texts when a share dialog button is pressed, and
	 * handleShareSucc reports mReason.
	 */
	private String mReason = "";
	private String mTitle = "";
	private String mWord = "";
	private String mPic = "";
	private String mUrl = "";

	/**
	 * Buttons of the share dialog that share opens with `this` as listener. The timeline button
	 * uses mWord as both title and description. Both QQ targets pass mTitle again as the last
	 * argument, where share passes "".
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_share_weixin_group:
			WXShareManager.getInstant(view.getContext()).shareImg(view.getContext(), mTitle, mWord, mUrl, mPic, SendMessageToWX.Req.WXSceneSession, this);
			break;
		case R.id.dialog_share_weixin_friend:
			WXShareManager.getInstant(view.getContext()).shareImg(view.getContext(), mWord, mWord, mUrl, mPic, SendMessageToWX.Req.WXSceneTimeline, this);
			break;
		case R.id.dialog_share_qq:
			QQShareManager.getInstant().shareToQQ(mContext, mTitle, mPic, mUrl, mWord, mTitle, this);
			break;
		case R.id.dialog_share_qzone:
			QQShareManager.getInstant().shareQzone(mContext, mTitle, mPic, mUrl, mWord, mTitle, this);
			break;
		default:
			break;
		}
	}

	@JavascriptInterface
	public void showLoading() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
			}
		});
	}

	@JavascriptInterface
	public void hideLoading() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).dismiss();
			}
		});
	}

	/**
	 * Hands navigation to CtWebViewClient. A fresh GotoUrlWebView inherits the current view's tag,
	 * which startActivityForResult uses to reach a Fragment. The client's shouldOverrideUrlLoading
	 * then handles the url with the given title, right button and theme.
	 */
	@JavascriptInterface
	public void go(final String url, final String title, final String rightText, final String rFuncation, final String theme) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CtWebViewClient client = new CtWebViewClient();
				WebView wv = new GotoUrlWebView(mContext);
				if (mWebView != null && mWebView.getTag() != null) {
					wv.setTag(mWebView.getTag());
				}
				client.setGotoUrlInfo(title, rightText, rFuncation, theme);
				client.shouldOverrideUrlLoading(wv, url);
			}
		});
	}

	@JavascriptInterface
	public void back(final String func, final String result) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// setPageResult's runnable runs at once because this one is already on the UI
				// thread, so the result is set before finish.
				setPageResult(func, result);
				mContext.finish();
			}
		});
	}

	/**
	 * Only a non-empty function name sets a result. The parameter is a ready argument list: a
	 * result of x'y becomes ('x\'y'), sent with RESULT_RUN_BACK_FUN so it can be appended directly
	 * to the function name.
	 */
	@JavascriptInterface
	public void setPageResult(final String func, final String result) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(func)) {
					String args = "(" + "'" + escapeJsString(result) + "')";
					Intent intent = new Intent();
					intent.putExtra(EXT_FUNCTION, func);
					intent.putExtra(EXT_PARAM, args);
					mContext.setResult(RESULT_RUN_BACK_FUN, intent);
				}
			}
		});
	}

	/**
	 * JavaScript that handleBackAction runs in place of the default back behaviour; an empty or
	 * null value restores the default.
	 */
	private String mBackAction;

	/**
	 * 为返回键设定动作
	 * 
	 * @param action
	 *            javascript代码
	 */
	@JavascriptInterface
	public void setBackAction(String action) {
		mBackAction = action;
	}

	/**
	 * 处理返回键动作
	 * 
	 * @return 已处理返回true，否则false
	 */
	public boolean handleBackAction() {
		// The stored text runs as given, without escaping; true tells the caller that the back
		// press was consumed.
		if (!TextUtils.isEmpty(mBackAction)) {
			runJsFunction(mWebView, mBackAction, null);
			return true;
		}
		return false;
	}

	@JavascriptInterface
	public void login(final String phone, final String pass, final String msgCode) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				// An empty msgCode sends mode flag "0" (password login); otherwise "1" is sent
				// with the code.
				ConnectionManager.getInstance().login(mContext, phone, pass, TextUtils.isEmpty(msgCode) ? "0" : "1", msgCode, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String res) {
						DialogUtil.getInstant(mContext).dismissWait();
						User data = App.getInstance().getBeanFromJson(res, User.class);
						if (null == data || !data.isResultSuccess()) {
							DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, data));
							return;
						}
						// On success the user and phone are stored, push work starts with the
						// app's API_KEY meta-data, the main page reloads and the start logo is
						// fetched.
						ConnectionUtil.getInstance().setUser(mContext, data, true, phone);
						PushManager.startWork(mContext.getApplicationContext(), 0, Util.getMetaValue(mContext, "com.baidu.lbsapi.API_KEY"));
						gotoMainAndReload();
						App.getInstance().getStartLogo();
					}
				});
			}
		});
	}

	/**
	 * 注册
	 */
	@JavascriptInterface
	public void reg(final String phone, final String pass, final String msgCode, final String inviteCode) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				ConnectionManager.getInstance().reg(mContext, phone, pass, msgCode, inviteCode, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String res) {
						DialogUtil.getInstant(mContext).dismissWait();
						User data = App.getInstance().getBeanFromJson(res, User.class);
						if (null == data || !data.isResultSuccess()) {
							DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, data));
							return;
						}
						// Same success path as login: store user and phone, start push, reload and
						// fetch the start logo.
						ConnectionUtil.getInstance().setUser(mContext, data, true, phone);
						PushManager.startWork(mContext.getApplicationContext(), 0, Util.getMetaValue(mContext, "com.baidu.lbsapi.API_KEY"));
						gotoMainAndReload();
						App.getInstance().getStartLogo();
					}
				});
			}
		});
	}

	/**
	 * Password reset by SMS code; on success it only shows reset_succ and reloads, without storing
	 * a user.
	 */
	@JavascriptInterface
	public void reset(final String phone, final String pass, final String msgCode) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				ConnectionManager.getInstance().forgetPass(mContext, phone, pass, msgCode, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String res) {
						DialogUtil.getInstant(mContext).dismissWait();
						BaseBean data = App.getInstance().getBeanFromJson(res, BaseBean.class);
						if (null == data || !data.isResultSuccess()) {
							DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, data));
							return;
						}
						DialogUtil.getInstant(mContext).showMsg(
								mContext.getString(ThemeUtil.getRemoteId(mContext, "reset_succ", "string", R.string.reset_succ)));
						gotoMainAndReload();
					}
				});
			}
		});
	}

	@JavascriptInterface
	public void changePasswd(final String oldpsw, final String newpsw) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				// Sends the stored passport together with the old and new password.
				ConnectionManager.getInstance().changePasswd(mContext, ConnectionUtil.getInstance().getPassport(mContext), oldpsw, newpsw,
						new ConnectionUtil.OnDataLoadEndListener() {

							@Override
							public void OnLoadEnd(String res) {
								DialogUtil.getInstant(mContext).dismissWait();
								User data = App.getInstance().getBeanFromJson(res, User.class);
								if (null == data || !data.isResultSuccess()) {
									DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, data));
									return;
								}
								// On success the returned user replaces the stored one, with a
								// null phone argument, before reset_succ is shown and the page
								// reloads.
								ConnectionUtil.getInstance().setUser(mContext, data, true, null);
								DialogUtil.getInstant(mContext).showMsg(
										mContext.getString(ThemeUtil.getRemoteId(mContext, "reset_succ", "string", R.string.reset_succ)));
								gotoMainAndReload();
							}
						});
			}
		});
	}

	@JavascriptInterface
	public void setLogout() {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Logout clears the stored user by passing null with an empty phone, then reloads
				// and fetches the start logo.
				ConnectionUtil.getInstance().setUser(mContext, null, true, "");
				gotoMainAndReload();
				App.getInstance().getStartLogo();
			}
		});
	}

	@JavascriptInterface
	public void isLogin(final String func) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// The state 0, 1 or 2 is passed as a bare number, not as a string.
				runJsFunction(mWebView, func + "(" + getLoginState() + ")", null);
			}
		});
	}

	/**
	 * 获取当前登录状态
	 * 
	 * @return 0 没有登录数据<br>
	 *         1 有登录数据但没有手机号<br>
	 *         2 有登录数据和手机号
	 */
	public String getLoginState() {

		String ps = ConnectionUtil.getInstance().getPassport(mContext);
		String us = SPUtil.getInstant(mContext).get("phone", "").toString();

		// No passport gives 0 whatever the phone; passport plus phone gives 2; a passport with an
		// empty phone is lowered from 2 to 1.
		String state = TextUtils.isEmpty(ps) ? "0" : "2";
		if (!TextUtils.isEmpty(ps) && TextUtils.isEmpty(us)) {
			state = "1";
		}
		return state;
	}

	/**
	 * 获取K-V数据，并以其值调用参数中的javascript函数
	 * 
	 * @param key
	 * @param func
	 *            回调的javascript函数名
	 */
	@JavascriptInterface
	public void getKV(final String key, final String func) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String value = ConnectionUtil.getInstance().get(key);
				// The value is passed as a double-quoted escaped string; if the store returns
				// null, the page receives the text "null".
				runJsFunction(mWebView, func + "(\"" + escapeJsString(value) + "\")", null);
			}
		});
	}

	/**
	 * 设置K-V
	 */
	@JavascriptInterface
	public void setKV(final String key, final String value) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Writes are posted to the UI thread like getKV reads, so a get called from the
				// page after a set runs after it.
				ConnectionUtil.getInstance().set(key, value);
			}
		});

	}

	/**
	 * 删除指定key值的K-V
	 */
	@JavascriptInterface
	public void delKV(final String key) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ConnectionUtil.getInstance().del(key);
			}
		});

	}

	@JavascriptInterface
	public void sendSMS(final String phone, final String zh, final String msgCode, final String func) {

		// Not posted to the UI thread by this method. On failure the callback shows the server tip
		// and calls func(0); on success it calls func(1).
		ConnectionManager.getInstance().sendCode(mContext, zh, phone, msgCode, new ConnectionUtil.OnDataLoadEndListener() {

			@Override
			public void OnLoadEnd(String res) {

				BaseBean data = App.getInstance().getBeanFromJson(res, BaseBean.class);
				String msg = "1";
				if (null != data && data.isResultSuccess()) {
					msg = "1";
				} else {
					DialogUtil.getInstant(mContext).showMsg(ConnectionUtil.getInstance().getShowTip(mContext, data));
					msg = "0";
				}
				runJsFunction(mWebView, func + "(" + msg + ")", null);
			}
		});
	}

	/**
	 * Inside MainActivity the content LoadWebView reloads, or this interface's WebView if that
	 * view is missing. Elsewhere MainActivity is brought to the front with CLEAR_TOP, which closes
	 * the Activities above it.
	 */
	private void gotoMainAndReload() {
		if (mContext instanceof MainActivity) {
			View wv = mContext.findViewById(ThemeUtil.getRemoteId(mContext, "activty_wb_content", "id", R.id.activty_wb_content));
			if (null != wv && wv instanceof LoadWebView) {
				((LoadWebView) wv).reload();
			} else {
				mWebView.reload();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void shakeListen(final String shakeFunc, final String soundEndFunc, final String playSound) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					// Only playSound "1" switches the volume keys to music before listening
					// starts; without a listener nothing happens at all.
					if (!mStreamTypeSeted && ("1").equals(playSound)) {
						if (mContext != null) {
							mContext.setVolumeControlStream(AudioManager.STREAM_MUSIC);
							mStreamTypeSeted = true;
						}
					}
					mShakeListenListener.onRequestListenShake(shakeFunc, soundEndFunc, playSound);
				}
			}
		});
	}

	/**
	 * This listener also receives the title bar, scan button and ad events, not only shake
	 * requests.
	 */
	public void setShakeListenListener(JsEventListener listener) {
		mShakeListenListener = listener;
	}

	@JavascriptInterface
	public void setTitle(final String title) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					mShakeListenListener.onTitleSeted(title);
				}
			}
		});
	}

	@JavascriptInterface
	public void setLeftButton(final String text, final String func) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					mShakeListenListener.onLeftButtonSeted(text, func);
				}
			}
		});
	}

	@JavascriptInterface
	public void setRightButton(final String text, final String func) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					mShakeListenListener.onRightButtonSeted(text, func);
				}
			}
		});
	}

	@JavascriptInterface
	public void setScanButton(final String show) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					mShakeListenListener.onScanButtonSeted(show);
				}
			}
		});
	}

	private void startActivityForResult(Intent intent, int requestCode) {
		// When the WebView's tag holds a support Fragment, the request goes through it so that
		// Fragment's onActivityResult gets the answer; otherwise the Activity starts it.
		if (null != mWebView && mWebView.getTag() != null && mWebView.getTag() instanceof Fragment) {
			Fragment f = (Fragment) mWebView.getTag();
			f.startActivityForResult(intent, requestCode);
			return;
		}
		mContext.startActivityForResult(intent, requestCode);
	}
	
	@JavascriptInterface
	public void playSound(final String soundName) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Shares the once-only flag with shakeListen, so the stream is switched on the
				// first sound from either method.
				if (!mStreamTypeSeted) {
					if (mContext != null) {
						mContext.setVolumeControlStream(AudioManager.STREAM_MUSIC);
						mStreamTypeSeted = true;
					}
				}
				App.getInstance().doPlaySound(soundName, 0);
			}
		});
	}

	@JavascriptInterface
	public void setSlideClose(String close) {
		if (mContext == null) {
			return;
		}
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mWebView != null && mWebView.getParent() != null && mWebView.getParent() instanceof SwipeRefreshLayout) {
					SwipeRefreshLayout swip = (SwipeRefreshLayout) mWebView.getParent();
					// "0" enables pull-to-refresh on the parent SwipeRefreshLayout; any other
					// value, null included, disables it. Other parents are left untouched.
					if ("0".equals(close)) {
						swip.setEnabled(true);
					} else {
						swip.setEnabled(false);
					}
				}
			}
		});

	}

	@JavascriptInterface
	public void checkVersion(final String func) {
		if (mContext == null) {
			return;
		}

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).showWait();
				// The page gets func(0) on failure and func(isnew) otherwise. The upgrade dialog
				// opens only when isnew is "1", and the wait dialog is dismissed on both paths.
				ConnectionManager.getInstance().checkUpdate(mContext, new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String res) {
						Version data = App.getInstance().getBeanFromJson(res, Version.class);
						if (null == data || !data.isResultSuccess()) {
							runJsFunction(mWebView, func + "(0)", null);
							DialogUtil.getInstant(mContext).dismissWait();
							return;
						}
						if ("1".equals(data.isnew)) {
							UpdateUtil.getInstance().showUpgradeDialog(mContext, data);
						}
						runJsFunction(mWebView, func + "(" + data.isnew + ")", null);
						DialogUtil.getInstant(mContext).dismissWait();
					}
				}, "1");
			}
		});
	}

	@JavascriptInterface
	public void getVersion(final String func) {
		if (mContext == null) {
			return;
		}
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The version name is put in single quotes without escaping.
				runJsFunction(mWebView, func + "(" + "'" + Util.getVersionName(mContext) + "'" + ")", null);
			}
		});
	}

	@JavascriptInterface
	public void changeArea(final String msg, String recAreas) {
		if (mContext == null) {
			return;
		}

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent();
				intent.setClass(mContext, AddressActivity.class);
				intent.putExtra("ext_msg", msg);
				intent.putExtra("ext_rec_areas", recAreas);
				// Goes through the Fragment-aware startActivityForResult with
				// REQUEST_CHOOSE_LOCATION.
				startActivityForResult(intent, REQUEST_CHOOSE_LOCATION);
			}
		});
	}

	@JavascriptInterface
	public void doUserShare(final String reason,
			final String type, final String title, final String word, final String tip, final String pic, final String url) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				share(reason, type, title, word, tip, pic, url);
			}
		});
	}

	/**
	 * type picks a channel directly: "weixinfriends" goes to the session scene, "weixinpublic" to
	 * the timeline with mWord as title, and "qq" and "qzone" pass an empty last argument. Any
	 * other type opens the share dialog, whose clicks come back to onClick.
	 */
	public void share(String reason, String type, String title, String word,
			String tip, String pic, String url) {

		// Stored before dispatch because the dialog clicks and the success report read these
		// fields later.
		mReason = reason;
		mTitle = title;
		mWord = word;
		mPic = pic;
		mUrl = url;

		try {
			if (type.equals("weixinfriends")) {
				WXShareManager.getInstant(mContext).shareImg(mContext, mTitle, mWord, mUrl, mPic, SendMessageToWX.Req.WXSceneSession, this);
			} else if (type.equals("weixinpublic")) {
				WXShareManager.getInstant(mContext).shareImg(mContext, mWord, mWord, mUrl, mPic, SendMessageToWX.Req.WXSceneTimeline, this);
			} else if (type.equals("qq")) {
				QQShareManager.getInstant().shareToQQ(mContext, mTitle, mPic, mUrl, mWord, "", this);
			} else if (type.equals("qzone")) {
				QQShareManager.getInstant().shareQzone(mContext, mTitle, mPic, mUrl, mWord, "", this);
			} else {
				DialogUtil.getInstant(mContext).showShare(null, this, tip);
			}
		} catch (Exception e) {
			DialogUtil.getInstant(mContext).showMsg(ThemeUtil.getRemoteId(mContext, "share_init_failed", "string", R.string.share_init_failed));
		}
	}

	@Override
	public void onCancel() {
		// 分享 QQ 分享取消
	}

	/**
	 * A completed QQ share is reported with mReason, the same way as a successful WX share.
	 */
	@Override
	public void onComplete(Object response) {
		// 分享 QQ 分享完成
		handleShareSucc();
	}

	@Override
	public void onError(final UiError error) {
		// 分享 QQ 分享异常
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The empty-string prefix turns a null errorMessage into the text "null".
				DialogUtil.getInstant(mContext).showMsg("" + error.errorMessage);
			}
		});
	}

	@Override
	public void onShareEnd(int errCode) {
		// Only ERR_OK and ERR_AUTH_DENIED are handled; other codes, such as a user cancel, are
		// ignored.
		switch (errCode) {
		case BaseResp.ErrCode.ERR_OK:
			handleShareSucc();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			DialogUtil.getInstant(mContext).showMsg(R.string.share_failed);
			break;

		}
	}

	private void handleShareSucc() {
		// Reports the share reason with the passport and ignores the reply; the report is sent
		// even when the Activity is finishing.
		ConnectionManager.getInstance().postShareResult(mContext, mReason, ConnectionUtil.getInstance().getPassport(mContext),
				new ConnectionUtil.OnDataLoadEndListener() {

					@Override
					public void OnLoadEnd(String res) {
					}
				});
		if (null == mContext || mContext.isFinishing()) {
			return;
		}
		try {
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogUtil.getInstant(mContext).dismiss();
				}
			});
		} catch (Exception e) {

		}
	}

	@JavascriptInterface
	public void gotoAppList(final String title, final String act) {

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mContext, RecAppActivity.class);
				intent.putExtra("ext_act", act);
				intent.putExtra("ext_title", title);

				startActivityForResult(intent, JSINTERFACE_REQUEST);
			}
		});
	}
	
	@JavascriptInterface
	public void getScanCode(final String title) {
		if (mContext == null) {
			return;
		}
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("ext_title", title);
				intent.setClass(mContext, CaptureScanActivityWithHandleQr.class);
				// Started without a request code, so no result comes back to the page through this
				// method.
				mContext.startActivity(intent);
			}
		});
	}

	@JavascriptInterface
	public void gotoEPay(final String order_id, final String paytype, String msg, String BackJsFun) {
		final String yuanshi;
		// msg is a Base64 payment payload, decoded to a String with the platform default charset.
		// Malformed Base64 throws IllegalArgumentException on the calling thread, before anything
		// is posted.
		byte[] result = Base64.decode(msg, Base64.DEFAULT);//解码
		yuanshi=new String(result);
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pay(order_id,paytype,yuanshi, BackJsFun);
			}
		});
	}

	/**
	 * Order id and JS callback of the latest pay call, echoed back by onPayed and onResult as
	 * (orderId, flag).
	 */
	private String mOrderId = "";

	/**
	 * Registered on WXShareManager by payWX. It reports flag 1 on success and 0 on failure; after
	 * a failure on the order page, setBackTo1YuanGouNow returns the user to the bet page.
	 */
	private WXShareManager.OnWeiXinPayListener onWeiXinPayListener = new WXShareManager.OnWeiXinPayListener() {

		@Override
		public void onPayed(final boolean succ) {
			if (mContext == null) {
				return;
			}

			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogUtil.getInstant(mContext).dismiss();
					String args = "(" + "'" + escapeJsString(mOrderId) + "','" + (succ ? 1 : 0) + "')";
					runJsFunction(getWeb(), payFuncation + args, null);
					if (!succ) {
						setBackTo1YuanGouNow();
					}
				}
			});
		}
	};

	private String payFuncation = "";

	/**
	 * paytype "1" uses AliPayUtil with `this` as listener, and the answer comes to onResult. "2"
	 * and "3" both go to payWX. Any other value does nothing, so the page gets no callback.
	 */
	private void pay(String order_id, String paytype, String msgyuan,
			String BackJsFun) {
		mOrderId = order_id;
		payFuncation = BackJsFun;
		if(paytype.equals("1")){
			DialogUtil.getInstant(mContext).showWait();
			AliPayUtil.getInstant(mContext).pay(msgyuan, this);
		}else if(paytype.equals("2")||paytype.equals("3")){
			payWX(msgyuan);
		}
	
	}

	/**
	 * Checks that the client is installed and supports payment before the wait dialog shows. The
	 * listener is set before pay so the answer is not missed, and resultInfo is parsed as Tensign
	 * JSON.
	 */
	private void payWX(String resultInfo) {

		WXPay wxPay = WXPay.getInstant(mContext, mContext.getString(R.string.wxkey));
		if (!wxPay.checkInstall()) {
			DialogUtil.getInstant(mContext).showMsg(mContext.getString(R.string.wx_pay_not_installed));
			return;
		} else if (!wxPay.checkPay()) {
			DialogUtil.getInstant(mContext).showMsg(mContext.getString(R.string.wx_pay_not_supported));
			return;
		}
		DialogUtil.getInstant(mContext).showWait();
		WXShareManager.getInstant(mContext).setOnWeiXinPayListener(onWeiXinPayListener);
		Tensign tensing = App.getInstance().getBeanFromJson(resultInfo, Tensign.class);
		wxPay.pay(tensing.appid, tensing.partnerid, tensing.prepayid, tensing.pkg, tensing.noncestr, tensing.timestamp, tensing.sign);
	}
	
	/**
	 * preplay 1 counts as failure: the page gets (orderId,'0') after leaving the order page. Any
	 * other value sends (orderId,'1').
	 */
	@Override
	public void onResult(final int preplay) {
		if (mContext == null) {
			return;
		}
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DialogUtil.getInstant(mContext).dismiss();
				String args = "(" + "'" + escapeJsString(mOrderId) + "','" + (preplay == 1 ? 0 : 1) + "')";
				if (preplay == 1) {
					setBackTo1YuanGouNow();
				}
				runJsFunction(getWeb(), payFuncation + args, null);
			}
		});
	}
	/**
	 * 当前在下单页时，返回到参与页
	 */
	private void setBackTo1YuanGouNow() {
		// Acts only when the current url starts with the order page url built by
		// ConnectionUtil.htmlUrl; backToPage with "1" then sets the result and finishes.
		if (mContext == null || mWebView == null || mWebView.getUrl() == null) {
			return;
		}
		String url = mWebView.getUrl();
		if (url.startsWith(ConnectionUtil.htmlUrl(mContext, "/yao/betorder.php"))) {
			backToPage("/yao/bet.php", "", "1");
		}
	}

	/**
	 * Implemented by the host to show native title bar controls, start shake listening and react
	 * to ads, as the page requests.
	 */
	public interface JsEventListener {

		public void onRequestListenShake(String shakeFunc, String soundEndfunc, String playSound);

		public void onTitleSeted(String title);

		public void onLeftButtonSeted(String text, String func);

		public void onRightButtonSeted(String text, String func);

		public void onScanButtonSeted(String show);

		public void onItAdShown();
	}

	/**
	 * Passed to runJsFunction to be told when a script has run, with the script and its result.
	 */
	public interface OnJsLoadEndListener {
		public void onLoadEnd(String js, String result);
	}

	/**
	 * Attached only to the postAgent callback script; when that script finishes, it dismisses the
	 * wait dialog on the UI thread.
	 */
	private class PostAgentJsLoadEndListener implements OnJsLoadEndListener {

		@Override
		public void onLoadEnd(String js, String result) {
			mContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DialogUtil.getInstant(mContext).dismissWait();
				}
			});
		}
	}
	
	/**
	 * 广告简介展示以后的事件处理
	 */
	@JavascriptInterface
	public void showItAd() {
		if (mContext == null) {
			return;
		}

		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (null != mShakeListenListener) {
					mShakeListenListener.onItAdShown();
				}
			}
		});
	}
	
	/**
	 * 返回到指定的页面
	 * 
	 * @param urlBackTo 根目录算起相对路径
	 * @param className 要返回到的Activity类名
	 * @param backNow 非0时，当前Activity立即finish
	 */
	@JavascriptInterface
	public void backToPage(final String urlBackTo,final String className,final String backNow) {
		if (mContext == null) {
			return;
		}
		
		mContext.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mContext == null) {
					return;
				}
				Intent intent = new Intent();
				// Empty or null targets are sent as "" and not left out, so the extras are always
				// present with RESULT_BACK_TO_PAGE.
				intent.putExtra("ext_url_back_to", TextUtils.isEmpty(urlBackTo) ? "" : urlBackTo);
				intent.putExtra("ext_class_back_to", TextUtils.isEmpty(className) ? "" : className);
				mContext.setResult(BaseActivity.RESULT_BACK_TO_PAGE, intent);
				// Any backNow other than "0", null included, finishes at once; "0" only sets the
				// result, which takes effect when the Activity ends later.
				if (!"0".equals(backNow)) {
					mContext.finish();
				}
			}
		});
	}
}
