package com.peltevo.yaobao.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.torsavio.util.MNetWorkUtil;
import com.peltevo.yaobao.NotifyListActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.bean.User;

import java.util.HashMap;

public class ConnectionUtil extends MNetWorkUtil{
	private static ConnectionUtil connectionUtil;
	private String mPassport;
	private User mUser;
	protected ConnectionUtil() { 
	}
	public static ConnectionUtil getInstance() {
		if (connectionUtil == null) {
			connectionUtil = new ConnectionUtil();
		}
		return connectionUtil;
	}
	/**
	 * An in-memory string map shared by every user of the singleton; it is never persisted.
	 */
	private HashMap<String, String> datas = new HashMap<String, String>();
	public String get(String key) {
		String val = datas.get(key);
		// A missing key and a stored null value both read as the empty string.
		return val==null?"":val;
	}
	public void set(String key, String val) {
		datas.put(key, val);
	}
	public void del(String key) {
		// A null key or an absent key is ignored.
		if (key != null && datas.containsKey(key)) {
			datas.remove(key);
		}
	}
	/**
	 * Both encrypted paths pass this value as the key argument to submitPostDataWithRsa, together
	 * with the field name "input".
	 */
	static final String key = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAyQdVE788E38KIYxOQtZAJXDJXVp9otDHTJmp+tX7fooWXeBEDXEzjTXRLs8ER+nWFauhGOi3Or7u6Nn7bPCQgPRfAsW1QxbW78/+7Wld/noYyQNyfSMILr74oMtWpsdJMfKFPrks9CfK0VpfByrcJjTSeiQv6p+DbSJeRJceScr0+4bDHtHMw1nn3LNsZfX6PXrYVihWORSAgHCahKfuGUClmx+U9LpvtV6IiVwWY0VSAMmAzjPd7aPHwsUfTAVyIDvCa84sB+cn/C/CJqvuQTRpbyNfASexU77GjRzLJ4pIMeO/0J/aTzQ1fdLLuHPOYEnaspdsktPFRCDSeCcOWWY1Lp0Wfp4M2at80r0vBIj/J6/1ZdjrxpEHDDDst1vQfFdLnxcQF2gZi01gbgFzKIHDc6KhT7ISiuiFHfMA3a73ctHvbhHbZPt8K/i6227SVE6rVtPUk278bB3oQnhkIOG6ca82oLW8ku+9OllZbo5XOBI2wBk6IlLzBk9W/uv5AeP2wWOq/rlMRRJ0icTRr0HEFFVaT6teEUU8Zl733hzHGS4ySa6wth6QPeVCJ4j6kLXlbamvYpRFY+RXJcyCg1JFYNaLLSoEDz51KLVtSdEnWf96vEO0A1tR4jzb7tholmexGri2l83sxPjpXfKAVwIoLjmVJ+TxcOQVzUm2yWUCAwEAAQ==";
	public final void postAgent(final Context ctx, final String uri, final String pars, final String encrypt,  
			final OnDataLoadEndListener listener) {
		ConnectTask connectTask = new ConnectTask() {
			@Override
			protected String doInBackground(String... params) {
				String result;
				// Only the exact string "1" selects the RSA path; null or any other value posts
				// pars as plain data. Unlike do_req, uri is used as given, with no domain prefix
				// and no common params.
				if ("1".equals(encrypt) ) {
					result = submitPostDataWithRsa(uri, pars, key, "input");
				}else {
					result = submitPostData(uri, pars);
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				if(null != listener) {
					listener.OnLoadEnd( result );
				}
			}
		};
		connectTask.execute("");
	}
	public interface OnDataLoadEndListener {
		void OnLoadEnd(String result);
	}
	public ConnectTask do_req(final Context ctx, final String path, HashMap<String, String> params,
							  final OnDataLoadEndListener listener) {
		// appendCommParams adds keys to the caller's own map and returns it, so params and
		// params_new are one object and the caller sees the added keys.
		final HashMap<String, String> params_new = appendCommParams(ctx, params);
		ConnectTask connectTask = new ConnectTask() {
			@Override
			protected String doInBackground(String... strings) {
				return do_sync_req(ctx, path, params_new);
			}
			@Override
			protected void onPostExecute(String result) {
				// A null listener is allowed; the result is then dropped.
				if(null != listener) {
					listener.OnLoadEnd( result );
				}
			}
		};
		connectTask.execute("");
		return connectTask;
	}

	public HashMap<String, String> appendCommParams(Context ctx, HashMap<String, String> params) {
		// Existing entries under these four keys are overwritten.
		params.put(Constant.VERSION, "" + Util.getVersionName(ctx));
		params.put(Constant.CORPID, ctx.getString(R.string.corpid));
		params.put(Constant.RFID, ctx.getString(R.string.rfid));
		params.put(Constant.ANDROID_ID, Util.getAndroidId(ctx));
		return params;
	}

	public String do_sync_req(Context ctx, String path, HashMap<String, String> params) {
		// Runs on the calling thread. do_req calls it from doInBackground, while uploadErrorLog
		// calls it directly.
		String remote_url = "http://" + ctx.getString(R.string.domain) + path;
		return submitPostData(remote_url, params);
	}

	public String do_encrypt_sync_req(Context ctx, String path, HashMap<String, String> params) {
		// Despite its name, path must already be a full URL here, because do_encrypt_req builds it
		// before calling.
		return submitPostDataWithRsa(path, params, key, "input");
	}

	public void do_encrypt_req(final Context ctx, final String path, HashMap<String, String> params,
							   final OnDataLoadEndListener listener) {
		final HashMap<String, String> params_new = appendCommParams(ctx, params);
		ConnectTask connectTask = new ConnectTask() {
			@Override
			protected String doInBackground(String... strings) {
				String remote_url = "http://" + ctx.getString(R.string.domain)
						+ path;
				return do_encrypt_sync_req(ctx, remote_url, params_new);
			}
			@Override
			protected void onPostExecute(String result) {
				if(null != listener) {
					listener.OnLoadEnd( result );
				}
			}
		};
		connectTask.execute("");
	}

	public  boolean isNetworkConnected(Context ctx) {
		boolean isconnect = false;
		// Returns false for a null ctx or when there is no active network; otherwise returns
		// NetworkInfo.isAvailable.
		if (ctx != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				isconnect = mNetworkInfo.isAvailable();
			}
		}
		return isconnect;
	}
	
	public void setUser(Context ctx, User user, boolean local, String phone) {
		mUser = user;
		// A null user sets mPassport to "" rather than null, so getPassport then returns ""
		// without rereading SPUtil.
		mPassport = mUser == null ? "" : mUser.passport;
		// When local is false or ctx is null, only the in-memory state changes and the stored
		// copies keep their old values.
		if (local && ctx != null) {
			if (mUser != null) {
				user.saveToFile(ctx, Constant.CacheMemUserFileName);
				SPUtil.getInstant(ctx).save(Constant.LOGOUT, false);
				SPUtil.getInstant(ctx).save(Constant.PASSPORT, mUser.passport);
				if (!TextUtils.isEmpty(phone) ) {
					SPUtil.getInstant(ctx).save(Constant.PHONE, phone);
				}
			}else {
				// Logout writes an empty User to the cache file and stores empty values for the
				// passport, phone and C_ADDR pair; none of them are removed.
				new User().saveToFile(ctx, Constant.CacheMemUserFileName);
				SPUtil.getInstant(ctx).save(Constant.LOGOUT, true);
				SPUtil.getInstant(ctx).save(Constant.PASSPORT, "");
				SPUtil.getInstant(ctx).save(Constant.PHONE, "");
				SPUtil.getInstant(ctx).save("C_ADDR", "");
				SPUtil.getInstant(ctx).save("C_ADDR_ID", "");
			}
		}
		// saveData runs even when local is false. Any exception it throws, such as a null ctx or a
		// failed system-settings write, is swallowed, so the in-memory state set above stays in
		// place.
		try {
			saveData(ctx, mPassport);
		} catch (Exception e) {
		}
	}
	public void saveData(Context ctx, String token) {
		SPUtil.getInstant(ctx).save("com.peltevo.yaobao_p", token);
		// The passport goes to SPUtil, while the domain, versionName and mobile host go to system
		// settings under package-prefixed names.
		Settings.System.putString(ctx.getContentResolver(), "com.peltevo.yaobao_d", ctx.getString(R.string.domain));
		Settings.System.putString(ctx.getContentResolver(), "com.peltevo.yaobao_v", Util.getVersionName(ctx));
		Settings.System.putString(ctx.getContentResolver(), "com.peltevo.yaobao_m", ctx.getString(R.string.mobile));
	}

	public String getPassport(Context ctx) {
		// mPassport is null only until setUser first runs. After that the in-memory value wins
		// even if SPUtil holds something else.
		if (mPassport == null) {
			mPassport = SPUtil.getInstant(ctx).get(Constant.PASSPORT, "")
					.toString();
		}
		return mPassport == null ? "" : mPassport;
	}

	public String getShowTip(Context ctx, BaseBean bean) {
		// A null bean or an empty tip falls back to BaseBean.getDefaultShowTip.
		if (bean == null || TextUtils.isEmpty(bean.tip)) {
			return BaseBean.getDefaultShowTip(ctx);
		}
		return bean.tip;
	}

	public static final String htmlUrl(Context ctx, String url) {
		// Web pages use the R.string.mobile host, while API calls use R.string.domain.
		return "http://" + ctx.getString(R.string.mobile) + url;
	}

	public void gotoNotifyList(Context ctx, String paramsStr) {
		Intent it = new Intent(ctx, NotifyListActivity.class);
		String url = htmlUrl(ctx, Constant.PATH_PUSH_LIST);
		// Joins the query text so the URL gets exactly one "?": "?id=5" is kept as is, "&id=5"
		// becomes "?id=5", and "id=5" becomes "?id=5". Null or empty input adds nothing.
		if (!TextUtils.isEmpty(paramsStr)) {
			if (paramsStr.startsWith("?")) {
				url += paramsStr;
			} else if (paramsStr.startsWith("&")) {
				// only the leading '&' becomes the query start
				paramsStr = "?" + paramsStr.substring(1);
				url += paramsStr;
			} else {
				url += "?" + paramsStr;
			}
		}
		// The finished URL is passed to NotifyListActivity in the "ext_url" extra.
		it.putExtra("ext_url", url);
		ctx.startActivity(it);
	}
}
