package image.listeners;

/**
 * Told by ImageRequestDispatcher, while it is enabled, when an image's load status changes
 * (onStatus) and when its visibility changes (onVisibilityUpdated).
 */
public interface IImageRequestListener {
    void onStatus();

    void onVisibilityUpdated();
}
