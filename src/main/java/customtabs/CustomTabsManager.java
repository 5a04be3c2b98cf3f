/*
 * A plain holder of three mutable fields, shared by MainActivity and TabsServiceConnection without
 * locking.
 */
package customtabs;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

/**
 * MainActivity's custom-tabs state: the connection bound in onStart, the client it delivers, and
 * the session openArticleUrl makes from that client. onStop clears all three.
 */
public final class CustomTabsManager {
    /**
     * Set by TabsServiceConnection when the service connects and cleared when it disconnects.
     */
    public CustomTabsClient client;
    public CustomTabsSession session;
    public TabsServiceConnection connection;
}
