package utils;

/** What the check at start runs once the billing client is connected: ask for the purchases made. */
public final class BillingConnectionListener implements Runnable {
    public final AdManager manager;

    public BillingConnectionListener(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.queryPurchases();
    }
}
