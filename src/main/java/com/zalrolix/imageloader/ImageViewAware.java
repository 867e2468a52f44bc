/*
 * Gives the loader a target size and an optional ImageView to put the bitmap in. Built from an
 * ImageView, it reads the view's current size and maps its scale type. Built from a size, it has
 * no view, so setBitmap does nothing and the bitmap reaches only the listener.
 */
package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * An {@link ImageHolder} for an ImageView, or for a size alone (the bitmap then only reaches the listener).
 */
public class ImageViewAware implements ImageHolder {

    private final ImageView imageView;
    private final ImageSize size;
    private final ViewScaleType scaleType;

    public ImageViewAware(ImageView imageView) {
        this.imageView = imageView;
        this.size = null;
        // Throws if imageView is null, since fromImageView reads its scale type.
        this.scaleType = ViewScaleType.fromImageView(imageView);
    }

    public ImageViewAware(ImageSize size, ViewScaleType scaleType) {
        this.imageView = null;
        this.size = size;
        this.scaleType = scaleType;
    }

    @Override
    public int getWidth() {
        // A given size takes precedence; otherwise this is the view's laid-out width, which is 0
        // before layout.
        return size != null ? size.getWidth() : imageView.getWidth();
    }

    @Override
    public int getHeight() {
        return size != null ? size.getHeight() : imageView.getHeight();
    }

    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
