package com.alnoro.jallator.imagelib;

import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link RequestOptions} that {@link ImageRequestManager} keeps for its requests.
 */
public class ImageRequestOptions extends RequestOptions implements Cloneable {
}
