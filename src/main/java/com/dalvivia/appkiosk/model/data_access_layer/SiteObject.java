/*
 * Realm-stored record of one site shown inside a category, built from network data and exposed to
 * other code through WebObjectProtocol. fromPojo(CategoryPojo) walks the category's sites, copies
 * each SitePojo into a new object tagged with the category id, and builds the primary key from the
 * site id and that category id. Because of this, one site listed in two categories yields two
 * separate rows. The string constants name the persisted fields, and toClone gives a detached copy
 * built through the setters.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import com.dalvivia.appkiosk.model.network.pojo.CategoryPojo;
import com.dalvivia.appkiosk.model.network.pojo.SitePojo;
import com.dalvivia.appkiosk.model.utils.GenerateID;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

public class SiteObject extends RealmObject implements WebObjectProtocol {

    /**
     * Each constant holds the exact name of a field declared below, for use as a field name in
     * queries, so a field and its constant must be renamed together.
     */
    public static final String VISIBLE_ROW               = "visible";
    public static final String IS_SYNC_ROW               = "sync";
    public static final String NAME_ROW                  = "name";
    public static final String ORDER_ROW                 = "order";
    public static final String ID_ROW                    = "id";
    public static final String URL_ROW                   = "url";
    public static final String MOBILE_URL_ROW            = "mobileUrl";
    public static final String CATEGORY_ID_ROW           = "categoryId";
    public static final String ON_VISIBLE_SHOWCASE_ROW   = "onVisibleShowcase";
    public static final String IS_FAVORITE_SITE_ROW      = "isFavoriteSite";
    public static final String ACTION_ROW                = "action";
    public static final String ORDER_FAVORITE_SITE_ROW   = "orderFavoriteSite";
    public static final String RSS_ROW                   = "rss";
    /**
     * Sentinel adId meaning "no ad"; isAd compares against it.
     */
    public static final int AD_DEF                       = -1;

    /**
     * Key combines site id and category id, so a site id may appear once per category, and two
     * objects with the same pair share one key.
     */
    @PrimaryKey
    private String uniqId;
    private String name;
    private String url;
    private boolean visible;

    private boolean isNative;
    private String id;
    private String mobileUrl;
    private String imageUrl;
    private String categoryId;

    private int backgroundColor;
    private boolean onVisibleShowcase;
    private long adId;
    private int order;
    //favorite
    private int orderFavoriteSite;
    private boolean isFavoriteSite;

    private boolean sync;

    private String action;

    private String rss;

    /**
     * Realm needs a public no-argument constructor to create instances.
     */
    public SiteObject() {
    }

    /**
     * Returns an unmanaged RealmList, and a category whose site list is null gives an empty list
     * rather than null. Every site is stamped with the category's id: for example, sites "12" and
     * "15" in category "3" get keys built from ("12","3") and ("15","3").
     */
    public static List<SiteObject> fromPojo(CategoryPojo categoryPojo) {
        RealmList<SiteObject> siteObjects = new RealmList<>();

        if (categoryPojo.getSites() != null) {
            for (SitePojo sitePojo : categoryPojo.getSites()) {
                siteObjects.add(SiteObject.fromPojo(sitePojo, categoryPojo.getId()));
            }
        }

        return siteObjects;
    }

    /**
     * Copies the pojo field by field. The pojo title becomes name, action is left unset, and
     * categoryId comes from the caller rather than from the pojo.
     */
    private static SiteObject fromPojo(SitePojo sitePojo, String categoryId){
        SiteObject siteObject = new SiteObject();

        siteObject.setVisible(sitePojo.isVisible());
        siteObject.setName(sitePojo.getTitle());
        siteObject.setOrder(sitePojo.getOrder());
        siteObject.setId(sitePojo.getId());
        siteObject.setUrl(sitePojo.getUrl());
        siteObject.setMobileUrl(sitePojo.getMobileUrl());
        siteObject.setNative(sitePojo.isNative());
        siteObject.setImageUrl(sitePojo.getImageUrl());
        siteObject.setCategoryId(categoryId);
        siteObject.setBackgroundColor(sitePojo.getBackgroundColor());
        siteObject.setOnVisibleShowcase(sitePojo.isOnVisibleShowcase());
        siteObject.setAdId(sitePojo.getAdId());
        siteObject.setOrderFavoriteSite(sitePojo.getOrderFavoriteSite());
        siteObject.setFavoriteSite(sitePojo.isFavoriteSite());
        siteObject.setSync(sitePojo.isSync());
        siteObject.setRss(sitePojo.getRss());

        // Built from the same id and categoryId set above, so the key agrees with getId and
        // getCategoryId.
        siteObject.setUniqId(sitePojo.getId(), categoryId);
        return siteObject;
    }

    public void setUniqId(String id, String catId) {
        // Joined with a separator: site "12" in category "3" gives "12_3", so "1" in "23" differs.
        // A null part becomes the text "null".
        this.uniqId = GenerateID.concat(id, catId);
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The protocol's source is the site's display name.
     */
    @Override
    public String getSource() {
        return name;
    }

    public void setName(String name) {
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
     * The protocol's object id is the server site id, not uniqId, so it is equal for the same site
     * across categories.
     */
    @Override
    public String getObjectId() {
        return id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isNative() {
        return isNative;
    }

    public void setNative(boolean _native) {
        isNative = _native;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Any adId other than -1 counts as an ad. That includes 0, which is also the value on a newly
     * constructed object until setAdId runs.
     */
    public boolean isAd(){
        return adId != AD_DEF;
    }

    public int getOrder() {
        return order;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getAdId() {
        return adId;
    }

    public void setAdId(long adId) {
        this.adId = adId;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public boolean isOnVisibleShowcase() {
        return onVisibleShowcase;
    }

    public void setOnVisibleShowcase(boolean onVisibleShowcase) {
        this.onVisibleShowcase = onVisibleShowcase;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrderFavoriteSite() {
        return orderFavoriteSite;
    }

    public void setOrderFavoriteSite(int orderFavoriteSite) {
        this.orderFavoriteSite = orderFavoriteSite;
    }

    public boolean isFavoriteSite() {
        return isFavoriteSite;
    }

    public void setFavoriteSite(boolean favoriteSite) {
        isFavoriteSite = favoriteSite;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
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
     * Returns this so the call can be chained.
     */
    public SiteObject setRss(String rss) {
        this.rss = rss;
        return this;
    }

    /**
     * Creates a new unmanaged SiteObject and copies values getter to setter, so the copy can be
     * changed without touching a stored row.
     */
    public SiteObject toClone() {
        SiteObject site = new SiteObject();

        site.setVisible         (isVisible());
        site.setName            (getSource());
        site.setOrder           (getOrder());
        site.setId              (getId());
        site.setUrl             (getUrl());
        site.setMobileUrl       (getMobileUrl());
        site.setNative          (isNative());
        site.setImageUrl        (getImageUrl());
        site.setCategoryId      (getCategoryId());
        site.setBackgroundColor (getBackgroundColor());
        site.setOnVisibleShowcase(isOnVisibleShowcase());
        site.setAdId            (getAdId());
        site.setOrderFavoriteSite(getOrderFavoriteSite());
        site.setFavoriteSite    (isFavoriteSite());
        site.setSync            (isSync());
        site.setRss             (getRss());

        return site;
    }
}
