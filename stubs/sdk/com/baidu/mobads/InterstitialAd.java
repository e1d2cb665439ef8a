// Stand-in for the Baidu ad SDK (com.baidu.mobads): not served by any registry.
// An interstitial that never gets an ad: each load fails, nothing is ever ready to show.
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;

public class InterstitialAd {
    private final String mPlaceId;
    private InterstitialAdListener mListener;

    public InterstitialAd(Context context, String placeId) {
        mPlaceId = placeId;
    }

    public void setListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    /**
     * onAdFailed runs before loadAd returns, whereas the SDK reports the outcome later, after its
     * network request, so the listener must be set first.
     */
    public void loadAd() {
        if (mListener != null) {
            mListener.onAdFailed("no ad for place " + mPlaceId);
        }
    }

    public boolean isAdReady() {
        return false;
    }

    public void showAd(Activity activity) {
    }
}
