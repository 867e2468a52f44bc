/*
 * Declares Retrofit calls whose full URL is passed per call: a streamed file download returned as
 * a raw body, and a JSON fetch.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiStores {
  @Streaming
  @GET()
  Observable<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);

  @GET()
  Observable<JSONObject> getJSONFromUrl(@Url String url);
}
