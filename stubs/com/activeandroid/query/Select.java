// Stand-in for ActiveAndroid's Select (the ORM is not served by any registry here): starts a query
// of all columns of one model's table.
package com.activeandroid.query;

public final class Select {
    public From from(Class<?> type) {
        return new From(type);
    }
}
