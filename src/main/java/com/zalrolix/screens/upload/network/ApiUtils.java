/*
 * Network helpers for the upload screens: they download a URL to a file, resolve redirects, fetch
 * cloud-drive JSON with a bearer token and send local photos as multipart uploads. Every
 * connection comes from createConnection, which encodes the URL and sets timeouts. The redirect
 * loops in getRedirectURL and getStreamFromNetwork follow at most five 3xx hops. Failures in the
 * JSON calls become the error object from handleJsonException. Upload URLs start from
 * getQueryMap's common parameters plus a _method entry, then urlMethod or urlMethodForNewUpload
 * turns them into a query string.
 */
package com.zalrolix.screens.upload.network;

import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.data.AppData;
import com.alnoro.wrenda.commonlibrary.retrofit.UploadCallbacks;
import com.alnoro.wrenda.commonlibrary.retrofit.UrlConnectionUploader;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mug.LoginManager2;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardUrls;
import com.zalrolix.screens.upload.UploadRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ApiUtils {
    /**
     * Key names for the error object built by handleJsonException. These fields are not final, so
     * reassigning one changes the keys of every later error object.
     */
    public static String resultKey = "result";
    public static String messageKey = "message";
    public static String reasonKey = "reason";
    public static String networkErrorKey = "network_error";
    public static String frServerErrorKey = "frserver_error";
    public static String sessionExpiredAction = "action.session.key.expired";

    /**
     * Returns true only if the copy, flush and close all succeed. Any exception, including an HTTP
     * error status that makes getInputStream throw, yields false, and a partly written file may
     * stay on disk.
     */
    public static boolean pull(String url, String targetFileName /*Full path & file name*/) {
        boolean success = false;
        InputStream from = null;
        FileOutputStream to = null;
        try {
            from = getStreamFromNetwork(url);
            // The file is opened only after the network stream, so a failed request neither
            // creates nor truncates the target.
            to = new FileOutputStream(targetFileName);
            IOUtils.copy(from, to);
            to.flush();
            to.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These cover the failure path; on success the second close of the output stream has
            // no effect.
            IOUtils.closeQuietly(from);
            IOUtils.closeQuietly(to);
        }

        return success;
    }

    /**
     * Returns the URL that the request finally lands on, or null if any step throws.
     */
    public static String getRedirectURL(final String strURL) {
        String url = null;
        try {
            // A system property is global to the process, not scoped to this call.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

            HttpURLConnection conn = createConnection(strURL);

            int status = conn.getResponseCode();
            int redir_count = 0;
            // status / 100 == 3 matches 300 to 399. With a chain of seven redirects, the loop
            // stops after five hops and returns the sixth URL even though it still answers 3xx.
            while (status / 100 == 3 && redir_count < 5) {
                // A 3xx with no Location header passes null to createConnection, whose URL
                // construction then throws, so this method returns null.
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                conn = createConnection(location);
                status = conn.getResponseCode();
                redir_count++;
            }

            // getURL also reflects redirects that HttpURLConnection followed by itself within one
            // protocol. The manual loop handles the remaining cases.
            url = conn.getURL().toString();
            conn.disconnect();
        } catch (Exception e) {
        }

        return url;
    }

    /**
     * The caller owns the returned stream and must close it. The connection is not disconnected
     * here.
     */
    protected static InputStream getStreamFromNetwork(String url) throws IOException {
        HttpURLConnection conn = createConnection(url);
        int r = conn.getResponseCode();
        int redir_count = 0;
        while (r / 100 == 3 && redir_count < 5) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
            r = conn.getResponseCode();
            redir_count++;
        }
        // A 4xx or 5xx final status makes getInputStream throw an IOException to the caller.
        BufferedInputStream imageStream = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
        return imageStream;
    }

    protected static HttpURLConnection createConnection(String url) throws IOException {
        // The allowed characters keep URL structure and existing % escapes intact while encoding
        // the rest. For example, "a b" becomes "a%20b", while "a%20b" is left unchanged.
        final String spacedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~'%");
        final URL urlObj = new URL(spacedUrl);
        // The connection is wrapped for Firebase performance monitoring. The cast relies on the
        // URL being http or https.
        final HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlObj.openConnection());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        return connection;
    }

    /**
     * Reads the whole stream in 1024-character chunks using the platform default charset. Closing
     * the reader in finally also closes the stream, even when a read fails.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        try {
            int BUF_SIZE = 1024;
            char[] buffer = new char[BUF_SIZE];
            int charRead = 0;
            while ((charRead = reader.read(buffer)) != -1) {
                out.append(buffer, 0, charRead);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }


    /**
     * Sends a GET with a bearer token and parses the body as JSON. On any failure it may notify
     * the listener, and it then returns the handleJsonException object, so the result is never
     * null.
     */
    public static JSONObject get_clouddrive(String url, String accessToken, CloudDriveErrorListener errorListener) {
        HttpURLConnection connection = null;
        try {
            connection = createConnection(url);
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            connection.setRequestMethod("GET");
            connection.connect();

            String inStr = fromStream(connection.getInputStream());
            return new JSONObject(inStr);
        } catch (Exception e) {
            e.printStackTrace();
            if (errorListener != null && connection != null) {
                try {
                    // If the connection never got a response, as with no network, getResponseCode
                    // throws here and the listener is not called.
                    int errCode = connection.getResponseCode();
                    // errCode % 500 < 100 holds for 500 to 599: 503 gives 3 and is reported, while
                    // 404 gives 404 and is not. It also holds for -1, which getResponseCode
                    // returns for an unparseable response.
                    if (errCode == 401 || errCode == 400 || errCode % 500 < 100) {
                        ScreenLog.e("get_clouddrive", "error_code = " + errCode);
                        errorListener.onError(errCode, connection.getResponseMessage());
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }

            }
            return handleJsonException();
        }

        finally {
            // Runs after the return value has been computed, on both the success and the failure
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Filled lazily by getVersionName and kept for the life of the process.
     */
    private static String versionName;

    public static String getVersionName() {
        if (versionName == null) {
            // The default is assigned before the lookup, so a failed lookup leaves "0.1.0" cached
            // with no retry. If the package reports a null versionName, the field becomes null
            // again and the next call repeats the lookup.
            versionName = "0.1.0"; // default value
            try {
                versionName = AppData.getApplication().getPackageManager().getPackageInfo(AppData.getApplication().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            } catch (Exception e){}
        }
        return versionName;
    }

    /**
     * Chooses between a server error and a network error by checking whether the device is online
     * at that moment. If building the object throws, an empty JSONObject is returned instead.
     */
    public static JSONObject handleJsonException() {
        JSONObject jo = new JSONObject();
        try {
            JSONObject error;
            if (DeviceUtils.isNetworkAvailable(AppData.getApplication())) {
                error = new JSONObject();
                error.put(resultKey, false);
                error.put(frServerErrorKey, true);
                String message = AppData.getApplication().getResources().getString(AppResources.StringIds.serverError);
                error.put(messageKey, message);
                error.put(reasonKey, message); // reason and message should be same.
            } else {
                error = new JSONObject();
                error.put(resultKey, false);
                error.put(networkErrorKey, true);
                String message = AppData.getApplication().getResources().getString(AppResources.StringIds.networkError);
                error.put(messageKey, message);
                error.put(reasonKey, message); // reason and message should be same.
            }
            jo = error;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo;
    }

    /**
     * Returns the server's JSON reply, or the handleJsonException object when the reply is empty
     * or any step throws.
     */
    public static JSONObject localUploadWithHttpUrlConnection(UploadRequest.Type uploadType, String fileName, String identifier, String cardId, String imageHashValue, long imageTakenTime, File uploadFile, UploadCallbacks.RequestListener callback, Source selectSource) {
        try {
            UrlConnectionUploader uploader;

            // Holiday cards use their own endpoint; other uploads use the new upload URL only when
            // the developer preferences hold a non-empty one.
            if(uploadType == UploadRequest.Type.TYPE_HOLIDAYCARD) {
                uploader = new UrlConnectionUploader(HolidayCardUrls.urlMethod(getMethodNameQueryMap(HolidayCardUrls.urlUploadLocal())), callback);
            }else {
                if (TextUtils.isEmpty(DeveloperPreferences.getLocalPhotoUploadLink())) {
                    uploader = new UrlConnectionUploader(urlMethod(ApiUtils.getMethodNameQueryMap(AppData.urlLocalUpload())), callback);
                } else {
                    uploader = new UrlConnectionUploader(urlMethodForNewUpload(ApiUtils.getMethodNameQueryMap(AppData.urlLocalUpload())), callback);
                }
            }

            uploader.addParam("fileName", fileName);
            uploader.addParam("CartID", cardId);
            // File.length() gives 0 for a missing file, so the size is sent before any failure to
            // read the file surfaces.
            uploader.addParam("fileSize", String.valueOf(uploadFile.length()));

            // Add md5 hash value.
            uploader.addParam("hash", imageHashValue);
            // Tell server which value the hash is.
            uploader.addParam("hashType", "md5_4096");

            // The uniform type identifier.
            uploader.addParam("UniformTypeIdentifier", identifier);

            // Add an extra param to tell server that we are using httpurlconnection to upload.
            uploader.addParam("UploadBy", "httpurlconnection");

            if (selectSource == Source.GoogleDrive) {
                uploader.addParam("is_googledrive", "true");
            }

            // Add photo create time.
            try {
                // Because the zone is UTC, the Z pattern always renders the offset as "+0000".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String dateString = sdf.format(new Date(imageTakenTime));
                uploader.addParam("photoCreateTime", dateString);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only added when a session exists. The parameter name comes from AppData and the
            // value from the login manager.
            if (!TextUtils.isEmpty(LoginManager2.getInstance().getSessionKey())) {
                uploader.addParam(AppData.getSessionKey(), LoginManager2.getInstance().getSessionKey());
            }

            uploader.addParam("Filedata", uploadFile);

            String inStr = uploader.upload();
            // An empty response body counts as a failure, not as an empty result.
            if (!TextUtils.isEmpty(inStr)) {
                return new JSONObject(inStr);
            } else {
                return handleJsonException();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return handleJsonException();
        }
    }

    /**
     * Each call builds a fresh map with the common parameters and adds the action under _method.
     */
    public static HashMap<String, String> getMethodNameQueryMap(String action) {
        HashMap<String, String> queryMap = getQueryMap();
        queryMap.put("_method", action);
        return queryMap;
    }

    public static HashMap<String, String> getQueryMap() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("_device", AppData.getInstallId());
        params.put("_app", AppData.getClientId());
        params.put("_full_version", AppData.getAppFullVersion());
        String localeString = AppData.getCountry().getCode();
        // %S upper-cases the country code, so language "en" with code "us" gives "en-US".
        params.put("_language", String.format("%s-%S", AppData.getCountry().getCurrentLocale().getLanguage(), localeString));
        // With no current activity, the literal string "null" is sent.
        params.put("_screen", AppData.getThisActivityName() == null ? "null" : AppData.getThisActivityName());
        // The timestamp is taken per call, so two maps built at different times differ in this
        // entry.
        params.put("_timestamp", String.valueOf(System.currentTimeMillis()));

        return params;
    }

    /**
     * Convert method &amp; method parameters to URL compatible string
     */
    public static String urlMethod(HashMap<String, String> queryMap) {
        // Keys and values are appended without encoding. HashMap iteration gives no fixed
        // parameter order.
        StringBuffer sb = new StringBuffer(AppData.getServerUrl() + "/api/");

        Iterator itr = queryMap.keySet().iterator();
        String key;

        while (itr.hasNext()) {
            key = (String) itr.next();
            // The first parameter gets "?" and the later ones get "&". Checking the whole buffer
            // means a base URL that already has a query makes every parameter join with "&".
            if (sb.indexOf("?") < 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(queryMap.get(key));
        }
        ScreenLog.appendLog("", sb.toString());
        return sb.toString();
    }

    public static String urlMethodForNewUpload(HashMap<String, String> queryMap) {
        // The base is the developer-preference link. For a link like ".../upload?x=1", every
        // parameter is joined with "&".
        StringBuffer sb = new StringBuffer(DeveloperPreferences.getLocalPhotoUploadLink());

        Iterator itr = queryMap.keySet().iterator();
        String key;

        while (itr.hasNext()) {
            key = (String) itr.next();
            if (sb.indexOf("?") < 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(queryMap.get(key));
        }
        // Logs the full URL, including device and version values.
        ScreenLog.appendLog("", sb.toString());

        return sb.toString();
    }
}
