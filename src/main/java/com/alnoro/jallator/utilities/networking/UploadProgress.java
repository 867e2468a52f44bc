package com.alnoro.jallator.utilities.networking;

/**
 * Progress of one file upload, reported by MultipartUploader while it streams the file.
 */
public class UploadProgress {

    public interface ProgressListener {
        /**
         * @param progress share of the file sent so far, from 0 to 1
         */
        void onProgress(float progress);
    }
}
