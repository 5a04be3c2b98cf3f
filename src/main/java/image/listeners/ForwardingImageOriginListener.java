/*
 * Fans one onImageLoaded call out to a list of ImageOriginListeners in list order. Dispatch, add
 * and remove all synchronize on this instance, so a change through those methods waits for any
 * running dispatch to finish.
 */
package image.listeners;

import java.util.ArrayList;
import java.util.Collections;

import com.facebook.common.logging.FLog;

/**
 * A ImageOriginListener that forwards calls to a list of ImageOriginListeners.
 */
public final class ForwardingImageOriginListener implements ImageOriginListener {

    public final ArrayList<ImageOriginListener> listeners;

    public ForwardingImageOriginListener(ImageOriginListener... listeners) {
        this.listeners = new ArrayList<>(listeners.length);
        Collections.addAll(this.listeners, listeners);
    }

    @Override
    public final synchronized void onImageLoaded(String id, final int origin, String uri, boolean viaSmallCache) {
        // The size is read once; addListener and removeListener share the same lock, so they
        // cannot change the list during this loop.
        int size = this.listeners.size();
        for(int i = 0; i < size; i++) {
            ImageOriginListener listener = listeners.get(i);
            if (listener != null) {
                try {
                    listener.onImageLoaded(id, origin, uri, viaSmallCache);
                } catch (Exception e) {
                    FLog.e("ForwardingImageOriginListener", "InternalListener exception in onImageLoaded", e);
                }
            }
        }
    }

    public final synchronized void addListener(ImageOriginListener listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(ImageOriginListener listener) {
        // remove deletes only the first equal entry, so a listener added twice stays registered
        // once.
        listeners.remove(listener);
    }
}
