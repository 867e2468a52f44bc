/*
 * Process-wide singleton that holds the photo library's configuration, application context, host
 * callbacks and shared image display options. getInstance lazily creates the one instance with
 * double-checked locking. init must run before anything that reads the config or context, because
 * initSdks stores both and then calls initImageLoader and the enabled check, which read them back
 * through getInstance. Callbacks, providers and the JSON array are plain fields the host sets and
 * the library reads. post, postDelayed and removeCallbacks forward to the application and do
 * nothing before init.
 */
package com.zalrolix.fplib;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.database.AppPreferences;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;

import java.io.File;

import org.json.JSONArray;

public class FPLibManager {

    private BaseApplication application;
    private Context context;
    private FPLibConfig config;
    /**
     * Center-cropped options; static, so they stay null until initImageLoader has run and are
     * shared by every caller.
     */
    private static ImageOptions defaultDisplayOptions;
    /**
     * Same size and sampling as the default options, but not center-cropped.
     */
    private static ImageOptions thumbnailDisplayOptions;
    /**
     * True by default; initSdks turns it off when the config reports the library as disabled.
     */
    private boolean enabled = true;

    /**
     * Passed to every secure store built by createSecureStore, so changing it only affects stores
     * created afterwards.
     */
    private static boolean rc4Enabled = false;
    private static String securePreferenceName = "purlerain_perferences";
    private FPLibCallbacks.EnumPhotoProvider enumPhotoProvider;
    private JSONArray jsonArray = null;

    public FPLibCallbacks.FaceDataSaver getFaceDataSaver() {
        return faceDataSaver;
    }

    public void setFaceDataSaver(FPLibCallbacks.FaceDataSaver faceDataSaver) {
        this.faceDataSaver = faceDataSaver;
    }

    private FPLibCallbacks.FaceDataSaver faceDataSaver;

    public void setWorkflowCallbacks(FPLibCallbacks.WorkflowCallbacks workflowCallbacks) {
        this.workflowCallbacks = workflowCallbacks;
    }

    public void setActivityCallbacks(FPLibCallbacks.ActivityCallbacks activityCallbacks) {
        this.activityCallbacks = activityCallbacks;
    }

    public void setSelectionCallbacks(FPLibCallbacks.SelectionCallbacks selectionCallbacks) {
        this.selectionCallbacks = selectionCallbacks;
    }

    private FPLibCallbacks.WorkflowCallbacks workflowCallbacks;
    private FPLibCallbacks.ActivityCallbacks activityCallbacks;
    private FPLibCallbacks.SelectionCallbacks selectionCallbacks;
    private FPLibCallbacks.PhotoSelectionProvider photoGalleryProvider;
    private FPLibCallbacks.PermissionListener permissionListener;

    public FPLibCallbacks.PermissionListener getPermissionListener() {
        return permissionListener;
    }

    public FPLibCallbacks.WorkflowCallbacks getWorkflowCallbacks() {
        return workflowCallbacks;
    }

    public FPLibCallbacks.ActivityCallbacks getActivityCallbacks() {
        return activityCallbacks;
    }

    public FPLibCallbacks.SelectionCallbacks getSelectionCallbacks() {
        return selectionCallbacks;
    }

    public FPLibCallbacks.PhotoSelectionProvider getPhotoGalleryProvider() {
        return photoGalleryProvider;
    }

    private FPLibManager(){}
    /**
     * volatile makes the instance written inside the synchronized block visible to threads taking
     * the first, unlocked null check.
     */
    private volatile static FPLibManager instance = null;

    public static FPLibManager getInstance(){
        if(instance == null){
            synchronized (FPLibManager.class){
                if (instance == null){
                    instance = new FPLibManager();
                }
            }
        }
        return instance;
    }

    /**
     * The application itself is kept for post and removeCallbacks, while the SDKs receive its
     * application context.
     */
    public void init(BaseApplication application, FPLibConfig config){
        this.application = application;
        initSdks(application.getApplicationContext(), config);
    }

    private void initSdks(Context context, FPLibConfig config){
        this.context = context;
        this.config = config;
        GoogleAPIProvider.init(config.getGoogleClientId(), config.getGoogleApiKey(), config.getGoogleAppName());
        initImageLoader(context);

        // Reads back the config stored a few lines up; this works because the method runs on the
        // singleton itself.
        if (!getInstance().getConfig().isFplibEnabled()) {
            setEnabled(false);
        }
        // The Facebook SDK comes last: without a Facebook app id in the manifest it throws, and the
        // picker's image loader must still be ready. The cast requires the context to be an
        // Application. Another type throws ClassCastException.
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp((Application) context);
    }

    public FPLibConfig getConfig(){
        return this.config;
    }

    public Context getContext(){
        return this.context;
    }

    /**
     * Drops the runnable without running it while init has not stored an application.
     */
    public void post(Runnable runnable){
        if(application != null){
            application.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delayed){
        if(application != null){
            application.postDelayed(runnable, delayed);
        }
    }

    public void removeCallbacks(Runnable runnable){
        if(application != null){
            application.removeCallbacks(runnable);
        }
    }

    /**
     * Builds the store with the context saved by init and a key derived from it, so it needs init
     * first.
     */
    public AppPreferences createSecureStore(String name) {
        return new AppPreferences(context, name, DeviceUtils.getSecKey(context), true, rc4Enabled);
    }

    /**
     * true returns the non-cropped thumbnail options and false the center-cropped defaults; both
     * are null before initImageLoader.
     */
    public static ImageOptions getThumbnailDisplayOptions(boolean useThumbnail) {
        return useThumbnail ? thumbnailDisplayOptions : defaultDisplayOptions;
    }
    /**
     * Prefers the internal cache directory. Only if its path is null or empty does it use the
     * external cache directory, when external storage is mounted or not removable, and otherwise
     * it asks for the internal cache directory again.
     */
    public String getCacheDirPath() {
        String cacheDirectoryPath = null;
        File cacheDir = getContext().getCacheDir();

        if (cacheDir != null) {
            cacheDirectoryPath = cacheDir.getPath();
        }
        if (cacheDirectoryPath == null || cacheDirectoryPath.isEmpty()) {
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)
                    || !DeviceUtils.isExternalStorageRemovable()) {
                cacheDirectoryPath = ExceptionUtils.getExternalCacheDir(getContext()).getPath();
            } else {
                cacheDirectoryPath = getContext().getCacheDir().getPath();
            }
        }
        return cacheDirectoryPath;
    }


    /**
     * Public, but relies on init: it reads the config through the singleton and the cache
     * directory through getContext, so calling it before both are stored throws
     * NullPointerException.
     */
    public void initImageLoader(Context context){
        final int memCacheSize = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass() / (getInstance().getConfig().isFplibEnabled() ? 16 : 8);

        String thumbnailCacheDirPath = getCacheDirPath() + "/UniversalImageLoader/thumbnail";
        new File(thumbnailCacheDirPath);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.setContext(context);

        // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, and power-of-two
        // sampling decodes large images at a reduced size, which keeps thumbnails light in memory.
        defaultDisplayOptions = new ImageOptions.Builder()
                .setWidth(AppResources.dimen.thumbnail_width)
                .setHeight(AppResources.dimen.thumbnail_height)
                .setCacheInMemory(true)
                .setCenterCrop(true)
                .setPreview(true)
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .build();

        thumbnailDisplayOptions = new ImageOptions.Builder()
                .setWidth(AppResources.dimen.thumbnail_width)
                .setHeight(AppResources.dimen.thumbnail_height)
                .setCacheInMemory(true)
                .setCenterCrop(false)
                .setPreview(true)
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static boolean isSecurePreferenceUseRc4() {
        return rc4Enabled;
    }

    public static void setIsSecurePreferenceUseRc4(boolean isSecurePreferenceUseRc4) {
        rc4Enabled = isSecurePreferenceUseRc4;
    }

    public static String getSecurePreferenceName() {
        return securePreferenceName;
    }

    public static void setSecurePreferenceName(String securePreferenceName) {
        FPLibManager.securePreferenceName = securePreferenceName;
    }

    public void setEnumPhotoProvider(FPLibCallbacks.EnumPhotoProvider enumPhotoProvider) {
        this.enumPhotoProvider = enumPhotoProvider;
    }

    public FPLibCallbacks.EnumPhotoProvider getEnumPhotoProvider() {
        return enumPhotoProvider;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }
}
