/*
 * Stores feed entries as ActiveAndroid rows in the item table, each linked to its FeedDAO through
 * the feed column or, for comments, to a parent item through comment_for_item. Building from a
 * parsed FeedItem saves the row first and then saves its enclosures, tags and comments as child
 * rows, recursing for comments. equalsToItem and updateDateIfNeeded serve FeedDAO.addItemsIfNeeded
 * when it decides which incoming items are already stored. Static queries return saved items and
 * single rows by id.
 */
package com.belvadex.newsplus.database.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.belvadex.feedparser.models.Enclosure;
import com.belvadex.feedparser.models.FeedItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.ui.Logger;

@Table(name = "item")
public class ItemDAO extends Model {
    private static final String LOG_TAG = Logger.makeTag(ItemDAO.class);

    @Column(name = "identifier")
    public String identifier;

    @Column(index = true, name = "title")
    public String title;

    @Column(name = "summary")
    public String summary;

    @Column(name = "content")
    public String content;

    @Column(name = "link")
    public String link;

    @Column(name = "author")
    public String author;

    @Column(name = "featured_image_url")
    public String featuredImageUrl;

    @Column(name = "has_featured_image_in_content")
    public boolean hasFeaturedImageInContent;

    @Column(index = true, name = "date")
    public Date date;

    @Column(name = "comments_link")
    public String commentsLink;

    @Column(name = "comments_rss")
    public String commentsRss;

    @Column(name = "comments_count")
    public int commentsCount;

    @Column(name = "user_read")
    public boolean userRead;

    @Column(index = true, name = "user_saved")
    public boolean userSaved;
    
    @Column(name = "cell_style")
    public int cellStyle;
    
    @Column(name = "cell_content_style")
    public int cellContentStyle;
    
    /**
     * Parent item for comment rows; null for ordinary items, which is what isComment tests.
     */
    @Column(name = "comment_for_item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public ItemDAO commentForItem;

    /**
     * Owning feed; comment rows built by the constructor leave it null.
     */
    @Column(name = "feed", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public FeedDAO feed;

    public ItemDAO() {}

    /**
     * Saves this row before creating children because each enclosure, tag and comment stores this
     * row's id, which exists only after the save. Each child group is written in its own
     * transaction, and every comment is built by this same constructor, so nested comments are
     * saved depth first.
     */
    public ItemDAO(FeedItem item) {
        this.identifier = item.identifier;
        this.title = item.title;
        this.summary = item.summary;
        this.content = item.content;
        this.link = item.link;
        this.author = item.author;
        this.featuredImageUrl = item.featuredImageUrl;
        this.hasFeaturedImageInContent = item.hasFeaturedImageInContent;
        this.date = item.date;
        this.commentsLink = item.commentsLink;
        this.commentsRss = item.commentsRss;
        this.commentsCount = item.commentsCount;

        // Defaults
        this.userRead = false;
        this.cellStyle = 0;
        this.cellContentStyle = 0;

        this.save();

        if (item.enclosures != null && item.enclosures.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                for (Enclosure enclosure : item.enclosures) {
                    EnclosureDAO enclosureDAO = new EnclosureDAO(enclosure);
                    enclosureDAO.item = this;
                    enclosureDAO.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }

        if (item.tags != null && item.tags.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                for (String tag : item.tags) {
                    TagDAO tagDAO = new TagDAO(tag);
                    tagDAO.item = this;
                    tagDAO.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }

        if (item.comments != null && item.comments.size() > 0) {
            ActiveAndroid.beginTransaction();
            try {
                for (FeedItem commentFeedItem : item.comments) {
                    // The recursive constructor already saves the comment without a parent; the
                    // save below writes it again with commentForItem set.
                    ItemDAO comment = new ItemDAO(commentFeedItem);
                    comment.commentForItem = this;
                    comment.save();
                }

                ActiveAndroid.setTransactionSuccessful();
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Items marked as saved, oldest first; the count version applies the same filter but returns
     * only the number.
     */
    public static List<ItemDAO> getUserSaved() {
        return new Select()
                .from(ItemDAO.class)
                .where("user_saved = ?", true)
                .orderBy("date ASC")
                .execute();
    }

    public static int getUserSavedCount() {
        return new Select()
                .from(ItemDAO.class)
                .where("user_saved = ?", true)
                .orderBy("date ASC")
                .count();
    }

    public static ItemDAO getWithId(Long id) {
        return new Select()
                .from(ItemDAO.class)
                .where("Id= ?", id)
                .executeSingle();
    }

    /**
     * Sorts in place, newest first with undated items at the end: the comparator puts null dates
     * before all others, then the list is reversed. Example: [Mon, null, Wed] sorts to [null, Mon,
     * Wed] and becomes [Wed, Mon, null].
     */
    public static void sortForDisplay(List<ItemDAO> itemsArray) {
        Collections.sort(itemsArray, new Comparator<ItemDAO>() {
            @Override
            public int compare(ItemDAO itemOne, ItemDAO itemTwo) {
                if (itemOne.date == null && itemTwo.date == null) { return 0; }
                else if(itemOne.date == null) { return -1; }
                else if(itemTwo.date == null) { return 1; }

                else return itemOne.date.compareTo(itemTwo.date);
            }
        });
        Collections.reverse(itemsArray);
    }

    /**
     * Prefers content, then summary, and returns an empty string rather than null when both are
     * null or empty.
     */
    public String articleContent() {
        if (this.content != null && this.content.length() > 0) {
            return this.content;
        }

        if (this.summary != null && this.summary.length() > 0) {
            return this.summary;
        }

        return "";
    }

    public List<ItemDAO> comments() {
        return getMany(ItemDAO.class, "comment_for_item");
    }

    public List<EnclosureDAO> enclosures() {
        return getMany(EnclosureDAO.class, "item");
    }

    /* use only in the context of populating feed */
    public boolean equalsToItem(FeedItem otherItem) {
        // Speed things up - different str size means strings aren't equal
        // But not in the case where one of them is null
        if (this.title != null && otherItem.title != null) {
            if (this.title.length() != otherItem.title.length()) {
                return false;
            }

            if (!this.title.equals(otherItem.title)) {
                return false;
            }
        }

        // Link follows the same rule as title: it is compared only when both sides have one, so a
        // link missing on either side never blocks a match.
        if (this.link != null && otherItem.link != null) {
            if (this.link.length() != otherItem.link.length()) {
                return false;
            }

            if (!this.link.equals(otherItem.link)) {
                return false;
            }
        }

        // Author is compared without the length shortcut; a null author on either side is ignored.
        if (this.author != null && otherItem.author != null) {
            if (!this.author.equals(otherItem.author)) {
                return false;
            }
        }

        // Reached when no field present on both sides differed; e.g. stored title "A" with no link
        // matches incoming title "A" with any link, and an item whose three fields are all null
        // matches every incoming item.
        return true;
    }

    public boolean isComment() {
        return this.commentForItem != null;
    }

    public List<TagDAO> tags() {
        return getMany(TagDAO.class, "item");
    }

    /* use only when matching items for feed */
    public void updateDateIfNeeded(Date comparisonDate) {
        // True when the dates differ, including a date appearing or disappearing, so a null
        // incoming date clears the stored one and saves.
        boolean needsSave = (this.date != null && comparisonDate != null && !this.date.equals(comparisonDate)) ||
                (this.date == null && comparisonDate != null) ||
                (this.date != null && comparisonDate == null);

        if (needsSave) {
            Logger.debug(LOG_TAG, "updating date for item: " + this.title + "| old: " + this.date + " | new: " + comparisonDate);
            this.date = comparisonDate;
            this.save();
        }
    }
}
