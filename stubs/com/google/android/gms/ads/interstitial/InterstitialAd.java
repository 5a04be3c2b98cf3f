// Stand-in for the ads SDK's interstitial ad (the SDK is not served in the version the app calls).
// It shows no ad: load(...) loads one at once, and show(activity) closes it at once, so its
// full-screen callback hears onAdDismissedFullScreenContent() on the main thread; an ad already
// shown reports onAdFailedToShowFullScreenContent() instead, as one ad can be shown only once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public final class InterstitialAd {

    public final String adUnitId;
    public FullScreenContentCallback fullScreenContentCallback;
    public boolean shown;

    public InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The callback gets the ad with onAdLoaded(ad) on the main thread. */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Always succeeds without fetching, ignoring context and request, where the SDK
                // may call onAdFailedToLoad.
                callback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    /** Null drops the callback. */
    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        final boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback == null)
                    return;
                // No ad is displayed, and dismissal follows at once, where the SDK waits for the
                // user to close the ad.
                if (again)
                    fullScreenContentCallback.onAdFailedToShowFullScreenContent();
                else
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}
