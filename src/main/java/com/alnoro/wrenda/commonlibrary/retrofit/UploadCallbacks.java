package com.alnoro.wrenda.commonlibrary.retrofit;

/**
 * Listeners of the uploads the library sends itself (UrlConnectionUploader).
 */
public class UploadCallbacks {

    public interface RequestListener {
        /**
         * @param progress the share of the request body sent so far, 0..1
         */
        void onProgress(float progress);
    }
}
