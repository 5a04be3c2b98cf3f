// Stand-in for the ads SDK's initialization listener (the SDK is not served in the version the app
// calls): once initialization is done, the setting manager counts as initialized.
package com.google.android.gms.internal.ads;

public final class InitializationListener {

    public final MobileAdsSettingManager settingManager;

    public InitializationListener(MobileAdsSettingManager settingManager) {
        this.settingManager = settingManager;
    }

    public void onInitialized() {
        synchronized (settingManager.initLock) {
            settingManager.initializing = false;
            settingManager.initialized = true;
        }
    }
}
