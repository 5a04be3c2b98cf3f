/*
 * Remembers which image URLs were already asked for, so each is fetched once, and starts Fresco
 * disk prefetches that ImageTaskManager can cancel as a group.
 */
package app.images;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * The headlines list's image prefetcher: a set of image URLs already requested, and a disk-cache
 * prefetch through Fresco.
 */
public final class ImagePrefetcher {

    /**
     * A plain HashSet with no locking, so it must be used from one thread; no method here removes
     * a URL once it is marked.
     */
    public final Set<String> requested = new HashSet<>();

    /** Whether the URL was already requested (bound in a row or prefetched). */
    public boolean isRequested(String url) {
        return requested.contains(url);
    }

    public void markRequested(String url) {
        requested.add(url);
    }

    /** Prefetches the image to Fresco's disk cache; loadFeed cancels it through ImageTaskManager. */
    public static void prefetch(String url) {
        // Registering the returned DataSource is what lets cancelAll close it later; a prefetch
        // left out could not be stopped when another feed loads.
        ImageTaskManager.getInstance().add(
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null));
    }
}
