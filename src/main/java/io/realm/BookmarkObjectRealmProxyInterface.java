/*
 * Declares realmGet$ and realmSet$ accessor pairs for a bookmark record. It has String fields for
 * id, source site id, title, action, name, url, picture url and category id, plus an int order and
 * a boolean sync flag. Each getter returns the type its matching setter takes.
 */
package io.realm;

public interface BookmarkObjectRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$sourceSiteId();
    public void realmSet$sourceSiteId(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$action();
    public void realmSet$action(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$pictureUrl();
    public void realmSet$pictureUrl(String value);
    public String realmGet$categoryId();
    public void realmSet$categoryId(String value);
    /**
     * These two pairs are the only ones not of String type.
     */
    public int realmGet$order();
    public void realmSet$order(int value);
    public boolean realmGet$sync();
    public void realmSet$sync(boolean value);
}
