// Stand-in for the User Messaging Platform's thread helpers (the consent SDK is not served here):
// its calls must come from the main thread, and its answers are posted there.
package consent;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread.");
        }
    }
}
