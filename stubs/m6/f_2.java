// Stand-in for the ads SDK's ad size (the SDK is not served in the version the app calls): a width
// and a height in dp; q is the invalid size, d marks an inline adaptive size.
package m6;

public final class f_2 {

    public static final f_2 q = new f_2(0, 0);

    public final int width;
    public final int height;
    public boolean d;

    public f_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
