// Stand-in for the ads SDK's background initialization task (the SDK is not served in the version
// the app calls).
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class InitializationTask implements Runnable {

    public final MobileAdsSettingManager settingManager;
    public final Context context;

    public InitializationTask(MobileAdsSettingManager settingManager, Context context) {
        this.settingManager = settingManager;
        this.context = context;
    }

    @Override
    public void run() {
        settingManager.initialize(context);
    }
}
