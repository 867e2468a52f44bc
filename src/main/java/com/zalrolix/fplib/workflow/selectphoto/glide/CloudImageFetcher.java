/*
 * Glide DataFetcher that turns one string URI into an InputStream, choosing the source by prefix.
 * Two forms go through the Dropbox API, one is a cloud drive HTTP download with retries, and the
 * others open app-private template files, raw resources by numeric id, and plain file paths.
 * loadData runs one branch, keeps the opened stream in a field and reports the result through the
 * callback; cleanup later closes that same stream. The retry loop in fetchCloudDriveStream and its
 * error listener share the retryRequested flag, so one instance must not run two cloud drive
 * fetches at once.
 */
package com.zalrolix.fplib.workflow.selectphoto.glide;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.network.NetworkClient;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Random;

import org.apache.commons.io.IOUtils;

public class CloudImageFetcher implements DataFetcher<InputStream>{

    private Context context;
    /**
     * Shared across all instances and used only to randomise the pause between cloud drive
     * retries.
     */
    private final static Random random = new Random();

    /**
     * Set by loadData and closed by cleanup; it stays null when the chosen branch fails or the
     * prefix is not recognised.
     */
    private InputStream stream = null;
    /**
     * Raised by the cloud drive error listener, then read and reset by the retry loop after each
     * download attempt.
     */
    private boolean retryRequested = false;

    protected final String uri;

    public CloudImageFetcher(final String uri, Context context) {
        this.uri = uri;
        this.context = context;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {

        Exception exception = null;
        // An empty or null URI fails at once with "uri is empty" without touching any source.
        if (!TextUtils.isEmpty(uri)) {
            if (uri.startsWith("https://db.tt")) {
                // The prefix is removed and the rest is used as a Dropbox path. URIs ending in png
                // are downloaded whole; anything else is fetched as a 1024 by 768 thumbnail.
                String newUri = uri.replace("https://db.tt", "");
                DbxClientV2 client = getDropboxClient();
                try {

                    if (uri.endsWith("png")) {
                        stream = DropboxGalleryProvider.DropboxClientFactory.getClient().files().download(newUri).getInputStream();
                    } else {
                        stream = client.files()
                                .getThumbnailBuilder(newUri)
                                .withSize(ThumbnailSize.W1024H768)
                                .start()
                                .getInputStream();
                    }
                } catch (Exception e) {
                    // A failure here also shuts down the shared thumbnail cacher before the
                    // exception is passed on as the load failure.
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    ScreenLog.debug("PurpleRainImageDownloader", e.toString());
                    exception = e;
                }
            }
            else if (uri.startsWith("dropboxthumbnail:\\")) {
                String newUri = uri.replace("dropboxthumbnail:\\", "");
                // The path is the text before "/thumb-", e.g. a remainder of /Photos/a.jpg/thumb-1
                // gives /Photos/a.jpg; the png test still looks at the whole URI, suffix included,
                // and other files get a 640 by 480 thumbnail.
                int slashIndex = newUri.indexOf("/thumb-");
                String path = newUri.substring(0, slashIndex);
                DbxClientV2 client = getDropboxClient();
                try {

                    if (uri.endsWith("png")) {
                        stream = DropboxGalleryProvider.DropboxClientFactory.getClient().files().download(path).getInputStream();
                    } else {
                        stream = client.files()
                                .getThumbnailBuilder(path)
                                .withSize(ThumbnailSize.W640H480)
                                .start()
                                .getInputStream();
                    }
                } catch (Exception e) {
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    ScreenLog.debug("PurpleRainImageDownloader", e.toString());
                    exception = e;
                }
            } else if(uri.startsWith("clouddrivethumbnail:\\")) {
                String s = uri.replace("clouddrivethumbnail:\\", "");
                // The id is the text before the first dot, e.g. abc123.jpg gives abc123; a null
                // download result leaves stream null, so the generic failure is reported.
                int dotIndex = s.indexOf('.');
                String id = s.substring(0, dotIndex);
                BufferedInputStream bis = null;
                InputStream is = fetchCloudDriveStream(id);
                if (is != null) {
                    bis = new BufferedInputStream(is, 32 * 1024);
                    stream = bis;
                }
            } else if(uri.startsWith("templatethumbnail:\\")) {

                String filePath = uri.replace("templatethumbnail:\\", "");
                filePath = filePath.replaceFirst("file://", "");

                FileInputStream fis = null;
                try {
                    fis = FPLibManager.getInstance().getContext().openFileInput(filePath);
                } catch (FileNotFoundException e) {
                    // A missing file is printed and reported as the load failure.
                    e.printStackTrace();
                    exception = e;
                }
                if (fis != null) {
                    BufferedInputStream bis = new BufferedInputStream(fis, 32 * 1024);
                    stream = bis;
                }
            } else if(uri.startsWith("drawable://")) {
                String rdr = uri.replace("drawable://", "");
                try {
                    // The rest of the URI must be a decimal resource id; a non-number or unknown
                    // id is caught and reported as the failure.
                    int rdrId = Integer.parseInt(rdr);
                    stream = context.getResources().openRawResource(rdrId);
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
            } else if (uri.startsWith("file://")) {
                // Only the scheme text is removed, so the remainder is used as an absolute file
                // path.
                String path = uri.replace("file://", "");
                try {
                    File file = new File(path);
                    FileInputStream fis = new FileInputStream(file);
                    stream = fis;
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
            }

            if (stream != null) {
                callback.onDataReady(stream);
            } else {
                // When no branch matched, or a branch produced nothing without throwing, this
                // generic exception is reported instead.
                if (exception == null) {
                    exception = new RuntimeException("input stream is empty");
                }

                callback.onLoadFailed(exception);
            }
        } else {
            callback.onLoadFailed(new RuntimeException("uri is empty"));
        }
    }

    protected DbxClientV2 getDropboxClient() {
        return DropboxGalleryProvider.DropboxClientFactory.getClient();
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            // Closes whatever loadData opened; closeQuietly ignores errors raised while closing.
            IOUtils.closeQuietly(stream);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        // Every stream is reported as remote, whichever branch opened it, and that is the source
        // Glide's caching decisions see.
        return DataSource.REMOTE;
    }

    protected InputStream fetchCloudDriveStream(String id) {
        SharedPreferences pref =
                FPLibManager.getInstance()
                        .getContext()
                        .getSharedPreferences("clouddrive_pref", Context.MODE_PRIVATE);

        // Both values come from the clouddrive_pref preferences; without a token no request is
        // made and null is returned.
        String authzToken = pref.getString("authztoken", "");
        String urlContent = pref.getString("url_content", "");
        if (authzToken == null || authzToken.isEmpty()) {
            ScreenLog.error("PurpleRainImageDownloader", "requestGetNode--->authzToken is error!");
            return null;
        }
        int currentAttempt = 1;
        while (currentAttempt <= 5) {

            // Each attempt asks for the node's content at viewBox=720, e.g. id abc123 gives
            // urlContent followed by nodes/abc123/content?viewBox=720.
            final String url = urlContent + "nodes/"+id+"/content?viewBox=720";
            ScreenLog.error("download_clouddrive", "url = " + url);
            final int finalCurrentAttempt = currentAttempt;
            InputStream inputStream = NetworkClient.download_clouddrive(url,
                    authzToken,
                    new CloudDriveErrorListener() {
                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            ScreenLog.error(
                                    "download_clouddrive",
                                    finalCurrentAttempt + " OnHttpError--->errorCode = " + errorCode);
                            // A 401 returns without raising the retry flag, so the loop takes
                            // whatever download_clouddrive returned instead of trying again.
                            if (errorCode == 401) {
                                return;
                            }
                            // The pause happens before the flag is raised, so the next attempt
                            // starts only after it.
                            sleepBeforeRetry();
                            retryRequested = true;
                        }
                    });

            // At most five attempts are made. A requested retry ignores this attempt's stream and
            // moves on, and after a fifth requested retry the loop ends and null is returned.
            if (retryRequested) {
                retryRequested = false;
                currentAttempt++;
                continue;
            }

            if (inputStream == null) {
                return null;
            } else {
                return inputStream;
            }
        }

        return null;
    }

    private void sleepBeforeRetry() {
        try {
            // Random delay of 600 to 999 ms between retries
            long sleepMillis = 600 + random.nextInt(400);
            ScreenLog.debug("PurpleRainImageDownloader", "Sleeping for " + sleepMillis + " ms before retry");
            // An interrupt only ends the pause early; it is printed and the retry still happens.
            Thread.sleep(sleepMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
