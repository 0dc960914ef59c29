/*
 * Stores one opened tab as a Realm record: its page URL, title, source, logo file, category and
 * the id of the object it came from. Unlike FeedObject, the WebObjectProtocol methods return
 * stored fields directly, and getObjectId gives the tab's own id. The *_ROW constants name the id,
 * originalObjectId and order fields for Realm queries.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import io.realm.RealmObject;

public class OpenTabObject extends RealmObject implements WebObjectProtocol {

    private String id;
    private String url;
    private String title;
    private String source;
    private int order;
    private String fileLogo;
    private String categoryId;
    private String originalObjectId;

    /**
     * Must match the field names exactly, because Realm resolves these strings at run time.
     */
    public static final String ID_ROW = "id";
    public static final String ORIGINAL_ID_ROW = "originalObjectId";
    public static final String ORDER_ROW = "order";

    /**
     * Public no-arg constructor that Realm needs to build objects.
     */
    public OpenTabObject() {
    }//for realm

    public String getOriginalObjectId() {
        return originalObjectId;
    }

    public void setOriginalObjectId(String originalObjectId) {
        this.originalObjectId = originalObjectId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the tab's own id, unlike FeedObject, which returns its siteId.
     */
    @Override
    public String getObjectId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getFileLogo() {
        return fileLogo;
    }

    public void setFileLogo(String fileLogo) {
        this.fileLogo = fileLogo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
