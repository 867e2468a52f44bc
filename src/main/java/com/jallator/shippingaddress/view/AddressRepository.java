/*
 * Process-wide singleton that fetches a user's shipping addresses from the address service, stores
 * them in the local shipping-address database, and answers reads from that database. The blocking
 * reads (count, list, default, by id) wait on a query run on the io scheduler, while the LiveData
 * read lets observers follow the stored rows. Network callbacks and database writes go into one
 * CompositeDisposable so dispose() can cancel them. loadAddressList fires a one-shot completion
 * listener through release() once the fetched list is stored or the fetch ends without storing.
 * Reads cover the current country plus a paired one: FR with LU, IE with UK, AT with DE.
 */
package com.jallator.shippingaddress.view;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.jallator.shippingaddress.AddressApiStore;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.data.CountryData;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.data.StateListStore;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.AddressOption;
import com.jallator.shippingaddress.entity.AutoCompleteAddress;
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.entity.NameValue;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.entity.State;
import com.jallator.shippingaddress.validation.ValidationResultParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.retrofit.RetrofitManager;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AddressRepository {

    /**
     * Created lazily by getInstance, so the fields below are shared by every caller.
     */
    private static AddressRepository instance;
    /**
     * Callback of the most recent loadAddressList call; a second call replaces it, so isLoading
     * and release only see the latest fetch.
     */
    private ApiCallback<JSONObject> addressListRequest;
    /**
     * Insert subscription for the rows of the latest successful fetch; release and isLoading check
     * it together with addressListRequest.
     */
    private Disposable dbDisposable;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * One-shot: release() invokes it and then clears it, so it fires at most once per
     * setCompletionListener call.
     */
    private CompletionCallback completionListener;

    private AddressRepository() {
    }

    /**
     * Double-checked lock: the outer null test skips synchronization once the instance exists, and
     * the inner test stops two threads that both passed the outer test from each creating one.
     */
    public static AddressRepository getInstance() {
        if (instance == null) {
            synchronized (AddressRepository.class) {
                if (instance == null) {
                    instance = new AddressRepository();
                }
            }
        }
        return instance;
    }


    /**
     * The email is not sent with the request, which is scoped by country code only; it is passed
     * to ShippingAddress.obtain to stamp each parsed address.
     */
    public void loadAddressList(String email) {
        addressListRequest = new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                handleResponse(data);
            }

            private void handleResponse(JSONObject data) {
                try {
                    // optJSONArray gives null for a missing key, so a missing or empty list goes
                    // straight to release() with nothing stored.
                    JSONArray sas = data.optJSONArray("addresses");
                    if (sas != null && sas.length() > 0) {
                        List<ShippingAddress> addresses = new ArrayList<>();
                        for (int i = 0; i < sas.length(); i++) {
                            JSONObject sa = sas.getJSONObject(i);
                            addresses.add(ShippingAddress.obtain(email, sa));
                        }
                        // The insert runs on the io thread, and release() runs on the main thread
                        // only after the rows are written. So a completion listener can read the
                        // new rows.
                        dbDisposable = ShippingAddressDatabase.getInstance().getShippingAddressDao()
                                .insertAddresses(addresses)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        release();
                                    }
                                });
                        // Tracked so that dispose() can cancel an insert that is still pending.
                        disposables.add(dbDisposable);
                    } else {
                        release();
                    }
                } catch (JSONException e) {
                    // A malformed entry aborts the whole batch: the insert only happens after the
                    // loop, so no address from this response is stored.
                    e.printStackTrace();
                    release();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                release();
            }

            @Override
            public void onFinish() {

            }
        };
        RetrofitManager.request(RetrofitManager.getService(AddressApiStore.class).getAddressList(RegionUtils.getCountryCode()), addressListRequest);
        disposables.add(addressListRequest);
    }

    /**
     * In RxJava 2, CompositeDisposable.remove also disposes the removed item, so after this both
     * isDisposed checks turn true and isLoading returns false.
     */
    private void release() {
        if (addressListRequest != null && !addressListRequest.isDisposed()) {
            disposables.remove(addressListRequest);
        }
        if (dbDisposable != null && !dbDisposable.isDisposed()) {
            disposables.remove(dbDisposable);
        }
        if (completionListener != null) {
            completionListener.onComplete();
            completionListener = null;
        }
    }

    /**
     * True while either the fetch callback or the insert subscription exists and is not disposed;
     * before any load both are null, which gives false.
     */
    public boolean isLoading() {
        if (addressListRequest == null || addressListRequest.isDisposed()) {
            if (dbDisposable == null || dbDisposable.isDisposed()) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public void setCompletionListener(CompletionCallback l) {
        this.completionListener = l;
    }

    interface CompletionCallback {
        void onComplete();
    }

    /**
     * blockingGet holds the calling thread until the io-thread query finishes, so calling this on
     * the main thread stalls the UI for the query's duration.
     */
    public ShippingAddress getAddressById(String id) {
        return ShippingAddressDatabase.getInstance().getShippingAddressDao()
                .queryById(id)
                .subscribeOn(Schedulers.io())
                .blockingGet();
    }

    /**
     * The count covers the paired country too: with country "IE" it asks for addresses of the
     * email stored under IE or UK, while any unpaired country passes null as the second country.
     */
    public boolean hasAddress(String email) {
        String country = RegionUtils.getCountry();
        // A second country whose addresses are also accepted for the current one
        String pairedCountry = null;
        if ("FR".equals(country)) {
            pairedCountry = "LU";
        } else if ("IE".equals(country)) {
            pairedCountry = "UK";
        } else if ("AT".equals(country)) {
            pairedCountry = "DE";
        }
        return ShippingAddressDatabase.getInstance().getShippingAddressDao()
                .countAddresses(email, country, pairedCountry)
                .subscribeOn(Schedulers.io())
                .map(new Function<Integer, Boolean>() {
                    @Override
                    public Boolean apply(Integer num) throws Exception {
                        // Any stored row at all, counted across both countries, makes this true.
                        return num > 0;
                    }
                })
                .blockingGet();
    }

    /**
     * The stored addresses of the email for the current country and its paired country.
     */
    public List<ShippingAddress> getAddresses(String email) {
        String country = RegionUtils.getCountry();
        String pairedCountry = null;
        if ("FR".equals(country)) {
            pairedCountry = "LU";
        } else if ("IE".equals(country)) {
            pairedCountry = "UK";
        } else if ("AT".equals(country)) {
            pairedCountry = "DE";
        }
        return ShippingAddressDatabase.getInstance().getShippingAddressDao()
                .queryAddresses(email, country, pairedCountry)
                .subscribeOn(Schedulers.io())
                .blockingGet();
    }

    /**
     * Picks by priority: the first address flagged default, else the first flagged lastUsed, else
     * the first row. For rows [A(lastUsed), B(default)] it returns B. It returns null when nothing
     * is stored.
     */
    public ShippingAddress getDefaultAddress(String email) {
        List<ShippingAddress> sas = getAddresses(email);
        if (sas != null && sas.size() > 0) {
            for (ShippingAddress sa : sas) {
                if (sa.isDefault) {
                    return sa;
                }
            }
            for (ShippingAddress sa : sas) {
                if (sa.lastUsed) {
                    return sa;
                }
            }
            return sas.get(0);
        }
        return null;
    }

    /**
     * Uses the signed-in user's email, and the country is read once here, so a later country
     * change does not re-filter the returned LiveData.
     */
    public LiveData<List<ShippingAddress>> getAddressesLiveData() {
        String email = CurrentUser.getUserEmail();
        String country = RegionUtils.getCountry();
        String pairedCountry = null;
        if ("FR".equals(country)) {
            pairedCountry = "LU";
        } else if ("IE".equals(country)) {
            pairedCountry = "UK";
        } else if ("AT".equals(country)) {
            pairedCountry = "DE";
        }
        return ShippingAddressDatabase.getInstance().getShippingAddressDao().observeAddresses(email, country, pairedCountry);
    }

    /**
     * With no address or id, cb gets onFailure then onFinish synchronously and no request is sent.
     * Otherwise the local row is deleted without waiting for the server, so it is gone locally
     * even if the server call later fails.
     */
    public void deleteAddress(ShippingAddress sa, ApiCallback<JSONObject> cb) {
        if (sa == null || TextUtils.isEmpty(sa.id)) {
            cb.onFailure("address or addressId is null");
            cb.onFinish();
        } else {
            final String id = sa.id;
            ShippingAddressDatabase.getInstance().getShippingAddressDao().deleteAddress(sa)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
            RetrofitManager.request(RetrofitManager.getService(AddressApiStore.class).delAddress(id), cb);
            // Added so dispose() cancels the server call; the local delete subscription is not
            // tracked.
            disposables.add(cb);
        }
    }

    /**
     * The server result is ignored and the call is not added to disposables, so dispose() does not
     * cancel it.
     */
    public void reportReferral(ShippingAddress sa) {
        RetrofitManager.request(RetrofitManager.getService(AddressApiStore.class).setReferredFrom(String.valueOf(sa.referredFromId), sa.referredOtherText), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {

            }

            @Override
            public void onFailure(String errMsg) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Sends every field of sa to the server. On success, a returned updatedID overwrites sa.id in
     * the caller's object, and returned addresses are stored with hidden set to "N" before
     * cb.onSuccess runs. Failures and the finish signal are forwarded unchanged.
     */
    public void updateAddress2(ShippingAddress sa, final ApiCallback<JSONObject> cb) {
        Observable<JSONObject> call = RetrofitManager.getService(AddressApiStore.class).updateAddress(sa.id,
                sa.firstName,
                sa.lastName,
                sa.inmate,
                sa.address1,
                sa.address2,
                sa.address3,
                sa.via,
                sa.city,
                sa.county,
                sa.state,
                sa.country,
                sa.zipCode,
                sa.phone,
                sa.numeroCivico,
                sa.referredFromId,
                sa.referredOtherText,
                sa.finishCorrectionalFacility);
        ApiCallback<JSONObject> cb2 = new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                handleResponse(data);
            }

            private void handleResponse(JSONObject data) {
                if (data.has("updatedID")) {
                    sa.id = data.optString("updatedID");
                }
                JSONArray sas = data.optJSONArray("addresses");
                if (sas != null && sas.length() > 0) {
                    List<ShippingAddress> addresses = new ArrayList<>();
                    for (int i = 0; i < sas.length(); i++) {
                        JSONObject addressJson = sas.optJSONObject(i);
                        ShippingAddress address = ShippingAddress.obtain(sa.email, addressJson);
                        // Stored rows are marked visible whatever the server returned for them.
                        address.hidden = "N";
                        addresses.add(address);
                    }
                    ShippingAddressDatabase.getInstance().getShippingAddressDao().insertAddresses(addresses)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action() {
                                @Override
                                public void run() throws Exception {
                                    // Fires only after the insert completes, so the caller sees
                                    // the stored rows on success; a failed insert never reaches
                                    // cb.onSuccess.
                                    cb.onSuccess(data);
                                }
                            });
                } else {
                    cb.onSuccess(data);
                }
            }

            @Override
            public void onFailure(String errMsg) {
                cb.onFailure(errMsg);
            }

            @Override
            public void onFinish() {
                cb.onFinish();
            }
        };
        RetrofitManager.request(call, cb2);
        disposables.add(cb2);
    }

    public void validateAddress(ShippingAddress sa, CartAddressStore.AddressCallback cb) {
        // The literal arguments are sent as-is on every call.
        Observable<JSONObject> call = RetrofitManager.getService(AddressApiStore.class).smartStreetAddressValidate(sa.address1, sa.address2, sa.city, sa.state, sa.zipCode, "invaid", sa.inmate, "1");
        ApiCallback cb2 = new ApiCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jRespStr) {
                handleResponse(jRespStr);
            }

            private void handleResponse(JSONObject jRespStr) {
                // Parsing and all callbacks to cb are left to ValidationResultParser; onFinish is
                // not forwarded to cb.
                ValidationResultParser.handleJsonResult(sa, jRespStr, cb);
            }

            @Override
            public void onFailure(String errMsg) {
                cb.onAddressError(errMsg);
            }

            @Override
            public void onFinish() {

            }
        };
        RetrofitManager.request(call, cb2);
        disposables.add(cb2);
    }

    /**
     * Runs the request synchronously on the calling thread, so it must not be called on the main
     * thread. It returns null on an IO error, an empty body, or a "result" that is not true.
     */
    public List<AutoCompleteAddress> autoCompleteAddress(String query) {
        Call<JSONObject> call = RetrofitManager.getService(AddressApiStore.class).smartStreetAddressAutoComplete(query, null, null);
        try {
            Response<JSONObject> response = call.execute();
            JSONObject data = response.body();
            if (data != null && data.optBoolean("result", false)) {
                Gson gson = GsonModule.GsonHolder.getGsonInstance();
                String suggestionsJson = data.optString("suggestions");
                // The "suggestions" value is read as a JSON string and parsed again by Gson into
                // the list.
                return gson.fromJson(suggestionsJson, new TypeToken<List<AutoCompleteAddress>>() {
                }.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same synchronous pattern as autoCompleteAddress, but the "info" string is parsed into one
     * Crafty object.
     */
    public Crafty getCraftyInfo(String query) {
        Call<JSONObject> call = RetrofitManager.getService(AddressApiStore.class).getCraftyClicks(query);
        try {
            Response<JSONObject> response = call.execute();
            JSONObject data = response.body();
            if (data != null && data.optBoolean("result", false)) {
                Gson gson = GsonModule.GsonHolder.getGsonInstance();
                String infoJson = data.optString("info");
                return gson.fromJson(infoJson, Crafty.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pass-throughs to the static lookup stores, so views reach all address data through this
     * repository.
     */
    public List<State> getStateList() {
        return StateListStore.getStateList();
    }

    public List<AddressOption> getCountryList() {
        return CountryData.getCountryEntryList();
    }

    public List<NameValue> getKnownFromList() {
        return ReferralData.getKnownFromList();
    }

    /**
     * clear() disposes every tracked call and insert but keeps the composite usable, so the
     * singleton still works after this is called.
     */
    public void dispose() {
        this.disposables.clear();
    }
}
