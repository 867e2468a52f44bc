/*
 * Downloads, caches and shows remote images with Universal Image Loader, keeping decoded bitmaps
 * in a soft-reference map keyed by a hash of the URL. Preloading (initPicMap,
 * downloadAndCacheImage) writes each image to "<item cache path>/upsell_resource/<hash>.png" on a
 * TaskExecutor worker, then decodes it into the map. The display and load methods read that map
 * first, then the cached file, and only then the original URL. The map and the in-flight URL list
 * are plain collections shared by the worker's posted callbacks and the public methods. The
 * loadImageEnsureComplete overloads work only with ImageLoader's own memory cache.
 */
package com.alnoro.jallator.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.wrenda.commonlibrary.tools.TaskExecutor;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

public class ResourceHelper {
    /**
     * Created lazily by getInstance on first use and kept for the life of the process.
     */
    private static ResourceHelper mInstance = null;
    private static String TAG = "ResourceHelper";

    /**
     * Maps HashUtils.getStringHash(url) to a decoded bitmap; soft references let the GC drop
     * entries under memory pressure, so a null get() falls back to the file or the network.
     */
    private HashMap<String, SoftReference<Bitmap>> m_map_imageBitmaps = new HashMap<>();
    /**
     * URLs queued or being downloaded by downloadAndCacheImage, so the same URL is not fetched
     * twice; an entry is removed only when a download or its decode fails, or the task is
     * rejected.
     */
    private ArrayList<String> downloadingUrls = new ArrayList<>();

    /**
     * Used by downloadAndCacheImageWithUIL and loadImageEnsureComplete; clears the view before
     * loading, caches on disk and subsamples by powers of two while decoding.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    /**
     * Same as options except the view keeps its current image until the new one arrives; used by
     * displayImage.
     */
    private final DisplayImageOptions rewardOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .considerExifParams(true)
            .displayer(new SimpleBitmapDisplayer())
            .build();

    private ResourceHelper() {

    }

    public static ResourceHelper getInstance() {
        if(mInstance == null) {
            mInstance = new ResourceHelper();
        }

        return mInstance;
    }

    private String getCacheDir() {
        // Gives "<item cache path>/upsell_resource"; the app instance must already exist when this
        // runs.
        return String.format("%s/%s", PurpleRainApp.getLastInstance().getItemCachePath(), "upsell_resource");
    }

    private String generateCachePath(String url) {
        // The file name is the same URL hash used as the memory-map key, so the file and the map
        // entry for one URL always pair up.
        return getCacheDir() + File.separator + HashUtils.getStringHash(url) + ".png";
    }

    /**
     * Starts a background download only when the cache file is missing; if it already exists
     * nothing is decoded here and the URL stays in downloadingUrls.
     */
    private void doLoadImage(String imageurl, String hash) {
        if (imageurl != null && imageurl.length() > 0){
            // Returning here also leaves the URL in downloadingUrls, so later calls for it do
            // nothing.
            if (hash == null || hash.length() <= 0) {
                DebugLog.e(TAG, "doLoadImage--->key==null!");
                return;
            }

            String cachePath = generateCachePath(imageurl);
            File file_cache_image = new File(cachePath);
            if (!file_cache_image.exists()){
                try {
                    TaskExecutor.execute(new DownloadImageRunnable(hash, imageurl));
                }catch (RejectedExecutionException e){
                    // The task never ran, so the URL is released to let a later call try again.
                    downloadingUrls.remove(imageurl);
                }
            }

            return;
        }
        DebugLog.e(TAG, "doLoadImage--->imageurl==null!");
    }

    public void initPicMap(JSONArray bannerUrls) {

        // A null or empty array is logged and ignored.
        if (bannerUrls == null || bannerUrls.length() <= 0){
            DebugLog.e(TAG, "initPicMap--->bannerUrls == null!");
            return;
        }
        for (int i = 0; i < bannerUrls.length(); i++) {
            try {
                // Each entry must be a URL string; an entry that cannot be read is printed and
                // skipped, and the loop continues.
                String imageurl = bannerUrls.getString(i);
                downloadAndCacheImage(imageurl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Downloads the image into the cache folder (up to three attempts) and then loads it into the memory map.
    private class DownloadImageRunnable implements Runnable {

        /**
         * Memory-map key for the decoded bitmap; callers pass the hash of url.
         */
        private String key;
        private String url;

        DownloadImageRunnable(String key, String url) {
            this.key = key;
            this.url = url;
        }

        @Override
        public void run() {
            if (url == null) {
                return;
            }
            // Another task may have written the file between scheduling and running, so existence
            // is checked again here.
            String cacheFolder = getCacheDir();
            String cachePath = generateCachePath(url);
            String downloadedFile = null;
            File file_cache_image = new File(cachePath);
            if (file_cache_image.exists()) {
                downloadedFile = cachePath;
            } else {
                File cache = new File(cacheFolder);
                if (!cache.exists()) {
                    // The directory must exist before createTempFile can place a temp file in it.
                    cache.mkdirs();
                }
                int maxTryCount = 3;
                int i = 0;
                while (i < maxTryCount) {
                    File cacheTempImage = null;
                    try {
                        // Each attempt downloads into a fresh temp file in the same folder, so a
                        // partial download never appears under the final cache name.
                        cacheTempImage = File.createTempFile("source", ".png", new File(cacheFolder));
                        boolean success = HttpHelper.pull(url, cacheTempImage.getAbsolutePath());
                        if (success) {
                            // If the rename fails the temp path is still used for decoding; the
                            // callbacks below delete it afterwards because it is not the cache
                            // path.
                            boolean ret = cacheTempImage.renameTo(new File(cachePath));
                            if (!ret) {
                                downloadedFile = cacheTempImage.getAbsolutePath();
                            } else {
                                downloadedFile = cachePath;
                            }
                            break;
                        }
                        // A failed pull deletes its temp file before the next attempt; after three
                        // failures downloadedFile stays null.
                        cacheTempImage.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (cacheTempImage != null) {
                            cacheTempImage.delete();
                        }
                    }
                    i ++;
                }
            }


            if (downloadedFile != null) {
                final String path = downloadedFile;
                // The decode and every change to the shared collections run inside a Runnable
                // posted through postInMainQuery instead of on this worker.
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null) {
                            // Decodes the local file toward a 1500x500 target size; with
                            // IN_SAMPLE_INT-style subsampling the bitmap may end up larger than
                            // this.
                            ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(path), new ImageSize(1500, 500), new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed (String imageUri, View view, FailReason failReason) {
                                    // Releasing the URL lets a later preload retry; after a
                                    // successful decode the URL is never released, so preloading
                                    // it again is skipped.
                                    downloadingUrls.remove(url);
                                    if (!path.equals(generateCachePath(url))) {
                                        new File(path).delete();
                                    }
                                }

                                @Override
                                public void onLoadingComplete (String imageUri, View view, Bitmap loadedImage) {
                                    // Stores under key, which must equal getStringHash(url) for
                                    // displayImage and loadImage to find it.
                                    m_map_imageBitmaps.put(key, new SoftReference<>(loadedImage));
                                    if (!path.equals(generateCachePath(url))) {
                                        new File(path).delete();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                    @Override
                    public void run() {
                        // All three attempts failed, so the URL is released for a later retry.
                        downloadingUrls.remove(url);
                    }
                });
            }
        }
    }

    public void downloadAndCacheImage(String url) {
        // Deduplicates by exact URL string; a URL already in the list is ignored.
        if(!downloadingUrls.contains(url)) {
            downloadingUrls.add(url);
            doLoadImage(url, HashUtils.getStringHash(url));
        }
    }

    public void downloadAndCacheImageWithUIL(String url) {
        // Relies only on ImageLoader's own disk and memory caches; nothing is written to the map
        // or to the upsell_resource folder.
        ImageLoader.getInstance().loadImage(url, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                DebugLog.d(TAG, "downloadAndCacheImageWithUIL--->Success, url = "+imageUri);
            }

        });
    }

    /**
     * Callback used by displayImage and loadImage; loadImage's failure path calls it with a null
     * bitmap.
     */
    public interface OnImageLoadedListener {
        void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage);
    }

    /**
     * Shows the image in img_banner from the map, the cached file or the URL, in that order, and
     * stores freshly loaded bitmaps in the map.
     */
    public void displayImage(final String imageUrl, ImageSize targetSize, final ImageView img_banner, int default_image_id, final OnImageLoadedListener onImageLoadedListener) {
        if (img_banner == null) {
            DebugLog.e(TAG, "loadBanner--->imageview==null!");
            return;
        }

        if (imageUrl == null || imageUrl.length() <= 0) {
            // -1 means no placeholder, so the view keeps whatever it showed before.
            if (default_image_id != -1) {
                img_banner.setImageResource(default_image_id);
            }
            DebugLog.e(TAG, "loadBanner--->m_cur_banner_url==null!");
            return;
        }

        final String key = HashUtils.getStringHash(imageUrl);
        Bitmap bitmap = null;
        try {
            // Example: if an earlier preload stored this URL's hash, a live bitmap is shown right
            // away and no ImageLoader request is made.
            SoftReference<Bitmap> old_softReferenceBitmap = m_map_imageBitmaps.get(key);
            if (old_softReferenceBitmap != null) {
                bitmap = old_softReferenceBitmap.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            img_banner.setImageBitmap(bitmap);
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onLoadingCompleted(imageUrl, img_banner, bitmap);
            }
        } else {
            // Prefer the locally cached file when it exists.
            final String cachePath = generateCachePath(imageUrl);
            String finalImageUri = imageUrl;
            File file_cache_image = new File(cachePath);
            if (file_cache_image.exists()) {
                finalImageUri = ImageDownloader.Scheme.FILE.wrap(cachePath);
            }
            // ImageViewAware ties the request to the view, so ImageLoader cancels an earlier
            // request for the same view when a new one starts.
            ImageViewAware imageAware = new ImageViewAware(img_banner);
            ImageLoader.getInstance().displayImage(finalImageUri, imageAware, rewardOptions, targetSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The bitmap is also set on the view directly and cached in the map, so a
                    // repeat call is served from the map.
                    m_map_imageBitmaps.put(key, new SoftReference<>(loadedImage));
                    img_banner.setImageBitmap(loadedImage);

                    if (onImageLoadedListener != null) {
                        onImageLoadedListener.onLoadingCompleted(imageUri, img_banner, loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, null);
        }
    }

    public void loadImage(final String imageUrl, final ImageView img_banner, final OnImageLoadedListener onImageLoadedListener) {
        // Square target of 1500x1500, or 750x750 when PurpleRainApp.useSmallImageSize is set.
        int w = 1500;
        int h = 1500;
        if(PurpleRainApp.useSmallImageSize) {
            w = 750;
            h = 750;
        }
        loadImage(imageUrl, new ImageSize(w, h), img_banner, -1, onImageLoadedListener);
    }

    public void loadImage(String imageUrl, ImageSize targetSize, final OnImageLoadedListener onImageLoadedListener) {
        // Loads without a view; the listener receives the bitmap, and nothing is shown on failure
        // since no placeholder is given.
        loadImage(imageUrl, targetSize, null, -1, null, onImageLoadedListener);
    }

    public void loadImage(String imageUrl, ImageSize targetSize, final ImageView img_banner, int default_image_id, final OnImageLoadedListener onImageLoadedListener) {
        loadImage(imageUrl, targetSize, img_banner, default_image_id, null, onImageLoadedListener);
    }

    /**
     * Same lookup order as displayImage, but the request targets a NonViewAware, so the view is
     * set only by the callbacks and earlier requests for the same view are not cancelled.
     */
    public void loadImage(final String imageUrl, ImageSize targetSize, final ImageView img_banner, final int default_image_id, DisplayImageOptions options, final OnImageLoadedListener onImageLoadedListener) {
        if (imageUrl == null || imageUrl.length() <= 0) {
            if (default_image_id != -1 && img_banner != null) {
                img_banner.setImageResource(default_image_id);
            }
            DebugLog.e(TAG, "loadBanner--->m_cur_banner_url==null!");
            return;
        }

        final String key = HashUtils.getStringHash(imageUrl);
        Bitmap bitmap = null;
        try {
            SoftReference<Bitmap> old_softReferenceBitmap = m_map_imageBitmaps.get(key);
            if (old_softReferenceBitmap != null) {
                bitmap = old_softReferenceBitmap.get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            if (img_banner != null) {
                img_banner.setImageBitmap(bitmap);
            }
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onLoadingCompleted(imageUrl, img_banner, bitmap);
            }
        } else {
            // Prefer the locally cached file when it exists.
            final String cachePath = generateCachePath(imageUrl);
            String finalImageUri = imageUrl;
            File file_cache_image = new File(cachePath);
            if (file_cache_image.exists()) {
                finalImageUri = ImageDownloader.Scheme.FILE.wrap(cachePath);
            }
            // Decodes toward targetSize with crop scaling without attaching to any view.
            NonViewAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);
            ImageLoader.getInstance().displayImage(finalImageUri, imageAware, options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ErrorLog.log(TAG, "image load start: " + imageUri);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The listener is told about a failure, with a null bitmap, only when a
                    // placeholder id is given; with -1 it receives no callback on failure.
                    if (default_image_id != -1) {
                        if (img_banner != null) {
                            img_banner.setImageResource(default_image_id);
                        }
                        if (onImageLoadedListener != null) {
                            onImageLoadedListener.onLoadingCompleted(imageUri, img_banner, null);
                        }
                    }
                    ErrorLog.log(TAG, "image load failed: " + imageUri);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    m_map_imageBitmaps.put(key, new SoftReference<Bitmap>(loadedImage));
                    if (img_banner != null) {
                        img_banner.setImageBitmap(loadedImage);
                    }

                    if (onImageLoadedListener != null) {
                        onImageLoadedListener.onLoadingCompleted(imageUri, img_banner, loadedImage);
                    }
                    ErrorLog.log(TAG, "image load complete: " + imageUri);
                }
            });
        }
    }

    /**
     * Shows nothing on the view itself; results reach the caller only through listener, from
     * ImageLoader's memory cache or from a fresh load.
     */
    public void loadImageEnsureComplete(String uri, ImageView imageView, ImageLoadingListener listener) {
        if (imageView != null) {
            // Cancels any pending ImageLoader task bound to this view and blanks it, so an older
            // request cannot draw over the result.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        // Without a view the scale type defaults to FIT_INSIDE; otherwise it follows the view's
        // own scale type.
        ViewScaleType scaleType = (imageView == null) ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView);
        NonViewAware imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        // The memory-cache key combines the URI with the 512x512 target size, so the lookup
        // matches bitmaps cached for this size.
        String memoryCacheKey = MemoryCacheUtils.generateKey(uri, ImageSizeUtils.defineTargetSizeForView(imageAware, new ImageSize(512, 512)));
        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        if (cachedBitmaps.size() > 0) {
            Bitmap bitmap = cachedBitmaps.get(0);
            if (bitmap != null) {
                if (listener != null) {
                    // A cache hit calls onLoadingComplete at once on the calling thread and skips
                    // onLoadingStarted.
                    listener.onLoadingComplete(uri, imageView, bitmap);
                }
                return;
            }
        }

        // NonViewAware keeps the load from being cancelled or reused by ImageLoader's view
        // tracking, so the listener is always called once it finishes.
        ImageLoader.getInstance().displayImage(uri, imageAware, options, listener);
    }

    /**
     * Same as the overload above, but the caller chooses the target size and the display options.
     */
    public void loadImageEnsureComplete(String uri, ImageSize imageSize, DisplayImageOptions options, ImageView imageView, ImageLoadingListener listener) {
        if (imageView != null) {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.clearAnimation();
            imageView.setImageDrawable(null);
        }
        ViewScaleType scaleType = (imageView == null) ? ViewScaleType.FIT_INSIDE : ViewScaleType.fromImageView(imageView);
        NonViewAware imageAware = new NonViewAware(imageSize, scaleType);
        String memoryCacheKey = MemoryCacheUtils.generateKey(uri, ImageSizeUtils.defineTargetSizeForView(imageAware, imageSize));
        List<Bitmap> cachedBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(memoryCacheKey, ImageLoader.getInstance().getMemoryCache());
        if (cachedBitmaps.size() > 0) {
            Bitmap bitmap = cachedBitmaps.get(0);
            if (bitmap != null) {
                if (listener != null) {
                    listener.onLoadingComplete(uri, imageView, bitmap);
                }
                return;
            }
        }

        ImageLoader.getInstance().displayImage(uri, imageAware, options, listener);
    }
}
