/*
 * A Runnable that, when run, asks its AdManager to restore purchases on whatever thread runs it.
 */
package app.ui;

import utils.AdManager;

/** What the settings' restore_purchase runs once the billing client is connected. */
public final class RestoreTask implements Runnable {
    public final AdManager manager;

    public RestoreTask(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.restorePurchases();
    }
}
