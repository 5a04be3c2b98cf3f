// Stand-in for the ads SDK's banner view (the SDK is not served in the version the app calls).
// It shows no ad: a load succeeds at once (the listener hears e(), "loaded", on the main thread)
// and the view takes the height of its ad size, so the layout around it behaves as with a banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import m6.c_2;
import m6.e_2;
import m6.f_2;

public final class AdView extends FrameLayout {

    public f_2 adSize;
    public String adUnitId;
    public c_2 adListener;
    public boolean paused;
    public boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /** A 360 x 56 dp size on a 3.0 density screen gives a banner 168 px high. */
    public void setAdSize(f_2 adSize) {
        this.adSize = adSize;
        setMinimumHeight(Math.round(adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(c_2 adListener) {
        this.adListener = adListener;
    }

    /** Load: the listener hears of it on the main thread, unless the view is destroyed first. */
    public void b(e_2 request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null)
                    adListener.e();
            }
        });
    }

    /** Destroy. */
    public void a() {
        destroyed = true;
    }

    /** Pause. */
    public void c() {
        paused = true;
    }

    /** Resume. */
    public void d() {
        paused = false;
    }
}
