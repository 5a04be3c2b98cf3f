/*
 * Relays the custom-tabs service callbacks into the shared CustomTabsManager fields.
 */
package customtabs;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Stores the browser's custom-tabs client in the manager once bound, and drops it with its session
 * when the browser goes away.
 */
public final class TabsServiceConnection extends CustomTabsServiceConnection {
    public final CustomTabsManager manager;

    public TabsServiceConnection(CustomTabsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // Only the client is stored here; a session is created from it later by the code that
        // opens tabs.
        manager.client = client;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        manager.client = null;
        // The session is dropped along with the client because it belongs to the connection that
        // was lost.
        manager.session = null;
    }
}
