package com.dalvivia.appkiosk.model.data_access_layer;

import io.realm.RealmObject;

/**
 * Realm-stored flag of one category: queueUpd is true while a pushed feed update of the category
 * waits to be loaded. Kept in UserObject.feedUpds, one entry per catId.
 */
public class CatFeedUpdObject extends RealmObject {

    private String catId;
    private boolean queueUpd;

    public CatFeedUpdObject() {
    }

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public boolean isQueueUpd() {
        return queueUpd;
    }

    public void setQueueUpd(boolean queueUpd) {
        this.queueUpd = queueUpd;
    }
}
