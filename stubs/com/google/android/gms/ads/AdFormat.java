// Stand-in for the ads SDK's ad format (the SDK is not served in the version the app calls).
package com.google.android.gms.ads;

public enum AdFormat {
    /**
     * Only BANNER here; the SDK's enum has further formats.
     */
    BANNER
}
