package com.zalrolix.screens.upload;

import com.alnoro.wrenda.commonlibrary.retrofit.UploadCallbacks;
import com.alnoro.wrenda.commonlibrary.retrofit.UrlConnectionUploader;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.upload.network.ApiUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * One photo upload of the deals cart (UploadController starts and cancels them): a local file goes to
 * the backend's prints.upload.local (ApiUtils), a cloud photo's URL to prints.upload.remote. It runs on
 * its own thread and reports to its callback; a cancelled request reports nothing more.
 */
public class UploadRequest {

    public enum Type {
        TYPE_PHOTO, TYPE_HOLIDAYCARD
    }

    public interface UploadCallback {
        void onUploadError(UploadRequest request, String status, String error, String errorDescription, String errorDetail,
                           int errorNumber, int httpCode, String transactionId);

        /**
         * @param filePath the backend's upload time (kept as the item's uploadTime)
         * @param cartID   the cart the photo was sent for
         * @param cartGuid the backend's id of the uploaded photo
         */
        void onUploadFinished(UploadRequest request, String filePath, String cartID, String cartGuid);

        void onUploadProgress(UploadRequest request, float percent);

        void onUploadFailed(UploadRequest request);
    }

    private final String localPath;
    private final String previewPath;
    private final String name;
    private final String cartId;
    private final boolean isLocal;
    private final Source source;
    private final String hash;
    private final long createdTime;
    private volatile boolean cancelled;
    private Thread worker;

    /**
     * @param localPath   the file (local) or the photo's URL (cloud)
     * @param previewPath the local preview of a cloud photo, may be null
     * @param name        the cart item id
     * @param hash        the photo's MD5 hash, sent so the backend can tell a photo sent twice
     */
    public UploadRequest(String localPath, String previewPath, String name, String cartId, boolean isLocal, Source source,
                         long photoTimestamp, String key, String hash, String photoId, long createdTime, long modifiedTime) {
        this.localPath = localPath;
        this.previewPath = previewPath;
        this.name = name;
        this.cartId = cartId;
        this.isLocal = isLocal;
        this.source = source;
        this.hash = hash;
        this.createdTime = createdTime;
    }

    public String getName() {
        return name;
    }

    public void start(final UploadCallback callback) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = isLocal ? uploadLocal(callback) : uploadRemote();
                if (cancelled) {
                    return;
                }
                if (answer != null && answer.optBoolean(ApiUtils.resultKey)) {
                    callback.onUploadProgress(UploadRequest.this, 1f);
                    callback.onUploadFinished(UploadRequest.this, answer.optString("datetime"), cartId, answer.optString("guid"));
                } else {
                    if (answer != null) {
                        callback.onUploadError(UploadRequest.this, String.valueOf(answer.opt(ApiUtils.resultKey)),
                                answer.optString("error"), answer.optString(ApiUtils.messageKey), answer.optString(ApiUtils.reasonKey),
                                answer.optInt("error"), 0, null);
                    }
                    callback.onUploadFailed(UploadRequest.this);
                }
            }
        }, "md-upload-" + name);
        worker.start();
    }

    /** Whether the upload is still under way (started, not cancelled, not ended). */
    public boolean isAlive() {
        return !cancelled && worker != null && worker.isAlive();
    }

    private JSONObject uploadLocal(final UploadCallback callback) {
        File file = new File(localPath);
        return ApiUtils.localUploadWithHttpUrlConnection(Type.TYPE_PHOTO, file.getName(), "public.jpeg", cartId, hash, createdTime,
                file, new UploadCallbacks.RequestListener() {
                    @Override
                    public void onProgress(float progress) {
                        if (!cancelled) {
                            callback.onUploadProgress(UploadRequest.this, progress);
                        }
                    }
                }, source);
    }

    private JSONObject uploadRemote() {
        try {
            UrlConnectionUploader uploader = new UrlConnectionUploader(ApiUtils.urlMethod(ApiUtils.getMethodNameQueryMap("prints.upload.remote")), null);
            uploader.addParam("imageUrl", localPath);
            uploader.addParam("CartID", cartId);
            uploader.addParam("fileName", name);
            if (hash != null) {
                uploader.addParam("hash", hash);
            }
            return new JSONObject(uploader.upload());
        } catch (Exception e) {
            ScreenLog.error("UploadRequest", "remote upload failed: " + e);
            return ApiUtils.handleJsonException();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /** Gives the item up: it stays out of the uploads until the user picks it again. */
    public void markFailed(String reason) {
        ScreenLog.error("UploadRequest", name + " failed: " + reason);
        MDCart.ItemUploadInfo info = MDCart.getInstance().getItemUploadInfo(name);
        if (info != null) {
            info.readyFlag = false;
            info.uploadProgress = 0;
        }
    }
}
