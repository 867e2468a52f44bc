/*
 * Turns a photo into a processed image stored in SlazzerCache and reports the file path through
 * SlazzerCallback. A cached result is returned at once. Otherwise an RxJava chain shrinks the
 * photo if needed and uploads it. It then gets a download URL, either straight from the upload
 * reply or through a second request using the returned guid, and starts the cache download. A
 * successful path reaches the caller only from the download listener, posted to the main thread;
 * the subscriber itself reports only empty results and errors.
 */
package com.zalrolix.cutout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Size;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule.JsonHelper;
import com.zalrolix.photoupload.PhotoUploader;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class SlazzerWorkflow {

    public interface SlazzerCallback    {
        void onResult(boolean isError, String result);
    }

    public static void startSlazzerWorkFlow(Photo photo, Size imageSize, int weight_size, final SlazzerCallback callback) {
        String source = photo.path;

        String path = SlazzerCache.getInstance().getCachedPath(source);
        // The early return needs both a cached path and a non-null callback, so a cache hit with a
        // null callback still runs the whole pipeline. A cache hit is the only case that passes
        // isError as true.
        if(!TextUtils.isEmpty(path) && callback != null) {
            callback.onResult(true, path);
            return;
        }

        // The steps run on an io thread and results arrive on the main thread. An exception in any
        // step goes to onError, which reports it like an empty result.
        Observable.just(photo)
                .map(photo1 -> resizePhoto(imageSize, source, weight_size,photo1))
                .map((photoPath) -> submitPhoto(photo, photoPath))
                .map((uploadResponse) -> extractUrl(uploadResponse))
                .map((downloadUrl) -> fetchAndCache(source, callback, downloadUrl))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer() {
                @Override public void onSubscribe(Disposable d) {}

                @Override public void onNext(Object r) {
                    onNextResult((String) r);
                }

                public void onNextResult(String r) {
                    // A non-empty value means a download is under way or was already delivered by
                    // the listener, so only the empty case is reported here, as onResult(false,
                    // "").
                    if(TextUtils.isEmpty(r)) {
                        if(callback != null) {
                            callback.onResult(false, r);
                        }
                    }
                }

                @Override public void onError(Throwable e) {
                    e.printStackTrace();
                    onNextResult("");
                }

                @Override public void onComplete() {}
            });

    }

    private static String resizePhoto(Size imageSize, String source, int weight_size, Photo photo) throws Exception {
        return compressImage(imageSize, source, new Size(photo.width, photo.height), weight_size);
    }

    private static JSONObject submitPhoto(Photo photo, String photoPath) throws Exception {
        return requestSlazzer(photoPath, photo);
    }

    private static String extractUrl(JSONObject uploadResponse) throws Exception {
        return fetchUrl(uploadResponse);
    }

    private static String fetchAndCache(String source, SlazzerCallback callback, String downloadUrl) throws Exception {
        return getOrDownload(source, downloadUrl, callback);
    }

    private static String getOrDownload(String source, String url, SlazzerCallback callback) {
        return SlazzerCache.getInstance().getOrDownload(source, url, (downloadUrl, cachedPath) -> notifyDownloaded(callback, downloadUrl, cachedPath));
    }

    private static String compressImage(Size imageSize, String source, Size photoSize, int weight_size) {
        String compressPath = source;
        float scale = 1.0f;
        if(imageSize != null) {
            //目标尺寸
            int bitsWidth = imageSize.getWidth();
            int bitsHeight = imageSize.getHeight();

            if(bitsWidth > 1600 || bitsHeight > 1600) {
                scale = com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.getScaleForFitCenter(1600, 1200, photoSize.getWidth(), photoSize.getHeight());
            } else {
                scale = com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.getScaleForFitCenter(bitsWidth, bitsHeight, photoSize.getWidth(), photoSize.getHeight());
            }

            if ((scale > 0) && (scale < 1)) {
                String compressedDir = String.format("%s/%s", SlazzerCache.getInstance().getCacheDirectory(), "compress");
                String compressedFileName = HashUtils.getStringHash(source);
                String compressedFullPath = compressedDir + File.separator + compressedFileName + ".jpg";
                File compressFile = new File(compressedFullPath);

                // The compressed file is keyed only by the source hash, so an existing one is
                // reused even if the scale or quality now requested differ.
                if(compressFile.exists()) {
                    compressPath = "file://" + compressedFullPath;
                } else {
                    Bitmap tempBitmap = BitmapFactory.decodeFile(source.replaceFirst("file://", ""));
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    Bitmap temp = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
                    FileOutputStream out = null;
                    try {
                        File file = new File(compressedDir);
                        if(!file.exists()) file.mkdirs();
                        out = new FileOutputStream(compressedFullPath);
                        temp.compress(Bitmap.CompressFormat.JPEG, weight_size, out);
                        out.flush();
                        out.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // A failed write deletes any partial file, so the exists check below falls
                        // back to the original source.
                        compressFile.delete();
                    }

                    if(compressFile.exists()) {
                        compressPath = "file://" + compressedFullPath;
                    }
                }
            }
        }
        return compressPath;
    }

    private static JSONObject requestSlazzer(String path, Photo photo) {
        // The reply object comes from upload's return value; the listener methods are left empty
        // and play no part in the result.
        JSONObject jsonObject =  new PhotoUploader(path, photo).upload(new PhotoUploader.UploadListener() {
            @Override
            public void onUploadSuccess(PhotoUploader photoUploader, String photoId, String imageUrl, String message) {

            }

            @Override
            public void onUploadFailed(PhotoUploader photoUploader) {

            }

            @Override
            public void onProgress(PhotoUploader photoUploader, float progress) {

            }
        });

        return jsonObject;
    }



    private static String fetchUrl(JSONObject uploadResult) {
        // When the upload reply already carries a final URL, it is used as is. Otherwise the guid
        // is exchanged for output_image_url by a blocking Retrofit call on the current io thread.
        boolean isUrl = JsonHelper.optBoolean(uploadResult, "isUrl",false);
        if(isUrl) {
            return uploadResult.optString("url");
        }

        String guid = uploadResult.optString("guid");
        HashMap<String, String> params = new HashMap<>();
        params.put("guid",guid);

        Call<JSONObject> syncTask = RetrofitManager
                .getService(FPApiStores.class)
                .getSlazzerImageUrl(params);
        Response<JSONObject> result = null;
        try {
            // An IOException leaves result null, which falls through to the empty string and so to
            // an empty onResult.
            result = syncTask.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ScreenLog.error("slazzer", "result: " + (result != null ? (result.body() != null ? result.body().toString() : "response body is null") : "response is null"));

        if(result!=null&&result.body()!=null){
            JSONObject data = result.body().optJSONObject("data");
            if(data!=null){
                return data.optString("output_image_url");
            }
        }
        return "";
    }

    private static void notifyDownloaded(SlazzerCallback callback, String downloadUrl, String cachePath) {
        // The download listener runs on a pool thread, or on the io thread when the file already
        // existed, so the result is moved to the main thread; cachePath is null when every
        // download attempt failed.
        AppContext.getApplication().postToMainThread(() -> notifyResult(callback, cachePath));
    }

    private static void notifyResult(SlazzerCallback callback, String cachePath) {
        if(callback != null) {
            callback.onResult(false, cachePath);
        }
    }

}
