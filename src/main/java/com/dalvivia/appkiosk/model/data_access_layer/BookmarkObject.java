/*
 * Realm record of a bookmark, with conversion to and from the network BookmarkPojo; only the
 * fields shared with the server cross over, while action and sync stay local. Through
 * WebObjectProtocol it exposes its source name and source site id.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import com.dalvivia.appkiosk.model.network.pojo.BookmarkPojo;

import io.realm.RealmObject;

/**
 * Realm-stored bookmark. action is "insert" or "delete" while a change waits for the server, and
 * sync tells whether the server has it. The source name is stored in name.
 */
public class BookmarkObject extends RealmObject implements WebObjectProtocol {

    private String id;
    private String sourceSiteId;
    private String title;
    /**
     * Not copied by toPojo or fromPojo, so an object made by fromPojo keeps it null.
     */
    private String action;
    /**
     * Has two getters, getName and getSource, and its only setter is setSource.
     */
    private String name;
    private String url;
    private String pictureUrl;
    private String categoryId;
    private int order;
    /**
     * Defaults to false on a new object; fromPojo sets it true.
     */
    private boolean sync;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public BookmarkObject() {
    }

    /**
     * The pojo gets no action or sync flag, and name goes out as source.
     */
    public static BookmarkPojo toPojo(BookmarkObject object) {
        BookmarkPojo pojo = new BookmarkPojo();
        pojo.setId(object.getId());
        pojo.setSourceSiteId(object.getSourceSiteId());
        pojo.setTitle(object.getTitle());
        pojo.setSource(object.getName());
        pojo.setUrl(object.getUrl());
        pojo.setPictureUrl(object.getPictureUrl());
        pojo.setCategoryId(object.getCategoryId());
        pojo.setOrder(object.getOrder());
        return pojo;
    }

    /**
     * A bookmark read from the server is synced and has no pending action.
     */
    public static BookmarkObject fromPojo(BookmarkPojo pojo) {
        BookmarkObject object = new BookmarkObject();
        object.setId(pojo.getId());
        object.setSourceSiteId(pojo.getSourceSiteId());
        object.setTitle(pojo.getTitle());
        object.setSource(pojo.getSource());
        object.setUrl(pojo.getUrl());
        object.setPictureUrl(pojo.getPictureUrl());
        object.setCategoryId(pojo.getCategoryId());
        object.setOrder(pojo.getOrder());
        object.setSync(true);
        return object;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceSiteId() {
        return sourceSiteId;
    }

    public void setSourceSiteId(String sourceSiteId) {
        this.sourceSiteId = sourceSiteId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    /**
     * The source name, as WebObjectProtocol calls it.
     */
    @Override
    public String getSource() {
        return name;
    }

    public void setSource(String name) {
        this.name = name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The id of the site the bookmark came from, as SiteObject.getObjectId gives it.
     */
    @Override
    public String getObjectId() {
        return sourceSiteId;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
