/*
 * Carries a push message's method name and category list, and METHOD_UPDATE_FEED is the one method
 * value this class names.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import java.io.Serializable;
import java.util.List;

public class PushMethodPojo implements Serializable{

    public static final String METHOD_UPDATE_FEED = "updateFeed";

    public String method;

    public List<String> categories;

    public String getMethod() {
        return method;
    }

    public List<String> getCategories() {
        return categories;
    }
}
