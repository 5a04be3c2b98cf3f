// Stand-in for the ads SDK's banner view (the SDK is not served in the version the app calls).
// It shows no ad: a load succeeds at once (the listener hears onAdLoaded() on the main thread)
// and the view takes the height of its ad size, so the layout around it behaves as with a banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdSize adSize;
    public String adUnitId;
    public AdListener adListener;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /** A 360 x 56 dp size on a 3.0 density screen gives a banner 168 px high. */
    public void setAdSize(AdSize adSize) {
        // Setting it twice is allowed here; the SDK throws.
        this.adSize = adSize;
        setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The listener hears of the load on the main thread, unless the view is destroyed first. */
    public void loadAd(AdRequest request) {
        // No check that size and unit id are set; the SDK throws if either is missing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null)
                    adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
