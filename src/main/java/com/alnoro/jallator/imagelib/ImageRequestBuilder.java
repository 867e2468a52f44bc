/*
 * Extends Glide's RequestBuilder so that chained option calls keep returning this subclass instead
 * of the parent's types. Each parent option method is overridden to call a named method. That
 * named method calls the parent implementation through super and casts the result back to
 * ImageRequestBuilder<TranscodeType>. Callers can therefore use the parent names or the set...
 * names interchangeably, but only the named methods expose the subclass type. Every cast assumes
 * the parent hands back an ImageRequestBuilder; any other object makes it throw
 * ClassCastException.
 */
package com.alnoro.jallator.imagelib;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * {@link RequestBuilder} whose option methods return {@link ImageRequestBuilder}.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

	/**
	 * Each override forwards to a named method that reaches the parent through super, so the pair
	 * cannot loop. A named method calling the override instead would recurse until the stack overflows.
	 */
	@Override
	public BaseRequestOptions sizeMultiplier(float value) {
		// The parent signature returns BaseRequestOptions, so a caller that needs the subclass
		// type must call setSizeMultiplier directly; the same holds for every override below.
		return setSizeMultiplier(value);
	}

	@Override
	public BaseRequestOptions error(int value) {
		return setErrorId(value);
	}

	@Override
	public BaseRequestOptions priority(Priority value) {
		return setPriority(value);
	}

	@Override
	public BaseRequestOptions format(DecodeFormat value) {
		return setDecodeOption(value);
	}

	@Override
	public BaseRequestOptions diskCacheStrategy(DiskCacheStrategy value) {
		return setDiskCacheStrategy(value);
	}

	@Override
	public BaseRequestOptions signature(Key value) {
		return setSignature(value);
	}

	@Override
	public BaseRequestOptions set(Option key, Object value) {
		// The raw Option and Object parameters accept any pairing here, so only direct callers of
		// setOptionValue get the generic match between option and value.
		return setOptionValue(key, value);
	}

	@Override
	public BaseRequestOptions transform(Transformation value) {
		return setBitmapTransform(value);
	}

	@Override
	public BaseRequestOptions downsample(DownsampleStrategy value) {
		return setDownsampleStrategy(value);
	}

	@Override
	public BaseRequestOptions decode(Class value) {
		return setDecodeClass(value);
	}

	@Override
	public BaseRequestOptions onlyRetrieveFromCache(boolean value) {
		return setOnlyRetrieveFromCache(value);
	}

	@Override
	public RequestBuilder apply(BaseRequestOptions requestOptions) {
		return setRequestOptions(requestOptions);
	}

	@Override
	public RequestBuilder listener(RequestListener listener) {
		return setListener(listener);
	}

	/**
	 * A String argument binds at compile time to load(String) below and reaches setString; every
	 * other model, including a String held in an Object variable, comes here and reaches setModel.
	 */
	@Override
	public RequestBuilder load(Object model) {
		return setModel(model);
	}

	@Override
	public RequestBuilder load(String id) {
		return setString(id);
	}

	@Override
	public BaseRequestOptions placeholder(int resourceId) {
		return setPlaceholderId(resourceId);
	}

	@Override
	public BaseRequestOptions override(int overrideWidth, int overrideHeight) {
		return setSizeOverride(overrideWidth, overrideHeight);
	}

	@Override
	public BaseRequestOptions skipMemoryCache(boolean value) {
		return setSkipMemoryCache(value);
	}

	/**
	 * Returns cloneWithOptions instead of Object.clone, so the copy is an ImageRequestBuilder.
	 */
	@Override
	public ImageRequestBuilder<TranscodeType> clone() {
		return cloneWithOptions();
	}

	@Override
	public BaseRequestOptions centerCrop() {
		return applyCenterCrop();
	}

	/**
	 * Package-private, so builders are made from within this package, as
	 * ImageRequestManager.createBuilder does; all four arguments pass to the parent unchanged.
	 */
	ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	public ImageRequestBuilder<TranscodeType> setSizeMultiplier(float value) {
		// The cast is unchecked for TranscodeType and only verifies at run time that the parent
		// returned an ImageRequestBuilder.
		return (ImageRequestBuilder<TranscodeType>) super.sizeMultiplier(value);
	}

	public ImageRequestBuilder<TranscodeType> setOnlyRetrieveFromCache(boolean value) {
		return (ImageRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(value);
	}

	public ImageRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy value) {
		return (ImageRequestBuilder<TranscodeType>) super.diskCacheStrategy(value);
	}

	public ImageRequestBuilder<TranscodeType> setPriority(Priority value) {
		return (ImageRequestBuilder<TranscodeType>) super.priority(value);
	}

	public ImageRequestBuilder<TranscodeType> setErrorId(int value) {
		return (ImageRequestBuilder<TranscodeType>) super.error(value);
	}

	public ImageRequestBuilder<TranscodeType> setPlaceholderId(int value) {
		return (ImageRequestBuilder<TranscodeType>) super.placeholder(value);
	}

	public ImageRequestBuilder<TranscodeType> setSkipMemoryCache(boolean value) {
		return (ImageRequestBuilder<TranscodeType>) super.skipMemoryCache(value);
	}

	public ImageRequestBuilder<TranscodeType> setSizeOverride(int width, int height) {
		// Width and height pass to the parent as given; no range check happens here.
		return (ImageRequestBuilder<TranscodeType>) super.override(width, height);
	}

	public ImageRequestBuilder<TranscodeType> setSignature(Key value) {
		return (ImageRequestBuilder<TranscodeType>) super.signature(value);
	}

	/**
	 * Y ties option and value together at compile time. The raw set(Option, Object) override passes
	 * any value through unchecked.
	 */
	public <Y> ImageRequestBuilder<TranscodeType> setOptionValue(Option<Y> option, Y value) {
		return (ImageRequestBuilder<TranscodeType>) super.set(option, value);
	}

	public ImageRequestBuilder<TranscodeType> setDecodeClass(Class<?> value) {
		return (ImageRequestBuilder<TranscodeType>) super.decode(value);
	}

	public ImageRequestBuilder<TranscodeType> setDecodeOption(DecodeFormat value) {
		return (ImageRequestBuilder<TranscodeType>) super.format(value);
	}

	public ImageRequestBuilder<TranscodeType> applyCenterCrop() {
		// Takes no argument and goes straight to the parent's centerCrop, which the centerCrop
		// override above reaches through this method.
		return (ImageRequestBuilder<TranscodeType>) super.centerCrop();
	}

	public ImageRequestBuilder<TranscodeType> setDownsampleStrategy(DownsampleStrategy value) {
		return (ImageRequestBuilder<TranscodeType>) super.downsample(value);
	}

	/**
	 * Typed for Bitmap here, while the raw transform(Transformation) override forwards any Transformation.
	 */
	public ImageRequestBuilder<TranscodeType> setBitmapTransform(Transformation<Bitmap> value) {
		return (ImageRequestBuilder<TranscodeType>) super.transform(value);
	}

	public ImageRequestBuilder<TranscodeType> setRequestOptions(BaseRequestOptions<?> value) {
		// Options of any wildcard type are accepted; the raw apply override funnels into this
		// method.
		return (ImageRequestBuilder<TranscodeType>) super.apply(value);
	}

	/**
	 * The listener must match TranscodeType. The raw listener(RequestListener) override skips that check.
	 */
	public ImageRequestBuilder<TranscodeType> setListener(RequestListener<TranscodeType> value) {
		return (ImageRequestBuilder<TranscodeType>) super.listener(value);
	}

	public ImageRequestBuilder<TranscodeType> setModel(Object value) {
		// The parameter is declared Object, so super.load resolves to the parent's load(Object)
		// even when a String is passed in.
		return (ImageRequestBuilder<TranscodeType>) super.load(value);
	}

	public ImageRequestBuilder<TranscodeType> setString(String value) {
		// The String parameter makes super.load pick the parent's load(String) overload.
		return (ImageRequestBuilder<TranscodeType>) super.load(value);
	}

	public ImageRequestBuilder<TranscodeType> cloneWithOptions() {
		// The cast holds only if the parent's clone returns an object whose runtime class is
		// ImageRequestBuilder.
		return (ImageRequestBuilder<TranscodeType>) super.clone();
	}

}
