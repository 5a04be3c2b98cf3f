/*
 * A shared sentinel id, boxed as a Long, for code that stores feed or item ids.
 */
package app.data;

public final class DefaultIds {
    /** The id of no feed or item, as arguments and prefs store it when none is chosen. */
    public static final Long NO_ID = -1L;
}
