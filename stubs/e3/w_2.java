// Stand-in for the ads SDK's initialization task for its second executor (the SDK is not served in
// the version the app calls).
package e3;

import android.content.Context;

import t6.q2_2;

public final class w_2 implements Runnable {

    public final q2_2 settings;
    public final Context context;

    public w_2(q2_2 settings, Context context) {
        this.settings = settings;
        this.context = context;
    }

    @Override
    public void run() {
        settings.d(context);
    }
}
