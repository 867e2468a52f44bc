package com.alnoro.wrenda.commonlibrary.data;

/**
 * AppContext under the name the upload helpers use.
 */
public class AppData extends AppContext {
    /**
     * The backend's local upload address: the server URL with the upload path.
     */
    public static String urlLocalUpload() {
        return getServerUrl() + "/api/";
    }
}
