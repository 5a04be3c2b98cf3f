/*
 * Builds TextAppearanceSpan objects for a text type, a color code and a scale, and memoizes them
 * in a static Hashtable so repeated requests return the same span instance. Each new span copies
 * family, style and link color from a platform text appearance, Material on Lollipop and later or
 * DeviceDefault before that. It then replaces the size with a scaled one and the color with one
 * picked by the color code.
 */
package app.headlines;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.style.TextAppearanceSpan;

import java.util.Hashtable;

public final class TextStyleCache {

    /**
     * Shared by all callers for the life of the process and never cleared, so it grows by one
     * entry per distinct key.
     */
    public final static Hashtable<String, TextAppearanceSpan> cache;

    static {
        cache = new Hashtable<>();
    }

    public static TextAppearanceSpan getTextAppearance(final Context context, final int textType, final int textColor, final double scale) {
        // The key joins the type, the color code and the scale. For example, type 1 with color 2
        // at scale 1.5 gives "1-2-1.5".
        final String key = String.valueOf(textType) + '-' + textColor + '-' + scale;
        // The scale appears in the key through Double's string form, so 1 and 1.0 both give "1.0",
        // but nearby doubles such as 1.1 and 1.1000001 give separate entries.
        TextAppearanceSpan textAppearanceSpan = cache.get(key);
        if (textAppearanceSpan == null) {
            // Only types 0, 1 and 2 build a span. Color codes 0, 1 and 2 pick a color; any other
            // code leaves color null when the span is constructed.
            switch (textType) {
                case 0: {
                    ColorStateList color = null;
                    switch (textColor) {
                        case 0:
                            color = ColorStateList.valueOf(Color.rgb(50, 50, 50));
                            break;
                        case 1:
                            color = ColorStateList.valueOf(Color.argb(153, 255, 255, 255));
                            break;
                        case 2:
                            color = ColorStateList.valueOf(Color.rgb(255, 255, 255));
                            break;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final TextAppearanceSpan styleSpan = new TextAppearanceSpan(context, android.R.style.TextAppearance_Material_Title);
                        // The size is rounded twice, first at 80 percent of the title size and
                        // then after scaling. For example, 60px at scale 1.5 gives round(48.0) =
                        // 48, then 72.
                        final TextAppearanceSpan span = new TextAppearanceSpan(styleSpan.getFamily(), styleSpan.getTextStyle(), Math.round(Math.round((float) styleSpan.getTextSize() * 0.8f) * (float) scale), color, styleSpan.getLinkTextColor());
                        textAppearanceSpan = span;
                    }
                    else {
                        final TextAppearanceSpan styleSpan = new TextAppearanceSpan(context, android.R.style.TextAppearance_DeviceDefault_Large);
                        // Before Lollipop, type 0 forces bold instead of copying the style and
                        // skips the 80 percent step. For example, 54px at scale 1.5 gives 81.
                        final TextAppearanceSpan span = new TextAppearanceSpan(styleSpan.getFamily(), Typeface.BOLD, (int) Math.round((double) styleSpan.getTextSize() * scale), color, styleSpan.getLinkTextColor());
                        textAppearanceSpan = span;
                    }
                    break;
                }
                case 1: {
                    final TextAppearanceSpan styleSpan = new TextAppearanceSpan(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.TextAppearance_Material_Body1 : android.R.style.TextAppearance_DeviceDefault_Medium);
                    ColorStateList color = null;
                    switch (textColor) {
                        case 0:
                            // Alpha 138 of 255 is about 54 percent opaque black.
                            color = ColorStateList.valueOf(Color.BLACK).withAlpha(138);
                            break;
                        case 1:
                            color = ColorStateList.valueOf(Color.GRAY);
                            break;
                        case 2:
                            color = ColorStateList.valueOf(Color.WHITE).withAlpha(200);
                            break;
                    }
                    // Size is the base size times scale, rounded once. For example, 42px at scale
                    // 1.2 gives 50.4, which rounds to 50.
                    textAppearanceSpan = new TextAppearanceSpan(styleSpan.getFamily(), styleSpan.getTextStyle(), Math.round(styleSpan.getTextSize() * (float) scale), color, styleSpan.getLinkTextColor());
                    break;
                }
                case 2: {
                    final TextAppearanceSpan styleSpan = new TextAppearanceSpan(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.TextAppearance_Material_Body1 : android.R.style.TextAppearance_DeviceDefault_Medium);
                    ColorStateList color = null;
                    switch (textColor) {
                        case 0:
                            color = ColorStateList.valueOf(Color.BLACK).withAlpha(138);
                            break;
                        case 1:
                            color = ColorStateList.valueOf(Color.GRAY);
                            break;
                        case 2:
                            color = ColorStateList.valueOf(Color.WHITE).withAlpha(200);
                            break;
                    }
                    // Same base appearance, colors and size rule as type 1.
                    textAppearanceSpan = new TextAppearanceSpan(styleSpan.getFamily(), styleSpan.getTextStyle(), Math.round(styleSpan.getTextSize() * (float) scale), color, styleSpan.getLinkTextColor());
                    break;
                }
            }
            // Stored under the joined key so the next request with the same type, color and scale
            // skips construction.
            cache.put(key, textAppearanceSpan);
        }
        return textAppearanceSpan;
    }

}
