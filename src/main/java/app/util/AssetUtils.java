/*
 * Static helpers that read an asset into a string and report screen-size classes from the
 * application's current configuration.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;

import com.belvadex.newsplus.NPApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bundled assets and the screen-size flags that the layouts are chosen by.
 */
public final class AssetUtils {
    /** Reads a bundled asset, such as "feeds.json", as UTF-8 text. */
    public static String readAsset(Context context, String name) throws IOException {
        // try-with-resources closes the stream even when reading fails; an IOException, such as
        // for a missing asset, reaches the caller.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 and decodes only once, so a multi-byte
            // character split across two chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** A tablet: the shortest side is 600dp or more. */
    public static boolean isTabletUi() {
        // smallestScreenWidthDp does not change with rotation, so a device counts as a tablet in
        // both portrait and landscape. NPApplication.instance must already be set.
        return NPApplication.instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Android's large or xlarge screen size class. */
    public static boolean isLargeScreen() {
        // Uses the screenLayout size bits rather than a dp width, so this can differ from
        // isTabletUi on the same device.
        return NPApplication.instance.getResources().getConfiguration()
                .isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /** The activities set their own Toolbar as action bar. */
    public static boolean usesCustomToolbar() {
        return true;
    }

    /** The tablet grid already gives wide rows, so the large-headlines switch is left out there. */
    public static boolean isLargeHeadlinesDisabled() {
        return isTabletUi();
    }
}
