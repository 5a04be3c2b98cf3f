/*
 * Maps settings preference keys to the drawable resource ids used as their icons. The constructor
 * fills all 16 entries, so each new instance starts with the same contents. Looking up a key that
 * is not listed returns null.
 */
package app.article;

import com.belvadex.newsplus.ru.R;

import java.util.HashMap;

/**
 * Represents a map of preference keys and drawable resources
 */
public final class SettingsIconMap extends HashMap<String, Integer> {
    /**
     * Each key is put once, so no entry here overwrites another.
     */
    public SettingsIconMap() {
        put("dark_theme",        R.drawable.invert_colors_24px);
        put("text_size",         R.drawable.format_size_24px);
        put("large_headlines",   R.drawable.photo_size_select_small_24px);
        put("clear_cache",       R.drawable.storage_24px);
        put("remove_ads",        R.drawable.ad_off_24px);
        put("restore_purchase",  R.drawable.settings_backup_restore_24px);
        // "removed_ads" and "remove_ads" are separate keys, each with its own icon.
        put("removed_ads",       R.drawable.priority_24px);
        put("share",             R.drawable.share_24px);
        put("rate",              R.drawable.star_rate_24px);
        put("more_apps",         R.drawable.apps_24px);
        put("contact",           R.drawable.mail_24px);
        put("website",           R.drawable.web_24px);
        put("facebook",          R.drawable.facebook_24px);
        put("privacy",           R.drawable.shield_lock_24px);
        put("developer",         R.drawable.code_24px);
        put("version",           R.drawable.info_24px);
    }
}
