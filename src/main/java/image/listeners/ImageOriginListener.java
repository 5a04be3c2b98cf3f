package image.listeners;

/**
 * Listener told about the origin of a loaded image.
 */
public interface ImageOriginListener {
    /**
     * Called when image load is complete.
     */
    void onImageLoaded(String id, int origin, String uri, boolean viaSmallCache);
}
