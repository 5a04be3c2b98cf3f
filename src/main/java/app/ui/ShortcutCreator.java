/*
 * Builds one dynamic launcher shortcut per feed and pushes it through ShortcutManagerCompat.
 * IconCache.fetch can read the disk or the network, so addShortcut must be called off the main
 * thread.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.belvadex.newsplus.activities.MainActivity;
import com.belvadex.newsplus.database.dao.FeedDAO;

import icons.IconCache;

/**
 * Publishes a launcher shortcut for each feed shown (through ShortcutTask, off the main thread):
 * it opens MainActivity with APP_SHORTCUT_INTENT_EXTRA_FEED_ID set to the feed's objectId, and
 * shows the site's icon. The launcher keeps the most recent ones when there are too many.
 */
public final class ShortcutCreator {
    public final Context context;

    public ShortcutCreator(Context context) {
        // The application context is kept, so this object holds on to no Activity however long it
        // lives.
        this.context = context.getApplicationContext();
    }

    public void addShortcut(FeedDAO feed) {
        // A feed the user added has no objectId, and getFeedFromIntent finds feeds only by it.
        if (feed.objectId == null)
            return;
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .putExtra("APP_SHORTCUT_INTENT_EXTRA_FEED_ID", feed.objectId);
        // A fixed id of "feed_" plus the objectId means pushing the same feed again updates its
        // shortcut instead of adding another.
        ShortcutInfoCompat.Builder shortcut = new ShortcutInfoCompat.Builder(context, "feed_" + feed.objectId)
                .setShortLabel(feed.title)
                .setIntent(intent);
        Bitmap icon = IconCache.INSTANCE.fetch(context, feed.website);
        // With no icon the shortcut is still pushed, only without an icon.
        if (icon != null)
            shortcut.setIcon(IconCompat.createWithBitmap(icon));
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut.build());
    }
}
