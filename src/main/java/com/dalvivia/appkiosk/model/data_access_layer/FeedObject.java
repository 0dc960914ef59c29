/*
 * Stores one feed article as a Realm record, keyed by a hash of its content and turned into a
 * WebObjectProtocol item for the web layer. fromPojo builds it from a network FeedPojo: it copies
 * the fields, converts the server publication time to local time, and turns the image list into
 * PhotoObject rows. getObjectId and getSource both go through siteId, and getSource looks the site
 * up in MagazinesManager on every call. The *_ROW constants give field names as strings for Realm
 * queries elsewhere.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import android.support.annotation.NonNull;

import com.dalvivia.appkiosk.model.data_access_layer.managers.MagazinesManager;
import com.dalvivia.appkiosk.model.network.pojo.FeedPojo;
import com.dalvivia.appkiosk.model.utils.GenerateID;
import com.dalvivia.appkiosk.model.utils.HelperUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

public class FeedObject extends RealmObject implements WebObjectProtocol {

    /**
     * isAd returns true for any adId other than -1, so an adId of 0 also counts as an ad.
     */
    public static final int AD_DEF = -1;//статья не реклмная

    /**
     * Set only from the MD5 built in fromPojo, so the same url, description, siteId and categoryId
     * always give the same key, while the same article under two categories gives two keys.
     */
    @PrimaryKey
    private String id;
    private String categoryId;
    private String siteId;
    private long adId;
    private String url;
    private String title;
    private String description;
    private int order;
    private long publicationDate;
    /**
     * Kept in insertion order; getImageUrls sorts by each PhotoObject's own order field when read.
     */
    private RealmList<PhotoObject> imageUrls;

    private boolean onRepost;
    private String repostName;
    private String repostUrl;
    private String repostImg;
    private int collageType;
    private int viewType;

    /**
     * fromPojo does not fill this field; only setGifPreview does.
     */
    private String mGifPreview;


    /**
     * These strings must match the field names exactly, because Realm resolves them by name at run
     * time; renaming a field without its constant breaks the queries that use it.
     */
    public static final String PUBLICATION_DATE_ROW = "publicationDate";
    public static final String ORDER_ROW = "order";
    public static final String ID_ROW = "id";
    public static final String CATEGORY_ID_ROW = "categoryId";
    public static final String SITE_ID_ROW = "siteId";


    /**
     * Collage values go in collageType and view values in viewType, so the numbers 11 to 14
     * appearing in both sets never meet in one comparison.
     */
    public static final int TYPE_COLLAGE_1 = 0;//default

    public static final int TYPE_COLLAGE_2_LINE = 1;

    public static final int TYPE_COLLAGE_3_LINE = 2;
    public static final int TYPE_COLLAGE_3_TRIANGLE = 3;
    public static final int TYPE_COLLAGE_4_PYRAMID = 4;
    public static final int TYPE_COLLAGE_5_PYRAMID = 5;
    public static final int TYPE_COLLAGE_5_TRIANGLE = 6;

    public static final int TYPE_COLLAGE_6_RECTANGLE = 7;
    public static final int TYPE_COLLAGE_6_DIAMOND = 8;
    public static final int TYPE_COLLAGE_7_TRIANGLE = 9;
    public static final int TYPE_COLLAGE_8_TRIANGLE = 10;

    public static final int TYPE_COLLAGE_9_RECTANGLE = 11;
    public static final int TYPE_COLLAGE_9_TRIANGLE = 12;
    public static final int TYPE_COLLAGE_9_PYRAMID = 13;
    public static final int TYPE_COLLAGE_10_DIAMOND = 14;

    public static final int TYPE_VIEW_T_ST_BI = 11;
    public static final int TYPE_VIEW_T_ST_BV = 12;
    public static final int TYPE_VIEW_T_ST_BGIF = 13;
    public static final int TYPE_VIEW_T_ST_LI = 14;
    public static final int TYPE_VIEW_T_ST_LV = 15;
    public static final int TYPE_VIEW_T_ST_VK = 16;
    public static final int TYPE_VIEW_T_ST_VK_GIF = 17;

    /**
     * Each value carries a fixed int, read with getSexInt: NONE is 0, GIRL 1 and MAN 2.
     */
    public enum Sex {
        NONE(0),
        GIRL(1),
        MAN(2);

        Sex(int num) {
            mSexInt = num;
        }

        private int mSexInt;

        public int getSexInt() {
            return mSexInt;
        }
    }

    /**
     * Returns an unmanaged object, and categoryId comes from the caller rather than the pojo, so
     * one pojo saved under two categories gets two different ids.
     */
    public static FeedObject fromPojo(FeedPojo feedPojo, String categoryId) {

        FeedObject feedObject = new FeedObject();

        // The stored publicationDate is already local time, so readers must not convert it again.
        long publicationDate = HelperUtils.convertServerTimeToLocal(feedPojo.getPublicationDate());
        feedObject.setPublicationDate(publicationDate);
        feedObject.setDescription(feedPojo.getDescription());


        // A null image list from the server becomes an empty RealmList rather than null.
        RealmList<PhotoObject> images = PhotoObject.toRealmList(feedPojo.getImageUrls());
        feedObject.setImageUrls(images);

        feedObject.setOrder(feedPojo.getOrder());
        feedObject.setTitle(feedPojo.getTitle());
        feedObject.setUrl(feedPojo.getUrl());
        feedObject.setAdId(feedPojo.getAdId());
        feedObject.setSiteId(feedPojo.getSiteId());
        feedObject.setCategoryId(categoryId);
        feedObject.setOnRepost(feedPojo.isOnRepost());
        feedObject.setRepostName(feedPojo.getRepostName());
        feedObject.setRepostImg(feedPojo.getRepostImg());
        feedObject.setRepostUrl(feedPojo.getRepostUrl());
        feedObject.setCollageType(feedPojo.getCollageType());
        feedObject.setViewType(feedPojo.getViewType());


        // Java string concatenation writes a null part as "null", so a missing description still
        // yields an id; for url "a", description "b", siteId "c" and categoryId "d" the hash input
        // is "abcd".
        String generateId = GenerateID.MD5(feedPojo.getUrl() + feedPojo.getDescription() + feedPojo.getSiteId() + categoryId);
        feedObject.setId(generateId);

        return feedObject;
    }

    /**
     * Builds a category id from a VK group id, for example "123" gives "grup_vk123".
     */
    @NonNull
    public static String grupVkCatId(String vkId) {
        return "grup_vk" + vkId;
    }

    @NonNull
    public static String youtubeCatId(String youTubeChanelId) {
        return "youtube" + youTubeChanelId;
    }

    /**
     * Realm needs this public no-arg constructor, and starting with an empty list means a fresh
     * object never holds a null imageUrls.
     */
    public FeedObject() {
        this.imageUrls = new RealmList<>();
    }//for realm

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getObjectId() {
        return getSiteId();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGifPreview() {
        return mGifPreview;
    }

    public void setGifPreview(String gifPreview) {
        mGifPreview = gifPreview;
    }

    @Override
    public String getSource() {
        // Returns null when siteId is unknown to MagazinesManager.
        SiteObject siteObject = MagazinesManager.getInstance().getSite(siteId);
        return siteObject == null ? null : siteObject.getSource();
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(long publicationDate) {
        this.publicationDate = publicationDate;
    }

    public boolean isAd() {
        return adId != AD_DEF;
    }

    /**
     * Realm sorts ascending by default, so images come back from the lowest to the highest order
     * value; "order" is the same name as PhotoObject.ORDER_ROW.
     */
    public RealmResults<PhotoObject> getImageUrls() {
        return imageUrls.sort("order");
    }

    public void setImageUrls(RealmList<PhotoObject> imageUrls) {
        this.imageUrls = imageUrls;
    }

    public boolean isOnRepost() {
        return onRepost;
    }

    public void setOnRepost(boolean onRepost) {
        this.onRepost = onRepost;
    }

    public String getRepostName() {
        return repostName;
    }

    public void setRepostName(String repostName) {
        this.repostName = repostName;
    }

    public String getRepostUrl() {
        return repostUrl;
    }

    public void setRepostUrl(String repostUrl) {
        this.repostUrl = repostUrl;
    }

    public String getRepostImg() {
        return repostImg;
    }

    public void setRepostImg(String repostImg) {
        this.repostImg = repostImg;
    }

    public int getCollageType() {
        return collageType;
    }

    public void setCollageType(int collageType) {
        this.collageType = collageType;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
