/*
 * Registers with Glide a loader for string models that start with one of the picker's own
 * prefixes. Each such load goes to CloudImageFetcher, and the full string is its cache key. Glide
 * calls handles first, so other strings fall through to its other loaders.
 */
package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * Lets Glide load the picker's own image URIs (Dropbox, cloud drive, template thumbnails,
 * drawables, files) through CloudImageFetcher. Other strings go to Glide's own loaders.
 */
public class CloudImageLoaderFactory implements ModelLoaderFactory<String, InputStream> {
    private static final String[] PREFIXES = {"https://db.tt", "dropboxthumbnail:\\", "clouddrivethumbnail:\\",
            "templatethumbnail:\\", "drawable://", "file://"};

    private final Context context;

    public CloudImageLoaderFactory(Context context) {
        // The application context outlives any activity that built the factory, and the fetchers
        // keep it.
        this.context = context.getApplicationContext();
    }

    @Override
    public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<String, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(String model, int width, int height, Options options) {
                // Keying on the whole model string caches each size variant of a thumbnail URI
                // separately only when the strings differ.
                return new LoadData<>(new ObjectKey(model), new CloudImageFetcher(model, context));
            }

            @Override
            public boolean handles(String model) {
                for (String prefix : PREFIXES) {
                    if (model.startsWith(prefix))
                        return true;
                }
                return false;
            }
        };
    }

    @Override
    public void teardown() {
    }
}
