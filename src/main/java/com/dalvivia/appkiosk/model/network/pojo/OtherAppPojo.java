/*
 * Describes another application: its name, description, OS, link and up to four image addresses,
 * each exposed through a getter.
 */
package com.dalvivia.appkiosk.model.network.pojo;

import com.google.gson.annotations.SerializedName;

public class OtherAppPojo {

    /**
     * SerializedName makes Gson read and write this field under the JSON key app_name instead of
     * the Java field name. The other fields use their own names as keys.
     */
    @SerializedName("app_name")
    public String applicationName;

    public String description;

    public String os;

    public String link;

    public String img1;

    public String img2;

    public String img3;

    public String img4;

    public String getApplicationName() {
        return applicationName;
    }

    public String getDescription() {
        return description;
    }

    public String getOs() {
        return os;
    }

    public String getLink() {
        return link;
    }

    public String getImg1() {
        return img1;
    }

    public String getImg2() {
        return img2;
    }

    public String getImg3() {
        return img3;
    }

    public String getImg4() {
        return img4;
    }
}
