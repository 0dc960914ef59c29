/*
 * Stores one image of a feed article as a Realm record with its size, source value, order, caption
 * and preview. toRealmList turns the server's PhotoPojo list into the RealmList that
 * FeedObject.fromPojo attaches to an article. FeedObject.getImageUrls later sorts these rows by
 * order.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import android.support.annotation.Nullable;

import com.dalvivia.appkiosk.model.network.pojo.PhotoPojo;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class PhotoObject extends RealmObject {

    /**
     * width and height are public fields that also have setters; HEIGHT_ROW names height for Realm
     * queries.
     */
    public int width;
    public int height;

    public static final String HEIGHT_ROW="height";
    /**
     * FeedObject.getImageUrls sorts by this same "order" name, so renaming the field breaks that
     * sort.
     */
    public static final String ORDER_ROW = "order";

    private String value;
    /**
     * Copied from the server value, not from the position in the list, so two images can share an
     * order value.
     */
    private int order;
    private String description;
    private String preview;

    /**
     * Accessible only within this package, for FeedObject.fromPojo; a null input gives an empty
     * list, and each pojo becomes a new unmanaged PhotoObject appended in input order.
     */
    static RealmList<PhotoObject> toRealmList(@Nullable List<PhotoPojo> imageUrls) {
        RealmList<PhotoObject> photoObjects = new RealmList<>();
        if (imageUrls != null) {
            for (PhotoPojo imageUrl : imageUrls) {
                PhotoObject object = new PhotoObject();
                object.setOrder(imageUrl.getOrder());
                object.setValue(imageUrl.getValue());
                object.setWidth(imageUrl.getWidth());
                object.setHeight(imageUrl.getHeight());
                object.setDescription(imageUrl.getDescription());
                object.setPreview(imageUrl.getPreview());
                photoObjects.add(object);
            }
        }
        return photoObjects;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }
}
