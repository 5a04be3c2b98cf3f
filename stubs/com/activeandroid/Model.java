// Stand-in for ActiveAndroid's Model (the ORM is not served by any registry here): a row of the
// table named by the subclass's @Table, one column per @Column field.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    /** The row id; null until the first save. */
    private Long id;

    public final Long getId() {
        return id;
    }

    /** Inserts the row on the first save and updates the same row (same id) after that. */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                values.put(field.getAnnotation(Column.class).name(), toSql(field.get(this)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        String table = Cache.getTableName(getClass());
        if (id == null) {
            // A failed insert throws here; ActiveAndroid's save calls insert, which gives -1 as
            // the id instead of throwing.
            id = Cache.database.insertOrThrow(table, null, values);
        } else {
            Cache.database.update(table, values, "Id = ?", new String[]{id.toString()});
        }
    }

    /** Rows that reference this one with ON DELETE CASCADE go with it. */
    public final void delete() {
        // Only the row is deleted here; ActiveAndroid also drops the object from its entity cache
        // and notifies content observers of the change.
        Cache.database.delete(Cache.getTableName(getClass()), "Id = ?", new String[]{toSql(id)});
    }

    /** The rows of type whose column foreignKey holds this row's id. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + " = ?", id).execute();
    }

    /** Fills the fields from the cursor's current row; a model reference is loaded by its id. */
    public final void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        try {
            for (Field field : columns(getClass())) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                Object value;
                if (cursor.isNull(index)) value = null;
                else if (type == String.class) value = cursor.getString(index);
                else if (type == int.class) value = cursor.getInt(index);
                else if (type == long.class) value = cursor.getLong(index);
                else if (type == boolean.class) value = cursor.getInt(index) != 0;
                else if (type == Date.class) value = new Date(cursor.getLong(index));
                else value = new Select().from(type).where("Id = ?", cursor.getLong(index)).executeSingle();
                field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text SQLite gets for a field value or a query argument; INTEGER columns turn it back
     * into a number. Example: true gives "1", a Date its milliseconds, a saved model its row id.
     */
    public static String toSql(Object value) {
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        if (value instanceof Model) return toSql(((Model) value).id);
        return value == null ? null : value.toString();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) fields.add(field);
        }
        return fields;
    }
}
