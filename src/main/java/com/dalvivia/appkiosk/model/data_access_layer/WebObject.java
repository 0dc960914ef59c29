/*
 * Plain, serializable holder for a url, object id and source copied from any WebObjectProtocol,
 * such as a SiteObject, so the values travel apart from their origin.
 */
package com.dalvivia.appkiosk.model.data_access_layer;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * container object for injected data from another object such es site
 */

public class WebObject implements WebObjectProtocol, Serializable {
    private String objectId;
    private String url;
    private String source;

    public WebObject(String url, String objectId, String source){
        this.url = url;
        this.objectId = objectId;
        this.source = source;
    }

    /**
     * Takes a snapshot of the three protocol values. A null argument leaves all three fields null
     * instead of throwing.
     */
    public WebObject(WebObjectProtocol webSite) {
        if (webSite != null) {
            this.url = webSite.getUrl();
            this.objectId = webSite.getObjectId();
            this.source = webSite.getSource();
        }
    }

    @Nullable
    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String getSource() {
        return source;
    }
}
