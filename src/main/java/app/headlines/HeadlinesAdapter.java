/*
 * Binds a list of ItemDAO headlines to a RecyclerView laid out as a grid, choosing for each
 * position a layout type (pickLayoutType) and a view type (getItemViewType) that selects one of
 * the row layouts. Both choices are partly random, so they are cached per position in layoutCache
 * and viewTypeCache and stay fixed until setItems clears them. onBindViewHolder fills a holder
 * with styled title, date/author and summary text and a Fresco image, then sets the row height and
 * the left-image width. On tablets, computeSpans turns layout types into span widths on a 6-span
 * grid, kept in spanSizes.
 */
package app.headlines;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;

import com.activeandroid.Model;
import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import app.images.ImagePrefetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import app.article.HeadlinesAdapterListener;

import app.text.TextJoiner;

import app.ui.AppPreferences;
import app.ui.RelativeDateFormatter;
import app.ui.SettingsDialogs;
import app.ui.TextCache;

import app.util.AssetUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;

import com.facebook.imagepipeline.common.RotationOptions;

/**
 * A RecyclerView adapter that shows headline items.
 */
public final class HeadlinesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tablet mode uses the 6-span grid, per-position span sizes and randomised layout types;
     * handheld mode always uses layout type 2.
     */
    public final boolean isTablet;
    public final boolean isCompact;
    /**
     * The only mutable mode flag; it affects the view type of imaged handheld items and the
     * compact row height, but view types already cached keep their value until setItems clears the
     * cache.
     */
    public boolean isExpanded;
    public final boolean isNightMode;

    /**
     * Stored as passed, not copied: setItems clears and refills this same list object, so the
     * caller's list changes with it.
     */
    public final List<ItemDAO> items;
    /**
     * Maps position to span width; computeSpans replaces the whole map, and a position missing
     * from it reads as 0.
     */
    public SparseIntArray spanSizes = new SparseIntArray(); // span size per position, tablet only
    /**
     * Caches pickLayoutType results per position so the random choice is made once.
     */
    public final SparseIntArray layoutCache = new SparseIntArray();
    /**
     * Caches getItemViewType results per position; RecyclerView asks for the type repeatedly and
     * must get the one the holder was created for.
     */
    public final SparseIntArray viewTypeCache = new SparseIntArray();
    public final ImagePrefetcher imagePrefetcher = new ImagePrefetcher();
    public final ArticleClickListener.ClickCallback clickCallback;

    /**
     * Construct an adapter
     *
     * @param items          the list of items this adapter will show
     * @param isTablet       whether the device is a tablet
     * @param isCompact      whether the layout should be compact
     * @param isExpanded     whether the articles should be expanded
     * @param isNightMode    whether night mode should be enabled
     * @param clickCallback  callback for clicks on items
     */
    public HeadlinesAdapter(ArrayList<ItemDAO> items, boolean isTablet, boolean isCompact,
                            boolean isExpanded, boolean isNightMode, HeadlinesAdapterListener clickCallback) {
        this.items = items;
        this.isTablet = isTablet;
        this.isCompact = isCompact;
        this.isExpanded = isExpanded;
        this.isNightMode = isNightMode;
        this.clickCallback = clickCallback;

        // Stable ids come from getItemId, which uses each model's database id.
        setHasStableIds(true);
        notifyDataSetChanged();
    }

    /**
     * Maps a layout type to spans out of 6: type 0 takes 1, type 1 takes 2, type 2 and unknown
     * types take 3 (half a row), type 3 takes 4 and type 4 takes the full row of 6.
     */
    public static int spanForType(int type) {
        switch (type) {
            case 0: return 1;
            case 1: return 2;
            case 3: return 4;
            case 4: return 6;
            case 2:
            default: return 3;
        }
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final long getItemId(int position) {
        // Returning NO_ID for an empty list avoids calling get on it.
        if (items.isEmpty()) {
            return RecyclerView.NO_ID;
        }
        Model model = items.get(position);
        return model != null ? model.getId() : RecyclerView.NO_ID;
    }

    /**
     * View types are 0 top image, 3 left image, 4 text only and 5 full image (see
     * onCreateViewHolder). Items without a featured image always get 4. On handhelds, expanded
     * mode gives 5 or 0 as Chance.percent(10) decides. Otherwise position 0 of a non-compact list
     * gets 0 and every other imaged item falls through to 3. For example, a phone in normal mode
     * shows item 0 with a top image and item 1 with a left image.
     */
    @Override
    public final int getItemViewType(int position) {
        int scale = viewTypeCache.get(position, -1);
        if (scale != -1) {
            return scale;
        }

        ItemDAO item = items.get(position);
        if (item.featuredImageUrl != null) {
            if (isTablet) {
                // Tablet layout types here come from 0 to 3, which all map to view type 0 unless
                // the full-image chance applies first.
                int type = pickLayoutType(position);
                boolean hasThumbImage = item.featuredImageUrl != null;

                // On tablets, items that Chance.percent selects take the full-image view 5 before the
                // layout type is considered.
                if (hasThumbImage && Chance.percent(isTablet ? 10 : 5)) {
                    scale = 5;
                } else if (!hasThumbImage) {
                    scale = 4;
                } else {
                    // Layout types 0 to 3 map to the top view. Type 4 is split between the
                    // left-image and top views by Chance.percent.
                    switch (type) {
                        case 0:
                            scale = isTablet ? 0 : 3;
                            break;
                        case 1:
                        case 2:
                        case 3:
                            scale = 0;
                            break;
                        case 4:
                            if (Chance.percent(isTablet ? 40 : 80)) {
                                scale = 3;
                            } else {
                                scale = 0;
                            }
                            break;
                        default:
                            scale = 5;
                            break;
                    }
                }
            } else if (isExpanded) {
                if (Chance.percent(10)) {
                    scale = 5;
                } else {
                    scale = 0;
                }
            } else if (!isCompact && position == 0) {
                scale = 0;
            }
        } else {
            scale = 4;
        }

        // -1 means no branch chose a type, so imaged items default to the left-image layout.
        if (scale == -1) {
            scale = 3;
        }
        // Caching keeps later calls for the same position from drawing a different random type.
        viewTypeCache.put(position, scale);
        return scale;
    }

    /**
     * The holder fields record the last bind; text and image are rebuilt only when one of them or
     * the item changes.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        NewsViewHolder viewHolder = (NewsViewHolder) vh;

        // A new listener on each bind captures the current position; keeping the one from an
        // earlier bind would open the wrong article after recycling.
        viewHolder.itemView.setOnClickListener(new ArticleClickListener(position, clickCallback));

        // Both values come from the per-position caches, so they match what was used to create
        // this holder.
        final int type = getItemViewType(position);
        final int layout = pickLayoutType(position);
        final ItemDAO item = items.get(position);

        if (item.featuredImageUrl != null) {
            // Recorded in the prefetcher whether or not the text is rebuilt below.
            imagePrefetcher.markRequested(item.featuredImageUrl);
        }

        Context context = viewHolder.itemView.getContext();
        int textSizePercent = AppPreferences.getTextSize(context);
        // A rebind is needed when the holder last showed another item, view type, text size or
        // night mode; otherwise the previous text, image and cached height are reused.
        boolean needsRebind = item != viewHolder.itemDao
                || type != viewHolder.viewType
                || textSizePercent != viewHolder.textSizePercent
                || isNightMode != viewHolder.nightMode;

        if (needsRebind) {
            viewHolder.itemDao = item;
            viewHolder.viewType = type;
            viewHolder.textSizePercent = textSizePercent;
            viewHolder.nightMode = isNightMode;
            // -1 forces the text height to be measured again further down.
            viewHolder.measuredHeight = -1;

            // Title, author and summary strings are passed through TextCache's cache before
            // display.
            String title = item.title != null ? TextCache.getInstance().cache.get(item.title) : null;

            boolean largeScreen = AssetUtils.isLargeScreen();
            boolean showImage = item.featuredImageUrl != null && viewHolder.image != null;

            // The summary is only shown for text-only items
            String summary = null;
            // Needs no shown image, a large screen and a layout type other than 0; an empty or
            // missing summary falls back to the article content.
            if (!showImage && largeScreen && layout != 0) {
                String summaryText = item.summary != null && item.summary.length() > 0
                        ? item.summary
                        : item.content;
                if (summaryText != null) {
                    // Cut to the first 1500 characters, so a 4000-character body becomes 1500
                    // characters before caching.
                    if (summaryText.length() >= 1500) {
                        summaryText = summaryText.substring(0, 1500);
                    }
                    summary = TextCache.getInstance().cache.get(summaryText);
                }
            }

            // Dates in the future are shown as now
            Date date = item.date;
            Date now = new Date();
            // Clamped so formatRelative never receives a future date.
            if (date != null && date.after(now)) date = now;

            String dateAuthor = null;
            // Joined as date, bullet, author when both exist, otherwise whichever is present,
            // otherwise null.
            if (date != null && item.author != null) {
                String authStr = TextCache.getInstance().cache.get(item.author);
                dateAuthor = TextJoiner.join(RelativeDateFormatter.formatRelative(date), " \u2022 ", authStr);
            } else if (date != null) {
                dateAuthor = RelativeDateFormatter.formatRelative(date);
            } else if (item.author != null) {
                String authStr = TextCache.getInstance().cache.get(item.author);
                dateAuthor = authStr;
            }

            // Style colour set: 2 for the full-image layout regardless of night mode, otherwise 1
            // at night and 0 by day.
            final int textColorType = type == 5
                    ? 2
                    : (isNightMode ? 1 : 0);

            // Percent to factor; a text size of 120 gives 1.2.
            double sizeMultiplier = textSizePercent / 100.0f;

            if (viewHolder.text != null) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                int start = 0;

                // Title, date/author and summary get TextStyleCache styles 0, 1 and 2 within one
                // SpannableStringBuilder.
                if (title != null && title.length() > 0) {
                    stringBuilder.append(title);
                    stringBuilder.setSpan(TextStyleCache.getTextAppearance(context, 0,
                            textColorType, sizeMultiplier), start, stringBuilder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (dateAuthor != null && dateAuthor.length() > 0) {
                    // start is taken before the newline, so each span also covers its separating
                    // newline; a newline is added only when text already precedes it.
                    start = stringBuilder.length();
                    if (stringBuilder.length() > 0) stringBuilder.append("\n");
                    stringBuilder.append(dateAuthor);
                    stringBuilder.setSpan(TextStyleCache.getTextAppearance(context, 1,
                            textColorType, sizeMultiplier), start, stringBuilder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (summary != null && summary.length() > 0) {
                    start = stringBuilder.length();
                    if (stringBuilder.length() > 0) stringBuilder.append("\n");
                    stringBuilder.append(summary);
                    stringBuilder.setSpan(TextStyleCache.getTextAppearance(context, 2,
                            textColorType, sizeMultiplier), start, stringBuilder.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                viewHolder.text.setText(stringBuilder);
                // Direction follows the first strong right-to-left character if there is one, and
                // the text aligns to that direction's start.
                viewHolder.text.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);
                viewHolder.text.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            }

            // Image
            if (showImage) {
                viewHolder.image.setVisibility(View.VISIBLE);
                // Placeholder background shown until the image loads, darker at night.
                viewHolder.image.setBackgroundColor(isNightMode
                        ? Color.rgb(70, 70, 70)
                        : Color.rgb(238, 238, 238));

                SimpleDraweeView simpleDraweeView = (SimpleDraweeView) viewHolder.image;
                // 3 dp converted to pixels using the system display metrics.
                float borderRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                        Resources.getSystem().getDisplayMetrics());
                // Overlay rounding paints the corners in this colour, so it must match the list
                // background for the current night mode.
                int backgroundColorResId = viewHolder.nightMode ? R.color.headlines_background_dark
                        : R.color.headlines_background_light;
                int overlayColor = ContextCompat.getColor(context, backgroundColorResId);

                // Rounded corners, drawn with the list background as overlay color
                RoundingParams roundingParams = RoundingParams.fromCornersRadius(borderRadius).setOverlayColor(overlayColor);

                // Apply the overlay rounding on the top level drawable
                simpleDraweeView.getHierarchy().setRoundingParams(roundingParams);

                // No fade-in
                simpleDraweeView.getHierarchy().setFadeDuration(0);

                // From Lollipop on, a controller is built with rotation applied at render time and
                // animated images playing; passing the old controller lets Fresco reuse it for the
                // recycled view. Older versions only set the URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    String imageUrl = item.featuredImageUrl;
                    if (imageUrl != null && !imageUrl.isEmpty()) {
                        Uri uri = Uri.parse(imageUrl);
                        if (uri == null) {
                            controllerBuilder.setImageRequest(null);
                        } else {
                            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
                            requestBuilder.setRotationOptions(RotationOptions.autoRotateAtRenderTime());
                            controllerBuilder.setImageRequest(requestBuilder.build());
                        }
                    } else {
                        controllerBuilder.setImageRequest(ImageRequest.fromUri(imageUrl));
                    }
                    controllerBuilder.setAutoPlayAnimations(true);
                    controllerBuilder.setOldController(simpleDraweeView.getController());
                    simpleDraweeView.setController(controllerBuilder.build());
                } else {
                    simpleDraweeView.setImageURI(item.featuredImageUrl);
                }
            } else if (viewHolder.image != null) {
                viewHolder.image.setVisibility(View.GONE);
            }
        }

        // Tablets use 1.5 times the view type's image size, compact lists a fixed image size, and
        // other lists the measured text height.
        int height;
        if (isTablet) {
            float size = NewsViewHolder.getImageSize(type);
            height = Math.round(size * 1.5f);
        } else if (isCompact) {
            height = NewsViewHolder.getImageSize(isExpanded ? 0 : 3);
        } else {
            // The measured text height is cached until the next rebind
            height = viewHolder.measuredHeight;
            if (height == -1) {
                TextView textView = viewHolder.text;

                // Without a text view the height stays -1 and is raised to the minimum below.
                if (textView == null) {
                    height = -1;
                } else {
                    // Width left for text, taken from the full screen width. At density 3 on a
                    // 1080 px screen: with a side image 1080 - 270 - 3×30 = 720 px, otherwise 1080
                    // - 60 = 1020 px.
                    int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                    int padding = SettingsDialogs.dpToPx(10);
                    boolean viewIsVisible = viewHolder.image != null
                            && viewHolder.image.getVisibility() == View.VISIBLE;
                    boolean hasIcon = viewIsVisible
                            && (viewHolder.viewType == 3 || viewHolder.viewType == 2);

                    if (hasIcon) {
                        displayWidth -= SettingsDialogs.dpToPx(90); // Image width
                        displayWidth -= padding * 3;
                    } else {
                        displayWidth -= padding * 2;
                    }

                    textView.measure(
                            View.MeasureSpec.makeMeasureSpec(displayWidth,
                                    View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int textHeightPx = textView.getMeasuredHeight();
                    int newHeight1;
                    // Top-image and full-image rows add 90 dp of image height, so 200 px of text
                    // at density 3 gives 60 + 200 + 270 = 530 px.
                    if (viewHolder.viewType == 0 || viewHolder.viewType == 5) {
                        newHeight1 = padding * 2 + textHeightPx + SettingsDialogs.dpToPx(90);
                    } else {
                        newHeight1 = padding * 2 + textHeightPx;
                    }
                    viewHolder.measuredHeight = newHeight1;
                    height = newHeight1;
                }
            }

            // Ensure min height
            int min = NewsViewHolder.getImageSize(type);
            if (height < min) height = min;
        }

        // The cast requires the RecyclerView to use a GridLayoutManager.
        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
        layoutParams.height = height;
        viewHolder.itemView.setLayoutParams(layoutParams);

        // Resize image
        int spanSize = spanCount();
        // Fraction of the screen width this item's spans cover; on tablets a position missing from
        // spanSizes yields 0.
        int curSpanSize = isTablet ? spanSizes.get(position) : 1;
        float spanFraction = (float) curSpanSize / spanSize;
        int specSize = Math.round(Resources.getSystem().getDisplayMetrics().widthPixels * spanFraction);

        if (viewHolder.image != null && viewHolder.viewType == 3) { // left image layout
            int imageWidth;
            if (isTablet) {
                // Tablet left images take the item width less three 10 dp paddings, divided by
                // 2.5. On an 1800 px screen a 3-span item is 900 px wide, giving (900 - 90) / 2.5
                // = 324 px at density 3.
                imageWidth = Math.round((specSize - SettingsDialogs.dpToPx(10) * 3) / 2.5f);
            } else {
                imageWidth = SettingsDialogs.dpToPx(90);
            }
            viewHolder.image.getLayoutParams().width = imageWidth;
        }
    }

    /**
     * Inflates the layout for a view type; 0, 1 and any unknown type use the top-image layout.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutResId;
        switch (viewType) {
            case 2:
                layoutResId = R.layout.view_headline_item_right;
                break;
            case 3:
                layoutResId = R.layout.view_headline_item_left;
                break;
            case 4:
                layoutResId = R.layout.view_headline_item_text;
                break;
            case 5:
                layoutResId = R.layout.view_headline_item_full_image;
                break;
            default:
                layoutResId = R.layout.view_headline_item_top;
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new NewsViewHolder(view);
    }

    /**
     * Assigns span widths on tablets so that each row of 6 spans fills exactly. numSpans holds the
     * spans left in the current row. Layout type 0 is widened to 1, so sizes start at 2, 3 or 4,
     * and an item whose size differs from the gap is resized from the gap: 1→1, 2→2, 3 or 5→3, 4→2
     * or 4, 6→its own size. Example: a type 2 item at the row start takes 3, leaving 3; a
     * following type 1 item (2 spans) is widened to 3 and the row resets to 6.
     */
    public final void computeSpans() {
        if (!isTablet) {
            // Not needed for handheld
            return;
        }
        int numSpans = spanCount();
        SparseIntArray newSpans = new SparseIntArray();
        for (int i = 0; i < items.size(); i++) {
            int type = pickLayoutType(i);
            if (type == 0) {
                type = 1;
            }
            int size = spanForType(type);

            // Adjust the size when it does not exactly fill the spans left in the row
            if (size != numSpans) {
                int sizeType;
                switch (numSpans) {
                    case 1:
                        sizeType = 0;
                        break;
                    case 2:
                        sizeType = 1;
                        break;
                    case 4:
                        sizeType = 3;
                        break;
                    case 6:
                        sizeType = 4;
                        break;
                    default:
                        sizeType = 2;
                        break;
                }
                switch (sizeType) {
                    case 1:
                        size = spanForType(1);
                        break;
                    case 2:
                        size = spanForType(2);
                        break;
                    case 3:
                        // In a 4-span gap, compact or type-1 items take 2, which leaves a 2-span
                        // gap for the next item. Other items take 4 or 2 as Chance.percent decides.
                        if (isTablet && (isCompact || type == 1)) {
                            size = spanForType(1);
                        } else {
                            if (Chance.percent(70)) {
                                size = spanForType(3);
                            } else {
                                size = spanForType(1);
                            }
                        }
                        break;
                    case 4:
                        // a full row keeps the item's own size
                        break;
                    case 0:
                        size = spanForType(0);
                        break;
                }
            }
            // Reconfigure span size
            newSpans.put(i, size);
            // Each row starts with 2, 3 or 4 spans and the remaining gap is then filled exactly,
            // so numSpans reaches 0 and never goes negative.
            numSpans -= size;
            if (numSpans == 0) {
                numSpans = spanCount();
            }
        }
        this.spanSizes = newSpans;
    }

    /**
     * Pick a layout type for the item in the given position
     *
     * @param position the position in the list
     * @return a layout type
     */
    public final int pickLayoutType(int position) {
        int value = layoutCache.get(position, -1);
        if (value != -1) {
            return value;
        }

        // Handheld lists always use layout type 2.
        value = 2;
        if (isTablet) {
            ItemDAO item = items.get(position);
            boolean hasThumbImage = item.featuredImageUrl != null;
            String title = item.title != null ? item.title : "";
            // articleContent() must not return null, since isEmpty is called on it.
            String content = item.articleContent();

            int[] types;

            // Candidates by content: title only gives 0; title and image without content give 0 to
            // 2; title and text over 350 characters give 1 or 2, and shorter text gives 0; title,
            // text and image give 0 to 3; anything else, including a missing title, gives 2.
            if (!title.isEmpty() && content.isEmpty() && !hasThumbImage) {
                types = new int[]{
                        0
                };
            } else if (!title.isEmpty() && hasThumbImage && content.isEmpty()) {
                types = new int[]{0, 1, 2};
            } else if (!title.isEmpty() && !content.isEmpty() && !hasThumbImage) {
                if (content.length() > 350) {
                    types = new int[]{1, 2};
                } else {
                    types = new int[]{0};
                }
            } else if (!title.isEmpty() && !content.isEmpty() && hasThumbImage) {
                if (isTablet) {
                    types = new int[]{0, 1, 2, 3};
                } else if (content.length() > 350) {
                    types = new int[]{1, 2, 4};
                } else {
                    types = new int[]{2};
                }
            } else {
                types = new int[]{2};
            }

            if (types.length == 1) {
                value = types[0];
            } else {
                // A new Random on each call; the result is cached below, so each position draws
                // only once.
                value = types[new Random().nextInt(types.length)];
            }
            // Compact tablets fall back from the 4-span and full-row types to 2.
            if (isTablet && isCompact && (value == 3 || value == 4)) {
                value = 2;
            }
        }

        layoutCache.put(position, value);
        return value;
    }

    /**
     * The span count of this adapter.
     */
    public final int spanCount() {
        // Tablets use 6 columns, compact handheld lists 2 and other lists 1.
        return isTablet ? 6 : (isCompact ? 2 : 1);
    }

    /**
     * Replaces the list, clears all three per-position caches so layout and view types are drawn
     * again, then recomputes spans. The argument must not be the adapter's own items list, which
     * is cleared before copying. A null or empty argument leaves the adapter empty.
     */
    public final void setItems(List<ItemDAO> items) {
        this.items.clear();
        layoutCache.clear();
        viewTypeCache.clear();
        spanSizes.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
            computeSpans();
        }
        // Called even when the new list is empty, so the RecyclerView drops the old rows.
        notifyDataSetChanged();
    }

}
