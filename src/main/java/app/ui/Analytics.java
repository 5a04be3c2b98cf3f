/*
 * A static wrapper that forwards named events, with or without parameters, to one
 * FirebaseAnalytics instance.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's event log: hands each event to Firebase Analytics. NPApplication calls init at start,
 * before any screen logs.
 */
public final class Analytics {
    /**
     * Null until init runs; any log call before then throws NullPointerException.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logEvent(Bundle params, String name) {
        // The arguments are passed in Firebase's name-then-parameters order; a null Bundle logs
        // the event with no parameters.
        firebaseAnalytics.logEvent(name, params);
    }

    /** A user action, such as "settings_rate", logged as an event of that name. */
    public static void logAction(String action) {
        logEvent(null, action);
    }

    /** An event without parameters, such as "ads_remove_purchased". */
    public static void logSimpleEvent(String name) {
        logEvent(null, name);
    }
}
