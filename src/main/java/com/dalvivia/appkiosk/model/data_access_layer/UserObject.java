/*
 * Realm-stored profile of the device and its user: identifiers, locale, token state and a list of
 * per-category feed update entries. The constructor creates the list, so addCatUpd works on a
 * fresh object. addCatUpd merges entries by category id, and findCatUpdById looks one up by the
 * same key. On a managed instance, changes through the setters or addCatUpd need an open Realm
 * write transaction.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * container info about user on device
 */
public class UserObject extends RealmObject{
    private String      deviceId;
    private String      country;
    public String       city;
    private Long        userId;
    private Long        packageId;
    private String      countryId;
    private String      usrToken;
    public String       language;
    private int         timezone;
    private boolean     firstStart;
    private boolean     notSyncToken;
    public RealmList<CatFeedUpdObject> feedUpds;

    /**
     * Starts with an empty list so feedUpds is not null on a new object.
     */
    public UserObject() {
        feedUpds = new RealmList<>();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    @Nullable
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Nullable
    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    @Nullable
    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public String getUsrToken() {
        return usrToken;
    }

    public void setUsrToken(String usrToken) {
        this.usrToken = usrToken;
    }

    public boolean isNotSyncToken() {
        return notSyncToken;
    }

    public void setNotSyncToken(boolean notSyncToken) {
        this.notSyncToken = notSyncToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Upsert keyed by catId, where TextUtils.equals treats two nulls as equal. If an entry for the
     * category exists, only its queue flag is overwritten and the passed object is discarded;
     * otherwise the passed object is appended. For example, existing cat "5" with queue=false plus
     * a new cat "5" with queue=true leaves one entry with queue=true.
     */
    public void addCatUpd(CatFeedUpdObject catUpd) {
        for (CatFeedUpdObject existCatUpd : feedUpds) {
            if (TextUtils.equals(existCatUpd.getCatId(), catUpd.getCatId())) {
                existCatUpd.setQueueUpd(catUpd.isQueueUpd());
                return;
            }
        }
        feedUpds.add(catUpd);
    }

    /**
     * Queries the list by the catId field and returns the first match, or null when none exists.
     */
    public CatFeedUpdObject findCatUpdById(String id) {
        return feedUpds.where().equalTo("catId", id).findFirst();
    }

    public RealmList<CatFeedUpdObject> getFeedUpds() {
        return feedUpds;
    }

    /**
     * Replaces the whole list, so entries held only in the old list are no longer reachable from
     * this object.
     */
    public void setFeedUpds(RealmList<CatFeedUpdObject> feedUpds) {
        this.feedUpds = feedUpds;
    }
}
