/*
 * A singleton LRU cache of byte arrays whose limit is counted in bytes; initialize must run before
 * getInstance, which returns null until then.
 */
package cache;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LruCache;

/**
 * The app's in-memory byte cache, sized at an eighth of the heap the device gives the app
 * (a memory class of 64 MB gives 8 MB) and emptied when the system runs low on memory.
 */
public final class MemoryCache {
    private static MemoryCache instance;

    public final LruCache<String, byte[]> cache;

    private MemoryCache(int maxBytes) {
        cache = new LruCache<String, byte[]>(maxBytes) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // Each entry is sized by its length, so the limit given to the constructor is in
                // bytes, not entries.
                return value.length;
            }
        };
    }

    public static void initialize(Context context) {
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // getMemoryClass is in megabytes: 64 * 1024 * 1024 / 8 = 8388608 bytes. Calling initialize
        // again replaces the cache and drops what it held.
        instance = new MemoryCache(memoryClass * 1024 * 1024 / 8);
    }

    public static MemoryCache getInstance() {
        return instance;
    }

    public void clear() {
        cache.evictAll();
    }
}
