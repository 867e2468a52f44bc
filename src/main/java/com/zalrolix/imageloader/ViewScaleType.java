package com.zalrolix.imageloader;

import android.widget.ImageView;

/** How an image fits the place it is shown in. */
public enum ViewScaleType {
    /** The whole image fits inside, keeping its aspect ratio. */
    FIT_INSIDE,
    /** The image covers the place, keeping its aspect ratio; the overflow is cut. */
    CROP;

    public static ViewScaleType fromImageView(ImageView imageView) {
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            default:
                return CROP;
        }
    }
}
