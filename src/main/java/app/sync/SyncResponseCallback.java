/*
 * Receives the OkHttp response of one sync request for the class given at construction, decodes
 * the body and passes the parsed JSON to SyncManager.saveResults. Transport failures, non-success
 * statuses, a missing body, unparsable JSON and an empty "results" array are all logged and end
 * the call without touching the database. Since the sync time is stored only in saveResults, any
 * of these leaves the class due for the next sync.
 */
package app.sync;

import app.ui.Logger;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.internal.Util;
import okio.BufferedSource;

public final class SyncResponseCallback implements Callback {

    /**
     * DAO class this response belongs to, passed unchanged to saveResults.
     */
    public final Class syncClass;

    public SyncResponseCallback(Class syncClass) {
        this.syncClass = syncClass;
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        // Only logs, and only when logging is on; no retry is made.
        if (Logger.loggingEnabled) {
            Log.e(SyncManager.logTag, "failed to download response objects", exception);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // If response is unsuccessful then return
        if (!response.isSuccessful() || response.body() == null) {
            Logger.error(SyncManager.logTag, "failed to download response objects. response:" + response);
            return;
        }

        String body;
        BufferedSource source = response.body().source();
        try {
            MediaType contentType = response.body().contentType();
            // UTF-8 is used unless the Content-Type names a charset. An unknown name throws
            // IllegalArgumentException, which is ignored so UTF-8 stays. bomAwareCharset then lets
            // a byte order mark at the start of the body override the choice.
            Charset charset = Util.UTF_8;
            if (contentType != null) {
                try {
                    charset = contentType.charset(Util.UTF_8);
                } catch (IllegalArgumentException ignored) {
                }
            }
            body = source.readString(Util.bomAwareCharset(source, charset));
        } finally {
            // Closing in finally releases the response source even when reading throws.
            Util.closeQuietly(source);
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);

            // Validate the jsonObject
            JSONArray objects = jsonObject.getJSONArray("results");
            if (objects == null || objects.length() <= 0) {
                Logger.info(SyncManager.logTag, "response objects are null or zero objects");
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Runs on OkHttp's callback thread, so the database writes in saveResults happen off the
        // caller of startSync.
        SyncManager.saveResults(jsonObject, syncClass);
    }
}
