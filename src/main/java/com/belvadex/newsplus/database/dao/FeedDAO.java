/*
 * Persists news feeds as ActiveAndroid rows in the feeds table, built either from a parsed Feed or
 * from server JSON, and owns the ItemDAO rows that point back to each feed. A parsed Feed with
 * items is saved and handed to addItemsIfNeeded, which skips items already stored, inserts the
 * rest in one transaction and then trims the feed to its newest 50 items, evicting their featured
 * images from the Fresco cache. JSON becomes new rows through fromJson, or updates stored rows
 * through updateIfNeeded, which writes only when a field changed. Static queries list feeds by
 * category, user flags or recent viewing, and needsUpdate reports whether 20 minutes have passed
 * since lastRefresh.
 */
package com.belvadex.newsplus.database.dao;

import android.net.Uri;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.belvadex.feedparser.models.Feed;
import com.belvadex.feedparser.models.FeedItem;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.Analytics;
import app.ui.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import date.DateParser;

@Table(name = "feeds")
public class FeedDAO extends Model {
    private static final String LOG_TAG = Logger.makeTag(FeedDAO.class);

    /**
     * Unique, indexed key taken from the JSON objectId value and used by getWithObjectId; feeds
     * built from a parsed Feed leave it null.
     */
    @Column(index = true, name = "object_id", unique = true)
    public String objectId;
    /**
     * Parsed by DateParser from the JSON last_update value, not from a key named updated_at.
     */
    @Column(index = true, name = "updated_at")
    public Date updatedAt;
    /**
     * Feeds with hidden set are left out of both category queries of getAll.
     */
    @Column(index = true, name = "hidden")
    public boolean hidden;
    /**
     * fromJson sets this whenever a super_feed_id key is present, even with an empty value;
     * updateIfNeeded never changes it.
     */
    @Column(name = "sub_feed")
    public boolean subFeed;
    /**
     * Primary ordering key when getAll is asked to sort by sort order; stays 0 unless JSON
     * supplies a number.
     */
    @Column(index = true, name = "sort_order")
    public int sortOrder;
    @Column(name = "title")
    public String title;
    @Column(name = "website")
    public String website;
    @Column(name = "link")
    public String link;
    @Column(name = "feed_type")
    public String feedType;
    @Column(index = true, name = "category_id")
    public String categoryId;
    @Column(index = true, name = "super_feed_id")
    public String superFeedId;
    @Column(name = "language")
    public String language;
    @Column(name = "tags_endpoint")
    public String tagsEndpoint;
    @Column(index = true, name = "recommended")
    public boolean recommended;
    @Column(name = "summary")
    public String summary;
    /**
     * Set to the construction time by FeedDAO(Feed); needsUpdate counts its 20 minutes from here,
     * and null means a refresh is due.
     */
    @Column(name = "last_refresh")
    public Date lastRefresh;
    @Column(name = "imageUrl")
    public String imageUrl;
    /**
     * Only feeds with a non-null value appear in getUserRecent.
     */
    @Column(index = true, name = "last_viewed_by_user")
    public Date lastViewedByUser;
    /**
     * Read from JSON as true only for "1" and queried by getUserAdded; it also keeps
     * trimItemsToSize from sending this feed's id and title to analytics.
     */
    @Column(index = true, name = "user_added")
    public boolean userAdded;
    @Column(index = true, name = "user_favorite")
    public boolean userFavorite;

    /**
     * JSON keys read by fromJson and updateIfNeeded. Some differ from the column names: updatedAt
     * comes from last_update, imageUrl from image_url, userAdded from is_user_added.
     */
    private static final String KEY_FEED_OBJECT_ID = "objectId";
    private static final String KEY_FEED_UPDATED_AT = "last_update";
    private static final String KEY_FEED_HIDDEN = "hidden";
    private static final String KEY_FEED_SORT_ORDER = "sort_order";
    private static final String KEY_FEED_TITLE = "title";
    private static final String KEY_FEED_WEBSITE = "website";
    private static final String KEY_FEED_LINK = "link";
    private static final String KEY_FEED_FEED_TYPE = "feed_type";
    private static final String KEY_FEED_CATEGORY_ID = "category_id";
    private static final String KEY_FEED_SUPER_FEED_ID = "super_feed_id";
    private static final String KEY_FEED_TAG_ENDPOINT = "tags_endpoint";
    private static final String KEY_FEED_LANGUAGE = "language";
    private static final String KEY_FEED_RECOMMENDED = "recommended";
    private static final String KEY_FEED_SUMMARY = "summary";
    private static final String KEY_FEED_LAST_REFRESH = "last_refresh";
    private static final String KEY_FEED_IMAGE_URL = "image_url";
    private static final String KEY_FEED_IS_SUB_FEED = "is_sub_feed";
    private static final String KEY_FEED_IS_USER_ADDED = "is_user_added";
    private static final String KEY_FEED_IS_USER_FAVORITE = "is_user_favorite";

    /**
     * Minutes after lastRefresh before needsUpdate returns true.
     */
    private static final int refreshRateMinutes = 20;

    // Constructors
    public FeedDAO() {}

    public FeedDAO(Feed feed) {
        if (feed.title != null && feed.title.length() > 0) {
            this.title = feed.title;
        } else if (feed.website != null && feed.website.length() > 0) {
            try {
                String host = new URI(feed.website).getHost();
                this.title = host != null ? host.replace("www.", "") : null;
            } catch (URISyntaxException e) {
                this.title = null;
            }
        } else {
            this.title = null;
        }

        this.website = feed.website;
        this.link = feed.link;
        this.language = feed.language;
        this.tagsEndpoint = feed.tagsEndpoint;
        this.summary = feed.summary;
        // Marks the feed as just refreshed, so needsUpdate returns false for the next 20 minutes.
        this.lastRefresh = new Date();
        this.feedType = Feed.stringFromFeedType(feed.feedType);

        if (feed.items != null && feed.items.size() > 0) {
            // The row must exist before items are added, since each ItemDAO stores this feed's id
            // and items() queries by that id.
            this.save();

            this.addItemsIfNeeded(feed.items);
        }
    }

    /**
     * Inserts the incoming items not already stored for this feed, matching with
     * ItemDAO.equalsToItem; every stored item that matches takes the incoming item's date. With no
     * stored items (first refresh) everything is inserted and no trim follows; otherwise the feed
     * is trimmed to its 50 newest items afterwards. Null or empty input does nothing.
     */
    public void addItemsIfNeeded(List<FeedItem> itemsToAdd) {
        if (itemsToAdd == null || itemsToAdd.size() == 0) { return; }

        List<ItemDAO> currentItems = this.items();
        // Works on a copy so removing matched items leaves the caller's list untouched.
        ArrayList<FeedItem> remainingItems = new ArrayList<>(itemsToAdd);

        boolean isFirstRefresh = currentItems.size() == 0;

        if (!isFirstRefresh) {
            // Remove items that already exist - compare titles, link & author
            ArrayList<FeedItem> existingItems = new ArrayList();
            // Every incoming item is checked against every stored item, so cost grows with their
            // product; an incoming item matching several stored items is listed more than once,
            // which removeAll tolerates.
            for (FeedItem item : remainingItems) {
                for (ItemDAO currentItem : currentItems) {
                    if (currentItem.equalsToItem(item)) {
                        existingItems.add(item);
                        // Update date if it changed
                        currentItem.updateDateIfNeeded(item.date);
                    }
                }
            }

            remainingItems.removeAll(existingItems);

            // When every incoming item is already stored, nothing is inserted and no trim runs.
            if (remainingItems.size() == 0) {
                Logger.debug(LOG_TAG, "Not adding new items to " + this.title);
                return;
            }
        }

        Logger.debug(LOG_TAG, "Added " + remainingItems.size() + " new items");

        // Inserts commit together; if any save throws, endTransaction runs without
        // setTransactionSuccessful and all of them roll back.
        ActiveAndroid.beginTransaction();
        try {
            for (FeedItem item : remainingItems) {
                // The ItemDAO constructor already saves the row once without a feed; the save
                // below writes it again with the feed link set.
                ItemDAO create = new ItemDAO(item);
                create.feed = this;
                create.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }

        // Keep only the newest 50 items
        if (!isFirstRefresh) {
            // Trimming follows the insert, so 10 new items on a feed holding 45 briefly make 55,
            // after which the 5 last in date order are deleted.
            FeedDAO.trimItemsToSize(this, 50);
        }
    }

    /**
     * Counts item rows whose feed column equals the given id without loading them; the instance
     * version does the same for this feed's own id.
     */
    public static int getItemsCount(Long feedId) {
        return new com.activeandroid.query.Select()
                .from(ItemDAO.class)
                .where(Cache.getTableName(ItemDAO.class) + ".feed=?", feedId)
                .count();
    };

    public int getItemsCount() {
        return new com.activeandroid.query.Select()
                .from(ItemDAO.class)
                .where(Cache.getTableName(ItemDAO.class) + ".feed=?", this.getId())
                .count();
    };

    public static List<FeedDAO> getAll() {
        return new Select().from(FeedDAO.class).execute();
    }

    /**
     * Returns null, not an empty list, when the category or its objectId is null.
     */
    public static List<FeedDAO> getAll(CategoryDAO category, boolean sortBySortOrder) {
        if (category == null || category.objectId == null) { return null; }

        return getAll(category.objectId, sortBySortOrder);
    }

    /**
     * The two where clauses are joined with AND, so only non-hidden feeds of the category come
     * back. Without sort order, recommended feeds come first, then titles alphabetically.
     */
    public static List<FeedDAO> getAll(String categoryId, boolean sortBySortOrder) {
        From query = new Select()
                .from(FeedDAO.class)
                .where("category_id = ?", categoryId)
                .where("hidden != ?", 1);

        if (sortBySortOrder) {
            query.orderBy("sort_order ASC, recommended DESC, title ASC");
        } else {
            query.orderBy("recommended DESC, title ASC");
        }

        return query.execute();
    }

    public static List<FeedDAO> getUserAdded() {
        return new Select()
                .from(FeedDAO.class)
                .where("user_added = ?", 1)
                .orderBy("title ASC")
                .execute();
    }

    public static List<FeedDAO> getUserFavorite() {
        return new Select()
                .from(FeedDAO.class)
                .where("user_favorite = ?", 1)
                .orderBy("title ASC")
                .execute();
    }

    /**
     * At most 30 feeds, most recently viewed first; feeds never viewed are excluded.
     */
    public static List<FeedDAO> getUserRecent() {
        return new Select()
                .from(FeedDAO.class)
                .where("last_viewed_by_user IS NOT NULL")
                .orderBy("last_viewed_by_user DESC")
                .limit(30)
                .execute();
    }

    /**
     * Id is the primary key column ActiveAndroid adds to every table; executeSingle gives null
     * when no row matches.
     */
    public static FeedDAO getWithId(Long id) {
        return new Select()
                .from(FeedDAO.class)
                .where("Id= ?", id)
                .executeSingle();
    }

    public static FeedDAO getWithObjectId(String objectId) {
        return new Select()
                .from(FeedDAO.class)
                .where("object_id = ?", objectId)
                .executeSingle();
    }

    /**
     * Item rows whose feed column points at this feed, in no set order; sortedItems gives newest
     * first.
     */
    public List<ItemDAO> items() {
        return getMany(ItemDAO.class, "feed");
    }

    /**
     * Example: a lastRefresh of 10:00 gives a threshold of 10:20, so this returns false at 10:15
     * and true once the clock is past 10:20.
     */
    public boolean needsUpdate() {
        if (this.lastRefresh == null) { return true; }

        Date now = new Date();

        Calendar cal = Calendar.getInstance();

        cal.setTime(this.lastRefresh);
        cal.add(Calendar.MINUTE, refreshRateMinutes);

        Date needsUpdateAfter = cal.getTime();

        return needsUpdateAfter.before(now);
    }

    /**
     * Keys missing from json leave fields at their defaults. Flags are true only for the value
     * "1". Any other non-empty value, such as "true", gives false, and an empty value leaves the
     * default. Any JSONException, or a sort_order that is not a number, discards the whole
     * object and returns null.
     */
    public static FeedDAO fromJson(JSONObject json) {
        FeedDAO feed = new FeedDAO();

        try {
            if (json.has(KEY_FEED_OBJECT_ID)) {
                feed.objectId = json.getString(KEY_FEED_OBJECT_ID);
            }

            if (json.has(KEY_FEED_UPDATED_AT)) {
                String updatedAtString = json.getString(KEY_FEED_UPDATED_AT);

                if (updatedAtString != null && updatedAtString.length() > 0) {
                    feed.updatedAt = DateParser.parse(updatedAtString);
                }
            }

            if (json.has(KEY_FEED_HIDDEN)) {
                String hidden = json.getString(KEY_FEED_HIDDEN);

                if (hidden != null && hidden.length() > 0) {
                    feed.hidden = "1".equals(hidden);
                }
            }

            if (json.has(KEY_FEED_SORT_ORDER)) {
                String sortOrderString = json.getString(KEY_FEED_SORT_ORDER);

                if (sortOrderString != null && sortOrderString.length() > 0) {

                    feed.sortOrder = Integer.parseInt(sortOrderString);
                }
            }

            if (json.has(KEY_FEED_TITLE)) {
                feed.title = json.getString(KEY_FEED_TITLE);
            }

            if (json.has(KEY_FEED_WEBSITE)) {
                feed.website = json.getString(KEY_FEED_WEBSITE);
            }

            if (json.has(KEY_FEED_LINK)) {
                feed.link = json.getString(KEY_FEED_LINK);
            }

            if (json.has(KEY_FEED_CATEGORY_ID)) {
                feed.categoryId = json.getString(KEY_FEED_CATEGORY_ID);
            }

            if (json.has(KEY_FEED_SUPER_FEED_ID)) {
                feed.superFeedId = json.getString(KEY_FEED_SUPER_FEED_ID);
                // Presence of the key alone marks a sub feed, whatever its value.
                feed.subFeed = true;
            }

            if (json.has(KEY_FEED_LANGUAGE)) {
                feed.language = json.getString(KEY_FEED_LANGUAGE);
            }

            if (json.has(KEY_FEED_TAG_ENDPOINT)) {
                feed.tagsEndpoint = json.getString(KEY_FEED_TAG_ENDPOINT);
            }

            if (json.has(KEY_FEED_RECOMMENDED)) {
                String recommendedString = json.getString(KEY_FEED_RECOMMENDED);

                if (recommendedString != null && recommendedString.length() > 0) {
                    feed.recommended = "1".equals(recommendedString);
                }
            }

            if (json.has(KEY_FEED_SUMMARY)) {
                feed.summary = json.getString(KEY_FEED_SUMMARY);
            }

            if (json.has(KEY_FEED_IMAGE_URL)) {
                feed.imageUrl = json.getString(KEY_FEED_IMAGE_URL);
            }

            if (json.has(KEY_FEED_IS_USER_ADDED)) {
                String isUserAddedString = json.getString(KEY_FEED_IS_USER_ADDED);

                if (isUserAddedString != null && isUserAddedString.length() > 0) {
                    feed.userAdded = "1".equals(isUserAddedString);
                }
            }

            if (json.has(KEY_FEED_IS_USER_FAVORITE)) {
                String isUserFavoriteString = json.getString(KEY_FEED_IS_USER_FAVORITE);

                if (isUserFavoriteString != null && isUserFavoriteString.length() > 0) {
                    feed.userFavorite = "1".equals(isUserFavoriteString);
                }
            }

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        return feed;
    }

    /**
     * Entries that are not JSON objects, or that fromJson rejects, are skipped, so the result can
     * be shorter than the array; an empty array gives an empty list.
     */
    public static List<FeedDAO> fromJson(JSONArray jsonArray) {
        List<FeedDAO> feeds = new ArrayList<FeedDAO>(jsonArray.length());

        FeedDAO feed;
        JSONObject feedJson;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                feedJson = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            feed = FeedDAO.fromJson(feedJson);
            if (feed != null) {
                feeds.add(feed);
            }
        }

        return feeds;
    }

    /**
     * Newest first with ties broken by title; SQLite sorts NULL dates last under DESC, so undated
     * items are the first ones trimItemsToSize deletes.
     */
    public List<ItemDAO> sortedItems() {
        return new Select()
                .from(ItemDAO.class)
                .where(Cache.getTableName(ItemDAO.class) + ".feed=?", this.getId())
                .orderBy("date DESC, title ASC")
                .execute();
    }

    /**
     * Copies the JSON values onto this stored feed and saves once if any field changed, returning
     * whether it saved. Unlike fromJson, an absent key counts as a value: strings become null,
     * hidden and recommended become false and sortOrder becomes 0. summary, imageUrl, subFeed,
     * userAdded and userFavorite are not touched.
     */
    public boolean updateIfNeeded(JSONObject json) {
        boolean needsSave = false;

        // isNull is true both for an absent key and for a JSON null; optString turns non-string
        // values into text, so a number 3 becomes "3".
        String updatedObjectId = json.isNull(KEY_FEED_OBJECT_ID) ? null : json.optString(KEY_FEED_OBJECT_ID);
        // A field counts as changed when stored and incoming values differ, including null against
        // a value; two nulls count as unchanged.
        if ((this.objectId != null && !this.objectId.equals(updatedObjectId)) ||
                (this.objectId == null && updatedObjectId != null)) {
            this.objectId = updatedObjectId;
            needsSave = true;
        }

        String updatedAtString = json.isNull(KEY_FEED_UPDATED_AT) ? null : json.optString(KEY_FEED_UPDATED_AT);

        // An absent or empty date string keeps updatedAt as stored. Otherwise, whatever
        // DateParser.parse returns replaces a stored date that differs from it.
        if (updatedAtString != null && updatedAtString.length() > 0) {
            Date updatedAtDate = DateParser.parse(updatedAtString);

            if (this.updatedAt == null && updatedAtDate != null) {
                this.updatedAt = updatedAtDate;
                needsSave = true;
            } else if (this.updatedAt != null && !this.updatedAt.equals(updatedAtDate)) {
                this.updatedAt = updatedAtDate;
                needsSave = true;
            }
        }

        String hiddenString = json.isNull(KEY_FEED_HIDDEN) ? null : json.optString(KEY_FEED_HIDDEN);
        // Only "1" gives true; "0", "true", an empty value or an absent key all give false.
        boolean updatedHidden = hiddenString != null && hiddenString.length() > 0 ? "1".equals(hiddenString) : false;
        if (this.hidden != updatedHidden) {
            this.hidden = updatedHidden;
            needsSave = true;
        }

        String sortOrderString = json.isNull(KEY_FEED_SORT_ORDER) ? null : json.optString(KEY_FEED_SORT_ORDER);
        // A JSON number such as 7 arrives as "7" and parses to 7; an absent or empty value gives
        // 0. A non-numeric string throws NumberFormatException out of this method, leaving the
        // fields changed above modified in memory but not saved.
        int updatedSortOrder = sortOrderString != null && sortOrderString.length() > 0 ? Integer.parseInt(sortOrderString) : 0;
        if (this.sortOrder != updatedSortOrder) {
            this.sortOrder = updatedSortOrder;
            needsSave = true;
        }

        String updatedTitle = json.isNull(KEY_FEED_TITLE) ? null : json.optString(KEY_FEED_TITLE);
        if ((this.title != null && !this.title.equals(updatedTitle)) ||
                (this.title == null && updatedTitle != null)) {
            this.title = updatedTitle;
            needsSave = true;
        }

        String updatedWebsite = json.isNull(KEY_FEED_WEBSITE) ? null : json.optString(KEY_FEED_WEBSITE);
        if ((this.website != null && !this.website.equals(updatedWebsite)) ||
                (this.website == null && updatedWebsite != null)) {
            this.website = updatedWebsite;
            needsSave = true;
        }

        String updatedLink = json.isNull(KEY_FEED_LINK) ? null : json.optString(KEY_FEED_LINK);
        if ((this.link != null && !this.link.equals(updatedLink)) ||
                (this.link == null && updatedLink != null)) {
            this.link = updatedLink;
            needsSave = true;
        }

        String updatedCategoryId = json.isNull(KEY_FEED_CATEGORY_ID) ? null : json.optString(KEY_FEED_CATEGORY_ID);
        if ((this.categoryId != null && !this.categoryId.equals(updatedCategoryId)) ||
                (this.categoryId == null && updatedCategoryId != null)) {
            this.categoryId = updatedCategoryId;
            needsSave = true;
        }

        String updatedSuperFeedId = json.isNull(KEY_FEED_SUPER_FEED_ID) ? null : json.optString(KEY_FEED_SUPER_FEED_ID);
        if ((this.superFeedId != null && !this.superFeedId.equals(updatedSuperFeedId)) ||
                (this.superFeedId == null && updatedSuperFeedId != null)) {
            this.superFeedId = updatedSuperFeedId;
            needsSave = true;
        }

        String updatedLanguage = json.isNull(KEY_FEED_LANGUAGE) ? null : json.optString(KEY_FEED_LANGUAGE);
        if ((this.language != null && !this.language.equals(updatedLanguage)) ||
                (this.language == null && updatedLanguage != null)) {
            this.language = updatedLanguage;
            needsSave = true;
        }

        String updatedTagsEndpoint = json.isNull(KEY_FEED_TAG_ENDPOINT) ? null : json.optString(KEY_FEED_TAG_ENDPOINT);
        if ((this.tagsEndpoint != null && !this.tagsEndpoint.equals(updatedTagsEndpoint)) ||
                (this.tagsEndpoint == null && updatedTagsEndpoint != null)) {
            this.tagsEndpoint = updatedTagsEndpoint;
            needsSave = true;
        }

        String recommendedString = json.isNull(KEY_FEED_RECOMMENDED) ? null : json.optString(KEY_FEED_RECOMMENDED);
        boolean updatedRecommended = recommendedString != null && recommendedString.length() > 0 ? "1".equals(recommendedString) : false;
        if (this.recommended != updatedRecommended) {
            this.recommended = updatedRecommended;
            needsSave = true;
        }

        // A single save writes every changed field.
        if (needsSave) {
            this.save();
        }

        return needsSave;
    }

    // MARK: - Private Methods

    private static void trimItemsToSize(FeedDAO feed, int targetCount) {
        // Items are sorted newest first, so everything from targetCount on is deleted
        List<ItemDAO> sortedFeedItems = feed.sortedItems();

        // Counts the sorted list itself, since the deletions below index into it.
        int itemCount = sortedFeedItems.size();

        // Nothing is logged or deleted when the feed holds targetCount items or fewer.
        if (itemCount <= targetCount) { return; }

        Bundle params = new Bundle();
        // size is the item count before trimming.
        params.putInt("size", itemCount);

        // Only identify the feed for non user added feeds
        if (!feed.userAdded && feed.objectId != null && feed.title != null) {
            params.putString("item_id", feed.objectId);
            params.putString("item_name", feed.title);
        }

        Analytics.logEvent(params, "trim_feed_size");

        ActiveAndroid.beginTransaction();
        try {
            // Example: 57 sorted items and a target of 50 delete indices 50 to 56, the last 7 in
            // date order.
            for (int i = targetCount; i < sortedFeedItems.size(); i++) {
                ItemDAO item = sortedFeedItems.get(i);
                String featuredImageUrl = item.featuredImageUrl;
                if (featuredImageUrl != null) {
                    Uri imageUri = Uri.parse(featuredImageUrl);
                    if (imageUri != null) {
                        // Removes the item's featured image from Fresco's memory and disk caches
                        // before its row is deleted.
                        Fresco.getImagePipeline().evictFromCache(imageUri);
                    }
                }

                item.delete();
            }

            // Deletions commit together; a failure part way rolls back every deletion made in this
            // call.
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }
}
