package app.ads;

import com.google.android.gms.internal.ads.ec1;
import com.google.android.gms.internal.ads.gc1;
import com.google.android.gms.internal.ads.mc1;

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

    public AdapterConfig(mc1 source, ec1 listener, String adapterClassName) {
        this(1,
                source,
                listener,
                adapterClassName == null
                        ? "com.google.ads.mediation.admob.AdMobAdapter"
                        : adapterClassName);
    }

    public final gc1 getResponse() {
        return (gc1) ((mc1) this.source).b.q;
    }

    public final mc1 getRequest() {
        int k = this.kind;
        Object s = this.source;
        return k != 0 ? (mc1) s : (mc1) s;
    }
}
