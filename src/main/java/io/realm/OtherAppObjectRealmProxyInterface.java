/*
 * Declares getter and setter pairs for an entry about another app: its name, description, image
 * URL and app URL, all as Strings.
 */
package io.realm;

public interface OtherAppObjectRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$appUrl();
    public void realmSet$appUrl(String value);
}
