// Stand-in for the ads SDK's query-info task (the SDK is not served in the version the app calls):
// it makes the signals for an ad query of a format and ad unit and hands them to the listener.
// Example: BANNER with no ad unit gives "format=BANNER;adUnit=null".
package com.google.android.gms.internal.ads;

import android.content.Context;

import androidx.activity.result.c_2;

import m6.b_2;

public final class ww {

    public final Context context;
    public final b_2 format;
    public final Object request;
    public final String adUnitId;

    public ww(Context context, b_2 format, Object request, String adUnitId) {
        this.context = context;
        this.format = format;
        this.request = request;
        this.adUnitId = adUnitId;
    }

    public void a(c_2 listener) {
        listener.onQueryInfo("format=" + format + ";adUnit=" + adUnitId);
    }
}
