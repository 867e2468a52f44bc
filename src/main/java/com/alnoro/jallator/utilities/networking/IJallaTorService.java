/*
 * Declares the Retrofit HTTP calls the networking code makes: GETs to absolute URLs, form-encoded
 * POSTs to /api/ or to a given URL, and multipart uploads to /api/. Every POST takes a query map
 * for URL parameters alongside its body. Each method returns a Call that its caller runs
 * synchronously or queues.
 */
package com.alnoro.jallator.utilities.networking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IJallaTorService {
    @GET
    Call<JSONObject> getContentFromUrl(@Url String url);
    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest(
            @QueryMap HashMap<String, String> mParams,
            @FieldMap HashMap<String, String> mFields);
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestCustomType(
            @QueryMap HashMap<String, String> mParams,
            @FieldMap HashMap<String, Object> mFields);
    @FormUrlEncoded
    @POST
    Call<JSONObject> postRequestSync(
            @Url String url,
            @QueryMap HashMap<String, String> mParams,
            @FieldMap HashMap<String, String> mFields);

    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequestSync(
            @QueryMap HashMap<String, String> mParams,
            @FieldMap HashMap<String, String> mFields);

    /**
     * Each element of optionIDs becomes its own optionIDs[] form field next to the fields from the
     * map.
     */
    @FormUrlEncoded
    @POST("/api/")
    Call<JSONObject> postRequest_withOptionIDs(
            @QueryMap HashMap<String, String> mParams,
            @FieldMap HashMap<String, String> mFields,
            @Field("optionIDs[]") ArrayList<String> optionIDs);
    /**
     * The map adds one named part per entry, and the list adds prebuilt parts such as files with
     * their own headers.
     */
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestUpload(
            @QueryMap HashMap<String, String> mParams,
            @PartMap HashMap<String, RequestBody> photoBody,
            @Part List<MultipartBody.Part> photoBody_list);
    @Multipart
    @POST("/api/")
    Call<JSONObject> postRequestTypedFileUpload(
            @QueryMap HashMap<String, String> mParams,
            @PartMap HashMap<String, RequestBody> photoBody,
            @Part MultipartBody.Part file);
}
