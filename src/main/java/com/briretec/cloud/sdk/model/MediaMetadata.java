package com.briretec.cloud.sdk.model;

import org.json.JSONObject;

/**
 * A folder or file of the cloud, as a metadata listing describes it. Folders have no content
 * token and the MIME type "directory" (or none).
 */
public class MediaMetadata {
    private final JSONObject json;

    public MediaMetadata(JSONObject json) {
        this.json = json;
    }

    private String text(String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getName() {
        return text("name");
    }

    /** "/" for items at the top. */
    public String getParentPath() {
        return text("parentPath");
    }

    public String getMimeType() {
        return text("mimeType");
    }

    public String getExtension() {
        return text("extension");
    }

    public String getContentToken() {
        return text("contentToken");
    }

    public String getUri() {
        return text("uri");
    }

    /** EXIF orientation code (1 upright, 3, 6, 8 turned). */
    public int getOrientation() {
        return json.optInt("orientation", 1);
    }

    public int getWidth() {
        return json.optInt("width");
    }

    public int getHeight() {
        return json.optInt("height");
    }

    public long getSize() {
        return json.optLong("size");
    }

    public String getChecksum() {
        return text("checksum");
    }

    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
    public String getCreationDate() {
        return text("creationDate");
    }
}
