// Stand-in for the ads SDK's mediation listener (the SDK is not served in the version the app
// calls): response is the last response it received.
package com.google.android.gms.internal.ads;

public final class MediationListener {

    public Object response;
}
