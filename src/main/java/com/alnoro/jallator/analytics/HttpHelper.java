/*
 * Static HTTP helpers built on HttpURLConnection, wrapped for Firebase performance monitoring.
 * createConnection encodes the URL and sets timeouts; getStreamFromNetwork and getRedirectURL
 * follow up to five 3xx redirects by hand through the Location header. On top of these sit a file
 * download (pull), a plain-text GET, an authorised JSON GET for cloud drives and a multipart photo
 * upload. handleJsonException turns failures on the JSON paths into an error object whose flags
 * tell a missing network apart from a server error.
 */
package com.alnoro.jallator.analytics;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.ResourceUtils;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.MultipartUploader;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.PhotoUploader.UploadType;
import com.alnoro.jallator.utilities.networking.UploadProgress.ProgressListener;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardUrls;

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
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Keys of the error JSON that handleJsonException builds.
     */
    public static String KEY_RESULT = "result";
    public static String KEY_MESSAGE = "message";
    public static String KEY_REASON = "reason";
    public static String KEY_NETWORK_ERROR = "network_error";
    public static String KEY_FRSERVER_ERROR = "frserver_error";
    public static String KEY_SESSION_EXPIRED = "action.session.key.expired";
    /**
     * Filled by the first getVersionName call and reused afterwards.
     */
    private static String cachedVersionName = null;

    /**
     * Returns true only when the whole body was copied to outputFile; any exception, including a
     * network or open failure, gives false, and both streams are closed either way.
     * FontCacheManager deletes its temp file itself when this returns false.
     */
    public static boolean pull(String url, String outputFile) {
        boolean result = false;
        InputStream in = null;
        FileOutputStream fos = null;

        try {
            in = getStreamFromNetwork(url);
            fos = new FileOutputStream(outputFile);
            IOUtils.copy(in, fos);
            fos.flush();
            // Closed before result is set, so an error while flushing or closing also yields
            // false.
            fos.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }

        return result;
    }

    /**
     * Reads the body at url as UTF-8 text and returns it trimmed, or the empty string on any
     * failure.
     */
    public static String getDebugMenuPW(String url) {
        InputStream in = null;
        BufferedReader br = null;
        String result = "";
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();
            in = getStreamFromNetwork(url);
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(in, "utf-8"));

            String line;
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            // readLine drops the line breaks, so a multi-line body comes back as one joined
            // string.
            result = sb.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(br);

            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    /**
     * Resolves where url finally lands: follows up to five redirects and returns the URL of the
     * last connection, or null on any exception.
     */
    public static String getRedirectURL(String url) {
        String result = null;

        try {
            // Sets the https.protocols system property for the whole process before connecting.
            System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
            HttpURLConnection conn = createConnection(url);

            // getResponseCode sends the request, and integer division maps 300–399 to 3. Example:
            // 302 / 100 = 3, so the Location target is opened next; after five hops the loop stops
            // even if the reply is still a redirect.
            for(int i = 0; conn.getResponseCode() / 100 == 3 && i < 5; ++i) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                conn = createConnection(location);
            }

            // getURL gives the address of the last connection opened.
            result = conn.getURL().toString();
            conn.disconnect();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns the body of the final response, wrapped in a 32 KiB buffer; the caller owns the
     * stream and must close it.
     */
    protected static InputStream getStreamFromNetwork(String url) throws IOException {
        HttpURLConnection conn = createConnection(url);

        for(int i = 0; conn.getResponseCode() / 100 == 3 && i < 5; ++i) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
        }

        // getInputStream throws an IOException for error responses, and it propagates to the
        // caller.
        InputStream imageStream = new BufferedInputStream(conn.getInputStream(), 32768);
        return imageStream;
    }

    protected static HttpURLConnection createConnection(String url) throws IOException {
        // Uri.encode escapes every character outside the allowed set, so a full URL keeps its
        // separators and existing %XX escapes while spaces and non-ASCII characters get
        // percent-encoded; for example, "a b" becomes "a%20b".
        String encodedUrl = Uri.encode(url, "@#&=*+-_.,:!?()/~\'%");
        HttpURLConnection conn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(encodedUrl).openConnection());
        // 5 s to connect and 20 s per read.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /**
     * Reads the whole stream as text in 1024-char chunks using the default charset, and closes the
     * reader even on failure.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();

        try {
            char[] buffer = new char[1024];

            int i;
            while((i = reader.read(buffer)) != -1) {
                out.append(buffer, 0, i);
            }
        } finally {
            reader.close();
        }

        return out.toString();
    }

    /**
     * GETs url with a Bearer token and parses the body as JSON. On any failure the listener, if
     * one is given, hears 400, 401 and server-error codes with their message, and the caller gets
     * handleJsonException's error object instead of null.
     */
    public static JSONObject get_clouddrive(String url, String api_key, CloudDriveErrorListener errorListener) {
        HttpURLConnection conn = null;
        String inputLine;

        JSONObject result;
        try {
            conn = createConnection(url);
            conn.setRequestProperty("Authorization", "Bearer " + api_key);
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream in = conn.getInputStream();
            inputLine = fromStream(in);
            result = new JSONObject(inputLine);
            // The finally block still disconnects after this return.
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            if(errorListener != null) {
                try {
                    int responseCode = conn.getResponseCode();
                    // responseCode % 500 < 100 matches the 5xx range, e.g. 503 % 500 = 3; a 404
                    // gives 404 % 500 = 404, so it is not passed to the listener.
                    if(responseCode == 401 || responseCode == 400 || responseCode % 500 < 100) {
                        ScreenLog.e("get_clouddrive", "error_code = " + responseCode);
                        errorListener.onError(responseCode, conn.getResponseMessage());
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            result = handleJsonException();
        } finally {
            if(conn != null) {
                conn.disconnect();
            }

        }

        return result;
    }

    /**
     * Falls back to "0.1.0" if the package lookup throws; whichever value results is cached, so a
     * failed lookup is not retried.
     */
    public static String getVersionName() {
        if(cachedVersionName == null) {
            cachedVersionName = "0.1.0";
            try {
                PackageInfo pInfo = PurpleRainApp.getLastInstance().getPackageManager().getPackageInfo(PurpleRainApp.getLastInstance().getPackageName(), 16384);
                cachedVersionName = pInfo.versionName;
            }catch(Exception e){

            }
        }
        return cachedVersionName;
    }

    /**
     * Builds the error object returned by failed requests: result false, a flag naming the kind of
     * failure, and the same localized text under both message and reason.
     */
    public static JSONObject handleJsonException() {
        JSONObject result = new JSONObject();

        try {
            JSONObject errorJson;
            // Network availability is checked at failure time, which decides between the
            // network-error and server-error flags.
            if(!LegacyUtils.isNetworkAvailable(PurpleRainApp.getLastInstance())) {
                errorJson = new JSONObject();
                errorJson.put(KEY_RESULT, false);
                errorJson.put(KEY_NETWORK_ERROR, true);
                String message = ResourceUtils.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                errorJson.put(KEY_MESSAGE, message);
                errorJson.put(KEY_REASON, message);
            } else {
                errorJson = new JSONObject();
                errorJson.put(KEY_RESULT, false);
                errorJson.put(KEY_FRSERVER_ERROR, true);
                String message = ResourceUtils.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR);
                errorJson.put(KEY_MESSAGE, message);
                errorJson.put(KEY_REASON, message);
            }
            result = errorJson;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uploads a local photo as multipart form data and returns the server's JSON, or the error
     * JSON when the response is empty or anything throws; exceptions are also sent to Firebase
     * together with the install ID.
     */
    public static JSONObject localUploadWithHttpUrlConnection(UploadType uploadType, String fileName, String identifier, String cartId, String hash, long lastModified, File file, ProgressListener listener, Source source) {
        try {
            MultipartUploader uploader;
            // Holiday-card uploads use HolidayCardUrls and all others use ServerUrls; within each,
            // a non-empty developer upload link selects the urlMethodForNewUpload variant.
            if(uploadType == UploadType.TYPE_HOLIDAYCARD) {
                if(TextUtils.isEmpty(DeveloperPreferences.getLocalPhotoUploadLink())) {
                    uploader = new MultipartUploader(HolidayCardUrls.urlMethod(ServerApi.getMethodNameQueryMap(HolidayCardUrls.urlUploadLocal())), listener);
                } else {
                    uploader = new MultipartUploader(HolidayCardUrls.urlMethodForNewUpload(ServerApi.getMethodNameQueryMap(HolidayCardUrls.urlUploadLocal())), listener);
                }
            } else if(TextUtils.isEmpty(DeveloperPreferences.getLocalPhotoUploadLink())) {
                uploader = new MultipartUploader(ServerUrls.urlMethod(ServerApi.getMethodNameQueryMap(ServerUrls.urlLocalUpload())), listener);
            } else {
                uploader = new MultipartUploader(ServerUrls.urlMethodForNewUpload(ServerApi.getMethodNameQueryMap(ServerUrls.urlLocalUpload())), listener);
            }

            uploader.appendFormField("fileName", fileName);
            uploader.appendFormField("CartID", cartId);
            // fileSize is the file's current length in bytes.
            uploader.appendFormField("fileSize", String.valueOf(file.length()));
            uploader.appendFormField("hash", hash);
            uploader.appendFormField("hashType", "md5_4096");
            uploader.appendFormField("UniformTypeIdentifier", identifier);
            uploader.appendFormField("UploadBy", "httpurlconnection");
            if(source == Source.GoogleDrive) {
                uploader.appendFormField("is_googledrive", "true");
            }

            try {
                // photoCreateTime is lastModified (epoch millis) formatted in UTC with a numeric
                // offset, e.g. 0 becomes 1970-01-01 00:00:00+0000; if formatting fails, only this
                // field is left out.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String createTime = dateFormat.format(new Date(lastModified));
                uploader.appendFormField("photoCreateTime", createTime);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The session key is attached only when one exists, so an upload without a session
            // sends no such field.
            if(!TextUtils.isEmpty(Account.getSessionKey())) {
                uploader.appendFormField(ServerUrls.sessionKeyParam, Account.getSessionKey());
            }

            // The file part is appended after all text fields; the text that readResponse returns
            // is then parsed as JSON.
            uploader.appendFileField("Filedata", file);
            String jsonResponse = uploader.readResponse();
            if(!TextUtils.isEmpty(jsonResponse)) {
                JSONObject json = new JSONObject(jsonResponse);
                return json;
            } else {
                return handleJsonException();
            }
        } catch (Exception e) {
            TrackerHelper.sendExceptionToFirebase(ServerUrls.getInstallID() + ":\t(" + e.toString() + ")", false);
            return handleJsonException();
        }
    }
}
