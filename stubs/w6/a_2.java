// Stand-in for the ads SDK's interstitial ad (the SDK is not served in the version the app calls).
// It shows no ad: b(...) loads one at once, and e(activity) closes it at once, so its full-screen
// callback hears p() ("dismissed") on the main thread; an ad already shown reports r() ("failed to
// show") instead, as one ad can be shown only once.
package w6;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.c_2;

import i2.d0;
import m6.e_2;

public final class a_2 {

    public final String adUnitId;
    public c_2 fullScreenContentCallback;
    public boolean shown;

    public a_2(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Load: the callback gets the ad with s(ad) on the main thread. */
    public static void b(Context context, final String adUnitId, e_2 request, final d0 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.s(new a_2(adUnitId));
            }
        });
    }

    /** Sets the full-screen callback; null drops it. */
    public void c(c_2 callback) {
        fullScreenContentCallback = callback;
    }

    /** Show. */
    public void e(Activity activity) {
        final boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback == null)
                    return;
                if (again)
                    fullScreenContentCallback.r();
                else
                    fullScreenContentCallback.p();
            }
        });
    }
}
