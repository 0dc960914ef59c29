/*
 * Declares getter and setter pairs for a photo entry: String preview, value and description, plus
 * int order, width and height. FeedObject holds these through its imageUrls list.
 */
package io.realm;

public interface PhotoObjectRealmProxyInterface {
    public String realmGet$preview();
    public void realmSet$preview(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public int realmGet$width();
    public void realmSet$width(int value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public int realmGet$height();
    public void realmSet$height(int value);
}
