// Stand-in for the ads SDK's switches (the SDK is not served in the version the app calls): a and
// b let initialization run on a background executor, j lets banner queries; all off by default.
package com.google.android.gms.internal.ads;

public final class jl {

    public static final jl a = new jl(false);
    public static final jl b = new jl(false);
    public static final jl j = new jl(false);

    public final boolean value;

    public jl(boolean value) {
        this.value = value;
    }

    public Object d() {
        return value;
    }
}
