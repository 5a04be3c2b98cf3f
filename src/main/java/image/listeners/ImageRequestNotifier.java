package image.listeners;

import com.facebook.drawee.backends.pipeline.info.ImagePerfNotifier;

/**
 * The dispatcher as Fresco's perf listeners see it: the notifier they report each image's load
 * status and visibility to.
 */
public interface ImageRequestNotifier extends ImagePerfNotifier {
}
