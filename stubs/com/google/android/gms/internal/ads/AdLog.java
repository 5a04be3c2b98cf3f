// Stand-in for the ads SDK's log (the SDK is not served in the version the app calls).
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class AdLog {

    public static final String TAG = "Ads";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void warn(String message, Throwable e) {
        Log.w(TAG, message, e);
    }
}
