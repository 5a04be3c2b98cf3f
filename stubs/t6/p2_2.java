// Stand-in for the ads SDK's initialization listener (the SDK is not served in the version the app
// calls): once initialization is done, the settings manager counts as initialized.
package t6;

public final class p2_2 {

    public final q2_2 settings;

    public p2_2(q2_2 settings) {
        this.settings = settings;
    }

    public void a() {
        synchronized (settings.a) {
            settings.c = false;
            settings.d = true;
        }
    }
}
