/*
 * Collects static helpers used across the app: calendar arithmetic for the current month, device,
 * package and storage queries, soft-keyboard control, QR-code and bitmap conversion, and sharing
 * or launching through intents. It also carries two download paths: a blocking HTTP download that
 * streams into an appendable file and reports progress and result codes to a Handler, which
 * UpdateUtil's handler interprets, and a DownloadManager path that records download ids per game.
 * getUrl and getUrlFromPostAgent tag requests with the app version name and the passport from
 * ConnectionUtil. Most helpers swallow failures and return a fallback such as -1, an empty string
 * or null.
 */
package com.peltevo.yaobao.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.RecAppInfo;
import com.peltevo.yaobao.view.CtDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;

public class Util {

    public static final boolean DAY_MODE = false;
    public static final boolean NIGHT_MODE = true;

    public static int getCurrentMonthLastDay(){
        Calendar calendar = Calendar.getInstance();
        // Moving to day 1 and rolling the date back by one wraps within the same month to its last
        // day without changing the month, so a leap-year February gives 29.
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE,-1);
        return calendar.get(Calendar.DATE);
    }

    public static int getPreviousMonthEnd(){
        Calendar calendar = Calendar.getInstance();
        // The month is stepped back before the day is reset; on March 31 the add clamps to the end
        // of February, then the same set-and-roll yields February's last day.
        calendar.add(Calendar.MONTH,-1);
        calendar.set(Calendar.DATE, 1);
        calendar.roll(Calendar.DATE, -1);
        return calendar.get(Calendar.DATE);
    }

    public static int getWeekDay(){
        Calendar calendar = Calendar.getInstance();
        // Returns the weekday of the first day of the current month, using Calendar's numbering
        // where SUNDAY is 1 and SATURDAY is 7.
        calendar.set(Calendar.DATE, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * 获取设备的IMEI
     */
    public static String getDeviceId(Context context){
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
    	return tm.getDeviceId();
    }

	public static int getAndroidSDKVersion() {
		int version = 0;
	    try {
	        // Falls back to 0 when the SDK string is not a plain integer.
	        version = Integer.valueOf(android.os.Build.VERSION.SDK);
	    } catch (NumberFormatException e) {

	    }
	    return version;
	}

	
	/**
	 * 创建新目录
	 * @param url
	 */
	public static void createFolder(String url) {
		File folder = new File(url);
		if(!folder.exists()) {
			// mkdir creates only the last level, so the parent directory must already exist.
			folder.mkdir();
		}
	}

	
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if   (sdCardExist)   
		{                               
			sdDir = Environment.getExternalStorageDirectory();//获取跟目录
		   return sdDir.getPath();
		}
		else {
			// An empty string, not null, signals that external storage is not mounted.
			return "";
		}
		
	}
	
	// 隐藏软键盘
	public static void hiddenInput(Context context, EditText mInput) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInput.getWindowToken(), 0);
	}

	public static int getVersionCode(Context context) {
		// -1 marks that the package lookup failed.
		int versionCode = -1;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	 /** 
     * 得到SDcard剩余空间 
     * @return 
     */  
    public static long getSDAvailaleSize(){  
        File path = Environment.getExternalStorageDirectory();  
        StatFs stat = new StatFs(path.getPath());  
        // The int block size is widened to long before the multiply, so 4096-byte blocks times
        // 1,000,000 free blocks gives 4,096,000,000 bytes without int overflow.
        long blockSize = stat.getBlockSize();  
        long availableBlocks = stat.getAvailableBlocks();  
        return blockSize * availableBlocks;  
    }  
    
	/**
	 * 可以处理大文件的下载，不会出现outofmemory问题<br/>
	 * FileOutputingStream是追加功能的，所以在这里下载时，需要手动去下载的文件进行删除<br/>
	 */

    public static void downLoad(String downLoadUrl, Handler mHandler , String filePath){
	    InputStream inStream = null;
	    FileOutputStream fs = null ;
		try {
		    // 开始下载
		    HttpGet get = new HttpGet(downLoadUrl);// download request
		    HttpResponse response;
		    File outputFile = new  File( filePath ) ;
			response = new DefaultHttpClient().execute(get);
			float contentLength = response.getEntity().getContentLength();
			// Refuses the download with message -1 before reading the body when the announced
			// length exceeds free external storage.
			if(contentLength > Util.getSDAvailaleSize()) {
				mHandler.sendEmptyMessage(-1);
				return;
			}
			// One percent of the content length; with 5,000,000 bytes this is 50,000, so 1,250,000
			// bytes read gives a progress of 25.
			float contentLen = contentLength / 100f ;
		    inStream = response.getEntity().getContent();
		    // Opens in append mode, so bytes from an earlier partial file stay in place; the
		    // callers must delete the file when a fresh download is wanted.
		    fs = new FileOutputStream( outputFile , true) ;
		    byte[] buffer = new byte[ 256 ] ;
		    // Counting starts from the existing file length so appended progress includes the
		    // earlier bytes.
		    long totalReadLength = outputFile.length() ;
		    int len = -1 ;
		    int currentPro = 0 ;
		    int tmpCurrentPro = -1 ;
		    while ( ( len = inStream.read( buffer ) ) != -1 ) {
			    // track progress
		        currentPro = Math.round(totalReadLength / contentLen) ;
		        if( currentPro != tmpCurrentPro ){
		            tmpCurrentPro = currentPro ;
		            Message info = mHandler.obtainMessage();
		            info.arg1 = 1;
		            // The percentage itself is the message code, which is why the receiving
		            // handler treats every what other than 200 and the negative codes as progress;
		            // arg1 is set to 1 on these messages.
		            info.what = currentPro;
		            info.sendToTarget();
		        }
		        totalReadLength += len ;
			    fs.write( buffer , 0 , len ) ;
			    fs.flush();
		    }
		    // Code 200 with the File in obj marks success; any exception along the way sends -2
		    // instead.
		    Message info = mHandler.obtainMessage( 200 ) ;
		    info.obj = outputFile ;
		    info.sendToTarget() ;
		} catch ( Exception e ){
		    mHandler.sendEmptyMessage( -2);
		} finally {
		    // Runs on every exit, including the early -1 return, when only the streams that were
		    // opened are non-null.
		    try {
				if( inStream != null ){
				    inStream.close() ;
				}
				if( fs != null ){
				    fs.close() ;
				}
		    } catch ( IOException e ) {
				e.printStackTrace() ;
		    }
		}
	    
    }
    public static void installAPK(Context context, File file) {   
		Intent intent = new Intent();
		// NEW_TASK is required because callers such as UpdateUtil pass the application context,
		// not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// The installer is launched only when the file is present; otherwise the call does
		// nothing.
		if(file.exists()) {
			context.startActivity(intent);
		}
	}
	
	/**
	 * 显示软键盘
	 */
    public static void showInput(Context context, EditText mInput) {
	    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// 显示输入法
		imm.showSoftInput(mInput, 0);
    }

    public static String getShareMessage(Context context, String uid, String url) {
    	String name = context.getResources().getString(R.string.app_name);
    	return "嘿,我正在玩最流行的" + name + "。可以摇金币兑换IPhone。免费贴膜、免费耳机各种拿。推荐你也装一个，注册的时候填我的邀请码" + uid
    			+ "，咱俩都能获得100金币。下载地址："  +url;
    }

    /** 
    * 用字符串生成二维码，计算操作，写入UI
    * @param content 
    * @return 生成失败时返回null
    */ 
   public static Bitmap getBitmap(int codeSize, String content) { 
	   try{
	   	BitMatrix matrix = new MultiFormatWriter().encode(content,
	   	BarcodeFormat.QR_CODE, codeSize, codeSize);
	   	int width = matrix.getWidth();
	   	int height = matrix.getHeight();
	   	int[] pixels = new int[width * height];
	   	for (int y = 0; y < height; y++) {
	   	for (int x = 0; x < width; x++) {
	   	if (matrix.get(x, y)) {
	   	// Dark modules become opaque black; the rest keep the array's default 0, which is fully
	   	// transparent rather than white.
	   	pixels[y * width + x] = 0xff000000;
	   	}
	   	}
	   	}
	   	Bitmap bitmap = Bitmap.createBitmap(width, height,
	   	Bitmap.Config.ARGB_8888);
	   	bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	   	return bitmap; 
	   } catch(Exception e) {
		   // Any encoding or bitmap failure, for example from an empty content string, is reported
		   // as null.
		   return null;
	   }
   }

    public static void shareBySystem(Context context, String content) {
    	Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivity(intent);
    }
    
	public static boolean isMobileNO(String mobile){  
		if(TextUtils.isEmpty(mobile)) {
			return false;
		} else {
			// matches needs the whole string to fit, so exactly 11 digits starting with 1 pass:
			// 13800000000 is true, while +8613800000000 or a 10-digit number is false.
			return mobile.matches("[1]\\d{10}");  
		}
    }  
	
	private final static String ENCODING = "UTF-8";
	public static String getTextFromAsset(Context context, String fileName) {  
	    String result = "";  
	    try {  
	        InputStream is = context.getResources().getAssets().open(fileName);  
	        // Sizes the buffer from available() and reads once, then decodes the bytes as UTF-8;
	        // any failure leaves the empty result.
	        int size = is.available();  
	        byte[] buffer = new byte[size];  
	        is.read(buffer);  
	        is.close();
	  
	        result = EncodingUtils.getString(buffer, ENCODING);  
	  
	    } catch (IOException e) {  
	        e.printStackTrace();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    return result;  
	}

	public static String getAndroidId(Context context) {
		return android.provider.Settings.System.getString(context.getContentResolver(), 
				android.provider.Settings.Secure.ANDROID_ID);
	}


    /**
     * 链接后面增加version和passport
     * @param context
     * @param url
     * @return
     */
	public static String getUrl(Context context, String url) {
		if(!TextUtils.isEmpty(url)) {
			String passport = ConnectionUtil.getInstance().getPassport(context);
			String passportTs = "version="+ getVersionName(context) + "&passport=" + passport;

            if(!url.contains("?")) {
                url += "?" + passportTs;
            }

			// A URL already ending with the same tail is left unchanged, so calling this twice
			// does not duplicate the parameters.
			if(!url.endsWith("&" + passportTs) && !url.endsWith("?" + passportTs)) {
				url += "&" + passportTs;
			}
		}
		return url;
	}
	

    /**
     * POST 提交的参数后面增加version和passport
     * @param context
     * @param url
     * @return
     */
	public static String getUrlFromPostAgent(Context context, String url) {
		if(url != null) {
			String passport = ConnectionUtil.getInstance().getPassport(context);
			String passportTs = "version="+ getVersionName(context) + "&passport=" + passport;
			// A null body is returned as is, an empty body becomes just the tag, and a=1 becomes
			// a=1&version=V&passport=P.
			url = TextUtils.isEmpty(url) ? url + passportTs : url + "&" + passportTs;
		}
		return url;
	}

	
	/**
	 * 转义双引号
	 */
	public final static String formatQuote(String org) {
		// Each double quote becomes a backslash followed by a quote, so a"b becomes a\"b; org must
		// not be null.
		return org.replaceAll(QUOTE, QUOTE_REPLACE);
	}
	
	private static final String QUOTE = "\"";
	/**
	 * In a replaceAll replacement a backslash escapes the next character, so this constant yields
	 * a literal backslash followed by the quote.
	 */
	private static final String QUOTE_REPLACE = "\\\\\"";
	
	/**
	 * Gets the value of the meta-data for the calling application.
	 * 
	 * @param key
	 * 			Name of the meta-data value to retrieve
	 * @return
	 * 			String representation of the requested meta-data or null if no values exist for the specified key
	 */
	public static String getMetaValue(Context context, String key)
	{
		if(context == null || key == null)
		{
			return null;
		}
		String value = null;
		try
		{
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo != null ? applicationInfo.metaData : null;
			if(bundle != null)
			{
				value = bundle.getString(key);
			}
		}
		catch(PackageManager.NameNotFoundException e)
		{
			//if we didn't find it, we just return null
		}
		return value;
	}
	
	public static final boolean YES_MODE = true;
	public static final boolean NO_MODE = false;
	public static final boolean OPEN_MODE = true;
	public static final boolean CLOSE_MODE = false;

	public static final String JAM = "jamrecalculation";// 开启后，堵车时自动重新计算；
	public static final String SCREEN = "screenon";// 开启了屏幕常亮（关闭屏幕自动锁）
	public static final String DEVIATION = "deviationrecalculation";// 开启后，偏离是自动重新计算
	public static final String THEME = "theme";// 主题模式：true-夜间；false-日间
	public static final String DAY_NIGHT_MODE = "daynightmode";// “日-夜-自动”模式，“日”-使用日间模式；“夜”-使用夜间模式；“自动”-根据当前时间自动切换
	public static final String CAMERA = "camerabroadcast";
	public static final String TRAFFIC = "trafficbroadcast";

	/**
	 * 通过passport获取uid
	 */
	public static String getUidFromPassPort(String passport){
		String uid = "";
		// The index must be above 0, so a passport of 123.abc gives 123, while .abc or one with no
		// dot gives an empty uid.
		if(!TextUtils.isEmpty(passport) && passport.indexOf(".") > 0){
			uid = passport.substring(0, passport.indexOf("."));
		}
		return uid;
	}

	/**
	 * 压缩bmp数据，一般用于网络传输
	 * @param bmp
	 * @param needRecycle
	 * @return
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect; the bytes are taken after compress,
		// which keeps recycling here harmless to the result.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public static int isPackageInstalled(String target, Context context)
	{
		PackageManager pm = context.getPackageManager();
		
		// -10 means the package is not installed; otherwise the installed versionCode is returned.
		int versionCode = -10;
		try
		{
			PackageInfo info = pm.getPackageInfo(target, PackageManager.GET_ACTIVITIES);
			versionCode = info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return versionCode;
	}

	public static void downLoad(final Context context, final RecAppInfo info, DownloadManager mDownloadManager) {
		if(DownloadManagerResolver.resolve(context)){
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
			request.setTitle(info.name +"  "+ context.getString(R.string.downloading));
			File file = info.getDownloadDstFile();
			// Removes any previous file at the destination before the download is queued to write
			// there.
			if(file.exists()){
				file.delete();
			}
			request.setDestinationUri(Uri.fromFile(file));
			long downloadId = mDownloadManager.enqueue(request);

			// The download id is stored as text under the game id and written to disk, so the
			// pending download can be matched to its game later.
			App.getInstance().getDownloadingStates(context).mGameDownloads.put(info.gameid, Long.toString(downloadId));
			App.getInstance().getDownloadingStates(context).saveToDisk(context);
		} else {
			// When DownloadManagerResolver.resolve reports false, the user is offered to enable
			// the download manager or to open the URL in a browser instead.
			new CtDialog.Builder(context).setMessage(R.string.dialog_tip_enable_downlaodmgr_or_broser)
				.setPositiveButton(R.string.enable_downloadmgr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadManagerResolver.enableDownloadManager(context);
					}
				}).setNegativeButton(R.string.download_by_browser, new DialogInterface.OnClickListener() {//打开浏览器的方式进行下载
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean enable = false;
						try{
							Intent intent = new Intent();
							intent.setData(Uri.parse(info.url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
							enable = true;
						} catch(Exception e) {
						}
						
						// Reaching here with enable still false means startActivity threw, for
						// example because no app could open the URL.
						if(!enable) {
							DialogUtil.getInstant(context).showMsg(R.string.download_failed);
						}
					}
				}).show();
		}
	}
	
	public static boolean isWifiConnected(Context context){
		// Returns false for a null context rather than throwing.
		return context != null && ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}
	
	public static void luancheApp(Context context, String pkg, String cls) {
		try {
			Intent intent = new Intent();
			intent.setClassName(pkg, cls);
			// Passes the calling app's package name to the launched activity under the PKG extra;
			// a missing component is only printed.
			intent.putExtra("PKG", context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
