package app.ui;

public final class Notifications {
    /**
     * Shared with PermissionRequestCallback, which logs the permission result under this tag.
     */
    public final static String TAG = Logger.makeTag(Notifications.class);

    // Marker for callers waiting on the notifications permission request.
    public interface RequestCallback {
    }
}
