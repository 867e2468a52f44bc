/*
 * Uploads one cart photo to the app's server, either by sending the file bytes from the device or
 * by posting a remote image URL that the server fetches itself. start2 runs upload on a new
 * thread. upload chooses the path from isLocal and source and rewrites the URL for each source: a
 * OneDrive download link, an Instagram redirect, a Dropbox temporary link or a refreshed Google
 * Drive token. Every server reply goes through handleResponse, which updates the cart's fallback
 * URI and reports to the UploadListener. Whatever the outcome, upload calls onFailed when nothing
 * succeeded and removes the item from UploadManager. A Google Drive file is cached as
 * "source-gd-<itemId>" in the cache directory and, once there, is uploaded from that file.
 */
package com.alnoro.jallator.utilities.networking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.onedrive.sdk.extensions.Item;
import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.NotificationController;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhotoUploader {
    private String url;
    /**
     * Kept only for remote uploads; the constructor leaves it null when isLocal is true.
     */
    private String fallbackUrl;
    private String itemId;
    private String cartId;
    private boolean isLocal;
    private Source source;
    private UploadListener listener = null;
    /**
     * Starts at 0 and is only reported in logEvent's tracking event.
     */
    private long retryCount;
    /**
     * Set at construction, so logEvent's elapsed seconds include any wait before start2 runs.
     */
    private long startTime;
    private long photoCreateTime;
    private String fileSize;
    /**
     * Hash supplied by the source and sent with remote uploads; upload works out the algorithm
     * name from source.
     */
    private String hash;
    private UploadType type;
    /**
     * Source-side ID used for the OneDrive item lookup, the Google Drive download and the Google
     * Photos media item request.
     */
    private String mediaId;

    public String getItemId() {
        return itemId;
    }

    /**
     * The listener is assigned before the thread starts, so the worker sees it; callbacks made
     * directly by upload and handleResponse come from that worker thread.
     */
    public void start2(UploadListener listener) {
        this.listener = listener;
        new Thread(new UploadTask(self())).start();
    }

    /**
     * Runnable that holds the uploader; a null owner makes run do nothing.
     */
    class UploadTask implements Runnable {
        PhotoUploader owner = null;
        public UploadTask(PhotoUploader owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            if (owner != null){
                owner.upload();
            }
        }
    }

    public interface UploadListener {
        void onSuccess(PhotoUploader uploader, String cloudFrontDir, String originalUrl, String guid) ;
        void onHolidayCardSuccess(PhotoUploader uploader, String cloudFrontDir, String originalUrl, String cartID, String fileName, int w, int h, String thumbName);
        void onFailed(PhotoUploader uploader) ;
        void onProgress(PhotoUploader uploader, float progress) ;
    }

    /**
     * @param isLocal indicate url is remote or local
     * @param hash computed hash depends on source
     */
    public PhotoUploader(String url, String fallbackUrl, String itemId, String cartId, boolean isLocal, Source source, long photoCreateTime, String fileSize, String hash, String mediaId) {
        // Every uploader starts as TYPE_NORMAL with retryCount 0.
        this.url = url;
        this.itemId = itemId;
        this.cartId = cartId;
        this.isLocal = isLocal;
        this.source = source;
        retryCount = 0;
        type = UploadType.TYPE_NORMAL;

        // For local files the fallback URL is dropped, so only remote uploads can send
        // imageFallbackUrl.
        if (!this.isLocal) {
            this.fallbackUrl = fallbackUrl;
        }
        startTime = System.currentTimeMillis();

        this.photoCreateTime = photoCreateTime;

        this.fileSize = fileSize;
        this.hash = hash;

        this.mediaId = mediaId;
    }

    /**
     * Generate MD5 for local file.
     */
    private String computeFileMd5(String url) {
        // Returns "" when the file cannot be opened or hashed, because exceptions here are only
        // printed.
        String result = "";

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(url);
            InputStream skipTailInputStream = skipToTail(inputStream);
            result = HashUtils.getStreamHash(skipTailInputStream, "MD5");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the same stream moved forward, or null if available() or skip throws.
     */
    private InputStream skipToTail(FileInputStream inputStream) {
        try {
            // Only the last 4096 bytes of the file are left to be read
            final int skipLength = inputStream.available() - 1024*4;
            // Files of 4096 bytes or fewer give a zero or negative skipLength and are hashed
            // whole; a 10,000-byte file skips 5,904 bytes and hashes the last 4,096.
            if (skipLength > 0) {
                inputStream.skip(skipLength);
            }

            return inputStream;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**@brief Upload local or http file to server */
    public boolean upload() {
        // Stays false unless a handleResponse call succeeds; it is declared outside the try
        // because the finally block reads it to decide on onFailed.
        boolean result = false;
        // Forwards upload progress to the listener and passes this uploader, so one listener can
        // tell concurrent uploads apart.
        UploadProgress.ProgressListener oneDriveProgressListener = new UploadProgress.ProgressListener() {
            @Override
            public void onProgress(float progress) {
                if (listener != null)
                    listener.onProgress(self(), progress);
            }
        };

        try {
            HashMap<String, String> mapData = new HashMap<>();

            String fileName = itemId + ".jpg";
            // Set once the photo went through the local file upload
            boolean uploadedLocally = false;

            // Local files are sent as bytes together with an MD5 of their tail; setting
            // uploadedLocally keeps the URL-posting branch below from running as well.
            if (isLocal) {
                String currentFileHash = computeFileMd5(url);
                JSONObject object = localUpload(type, oneDriveProgressListener, fileName, url, new File(url), currentFileHash);
                result = handleResponse(object);
                uploadedLocally = true;
            }

            // A Google Drive photo already saved by an earlier downloadGoogleDriveFile call is
            // found in the cache and uploaded as a local file instead of being fetched again.
            if (source == Source.GoogleDrive) {
                String localPhotoPath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + itemId;
                File localPhotoFile = new File(localPhotoPath);
                if (localPhotoFile.exists()) {
                    String currentFileHash = computeFileMd5(localPhotoPath);
                    JSONObject object = localUpload(type, oneDriveProgressListener, fileName, localPhotoPath, localPhotoFile, currentFileHash);
                    result = handleResponse(object);
                    uploadedLocally = true;
                }
            }

            // Replaces url with the item's current "@content.downloadUrl"; if the lookup throws,
            // the old url is kept.
            if (source == Source.OneDrive) {
                try {
                    Item item = OneDriveGalleryProvider.getOneDriveClient().getDrive().getItems(mediaId).buildRequest().get();
                    JSONObject object = new JSONObject(item.getRawObject().toString());
                    url = object.optString("@content.downloadUrl");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Instagram links of this form are replaced by the URL they redirect to; when that
            // gives nothing, the cart item's fallback URI is used instead.
            if (source == Source.Instagram && url.contains("/media?size=l")) {
                String newUrl = HttpHelper.getRedirectURL(url);
                if (TextUtils.isEmpty(newUrl)) {
                    url = Cart.getInstance().getItemById(itemId).getUriFallBack();
                } else
                    url = newUrl;
            }

            // Remote path: the server receives the image URL plus metadata in mapData and fetches
            // the image itself.
            if (!uploadedLocally) {
                mapData.put("fileName", fileName);
                mapData.put("CartID", cartId);

                try {
                    // The creation time is sent in UTC, e.g. photoCreateTime 0 becomes "1970-01-01
                    // 00:00:00".
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    mapData.put("photoCreateTime", formatter.format(new Date(photoCreateTime)));
                } catch (Exception e) {
                    e.printStackTrace();

                }

                String debugOption = "";

                // This early return still runs the finally block, which calls onFailed and removes
                // the upload.
                if (url == null) {
                    return false;
                }

                if (url.startsWith("https://db.tt")) {
                    url = url.replaceFirst("https://db.tt", "");
                    String borderLink = null;
                    try {
                        borderLink = DropboxGalleryProvider.DropboxClientFactory.getClient().files().getTemporaryLink(url).getLink();
                    } catch (Exception e) {
                        AppLogger.error(e.toString());
                    }
                    if (borderLink != null) {
                        mapData.put("imageUrl", borderLink);
                    } else {
                        return false;
                    }
                } else {
                    if (source == Source.GoogleDrive) {
                        // Any access token already in the URL is replaced with the provider's
                        // current one, e.g. "...&access_token=old" becomes "...&access_token="
                        // plus the current token; a URL without that parameter is left as it is.
                        int atAppend = url.indexOf("&access_token");
                        if (atAppend > 0) {
                            url = url.substring(0, atAppend);
                            String accessToken = GoogleAPIProvider.getInstance().getUserToken();
                            url += "&access_token=" + accessToken;
                        }

                        // The "GoogleDriveDownloadLocalPhoto" preference appends
                        // "downloadLocalDebug" to both imageUrl and imageFallbackUrl.
                        boolean bDownloadLocal = AppPreferences.instance().getBoolean("GoogleDriveDownloadLocalPhoto", false);
                        if (bDownloadLocal) {
                            debugOption = "downloadLocalDebug";
                        }
                    }

                    mapData.put("imageUrl", url + debugOption);
                }

                if (!TextUtils.isEmpty(fallbackUrl)) {
                    mapData.put("imageFallbackUrl", fallbackUrl+ debugOption);
                }

                if (fileSize != null) {
                    mapData.put("file_size", fileSize);
                }

                // The algorithm name follows the source: sha256 for Dropbox and DropboxListAll,
                // sha1 for OneDrive and md5 for every other source; an empty hash is not sent.
                if (hash != null) {
                    String hashType = "md5";
                    if (source == Source.Dropbox || source == Source.DropboxListAll) {
                        hashType = "sha256";
                    }
                    else if (source == Source.OneDrive) {
                        hashType = "sha1";
                    }

                    if (!TextUtils.isEmpty(hashType) && !TextUtils.isEmpty(hash)) {
                        mapData.put("hashType", hashType);
                        mapData.put("hash", hash);
                    }
                }

                // The enum name is sent in lower case, e.g. Source.GoogleDrive becomes
                // "googledrive".
                mapData.put("source", source.name().toLowerCase());

                // Google Drive skips the server-side fetch. The file is downloaded to the cache
                // and uploaded as bytes, so mapData is built but never posted.
                if (source == Source.GoogleDrive) {
                    result = downloadGoogleDriveFile(mediaId, hash, url, oneDriveProgressListener);
                } else {
                    JSONObject responseObj = postToServer(mapData);
                    result = handleResponse(responseObj);
                }

                if (!result) {
                    // For Picasa, a failed post is retried once with a fresh Google Photos URL
                    // from fetchGooglePhotoUrl, reusing the rest of mapData.
                    if (source == Source.Picasa) {
                        String fetchedUrl = fetchGooglePhotoUrl();
                        if (!TextUtils.isEmpty(fetchedUrl)) {
                            mapData.put("imageUrl", fetchedUrl);
                            JSONObject responseObj = postToServer(mapData);
                            result = handleResponse(responseObj);
                        }
                    }

                    if (result) {
                        showUploadNotification();
                        return true;
                    }
                }
            }

            // Reached with result true when a local upload succeeded or when the first remote
            // attempt did.
            if (result) {
                showUploadNotification();
            }
        } catch (Exception exception) {
            AppLogger.sendExceptionToGA(exception, "For analyze uploading error issue!");
        } finally {
            // The logged URL has its access token removed by urlForLog.
            if (!result && url != null) {
                ScreenLog.debug("Upload_failed", "url = " + urlForLog() + "  fallback_url = ");
            }

            if (!result && listener != null) {
                listener.onFailed(this);
            }

            // Runs on every exit, including the early returns, so the manager drops this item
            // whatever the result.
            UploadManager.sharedController().removeUpload(itemId);
        }

        return false;
    }

    /**
     * Shows the notice only when Cart reports all photos valid and PurpleRainApp.notifyOnUpload is
     * set; any exception while building or posting it is ignored.
     */
    private void showUploadNotification() {
        if (Cart.getInstance().allPhotosValid() && PurpleRainApp.notifyOnUpload) {
            try {
                // start StartActivity when clicked
                Intent i = new Intent(PurpleRainApp.getLastInstance().getApplicationContext(), StartActivity.class);
                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(PurpleRainApp.getLastInstance().getApplicationContext());
                taskStackBuilder.addNextIntentWithParentStack(i);
                // Android 12 and later require a mutability flag on PendingIntents;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
                PendingIntent pi = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String notificationText = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_UPLOAD_DONE_MESSAGE);

                long when = System.currentTimeMillis();
                String name = PurpleRainApp.getLastInstance().getApplicationContext().getString(R.string.OFFERS_PROMOTIONS_TITLE);
                NotificationManager manager = (NotificationManager) PurpleRainApp.getLastInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // With a fixed ID, each later upload notice replaces the earlier one instead of
                // adding another.
                int notificationId = 7777;

                Notification notification = new NotificationCompat.Builder(PurpleRainApp.getLastInstance().getApplicationContext(), NotificationController.sharedController().ensureOffersPromotionsChannel())
                        .setSmallIcon(R.drawable.ic_notification)
                        .setTicker(notificationText)
                        .setWhen(when)
                        .setContentTitle(name)
                        .setContentText(notificationText)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                        .setContentIntent(pi)
                        .setChannelId(NotificationController.sharedController().ensureOffersPromotionsChannel())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                manager.notify(notificationId, notification);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holiday-card uploads go to JallaTorHolidayApi and the others to ServerApi; in both cases a
     * non-empty developer remote upload link replaces the default endpoint.
     */
    private JSONObject postToServer(HashMap<String, String> mapData) {
        JSONObject responseObj = null;
        if (type == UploadType.TYPE_HOLIDAYCARD) {
            if (!TextUtils.isEmpty(DeveloperPreferences.getRemotePhotoUploadLink())) {
                responseObj = JallaTorHolidayApi.getInstance().uploadRemoteFor(DeveloperPreferences.getRemotePhotoUploadLink(), mapData);
            } else {
                responseObj = JallaTorHolidayApi.getInstance().uploadRemote(mapData);
            }
        } else {
            if (!TextUtils.isEmpty(DeveloperPreferences.getRemotePhotoUploadLink()))
                responseObj = ServerApi.getsInstance().serverUploadWithUrl(DeveloperPreferences.getRemotePhotoUploadLink(), mapData);
            else
                responseObj = ServerApi.getsInstance().serverUpload(mapData);
        }
        return responseObj;
    }

    private JSONObject localUpload(PhotoUploader.UploadType type, UploadProgress.ProgressListener progressListener, String fileName, String url, File uploadFile, String hash) {
        JSONObject responseObj = null;

        if (type == UploadType.TYPE_HOLIDAYCARD) {
            responseObj = HttpHelper.localUploadWithHttpUrlConnection(
                    type,
                    fileName,
                    url,
                    cartId,
                    hash,
                    photoCreateTime,
                    uploadFile,
                    progressListener,
                    source);
        }
        else {
            responseObj = HttpHelper.localUploadWithHttpUrlConnection(
                    type,
                    fileName,
                    url,
                    cartId,
                    hash,
                    photoCreateTime,
                    uploadFile,
                    progressListener,
                    source);
        }
        return responseObj;
    }

    /**
     * The hash is passed as the Drive download's file name argument. The file lands at the same
     * cache path that upload checks first, so a repeat upload of this item reuses it. Returns
     * false when contentLink is empty, when the download reports failure or when no file appears.
     */
    private boolean downloadGoogleDriveFile(String photoId, String attachFileName, String contentLink, UploadProgress.ProgressListener progressListener) throws Exception {
        if (!TextUtils.isEmpty(contentLink)) {
            String localPhotoPath = PurpleRainApp.getLastInstance().getCacheDir().getAbsolutePath() + "/source-gd-" + itemId;
            if (GoogleAPIProvider.getInstance().getGoogleDriveService().downloadFile(photoId, attachFileName, localPhotoPath)) {
                logEvent("GD Download");
                File localPhotoFile = new File(localPhotoPath);
                if (localPhotoFile.exists()) {
                    String currentFileHash = computeFileMd5(localPhotoPath);

                    String fileName = itemId + ".jpg";
                    JSONObject object = localUpload(type, progressListener, fileName, localPhotoPath, localPhotoFile, currentFileHash);
                    return handleResponse(object);
                }
            }
        }

        return false;
    }

    /**
     * Refreshes the Google token once when it is invalid and returns null if it is still invalid;
     * any exception also returns null.
     */
    private String fetchGooglePhotoUrl() {
        try{
            if (!GoogleAPIProvider.getInstance().isTokenValid()) {
                GoogleAPIProvider.getInstance().generateNewAccessToken();
            }
            if (!GoogleAPIProvider.getInstance().isTokenValid())
                return null;

            String urlString = "https://photoslibrary.googleapis.com/v1/mediaItems/";
            JSONObject json = null;
            urlString = TextUtils.concat(urlString, mediaId).toString();
            String access_token = GoogleAPIProvider.getInstance().getUserToken();
            json = HttpHelper.get_clouddrive(urlString, access_token, null);
            if (json != null) {
                String url = json.getString("baseUrl");
                // Builds the size suffix from the item's metadata, e.g. width 4032 and height 3024
                // give baseUrl + "=w4032-h3024".
                String quality = json.getJSONObject("mediaMetadata").getString("width") + "-" + "h" + json.getJSONObject("mediaMetadata").getString("height");
                String retUrl = TextUtils.concat(url, "=w", quality).toString();
                if (!TextUtils.isEmpty(retUrl)) {
                    // The new URL is written back to the cart item along with an 800x800 preview,
                    // so later uploads and previews use it.
                    CartItem cartItem = Cart.getInstance().getItemById(itemId);
                    if (cartItem != null) {
                        cartItem.setUri(retUrl, cartItem.getItemId());
                        cartItem.setPreview(TextUtils.concat(url, "=w800-h800").toString());
                    }
                }
                return retUrl;
            }
        }
        catch (Exception ex) {

        }

        return null;
    }

    /**
     * Succeeds only when "result" is the Boolean true. A null response, a value of the wrong type
     * (a non-String "CartID" or a non-int "photoWidth") or an exception from a listener callback
     * throws inside the try and returns false.
     */
    public boolean handleResponse(JSONObject responseObj) {
        try{
            boolean result = false;

            if (responseObj.has("result")) {
                Object obj = responseObj.get("result");
                if (obj instanceof Boolean && (Boolean)obj) {
                    result = true;
                }
            }

            if (result) {
                // The "datetime" value goes to the listener as its second argument, and this
                // uploader's cartId as its third.
                String originalUrl = responseObj.has("datetime")? (String)responseObj.get("datetime") : "";

                // A non-empty "backup_url" becomes the fallback URI in both the main cart and the
                // holiday-card cart, and the holiday-card photo is written back to file.
                if (!TextUtils.isEmpty(responseObj.optString("backup_url"))) {
                    if (Cart.getInstance().getItemById(itemId) != null) {
                        Cart.getInstance().getItemById(itemId).setUriFallBack(responseObj.optString("backup_url"));
                    }

                    if (MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemId) != null) {
                        MDHolidayCardCart.PhotoItem photoItem = MDHolidayCardCart.getInstance().getPhotoItemByItemId(itemId);
                        photoItem.uriFallBack = responseObj.optString("backup_url");
                        MDHolidayCardCart.getInstance().PhotoItem2File(photoItem);
                    }
                }

                if (type == UploadType.TYPE_HOLIDAYCARD) {
                    String cartID = responseObj.has("CartID")? (String)responseObj.get("CartID") : "";
                    String fileName = responseObj.has("fileName")? (String)responseObj.get("fileName") : "";
                    int w = responseObj.has("photoWidth")? (int)responseObj.get("photoWidth") : 0;
                    int h = responseObj.has("photoHeight")? (int)responseObj.get("photoHeight") : 0;
                    String thumbName = responseObj.has("thumbName")? (String)responseObj.get("thumbName") : "";

                    if (listener != null) {
                        listener.onHolidayCardSuccess(self(), originalUrl, cartId, cartID, fileName, w, h, thumbName);
                    }
                } else {
                    String guid = responseObj.optString("guid");
                    if (listener != null) {
                        listener.onSuccess(self(), originalUrl, cartId, guid);
                    }
                }
                return true;
            }
        }
        catch (Exception ex) {

        }
        return false;
    }

    private long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public boolean isReady() {
        return true;
    }

    public PhotoUploader self() {
        return this;
    }

    /**
     * A missing listener is logged as a "Zombie" event before returning false.
     */
    public boolean hasListener() {
        if (listener == null) {
            logEvent("Zombie");
            return false;
        }
        return true;
    }

    // Url without the appended access token, for logging
    private String urlForLog() {
        if (url == null) {
            return null;
        }
        int tokenIndex = url.indexOf("&access_token");
        return tokenIndex > 0 ? url.substring(0, tokenIndex) : url;
    }

    /**
     * Writes to the screen log and sends a tracking event with the connection type and the seconds
     * since construction, e.g. 2500 ms is reported as 2.5; failures are only printed.
     */
    public void logEvent(String action) {
        try {
            ScreenLog.error("FBYUploading Thread", action + " uploading: " + GsonModule.NetworkInfo.connectionType(ActivityNavigator.getCurrentContext()) + " " + (float)getElapsedMillis()/1000 + " secs " + urlForLog() + " " + itemId + " " + cartId + " " + isLocal);
            TrackerHelper.sendEvent(ActivityNavigator.getCurrentContext(), "FBYUploading", action + " uploading", GsonModule.NetworkInfo.connectionType(ActivityNavigator.getCurrentContext()) + " " + (float)getElapsedMillis()/1000 + " " + cartId + " " + itemId + " " + isLocal + " " + retryCount, 1L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum UploadType {
        TYPE_NORMAL,
        TYPE_HOLIDAYCARD
    }

    private float progressStep = 0.01f;
}
