package com.briretec.cloud.sdk.model;

/**
 * Order of a metadata listing.
 */
public enum SortKey {
    NAME("name"),
    CREATION_DATE("creationDate"),
    SIZE("size");

    public final String value;

    SortKey(String value) {
        this.value = value;
    }
}
