// Stand-in for the Amazon Drive SDK (not served by any registry): the pixel size of a picture.
package com.amazon.clouddrive.model;

public class ImageProperties {
    private final Integer width;
    private final Integer height;

    public ImageProperties(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }
}
