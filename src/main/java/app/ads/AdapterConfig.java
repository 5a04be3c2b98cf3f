/*
 * Holds a numeric kind plus an untyped source, listener and adapter class name. The typed
 * constructor fixes the kind at 1 and uses the AdMob adapter class name when none is given.
 * getRequest and getResponse cast source back, so they only work when source is a
 * MediationRequest.
 */
package app.ads;

import com.google.android.gms.internal.ads.MediationListener;
import com.google.android.gms.internal.ads.MediationRequest;
import com.google.android.gms.internal.ads.MediationResponse;

public final class AdapterConfig {
    public final Object listener;
    public final Object source;
    public final Object adapterClassName;
    public final int kind;

    public AdapterConfig(int kind, Object source, Object listener, Object adapterClassName) {
        this.kind = kind;
        this.source = source;
        this.listener = listener;
        this.adapterClassName = adapterClassName;
    }

    public AdapterConfig(MediationRequest source, MediationListener listener, String adapterClassName) {
        this(1,
                source,
                listener,
                adapterClassName == null
                        ? "com.google.ads.mediation.admob.AdMobAdapter"
                        : adapterClassName);
    }

    public final MediationResponse getResponse() {
        // Reaches through the request's listener to its response field, so source must be a
        // MediationRequest whose listener is set.
        return (MediationResponse) ((MediationRequest) this.source).listener.response;
    }

    public final MediationRequest getRequest() {
        return (MediationRequest) this.source;
    }
}
