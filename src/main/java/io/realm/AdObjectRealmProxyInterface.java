/*
 * Declares realmGet$ and realmSet$ accessor pairs for six String fields of an ad record: image
 * url, market name, url, name, description and rate.
 */
package io.realm;

public interface AdObjectRealmProxyInterface {
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$marketName();
    public void realmSet$marketName(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$rate();
    public void realmSet$rate(String value);
}
