/*
 * A thin layer over android.util.Log in which every level checks one static flag first, so a
 * single assignment silences all output.
 */
package app.ui;

import android.util.Log;

/**
 * The app's log: one tag per class and one switch for all output, which NPApplication turns off.
 */
public final class Logger {
    /**
     * Public and read on every call; it starts true, so anything logged before it is cleared still
     * goes out.
     */
    public static boolean loggingEnabled = true;

    /** The class's simple name, so FeedParser logs under "FeedParser". */
    public static String makeTag(Class<?> cls) {
        // getSimpleName drops the package, so two classes with the same simple name log under the
        // same tag.
        return cls.getSimpleName();
    }

    public static void verbose(String tag, String message) {
        if (loggingEnabled) Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        if (loggingEnabled) Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        if (loggingEnabled) Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        if (loggingEnabled) Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        if (loggingEnabled) Log.e(tag, message);
    }
}
