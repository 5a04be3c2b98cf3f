// Stand-in for the ads SDK's interstitial load callback (the SDK is not served in the version the
// app calls): onAdFailedToLoad(error) when a load fails, onAdLoaded(ad) with the loaded ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
