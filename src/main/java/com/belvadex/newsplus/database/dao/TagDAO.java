/*
 * Row in the tags table holding one tag string; the one-argument constructor leaves link unset,
 * and ItemDAO assigns item before saving.
 */
package com.belvadex.newsplus.database.dao;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "tags")
public class TagDAO extends Model {

    @Column(name = "title")
    public String title;

    @Column(name = "link")
    public String link;

    @Column(name = "item", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public ItemDAO item;

    public TagDAO() {}

    public TagDAO(String tag) {
        this.title = tag;
    }
}
