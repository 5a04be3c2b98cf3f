/*
 * A three-level lookup for site icons: an in-memory map keyed by website, PNG files named by a
 * hash of the website, and a blocking HTTP fetch of the host's favicon. fetch fills each faster
 * level from a slower one, so later calls for the same site return from memory. No method here
 * removes an entry from memory.
 */
package icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Site icons for the toolbar and the feed shortcuts: kept in memory, on disk under cache/icons,
 * and fetched from the site's /favicon.ico when neither holds one. Example: the website
 * "https://example.org/news/" is fetched from "https://example.org/favicon.ico" and stored as
 * cache/icons/<hex hash of the website>.png.
 */
public final class IconCache {
    public static final IconCache INSTANCE = new IconCache();

    /**
     * A concurrent map because fetch runs on worker threads, such as ToolbarIconFetcher's; it
     * rejects null keys, which is why both methods check for null first.
     */
    public final Map<String, Bitmap> memory = new ConcurrentHashMap<>();

    /** The icon already in memory, or null; cheap enough for the main thread. */
    public Bitmap getCached(String website) {
        return website == null ? null : memory.get(website);
    }

    /** Memory, then disk, then the network; null when the site has no icon that decodes. */
    public Bitmap fetch(Context context, String website) {
        if (website == null)
            return null;
        Bitmap icon = memory.get(website);
        if (icon != null)
            return icon;
        // The name comes from String.hashCode in hex, so the same website maps to the same file on
        // every launch.
        File file = new File(new File(context.getCacheDir(), "icons"),
                Integer.toHexString(website.hashCode()) + ".png");
        // A file that fails to decode yields null and leads to a fresh download, whose result
        // overwrites it.
        icon = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (icon == null) {
            icon = download(website);
            if (icon != null)
                save(icon, file);
        }
        if (icon != null)
            memory.put(website, icon);
        return icon;
    }

    public static Bitmap download(String website) {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(new URL(website), "/favicon.ico").openConnection();
            // Ten-second limits on connecting and on each read bound how long the calling thread
            // blocks.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode; an HTTP error status makes
                // getInputStream throw instead.
                return BitmapFactory.decodeStream(in);
            } finally {
                // Runs after the stream is closed, whether decoding worked or not.
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** A failed write only costs a download next time. */
    public static void save(Bitmap icon, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // Removing the partly written file makes a later fetch download again instead of
            // decoding a broken file.
            file.delete();
        }
    }
}
