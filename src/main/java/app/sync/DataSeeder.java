/*
 * Seeds the local ActiveAndroid database from bundled asset files: categories from
 * categories.json, then feeds from feeds.json, each read as the "results" array of a top-level
 * JSON object. Each kind is imported once per install. An AppPreferences flag per DAO class is
 * checked first and is set only inside a successful transaction, so a failed or empty import is
 * tried again on the next call. The category block uses a labelled break, so its failures skip
 * ahead to the feed block, while feed failures simply return.
 */
package app.sync;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.belvadex.newsplus.NPApplication;
import com.belvadex.newsplus.database.dao.CategoryDAO;
import com.belvadex.newsplus.database.dao.FeedDAO;

import java.io.IOException;
import java.util.List;

import app.ui.AppPreferences;
import app.util.AssetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataSeeder {

    /**
     * Reads the static NPApplication.instance, so it throws a NullPointerException if that field
     * is still null when called.
     */
    public static Context getAppContext() {
        return NPApplication.instance.getApplicationContext();
    }

    public static void seed() {
        Context appContext = getAppContext();

        // A failure while seeding categories still lets the feeds be seeded
        seedCategories:
        if (!AppPreferences.isDbImported(appContext, CategoryDAO.class)) {

            String categoriesJsonString;
            try {
                categoriesJsonString = AssetUtils.readAsset(appContext, "categories.json");
            } catch (IOException e) {
                e.printStackTrace();
                break seedCategories;
            }

            JSONArray categoriesJsonArray;
            try {
                JSONObject object = new JSONObject(categoriesJsonString);
                categoriesJsonArray = object.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                break seedCategories;
            }

            // fromJson may give null or an empty list; both leave the imported flag unset, so the
            // next seed() tries again.
            final List<CategoryDAO> categories = CategoryDAO.fromJson(categoriesJsonArray);
            if (categories != null && categories.size() != 0) {
                // All saves share one transaction: if any save throws, setTransactionSuccessful
                // and setDbImported are skipped and endTransaction in the finally block rolls
                // every row back.
                ActiveAndroid.beginTransaction();
                try {
                    for (CategoryDAO obj : categories) obj.save();
                    ActiveAndroid.setTransactionSuccessful();
                    AppPreferences.setDbImported(appContext, CategoryDAO.class);
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }

        // Same steps as for categories, but an unreadable or malformed feeds.json ends seed() at
        // once.
        if (!AppPreferences.isDbImported(appContext, FeedDAO.class)) {
            String feedJsonString;
            try {
                feedJsonString = AssetUtils.readAsset(appContext, "feeds.json");
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            JSONArray feedJsonArray;
            try {
                JSONObject object = new JSONObject(feedJsonString);
                feedJsonArray = object.getJSONArray("results");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            List<FeedDAO> feeds = FeedDAO.fromJson(feedJsonArray);
            if (feeds != null && feeds.size() != 0) {
                ActiveAndroid.beginTransaction();
                try {
                    for (FeedDAO obj : feeds) obj.save();
                    ActiveAndroid.setTransactionSuccessful();
                    AppPreferences.setDbImported(appContext, FeedDAO.class);
                } finally {
                    ActiveAndroid.endTransaction();
                }
            }
        }
    }
}
