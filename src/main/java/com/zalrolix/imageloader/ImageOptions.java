package com.zalrolix.imageloader;

import android.graphics.Bitmap;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zalrolix.imageloader.glide.support.LoadPriority;

/**
 * Configuration for loading image
 */
public class ImageOptions {

    /**
     * target width
     */
    int width = 0;
    /**
     * target height
     */
    int height = 0;
    /**
     * max image size
     */
    int maxSize = 0;
    /**
     * whether to use the disk cache. default is false
     */
    boolean cacheOnDisk = false;
    /**
     * whether to use the memory cache. default is false
     */
    boolean cacheInMemory = false;
    /**
     * default is false
     */
    boolean centerCrop = false;
    /**
     * The scale type.
     */
    ImageScaleType sampleMode = ImageScaleType.IN_SAMPLE_POWER_OF_2;
    /**
     * bitmap config. default is null
     */
    Bitmap.Config bitmapConfig = null;
    /**
     * preview option. Default is false.
     */
    boolean preview = false;
    /**
     * Loading priority. default is NORMAL
     */
    LoadPriority priority = LoadPriority.NORMAL;
    int emptyImage = 0;
    int errorImage = 0;
    /**
     * Whether a target view is blanked before its new image arrives (BannerLoader). Default false.
     */
    boolean resetViewBeforeLoading = false;


    /**
     * Copies every builder field, so later changes to the builder do not affect this instance.
     * Built only through Builder, since this constructor is private.
     */
    private ImageOptions(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.maxSize = builder.maxSize;
        this.cacheOnDisk = builder.cacheOnDisk;
        this.cacheInMemory = builder.cacheInMemory;
        this.centerCrop = builder.centerCrop;
        this.sampleMode = builder.sampleMode;
        this.bitmapConfig = builder.bitmapConfig;
        this.preview = builder.preview;
        this.priority = builder.priority;
        this.emptyImage = builder.emptyImage;
        this.errorImage = builder.errorImage;
        this.resetViewBeforeLoading = builder.resetViewBeforeLoading;
    }

    public boolean isResetViewBeforeLoading() {
        return resetViewBeforeLoading;
    }
    

    /**
     * @return if open on disk cache
     */
    public boolean isCacheOnDisk() {
        return cacheOnDisk;
    }

    /**
     * @return if open in memory cache
     */
    public boolean isCacheInMemory() {
        return cacheInMemory;
    }

    /**
     * @return if center crop
     */
    public boolean isCenterCrop() {
        return centerCrop;
    }

    /**
     * @return sample mode
     */
    public ImageScaleType getSampleMode() {
        return sampleMode;
    }

    /**
     * @return where the priority for loading image
     */
    public LoadPriority getPriority() {
        return priority;
    }


    /**
     * @return these options, as the base a Builder copies with fromOptions
     */
    public ImageOptions getBaseOptions() {
        return this;
    }

    /**
     * @return the glide request options
     */
    public RequestOptions toRequestOptions() {
        RequestOptions options = new RequestOptions();
        // Zero means unset for width, height and maxSize, and unset values add nothing to the
        // request.
        if (this.width != 0 && this.height != 0) {
            options.override(this.width, this.height);
        } else if (this.width != 0) {
            options.override(this.width);
        } else if (this.height != 0) {
            options.override(this.height);
        }
        if (maxSize != 0) {
            options.override(maxSize);
        }
        // The memory-cache flag is passed negated: cacheInMemory true passes false, and the
        // default false passes true.
        options.skipMemoryCache(!this.cacheInMemory);
        // Drawable ids shown while loading / for an empty uri, and when loading fails; 0 shows none.
        if (emptyImage != 0) {
            options.placeholder(emptyImage).fallback(emptyImage);
        }
        if (errorImage != 0) {
            options.error(errorImage);
        }
        options.diskCacheStrategy(this.cacheOnDisk ? DiskCacheStrategy.ALL : DiskCacheStrategy.NONE);
        // A null config leaves the decode format unset. Any config other than RGB_565, for example
        // ALPHA_8, is requested as ARGB_8888.
        if (this.bitmapConfig != null) {
            if (this.bitmapConfig == Bitmap.Config.ARGB_8888) {
                options.format(DecodeFormat.PREFER_ARGB_8888);
            } else if (this.bitmapConfig == Bitmap.Config.RGB_565) {
                options.format(DecodeFormat.PREFER_RGB_565);
            }
            else {
                options.format(DecodeFormat.PREFER_ARGB_8888);
            }
        }
        return options;

    }

    /**
     * Builder for ImageOptions
     */
    public static class Builder {
        /**
         * target width
         */
        private int width = 0;
        /**
         * target height
         */
        private int height = 0;
        /**
         * max image size
         */
        private int maxSize = 0;
        /**
         * whether to use the disk cache. default is false
         */
        private boolean cacheOnDisk = false;
        /**
         * whether to use the memory cache. default is false
         */
        private boolean cacheInMemory = false;
        /**
         * default is false
         */
        private boolean centerCrop = false;
        /**
         * The scale type.
         */
        private ImageScaleType sampleMode = ImageScaleType.IN_SAMPLE_POWER_OF_2;
        /**
         * bitmap config. default is null
         */
        private Bitmap.Config bitmapConfig = null;
        /**
         * preview option. Default is false.
         */
        private boolean preview = false;
        /**
         * Loading priority. default is NORMAL
         */
        private LoadPriority priority = LoadPriority.NORMAL;
        private int emptyImage = 0;
        private int errorImage = 0;
        private boolean resetViewBeforeLoading = false;

        /**
         * Defaults match those of ImageOptions: zero sizes, no caching, no crop, power-of-2
         * sampling, null config, NORMAL priority.
         */
        public Builder() {

        }

        /**
         * set target width
         * @param width the width
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * set target height
         *
         * @param height the height
         */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * set whether to use the disk cache. default is false
         *
         * @param cacheOnDisk
         */
        public Builder setCacheOnDisk(boolean cacheOnDisk) {
            this.cacheOnDisk = cacheOnDisk;
            return this;
        }

        /**
         * set whether to use the memory cache. default is false
         *
         * @param cacheInMemory
         */
        public Builder setCacheInMemory(boolean cacheInMemory) {
            this.cacheInMemory = cacheInMemory;
            return this;
        }

        /**
         * default is false
         *
         * @param centerCrop
         */
        public Builder setCenterCrop(boolean centerCrop) {
            this.centerCrop = centerCrop;
            return this;
        }

        /**
         * The scale type.
         *
         * @param sampleMode
         */
        public Builder setSampleMode(ImageScaleType sampleMode) {
            this.sampleMode = sampleMode;
            return this;
        }




        /**
         * set bitmap config
         *
         * @param bitmapConfig
         */
        public Builder setBitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }



        /**
         * set the preview option. Default is false.
         *
         * @param preview
         */
        public Builder setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        /**
         * set the priority for loading image
         *
         * @param priority
         */
        public Builder setPriority(LoadPriority priority) {
            this.priority = priority;
            return this;
        }



        public ImageOptions build() {
            return new ImageOptions(this);
        }



        /**
         * Returns a new Builder filled from imageOptions and leaves the builder it is called on
         * unchanged. maxSize has no setter, so copying through here is the only way a builder gets
         * a non-zero maxSize.
         */
        public Builder fromOptions(ImageOptions imageOptions) {
            Builder builder = new Builder();
            builder.cacheInMemory = imageOptions.cacheInMemory;
            builder.centerCrop = imageOptions.centerCrop;
            builder.preview = imageOptions.preview;
            builder.width = imageOptions.width;
            builder.height = imageOptions.height;
            builder.maxSize = imageOptions.maxSize;
            builder.sampleMode = imageOptions.sampleMode;
            builder.priority = imageOptions.priority;
            builder.bitmapConfig = imageOptions.bitmapConfig;
            builder.cacheOnDisk = imageOptions.cacheOnDisk;
            builder.emptyImage = imageOptions.emptyImage;
            builder.errorImage = imageOptions.errorImage;
            builder.resetViewBeforeLoading = imageOptions.resetViewBeforeLoading;
            return builder;
        }

        /** Drawable shown while the image loads and for an empty uri. */
        public Builder resetViewBeforeLoading(boolean reset) {
            this.resetViewBeforeLoading = reset;
            return this;
        }

        public Builder setEmptyImage(int drawableId) {
            this.emptyImage = drawableId;
            return this;
        }

        /** Drawable shown when the image cannot be loaded. */
        public Builder setErrorImage(int drawableId) {
            this.errorImage = drawableId;
            return this;
        }

        /**
         * The loader shows bitmaps as they are, so the displayer is ignored.
         */
        public Builder setDisplayer(BitmapDisplayer displayer) {
            return this;
        }

        /**
         * The given option is ignored.
         *@param option LoadOption
         *@return Builder
         */
        public Builder setLoadOption(LoadOption option) {
            return this;
        }
    }
}
