/*
 * Keeps categories and feeds in the local database in step with a remote API. startSyncIfOnline
 * checks connectivity, then on a new thread asks isSyncDue for each DAO class and calls startSync.
 * startSync POSTs the edition id and hands the response asynchronously to SyncResponseCallback,
 * which calls saveResults to insert, update and delete rows to match the "results" array and then
 * store the sync time. isSyncDue and saveResults share the preference key "pref_db_synced_" plus
 * the class's simple name, which spaces syncs at least seven days apart.
 */
package app.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import com.activeandroid.Model;
import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;
import com.belvadex.newsplus.ru.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.Logger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncManager {
    public static final String logTag = Logger.makeTag(SyncManager.class);

    /**
     * Returns true when no time is stored (the default 0 counts as never synced) or when more than
     * seven days have passed since the stored time. Example: a sync stored at noon on a Monday is
     * due only after noon on the following Monday.
     */
    public static boolean isSyncDue(Class theClass) {
        Context context = NPApplication.instance.getApplicationContext();
        // Check if sync was done within last 7 days
        long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("pref_db_synced_" + theClass.getSimpleName(), 0L);
        final Date lastSyncDate = lastSyncTime == 0L ? null : new Date(lastSyncTime);
        if (lastSyncDate == null) {
            Logger.debug(logTag, "No previous sync date for: " + theClass.getSimpleName());
            return true;
        } else {
            Logger.debug(logTag, "Previous sync date for '" + theClass.getSimpleName() + "': " + lastSyncDate);

            Calendar cal = Calendar.getInstance();
            cal.setTime(lastSyncDate);
            cal.add(Calendar.DAY_OF_YEAR, 7); // at least 1 week apart
            Date nextSyncDate = cal.getTime();

            // after is strict, so exactly seven days later still returns false.
            return new Date().after(nextSyncDate);
        }
    }

    /**
     * Only CategoryDAO and FeedDAO get a request; any other class returns at once. The result
     * arrives later through SyncResponseCallback, so the stored sync time changes only when
     * saveResults finishes.
     */
    public static void startSync(Class theClass) {
        Logger.debug(logTag, "starting sync for: " + theClass.getSimpleName());

        // Pick the endpoint for the class being synced
        String objectName;

        if (theClass.equals(CategoryDAO.class)) {
            objectName = "categories";
        } else if (theClass.equals(FeedDAO.class)) {
            objectName = "feeds";
        } else {
            return;
        }

        HashMap<String, String> params = new HashMap<>();

        // Add edition id to params
        Context context = NPApplication.instance.getApplicationContext();
        // The edition id from string resources is the only form field sent.
        params.put("edition_id", context.getString(R.string.edition_id));

        SyncResponseCallback responseCallback = new SyncResponseCallback(theClass);

        OkHttpClient httpClient = HttpClientHolder.httpClient;

        FormBody.Builder formBuilder = new FormBody.Builder();
        Set<Map.Entry<String, String>> paramsSet = params.entrySet();
        for (Map.Entry<String, String> entry : paramsSet) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        // Parameters go as a url-encoded form body in a POST. The system property sync.base.url
        // points the sync at another server, e.g. "http://127.0.0.1:8090/api/np/v6/".
        Request request = new Request.Builder().url(System.getProperty("sync.base.url", "https://sync.example/api/np/v6/") + objectName).addHeader("x-api-key", "YOUR_API_KEY").method("POST", formBuilder.build()).build();

        // enqueue returns immediately; nothing here waits for the response or retries it.
        final Call call = httpClient.newCall(request);
        call.enqueue(responseCallback);
    }

    /**
     * Works in two passes over the "results" array: first it adds or updates each entry by
     * objectId, then it deletes stored rows the array no longer lists, and finally it records the
     * current time as the last sync. It uses no transaction, so each save or delete stands alone.
     * The caller must pass an object whose "results" is an array, since optJSONArray gives null
     * otherwise.
     */
    public static void saveResults(JSONObject jsonObject, Class theClass) {
        JSONArray objects = jsonObject.optJSONArray("results");

        // Loop through the array
        // For each object, try finding object for same class and objectId.
        // If the object is not found, then save new object
        // And if found, then update the object
        for (int i = 0; i < objects.length(); i++) {
            // Entries that are not JSON objects are skipped.
            JSONObject object = objects.optJSONObject(i);
            if (object == null) {
                continue;
            }

            String objectId = object.optString("objectId");
            if (objectId == null) {
                continue;
            }

            Model existingModel;

            if (theClass.equals(CategoryDAO.class)) {
                existingModel = CategoryDAO.getWithObjectId(objectId);
            } else if (theClass.equals(FeedDAO.class)) {
                existingModel = FeedDAO.getWithObjectId(objectId);
            } else {
                Logger.error(logTag, "theClass is not category or feed");
                // An unknown class ends the method before the deletion pass, and no sync time is
                // written.
                return;
            }

            // An objectId with no stored row is built from the JSON and inserted; a null from
            // fromJson is skipped without logging.
            if (existingModel == null) {
                Model modelToSave = null;

                if (theClass.equals(CategoryDAO.class)) {
                    modelToSave = CategoryDAO.fromJson(object);
                } else if (theClass.equals(FeedDAO.class)) {
                    modelToSave = FeedDAO.fromJson(object);
                }

                if (modelToSave != null) {
                    modelToSave.save();
                    try {
                        // toString(2) pretty-prints with an indent of 2; if that throws, the
                        // compact form is logged instead.
                        Logger.debug(logTag, "created new object " + object.toString(2));
                    } catch (JSONException e) {
                        Logger.debug(logTag, "created new object " + object);
                    }
                }
            } else {
                // A stored row goes through updateIfNeeded, which reports whether anything
                // changed; only changed rows are logged. The else branch treats the row as a
                // FeedDAO because any other class has already returned above.
                boolean updated;
                if (existingModel instanceof CategoryDAO) {
                    CategoryDAO model = (CategoryDAO) existingModel;
                    updated = model.updateIfNeeded(object);
                } else {
                    FeedDAO model = (FeedDAO) existingModel;
                    updated = model.updateIfNeeded(object);
                }

                if (updated) {
                    try {
                        Logger.debug(logTag, "updated object " + object.toString(2));
                    } catch (JSONException e) {
                        Logger.debug(logTag, "updated object " + object);
                    }
                }
            }
        }

        // Deletion pass: every stored row whose objectId is absent from the response is deleted,
        // but for feeds the user added, which the server never lists. Each row rescans the array,
        // so the cost is rows times results.
        List allModels = null;

        if (theClass.equals(CategoryDAO.class)) {
            allModels = CategoryDAO.getAll();
        } else if (theClass.equals(FeedDAO.class)) {
            allModels = FeedDAO.getAll();
        } else {
            return;
        }

        // Delete the stored objects that are no longer in the response
        for (Object obj : allModels) {
            JSONObject jsonObj = null;

            if (theClass.equals(CategoryDAO.class)) {
                CategoryDAO cat = (CategoryDAO) obj;
                jsonObj = findObjectById(objects, cat.objectId);
            } else if (theClass.equals(FeedDAO.class)) {
                FeedDAO feed = (FeedDAO) obj;
                // Feeds the user added are kept even though the response never lists them.
                if (feed.userAdded) continue;
                jsonObj = findObjectById(objects, feed.objectId);
            }

            // Example: stored categories a, b and c against a response listing a and c leads to b
            // being deleted.
            if (jsonObj == null) {
                Logger.debug(logTag, "deleting object " + obj);
                ((Model) obj).delete();
            }
        }

        Logger.debug(logTag, "sync finished for class " + ((theClass.equals(CategoryDAO.class)) ? "CategoryDAO" : "FeedDAO"));

        // Remember when this class was last synced
        Context context = NPApplication.instance.getApplicationContext();
        theClass = (theClass.equals(CategoryDAO.class)) ? CategoryDAO.class : FeedDAO.class;
        long syncTime = new Date().getTime();
        // apply writes in the background; the key matches the one isSyncDue reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("pref_db_synced_" + theClass.getSimpleName(), syncTime).apply();
    }

    /**
     * Linear search that returns the first entry whose "objectId" string equals the given id, or
     * null; a null id matches nothing because equals(null) is false.
     */
    public static JSONObject findObjectById(JSONArray objects, String objectId) {
        for (int i = 0; i < objects.length(); i++) {
            JSONObject obj = objects.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            String objId = obj.optString("objectId");
            if (objId == null) {
                continue;
            }

            if (objId.equals(objectId)) {
                return obj;
            }
        }

        return null;
    }

    /**
     * If the active network is connected or still connecting, the due checks and requests run on a
     * new thread named after this class, keeping preference reads and request setup off the
     * caller's thread. Categories and feeds are started independently, and their responses may
     * arrive in either order.
     */
    public static void startSyncIfOnline() {
        Context appContext = NPApplication.instance.getApplicationContext();
        ConnectivityManager connMgr = (ConnectivityManager) appContext.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // isConnectedOrConnecting also counts a network that is still coming up as online.
            connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
        if (!connected) {
            Logger.info(logTag, "Sync canceled, connection not available");
            return;
        }

        final Runnable r = new Runnable() {
            public void run() {
                if (SyncManager.isSyncDue(CategoryDAO.class)) {
                    SyncManager.startSync(CategoryDAO.class);
                }
                if (SyncManager.isSyncDue(FeedDAO.class)) {
                    SyncManager.startSync(FeedDAO.class);
                }
            }
        };

        final Thread thread = new Thread(r, SyncManager.class.getSimpleName());
        thread.start();
    }
}
