/*
 * Maps rows of the enclosures table, each linked to an ItemDAO row. Its foreign key cascades
 * deletes and updates from that item. One constructor copies the url, type and length of a parsed
 * Enclosure.
 */
package com.belvadex.newsplus.database.dao;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvadex.feedparser.models.Enclosure;

@Table(name = "enclosures")
public class EnclosureDAO extends Model {

    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public ItemDAO item;

    @Column(name = "url")
    public String url;

    @Column(name = "type")
    public String type;

    /**
     * Stored as the string it arrives as; no conversion to a number happens here.
     */
    @Column(name = "length")
    public String length;

    /**
     * No-argument constructor that ActiveAndroid uses to build rows it loads.
     */
    public EnclosureDAO() {
    }

    public EnclosureDAO(Enclosure enclosure) {
        super();
        this.url = enclosure.url;
        this.type = enclosure.type;
        this.length = enclosure.length;
    }
}
