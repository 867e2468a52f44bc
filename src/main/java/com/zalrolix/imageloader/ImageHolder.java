package com.zalrolix.imageloader;

import android.graphics.Bitmap;
import android.view.View;

/** A place an image is loaded for: its size, and the view (if any) that shows the bitmap. */
public interface ImageHolder {

    int getWidth();

    int getHeight();

    /** The view that shows the image, null when there is none. */
    View getView();

    void setBitmap(Bitmap bitmap);
}
