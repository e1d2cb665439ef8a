/*
 * Application-wide state for location, sound effects, the cached ApplicationBean and the
 * start-logo cache. onCreate configures the Baidu LocationClient, preloads sounds into a
 * SoundPool, loads the bean from default preferences, and then publishes itself for getInstance.
 * startBDLoc starts scanning and arms a 30-second timeout. Either a network fix with a non-empty
 * district or that timeout ends the search through stopBDLoc and passes mCity (the district or "")
 * to every registered OnLocationGetListener. getBeanFromJson parses with Gson and falls back to a
 * new instance; stored preferences and server responses are both read through it.
 */
package com.peltevo.yaobao;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.google.gson.Gson;
import com.torsavio.util.MExceptionHandler;
import com.torsavio.util.MNetWorkUtil;
import com.torsavio.util.MThreadManager;
import com.torsavio.util.MUtil;
import com.peltevo.yaobao.bean.ApplicationBean;
import com.peltevo.yaobao.bean.StartLogos;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.ConnectionUtil.OnDataLoadEndListener;
import com.peltevo.yaobao.util.SPUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class App extends Application {
	private LocationClient mLocationClient = null;
	private BDLocationListener myListener = new MyLocationListener();
	public int mScreenWidth;
	public int mScreenHeight;
	/**
	 * Holds LOCATION_UNKNOWN until a result arrives, "" after a timeout, or the district from a
	 * network fix; listeners tell these three cases apart.
	 */
	public String mCity = LOCATION_UNKNOWN;
	private ApplicationBean mApplicationBean;
	public int mNotifyPriority = 0;
	public int mTintInsertTop;
	public int mTintInsertTopWithActionBar;
	/**
	 * Caches the "um_enabled" preference after the first read.
	 */
	private String mUmengEnabledFlag = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		// Exceptions from location setup or the handler registration are swallowed, so sounds, the
		// bean and mApp are still set up.
		try {
			initLocation();
			MExceptionHandler.getInstence(this);
		} catch (Exception e) {
		}

		if (mSoundPool == null) {
			// Allows up to five streams at once; mSoundMap maps each name to the sound id that
			// load returns, which doPlaySound then plays.
			mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 100);
			mSoundMap.put("shaking", mSoundPool.load(this, R.raw.shaking, 1));
			mSoundMap.put("bomb", mSoundPool.load(this, R.raw.bomb, 1));
			mSoundMap.put("lianliankanloss",
					mSoundPool.load(this, R.raw.lianliankanloss, 1));
			mSoundMap.put("lianliankanwin",
					mSoundPool.load(this, R.raw.lianliankanwin, 1));
			mSoundMap.put("gua", mSoundPool.load(this, R.raw.gua, 1));
			mSoundMap.put("xipai", mSoundPool.load(this, R.raw.xipai, 1));
		}
		reloadDownloadingStates(this);
		// mApp is assigned last, once every other field is ready.
		mApp = this;
	}

	private static App mApp;

	public static App getInstance() {
		if (mApp == null) {
			mApp = new App();
		}
		return mApp;
	}

	private ArrayList<OnLocationGetListener> mListener = new ArrayList<App.OnLocationGetListener>();

	/**
	 * Compares by identity, so registering the same listener twice has no effect.
	 */
	public void addOnLocationGetListener(OnLocationGetListener listener) {
		for (OnLocationGetListener ll : mListener) {
			if (ll == listener) {
				return;
			}
		}
		mListener.add(listener);
	}

	public void removeOnLocationGetListener(OnLocationGetListener listener) {
		mListener.remove(listener);
	}

	public static final String LOCATION_UNKNOWN = "unknown";

	public interface OnLocationGetListener {
		void onGet(String city);
	}

	private static final int MSG_LOCATE_TIMEOUT = 1;
	/**
	 * 30 × 1000 ms = 30 seconds.
	 */
	private static final long LOCATE_TIMEOUNT = 30 * 1000;;
	/**
	 * The default constructor binds this Handler to the looper of the thread that builds App.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On timeout, mCity becomes "" and each listener is notified, which AddressActivity
			// shows as a failed location.
			case MSG_LOCATE_TIMEOUT:
				mCity = "";
				stopBDLoc();
				for (OnLocationGetListener ll : mListener) {
					ll.onGet(mCity);
				}
				break;
			}
		};
	};

	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			sb.append("\nlatitude : ");
			sb.append(location.getLatitude());
			sb.append("\nlontitude : ");
			sb.append(location.getLongitude());
			sb.append("\nradius : ");
			sb.append(location.getRadius());
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\nspeed : ").append(location.getSpeed())
						.append("\nsatellite : ")
						.append(location.getSatelliteNumber())
						.append("\ndirection : ").append("\naddr : ")
						.append(location.getAddrStr())
						.append(location.getDirection());
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				sb.append("\naddr : ");
				// Only network fixes replace mCity and stop location. A null district, a failure
				// code or any other fix keeps the 1000 ms scans going until the timeout.
				mCity = location.getDistrict();
				sb.append("\noperationers : ").append(location.getOperators())
						.append("\nmCity :").append(mCity);
			}
			// A network fix with an empty district does not count; scanning continues until a
			// usable one arrives or the timeout fires.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation && !TextUtils.isEmpty(mCity)) {
				stopBDLoc();
				for (OnLocationGetListener ll : mListener) {
					ll.onGet(mCity);
				}
			}
		}
	}

	/**
	 * Removes the timeout first, so a search that has already ended never later reports "";
	 * calling this twice does no harm.
	 */
	public void stopBDLoc() {
		if (mHandler.hasMessages(MSG_LOCATE_TIMEOUT)) {
			mHandler.removeMessages(MSG_LOCATE_TIMEOUT);
		}
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
	}

	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");
		// A 1000 ms span makes the client repeat requests every second until stopBDLoc.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setOpenGps(false);
		option.setLocationNotify(false);
		option.setIsNeedLocationDescribe(false);
		option.setIsNeedLocationPoiList(false);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);
		mLocationClient.setLocOption(option);
	}

	public void startBDLoc() {
		try {
			// Re-arming clears any older timeout, so each call starts a fresh 30-second window;
			// exceptions are swallowed.
			if (mHandler.hasMessages(MSG_LOCATE_TIMEOUT)) {
				mHandler.removeMessages(MSG_LOCATE_TIMEOUT);
			}
			mHandler.sendEmptyMessageDelayed(MSG_LOCATE_TIMEOUT, LOCATE_TIMEOUNT);
			mLocationClient.start();
		} catch (Exception e) {
		}
	}

	SoundPool mSoundPool;
	/**
	 * doPlaySound stops this stream first, so sounds started through it never overlap.
	 */
	private int mLastSoundStreamId = 0;
	HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();

	/**
	 * 播放声音
	 * 
	 * @param soundName
	 *            声音文件名(无后缀)
	 * @param loop
	 *            是否循环
	 * @return 播放声音得到的在SoundPool中的ID(调用{@link #doStopSound(int)}终止声音)。
	 */
	public int doPlaySound(String soundName, int loop) {
		if (mSoundPool != null && mSoundMap.containsKey(soundName)) {
			doStopSound(mLastSoundStreamId);
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float audioMaxVolumn = am
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volumnCurrent = am
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Example: a current volume of 6 out of a maximum of 15 gives 0.4 for both channels.
			float volumnRatio = volumnCurrent / audioMaxVolumn;

			// SoundPool returns 0 when play fails, and doStopSound ignores 0.
			mLastSoundStreamId = mSoundPool.play(mSoundMap.get(soundName),
					volumnRatio, volumnRatio, 1, loop, 1f);
		}
		// With an unknown name or no pool, nothing plays and the previous stream id is returned
		// unchanged.
		return mLastSoundStreamId;
	}

	public void doStopSound(int streamId) {
		if (mSoundPool != null && streamId > 0) {
			mSoundPool.stop(streamId);
		}
	}

	/**
	 * 创建一个指定类型的对象
	 * 
	 * @param json
	 * @param classOfT
	 * @return 指定类型的对象,如果传入的Json不能转化为指定类，则返回此类型的空对象
	 */
	public <T> T getBeanFromJson(String json, Class<T> classOfT) {
		// Malformed JSON is caught, and Gson yields null for null or empty input; in either case a
		// fresh instance is built through the no-argument constructor. The result is null only
		// when that instantiation fails.
		Gson gs = new Gson();
		T result = null;
		try {
			result = gs.fromJson(json, classOfT);
		} catch (Exception e) {
		}

		if (result == null) {
			try {
				result = classOfT.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void reloadDownloadingStates(Context ctx) {
		// With nothing stored, the default "" parses to null, so the bean becomes a fresh
		// instance.
		mApplicationBean = getBeanFromJson(PreferenceManager
				.getDefaultSharedPreferences(ctx).getString(
						"SPKey_AppJson", ""), ApplicationBean.class);
	}

	public ApplicationBean getDownloadingStates(Context ctx) {
		// Reloads only when the earlier load returned null.
		if (mApplicationBean == null) {
			reloadDownloadingStates(ctx);
		}
		return mApplicationBean;
	}

	/**
	 * Asks the server for start logos. On success it downloads each picture on a background thread
	 * into the cache folder, naming each file by its URL-encoded address and deleting a file whose
	 * download returns null. It also deletes cached files whose names are not in the current list;
	 * exceptions are swallowed.
	 */
	public void getStartLogo() {
		try {
			ConnectionManager
					.getInstance()
					.getStartLogos(
							this,
							ConnectionUtil.getInstance().getPassport(this),
							new OnDataLoadEndListener() {

								@Override
								public void OnLoadEnd(String jsonData) {
									StartLogos sl = App
											.getInstance()
											.getBeanFromJson(jsonData,
													StartLogos.class);
									// sl is never null here, because getBeanFromJson falls back to
									// a new instance.
									if (sl.isResultSuccess()) {
										final String basePath = getStartLogCacheFolder();
										final Map<String, Integer> map = new HashMap<String, Integer>();
										if (sl.pics != null) {
											for (String pic : sl.pics) {
												// Keys are encoded the same way as the file names
												// built in the download loop, so the cleanup below
												// can match them.
												map.put(URLEncoder.encode(pic), 0);
											}
											MThreadManager.getInstant().run(
													new Runnable() {

														@Override
														public void run() {
															for (int i = 0; i < sl.pics.length; i++) {
																String dst = URLEncoder
																		.encode(sl.pics[i]);
																String filePath = basePath
																		+ File.separator
																		+ dst;
																if (MNetWorkUtil
																		.getInstant()
																		.downLoadImg(
																				sl.pics[i],
																				filePath) == null) {
																	File f = new File(
																			filePath);
																	if (f.exists()) {
																		f.delete();
																	}
																}
															}
														}
													});
										}
										// The cleanup runs right away, without waiting for
										// downloads, and deletes only names absent from the map.
										// When pics is null the map is empty, so every cached file
										// is deleted.
										File f = new File(basePath);
										if (f != null) {
											File[] files = f.listFiles();
											if (files != null) {
												for (int i = 0; i < files.length; i++) {
													if (!map.containsKey(files[i]
															.getName())) {
														files[i].delete();
													}
												}
											}
										}
									}
								}
							});
		} catch (Exception e) {
		}
	}

	private String getStartLogCacheFolder() {
		// "startLogo" is appended directly to the cache path and the folder is created; the path
		// is returned either way.
		String baseStartLogDir = MUtil.getCacheFolder(this) + "startLogo";
		MUtil.createFolder(baseStartLogDir);
		return baseStartLogDir;
	}

	public boolean isUmengEnabled(Context ctx) {
		// Read from SPUtil key "um_enabled" with default "1", and only "1" enables it. A non-empty
		// value stays cached for the life of the process.
		if (TextUtils.isEmpty(mUmengEnabledFlag)) {
			mUmengEnabledFlag = SPUtil .getInstant(ctx).get("um_enabled", "1").toString();
		} 
		return "1".equals(mUmengEnabledFlag);
	}
}
