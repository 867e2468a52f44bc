/*
 * Each nested class only holds static methods, and the empty subclasses just inherit them. So
 * JsonHelper.optBoolean, UrlParser.urlGetParameters and UrlUtils.Query.urlGetParameters run the
 * same code as their parents. NetworkInfo is the one part that works out a result itself.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * JSON, URL and network helpers grouped under the names their callers use; DeviceUtils and
 * GsonProvider do the work.
 */
public class GsonModule {

    public static class GsonHolder {
        public static Gson getGsonInstance() {
            // Returns the very object GsonProvider holds; no new Gson is built per call.
            return GsonProvider.getGsonInstance();
        }
    }

    public static class JsonUtils {
        public static boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
            return DeviceUtils.optBoolean(json, name, defaultValue);
        }
    }

    public static class JsonHelper extends JsonUtils {
    }

    public static class UrlHelper {
        public static HashMap<String, String> urlGetParameters(String url) {
            return DeviceUtils.urlGetParameters(url);
        }
    }

    public static class UrlParser extends UrlHelper {
    }

    public static class UrlUtils extends UrlHelper {
        public static class Query extends UrlHelper {
        }
    }

    public static class NetworkInfo {
        /**
         * "WIFI", "MOBILE", another network type name, or "NONE" when offline.
         */
        public static String connectionType(Context context) {
            // A null context and a missing connectivity service both leave cm null, which falls
            // through to "NONE" rather than throwing.
            ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            // Upper-cases whatever type name the platform reports, e.g. a name "mobile" would come
            // back as "MOBILE".
            return info.getTypeName().toUpperCase();
        }
    }
}
