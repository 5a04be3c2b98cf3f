// Stand-in for the ads SDK's query-info callback (the SDK is not served in the version the app
// calls): onSuccess(queryInfo) with the signals a banner query made.
package com.google.android.gms.ads.query;

public class QueryInfoGenerationCallback {

    /**
     * Receives a String, not the SDK's QueryInfo.
     */
    public void onSuccess(String queryInfo) {
    }
}
