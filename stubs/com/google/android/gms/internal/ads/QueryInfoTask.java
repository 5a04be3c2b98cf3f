// Stand-in for the ads SDK's query-info task (the SDK is not served in the version the app calls):
// it makes the signals for an ad query of a format and ad unit and hands them to the listener.
// Example: BANNER with no ad unit gives "format=BANNER;adUnit=null".
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public final class QueryInfoTask {

    public final Context context;
    public final AdFormat format;
    public final Object request;
    public final String adUnitId;

    public QueryInfoTask(Context context, AdFormat format, Object request, String adUnitId) {
        this.context = context;
        this.format = format;
        this.request = request;
        this.adUnitId = adUnitId;
    }

    public void generate(QueryInfoGenerationCallback listener) {
        listener.onSuccess("format=" + format + ";adUnit=" + adUnitId);
    }
}
