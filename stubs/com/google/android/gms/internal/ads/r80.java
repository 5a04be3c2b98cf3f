// Stand-in for r80, a class that the build merged into the Mobile Ads SDK's package (not served
// here); the headlines adapter uses it as its image prefetcher, so it gets only that behaviour:
// a set of image URLs already requested, and a disk-cache prefetch through Fresco.
package com.google.android.gms.internal.ads;

import app.images.ImageTaskManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.HashSet;
import java.util.Set;

public final class r80 {

    public final Set<String> requested = new HashSet<>();

    /** The int chose the merged class's behaviour; the adapter only uses 0, the prefetcher. */
    public r80(int mergedClassId) {
    }

    /** Whether the URL was already requested (bound in a row or prefetched). */
    public boolean l(String url) {
        return requested.contains(url);
    }

    /** Marks the URL as requested. */
    public void n(String url) {
        requested.add(url);
    }

    /** Prefetches the image to Fresco's disk cache; loadFeed cancels it through ImageTaskManager. */
    public static void m(String url) {
        ImageTaskManager.getInstance().add(
                Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(url), null));
    }
}
