// Stand-in for the ads SDK's state check (the SDK is not served in the version the app calls).
package n7;

public final class l_2 {

    /** Throws IllegalStateException with the message unless the condition holds. */
    public static void j(String message, boolean condition) {
        if (!condition)
            throw new IllegalStateException(message);
    }
}
