/*
 * Builds the intent that sends a request out to a browser and turns the returning URI into a
 * Result, passing the request a tracking constant at each step.
 */
package com.paypal.android.sdk.onetouch.core.f;

import android.content.Intent;
import android.net.Uri;

import com.paypal.android.sdk.onetouch.core.Request;
import com.paypal.android.sdk.onetouch.core.Result;
import com.paypal.android.sdk.onetouch.core.b.e;
import com.paypal.android.sdk.onetouch.core.b.g;
import com.paypal.android.sdk.onetouch.core.b.h;

import java.util.List;

public class b_2 {
    public static Intent getBrowserSwitchIntent(com.paypal.android.sdk.onetouch.core.a.a_2 contextProvider, e config, Request request) {
        g endpoint = config.b();
        String url = request.a();
        h browserTarget = request.a(endpoint);
        // Use the first target that can handle the request
        for (String target : (List<String>) browserTarget.d()) {
            if (h.isValidBrowserTarget(contextProvider.a(), url, target)) {
                request.a(contextProvider.a(), com.paypal.android.sdk.onetouch.core.d.c.SwitchToBrowser, browserTarget.g());
                return h.getBrowserIntent(contextProvider.a(), url, target);
            }
        }
        return null;
    }

    public static Result parseBrowserSwitchResponse(com.paypal.android.sdk.onetouch.core.a.a_2 contextProvider, Request request, Uri uri) {
        Result result = request.a(uri);
        // Track the outcome of the browser switch
        switch (result.a()) {
            case Error:
                request.a(contextProvider.a(), com.paypal.android.sdk.onetouch.core.d.c.Error, null);
                break;
            case Cancel:
                request.a(contextProvider.a(), com.paypal.android.sdk.onetouch.core.d.c.Cancel, null);
                break;
            case Success:
                request.a(contextProvider.a(), com.paypal.android.sdk.onetouch.core.d.c.Return, null);
                break;
            default:
                break;
        }
        return result;
    }
}
