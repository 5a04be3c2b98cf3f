/*
 * Maps rows of the categories table and turns server JSON into them. Static queries return rows
 * sorted by sort_order, either all rows or only the visible ones, optionally limited to primary
 * categories. JSON is read in two ways. fromJson builds new unsaved objects and skips entries it
 * cannot parse. updateIfNeeded writes into an existing row and saves only when some field changed.
 * Both read the hidden and primary flags as true only for the string "1".
 */
package com.belvadex.newsplus.database.dao;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import date.DateParser;

@Table(name = "categories")
public class CategoryDAO extends Model {

    /**
     * Unique id used to match server entries to stored rows; getWithObjectId looks rows up by it.
     */
    @Column(name = "object_id", unique = true, index = true)
    public String objectId;

    @Column(name = "updated_at", index = true)
    public Date updatedAt;

    @Column(name = "hidden", index = true)
    public boolean hidden;

    @Column(name = "sort_order", index = true)
    public int sortOrder;

    @Column(name = "name", index = true)
    public String name;

    @Column(name = "primary_category", index = true)
    public boolean primaryCategory;

    /**
     * Key names used in the server JSON. The updated_at column is filled from the key
     * "last_update".
     */
    private static final String KEY_CATEGORY_OBJECT_ID = "objectId";
    private static final String KEY_CATEGORY_UPDATED_AT = "last_update";
    private static final String KEY_CATEGORY_HIDDEN = "hidden";
    private static final String KEY_CATEGORY_SORT_ORDER = "sort_order";
    private static final String KEY_CATEGORY_NAME = "name";
    private static final String KEY_CATEGORY_IS_PRIMARY_CATEGORY = "primary_category";

    /**
     * Returns hidden rows too, in ascending sort_order.
     */
    public static List<CategoryDAO> getAll() {
        return new Select()
                .from(CategoryDAO.class)
                .orderBy("sort_order ASC")
                .execute();
    }

    /**
     * Always drops hidden rows; when isPrimaryCategoryList is true, a primary_category = 1
     * condition is added to the query before ordering.
     */
    public static List<CategoryDAO> getAllForDisplay(boolean isPrimaryCategoryList) {
        From query = new Select()
                .from(CategoryDAO.class)
                .where("hidden != ?", 1);
        if (isPrimaryCategoryList) {
            query.where("primary_category = ?", 1);
        }
        return query.orderBy("sort_order ASC")
                .execute();
    }

    /**
     * executeSingle yields null when no row has this objectId.
     */
    public static CategoryDAO getWithObjectId(String objectId) {
        return new Select()
                .from(CategoryDAO.class)
                .where("object_id = ?", objectId)
                .executeSingle();
    }

    /**
     * Copies each field from categoryJSON onto this row and returns true if any of them changed;
     * the row is saved only in that case.
     */
    public boolean updateIfNeeded(JSONObject categoryJSON) {
        boolean modified = false;

        // isNull is true for both a missing key and a JSON null, so either one makes objectId
        // null.
        String objectId = categoryJSON.isNull(KEY_CATEGORY_OBJECT_ID) ? null : categoryJSON.optString(KEY_CATEGORY_OBJECT_ID);

        // Detects any change, including from a value to null and back; a missing key therefore
        // clears a stored objectId.
        if (this.objectId != null && !this.objectId.equals(objectId) || this.objectId == null && objectId != null) {
            this.objectId = objectId;
            modified = true;
        }

        String updatedAtVal = categoryJSON.isNull(KEY_CATEGORY_UPDATED_AT) ? null : categoryJSON.optString(KEY_CATEGORY_UPDATED_AT);
        // Unlike the other fields, a missing or empty timestamp keeps the stored updatedAt; if
        // DateParser returns null for a non-empty string, a stored date is replaced with null.
        if (updatedAtVal != null && updatedAtVal.length() > 0) {
            Date updatedAt = DateParser.parse(updatedAtVal);
            if (this.updatedAt == null && updatedAt != null) {
                this.updatedAt = updatedAt;
                modified = true;
            } else if (this.updatedAt != null && !this.updatedAt.equals(updatedAt)) {
                this.updatedAt = updatedAt;
                modified = true;
            }
        }

        String hiddenVal = categoryJSON.isNull(KEY_CATEGORY_HIDDEN) ? null : categoryJSON.optString(KEY_CATEGORY_HIDDEN);
        boolean hidden = false;
        // A missing or empty flag resets hidden to false; only "1" sets true, so "true" or "2"
        // also give false.
        if (hiddenVal != null && hiddenVal.length() > 0) {
            hidden = "1".equals(hiddenVal);
        }
        if (this.hidden != hidden) {
            this.hidden = hidden;
            modified = true;
        }

        String sortOrderVal = categoryJSON.isNull(KEY_CATEGORY_SORT_ORDER) ? null : categoryJSON.optString(KEY_CATEGORY_SORT_ORDER);
        int sortOrder = 0;
        if (sortOrderVal != null && sortOrderVal.length() > 0) {
            // A non-numeric value such as "5a" throws NumberFormatException out of this method;
            // fields already changed stay changed in memory, but nothing is saved.
            sortOrder = Integer.parseInt(sortOrderVal);
        }
        if (this.sortOrder != sortOrder) {
            this.sortOrder = sortOrder;
            modified = true;
        }

        String name = categoryJSON.isNull(KEY_CATEGORY_NAME) ? null : categoryJSON.optString(KEY_CATEGORY_NAME);
        if (this.name != null && !this.name.equals(name) || this.name == null && name != null) {
            this.name = name;
            modified = true;
        }

        String isPrimaryCategoryVal = categoryJSON.isNull(KEY_CATEGORY_IS_PRIMARY_CATEGORY) ? null : categoryJSON.optString(KEY_CATEGORY_IS_PRIMARY_CATEGORY);
        boolean isPrimaryCategory = false;
        if (isPrimaryCategoryVal != null && isPrimaryCategoryVal.length() > 0) {
            isPrimaryCategory = "1".equals(isPrimaryCategoryVal);
        }
        if (this.primaryCategory != isPrimaryCategory) {
            this.primaryCategory = isPrimaryCategory;
            modified = true;
        }

        // Skips the database write when every field already matched.
        if (modified) {
            this.save();
        }

        return modified;
    }

    /**
     * Skips elements that are not objects and objects that fromJson rejects, so [obj, 5, obj]
     * yields at most two rows.
     */
    public static List<CategoryDAO> fromJson(JSONArray categoriesJSON) {
        List<CategoryDAO> categories = new ArrayList<>(categoriesJSON.length());

        for (int i = 0; i < categoriesJSON.length(); i++) {
            JSONObject jsonObject;
            try {
                jsonObject = categoriesJSON.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            CategoryDAO dao = fromJson(jsonObject);
            if (dao != null) {
                categories.add(dao);
            }
        }
        return categories;
    }

    /**
     * Builds an unsaved row. Absent keys keep the defaults null, false and 0. Returns null on
     * JSONException, and on a sort_order that is not a number.
     */
    public static CategoryDAO fromJson(JSONObject categoryJSON) {
        CategoryDAO dao = new CategoryDAO();
        try {
            if (categoryJSON.has(KEY_CATEGORY_OBJECT_ID)) {
                dao.objectId = categoryJSON.getString(KEY_CATEGORY_OBJECT_ID);
            }

            if (categoryJSON.has(KEY_CATEGORY_UPDATED_AT)) {
                String updatedAtVal = categoryJSON.getString(KEY_CATEGORY_UPDATED_AT);
                if (updatedAtVal != null && updatedAtVal.length() > 0) {
                    dao.updatedAt = DateParser.parse(updatedAtVal);
                }
            }

            if (categoryJSON.has(KEY_CATEGORY_HIDDEN)) {
                String hiddenVal = categoryJSON.getString(KEY_CATEGORY_HIDDEN);
                if (hiddenVal != null && hiddenVal.length() > 0) {
                    // Only "1" sets the flag; other non-empty strings leave it false.
                    dao.hidden = "1".equals(hiddenVal);
                }
            }

            if (categoryJSON.has(KEY_CATEGORY_SORT_ORDER)) {
                String sortOrderVal = categoryJSON.getString(KEY_CATEGORY_SORT_ORDER);
                if (sortOrderVal != null && sortOrderVal.length() > 0) {
                    // parseInt failures are caught below and turn the whole result into null.
                    dao.sortOrder = Integer.parseInt(sortOrderVal);
                }
            }

            if (categoryJSON.has(KEY_CATEGORY_NAME)) {
                dao.name = categoryJSON.getString(KEY_CATEGORY_NAME);
            }

            if (categoryJSON.has(KEY_CATEGORY_IS_PRIMARY_CATEGORY)) {
                String isPrimaryCategoryVal = categoryJSON.getString(KEY_CATEGORY_IS_PRIMARY_CATEGORY);
                if (isPrimaryCategoryVal != null && isPrimaryCategoryVal.length() > 0) {
                    dao.primaryCategory = "1".equals(isPrimaryCategoryVal);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            dao = null;
        }
        return dao;
    }
}
