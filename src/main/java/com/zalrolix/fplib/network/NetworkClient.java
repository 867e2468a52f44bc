/*
 * Provides static HTTP helpers that fetch a URL and turn the reply into a file, a stream or a
 * JSONObject. Every request goes through createConnection, which encodes the URL, wraps the
 * connection for Firebase performance monitoring and sets timeouts. The plain readers then follow
 * up to five redirects before reading. get, getContainsError and ask swallow exceptions and return
 * null, while get_snapfish falls back to handleJsonException, which builds a result-false object
 * keyed by the constants at the top. The two token-based methods report auth and server status
 * codes to an optional CloudDriveErrorListener.
 */
package com.zalrolix.fplib.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.dropbox.core.util.IOUtil;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.selectphoto.CloudDriveErrorListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class NetworkClient {

    /**
     * These keys appear in the fallback JSON built by handleJsonException: result is false, and
     * message and reason carry the same text.
     */
    public static String RESULT_KEY = "result";
    public static String MESSAGE_KEY = "message";
    public static String REASON_KEY = "reason";

    /**
     * handleJsonException sets only one of these flags to true, depending on whether the device
     * has a network connection.
     */
    public static String NETWORK_ERROR_KEY = "network_error";
    public static String FRSERVER_ERROR_KEY = "frserver_error";

    // session key expired
    public static String SESSION_EXPIRED_KEY = "action.session.key.expired";

    private static final String TAG = "a";

    /**
     * Downloads uri into the file at savePath. Any failure, from the request to the write, is
     * printed and reported as false rather than thrown, and closeQuietly in finally releases both
     * streams whichever step failed.
     */
    public static boolean pull(String uri, String savePath) {
        InputStream is = null;
        FileOutputStream fos = null;
        boolean successful = false;
        try {
            is = getStreamFromNetwork(uri);
            fos = new FileOutputStream(savePath);
            IOUtil.copyStreamToStream(is, fos, null);
            fos.flush();
            fos.close();

            successful = true;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }

        return successful;
    }

    protected static InputStream getStreamFromNetwork(String uri) throws IOException {
        HttpURLConnection conn = createConnection(uri);

        int redirectCount = 0;
        // Integer division takes the status class, so 301 or 302 gives 3. At most five Location
        // hops are followed, after which the last connection is read whatever its code.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
            redirectCount++;
        }

        InputStream imageStream;
        // getInputStream throws an IOException for error statuses, so callers of this method see
        // 4xx and 5xx replies as exceptions. The 32 KB buffer only sizes the read chunks.
        imageStream = new BufferedInputStream(conn.getInputStream(), 32 * 1024);

        return imageStream;
    }

    protected static HttpURLConnection createConnection(String uri) throws IOException {
        // Encode reserved characters while keeping URL delimiters intact.
        String encodedUri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%");

        HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(encodedUri).openConnection());
        // Timeouts are in milliseconds: five seconds to connect and twenty seconds between reads.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20000);
        return conn;
    }

    /**
     * Returns null when the request, the read or the JSON parse fails.
     */
    public static JSONObject get(String uri) {
        InputStream is = null;
        JSONObject retval = null;
        try {
            is = getStreamFromNetwork(uri);
            String data = fromStream(is);
            retval = new JSONObject(data);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retval;

    }

    /**
     * Unlike get, a non-200 reply still has its body parsed, so a server's JSON error document is
     * returned instead of null.
     */
    public static JSONObject getContainsError(String uri) {
        InputStream is = null;
        JSONObject retval = null;
        try {
            is = getStreamContainErrorFromNetwork(uri);
            String data = fromStream(is);
            retval = new JSONObject(data);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    protected static InputStream getStreamContainErrorFromNetwork(String uri) throws IOException {
        HttpURLConnection conn = createConnection(uri);

        int redirectCount = 0;
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            conn = createConnection(location);
            redirectCount++;
        }

        InputStream imageStream;
        // Only exactly 200 reads the normal stream; any other final code, including other 2xx
        // codes, reads the error stream.
        if (conn.getResponseCode() == 200) {
            imageStream = new BufferedInputStream(conn.getInputStream(), 32 * 1024);
        } else {
            imageStream = new BufferedInputStream(conn.getErrorStream(), 32 * 1024);
        }

        return imageStream;
    }

    /**
     * Delegates to getContainsError, which catches its own exceptions and returns null on failure,
     * so the result can be null.
     */
    public static JSONObject dejsonContaineErrorResponse(String url){
        JSONObject response = null;
        try {
            response = NetworkClient.getContainsError(url);
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
            response = NetworkClient.handleJsonException();
        }

        return response;
    }

    /**
     * Reads the whole stream into a string in 1024-char chunks using the platform default charset.
     * The reader, and with it the passed stream, is closed even when a read fails.
     */
    public static String fromStream(InputStream is) throws IOException {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        try {
            // read from the stream
            char buf[] = new char[1024];
            int read =0;

            while ((read= buffer.read(buf) )!= -1) {
                total.append(buf,0,read);
            }
        } finally {
            buffer.close();
        }

        return total.toString();
    }

    /**
     * do GET http request
     *
     * @param uri - url for get request
     * @return - JSONObject
     */
    public static JSONObject get_snapfish(String uri, String userToken, @Nullable CloudDriveErrorListener listener) {
        InputStream is = null;
        JSONObject oauthJO = null;
        HttpURLConnection conn = null;
        try {

            conn = NetworkClient.createConnection(uri);
            // The token is sent under the OAuth scheme in the Authorization header, whereas
            // download_clouddrive uses Bearer.
            conn.setRequestProperty("Authorization", "OAuth " + userToken);
            conn.setRequestMethod("GET");

            conn.connect();
            is = conn.getInputStream();
            String data = fromStream(is);

            oauthJO = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();

            // report auth and server errors to the listener
            if (listener != null && conn != null) {
                try {
                    int code = conn.getResponseCode();
                    // Reports 400, 401 and codes whose remainder mod 500 is below 100, which
                    // covers 500 to 599 (503 % 500 = 3). A 404 gives 404 % 500 = 404 and is not
                    // reported.
                    if (code == 401 || code == 400 || code % 500 < 100){
                        listener.onError(code, conn.getResponseMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }



            // The caller still gets a JSONObject on failure: the result-false object from
            // handleJsonException rather than null.
            oauthJO = NetworkClient.handleJsonException();
        } finally {
            if (conn != null){
                // The body has already been read into a string by this point, so the connection is
                // released on every path.
                conn.disconnect();
            }
        }
        return oauthJO;
    }

    /**
     * do GET http request
     *
     * @param uri - url for get request
     * @return - InputStream, or null on failure
     */
    public static InputStream download_clouddrive(String uri, String userToken, @Nullable CloudDriveErrorListener listener) {
        // On success the caller receives the live stream, must close it, and the connection stays
        // open to serve it.
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = NetworkClient.createConnection(uri);
            conn.setRequestProperty("Authorization", "Bearer " + userToken);
            conn.setRequestMethod("GET");

            conn.connect();
            is = conn.getInputStream();

        } catch (Exception e) {
            e.printStackTrace();

            // report auth and server errors to the listener
            if (listener != null && conn != null) {
                try {
                    int code = conn.getResponseCode();
                    if (code == 401 || code == 400 || code % 500 < 100){
                        ScreenLog.error("get_clouddrive", "error_code = " + code);
                        listener.onError(code, e.getMessage());
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

            is = null;
        } finally {
            // The connection is released only on failure. On success it must stay open, because
            // the returned stream reads from it.
            if (conn != null && is == null){
                conn.disconnect();
            }
        }
        return is;
    }

    public static JSONObject ask(String uri, HashMap<String, String> extraParams) {
        JSONObject retval = null;

        try {
            HttpURLConnection connection = createConnection(uri);
            connection.setRequestMethod("POST");
            StringBuilder builder = new StringBuilder();
            // Builds the form body with a leading ampersand in the map's iteration order, so {a=1,
            // b=2} becomes &a=1&b=2, possibly with the pairs swapped.
            for (String key : extraParams.keySet()) {
                builder.append("&");
                builder.append(key);
                builder.append("=");
                builder.append(extraParams.get(key));
            }

            // getBytes encodes the body with the platform default charset.
            connection.getOutputStream().write(builder.toString().getBytes());
            String data = fromStream(connection.getInputStream());

            // A null map, a network failure or a non-JSON reply all end in the catch, and the
            // method then returns null.
            retval = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return retval;
    }

    /**
     * Filled on the first getVersionName call and reused afterwards.
     */
    private static String cachedVersionName;

    public static String getVersionName() {
        if (cachedVersionName==null) {
            // Set before the lookup and kept if it throws, so a failed lookup leaves a non-null
            // value and is not retried on later calls.
            cachedVersionName = "0.1.0";
            try {
                PackageManager pm = FPLibManager.getInstance().getContext().getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(FPLibManager.getInstance().getContext().getPackageName(), 16384);
                cachedVersionName = packageInfo.versionName;
            } catch ( Exception e ) {

            }
        }
        return cachedVersionName;
    }

    public static JSONObject handleJsonException() {
        JSONObject retval = new JSONObject();
        try {
            JSONObject response = new JSONObject();
            // Tells an offline device apart from a reachable but failing server, so callers can
            // check network_error or frserver_error.
            if (!DeviceUtils.isNetworkAvailable(FPLibManager.getInstance().getContext())) {
                response.put(RESULT_KEY, false);
                response.put(NETWORK_ERROR_KEY, true);
                String message = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.networkErrorMessage);
                response.put(MESSAGE_KEY, message);
                response.put(REASON_KEY, message);
            } else {
                response.put(RESULT_KEY, false);
                response.put(NetworkClient.FRSERVER_ERROR_KEY, true);
                String message = FPLibManager.getInstance().getContext().getString(AppResources.StringKeys.serverErrorMessage);
                response.put(MESSAGE_KEY, message);
                response.put(REASON_KEY, message);
            }
            // If any put or string lookup throws, the empty object created above is returned
            // instead, so the result is never null.
            retval = response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }
}
