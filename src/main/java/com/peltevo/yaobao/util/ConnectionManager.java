/*
 * Builds the request parameters for each server call (login, registration, SMS codes, update
 * checks, password changes, area, game lists, share feedback, error logs, push binding and start
 * logos) and passes them to the ConnectionUtil singleton. Each method fills a fresh HashMap, picks
 * a path from Constant and chooses one of three transports: do_req for a plain background POST,
 * do_encrypt_req for an RSA-wrapped background POST, or do_sync_req for a blocking POST. do_req
 * and do_encrypt_req then add the shared version, corpid, rfid and androidid keys. Results come
 * back as raw strings through OnDataLoadEndListener.OnLoadEnd. The only state is the lazily
 * created instance.
 */
package com.peltevo.yaobao.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.WindowManager;

import com.peltevo.yaobao.R;
import com.peltevo.yaobao.util.ConnectionUtil.OnDataLoadEndListener;

import java.util.HashMap;
import java.util.UUID;

public class ConnectionManager {
	private static ConnectionManager mConnectionManager;
	private ConnectionManager()  { }
	/**
	 * The first call creates the instance and every later call returns that same object.
	 */
	public static ConnectionManager getInstance() {
		if (mConnectionManager == null)
			mConnectionManager = new ConnectionManager();
		return mConnectionManager;
	}

	// 登录
	public void login(Context ctx, String account, String passwd, String needcode, String vcode, OnDataLoadEndListener listener) {
		// For login and both registrations, act is always "coin". needcode and code are passed
		// through unchanged, so null or empty values are sent just as the caller gives them.
		HashMap<String, String> params =  new HashMap<>();
		params.put("account", account);
		params.put("passwd", passwd);
		params.put("imei", Util.getDeviceId(ctx));
		params.put("act", "coin");
		params.put("needcode", needcode);
		params.put("code", vcode);
		params.put("model", android.os.Build.MODEL);
		params.put("os", android.os.Build.VERSION.RELEASE);
		//获取手机的分辨率
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		// Width and height are read from the default display at call time, so they follow the
		// current rotation: a 1080 by 1920 screen in portrait reports 1920 by 1080 in landscape.
		int w = wm.getDefaultDisplay().getWidth();
		int h = wm.getDefaultDisplay().getHeight();
		params.put("w", "" + w);
		params.put("h", "" + h);
		// do_encrypt_req appends the common keys and then RSA-wraps the whole map, password
		// included.
		ConnectionUtil.getInstance().do_encrypt_req(ctx, Constant.PATH_LOGIN, params, listener);
	}
	// 重用已经登录过的密码 passport 直接登录
	public void login(Context ctx, String passport, OnDataLoadEndListener listener) {
		// Token login reuses a passport from an earlier login instead of an account and password.
		// It sends no device id and uses the plain do_req path to the same PATH_LOGIN endpoint.
		HashMap<String, String> params =  new HashMap<>();
		params.put("passport", passport);
		params.put("act", "coin");
		params.put("model", android.os.Build.MODEL);
		params.put("os", android.os.Build.VERSION.RELEASE);
		//获取手机的分辨率
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int w = wm.getDefaultDisplay().getWidth();
		int h = wm.getDefaultDisplay().getHeight();
		params.put("w", "" + w);
		params.put("h", "" + h);
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_LOGIN, params, listener);
	}
	// 用户注册
	public void reg(Context ctx, OnDataLoadEndListener listener) {
		HashMap<String, String> params = new HashMap<>();
        params.put("act", "coin");
        // UGID is a per-install id kept in SPUtil. An empty stored value means none exists yet, so
        // a random UUID is created.
        String ugid = SPUtil.getInstant(ctx).get("UGID", "").toString();
        if (TextUtils.isEmpty(ugid) ) {
            UUID uuid = UUID.randomUUID();
            ugid = uuid.toString();
        }
        // The id is saved on every call, even when unchanged, so later registrations reuse it,
        // including the phone overload, which reads the same key.
        SPUtil.getInstant(ctx).save("UGID", ugid);
        params.put("ugid", ugid);
        params.put(Constant.IMEI, Util.getDeviceId(ctx));
        ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_REGISTER_QUKELY, params, listener);
	}

	//正常注册
	public void reg(Context ctx, String phone, String passwd, String vcode, String invite_phone, OnDataLoadEndListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constant.ACT, "coin");
		params.put(Constant.PHONE, phone);
		params.put("passwd", passwd);
		params.put("code", vcode);
        params.put("invite", invite_phone);
        // Reads the same UGID as quick reg. A newly generated id is sent but not stored here; only
        // the quick reg path saves UGID.
        String ugid = SPUtil.getInstant(ctx).get("UGID", "").toString();
        if (ugid.equals("")) {
            UUID uuid = UUID.randomUUID();
            ugid = uuid.toString();
        }
        params.put("ugid", ugid);
        params.put(Constant.IMEI, Util.getDeviceId(ctx));
		ConnectionUtil.getInstance().do_encrypt_req(ctx, Constant.PATH_REGISTER, params, listener);
	}

	//发送验证码
	public void sendCode(Context ctx, String utoken, String phone, String reason, OnDataLoadEndListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constant.ACT, utoken);
		params.put(Constant.PHONE, phone);
		params.put("reason", reason);
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_SENDMSG, params, listener);
	}

	//版本更新
	public void checkUpdate(Context ctx, OnDataLoadEndListener listener, String isself) {
		HashMap<String, String> params = new HashMap<>();
		// apptype is fixed at "6". appendCommParams later writes the version key again, with the
		// same versionName value.
		params.put("apptype",  "6");
		params.put("isself", isself);
		params.put(Constant.VERSION, Util.getVersionName(ctx));
		params.put(Constant.IMEI, Util.getDeviceId(ctx));
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_UPDATE, params, listener);
	}
	//忘记密码并重置
	public void forgetPass(Context ctx, String phone, String passwd, String vcode, OnDataLoadEndListener listener) {
		// Sends no act key, only the phone, the new password and the code. It uses the encrypted
		// path because a password is included.
		HashMap<String, String> params = new HashMap<>();
		params.put(Constant.PHONE, phone);
		params.put("passwd", passwd);
		params.put("code", vcode);
		ConnectionUtil.getInstance().do_encrypt_req(ctx, Constant.PATH_FORGET, params, listener);
	}
	//修改用户密码
	public void changePasswd(Context ctx, String  token, String passwdOld, String passwdNew, OnDataLoadEndListener listener){
		HashMap<String, String> params = new HashMap<>();
		// Every account action after login goes to PATH_YAO, where the act value selects the
		// operation and the passport token identifies the user.
		params.put(Constant.ACT, "changepwd");
		params.put("oldpwd", passwdOld);
		params.put("newpwd", passwdNew);
		params.put(Constant.PASSPORT, token);
		ConnectionUtil.getInstance().do_encrypt_req(ctx, Constant.PATH_YAO, params, listener);
	}
	//设置用户地址
	public void setAreaId(Context ctx, String token, String addrID, OnDataLoadEndListener listener){
		HashMap<String, String> params = new HashMap<>();
		params.put(Constant.PASSPORT, token);
		params.put(Constant.ACT, "setareaid");
		params.put("areaid", addrID);
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_YAO, params, listener);
	}
 
	//从服务器获取游戏列表
	public ConnectTask getGameList(Context ctx, String token, String act, int start, int pageSize, OnDataLoadEndListener listener) {
		HashMap<String, String> params = new HashMap<>();
		params.put(Constant.PASSPORT, token);
		params.put(Constant.ACT, act);
		// start and pageSize are sent as decimal text. For example, start 20 with pageSize 10
		// sends "20" and "10", asking for ten items from position 20.
		params.put(Constant.START, String.valueOf(start));
		params.put(Constant.SIZE, String.valueOf(pageSize));
		// Only this method returns the started ConnectTask, which gives callers a handle to the
		// request in flight.
		return ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_YAO, params, listener);
	}

	//用户分享的结果反馈
	public void postShareResult(Context ctx, String sevt, String token, OnDataLoadEndListener listener) {
		HashMap<String, String> params = new HashMap<>();
		params.put(Constant.PASSPORT, token);
		params.put(Constant.ACT, "usershare");
		params.put("reason", sevt);
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_YAO, params, listener);
	}

	//上传手机日志
	public void uploadErrorLog(Context ctx, String sLog, String token) {
		// A null or empty log is skipped and no request is made.
		if(!TextUtils.isEmpty(sLog)){
			HashMap<String, String> params =  new HashMap<>();
			params.put("passport", token);
			params.put("type", "6");
			params.put("model", android.os.Build.MODEL);
			params.put("corpid", ctx.getString(R.string.corpid));
			params.put("os", android.os.Build.VERSION.RELEASE);
			params.put("version", Util.getVersionName(ctx));
			params.put("log", sLog);
			// do_sync_req is called directly, so appendCommParams is never applied, which is why
			// corpid and version are added by hand above. The request blocks the calling thread
			// and its response is discarded.
			ConnectionUtil.getInstance().do_sync_req(ctx, Constant.PATH_UPLOAD_ERR_LOG, params);
		}
	}

	//提交推送用户信息
	public void bindUser(Context ctx, String token, String userId, String channelId, OnDataLoadEndListener listener){
		HashMap<String, String> params =  new HashMap<>();
		params.put("passport", token);
		params.put(Constant.ACT, "bind");
		params.put("user_id", userId);
		// Links the push user id and channel id to the passport at PATH_PUSH. The listener
		// receives the raw server reply.
		params.put("channel_id", channelId);
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_PUSH, params, listener);
	}

	//获取启动图片
	public void getStartLogos(Context ctx, String token, OnDataLoadEndListener listener){
		HashMap<String, String> params =  new HashMap<>();
		params.put("passport", token);
		params.put(Constant.ACT, "startlogo");
		ConnectionUtil.getInstance().do_req(ctx, Constant.PATH_YAO, params, listener);
	}
}
