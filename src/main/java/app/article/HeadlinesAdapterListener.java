/*
 * Click callback for the headlines adapter; it holds the fragment it was built with and adds no
 * other members.
 */
package app.article;

import app.headlines.ArticleClickListener;

public final class HeadlinesAdapterListener implements ArticleClickListener.ClickCallback {

    public final HeadlinesFragment fragment;

    public HeadlinesAdapterListener(HeadlinesFragment fragment) {
        this.fragment = fragment;
    }

}
