// Stand-in for the ads SDK's flag names (the SDK is not served in the version the app calls):
// w9 asks for initialization, x9 for banner queries, on a background thread.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class ak {

    public static final String w9 = "init_on_background_thread";
    public static final String x9 = "query_on_background_thread";

    /** Loads the flags; the stand-in has no server to load them from, so each keeps its default. */
    public static void a(Context context) {
    }
}
