/*
 * Describes a site entry: id, order, title, URLs, image, colour, visibility, favourite state, ad
 * id, action and RSS address. Most fields are boxed so that an absent value stays null. The
 * getters turn null into a default: 0 for numbers, false for flags and -1 for adId, while isNative
 * falls back on whether imageUrl is set. The number and flag setters take primitives, so once set
 * those fields cannot go back to null; the exception is visible, whose setter takes a Boolean.
 */
package com.dalvivia.appkiosk.model.network.pojo;

public class SitePojo {

    /**
     * The public fields id, order, title, visible and url can be assigned directly, and doing so
     * bypasses the setters; order, for example, can become null again that way.
     */
    public String id;

    public Integer order;

    public String title;

    private String mobileUrl;

    private String imageUrl;

    private Boolean isNative;

    private Integer backgroundColor;

    public Boolean visible;

    private Boolean onVisibleShowcase;

    private Integer orderFavoriteSite;

    private Boolean isFavoriteSite;

    private Long adId;

    private String action;

    public String url;

    private String rss;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns 0 when order is null, so an entry with no order reads as position 0.
     */
    public int getOrder() {
        return order != null ? order : 0;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * While isNative is null, the result follows imageUrl: an entry with an image URL counts as
     * native and one without does not. Once setNative has been called, the stored flag decides.
     */
    public boolean isNative() {
        return isNative != null ? isNative : imageUrl != null;
    }

    public void setNative(boolean aNative) {
        isNative = aNative;
    }

    public int getBackgroundColor() {
        return backgroundColor != null ? backgroundColor : 0;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isVisible() {
        return visible != null ? visible : false;
    }

    /**
     * This setter accepts null, which isVisible then reads as false.
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public boolean isOnVisibleShowcase() {
        return onVisibleShowcase != null ? onVisibleShowcase : false;
    }

    public void setOnVisibleShowcase(boolean onVisibleShowcase) {
        this.onVisibleShowcase = onVisibleShowcase;
    }

    public int getOrderFavoriteSite() {
        return orderFavoriteSite != null ? orderFavoriteSite : 0;
    }

    public void setOrderFavoriteSite(int orderFavoriteSite) {
        this.orderFavoriteSite = orderFavoriteSite;
    }

    public boolean isFavoriteSite() {
        return isFavoriteSite != null ? isFavoriteSite : false;
    }

    public void setFavoriteSite(boolean favoriteSite) {
        isFavoriteSite = favoriteSite;
    }

    /**
     * Returns -1 when adId is null, so -1 is the value that stands for no ad id.
     */
    public long getAdId() {
        return adId == null ? -1 : adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    /**
     * Returns true whatever the fields hold.
     */
    public boolean isSync() {
        return true;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getRss() {
        return rss;
    }
    /**
     * Returns this, so setRss can be chained after other calls.
     */
    public SitePojo setRss(String rss) {
        this.rss = rss;
        return this;
    }

}
