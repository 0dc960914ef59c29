package com.dalvivia.appkiosk.model.data_access_layer;

/**
 *
 objject that take url, objectID and source info such as feed name
 */
public interface WebObjectProtocol {
    /**
     * SiteObject returns its site id and name here.
     */
    String getUrl();
    String getObjectId();
    String getSource();
}
