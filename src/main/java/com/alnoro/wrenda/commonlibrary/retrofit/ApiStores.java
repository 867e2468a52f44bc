package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.l;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiStores {
  @Streaming
  @GET()
  l<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);

  @GET()
  l<JSONObject> getJSONFromUrl(@Url String url);
}
