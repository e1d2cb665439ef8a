/*
 * Shared string constants: parameter keys for request maps, the "1"/"0" flags, preference and
 * cache names, and endpoint paths. ConnectionUtil appends the /phone/ paths to the domain string
 * to form API URLs. PATH_PUSH_LIST is joined to the mobile host by htmlUrl to form a web page
 * address.
 */
package com.peltevo.yaobao.util;

public class Constant {
	// 活动标
	public static final String ACT = "act";
	// USER_BEAN_TAG
	public static final String CacheMemUserFileName = "CacheUserBean";
	// 操作成功与否的标
	public static final String TRUE_STRING = "1";
	public static final String FALSE_STRING = "0";
	// 手机号
	public static final String PHONE = "phone";
	// passport
	public static final String PASSPORT = "passport";
	// 退出登录标记
	public static final String LOGOUT = "logout";
	// IMEI参数KEY
	public static final String IMEI = "imei";
	// 上传参数
	public static final String RFID = "rfid";
	public static final String VERSION = "version";
	public static final String ANDROID_ID = "androidid";
	public static final String CORPID = "corpid";
	// 登录
	public static final String PATH_LOGIN = "/phone/ylogin.php";
	// 快速注册
	public static final String PATH_REGISTER_QUKELY = "/phone/yquick.php";
	// 正常注册
	public static final String PATH_REGISTER = "/phone/yreg.php";
	// 发送验证短信
	public static final String PATH_SENDMSG = "/phone/ysms.php";
	// 版本更新
	public static final String PATH_UPDATE = "/phone/yupdate.php";
	// 忘记密码
	public static final String PATH_FORGET = "/phone/yreset.php";
	/**
	 * Used by every post-login call in ConnectionManager (changepwd, setareaid, usershare,
	 * startlogo and game lists), with the act value choosing the operation.
	 */
	public static final String PATH_YAO = "/phone/yao.php";
	// 错误日志
	public static final String PATH_UPLOAD_ERR_LOG = "/phone/yelog.php";
	// 初始页面
	public static final String PATH_INDEX = "/yao/index.php";
	// 扫描二维码
	public static final String PATH_SCAN = "/yao/scan.php";
	// 推送信息查询页面
	public static final String PATH_PUSH_LIST = "/yao/push.php";
	// 推送通知
	public static final String PATH_PUSH = "/phone/ypush.php";
	// 起始位置
	public static final String START = "start";
	// 每页条数
	public static final String SIZE = "size";
}
