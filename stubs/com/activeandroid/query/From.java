// Stand-in for ActiveAndroid's From (the ORM is not served by any registry here): builds and runs a
// query on one model's table and turns the rows into models.
package com.activeandroid.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<?> type;
    private final List<String> clauses = new ArrayList<>();
    private final List<String> args = new ArrayList<>();
    private String orderBy;
    private String limit;

    From(Class<?> type) {
        this.type = type;
    }

    /** Chained clauses are joined with AND; each ? takes the next argument. */
    public From where(String clause, Object... args) {
        clauses.add("(" + clause + ")");
        for (Object arg : args) this.args.add(Model.toSql(arg));
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = String.valueOf(limit);
        return this;
    }

    public <T extends Model> List<T> execute() {
        return load(sql("*", limit));
    }

    /** The first row, or null when none matches. */
    public <T extends Model> T executeSingle() {
        List<T> rows = load(sql("*", "1"));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        try (Cursor cursor = Cache.database.rawQuery(sql("COUNT(*)", limit), args.toArray(new String[0]))) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * Example: from(FeedDAO.class).where("category_id = ?", "a").where("hidden != ?", 1).orderBy("title ASC")
     * gives "SELECT * FROM feeds WHERE (category_id = ?) AND (hidden != ?) ORDER BY title ASC"
     * with the arguments "a" and "1".
     */
    private String sql(String columns, String limit) {
        String sql = "SELECT " + columns + " FROM " + Cache.getTableName(type);
        if (!clauses.isEmpty()) sql += " WHERE " + TextUtils.join(" AND ", clauses);
        if (orderBy != null) sql += " ORDER BY " + orderBy;
        if (limit != null) sql += " LIMIT " + limit;
        return sql;
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> load(String sql) {
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = Cache.database.rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                // Each row becomes a new object here; ActiveAndroid hands back its cached instance
                // when it already holds that row.
                T row = (T) type.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
