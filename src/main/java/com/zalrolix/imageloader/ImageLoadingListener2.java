package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/**
 * An {@link ImageLoadingListener} that does nothing; callers override only what they need.
 */
public abstract class ImageLoadingListener2 implements ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
