/*
 * Declares the address module's server calls as Retrofit form posts, where each @Field argument
 * becomes one form field under the name in its annotation. The list, delete, referral, update and
 * validation calls return RxJava Observables of the JSON answer. Autocomplete and the postcode
 * lookup return a Retrofit Call, which the caller executes or enqueues itself.
 */
package com.jallator.shippingaddress;

import io.reactivex.Observable;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Backend calls of the shipping address module. RetrofitManager.getService serves it through the
 * NewAPI client, which turns the path into the "_method" parameter.
 */
public interface AddressApiStore {

    @FormUrlEncoded
    @POST("/api/customer.get_all_addresses")
    Observable<JSONObject> getAddressList(@Field("country") String country);

    @FormUrlEncoded
    @POST("/api/customer.delete_address")
    Observable<JSONObject> delAddress(@Field("id") String id);

    @FormUrlEncoded
    @POST("/api/customer.set_referred_from")
    Observable<JSONObject> setReferredFrom(@Field("referred_from_id") String referredFromId,
                                           @Field("other") String other);

    /**
     * Field names are sent exactly as annotated, mixing snake_case and camelCase. The two int
     * fields are always sent, while Retrofit leaves out any String field passed as null.
     */
    @FormUrlEncoded
    @POST("/api/customer.update_address")
    Observable<JSONObject> updateAddress(@Field("id") String id,
                                         @Field("first_name") String firstName,
                                         @Field("last_name") String lastName,
                                         @Field("inmate") String inmate,
                                         @Field("addr1") String address1,
                                         @Field("addr2") String address2,
                                         @Field("addr3") String address3,
                                         @Field("via") String via,
                                         @Field("city") String city,
                                         @Field("county") String county,
                                         @Field("state") String state,
                                         @Field("country") String country,
                                         @Field("zip") String zipCode,
                                         @Field("phone") String phone,
                                         @Field("numero_civico") String numeroCivico,
                                         @Field("referredFromId") int referredFromId,
                                         @Field("referredFromOtherText") String referredOtherText,
                                         @Field("finish_correctional_facility") int finishCorrectionalFacility);

    @FormUrlEncoded
    @POST("/api/customer.smartystreets_addr_validate")
    Observable<JSONObject> smartStreetAddressValidate(@Field("address1") String address1,
                                                      @Field("address2") String address2,
                                                      @Field("city") String city,
                                                      @Field("state") String state,
                                                      @Field("zipcode") String zipCode,
                                                      @Field("match") String match,
                                                      @Field("inmate") String inmate,
                                                      @Field("candidates") String candidates);

    /**
     * Returns a Call rather than an Observable, so nothing is sent until the caller runs execute
     * or enqueue, and the request can be cancelled.
     */
    @FormUrlEncoded
    @POST("/api/customer.smartystreets_address_auto_complete")
    Call<JSONObject> smartStreetAddressAutoComplete(@Field("address1") String address1,
                                                    @Field("city") String city,
                                                    @Field("state") String state);

    /**
     * Only the postcode is sent; the JSON answer is returned unparsed to the caller.
     */
    @FormUrlEncoded
    @POST("/api/customer.crafty_clicks_lookup")
    Call<JSONObject> getCraftyClicks(@Field("postcode") String postcode);
}
