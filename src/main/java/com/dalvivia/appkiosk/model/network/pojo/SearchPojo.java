/*
 * Holds one search result that ties a site to its category, with names, logo, colour, URLs and an
 * RSS address. All fields are public and are read through getters. Only rss has a setter, and it
 * returns this so calls can be chained.
 */
package com.dalvivia.appkiosk.model.network.pojo;

public class SearchPojo {


    public String siteId;
    public String categoryId;
    public String siteName;
    public String categoryName;
    public String siteLogo;
    public boolean isNative;
    /**
     * This is a primitive int, so a result without a colour reads as 0 and not null.
     */
    public int backgroundColor;
    public String mobileUrl;
    public String siteUrl;
    public String rss;

    public String getSiteId() {
        return siteId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSiteLogo() {
        return siteLogo;
    }

    /**
     * The field isNative and this method share one name, which Java allows because fields and
     * methods live in separate namespaces.
     */
    public boolean isNative() {
        return isNative;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public String getSiteUrl() {
        return siteUrl;
    }
    public String getRss() {
        return rss;
    }
    public SearchPojo setRss(String rss) {
        this.rss = rss;
        return this;
    }
}
