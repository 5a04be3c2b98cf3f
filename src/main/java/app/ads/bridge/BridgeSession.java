package app.ads.bridge;

/**
 * What EventBridge.getSession hands back for a name; nothing in the app opens one yet.
 */
public interface BridgeSession {
}
