/*
 * Holds a plain copy of one bookmark's fields so they can be kept apart from the stored record,
 * for example to undo a deletion. create copies the fields from a BookmarkObject. getBookmark
 * builds a new BookmarkObject from them and writes the kept name through setSource. getId, isSync
 * and getAction feed BookmarksManager.restoreBookmark, which puts the saved sync flag and action
 * back on the stored record it finds by id.
 */
package com.dalvivia.appkiosk.model.data_access_layer.helpers;

import android.support.annotation.NonNull;

import com.dalvivia.appkiosk.model.data_access_layer.BookmarkObject;

public class ConservatorBookmark {

    private String id;
    private String name;
    private String title;
    private String sourceSiteId;
    private String url;
    private int order;
    private boolean sync;
    private String action;


    private ConservatorBookmark(BookmarkObject bookmark) {
        id = bookmark.getId();
        name = bookmark.getName();
        title = bookmark.getTitle();
        url = bookmark.getUrl();
        sourceSiteId = bookmark.getSourceSiteId();
        order = bookmark.getOrder();
        sync = bookmark.isSync();
        action = bookmark.getAction();
    }

    public static ConservatorBookmark create(BookmarkObject bookmark) {
        return new ConservatorBookmark(bookmark);
    }

    @NonNull
    public BookmarkObject getBookmark() {
        // Each call returns a new object; sync and action are not set on it and are read through
        // the getters instead.
        BookmarkObject bookmark = new BookmarkObject();
        bookmark.setId(id);
        bookmark.setOrder(order);
        bookmark.setTitle(title);
        bookmark.setSourceSiteId(sourceSiteId);
        bookmark.setUrl(url);
        bookmark.setSource(name);
        return bookmark;
    }

    public String getId() {
        return id;
    }

    /** The sync flag and action the bookmark had when saved, e.g. an insert not yet sent. */
    public boolean isSync() {
        return sync;
    }

    public String getAction() {
        return action;
    }
}
