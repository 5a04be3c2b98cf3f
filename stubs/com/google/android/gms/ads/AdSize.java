// Stand-in for the ads SDK's ad size (the SDK is not served in the version the app calls): a width
// and a height in dp; INVALID is the invalid size, inlineAdaptive marks an inline adaptive size.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * None of the SDK's fixed sizes, such as BANNER, exist here.
     */
    public static final AdSize INVALID = new AdSize(0, 0);

    public final int width;
    public final int height;
    public boolean inlineAdaptive;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
