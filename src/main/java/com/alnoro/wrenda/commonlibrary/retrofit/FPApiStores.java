/*
 * Declares the app's backend endpoints as a Retrofit interface, mostly form-encoded POSTs under
 * /api/ whose replies RetrofitManager's converter parses into JSONObject. When obtained through
 * RetrofitManager.getService(Class), it runs on the NewAPI client, whose interceptor rebuilds each
 * URL from the path, adds device and locale query parameters, appends a session key to form bodies
 * and signs the request. Observable methods are for Rx subscription, usually through
 * RetrofitManager.request; Call methods are run by the caller.
 */
package com.alnoro.wrenda.commonlibrary.retrofit;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface FPApiStores {
  // ===================
  // Generic api
  // ===================
  @FormUrlEncoded
  @POST("/api/site.app_upgrade")
  Observable<JSONObject> getAppUpdateInfo(@Field("latest_version") String latest_version);

  @POST("/api/service.get_branch_url")
  Observable<JSONObject> getBranchUrl();

  @FormUrlEncoded
  @POST("/api/site.restore_device_id")
  Observable<JSONObject> restoreDeviceId(@Field("new_id") String new_id, @Field("old_id") String old_id);

  @FormUrlEncoded
  @POST("/api/site.track_events")
  Observable<JSONObject> trackEvent(@Field("event") String event);

  // Track event list
  @FormUrlEncoded
  @POST("/api/site.track_events")
  Observable<JSONObject> trackEvents(@FieldMap HashMap<String, Object> params);

  @FormUrlEncoded
  @POST("/api/service.check_bad_words")
  Observable<JSONObject> checkBadWords(@Field("sentences") JSONObject sentences, @Field("full_match") int full_match);

  @FormUrlEncoded
  @POST("/api/app.launch")
  Observable<JSONObject> getMultiData(@Field("client_params") String client_params,
                                     @Field("experiment_names") String experiment_names,
                                     @Field("multiple_data") String multiple_data);

  @POST("/api/padesign.get_price_table")
  Observable<JSONObject> getHCPriceTable();

  @FormUrlEncoded
  @POST("/api/customer.get_invoice")
  Observable<JSONObject> getInvoice(@Field("order_id") String orderId, @Field("type") String type);

  @FormUrlEncoded
  @POST("/api/prints.mydeals_tracking")
  Observable<JSONObject> trackingMyDealsListChoice(
          @Field("upsell_type") String upsell_type,
          @Field("photobook_pcu_type") String photobook_pcu_type,
          @Field("source") String source,
          @Field("orig_order") String orig_order);

  @FormUrlEncoded
  @POST("/api/site.get_products")
  Observable<JSONObject> getProducts(@Field("client_params") String client_params);

  /**
   * Returns a Call rather than an Observable, so the caller chooses execute or enqueue, and the
   * null-country check in RetrofitManager.request does not apply.
   */
  @FormUrlEncoded
  @POST("/api/customer.smartystreets_address_auto_complete")
  Call<JSONObject> smartStreetAddressAutoComplete(
          @Field("address1") String address1,
          @Field("city") String city,
          @Field("state") String state);

  @FormUrlEncoded
  @POST("/api/albums.list")
  Call<JSONObject> getAlbumList(
          @Field("from") String startFrom,
          @Field("limit") String limitQty);

  @FormUrlEncoded
  @POST("/api/albums.album")
  Call<JSONObject> getAlbumInfo(
          @Field("album_id") String albumId,
          @Field("include_album") String includeAlbum,
          @Field("from") String from,
          @Field("limit") String limitQty);

  @FormUrlEncoded
  @POST("/api/prints.upload.remote")
  Call<JSONObject> remoteUpload(@FieldMap HashMap<String, String> params);

  @FormUrlEncoded
  @POST
  Call<JSONObject> remoteUpload(@Url String url, @FieldMap HashMap<String, String> params);

  @GET
  Call<JSONObject> getContentFromUrl(@Url String url);

  //Slazzer API
  @FormUrlEncoded
  @POST("/api/slazzer.remove_image_background")
  Call<JSONObject> getSlazzerImageUrl(@FieldMap HashMap<String, String> params);

  /**
   * A multipart body is not a FormBody, so the interceptor appends no _sessionKey to this upload.
   */
  @Multipart
  @POST("/api/slazzer.remove_image_background_with_binary")
  Call<JSONObject> uploadLocalPhotoForSlazzer(@Part MultipartBody.Part file);

  @FormUrlEncoded
  @POST("/api/site.deeplink_tracking")
  Observable<JSONObject> trackMugs(@Field("type") String type);

  /**
   * This path has no leading slash, so Retrofit resolves it against the base URL's path instead of
   * the host root.
   */
  @FormUrlEncoded
  @POST("api/padesign.get_templates_v2")
  Call<JSONObject> urlHCTemplate(@FieldMap Map<String, String> fields);

  /**
   * Uses the same endpoint as getHCPriceTable, but sends form fields from the map, which also lets
   * the interceptor add the session key.
   */
  @FormUrlEncoded
  @POST("/api/padesign.get_price_table")
  Observable<JSONObject> getStampPriceTable(@FieldMap HashMap<String, String> params);


  @FormUrlEncoded
  @POST("/api/service.get_google_access_token")
  Observable<JSONObject> getGoogleAccessToken(
          @Field("redirect_uri") String redirect_uri,
          @Field("grant_type") String grant_type,
          @Field("code") String code);

  @FormUrlEncoded
  @POST("/api/customer.update_gift_pcu_choice")
  Observable<JSONObject> updateGiftPCUChoice(
          @Field("choice_type") String choice_type);


  /**
   * The Java parameter pcu_type is sent under the form key pca_type; keys come from the
   * annotations, not from parameter names.
   */
  @FormUrlEncoded
  @POST("/api/sapi.update_sincerely_pca_choice")
  Observable<JSONObject> trackingPCUChoice(
          @Field("pca_type") String pcu_type,
          @Field("login_hash") String login_hash,
          @Field("choice_type") String choice_type);

  @FormUrlEncoded
  @POST("/api/customer.holidaycard_view_tracking")
  Observable<JSONObject> trackingHolidayCardView(
          @Field("holiday_id") String holiday_id,
          @Field("source") String source);

  @FormUrlEncoded
  @POST("/api/customer.update_pcu_choice")
  Observable<JSONObject> trackingHolidayCardChoice(@FieldMap HashMap<String, String> map);

  @FormUrlEncoded
  @POST("/api/customer.update_pca_choice_event")
  Observable<JSONObject> trackingFPAPCUChoice(
          @Field("pca_type") String pca_type,
          @Field("event_type") String event_type);

  /**
   * Both overloads hit one endpoint: one sends fixed pca_type and event_type fields, the other
   * sends any map, with each value sent as its toString text.
   */
  @FormUrlEncoded
  @POST("/api/customer.update_pca_choice_event")
  Observable<JSONObject> trackingFPAPCUChoice(@FieldMap HashMap<String, Object> map);

  @FormUrlEncoded
  @POST("/api/site.get_mydeals_drawer")
  Observable<JSONObject> getMyDealsList(@Field("upsellType") String upsellType);
}
