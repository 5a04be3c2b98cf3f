// Stand-in for the ads SDK's ad request and its builder (the SDK is not served in the version the
// app calls). The app sets nothing on the builder; a is what the request was built from.
package m6;

public final class e_2 {

    public final a_2 a;

    public e_2(a_2 builder) {
        this.a = builder;
    }

    public static final class a_2 {
    }
}
