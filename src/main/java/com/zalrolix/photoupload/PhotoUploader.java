/*
 * Sends one photo to the upload service and turns the reply into a small result object for the
 * caller. The constructor copies what it needs from the Photo and derives a per-upload file key
 * and an upper-case random cart id. upload stores the listener, runs doUpload on the calling
 * thread and passes the reply to handleResponse, which reports success or failure to the listener.
 * doUpload sends local files, and Google Drive photos that are cached or freshly downloaded, as
 * multipart data; other sources go as a parameter map naming a URL for the server to fetch.
 * Network and parse failures are caught and printed, which leaves a null reply that handleResponse
 * treats as failure.
 */
package com.zalrolix.photoupload;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.ProgressRequestBody;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.zalrolix.screens.upload.network.ApiUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PhotoUploader {

    public interface UploadListener {
        void onUploadFailed(PhotoUploader uploader);
        void onProgress(PhotoUploader uploader, float progress);
        void onUploadSuccess(PhotoUploader uploader, String datetime, String cartId, String guid);
    }

    /**
     * Set by upload; while it is null, progress and result callbacks are skipped.
     */
    private UploadListener listener = null;
    private String url;
    private boolean isLocalFile;
    private Source source;
    /**
     * Kept only for remote paths, so it stays null for local files.
     */
    private String fallbackUrl;
    private String cartId;
    private String fileKey;
    private long photoCreateTime;
    private String fileSize;
    private String checkSum;
    private String photoId;
    private long timestampFetched = 0;
    private long timestampSelected = 0;

    public PhotoUploader(String path, Photo photo){
        this.url = path.replaceFirst("file://", "");
        this.fileKey = computeFileKey(photo);
        this.cartId = UUID.randomUUID().toString().toUpperCase();
        this.isLocalFile = path.startsWith("file://");
        this.source = photo.from;
        // DropboxListAll is folded into Dropbox, so the later branches and the source parameter
        // see a single value, dropbox.
        if (this.source == Source.DropboxListAll) {
            this.source = Source.Dropbox;
        }

        if (!isLocalFile) {
            this.fallbackUrl = photo.pathFallBack;
        }

        this.photoCreateTime = photo.timestamp;
        this.fileSize = photo.size;
        this.checkSum = photo.checkSum;
        this.photoId = photo.id;
        this.timestampFetched = photo.timestampFetched;
        // The selection time is taken as the moment this uploader is built.
        this.timestampSelected = System.currentTimeMillis();
    }

    /**
     * Picks the id for JALLATOR ids, lowResPath for Dropbox, and path otherwise, then appends
     * the current millis before hashing. Two uploaders of the same photo therefore get different
     * keys. A null key hashes as "null" plus the millis.
     */
    private static String computeFileKey(Photo item){
        String key = null;
        if(item.id != null && item.id.startsWith("JALLATOR")) {
            key = item.id;
        }else if(item.from == Source.Dropbox || item.from == Source.DropboxListAll){
            key = item.lowResPath;
        }else{
            key = item.path;
        }
        return HashUtils.getStringHash(key + System.currentTimeMillis());
    }

    /**
     * Blocks until the network calls finish, because the requests use Retrofit's synchronous
     * execute, so on Android it must run off the main thread. The returned object is never null;
     * it is empty on failure.
     */
    public org.json.JSONObject upload(UploadListener listener){
        this.listener = listener;
        return handleResponse(doUpload());
    }

    /**
     * Forwards progress from the multipart request body. Only multipart uploads report progress;
     * the parameter request reports none.
     */
    private ProgressRequestBody.ProgressListener mProgressListener = new ProgressRequestBody.ProgressListener() {
        @Override
        public void onProgress(float progress) {
            reportProgress(progress);
        }
    };

    private JSONObject doUpload() {
        org.json.JSONObject resultObj = null;
        try {
            // Only the parameter request sends this name; multipart uploads use the file's own
            // name.
            String fileName = this.fileKey + ".jpg";
            // Once a multipart upload has been attempted, this flag skips the parameter request
            // below, even when that upload returned null.
            boolean sourceLocal = false;
            if(isLocalFile){
                // upload local files for slazzer
                sourceLocal = true;
                File file = new File(url);
                resultObj = uploadLocalFile(mProgressListener, file);
            }

            // a Google Drive photo may already be downloaded into the cache directory
            if(source == Source.GoogleDrive){
                // The cache name matches the one downloadGoogleDriveFile writes with this
                // uploader's file key, so a file it downloaded earlier is reused.
                String path = AppContext.getApplication().getCacheDir().getAbsolutePath() + "/source-gd-" + this.fileKey;
                File file = new File(path);
                if(file.exists()) {
                    // upload local files for slazzer
                    sourceLocal = true;
                    resultObj = uploadLocalFile(mProgressListener, file);
                }
            }

            if (source == Source.OneDrive) {
                try {
                    // Fetches the item's metadata and takes its @content.downloadUrl as url. A
                    // failure keeps the old url, and a missing field yields an empty string
                    // through optString.
                    com.onedrive.sdk.extensions.Item v = OneDriveGalleryProvider.getOneDriveClient().getDrive().getItems(photoId).buildRequest().get();
                    org.json.JSONObject jsonObject = new org.json.JSONObject(v.getRawObject().toString());
                    url = jsonObject.optString("@content.downloadUrl");
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Large Instagram media links are swapped for their redirect target. If that is empty,
            // the fallback URL is used instead, and if that is null the upload stops at the null
            // check below.
            if (source == Source.Instagram && url.contains("/media?size=l")) {
                String downloadUrl = ApiUtils.getRedirectURL(url);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    url = downloadUrl;
                } else {
                    url = fallbackUrl;
                }
            }

            if(!sourceLocal) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("fileName", fileName);
                if (cartId != null) {
                    params.put("CartID", cartId);
                }

                try {
                    // Sends the creation time as UTC text; for example, 0 millis becomes
                    // 1970-01-01 00:00:00.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    params.put("photoCreateTime", dateFormat.format(new Date(this.photoCreateTime)));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Suffix added to both image URLs; it stays empty unless the Google Drive debug
                // preference is on.
                String needHandleFrag = "";
                if (url == null) {
                    return null;
                } else if (url.startsWith("https://db.tt")) {
                    url = url.replaceFirst("https://db.tt", "");
                    String dropBoxUrl = null;
                    try {
                        dropBoxUrl  = DropboxGalleryProvider.DropboxClientFactory.getClient().files().getTemporaryLink(url).getLink();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (dropBoxUrl == null) {
                        return null;
                    } else {
                        params.put("imageUrl", dropBoxUrl);
                    }
                } else {
                    // google drive url: replace the access token with the current one
                    if(source == Source.GoogleDrive){
                        String accessTokenParam = "&access_token";
                        // Everything from &access_token on is replaced, and the index must be
                        // above zero. For example, ...?id=1&access_token=old&x=2 becomes
                        // ...?id=1&access_token= plus the current token, and x=2 is dropped.
                        int accessTokenIndex = url.indexOf(accessTokenParam);
                        if(accessTokenIndex > 0){
                            url = url.substring(0, accessTokenIndex);
                            url += accessTokenParam + "=" + GoogleAPIProvider.getInstance().getUserToken();
                        }

                        if (PreferenceStore.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false) == true) {
                            needHandleFrag = "downloadLocalDebug";
                        }
                    }

                    params.put("imageUrl", url + needHandleFrag);
                }
                if (!TextUtils.isEmpty(fallbackUrl)) {
                    params.put("imageFallbackUrl", fallbackUrl.replaceFirst("file://", "") + needHandleFrag);
                }
                if (fileSize != null) {
                    params.put("file_size", fileSize);
                }
                // The hash type follows the source: sha256 for Dropbox, sha1 for OneDrive, md5
                // otherwise. Because the type is never empty, only an empty checkSum leaves out
                // both fields.
                if (checkSum != null) {
                    String hashType;
                    // hashType may differ from different source
                    if(source == Source.Dropbox || source == Source.DropboxListAll){
                        hashType = "sha256";
                    }else if(source == Source.OneDrive){
                        hashType = "sha1";
                    }else {
                        hashType = "md5";
                    }

                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(checkSum)) {
                        params.put("hashType", hashType);
                        params.put("hash", checkSum);
                    }
                }

                // The enum name is lower-cased, so GoogleDrive is sent as googledrive.
                params.put("source", source.name().toLowerCase());
                params.put("timestamp_fetched", String.valueOf(timestampFetched));
                params.put("timestamp_selected", String.valueOf(timestampSelected));
                params.put("timestamp_start_upload", String.valueOf(System.currentTimeMillis()));
                params.put("slazzerPhoto", "1");
                // Google Drive photos are downloaded by id into the cache and sent as multipart
                // instead of as a parameter request.
                if (source == Source.GoogleDrive) {
                    resultObj = downloadGoogleDriveFile(this.photoId, this.checkSum, url, mProgressListener);
                } else {
                    resultObj = postRemoteUpload(params);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return resultObj;
    }

    private void reportProgress(float progress){
        if(listener != null){
            listener.onProgress(this, progress);
        }
    }

    /**
     * Returns null on an IOException or an empty body; other exceptions reach the catch in
     * doUpload.
     */
    private JSONObject postRemoteUpload(HashMap<String, String> params) {
        org.json.JSONObject resultObj = null;
        try {
            FPApiStores apiStores = RetrofitManager.getService(FPApiStores.class);
            Call<JSONObject> remoteUploadCall = apiStores.remoteUpload(params);
            resultObj = remoteUploadCall.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * Sends the file in the form field Filedata under its own name, with progress reported as the
     * body is written. Any exception, or a null call from the service, yields null.
     */
    private JSONObject uploadLocalFile(ProgressRequestBody.ProgressListener listener, File file){
        ProgressRequestBody requestBody = new ProgressRequestBody(file, listener);
        MultipartBody.Part multiBodyPart = MultipartBody.Part.createFormData("Filedata", file.getName(), requestBody);
        try {
            FPApiStores apiStores = RetrofitManager.getService(FPApiStores.class);
            Call<JSONObject> remoteUploadCall = apiStores.uploadLocalPhotoForSlazzer(multiBodyPart);
            if (remoteUploadCall != null) {
                Response<JSONObject> response = remoteUploadCall.execute();
                return response.body();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when originalUrl is empty, when the download reports failure, or when the file
     * is missing afterwards.
     */
    private JSONObject downloadGoogleDriveFile(String fileId, String fileName, String originalUrl, ProgressRequestBody.ProgressListener listener){
        org.json.JSONObject json = null;
        if(!TextUtils.isEmpty(originalUrl)) {
            String cacheFileName = "source-gd-" + this.fileKey;
            String path = AppContext.getApplication().getCacheDir().getAbsolutePath() + "/" + cacheFileName;
            boolean isOK = GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(fileId, fileName, path);
            if (isOK) {
                File file = new File(path);
                if (file.exists()) {
                    json = uploadLocalFile(listener, file);
                }
            }
        }
        return json;
    }

    /**
     * Success needs a Boolean true under result; the string true or any other type counts as
     * failure. For example, {"result":true,"data":{"output_image_url":"u"},"guid":"g"} gives url
     * u, isUrl true and guid g. guid is always read from the top level, not from data.
     */
    public org.json.JSONObject handleResponse(JSONObject json){
        org.json.JSONObject  resultJson = new org.json.JSONObject();
        boolean result = false;
        try {
            if(json != null && json.has("result")){
                Object resultObj = json.get("result");
                result = (resultObj instanceof Boolean && ((Boolean) resultObj).booleanValue());
            }

            if(result == true){
                String guid;
                org.json.JSONObject jsonData = json.optJSONObject("data");
                if(jsonData != null){
                    String resultUrl = jsonData.optString("output_image_url");
                    resultJson.put("url", resultUrl);
                    // optString returns an empty string when output_image_url is missing, so isUrl
                    // is false in that case.
                    resultJson.put("isUrl", !TextUtils.isEmpty(resultUrl));
                    guid = json.optString("guid");
                }else{
                    guid = json.optString("guid");
                }
                resultJson.put("guid", guid);
                if(listener != null){
                    listener.onUploadSuccess(this, json.optString("datetime"), cartId, guid);
                }
            }else{
                if(listener != null){
                    listener.onUploadFailed(this);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return resultJson;
    }
}
