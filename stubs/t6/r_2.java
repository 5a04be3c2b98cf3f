// Stand-in for the ads SDK's flag store (the SDK is not served in the version the app calls):
// d.c.a(flag) reads a flag's value; with no server to send values, each flag keeps its default.
package t6;

import java.util.HashMap;
import java.util.Map;

public final class r_2 {

    public static final r_2 d = new r_2();

    public final Flags c = new Flags();

    public static final class Flags {
        public final Map<String, Boolean> values = new HashMap<>();

        public Object a(String flag) {
            Boolean value = values.get(flag);
            return value != null ? value : Boolean.FALSE;
        }
    }
}
