/*
 * Handles the end of a full-screen ad. When the ad is closed or fails to show, it clears
 * MainActivity's interstitialAd through the owner and calls loadInterstitialAd. This clearing and
 * reloading is the same in both cases, so another interstitial is requested each time.
 */
package com.belvadex.newsplus.activities;

import com.google.android.gms.ads.FullScreenContentCallback;

import app.ui.Logger;

/**
 * Сбрасывает текущее полноэкранное объявление и загружает новое, когда оно закрыто или не показано.
 */
public final class FullScreenAdCallback extends FullScreenContentCallback {

    public final MainActivity.AdOwner owner;

    public FullScreenAdCallback(MainActivity.AdOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdDismissedFullScreenContent() {
        Logger.debug(MainActivity.LOG_TAG, "Ad dismissed fullscreen content.");
        // The old ad is dropped before a new one is requested, so the activity never keeps an ad
        // that has already been shown.
        owner.getMainActivity().interstitialAd = null;
        owner.getMainActivity().loadInterstitialAd();
    }

    @Override
    public final void onAdFailedToShowFullScreenContent() {
        Logger.warn(MainActivity.LOG_TAG, "Ad failed to show fullscreen content.");
        owner.getMainActivity().interstitialAd = null;
        owner.getMainActivity().loadInterstitialAd();
    }
}
