package com.zalrolix.imageloader;

/** A load option of ImageOptions.Builder.setLoadOption, which ignores it. */
public class LoadOption {
}
