package com.dalvivia.appkiosk.model.network.pojo;

import java.util.List;

/**
 * Category with its sites. Fields are boxed or references, so a request built with only some
 * setters (reorder, site updates) sends only those; getters map null to 0 or false.
 */
public class CategoryPojo {

    private String id;

    private String name;

    private String city;

    private String pictoUrl;

    private String whitePictoUrl;

    private Integer order;

    private Boolean visible;

    private Boolean isShowcase;

    private List<SitePojo> sites;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
        return order != null ? order : 0;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isVisible() {
        return visible != null ? visible : false;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public boolean isShowcase() {
        return isShowcase != null ? isShowcase : false;
    }

    public void setShowcase(boolean showcase) {
        isShowcase = showcase;
    }

    public List<SitePojo> getSites() {
        return sites;
    }

    public void setSites(List<SitePojo> sites) {
        this.sites = sites;
    }
}
