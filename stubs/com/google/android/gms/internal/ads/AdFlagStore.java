// Stand-in for the ads SDK's flag store (the SDK is not served in the version the app calls):
// instance.flags.get(flag) reads a flag's value; with no server to send values, each flag keeps
// its default.
package com.google.android.gms.internal.ads;

import java.util.HashMap;
import java.util.Map;

public final class AdFlagStore {

    public static final AdFlagStore instance = new AdFlagStore();

    public final Flags flags = new Flags();

    public static final class Flags {
        public final Map<String, Boolean> values = new HashMap<>();

        public boolean get(String flag) {
            Boolean value = values.get(flag);
            return value != null && value;
        }
    }
}
