package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.net.Uri;

import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.wrenda.commonlibrary.data.AppContext;

import java.util.HashMap;

/**
 * URLs and method names of the holiday card backend: the same /api/?_method=... convention as the
 * app's own backend, on the holiday card host (AppContext.getHolidayCardServerUrl()).
 */
public class HolidayCardUrls {

    public static String serverName() {
        String host = Uri.parse(AppContext.getHolidayCardServerUrl()).getHost();
        return host == null ? "" : host;
    }

    public static String urlMethod(HashMap<String, String> pParams) {
        StringBuilder url = new StringBuilder(AppContext.getHolidayCardServerUrl() + "/api/");
        for (String key : pParams.keySet()) {
            url.append(url.indexOf("?") < 0 ? "?" : "&").append(key).append("=").append(pParams.get(key));
        }
        return url.toString();
    }

    /**
     * The developer upload link replaces the host, as for the app's own uploads.
     */
    public static String urlMethodForNewUpload(HashMap<String, String> pParams) {
        return ServerUrls.urlMethodForNewUpload(pParams);
    }

    public static String urlUploadLocal() {
        return "prints.upload.local";
    }

    public static String urlUploadRemote() {
        return "prints.upload.remote";
    }

    public static String urlCreateCart() {
        return "prints.create_cart";
    }

    public static String urlGetPrice() {
        return "prints.get_price";
    }

    public static String urlCheckout() {
        return "products.checkout";
    }

    public static String urlTextRendering() {
        return "prints.text_rendering";
    }
}
