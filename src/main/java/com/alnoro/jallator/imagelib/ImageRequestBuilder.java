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
	 * cannot loop. A named method calling this.a instead would recurse until the stack overflows.
	 */
	@Override
	public BaseRequestOptions a(float value) {
		return setSizeMultiplier(value);
	}

	@Override
	public BaseRequestOptions a(int value) {
		return setIntOption(value);
	}

	@Override
	public BaseRequestOptions a(Priority value) {
		return setPriority(value);
	}

	@Override
	public BaseRequestOptions a(DecodeFormat value) {
		return setDecodeOption(value);
	}

	@Override
	public BaseRequestOptions a(DiskCacheStrategy value) {
		return setDiskCacheStrategy(value);
	}

	@Override
	public BaseRequestOptions a(Key value) {
		return setTransform(value);
	}

	@Override
	public BaseRequestOptions a(Option key, Object value) {
		return setOptionValue(key, value);
	}

	@Override
	public BaseRequestOptions a(Transformation value) {
		return setBitmapTransform(value);
	}

	@Override
	public BaseRequestOptions a(DownsampleStrategy value) {
		return setBitmapOption(value);
	}

	@Override
	public BaseRequestOptions a(Class value) {
		return setClassOption(value);
	}

	@Override
	public BaseRequestOptions a(boolean value) {
		return setBooleanOption(value);
	}

	@Override
	public RequestBuilder a() {
		return cloneWithOptions();
	}

	@Override
	public RequestBuilder a(BaseRequestOptions requestOptions) {
		return setRequestOptions(requestOptions);
	}

	@Override
	public RequestBuilder a(RequestListener listener) {
		return setListener(listener);
	}

	@Override
	public RequestBuilder a(Object model) {
		return setModel(model);
	}

	@Override
	public RequestBuilder a(String id) {
		return setString(id);
	}

	@Override
	public BaseRequestOptions b(int resourceId) {
		return setPlaceholderId(resourceId);
	}

	@Override
	public BaseRequestOptions b(int overrideWidth, int overrideHeight) {
		return setSizeOverride(overrideWidth, overrideHeight);
	}

	@Override
	public BaseRequestOptions b(BaseRequestOptions value) {
		return setRequestOptions(value);
	}

	@Override
	public BaseRequestOptions b(boolean value) {
		return setBooleanCopy(value);
	}

	@Override
	public BaseRequestOptions c() {
		return cloneWithOptions();
	}

	/**
	 * Returns cloneWithOptions instead of Object.clone, so the copy is an ImageRequestBuilder.
	 * This body itself never throws CloneNotSupportedException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return cloneWithOptions();
	}

	@Override
	public BaseRequestOptions d() {
		return cloneAsFullOptions();
	}

	/**
	 * Package-private, so only classes in this package can call it, as
	 * ImageRequestManager.createBuilder does.
	 */
	ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
		super(glide, requestManager, transcodeClass, context);
	}

	/**
	 * Every setter casts the parent's result. The cast holds only while the parent returns an
	 * ImageRequestBuilder. Anything else throws ClassCastException here, because the type argument
	 * is erased and only the class is checked.
	 */
	public ImageRequestBuilder<TranscodeType> setSizeMultiplier(float value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setBooleanOption(boolean value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setPriority(Priority value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setIntOption(int value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setPlaceholderId(int value) {
		return (ImageRequestBuilder<TranscodeType>) super.b(value);
	}

	public ImageRequestBuilder<TranscodeType> setBooleanCopy(boolean value) {
		return (ImageRequestBuilder<TranscodeType>) super.b(value);
	}

	public ImageRequestBuilder<TranscodeType> setSizeOverride(int width, int height) {
		return (ImageRequestBuilder<TranscodeType>) super.b(width, height);
	}

	public ImageRequestBuilder<TranscodeType> setTransform(Key value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	/**
	 * Y ties option and value together at compile time. The raw a(Option, Object) override passes
	 * any value through unchecked.
	 */
	public <Y> ImageRequestBuilder<TranscodeType> setOptionValue(Option<Y> option, Y value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(option, value);
	}

	public ImageRequestBuilder<TranscodeType> setClassOption(Class<?> value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setDecodeOption(DecodeFormat value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> cloneAsFullOptions() {
		return (ImageRequestBuilder<TranscodeType>) super.d();
	}

	public ImageRequestBuilder<TranscodeType> setBitmapOption(DownsampleStrategy value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	/**
	 * Typed for Bitmap here, while the raw a(Transformation) override forwards any Transformation.
	 */
	public ImageRequestBuilder<TranscodeType> setBitmapTransform(Transformation<Bitmap> value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setRequestOptions(BaseRequestOptions<?> value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	/**
	 * The listener must match TranscodeType. The raw a(RequestListener) override skips that check.
	 */
	public ImageRequestBuilder<TranscodeType> setListener(RequestListener<TranscodeType> value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setModel(Object value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> setString(String value) {
		return (ImageRequestBuilder<TranscodeType>) super.a(value);
	}

	public ImageRequestBuilder<TranscodeType> cloneWithOptions() {
		return (ImageRequestBuilder<TranscodeType>) super.a();
	}

}
