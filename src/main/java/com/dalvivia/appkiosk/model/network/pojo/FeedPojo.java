/*
 * Carries one feed item: its site, title, text, publication time, link, ad id, images, repost
 * details and layout codes. Every value is read through a getter. Nothing in this class assigns
 * the one private field, imageUrls, so here it gets a value only from outside binding and
 * otherwise stays null.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import java.util.List;

public class FeedPojo {

    public String siteId;
    public int order;
    public String title;
    public String description;
    public int publicationDate;
    public String url;
    public long adId;
    private List<PhotoPojo> imageUrls;
    public boolean onRepost;
    public String repostName;
    public String repostUrl;
    public String repostImg;
    public int sex;
    public int collageType;
    public int viewType;

    public String getSiteId() {
        return siteId;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getPublicationDate() {
        return publicationDate;
    }

    public String getUrl() {
        return url;
    }

    public long getAdId() {
        return adId;
    }

    /**
     * This may return null because no code here sets imageUrls, so a caller must check the result
     * before iterating it.
     */
    public List<PhotoPojo> getImageUrls() {
        return imageUrls;
    }

    public boolean isOnRepost() {
        return onRepost;
    }

    public String getRepostName() {
        return repostName;
    }

    public String getRepostUrl() {
        return repostUrl;
    }

    public String getRepostImg() {
        return repostImg;
    }

    public int getCollageType() {
        return collageType;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * This getter returns the sex field even though its name differs, which matters when searching
     * for reads of that field.
     */
    public int getRepostSex() {
        return sex;
    }
}
