// Stand-in for the ads SDK's flag names (the SDK is not served in the version the app calls):
// one asks for initialization, the other for banner queries, on a background thread.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class AdFlags {

    public static final String INIT_ON_BACKGROUND_THREAD = "init_on_background_thread";
    public static final String QUERY_ON_BACKGROUND_THREAD = "query_on_background_thread";

    /** Loads the flags; the stand-in has no server to load them from, so each keeps its default. */
    public static void load(Context context) {
    }
}
