// Stand-in for the Baidu location SDK (com.baidu.location): not served by any registry.
// While started, every scanSpan ms (once when scanSpan < 1000) it reads the device's last known
// network location (LocationManager) and reverse-geocodes it (Geocoder) into a BDLocation of
// TypeNetWorkLocation for the registered listeners. No location: no callback. The work runs on a
// main-thread Handler, so listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final String TAG = "LocationClient";

    private final Context mContext;
    private final Geocoder mGeocoder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted = false;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            if (mOption.mScanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            }
            locate();
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mGeocoder = new Geocoder(mContext);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    /** Starts scanning; the first request runs on the next turn of the main looper. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandler.post(mScan);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mScan);
    }

    private void locate() {
        Location location = null;
        try {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            location = lm == null ? null : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (RuntimeException e) {
            // no permission or no network provider
            Log.d(TAG, "no network location: " + e);
        }
        // When no location is found the listeners get no call at all, unlike the Baidu SDK, which
        // still calls onReceiveLocation with a BDLocation whose locType is an error code.
        if (location == null) {
            return;
        }
        Address address = null;
        if (mOption.mIsNeedAddress) {
            try {
                // The reverse-geocode is a blocking Geocoder call made here on the main thread,
                // whereas the Baidu SDK does its lookups in its own background service.
                List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    address = list.get(0);
                }
            } catch (Exception e) {
                Log.d(TAG, "geocoder failed: " + e);
            }
        }
        BDLocation result = new BDLocation(BDLocation.TypeNetWorkLocation, location, address);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
            listener.onReceiveLocation(result);
        }
    }
}
