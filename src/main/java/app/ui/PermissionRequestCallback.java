/*
 * Holds two untyped values whose meaning depends on which interface is called. For a permission
 * result, target is a Context and payload is a notifications request callback. As a critical
 * section, target is an Uploader and payload is a map of dropped counts by key. Each path casts
 * its values and throws ClassCastException if the object was built for the other path.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.PreferenceManager;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.ClientHealthMetricsStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.lang.reflect.Field;
import java.util.Map;

import app.common.CompletionCallback;

/**
 * Two-value callback: as a permission result callback it reports the notifications
 * permission answer, as a critical section it records dropped log events for an uploader.
 */
public final class PermissionRequestCallback implements SynchronizationGuard.CriticalSection<Object>,
        ActivityResultCallback<Boolean> {
    public final Object target;
    public final Object payload;

    public PermissionRequestCallback(Object target, Object payload) {
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onActivityResult(Boolean result) {
        Boolean isGranted = result;
        Context context = (Context) target;
        Notifications.RequestCallback callback = (Notifications.RequestCallback) payload;

        Logger.debug(Notifications.TAG, "Is notifications permission request granted? " + isGranted);

        // Stored whatever the answer, so the flag records that the request was made, not that it
        // was granted.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_ask_permission_notifications", true).apply();
        Bundle params = new Bundle();
        // The result must be non-null, because putBoolean unboxes it.
        params.putBoolean("granted", isGranted);
        Analytics.logEvent(params, "notifications_permission_request");

        ((CompletionCallback) callback).onComplete();
    }

    @Override
    public Object execute() {
        Uploader uploader = (Uploader) target;
        Map<String, Integer> droppedCounts = (Map<String, Integer>) payload;
        ClientHealthMetricsStore clientHealthMetricsStore = clientHealthMetricsStore(uploader);
        // Each entry records its count under the invalid-payload reason, with the key as the log
        // source; an empty map records nothing.
        for (Map.Entry<String, Integer> entry : droppedCounts.entrySet()) {
            clientHealthMetricsStore.recordLogEventDropped(
                    entry.getValue(), LogEventDropped.Reason.INVALID_PAYLOD, entry.getKey());
        }
        // The critical section has no result to return.
        return null;
    }

    // The Uploader keeps its store in a private field and offers no getter for it.
    private static ClientHealthMetricsStore clientHealthMetricsStore(Uploader uploader) {
        try {
            // Depends on the private field keeping exactly this name; a rename shows up as an
            // IllegalStateException wrapping the reflection failure.
            Field field = Uploader.class.getDeclaredField("clientHealthMetricsStore");
            field.setAccessible(true);
            return (ClientHealthMetricsStore) field.get(uploader);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
