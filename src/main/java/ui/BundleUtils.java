package ui;

import android.os.Bundle;

/**
 * A bundle as text for the log, e.g. {article_url=https://example.org/a} ("null" for none).
 */
public final class BundleUtils {
    public static String dump(Bundle bundle) {
        if (bundle == null)
            return "null";
        StringBuilder text = new StringBuilder("{");
        for (String key : bundle.keySet()) {
            if (text.length() > 1)
                text.append(", ");
            text.append(key).append('=').append(bundle.get(key));
        }
        return text.append('}').toString();
    }
}
