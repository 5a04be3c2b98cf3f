// Stand-in for the ads SDK's ad format (the SDK is not served in the version the app calls).
package m6;

public enum b_2 {
    BANNER
}
