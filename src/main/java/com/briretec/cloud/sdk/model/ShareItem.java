package com.briretec.cloud.sdk.model;

/**
 * A file to share: its name, location (uri) and size in bytes.
 */
public class ShareItem {
    private String name;
    private String location;
    private long size;

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public long getSize() {
        return size;
    }
}
