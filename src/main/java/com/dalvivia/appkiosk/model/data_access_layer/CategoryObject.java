package com.dalvivia.appkiosk.model.data_access_layer;

import com.dalvivia.appkiosk.model.network.pojo.CategoryPojo;

import io.realm.RealmObject;

/**
 * Realm-stored category. The field names are used as strings in Realm queries ("id", "order",
 * "visible", "sync", "city", "isShowcase") and must stay as they are.
 */
public class CategoryObject extends RealmObject {

    private String id;
    private String name;
    private String city;
    private String pictoUrl;
    private String whitePictoUrl;
    private int order;
    private boolean visible;
    private boolean sync;
    private boolean isShowcase;

    public CategoryObject() {
    }

    /**
     * Builds an unmanaged object from the server's category. It comes from the server, so it is
     * marked synced. The sites of the category are taken by SiteObject.fromPojo.
     */
    public static CategoryObject fromPojo(CategoryPojo pojo) {
        CategoryObject category = new CategoryObject();
        category.id = pojo.getId();
        category.name = pojo.getName();
        category.city = pojo.getCity();
        category.pictoUrl = pojo.getPictoUrl();
        category.whitePictoUrl = pojo.getWhitePictoUrl();
        category.order = pojo.getOrder();
        category.visible = pojo.isVisible();
        category.isShowcase = pojo.isShowcase();
        category.sync = true;
        return category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    public String getPictoUrl() {
        return pictoUrl;
    }

    public String getWhitePictoUrl() {
        return whitePictoUrl;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isShowcase() {
        return isShowcase;
    }
}
