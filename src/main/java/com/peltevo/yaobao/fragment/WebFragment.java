/*
 * Hosts a web page in a LoadWebView and bridges it to native code through a JsInterface exposed to
 * the page as "DkJs". Arguments and new intents go through fillContent, which loads the URL. The
 * web view client reports page start and finish, and on finish the fragment asks the page, through
 * named JS functions, for title buttons, ad placements and the current area. Shake listening is
 * requested by the page and is active only while resumed: a detected shake runs one callback, and
 * a message delayed by 3000 ms runs the second. Area selection runs from page query to device
 * location to a confirm dialog to a server update, and the result is kept in SPUtil under C_ADDR
 * and C_ADDR_ID.
 */
package com.peltevo.yaobao.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;
import com.google.gson.Gson;
import com.peltevo.yaobao.AddressActivity;
import com.peltevo.yaobao.App;
import com.peltevo.yaobao.BaseFragmentActivity;
import com.peltevo.yaobao.MainActivity;
import com.peltevo.yaobao.R;
import com.peltevo.yaobao.bean.Address;
import com.peltevo.yaobao.bean.BaseBean;
import com.peltevo.yaobao.js.JsInterface;
import com.peltevo.yaobao.util.AreaUtil;
import com.peltevo.yaobao.util.BaseWebViewClient;
import com.peltevo.yaobao.util.ConnectionManager;
import com.peltevo.yaobao.util.ConnectionUtil;
import com.peltevo.yaobao.util.CtWebChromeClient;
import com.peltevo.yaobao.util.DialogUtil;
import com.peltevo.yaobao.util.LogUtil;
import com.peltevo.yaobao.util.RemoteManager;
import com.peltevo.yaobao.util.SPUtil;
import com.peltevo.yaobao.util.ThemeUtil;
import com.peltevo.yaobao.util.Util;
import com.peltevo.yaobao.view.CtDialog;
import com.peltevo.yaobao.view.LoadWebView;
import com.peltevo.yaobao.view.TitleView;

/**
 * Acts as the title bar's click listener, the JS bridge's event listener, the accelerometer
 * listener and the page load listener, so every one of these callbacks arrives on this one object
 * and shares its fields.
 */
public class WebFragment extends BaseWebFragment implements View.OnClickListener, JsInterface.JsEventListener,SensorEventListener, BaseWebViewClient.WebViewClientListener {

    /**
     * Obtained from RemoteManager in initViews; every call into page JavaScript and every query of
     * login state goes through it, so it must exist before any page or sensor callback runs.
     */
    protected JsInterface mJsInterface;

    /**
     * This fragment registers as its listener only in fillContent and only for a non-null URL, so
     * page start and finish events depend on that call.
     */
    protected BaseWebViewClient mBaseWebViewClient;

    protected TitleView mTitleView;

    protected LoadWebView mWebView;

    /**
     * Banner container; addAdView adds a banner only while this has no children, so at most one
     * banner is created.
     */
    protected RelativeLayout mAdRoot;
    protected AdView mAdView;
    protected InterstitialAd mInterstitialAd;

    /**
     * Title and JS function name for the right title button, filled from arguments or from the
     * page's _phone_getRightButton reply; onClick runs the function only when it is non-empty.
     */
    protected String mRightText;
    protected String mRightFunc;

    /**
     * Left-button counterpart of the right-button pair, filled only from the page's
     * _phone_getLeftButton reply.
     */
    protected String mLeftText;
    protected String mLeftFunc;

    protected SensorManager mSensorManager;
    /**
     * True between registerListener and a successful unregisterListener; stops the listener from
     * being registered twice on repeated onResume or page requests.
     */
    boolean mIsSensorRegisted = false;

    /**
     * Reset to 0 by any slow sample and by unRegistShakeListener; reaching 4 fires the shake
     * callback.
     */
    int mShakeTimes = 0;// 连续检测到摇晃的次数

    /**
     * Time between running the shake callback and running the sound-end callback.
     */
    private static final long HANDLE_SHAKE_DELAY = 3000;

    private static final int MSG_HANDLE_SHAKE_CALL_BACK = 1;

    /**
     * Previous accepted accelerometer sample. Null means the next accepted sample only becomes the
     * baseline and is not compared.
     */
    float[] mShakeStartValues;

    /**
     * Time of the last compared sample; it advances only when a comparison runs, not when a
     * baseline is first recorded.
     */
    long mLastSensorUpdate;

    private String mShakeListenCallBack;// 监听摇一摇的回调方法
    private String mShakeSoundEndCallBack;// 监听摇一摇结束之后的回调方法
    private String mPlaySound;// 摇一摇是否播放声音
    /**
     * Push-jump parameters held while the page is loading or the web view is missing;
     * onPageFinished replays them on the index page.
     */
    private String mNotifyParams;

    /**
     * Handles the delayed sound-end message, runs that page callback and clears it. While this
     * message is queued, a second shake cannot fire and the listener is not re-registered.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HANDLE_SHAKE_CALL_BACK:
                    mJsInterface.runJsFunction(mWebView.mWebView, mShakeSoundEndCallBack + "()", null);
                    mShakeSoundEndCallBack = null;
                    break;
            }
        };
    };

    /**
     * Resolves the layout through ThemeUtil with R.layout.fragment_webview as fallback; the
     * container's context is read here, so a container must be supplied.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ThemeUtil.getRemoteId(container.getContext(), "fragment_webview", "layout",
                R.layout.fragment_webview), container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Wires the title bar, web view, JS bridge and web view client. The bridge must exist before
     * addJavascriptInterface and setShakeListenListener, and fillContent runs last because it uses
     * all of them.
     */
    protected void initViews(View rootView) {
        mTitleView = (TitleView) rootView.findViewById(ThemeUtil.getRemoteId(rootView.getContext(), "title_view", "id",
                R.id.title_view));

        if (getActivity() != null && getActivity() instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) getActivity()).initSystemBarTint(mTitleView, 0);
        }

        // The back arrow is shown only when the host activity is not MainActivity.
        if ((getActivity() != null) && !(getActivity() instanceof MainActivity)) {
            mTitleView.setTitleBackVisibility(View.VISIBLE);
        }

        mAdRoot = (RelativeLayout) rootView.findViewById(
                ThemeUtil.getRemoteId(rootView.getContext(), "ad_root", "id", R.id.ad_root));

        mTitleView.setTitleBackOnClickListener(this);
        mTitleView.setTitleLocationOnClickListener(this);
        mWebView = (LoadWebView) rootView.findViewById(ThemeUtil.getRemoteId(rootView.getContext(), "activty_wb_content",
                "id", R.id.activty_wb_content));

        // Tags the inner WebView with this fragment so code holding only the WebView can reach it.
        mWebView.mWebView.setTag(this);

        mJsInterface = RemoteManager.getInstance().getJsInterface(rootView.getContext(), mWebView.mWebView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.requestFocus();
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        // Page scripts reach native methods through the global object named DkJs.
        mWebView.addJavascriptInterface(mJsInterface, "DkJs");
        mWebView.mWebView.setWebChromeClient(new CtWebChromeClient());
        mBaseWebViewClient = RemoteManager.getInstance().getWebViewClient();
        mWebView.setWebViewClient(mBaseWebViewClient);
        mWebView.setRef(true);

        // Page-initiated shake requests arrive in onRequestListenShake.
        mJsInterface.setShakeListenListener(this);

        if (getArguments() != null) {
            fillContent(getArguments());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Applies ext_title, ext_url and the right-button extras. If the resolved URL equals the page
     * already shown, nothing changes: title and buttons are kept and the page is not reloaded. For
     * example, a second intent with the same ext_url just logs and returns.
     */
    private void fillContent(Bundle b) {
        if (b != null) {
            String title = b.getString("ext_title");
            String url = b.getString("ext_url");
            if (url != null && Util.getUrl(mWebView.getContext(), url).equals(mWebView.mWebView.getUrl())) {
                LogUtil.d("cx", "----  url is the same ,do not fill ");
            } else {
                mRightText = b.getString("ext_r_text");
                mRightFunc = b.getString("ext_r_callback");
                mTitleView.setTitle(title == null ? "" : title);
                if (!TextUtils.isEmpty(mRightText) && !TextUtils.isEmpty(mRightFunc)) {
                    mTitleView.setTitleRightText(mRightText);
                    mTitleView.setTitleRightOnClickListener(this);
                }

                // Load events are reported only for a non-null URL, so mLoadingUrl and the
                // onPageFinished work depend on this.
                if (mBaseWebViewClient != null && url != null) {
                    mBaseWebViewClient.setWebViewClientListener(this);
                }

                // A new page makes any pending location confirm dialog stale, so it is closed
                // before loading.
                if (mLocateConfirmDialog != null && mLocateConfirmDialog.isShowing()) {
                    mLocateConfirmDialog.dismiss();
                }

                // When the target is the pay-success page, the bridge is asked to go back to
                // /yao/bet.php before the new URL loads.
                if (url != null && url.startsWith(ConnectionUtil.getInstance().htmlUrl(mTitleView.getContext(), "/yao/betpaysucc.php"))) {
                    mJsInterface.backToPage("/yao/bet.php", "", "0");
                }

                mWebView.loadUrl(url, true);
            }
        }
    }

    /**
     * Delivers results of activities started through the JS bridge or the area picker back to the
     * page. For RESULT_POST_AGENT the BaseBean is converted to JSON and passed as the first of two
     * string arguments. For RESULT_RUN_BACK_FUN, function and param are joined as they are, so
     * param must carry its own parentheses: "cb" and "(1)" give cb(1). For REQUEST_CHOOSE_LOCATION
     * an OK result refreshes the title location and reloads; any other result re-shows the confirm
     * dialog so an area is still chosen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == JsInterface.JSINTERFACE_REQUEST) {
            if (resultCode == JsInterface.RESULT_POST_AGENT) {
                String function = data.getStringExtra("ext_function");

                if (function != null && !function.equals("")) {
                    String param = data.getStringExtra("ext_param");

                    BaseBean bean = (BaseBean) data.getSerializableExtra("ext_result");
                    if (bean != null) {
                        Gson gson = new Gson();
                        String json = gson.toJson(bean);

                        // Escaping keeps quotes in the JSON from ending the double-quoted JS
                        // literal, e.g. onPay("{\"code\":0}","p").
                        json = JsInterface.escapeJsString(json);

                        String callBcak = function + "(\"" + json + "\",\"" + JsInterface.escapeJsString(param) + "\")";
                        mJsInterface.runJsFunction(mWebView.mWebView, callBcak, null);
                    }
                }
            } else if (resultCode == JsInterface.RESULT_RUN_BACK_FUN) {
                String function = data.getStringExtra("ext_function");
                String param = data.getStringExtra("ext_param");

                if (!TextUtils.isEmpty(function) && !TextUtils.isEmpty(param)) {
                    String callBcak = function + param;
                    mJsInterface.runJsFunction(mWebView.mWebView, callBcak, null);
                }
            }
        } else if (requestCode == JsInterface.REQUEST_CHOOSE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                setLocationText();
                mWebView.reload();
            } else {
                if (mLocateConfirmDialog != null && !mLocateConfirmDialog.isShowing()) {
                    mLocateConfirmDialog.show();
                }
            }
        }

        // Runs for every result, including unrelated request codes, so the page always hears that
        // it is displayed again.
        callPageDisplay();
    }

    /**
     * Compares the clicked id with ids resolved through ThemeUtil on each click; the
     * title_location branch does nothing.
     */
    @Override
    public void onClick(View v) {
        Integer id = v.getId();
        if (id.equals(
                ThemeUtil.getRemoteId(v.getContext(), "title_back", "id", R.id.title_back))) {
            getActivity().onBackPressed();
        } else if (id.equals(
                ThemeUtil.getRemoteId(v.getContext(), "title_right", "id", R.id.title_right))) {
            if (!TextUtils.isEmpty(mRightFunc)) {
                mJsInterface.runJsFunction(mWebView.mWebView, mRightFunc, null);
            }
        } else if (id.equals(ThemeUtil.getRemoteId(v.getContext(), "title_location", "id", R.id.title_location))) {
        } else if (id.equals(
                ThemeUtil.getRemoteId(v.getContext(), "title_left", "id", R.id.title_left))) {
            if (!TextUtils.isEmpty(mLeftFunc)) {
                mJsInterface.runJsFunction(mWebView.mWebView, mLeftFunc, null);
            }
        } else if (id.equals(
                ThemeUtil.getRemoteId(v.getContext(), "title_scan", "id", R.id.title_scan))) {
            // The scan flow is started through the bridge with the localized scan title.
            mJsInterface.getScanCode(mTitleView.getResources().getString(R.string.qr_scan_title));
        }
    }

    @Override
    public JsInterface getJsInterface() {
        return mJsInterface;
    }

    /**
     * Drops a queued sound-end message so it cannot run against a destroyed view, then stops
     * loading and destroys the banner. Any exception here is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mHandler.hasMessages(MSG_HANDLE_SHAKE_CALL_BACK)) {
                mHandler.removeMessages(MSG_HANDLE_SHAKE_CALL_BACK);
            }
            mWebView.mWebView.stopLoading();
            if (mAdView != null) {
                mAdView.destroy();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shake listening stops with onPause and is reconsidered in onResume, so the sensor is
        // never held while paused.
        unRegistShakeListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        registShakeListenerIfNeed();
    }

    /**
     * When the fragment becomes visible, for example in a pager, the page is told it is displayed
     * and the title location is refreshed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            callPageDisplay();
            setLocationText();
        }
    }

    /**
     * Calls _phone_pageDisplay with the passport placed inside double quotes without escaping.
     */
    private void callPageDisplay() {
        if (mWebView != null && mWebView.mWebView != null && mJsInterface != null) {
            String passport = ConnectionUtil.getInstance().getPassport(mWebView.getContext());
            mJsInterface.runJsFunction(mWebView.mWebView, "_phone_pageDisplay(\"" + passport + "\")", null);
        }
    }

    /**
     * Acts only while the index page is shown. During a load the parameters are kept for
     * onPageFinished. Otherwise they are passed to _phone_pushJump, with quotes added unless the
     * value is already wrapped in matching quotes: abc becomes _phone_pushJump("abc"), 'abc' stays
     * as _phone_pushJump('abc'). If the web view is missing they are stored; if another page is
     * shown they are neither run nor stored.
     */
    public void handlePushJump(String notifyParams) {
        if (mWebView != null && mWebView.mWebView != null) {
            String currUrl = mWebView.mWebView.getUrl();
            if (currUrl != null
                    && currUrl.startsWith(ConnectionUtil.htmlUrl(mTitleView.getContext(), "/yao/index.php"))) {
                if (mLoadingUrl) {
                    mNotifyParams = notifyParams;
                } else {
                    mNotifyParams = null;
                    if (notifyParams.startsWith("\"") && notifyParams.endsWith("\"") ||
                            notifyParams.startsWith("'") && notifyParams.endsWith("'")) {
                        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_pushJump(" + notifyParams + ")", null);
                    } else {
                        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_pushJump(" + "\"" + notifyParams + "\")",
                                null);
                    }
                }
            }
        } else {
            mNotifyParams = notifyParams;
        }
    }

    /**
     * Registers only if not registered, resumed, a shake callback is pending, and no sound-end
     * message is queued. A request arriving during the 3000 ms delay is therefore skipped until
     * the next onResume or request.
     */
    private void registShakeListenerIfNeed() {
        if (!mIsSensorRegisted && isResumed() && !TextUtils.isEmpty(mShakeListenCallBack)
                && !mHandler.hasMessages(MSG_HANDLE_SHAKE_CALL_BACK)) {
            if (mSensorManager == null) {
                mSensorManager = (SensorManager) mWebView.getContext().getSystemService(Context.SENSOR_SERVICE);
            }
            // SENSOR_DELAY_NORMAL sets the delivery rate; onSensorChanged also ignores events less
            // than 100 ms apart.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            mIsSensorRegisted = true;
        }
    }

    /**
     * Clears the baseline and the count so the next session starts from scratch; the registered
     * flag is cleared only if unregistering succeeds.
     */
    private void unRegistShakeListener() {
        mShakeStartValues = null;
        mShakeTimes = 0;
        if (mSensorManager != null) {
            try {
                mSensorManager.unregisterListener(this);
                mIsSensorRegisted = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overwrites any earlier callbacks; isPlaySound "1" turns on the shaking sound.
     */
    @Override
    public void onRequestListenShake(String shakeFunc, String soundEndFunc, String isPlaySound) {
        mShakeListenCallBack = shakeFunc;
        mShakeSoundEndCallBack = soundEndFunc;
        mPlaySound = isPlaySound;
        registShakeListenerIfNeed();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Compares each sample taken more than 100 ms after the last comparison with the previous
     * sample. Because the deltas are summed with their signs, opposite motions can cancel: +2 on x
     * and -2 on y give 0. Four fast samples in a row are needed, so with the 100 ms gate a shake
     * takes at least about 400 ms of samples.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - mLastSensorUpdate;
            if (timeInterval > 100) { // 每次判断过的毫秒
                if (mShakeStartValues != null) {
                    mLastSensorUpdate = currentTime;

                    float x = values[0];
                    float y = values[1];
                    float z = values[2];

                    float originX = mShakeStartValues[0];
                    float originY = mShakeStartValues[1];
                    float originZ = mShakeStartValues[2];

                    float shakeThreshold = 200;// 摇晃检测阈值，决定了对摇晃的敏感程度，越小越敏感
                    float deltaX = x - originX;
                    float deltaY = y - originY;
                    float deltaZ = z - originZ;

                    // Scales the summed change to per-10-second units: a sum of 3 over 120 ms
                    // gives 3 / 120 * 10000 = 250, above 200, so it counts.
                    float shakeSpeed = (Math.abs(deltaX + deltaY + deltaZ) / timeInterval) * 10000;
                    if (shakeSpeed > shakeThreshold) {// 检测到摇一摇
                        mShakeTimes++;
                    } else {
                        mShakeTimes = 0;
                    }
                    // Fires on the fourth consecutive fast sample; a single slow sample earlier
                    // resets the count to 0.
                    if (mShakeTimes >= 4) {
                        // Unregistering first stops further events from firing a second time while
                        // the callbacks run.
                        unRegistShakeListener();

                        // If the fragment is detached, the callback is kept and the listener stays
                        // off until the next onResume registers it again.
                        if (!mHandler.hasMessages(MSG_HANDLE_SHAKE_CALL_BACK) && isAdded()) {
                            mJsInterface.runJsFunction(mWebView.mWebView, mShakeListenCallBack + "()", null);
                            mShakeListenCallBack = null;

                            if ("1".equals(mPlaySound)) {
                                mJsInterface.playSound("shaking");
                            }
                            // The queued message runs the sound-end callback after 3000 ms and
                            // also blocks re-registration until then.
                            mHandler.sendEmptyMessageDelayed(MSG_HANDLE_SHAKE_CALL_BACK, HANDLE_SHAKE_DELAY);
                        }
                    }
                }

                // 记录现在的数值
                mShakeStartValues = values.clone();
            }
        }
    }

    @Override
    public void onTitleSeted(String title) {
        if (mTitleView != null) {
            mTitleView.setTitle(title);
        }
    }

    /**
     * Intent extras with a non-empty ext_url go to fillContent, which itself skips a URL already
     * shown. Otherwise any location dialog is closed and the current page reloads.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle b = intent.getExtras();
            if (!TextUtils.isEmpty(b.getString("ext_url"))) {
                fillContent(b);
                return;
            }
        }

        if (mWebView != null) {
            if (mLocateConfirmDialog != null && mLocateConfirmDialog.isShowing()) {
                mLocateConfirmDialog.dismiss();
            }

            mWebView.reload();
        }
    }

    @Override
    public void onPageStarted(String url) {
        // Marks a load in progress, which makes handlePushJump defer its work.
        mLoadingUrl = true;
    }

    /**
     * Once the page is loaded and the fragment is attached, it asks the page for title buttons and
     * ad placements. On the index page it replays a deferred push, then clears the title location
     * if login state is "0". Otherwise it shows the locating text and asks _phone_getArea for a
     * county id. An empty or unknown id clears the stored address, fetches recommended areas and
     * starts device location. A known id is stored and shown.
     */
    @Override
    public void onPageFinished(String url) {
        mLoadingUrl = false;
        if (isAdded()) {
            tryUpdateLeftRightButton();
            initAdIfNeed();

            if (url != null && url.startsWith(ConnectionUtil.htmlUrl(mTitleView.getContext(), "/yao/index.php"))) {
                // 推送跳转处理
                if (!TextUtils.isEmpty(mNotifyParams)) {
                    handlePushJump(mNotifyParams);
                }

                // 更新地区
                if ("0".equals(mJsInterface.getLoginState())) {
                    mTitleView.setTitleLocation("");
                } else {
                    mTitleView.setTitleLocation(getString(
                            ThemeUtil.getRemoteId(mWebView.getContext(), "locating", "string", R.string.locating)));
                    mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getArea()", new JsInterface.OnJsLoadEndListener() {
                        @Override
                        public void onLoadEnd(String function, String jsonStr) {
                            Address address = null;
                            if (!TextUtils.isEmpty(jsonStr)) {
                                address = AreaUtil.getInstance(mWebView.getContext()).mDBOptions2.getAddressById(
                                        "county", jsonStr);
                            }

                            if (TextUtils.isEmpty(jsonStr) || address == null) {
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR", "");
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR_ID", "");
                                // 未经设置，记录推荐县市
                                mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getRecArea()", new JsInterface.OnJsLoadEndListener() {
                                    @Override
                                    public void onLoadEnd(String function, String jsonStr) {
                                        mRecAreas = jsonStr;
                                    }
                                });
                                App.getInstance().addOnLocationGetListener(mOnLocationGetListener);
                                App.getInstance().startBDLoc();
                            } else {
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR", address.name);
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR_ID", address.id);
                                mTitleView.setTitleLocation(address.name);
                            }
                        }
                    });
                }
            } else {
                mTitleView.setTitleLocation("");
            }
        }
    }

    /**
     * Runs three page queries. A button reply has the form "text,func" and is split with limit -1,
     * so "Back," gives text Back and an empty function that onClick ignores; a reply without a
     * comma is all text. Only the first two fields are used. The scan button is shown only for the
     * reply "1".
     */
    private void tryUpdateLeftRightButton() {
        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getLeftButton()", new JsInterface.OnJsLoadEndListener() {
            @Override
            public void onLoadEnd(String function, String jsonStr) {
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.contains(",")) {
                    String[] params = jsonStr.split(",", -1);
                    onLeftButtonSeted(params[0], params[1]);
                } else {
                    onLeftButtonSeted(jsonStr, "");
                }
            }
        });

        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getRightButton()", new JsInterface.OnJsLoadEndListener() {
            @Override
            public void onLoadEnd(String function, String jsonStr) {
                if (!TextUtils.isEmpty(jsonStr) && jsonStr.contains(",")) {
                    String[] params = jsonStr.split(",", -1);
                    onRightButtonSeted(params[0], params[1]);
                } else {
                    onRightButtonSeted(jsonStr, "");
                }
            }
        });

        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getScanButton()", new JsInterface.OnJsLoadEndListener() {

            @Override
            public void onLoadEnd(String function, String jsonStr) {
                if ("1".equals(jsonStr)) {
                    mTitleView.setTitleScanText(mTitleView.getContext().getString(R.string.qr_scan_title));
                    mTitleView.setTitleScanOnClickListener(WebFragment.this);
                } else {
                    mTitleView.setTitleScanText("");
                }
            }
        });
    }

    /**
     * The reply has the form "banner,interstitial". split without a limit drops trailing empty
     * fields, so "123," gives one element and creates nothing, while ",456" creates only the
     * interstitial.
     */
    private void initAdIfNeed() {
        mJsInterface.runJsFunction(mWebView.mWebView, "_phone_getAdState()", new JsInterface.OnJsLoadEndListener() {
            @Override
            public void onLoadEnd(String function, String jsonStr) {
                // ad_state : {adposition},{itadposition}
                if (jsonStr.contains(",")) {
                    String[] params = jsonStr.split(",");
                    if (params != null && params.length >= 2) {
                        if (!TextUtils.isEmpty(params[0])) {
                            addAdView(params[0]);
                        }
                        if (!TextUtils.isEmpty(params[1])) {
                            initIntersitialAd(params[1]);
                        }
                    }
                }
            }
        });
    }

    /**
     * At most one location dialog is referenced; it is closed when new content loads or a new
     * location arrives, and re-shown when the area picker is cancelled.
     */
    private CtDialog mLocateConfirmDialog;

    /**
     * True from onPageStarted to onPageFinished.
     */
    private boolean mLoadingUrl = false;

    /**
     * Recommended areas from _phone_getRecArea, passed to AddressActivity as ext_rec_areas.
     */
    private String mRecAreas = "";

    /**
     * Receives a place name from App's location service and looks it up as a county; if none is
     * found, the default city name is looked up instead. The method returns early if the web view
     * is no longer attached to a window. An empty location shows an error dialog whose OK opens
     * the area picker. Otherwise a confirm dialog names the area: OK sets it, change opens the
     * picker.
     */
    private App.OnLocationGetListener mOnLocationGetListener = new App.OnLocationGetListener() {

        @Override
        public void onGet(String location) {
            Address addrCity = null;
            Address recAddr = null;
            if (!TextUtils.isEmpty(location)) {
                addrCity = AreaUtil.getInstance(mWebView.getContext()).mDBOptions2.getAddressByName(location,
                        "county");

                recAddr = addrCity;
                if (addrCity == null) {
                    location = mWebView.getContext().getResources().getString(ThemeUtil.getRemoteId(
                            mWebView.getContext(), "default_city_name", "string", R.string.default_city_name));
                    addrCity = AreaUtil.getInstance(mWebView.getContext()).mDBOptions2.getAddressByName(location,
                            "county");
                }
                if (mWebView.getWindowToken() == null) {
                    return;
                }
            }

            if (addrCity == null && recAddr != null) {
                addrCity = recAddr;
            }

            if (mLocateConfirmDialog != null && mLocateConfirmDialog.isShowing()) {
                mLocateConfirmDialog.dismiss();
            }
            if (TextUtils.isEmpty(location)) {
                mLocateConfirmDialog = new CtDialog.Builder(mWebView.getContext()).setMessage(
                        mWebView.getContext().getString(R.string.locate_err)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent();
                        it.setClass(mTitleView.getContext(), AddressActivity.class);
                        it.putExtra("ext_rec_areas", mRecAreas);
                        // Started from the fragment so the result comes back to onActivityResult
                        // with REQUEST_CHOOSE_LOCATION.
                        WebFragment.this.startActivityForResult(it, JsInterface.REQUEST_CHOOSE_LOCATION);
                    }
                }).create();
            } else {
                final Address addr = addrCity;
                mLocateConfirmDialog = new CtDialog.Builder(mWebView.getContext()).setMessage(
                        mWebView.getContext().getString(R.string.locate_confirm, addrCity.name)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trySetArea(addr);
                    }
                }).setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent it = new Intent();
                        it.setClass(mTitleView.getContext(), AddressActivity.class);
                        it.putExtra("ext_rec_areas", mRecAreas);
                        WebFragment.this.startActivityForResult(it, JsInterface.REQUEST_CHOOSE_LOCATION);
                    }
                }).create();
            }

            // Not cancelable, so the user must pick one of the buttons.
            mLocateConfirmDialog.setCancelable(false);
            mLocateConfirmDialog.show();
        }
    };

    /**
     * Stops device location, then, unless login state is "0", sends the area id with the passport.
     * Only a successful server reply stores C_ADDR and C_ADDR_ID, shows the name and refreshes the
     * start logo; any other reply clears the title location and shows the server's tip.
     */
    private void trySetArea(final Address addr) {
        App.getInstance().stopBDLoc();
        if (!"0".equals(mJsInterface.getLoginState())) {
            String passport = ConnectionUtil.getInstance().getPassport(mTitleView.getContext());
            ConnectionManager.getInstance().setAreaId(mWebView.getContext(), passport, addr.id,
                    new ConnectionUtil.OnDataLoadEndListener() {

                        @Override
                        public void OnLoadEnd(String resultJson) {
                            BaseBean resultBean = App.getInstance().getBeanFromJson(resultJson, BaseBean.class);
                            if (resultBean != null && resultBean.isResultSuccess()) {
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR", addr.name);
                                SPUtil.getInstant(mWebView.getContext()).save("C_ADDR_ID", addr.id);
                                mTitleView.setTitleLocation(addr.name);
                                App.getInstance().getStartLogo();
                            } else {
                                mTitleView.setTitleLocation("");
                                DialogUtil.getInstant(mWebView.getContext()).showMsg(
                                        ConnectionUtil.getInstance().getShowTip(mWebView.getContext(), resultBean));
                            }
                        }
                    });
        } else {
            mTitleView.setTitleLocation("");
        }
    }

    /**
     * Shows the stored area name only on the index page, and a blank one when login state is "0".
     */
    private void setLocationText() {
        if (mWebView != null && mWebView.mWebView != null && mWebView.mWebView.getUrl() != null
                && mWebView.mWebView.getUrl().startsWith(
                ConnectionUtil.htmlUrl(mTitleView.getContext(), "/yao/index.php"))) {
            if ("0".equals(mJsInterface.getLoginState())) {
                mTitleView.setTitleLocation("");
            } else {
                mTitleView.setTitleLocation(
                        SPUtil.getInstant(mWebView.getContext()).get("C_ADDR", "").toString());
            }
        }
    }


    @Override
    public void onLeftButtonSeted(String title, String function) {
        mLeftText = title;
        mLeftFunc = function;

        mTitleView.setTitleLeftText(mLeftText);
        mTitleView.setTitleLeftOnClickListener(this);
    }

    @Override
    public void onRightButtonSeted(String title, String function) {
        mRightText = title;
        mRightFunc = function;

        mTitleView.setTitleRightText(mRightText);
        mTitleView.setTitleRightOnClickListener(this);
    }

    @Override
    public void onScanButtonSeted(String show) {
        if ("1".equals(show)) {
            mTitleView.setTitleScanText(mTitleView.getContext().getString(R.string.qr_scan_title));
            mTitleView.setTitleScanOnClickListener(this);
        } else {
            mTitleView.setTitleScanText("");
        }
    }

    /**
     * Adds one bottom-aligned banner only while the container is empty; an empty placement id
     * falls back to the default resource id.
     */
    private void addAdView(String adPlaceId) {
        if (isAdded() && mAdRoot != null && mAdRoot.getChildCount() <= 0) {
            if (TextUtils.isEmpty(adPlaceId)) {
                adPlaceId = mAdRoot.getResources().getString(R.string.bd_ad_default_placeid);
            }
            this.mAdView = new AdView(mAdRoot.getContext(), adPlaceId);

            RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mAdRoot.addView(mAdView, adViewParams);
        }
    }

    /**
     * Creates the interstitial only once, and reloads it after each dismissal so the next request
     * can show a ready ad.
     */
    private void initIntersitialAd(String adPlaceId) {
        if (mInterstitialAd == null && isAdded()) {
            if (TextUtils.isEmpty(adPlaceId)) {
                adPlaceId = mAdRoot.getResources().getString(R.string.bd_it_ad_default_placeid);
            }
            mInterstitialAd = new InterstitialAd(mAdRoot.getContext(), adPlaceId);
            mInterstitialAd.setListener(new InterstitialAdListener() {
                @Override
                public void onAdClick(InterstitialAd interstitialAd) {
                }

                @Override
                public void onAdDismissed() {
                    mInterstitialAd.loadAd();
                }

                @Override
                public void onAdFailed(String reason) {
                }

                @Override
                public void onAdPresent() {
                }

                @Override
                public void onAdReady() {
                }

            });

            mInterstitialAd.loadAd();
        }
    }

    /**
     * Shows the ad if it is loaded; otherwise it starts a load, so a later call can show it.
     */
    private void showIntersitialAd() {
        if (mInterstitialAd != null && isAdded() && getActivity() != null) {
            if (mInterstitialAd.isAdReady()) {
                mInterstitialAd.showAd(getActivity());
            } else {
                mInterstitialAd.loadAd();
            }
        }
    }

    @Override
    public void onItAdShown() {
        showIntersitialAd();
    }

    @Override
    public LoadWebView getLoadWebView() {
        return mWebView;
    }

}
