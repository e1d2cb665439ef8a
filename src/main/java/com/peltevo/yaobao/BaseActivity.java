/*
 * Base class for the app's plain activities. On creation it caches the screen size in the App
 * singleton and picks the red or white theme from the launching intent. From onResume to onPause
 * it holds a receiver for the ordered notify-clicked broadcast and routes each click by its flag.
 * A result coded RESULT_BACK_TO_PAGE is passed down the back stack until the named page or
 * MainActivity is reached. It also offers status bar tinting from KitKat on, and Umeng page
 * statistics that a subclass can switch off.
 */
package com.peltevo.yaobao;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.QQShareManager;
import com.peltevo.yaobao.view.TitleView;

public class BaseActivity extends Activity {
    /**
     * Created on the first onResume and kept, so the same instance is registered and unregistered
     * in every resume/pause cycle.
     */
    BroadcastReceiver mNotifyReceiver;
    public static final String EXT_CLASS_BACK_TO = "ext_class_back_to";
    public static final String EXT_URL_BACK_TO_PAGE = "ext_url_back_to";
    /**
     * Result code that makes each activity finish and forward the result until the page named in
     * EXT_CLASS_BACK_TO is reached.
     */
    public static final int RESULT_BACK_TO_PAGE = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Measured once per process: only while App still holds a height of 0 or less are both
        // fields filled.
        if (App.getInstance().mScreenHeight <= 0) {
            DisplayMetrics dm = new DisplayMetrics();  
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            App.getInstance().mScreenHeight = dm.heightPixels;
            App.getInstance().mScreenWidth = dm.widthPixels;
        }

        // Any other ext_theme value, and a missing extra, both give redTheme.
        if (getIntent() != null && getIntent().hasExtra("ext_theme")) {
        	if ("white".equalsIgnoreCase(getIntent().getStringExtra("ext_theme")))
        		setTheme(R.style.whiteTheme);
        	else setTheme(R.style.redTheme);
        } else {
        	setTheme(R.style.redTheme);
        }
    }

    /**
     * 设置顶部着色栏
     * @param relativeView 需要偏移的控件
     * @param color 状态栏颜色
     */
    @SuppressLint("NewApi") 
    protected void initSystemBarTint(View relativeView, int color) {
        // Below KitKat nothing happens: no offset, and the App inset fields are left as they are.
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
        	//如果不透明，让默认着色的色条占用一段空间，避免挡住系统栏
        	setTranslucentStatus(this, true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintColor(color);
			// The view is pushed down by the status bar height so it is not drawn under the
			// translucent bar; a TitleView takes the inset itself, and views with other layout
			// params get no offset.
			if (relativeView != null) {
				if (relativeView instanceof TitleView) {
					((TitleView) relativeView).setStatusBarTopInsert(tintManager.getConfig().getPixelInsetTop(false));
				} else if (relativeView.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) relativeView.getLayoutParams();
					// Adds the inset that includes the action bar height to the existing margin,
					// so a second call on the same view doubles the offset.
					params.topMargin += tintManager.getConfig().getPixelInsetTop(true);
					relativeView.setLayoutParams(params);
				} else if (relativeView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeView.getLayoutParams();
					// Here the margin is replaced rather than increased, so repeated calls give
					// the same value.
					params.topMargin = tintManager.getConfig().getPixelInsetTop(false);
					relativeView.setLayoutParams(params);
				}
			}
			// Cached only while still 0 or less, so the first activity to tint fills these for the
			// rest of the process.
			if (App.getInstance().mTintInsertTop <= 0)
				App.getInstance().mTintInsertTop = tintManager.getConfig().getPixelInsetTop(false);
			if (App.getInstance().mTintInsertTopWithActionBar <= 0)
				App.getInstance().mTintInsertTopWithActionBar = tintManager.getConfig().getPixelInsetTop(true);
		}
    }

    /**
     * Sets only the colour; unlike initSystemBarTint it does not set the translucent status flag.
     */
    public void setStatusBarTintColor(int color) {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(color);
    }
    
    /*
     *让状态栏透明（或取消透明）。
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(Activity activity, boolean on) {
    	Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Only this bit is set or cleared; all other window flags keep their values.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first, so a share result still reaches QQShareManager when the back-to-page
        // step then finishes this activity.
        QQShareManager.getInstant().onActivityResult(requestCode, resultCode, data);
        tryHandleBackToPage(resultCode, data);
    }

    protected void registNotifyReceiver() {
    	if (mNotifyReceiver == null) {
    		mNotifyReceiver = getNotifyReceiver();
    	}
    	
    	// The broadcast is ordered, so receivers get it one at a time from the highest priority
    	// down.
    	IntentFilter filter = new IntentFilter("com.peltevo.yaobao.action.ACTION_NOTIFY_CLICKED_ORDERED");
    	// 优先级加1，保证最后调用的最先接收到广播。
    	filter.setPriority(App.getInstance().mNotifyPriority++);
    	registerReceiver(mNotifyReceiver, filter);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        //退出本activity也unreg掉，保证最后第一个activit抛出的广播可以处理。
    	try {
    		// Only resumed activities stay registered; an exception, such as for a receiver that
    		// is not registered, is ignored.
    		unregisterReceiver(mNotifyReceiver);
    	} catch (Exception e) {
    	}
        // Paired with the start and resume calls in onResume under the same two conditions, keyed
        // by the simple class name.
        if (App.getInstance().isUmengEnabled(this) && statisticsMe()) {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
            MobclickAgent.onPause(this);
        }
    }

    //默认统计，不统计的子类重写这个方法。
    protected boolean statisticsMe() {
        // A subclass returning false skips both the Umeng page and session calls.
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        registNotifyReceiver();
        if (App.getInstance().isUmengEnabled(this) && statisticsMe()) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
            MobclickAgent.onResume(this); 
        }
    }

    private BroadcastReceiver getNotifyReceiver() {
    	return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onNotifyClicked(intent);
				// 已处理，不再往下传递这个广播。
				this.abortBroadcast();
			}
		};
    }

    @Override
    protected void onDestroy() {
    	DialogUtil.getInstant(this).dismiss();
        super.onDestroy();
    }

    //获取到对应通知后转给子类。
    protected void onNotifyClicked(Intent intent) {
    	// Flag 0 restarts from LaunchActivity as a new launcher task, 1 opens MainActivity with
    	// the flag and params, 2 opens the notice list; a missing or other flag does nothing.
    	String flag = intent.getStringExtra("ext_notify_flag"); 
    	String param = intent.getStringExtra("ext_notify_params");

    	if ("0".equals(flag)) {
    		Intent intent2 = new Intent();
    		intent2.setClass(this, LaunchActivity.class);
    		intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent2.setAction("android.intent.action.MAIN");
    		intent2.addCategory("android.intent.category.LAUNCHER");
    		startActivity(intent2);
    	} else if ("1".equals(flag)) {
    		Intent intent2 = new Intent();
    		intent2.setClass(this, MainActivity.class);
    		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent2.putExtra("ext_notify_flag", flag);
    		intent2.putExtra("ext_notify_params", param);
    		startActivity(intent2);
    	} else if ("2".equals(flag)) {
    		ConnectionUtil.getInstance().gotoNotifyList(this, param);
    	}
    }

    /**
     * Example: A starts B, B starts C, and C finishes with code 16 and the target A; B does not
     * match and finishes with the same data, then A matches and stays. An empty target runs back
     * until MainActivity.
     */
    private void tryHandleBackToPage(int resultCode, Intent data) {
        // 如果当前页不是目标页，本页finish并转给上一页。
        if (resultCode == RESULT_BACK_TO_PAGE && data != null) {
            String backToClass = data.getStringExtra(EXT_CLASS_BACK_TO);
            boolean handle = false;
            // Matching uses getSimpleName, so the target must be the bare class name without its
            // package.
            if (!TextUtils.isEmpty(backToClass)
                    && (handle = getClass().getSimpleName().equals(backToClass)))
                return;
            // 如果跳到主界面就不转给上一页了。
            else if (!handle && MainActivity.class.getSimpleName().equals(getClass().getSimpleName())) {
                return;
            }
            // The same Intent goes on unchanged, so every activity down the stack sees the same
            // target.
            setResult(RESULT_BACK_TO_PAGE, data);
            finish();
        }
    }
}
