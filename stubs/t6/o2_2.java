// Stand-in for the ads SDK's background initialization task (the SDK is not served in the version
// the app calls).
package t6;

import android.content.Context;

public final class o2_2 implements Runnable {

    public final q2_2 settings;
    public final Context context;

    public o2_2(q2_2 settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void run() {
        settings.d(context);
    }
}
