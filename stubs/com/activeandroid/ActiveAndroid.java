// Stand-in for ActiveAndroid (the ORM is not served by any registry here): opens the app's SQLite
// database, creates the model tables and runs transactions on it.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {
    /**
     * Opens Application.db with foreign keys on and creates, if missing, a table with its indexes
     * for each model class that the manifest meta-data AA_MODELS names (comma-separated). Example:
     * in @Table(name = "tags"), @Column(name = "item", onDelete = CASCADE, onUpdate = CASCADE) ItemDAO item
     * gives "item INTEGER REFERENCES item(Id) ON DELETE CASCADE ON UPDATE CASCADE", holding the
     * item's row id. String fields are TEXT; int, long, boolean and Date (milliseconds) fields are
     * INTEGER.
     */
    public static void initialize(Context context) {
        // The name is fixed in this stub; ActiveAndroid reads it from the manifest's AA_DB_NAME,
        // with Application.db only as the default.
        SQLiteDatabase db = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        db.setForeignKeyConstraintsEnabled(true);
        try {
            String models = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("AA_MODELS");
            // Without AA_MODELS this throws; ActiveAndroid instead finds the model classes by
            // itself.
            for (String name : models.split(",")) {
                Class<?> type = Class.forName(name.trim());
                String table = Cache.getTableName(type);
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                        + " (Id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : Model.columns(type)) {
                    Column column = field.getAnnotation(Column.class);
                    // Every non-String field becomes INTEGER here; ActiveAndroid stores float and
                    // double as REAL.
                    sql.append(", ").append(column.name()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
                    if (column.unique()) sql.append(" UNIQUE");
                    if (Model.class.isAssignableFrom(field.getType())) {
                        sql.append(" REFERENCES ").append(Cache.getTableName(field.getType()))
                                .append("(Id) ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                                .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
                    }
                }
                db.execSQL(sql.append(")").toString());
                for (Field field : Model.columns(type)) {
                    Column column = field.getAnnotation(Column.class);
                    if (column.index()) {
                        db.execSQL("CREATE INDEX IF NOT EXISTS index_" + table + "_" + column.name()
                                + " ON " + table + "(" + column.name() + ")");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Cache.database = db;
    }

    /** Transactions nest; each begin needs an end, and only a marked success commits. */
    public static void beginTransaction() {
        Cache.database.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.database.setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.database.endTransaction();
    }
}
