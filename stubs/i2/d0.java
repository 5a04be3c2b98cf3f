// Stand-in for the ads SDK's interstitial load callback (the SDK is not served in the version the
// app calls): q(error) when a load fails, s(ad) with the loaded ad.
package i2;

import m6.h_2;

public abstract class d0 {

    public void q(h_2 loadAdError) {
    }

    public void s(Object ad) {
    }
}
