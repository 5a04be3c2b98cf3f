// Stand-in for the ads SDK's full-screen content callback (the SDK is not served in the version the
// app calls): onAdDismissedFullScreenContent() when a full-screen ad is dismissed,
// onAdFailedToShowFullScreenContent() when it fails to show.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    /**
     * Takes no AdError, unlike the SDK's.
     */
    public void onAdFailedToShowFullScreenContent() {
    }
}
