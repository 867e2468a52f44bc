/*
 * Glide RequestManager that produces ImageRequestBuilder instances. as() routes through
 * createBuilder and asBitmap() through asBitmapBuilder, and options stored on the manager are
 * wrapped in ImageRequestOptions unless they already are one before they reach the parent.
 */
package com.alnoro.jallator.imagelib;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link RequestManager} that hands out {@link ImageRequestBuilder}s.
 */
public class ImageRequestManager extends RequestManager {

	public ImageRequestManager(Glide glide, Lifecycle lifecycle,
			RequestManagerTreeNode treeNode, Context context) {
		super(glide, lifecycle, treeNode, context);
	}

	@Override
	public <ResourceType> RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
		// Because as() is overridden, any request the parent builds through as() is an
		// ImageRequestBuilder.
		return createBuilder(resourceClass);
	}

	@Override
	public RequestBuilder<Bitmap> asBitmap() {
		return asBitmapBuilder();
	}

	public <ResourceType> ImageRequestBuilder<ResourceType> createBuilder(Class<ResourceType> resourceClass) {
		// Uses the parent's glide and context fields and passes this manager as the owning
		// RequestManager.
		return new ImageRequestBuilder<ResourceType>(glide, this, resourceClass, context);
	}

	public ImageRequestBuilder<Bitmap> asBitmapBuilder() {
		// The cast throws ClassCastException unless super.asBitmap() returns an ImageRequestBuilder.
		return (ImageRequestBuilder<Bitmap>) super.asBitmap();
	}

	// Options that are not ImageRequestOptions yet are wrapped in one.
	@Override
	protected void setRequestOptions(RequestOptions requestOptions) {

		// An ImageRequestOptions is passed through unchanged, so repeated calls do not nest
		// wrappers.
		if (requestOptions instanceof ImageRequestOptions) {
			super.setRequestOptions(requestOptions);
		} else {
			super.setRequestOptions(new ImageRequestOptions().apply(requestOptions));
		}
	}

}
