// Stand-in for the ads SDK's banner listener (the SDK is not served in the version the app calls):
// onAdFailedToLoad(error) when a load fails, onAdLoaded() when an ad is loaded.
package com.google.android.gms.ads;

/**
 * The SDK's listener also has click, close, impression and open callbacks.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
