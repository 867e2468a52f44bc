package com.zalrolix.imageloader;

/** How a decoded image is scaled down to its target size (see ImageLoader.toResizeTransform). */
public enum ImageScaleType {
    NONE,
    NONE_SAFE,
    IN_SAMPLE_POWER_OF_2,
    IN_SAMPLE_INT,
    EXACTLY,
    EXACTLY_STRETCHED
}
