package com.zalrolix.imageloader;

import java.util.Locale;

/** The scheme of an image URI ("file:///sdcard/a.jpg", "http://...", "drawable://123"...). */
public enum ImageScheme {
    HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

    private final String scheme;
    private final String uriPrefix;

    ImageScheme(String scheme) {
        this.scheme = scheme;
        this.uriPrefix = scheme + "://";
    }

    /** The scheme of uri, UNKNOWN for null or for a URI of another scheme. */
    public static ImageScheme ofUri(String uri) {
        if (uri != null) {
            for (ImageScheme s : values()) {
                if (s != UNKNOWN && s.belongsTo(uri)) {
                    return s;
                }
            }
        }
        return UNKNOWN;
    }

    private boolean belongsTo(String uri) {
        return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
    }

    /** path with this scheme put in front ("file://" + path). */
    public String wrap(String path) {
        return uriPrefix + path;
    }

    /** uri without this scheme; uri itself when it has another one. */
    public String stripScheme(String uri) {
        return uri != null && belongsTo(uri) ? uri.substring(uriPrefix.length()) : uri;
    }
}
