/*
 * Builds, caches and runs Retrofit clients for the app's servers. getService picks an ApiType, and
 * getRetrofit returns the cached Retrofit for it, clearing the whole cache whenever AppContext's
 * country differs from the one the cache was built for. getOkHttpClient adds an interceptor that
 * rewrites, enriches and signs requests according to the type. Signing reads four query parameters
 * and a key fetched lazily into the singleton. Response bodies not requested raw are parsed into
 * JSONObject, or null.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import android.text.TextUtils;

import okio.Buffer;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.SignatureUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitManager {
  /**
   * Holds one Retrofit per ApiType, valid only for cachedCountry; it is read and written only
   * inside the synchronized getRetrofit.
   */
  private static final HashMap<ApiType, Retrofit> retrofitCache = new HashMap<>();

  /**
   * getSign fills this from AppContext when it is empty and retries on each later call until it is
   * non-empty.
   */
  private String signKey;
  private static volatile RetrofitManager instance = null;
  private static Country cachedCountry = null;
  /**
   * A single 5 MiB (5 * 1024 * 1024 = 5,242,880 bytes) disk cache, created once and kept across
   * cache clears, so rebuilt URL clients reuse the same Cache object.
   */
  private static Cache urlCache = null;

  /**
   * Chooses the base URL and the interceptor path. NewAPI and DebugMenuBranchList get a rebuilt
   * URL and signing, the two OldAPI types are signed with their URL unchanged, and URL requests
   * pass through with the disk cache.
   */
  public enum ApiType {
    URL,
    NewAPI,
    OldAPI_Normal,   //Old APIs which use signature in HTTP HEADER
    OldAPI_HolidayCard,   //Old APIs for holiday card
    DebugMenuBranchList,   //debug menu purpose
  }

  static {
    if (instance == null) {
      instance = new RetrofitManager();
    }
  }

  /**
   * ApiStores goes to the URL client; every other interface goes to NewAPI.
   */
  public static <T> T getService(Class<T> clz) {
    if (clz == ApiStores.class) {
      return getRetrofit(ApiType.URL).create(clz);
    } else {
      return getRetrofit(ApiType.NewAPI).create(clz);
    }
  }

  public static <T> T getService(ApiType apiType, Class<T> clz) {
    return getRetrofit(apiType).create(clz);
  }

  private static synchronized Retrofit getRetrofit(ApiType apiType) {
    if (instance == null) {
      instance = new RetrofitManager();
    }

    // We need to create difference retrofit client per country
    if (cachedCountry != AppContext.getCountry()) {
      retrofitCache.clear();
    }

    // A null country is recorded too. Clients built while it is null are dropped when a country is
    // later set, because any change of the recorded country clears the cache.
    cachedCountry = AppContext.getCountry();
    if (retrofitCache.get(apiType) == null) {
      OkHttpClient okHttpClient = getOkHttpClient(apiType);
      // The holiday card and debug branch types use their own server URLs; NewAPI, URL and
      // OldAPI_Normal use the main server URL.
      String theBaseUrl = apiType == ApiType.OldAPI_HolidayCard ? AppContext.getHolidayCardServerUrl() :
              (apiType == ApiType.DebugMenuBranchList ?
                      AppContext.getDebugMenuBranchUrl() :
                      AppContext.getServerUrl());
      Retrofit retrofit = new Retrofit.Builder()
              .baseUrl(theBaseUrl)
              .addConverterFactory(JsonConverterFactory.create())
              .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
              .client(okHttpClient)
              .build();
      retrofitCache.put(apiType, retrofit);
    }

    return retrofitCache.get(apiType);
  }

  /**
   * With no country set, the callback gets onFailure and then onFinish, and nothing is subscribed
   * or sent. Otherwise the call runs on an io thread and its results reach the callback on the
   * Android main thread.
   */
  public static void request(Observable observable, ApiCallback callback) {
    if (AppContext.getCountry() == null) {
      callback.onFailure("app country is null, please try again later");
      callback.onFinish();
      return;
    }
    observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback);
  }

  /**
   * Builds a new client on each call. Application interceptors run in the order added, so
   * AppContextInterceptor sees the request after it has been rewritten.
   */
  public static OkHttpClient getOkHttpClient(ApiType apiType) {
    final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
    Interceptor headerInterceptor = new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        HttpUrl originalUrl = original.url();

        Request.Builder requestBuilder = original.newBuilder();
        Request request;
        if (apiType == ApiType.NewAPI || apiType == ApiType.DebugMenuBranchList) {
          // Drops the first five characters of the path, the /api/ prefix: /api/site.app_upgrade
          // gives site.app_upgrade.
          String methodName = originalUrl.url().getPath().substring(5);
          final String currentScreenName = AppContext.getThisActivityName();

          String dynamicUrl = originalUrl.url().getProtocol() + "://" + originalUrl.url().getHost() + ":" + originalUrl.port();
          // The URL is rebuilt as scheme, host, port and "/api/", so the original query
          // parameters are not carried over.
          HttpUrl.Builder builder = HttpUrl.parse(dynamicUrl + "/api/").newBuilder();
          if (AppContext.getCountry() != null) {
            String localeCode = AppContext.getCountry().getCode();
            // %S upper-cases the region. COUNTRY_UK with Locale.UK gives en-GB, and COUNTRY_US
            // switched to the Spanish locale gives es-US.
            builder = builder.addQueryParameter(
                    "_language",
                    String.format(
                            "%s-%S",
                            AppContext.getCountry().getCurrentLocale().getLanguage(),
                            localeCode));
          }
          // _screen falls back to the text null when no activity name is known; _timestamp is in
          // epoch milliseconds and feeds the signature.
          builder = builder.addQueryParameter("_method", methodName)
                  .addQueryParameter("_app", AppContext.getClientId())
                  .addQueryParameter("_device", AppContext.getInstallId())
                  .addQueryParameter("_full_version", AppContext.getAppFullVersion())
                  .addQueryParameter("_screen", currentScreenName == null ? "null" : currentScreenName)
                  .addQueryParameter("_timestamp", String.valueOf(System.currentTimeMillis()));

          RequestBody originalRequestBody = original.body();
          // A form body is changed only when a session key exists. The encoded pair is appended,
          // so latest_version=5 becomes latest_version=5&_sessionKey=abc, and an empty body gets
          // the pair alone.
          if (originalRequestBody instanceof FormBody) {
            if (!TextUtils.isEmpty(AppContext.getSessionKey())) {
              FormBody.Builder formbuilder = new FormBody.Builder();
              formbuilder.add("_sessionKey", AppContext.getSessionKey());
              FormBody newFormBody = formbuilder.build();

              String existingBodyString = readBody(originalRequestBody);
              String newBodyString = existingBodyString
                      + (existingBodyString.length() > 0 ? "&" : "")
                      + readBody(newFormBody);
              requestBuilder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"),
                      newBodyString));
            }
          }

          HttpUrl newUrl = builder.build();
          // The signature is computed after _full_version, _device, _screen and _timestamp are
          // added, because it covers them.
          request = buildSignedRequest(newUrl, requestBuilder);
        } else if (apiType == ApiType.OldAPI_Normal || apiType == ApiType.OldAPI_HolidayCard) {
          // Old APIs keep their URL, so only those of the four signed parameters that the caller
          // already put in the query are signed.
          request = buildSignedRequest(originalUrl, requestBuilder);
        } else {
          if (apiType == ApiType.URL) {
            original.newBuilder()
                    .header("Cache-Control", "public, only-if-cached, max-stale=60")
                    .build();
          }

          request = original;

        }

        ScreenLog.info("apiRequest", request.url().toString());

        return chain.proceed(request);
      }

      // User-Agent is always added, while _sign is added only when a signature exists; addHeader
      // appends rather than replacing.
      private Request buildSignedRequest(HttpUrl originalUrl, Request.Builder requestBuilder) {
        String sign = getSign(originalUrl);
        if (!TextUtils.isEmpty(sign)) {
          return requestBuilder
                  .addHeader("User-Agent", AppContext.getUserAgent())
                  .addHeader("_sign", sign)
                  .url(originalUrl).build();
        } else {
          return requestBuilder.addHeader("User-Agent", AppContext.getUserAgent()).url(originalUrl).build();
        }
      }
    };

    if (apiType == ApiType.URL) {
      if (urlCache == null) {
        urlCache = new Cache(new File(StorageUtils.getExternalAppCachePath()), 5 * 1024 * 1024);
      }
      clientBuilder.cache(urlCache);
    }
    clientBuilder.addInterceptor(headerInterceptor);
    clientBuilder.addInterceptor(new com.network.interceptor.AppContextInterceptor(AppContext.getApplication()))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS);

    return clientBuilder.build();
  }

  /**
   * ****************
   * Other helper methods
   * *****************
   */
  private static String readBody(final RequestBody request) {
    // Writes the body into a buffer and decodes it as UTF-8, which for a FormBody is the already
    // URL-encoded text; a null body gives "".
    try {
      final Buffer buffer = new Buffer();
      if (request != null) {
        request.writeTo(buffer);
      } else {
        return "";
      }
      return buffer.readUtf8();
    } catch (final IOException e) {
      return "did not work";
    }
  }

  /**
   * Takes the first value of each parameter and leaves absent ones out, so a URL without _screen
   * signs three entries; _method, _app and _language are never signed.
   */
  public static String getSign(HttpUrl originalUrl) {
    List<String> fullVersionList = originalUrl.queryParameterValues("_full_version");
    List<String> deviceList = originalUrl.queryParameterValues("_device");
    List<String> screenList = originalUrl.queryParameterValues("_screen");
    List<String> timestampList = originalUrl.queryParameterValues("_timestamp");

    HashMap<String, String> map = new HashMap<>();
    if (fullVersionList.size() > 0) {
      map.put("_full_version", fullVersionList.get(0));
    }
    if (deviceList.size() > 0) {
      map.put("_device", deviceList.get(0));
    }
    if (screenList.size() > 0) {
      map.put("_screen", screenList.get(0));
    }
    if (timestampList.size() > 0) {
      map.put("_timestamp", timestampList.get(0));
    }

    return getSign(map);
  }

  /**
   * Returns null when no key is available, and buildSignedRequest then sends the request without a
   * _sign header.
   */
  public static String getSign(HashMap<String, String> map) {
    if (TextUtils.isEmpty(instance.signKey)) {
      instance.signKey = AppContext.getSignKey();
    }
    if (!TextUtils.isEmpty(instance.signKey)) {
      return SignatureUtils.getInstance().generateSign(map, instance.signKey);
    } else {
      return null;
    }
  }

  /**
   * Return JSONObject from Network call / Cached content
   */
  public static class JsonConverterFactory extends Converter.Factory {
    public static JsonConverterFactory create() {
      return new JsonConverterFactory();
    }

    /**
     * Retrofit consults its built-in converters first, so a ResponseBody return type such as the
     * file download stays raw.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
      return body -> {
        return parseJsonBody(body);
      };
    }

    // Parse response body as a JSONObject, or null if it is not valid JSON.
    private static Object parseJsonBody(ResponseBody body) throws IOException {
      // body.string() reads the whole body into memory; a JSON array, an empty body or an HTML
      // page is not a JSON object, so the result is null.
      try {
        return new JSONObject(body.string());
      } catch (JSONException e) {
        return null;
      }
    }
  }
}
