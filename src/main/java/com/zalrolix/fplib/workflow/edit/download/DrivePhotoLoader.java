/*
 * Downloads a Google Drive photo to app-private storage on a background thread, then decodes it
 * with the shared image loader and reports the result to an optional callback on the main thread.
 * doInBackground passes the execute arguments to downloadPhoto, and the path or null it returns
 * goes through onPostExecute into loadImage. The photo must be set before execute, because the
 * download reads its id, checksum and path. The listener is read only after the download and
 * inside the loader callbacks, so it can be set any time before then.
 */
package com.zalrolix.fplib.workflow.edit.download;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.LoadFailure;

public class DrivePhotoLoader extends AsyncTask {

    public interface LoadCallback {
        /**
         * status is false with a null bitmap when the download fails (uri null) or decoding fails
         * (uri is the file URI), and true with the decoded bitmap on success.
         */
        void onFinish(String uri, Bitmap bitmap, boolean status);
    }

    private Photo photo;
    private LoadCallback listener;

    /**
     * Shared by every instance: decoded bitmaps are cached in memory and on disk, stored as
     * RGB_565 (two bytes per pixel) and sampled with exact stretched scaling.
     */
    private static final ImageOptions DISPLAY_OPTIONS = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCenterCrop(false)
            .setCacheInMemory(true)
            .setPreview(true)
            .setSampleMode(ImageScaleType.EXACTLY_STRETCHED)
            .setBitmapConfig(Bitmap.Config.RGB_565)
            .setDisplayer(new BitmapDisplayer())
            .build();

    public DrivePhotoLoader(Photo photo) {
        setPhoto(photo);
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return downloadPhoto((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object o) {
        loadImage((String) o);
    }

    protected String downloadPhoto(String... sUrl) {
        // Only the first argument is checked, as a null guard; the download itself uses the
        // photo's fields. Calling with no arguments would throw ArrayIndexOutOfBoundsException.
        if (sUrl[0] == null) {
            return null;
        }

        // The target file sits in the app's files directory, named from a hash of photo.path.
        String fileName = FPLibManager.getInstance().getContext().getFilesDir().getAbsolutePath() + "/source-gd-" + HashUtils.getStringHash(photo.path);
        boolean downloaded = GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(photo.id, photo.checkSum, fileName);
        if (downloaded) {
            return fileName;
        }
        return null;
    }

    protected void loadImage(String filePath) {
        // When the download failed, no load starts and the listener is told of the failure.
        if (filePath == null && listener != null) {
            listener.onFinish(null, null, false);
        }
        if (filePath != null) {
            // The local path becomes a file-scheme URI for the loader, and this URI is what the
            // callbacks receive as imageUri.
            final String uri = ImageScheme.FILE.wrap(filePath);
            // No target view is given, so the result arrives only through the listener callbacks
            // below.
            ImageLoader.getInstance().displayImageWithOptions(uri, DISPLAY_OPTIONS, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Do Nothing
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    if (listener != null) {
                        listener.onFinish(imageUri, null, false);
                    }
                }
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (listener != null) {
                        listener.onFinish(imageUri, loadedImage, true);
                    }
                }
            });
        }
        super.onPostExecute(filePath);
    }
}
