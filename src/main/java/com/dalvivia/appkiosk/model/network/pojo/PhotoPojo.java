package com.dalvivia.appkiosk.model.network.pojo;

/**
 * One image of a feed item: value is the image url, preview a smaller copy of it.
 */
public class PhotoPojo {

    private String value;

    private int order;

    private int width;

    private int height;

    private String description;

    private String preview;

    public String getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getDescription() {
        return description;
    }

    public String getPreview() {
        return preview;
    }
}
