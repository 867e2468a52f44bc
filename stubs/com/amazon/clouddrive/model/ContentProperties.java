// Stand-in for the Amazon Drive SDK (not served by any registry): what a file holds.
package com.amazon.clouddrive.model;

public class ContentProperties {
    private final String contentType;
    private final String extension;
    private final String md5;
    private final Long size;
    private final ImageProperties image;

    public ContentProperties(String contentType, String extension, String md5, Long size, ImageProperties image) {
        this.contentType = contentType;
        this.extension = extension;
        this.md5 = md5;
        this.size = size;
        this.image = image;
    }

    public String getContentType() {
        return contentType;
    }

    public String getExtension() {
        return extension;
    }

    public String getMd5() {
        return md5;
    }

    public Long getSize() {
        return size;
    }

    public ImageProperties getImage() {
        return image;
    }
}
