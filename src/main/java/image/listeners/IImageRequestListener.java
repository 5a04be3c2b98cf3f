package image.listeners;

/**
 * Told by ImageRequestDispatcher, while it is enabled, when an image's load status changes
 * (onStatus) and when its visibility changes (onRelease).
 */
public interface IImageRequestListener {
    void onStatus();

    void onRelease();
}
