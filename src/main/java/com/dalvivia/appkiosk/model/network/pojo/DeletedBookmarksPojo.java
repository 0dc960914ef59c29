/*
 * Collects the ids of bookmark objects into a list of strings, in input order, through create and
 * the private constructor.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.dalvivia.appkiosk.model.data_access_layer.BookmarkObject;

import java.util.ArrayList;
import java.util.List;

public class DeletedBookmarksPojo {

    public List<String> bookmark_ids = new ArrayList<>();

    /**
     * An empty input gives an empty id list, and a null input throws when it is iterated.
     */
    private DeletedBookmarksPojo(List<BookmarkObject> bookmarks) {

        for (BookmarkObject bmk : bookmarks) {
            this.bookmark_ids.add(bmk.getId());
        }
    }

    public static DeletedBookmarksPojo create(List<BookmarkObject> bookmarks) {
        return new DeletedBookmarksPojo(bookmarks);
    }


}
