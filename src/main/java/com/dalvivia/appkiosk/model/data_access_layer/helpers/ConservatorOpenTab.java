/*
 * Keeps a plain copy of one open tab's fields, taken from an OpenTabObject by create, and
 * getOpenTabObject turns them back into a new OpenTabObject on each call, with id, original object
 * id, source, url, title, logo file and order copied across, so the tab can be rebuilt apart from
 * the object it came from.
 */
package com.dalvivia.appkiosk.model.data_access_layer.helpers;

import android.support.annotation.NonNull;

import com.dalvivia.appkiosk.model.data_access_layer.OpenTabObject;

public class ConservatorOpenTab {

    private String id;
    private String originalObjectId;
    private String source;
    private String url;
    private String title;
    private String fileLogo;
    private int order;



    private ConservatorOpenTab(OpenTabObject tabObject) {
        id = tabObject.getId();
        originalObjectId = tabObject.getOriginalObjectId();
        source = tabObject.getSource();
        url = tabObject.getUrl();
        title = tabObject.getTitle();
        fileLogo = tabObject.getFileLogo();
        order = tabObject.getOrder();
    }

    public static ConservatorOpenTab create(OpenTabObject tabObject) {
        return new ConservatorOpenTab(tabObject);
    }

    @NonNull
    public OpenTabObject getOpenTabObject() {
        OpenTabObject tabObject = new OpenTabObject();
        tabObject.setUrl(url);
        tabObject.setId(id);
        tabObject.setSource(source);
        tabObject.setTitle(title);
        tabObject.setFileLogo(fileLogo);
        tabObject.setOrder(order);
        tabObject.setOriginalObjectId(originalObjectId);
        return tabObject;
    }
}
