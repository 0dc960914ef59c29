/*
 * Declares getter and setter pairs for a site entry, the largest of these contracts. It covers
 * String ids and addresses, including a separate mobileUrl and an rss field. It also covers int
 * order and colour values, a long adId, and boolean flags for visibility, syncing, favourites,
 * native display and showcase. Every getter has a setter of the same type.
 */
package io.realm;

public interface SiteObjectRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$categoryId();
    public void realmSet$categoryId(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$uniqId();
    public void realmSet$uniqId(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public boolean realmGet$visible();
    public void realmSet$visible(boolean value);
    public boolean realmGet$sync();
    public void realmSet$sync(boolean value);
    public long realmGet$adId();
    public void realmSet$adId(long value);
    public String realmGet$rss();
    public void realmSet$rss(String value);
    public String realmGet$action();
    public void realmSet$action(String value);
    /**
     * Favourite status and orderFavoriteSite are separate from visible and order. A site can
     * therefore hold one position in the general list and another among favourites.
     */
    public boolean realmGet$isFavoriteSite();
    public void realmSet$isFavoriteSite(boolean value);
    public int realmGet$orderFavoriteSite();
    public void realmSet$orderFavoriteSite(int value);
    /**
     * A primitive int rather than a String, so any colour must fit into one int value.
     */
    public int realmGet$backgroundColor();
    public void realmSet$backgroundColor(int value);
    public boolean realmGet$isNative();
    public void realmSet$isNative(boolean value);
    public boolean realmGet$onVisibleShowcase();
    public void realmSet$onVisibleShowcase(boolean value);
    public String realmGet$mobileUrl();
    public void realmSet$mobileUrl(String value);
}
