/*
 * Holds one row's image and text views, looked up once by id in the constructor, plus per-row
 * state fields that callers set directly. getImageSize maps a view type to a pixel size. It
 * converts the dp value on first use and keeps the result in static fields shared by every holder.
 */
package app.headlines;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvadex.newsplus.database.dao.ItemDAO;
import com.belvadex.newsplus.ru.R;

import app.ui.SettingsDialogs;

public final class NewsViewHolder extends RecyclerView.ViewHolder {

    /**
     * -1 marks a size not yet computed; getImageSize fills it on first request.
     */
    public static int largeImageSize = -1;
    public static int smallImageSize = -1;
    public final ImageView image;
    public final TextView text;
    public ItemDAO itemDao = null;
    public int measuredHeight = -1;
    public int textSizePercent = 100;
    public int viewType;
    public boolean nightMode = false;

    public NewsViewHolder(final View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.ivFeaturedImage);
        text = (TextView) itemView.findViewById(R.id.tvText);
    }

    /**
     * View types 2, 3 and 4 get the 110dp size; every other type, including negatives, gets 225dp.
     */
    public static int getImageSize(final int viewType) {
        switch (viewType) {
            case 2:
            case 3:
            case 4:
                if (smallImageSize == -1)
                    smallImageSize = SettingsDialogs.dpToPx(110);
                return smallImageSize;
            default:
                if (largeImageSize == -1)
                    largeImageSize = SettingsDialogs.dpToPx(225);
                return largeImageSize;
        }
    }

}
