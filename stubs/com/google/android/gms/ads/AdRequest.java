// Stand-in for the ads SDK's ad request and its builder (the SDK is not served in the version the
// app calls). The app sets nothing on the builder; builder is what the request was built from.
package com.google.android.gms.ads;

public final class AdRequest {

    public final Builder builder;

    public AdRequest(Builder builder) {
        this.builder = builder;
    }

    /**
     * No build() or setters, unlike the SDK's builder.
     */
    public static final class Builder {
    }
}
