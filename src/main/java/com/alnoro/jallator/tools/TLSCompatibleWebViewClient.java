/*
 * Below API 21, WebView https requests to the app's own servers are fetched with a shared OkHttp
 * client and handed back as WebResourceResponse objects; other requests, and any failed fetch, go
 * to WebView's default handling.
 */
package com.alnoro.jallator.tools;

import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager.ApiType;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Android 5.0以下时, 本应用服务器的https页面改由OkHttp请求后交给WebView */
public class TLSCompatibleWebViewClient extends WebViewClient {
  private final OkHttpClient httpClient = RetrofitManager.getOkHttpClient(ApiType.OldAPI_Normal);

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

    if (shouldBypassInterception(url)) {
      return super.shouldInterceptRequest(view, url);
    }
    return fetchResponse(view, url);
  }

  /**
   * Returns false, meaning intercept, only when the API level is below 21, the URL starts with
   * https:, and it either starts with ServerUrls.urlServer(true) or contains one of the listed
   * host substrings.
   */
  private static boolean shouldBypassInterception(String url) {
    return Build.VERSION.SDK_INT >= 21 || !url.startsWith("https:") ||
        url.startsWith("https") &&
            // 只拦截本应用服务器的https请求
            (!url.startsWith(ServerUrls.urlServer(true)) &&
                (!url.contains("northwind") && !url.contains("fabrikamapp") &&
                    !url.contains("contoso") && !url.contains("Fabrikam")));
  }

  @SuppressWarnings("deprecation")
  private WebResourceResponse fetchResponse(WebView view, String url) {
    Request request = new Request.Builder().url(url).build();
    try {
      Response response = FirebasePerfOkHttpClient.execute(httpClient.newCall(request)); // 执行网络请求
      // A non-2xx response is closed and the request is left to WebView, which then fetches the
      // URL itself.
      if (!response.isSuccessful()) {
        response.close();
        return super.shouldInterceptRequest(view, url);
      }
      MediaType contentType = response.body().contentType();
      // For a Content-Type of text/css; charset=ISO-8859-1 this gives text/css and ISO-8859-1;
      // with no Content-Type, text/html and utf-8.
      String mimeType = contentType != null ? contentType.type() + "/" + contentType.subtype() : "text/html";
      String encoding = contentType != null && contentType.charset() != null ? contentType.charset().name() : "utf-8";
      // The response stays open on success because WebView reads the body stream after this method
      // returns.
      return new WebResourceResponse(mimeType, // mime type from the response
          encoding, // response encoding, utf-8 if not given
          response.body().byteStream());
    } catch (Exception e) {
      e.printStackTrace();
    }

    return super.shouldInterceptRequest(view, url);
  }
}
