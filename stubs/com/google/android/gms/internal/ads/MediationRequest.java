// Stand-in for the ads SDK's mediation request (the SDK is not served in the version the app
// calls): listener is the listener that receives its response.
package com.google.android.gms.internal.ads;

public final class MediationRequest {

    public MediationListener listener;
}
