package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Told how an image load of {@link ImageLoader} goes. The view is null for loads without a view.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    /** failReason may be null when the loader does not know why. */
    void onLoadingFailed(String imageUri, View view, LoadFailure failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    default void onLoadingCancelled(String imageUri, View view) {
    }
}
