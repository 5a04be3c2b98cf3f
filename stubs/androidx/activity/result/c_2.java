// Stand-in for c_2, the class into which the build merged the ads SDK's full-screen content
// callback and its query-info callback (the SDK is not served in the version the app calls):
// p() when a full-screen ad is dismissed, r() when it fails to show, onQueryInfo(info) with the
// signals a banner query made. Subclasses override what they listen to.
package androidx.activity.result;

public class c_2 {

    public void p() {
    }

    public void r() {
    }

    public void onQueryInfo(String queryInfo) {
    }
}
