/*
 * One OkHttpClient in a static field, reused by SyncManager.startSync.
 */
package app.sync;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
    public static final OkHttpClient httpClient = new OkHttpClient();
}
