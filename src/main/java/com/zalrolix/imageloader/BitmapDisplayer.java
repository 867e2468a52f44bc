package com.zalrolix.imageloader;

/** How a loaded bitmap is put on screen; the loader shows it as it is (ImageOptions.Builder.setDisplayer). */
public class BitmapDisplayer {
}
