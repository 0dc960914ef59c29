/*
 * Declares getter and setter pairs for the user record. It holds identifiers, language and
 * location strings, device and token data, start and sync flags, an int timezone, and a list of
 * CatFeedUpdObject links.
 */
package io.realm;

import com.dalvivia.appkiosk.model.data_access_layer.CatFeedUpdObject;

public interface UserObjectRealmProxyInterface {
    /**
     * userId and packageId use boxed Long, unlike the primitive longs elsewhere, so null is a
     * storable value. The boolean and int fields always carry a value.
     */
    public Long realmGet$userId();
    public void realmSet$userId(Long value);
    public Long realmGet$packageId();
    public void realmSet$packageId(Long value);
    public String realmGet$language();
    public void realmSet$language(String value);
    public String realmGet$countryId();
    public void realmSet$countryId(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$deviceId();
    public void realmSet$deviceId(String value);
    public boolean realmGet$notSyncToken();
    public void realmSet$notSyncToken(boolean value);
    public boolean realmGet$firstStart();
    public void realmSet$firstStart(boolean value);
    public String realmGet$usrToken();
    public void realmSet$usrToken(String value);
    public int realmGet$timezone();
    public void realmSet$timezone(int value);
    /**
     * feedUpds is a RealmList of CatFeedUpdObject, so one user links to many such records through
     * this single field.
     */
    public RealmList<CatFeedUpdObject> realmGet$feedUpds();
    public void realmSet$feedUpds(RealmList<CatFeedUpdObject> value);
}
