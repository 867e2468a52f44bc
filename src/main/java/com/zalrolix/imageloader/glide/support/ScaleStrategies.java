package com.zalrolix.imageloader.glide.support;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/** Glide downsample strategies of the loader's own. */
public final class ScaleStrategies {

    /** Decodes at full size. */
    public static final DownsampleStrategy NO_SCALE = DownsampleStrategy.NONE;

    private ScaleStrategies() {
    }
}
