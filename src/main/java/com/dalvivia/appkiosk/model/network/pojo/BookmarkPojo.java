/*
 * Plain holder for one bookmark: a no-argument constructor plus a getter and setter for each
 * field, with no checks. Each field holds whatever was last set or read in, so the references stay
 * null until set.
 */
package com.dalvivia.appkiosk.model.network.pojo;

/**
 * Bookmark as the server sends and takes it. source is the name of the bookmarked source.
 */
public class BookmarkPojo {

    private String id;

    private String sourceSiteId;

    private String title;

    private String source;

    private String url;

    private String pictureUrl;

    private String categoryId;

    /**
     * A primitive int, so an order that was never set reads as 0. CategoryPojo instead keeps a
     * boxed Integer and maps null to 0 in its getter.
     */
    private int order;

    /**
     * The empty constructor lets a bookmark be built field by field through the setters below.
     */
    public BookmarkPojo() {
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
}
