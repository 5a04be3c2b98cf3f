// Stand-in for the ads SDK's mediation response (the SDK is not served in the version the app
// calls); AdapterConfig only names the type.
package com.google.android.gms.internal.ads;

public final class MediationResponse {
}
