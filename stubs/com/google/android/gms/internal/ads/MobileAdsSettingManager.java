// Stand-in for the ads SDK's setting manager (the SDK is not served in the version the app calls):
// one per process; MainActivity.initializeAds starts it and onResume sets the muted state through
// it. initLock and serviceLock are its locks, initializing is set while it initializes,
// initialized once it is, service is the settings service that createService(context) makes.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.os.RemoteException;

public final class MobileAdsSettingManager {

    public static final MobileAdsSettingManager instance = new MobileAdsSettingManager();

    public final Object initLock = new Object();
    public final Object serviceLock = new Object();
    public boolean initializing;
    public boolean initialized;
    public Service service;

    public static MobileAdsSettingManager getInstance() {
        return instance;
    }

    /** Creates the settings service on first use. */
    public void createService(Context context) {
        if (service == null)
            service = new Service();
    }

    /** The service is ready, and its initialization listener is told so. */
    public void initialize(Context context) {
        service.initialized = true;
        if (service.listener != null)
            service.listener.onInitialized();
    }

    /** The settings that the SDK keeps for the app. */
    public static final class Service {
        public boolean initialized;
        public boolean muted;
        public InitializationListener listener;
        public AdapterCreator adapterCreator;

        public void setInitializationListener(InitializationListener listener) throws RemoteException {
            this.listener = listener;
        }

        /** Sets where mediation adapters come from. */
        public void setAdapterCreator(AdapterCreator adapterCreator) throws RemoteException {
            this.adapterCreator = adapterCreator;
        }

        public void setAppMuted(boolean muted) throws RemoteException {
            this.muted = muted;
        }
    }
}
