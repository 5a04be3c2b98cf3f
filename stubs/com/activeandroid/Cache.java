// Stand-in for ActiveAndroid's Cache (the ORM is not served by any registry here): holds the open
// database and gives a model class's table name.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Table;

public final class Cache {
    /** Opened by ActiveAndroid.initialize. */
    public static SQLiteDatabase database;

    /** The name given by the class's @Table, e.g. "item" for ItemDAO. */
    public static String getTableName(Class<?> type) {
        // Without @Table this throws; ActiveAndroid falls back to the class's simple name.
        return type.getAnnotation(Table.class).name();
    }
}
