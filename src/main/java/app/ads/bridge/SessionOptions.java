package app.ads.bridge;

/**
 * The options that EventBridge.getSession takes with a name; only the type is named.
 */
public interface SessionOptions {
}
