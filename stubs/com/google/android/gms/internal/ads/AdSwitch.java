// Stand-in for the ads SDK's switches (the SDK is not served in the version the app calls): two let
// initialization run on a background executor, one lets banner queries; all off by default.
package com.google.android.gms.internal.ads;

public final class AdSwitch {

    public static final AdSwitch INIT_ON_SERIAL_EXECUTOR = new AdSwitch(false);
    public static final AdSwitch INIT_ON_POOLED_EXECUTOR = new AdSwitch(false);
    public static final AdSwitch QUERY_ON_POOLED_EXECUTOR = new AdSwitch(false);

    public final boolean value;

    public AdSwitch(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
