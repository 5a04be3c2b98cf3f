// Stand-in for the ads SDK's settings manager (the SDK is not served in the version the app calls):
// one per process; MainActivity.initializeAds starts it and onResume sets the muted state through
// it. a and e are its locks, c is set while it initializes, d once it is initialized, f is the
// settings service that a(context) creates.
package t6;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.internal.ads.ft;

public final class q2_2 {

    public static final q2_2 instance = new q2_2();

    public final Object a = new Object();
    public final Object e = new Object();
    public boolean c;
    public boolean d;
    public Service f;

    public static q2_2 b() {
        return instance;
    }

    /** Creates the settings service on first use. */
    public void a(Context context) {
        if (f == null)
            f = new Service();
    }

    /** Initializes: the service is ready, and its initialization listener is told so. */
    public void d(Context context) {
        f.initialized = true;
        if (f.listener != null)
            f.listener.a();
    }

    /** The settings that the SDK keeps for the app. */
    public static final class Service {
        public boolean initialized;
        public boolean muted;
        public p2_2 listener;
        public ft adapterCreator;

        /** Sets the initialization listener. */
        public void T0(p2_2 listener) throws RemoteException {
            this.listener = listener;
        }

        /** Sets where mediation adapters come from. */
        public void F2(ft adapterCreator) throws RemoteException {
            this.adapterCreator = adapterCreator;
        }

        /** Sets whether ads play muted. */
        public void D4(boolean muted) throws RemoteException {
            this.muted = muted;
        }
    }
}
