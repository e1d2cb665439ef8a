// Stand-in for the Baidu ad SDK (com.baidu.mobads): not served by any registry.
// Callbacks of an InterstitialAd.
package com.baidu.mobads;

public interface InterstitialAdListener {
    void onAdClick(InterstitialAd interstitialAd);

    void onAdDismissed();

    void onAdFailed(String reason);

    void onAdPresent();

    void onAdReady();
}
