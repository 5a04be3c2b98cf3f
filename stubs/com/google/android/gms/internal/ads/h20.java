// Stand-in for the ads SDK's log (the SDK is not served in the version the app calls).
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class h20 {

    public static final String TAG = "Ads";

    public static void b(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void h(String message, Throwable e) {
        Log.w(TAG, message, e);
    }
}
