/*
 * Stores a listing of another application as a Realm record: image, description, name and store
 * link. fromPojo builds it from an OtherAppPojo, but the image URL comes in as a separate argument
 * rather than from the pojo.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import com.dalvivia.appkiosk.model.network.pojo.OtherAppPojo;

import io.realm.RealmObject;

public class OtherAppObject extends RealmObject {

    private String imageUrl;

    private String description;

    private String name;

    private String appUrl;


    /**
     * Public no-arg constructor that Realm needs to build objects.
     */
    public OtherAppObject() {
    }

    /**
     * Maps getApplicationName to name and getLink to appUrl; the caller supplies the image URL,
     * which the pojo does not provide here.
     */
    public static OtherAppObject fromPojo(OtherAppPojo pojo, String appImgUrl) {
        OtherAppObject object = new OtherAppObject();
        object.setImageUrl(appImgUrl);
        object.setDescription(pojo.getDescription());
        object.setName(pojo.getApplicationName());
        object.setAppUrl(pojo.getLink());
        return object;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
