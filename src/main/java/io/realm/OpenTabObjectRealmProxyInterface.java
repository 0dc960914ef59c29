/*
 * Declares paired getters and setters for an open tab record: String id, source, category, title,
 * logo file and url, plus an int order. originalObjectId points back to another record by its id
 * as text, not through a Realm link.
 */
package io.realm;

public interface OpenTabObjectRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$source();
    public void realmSet$source(String value);
    public String realmGet$categoryId();
    public void realmSet$categoryId(String value);
    public String realmGet$originalObjectId();
    public void realmSet$originalObjectId(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$fileLogo();
    public void realmSet$fileLogo(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
}
