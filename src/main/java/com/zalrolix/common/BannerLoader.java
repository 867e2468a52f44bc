/*
 * Loads banner and photo images through the shared ImageLoader and keeps a disk copy of each
 * preloaded banner under the upsell_resource folder, stored as a hash-named .png. preloadBanners
 * and preloadBanner fill that folder ahead of time: pendingUrls stops duplicate requests,
 * startDownload hands work to ThreadPool, and BannerDownloadTask downloads on a worker thread
 * before posting a decode step to the main thread. The load methods prefer the cached file over
 * the network URL when it exists, and report the bitmap, or null on failure, to a BannerListener.
 */
package com.zalrolix.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ThreadPool;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageViewAware;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ViewScaleType;
import com.zalrolix.imageloader.glide.support.LoadPriority;
import com.zalrolix.screens.upload.network.ApiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>The <code>BannerLoader</code> class provides several helper methods for image caching.</p>
 * 
 *
 */
public class BannerLoader {
    private static String TAG = "e";
    
    private static BannerLoader instance = null;
    /**
     * Receives the shown URI, the target view and the bitmap; failed, cancelled and empty-URL
     * loads in this class pass a null bitmap, and the view may be null for view-less loads.
     */
    public static interface BannerListener{
        public void onLoadingCompleted(String fullUrl, View v, Bitmap bm);
    }

    /**
     * Disk caching with center crop, integer in-sample downscaling and 32-bit ARGB_8888 pixels.
     */
    private final ImageOptions imageOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCenterCrop(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_INT)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setPreview(true)
            .setDisplayer(new BitmapDisplayer()).build();

    /**
     * Used for background fetches and preload decodes: stored on disk, kept out of the memory
     * cache and queued at LOW priority.
     */
    private final ImageOptions thumbOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(false)
            .setCenterCrop(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_INT)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setPreview(true)
            .setPriority(LoadPriority.LOW)
            .setDisplayer(new BitmapDisplayer()).build();
    
    /**
     * Used for on-screen banners by loadBannerFromUrl; it skips the loader's disk cache, and the
     * local banner copy is looked up in the upsell_resource folder instead.
     */
    private final ImageOptions bannerOptions = new ImageOptions.Builder()
            .setCacheOnDisk(false)
            .setCenterCrop(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_INT)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setPreview(true)
            .setDisplayer(new BitmapDisplayer()).build();
    
    /**
     * Chosen by loadBannerAuto and loadBannerSized on screens with density 3.0 or more or on
     * PAD_3x4 devices: RGB_565 takes 2 bytes per pixel instead of 4, with no sampling, no crop and
     * no displayer set.
     */
    private final ImageOptions lowMemOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(false)
            .setPreview(true)
            .setSampleMode(ImageScaleType.NONE)
            .setBitmapConfig(Bitmap.Config.RGB_565).build();
    
    /**
     * Full-quality option set: disk and memory caching, no crop, no sampling, ARGB_8888.
     */
    private final ImageOptions fullOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true)
            .setCacheInMemory(true)
            .setCenterCrop(false)
            .setSampleMode(ImageScaleType.NONE)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setPreview(true)
            .setDisplayer(new BitmapDisplayer()).build();

    /**
     * URLs requested through preloadBanner. An entry is removed only when the task is rejected,
     * all download attempts fail, or the cached file fails to decode, so a URL whose file is
     * already present stays listed and is never requested again.
     */
    private ArrayList<String> pendingUrls = new ArrayList<String>();
    
    private BannerLoader(){
        
    }
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static BannerLoader getInstance(){
        if(instance == null){
            instance = new BannerLoader();
        }
        return instance;
    }
    
    /**
     * key is the banner URL: it names the cache file and becomes the task's key, which is what
     * ApiUtils.pull receives; url only fills the task's url field. Nothing is scheduled when the
     * cached file already exists, and the key then stays in pendingUrls.
     */
    private void startDownload(String key, String url) {
        if(key == null || key.length() <= 0){
            ScreenLog.error(TAG, "doLoadImage--->imageurl==null!");
            return ;
        }
        if(url == null || url.length() <= 0){
            ScreenLog.error(TAG, "doLoadImage--->key==null!");
            return ;
        }
        String bannerFile = getBannerFile(key);
        File f = new File(bannerFile);
        if (!f.exists()) {
            try {
                // If ThreadPool rejects the task, dropping the key from pendingUrls lets a later
                // preloadBanner call try again.
                ThreadPool.execute(new BannerDownloadTask(url, key));
            } catch (RejectedExecutionException e) {
                pendingUrls.remove(key);
            }
        } 
    }
    
    /**
     * Folder under the item cache path that holds preloaded banner files.
     */
    private String getUpsellDir() {
        return String.format("%s/%s", MDCart.getItemCachePath(), "upsell_resource");
    }
    
    private String getBannerFile(String fileUrl) {
        // Builds <upsell dir>/<hash of URL>.png; loadBannerFromUrl and loadImage look the cached
        // copy up by this same path.
        return getUpsellDir() + File.separator + HashUtils.getStringHash(fileUrl) + ".png";
    }
    
    /**
     * Returns <files dir>/Images/mydeals_userphoto/<UserPhoto> and creates that path as a
     * directory when missing; callers append .png to get the photo file next to it. Returns null
     * when no application context is available.
     */
    public String getUserPhotoDir(String UserPhoto)
    {
        Context appContext = AppContext.getApplication().getApplicationContext();
        if (appContext == null) {
            return null;
        }
        
        String savePath = appContext.getFileStreamPath("Images").getPath();
        // Fall back to a cache dir if the files dir is not available
        if(savePath == null || savePath.isEmpty()) {
            boolean b = Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED;
            b = b && DeviceUtils.isExternalStorageRemovable();
            // When b holds, the app's internal cache dir is used; otherwise the external cache dir
            // from ExceptionUtils.
            savePath = b?  appContext.getCacheDir().getPath() :  ExceptionUtils.getExternalCacheDir(appContext).getPath();
        }
        
        savePath += "/";
        
        savePath +=  "mydeals_userphoto/";
        savePath += UserPhoto;
        
        File file = new File(savePath);
        if(!file.exists()) {
            file.mkdirs();
        }
        
        return savePath;
    }

    
    /**
     * Queues each string of the array for prefetching; an element that getString rejects is logged
     * and skipped while the rest still run.
     */
    public void preloadBanners(JSONArray bannerUrls) {
        // load banners
        if (bannerUrls == null || bannerUrls.length() <= 0) {
            ScreenLog.error(TAG, "initPicMap--->bannerUrls == null!");
            return;
        }
        for (int i = 0; i < bannerUrls.length(); i++) {
            try {
                String b = bannerUrls.getString(i);
                preloadBanner(b);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only the first request for a URL reaches startDownload; the URL is recorded before
     * scheduling, so a repeat call made while the download runs is ignored.
     */
    public void preloadBanner(String bannerUrl) {
        // if not in downloading list, start task
        if (!pendingUrls.contains(bannerUrl)) {
            pendingUrls.add(bannerUrl);
            // Passes the URL as key and its hash as url; see startDownload for how each is used.
            startDownload(bannerUrl, HashUtils.getStringHash(bannerUrl));
        }
    }
    
    // load banner src & save to cache
    private class BannerDownloadTask implements Runnable {
        
        private String url;
        private String key;
        
        BannerDownloadTask(String u, String k) {
            url = u;
            key = k;
        }
        
        /**
         * Runs on a ThreadPool worker. When the cached file already exists, the download is
         * skipped and the decode step runs at once.
         */
        @Override
        public void run() {
            if (key == null) {
                return;
            }
            final String cacheDir = getUpsellDir();
            String file = getBannerFile(key);
            File f = new File(file);
            String targetFile = f.exists() ? file : null;
            if (targetFile == null) {
                File dirFile = new File(cacheDir);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                // Try 3 times
                for (int i = 0; i < 3; i++) {
                    try {
                        File tempFile = File.createTempFile("source", ".png", new File(cacheDir));
                        if (ApiUtils.pull(key, tempFile.getAbsolutePath())) {
                            // if success, rename and break
                            if (tempFile.renameTo(new File(file))) {
                                targetFile = file;
                            } else {
                                targetFile = tempFile.getAbsolutePath();
                            }
                            break;
                        }
                        tempFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On the main thread the file is decoded at up to 1500x500 with thumbOptions; only a
            // decode failure removes the key from pendingUrls, so a successfully cached URL stays
            // listed.
            if (targetFile != null) {
                final String finalPath = targetFile;
                // callback to update ui
                AppContext.getApplication().postToMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (finalPath != null) {
                            ImageLoader iloader = ImageLoader.getInstance();
                            String fileUri = ImageScheme.FILE.wrap(finalPath);
                            iloader.loadBitmap(fileUri, new ImageSize(1500, 500), thumbOptions, new ImageLoadingListener2() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                }
                                @Override
                                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                                    // Remove from pending url list
                                    pendingUrls.remove(key);
                                }
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                }
                            });
                        }
                    }
                });
            } else {
                // callback to update ui
                AppContext.getApplication().postToMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                         // Remove from pending url list
                        pendingUrls.remove(key);
                    }
                });
            }
        };
        
    };
    /**
     * <p>Downloads an image and caches it locally.</P>
     * 
     * @param imageUrl the URL of the image
     */
    public void downloadAndCacheImage(String imageUrl) {

        // Fetches through displayImageWithOptions with thumbOptions, which stores on disk but not
        // in memory; success is only logged.
        ImageLoader iloader = ImageLoader.getInstance();
        iloader.displayImageWithOptions(imageUrl, this.thumbOptions, new ImageLoadingListener2() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    ScreenLog.debug(TAG, "downloadAndCacheImageWithUIL--->" + "Success, url = " + imageUri);
			}
        });
    }
    
    /**
     * Same fetch as downloadAndCacheImage without the success log; the completion override only
     * calls the default handler.
     */
    public void downloadImage(String imageUrl) {
        ImageLoader iloader = ImageLoader.getInstance();
        iloader.displayImageWithOptions(imageUrl, this.thumbOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
            }
        });
    }
    
    /**
     * Banner load with no user photo key, so the hashed upsell file is the local copy that gets
     * checked.
     */
    public void loadBanner(String imageUrl, ImageSize maxImageSize,
            final ImageView imageview, final int defaultResId, final BannerListener listener) {
        loadBannerFromUrl(imageUrl, null, maxImageSize, imageview, defaultResId, listener);
    }

    /**
     * Shows imageUrl in imageview, preferring a local copy: with userPhotoKey that copy is <user
     * photo dir>.png, otherwise the hashed upsell banner file. defaultResId of -1 leaves the view
     * unchanged on failure. A null view only logs; an empty URL shows the default and returns
     * without calling the listener.
     */
    public void loadBannerFromUrl(final String imageUrl, final String userPhotoKey, ImageSize maxImageSize,
            final ImageView imageview, final int defaultResId, final BannerListener listener) {
        if(imageview == null){
            ScreenLog.error(TAG, "loadBanner--->imageview==null!");
            return ;
        }
        if(imageUrl == null || imageUrl.length() <= 0){
            if(defaultResId != -1) {
                imageview.setImageResource(defaultResId);
            }
            ScreenLog.error(TAG, "loadBanner--->m_cur_banner_url==null!");
            return ;
        }
        // 1.Image loader
        ImageLoader iloader = ImageLoader.getInstance();

        // 2.File url
        String fileUrl;
        // A non-empty userPhotoKey switches the local lookup from the banner cache to the user
        // photo file.
        if (!TextUtils.isEmpty(userPhotoKey)) {
            fileUrl = getUserPhotoDir(userPhotoKey) + ".png";
        } else {
            fileUrl = getBannerFile(imageUrl);
        }
        
        File f = new File(fileUrl);
        // Example: when upsell_resource/<hash>.png exists, the loader gets that path wrapped in
        // the file scheme and local files drop center crop; otherwise it gets imageUrl and keeps
        // bannerOptions as is.
        String imageUri = f.exists() ? ImageScheme.FILE.wrap(fileUrl) : imageUrl;
        
        // 3.Load into the view, without center crop for local files
        iloader.loadIntoView(imageUri, imageview, maxImageSize
                ,(imageUri != null) && imageUri.startsWith("file:")?
                new ImageOptions.Builder().fromOptions(this.bannerOptions).setCenterCrop(false).build() : this.bannerOptions
                ,new ImageLoadingListener2() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                // Failure and cancel share one rule: show defaultResId if set and report a null
                // bitmap to the listener.
                if (defaultResId != -1) {
                    imageview.setImageResource(defaultResId);
                }
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, imageview, null);
                }
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (defaultResId != -1) {
                    imageview.setImageResource(defaultResId);
                }
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, imageview, null);
                }
            }
            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                // With a user photo key, writes the bitmap to the user photo file before showing it.
                if (!TextUtils.isEmpty(userPhotoKey)) {
                    // The saved file is what the next call with the same userPhotoKey finds and
                    // loads locally instead of the URL.
                    DeviceUtils.saveBitmapToStorage(loadedImage, getUserPhotoDir(userPhotoKey) + ".png");
                }
                imageview.setImageBitmap(loadedImage);
                if (listener != null) {
                    listener.onLoadingCompleted(imageUri, imageview, loadedImage);
                }
            }
        });
    }
    
    /**
     * Fixed 1500x1500 bound and no default image (-1).
     */
    public void loadBannerInto(String imageUrl,ImageView v, BannerListener listener) {
        loadBannerSized(imageUrl, new ImageSize(1500, 1500), v, -1, listener);
    }
    
    /**
     * Loads with no view, so only the listener sees the bitmap. Screens with density 3.0 or more,
     * or PAD_3x4 devices, get lowMemOptions; others pass null options to the loader. Example:
     * density 2.0 on a phone gives null.
     */
    public void loadBannerAuto(String imageUrl,ImageSize maxExpectedSize, BannerListener listener){
        boolean shouldUseLowMem = (AppContext.getApplication().getResources().getDisplayMetrics().density >= 3f)
                || (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4);
        ImageOptions loadOption = shouldUseLowMem ? lowMemOptions : null;
        loadImage(imageUrl, maxExpectedSize, null, -1, loadOption, listener);
    }
    
    /**
     * Same option choice as loadBannerAuto, but the bitmap is also set on v and defaultResId is
     * used on failure.
     */
    public void loadBannerSized(final String imageUrl, final ImageSize maxExpectedSize, final ImageView v,
            final int defaultResId, final BannerListener listener){
        boolean shouldUseLowMem = (AppContext.getApplication().getResources().getDisplayMetrics().density >= 3f)
                || (DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.PAD_3x4);
        ImageOptions loadOption = shouldUseLowMem ? lowMemOptions : null;
        loadImage(imageUrl, maxExpectedSize, v, defaultResId, loadOption, listener);
    }
    
    /**
     * Loads through an ImageViewAware that wraps only a size, so the callbacks set the bitmap on v
     * themselves and v may be null. An empty URL sets the default when both it and v are present
     * and reports a null bitmap at once, without touching the loader.
     */
    public void loadImage(final String imageUrl, final ImageSize maxExpectedSize, final ImageView v,
            final int defaultResId, final ImageOptions loadOption, final BannerListener listener) {
        if(imageUrl == null || imageUrl.length() <= 0){
            if(defaultResId != -1 && v != null) {
                v.setImageResource(defaultResId);
            }
            if (listener != null) {
                listener.onLoadingCompleted(imageUrl, v, null);
            }
            return;
        }
        
        String key = HashUtils.getStringHash(imageUrl);
        // cacheDir holds the hashed banner file path; when that file exists its file URI is loaded
        // instead of imageUrl.
        String cacheDir = getBannerFile(imageUrl);
        String file;
        File f = new File(cacheDir);
        if (!f.exists()) {
            file = imageUrl;
        } else {
            file = ImageScheme.FILE.wrap(cacheDir);
        }
        
        // 2．Config ImageViewAware
        ImageSize maxImageSize = (maxExpectedSize == null) ? new ImageSize(DeviceUtils.getScreenSize(AppContext.getApplication()).getWidth(),
                DeviceUtils.getScreenSize(AppContext.getApplication()).getHeight()) : maxExpectedSize;
        // With no maxExpectedSize the bound is the full screen size read from DeviceUtils; the
        // CROP scale type is used either way.
        ImageViewAware imageAware = new ImageViewAware(maxImageSize, ViewScaleType.CROP);
        
        // 3．Load imageUrl
        //    START TO DOWNLOAD THE IMAGE
        ImageLoader.getInstance().displayIntoHolder(file, imageAware, loadOption, new ImageLoadingListener2() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    ScreenLog.error(TAG, "image load start: " + imageUri);
                    
                }
                    
                @Override
                public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                    // defaultResId is applied only when it is set and v exists; the listener still
                    // hears about the failure with a null bitmap.
                    if (defaultResId != -1) {
                        if (v != null) {
                            v.setImageResource(defaultResId);
                        }
                    }
                    ScreenLog.error(TAG, "image load failed: " + imageUri);
                    if (listener != null) {
                        listener.onLoadingCompleted(imageUri, v, null);
                    }
                }
                    
                @Override
                public void onLoadingComplete(final String imageUri, View view, Bitmap loadedImage) {
                    if (v != null) {
                        v.setImageBitmap(loadedImage);
                    }
                    if (listener != null) {
                        listener.onLoadingCompleted(imageUri, v, loadedImage);
                    }
                    ScreenLog.error(TAG, "image load complete: " + imageUri);
                }
        });
    }
    
    /**
     * Entry point for callers passing their own options and listener. Any display still pending on
     * imageview is cancelled first, its animation cleared, and its drawable cleared when the
     * options ask for reset before loading.
     */
    public void loadImageWithOptions(String imageUrl, ImageSize maxExpectedSize,
            final ImageOptions defaultOption,final ImageView imageview, final ImageLoadingListener listener) {
        // 1.Cancel last Task
        if(imageview != null){
            ImageLoader.getInstance().cancelDisplay(imageview);
            imageview.clearAnimation();
            if (defaultOption != null && defaultOption.isResetViewBeforeLoading()) {
                imageview.setImageDrawable(null);
            }
        }
        
        // 2．Config ImageViewAware
        ViewScaleType wrappedScaleType = ViewScaleType.FIT_INSIDE;
        if (imageview != null)
        {
            // Scale type follows the view; without a view FIT_INSIDE is used.
            wrappedScaleType = ViewScaleType.fromImageView(imageview);
        }
        ImageViewAware imageAware = new ImageViewAware(maxExpectedSize, wrappedScaleType); 
        
        // 3. Try to calculate proper options
        ImageOptions option = defaultOption;
        // file: URIs get a copy of the options with center crop off, the same rule
        // loadBannerFromUrl applies; the caller's options object is not changed, and other URLs
        // use it as given.
        if ((defaultOption != null) && defaultOption.isCenterCrop() && (imageUrl != null) && !imageUrl.isEmpty()) {
            if (imageUrl.startsWith("file:")) {
                option = new ImageOptions.Builder().fromOptions(defaultOption).setCenterCrop(false).build();
            }
        }
        // 4．Load imageUrl
        //    START TO DOWNLOAD THE IMAGE
        ImageLoader.getInstance().displayIntoHolder(imageUrl, imageAware, option, listener);
    }
}
