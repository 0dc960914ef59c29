/*
 * Declares the accessor contract for a feed entry's stored fields: each field has a realmGet$
 * getter and a realmSet$ setter of the same type. Implementing classes must provide both halves of
 * every pair. Identity and grouping are String ids, content is text plus a list of linked photos,
 * and display choices are int codes.
 */
package io.realm;

import com.dalvivia.appkiosk.model.data_access_layer.PhotoObject;

public interface FeedObjectRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$siteId();
    public void realmSet$siteId(String value);
    /**
     * Photos come as a RealmList of PhotoObject links, whose own fields are declared in
     * PhotoObjectRealmProxyInterface.
     */
    public RealmList<PhotoObject> realmGet$imageUrls();
    public void realmSet$imageUrls(RealmList<PhotoObject> value);
    public String realmGet$categoryId();
    public void realmSet$categoryId(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    /**
     * Primitive long, so the setter cannot take null and a value is always present.
     */
    public long realmGet$publicationDate();
    public void realmSet$publicationDate(long value);
    public int realmGet$viewType();
    public void realmSet$viewType(int value);
    public int realmGet$collageType();
    public void realmSet$collageType(int value);
    public String realmGet$repostName();
    public void realmSet$repostName(String value);
    public String realmGet$repostUrl();
    public void realmSet$repostUrl(String value);
    public String realmGet$repostImg();
    public void realmSet$repostImg(String value);
    public long realmGet$adId();
    public void realmSet$adId(long value);
    public String realmGet$mGifPreview();
    public void realmSet$mGifPreview(String value);
    public boolean realmGet$onRepost();
    public void realmSet$onRepost(boolean value);
    public int realmGet$order();
    public void realmSet$order(int value);
}
