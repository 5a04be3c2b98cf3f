// Stand-in for the ads SDK's banner listener (the SDK is not served in the version the app calls):
// b(error) when a load fails, e() when an ad is loaded.
package m6;

public abstract class c_2 {

    public void b(h_2 loadAdError) {
    }

    public void e() {
    }
}
