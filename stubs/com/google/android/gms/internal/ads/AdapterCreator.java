// Stand-in for the ads SDK's mediation adapter creator (the SDK is not served in the version the
// app calls); the app mediates no other network, so it creates nothing.
package com.google.android.gms.internal.ads;

public final class AdapterCreator {
}
