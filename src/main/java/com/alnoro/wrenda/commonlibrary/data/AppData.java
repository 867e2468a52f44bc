package com.alnoro.wrenda.commonlibrary.data;

/**
 * AppContext under the name the upload helpers use.
 */
public class AppData extends AppContext {
    /**
     * The backend method of a local upload (the upload URL is built from it with the query map).
     */
    public static String urlLocalUpload() {
        return "prints.upload.local";
    }
}
