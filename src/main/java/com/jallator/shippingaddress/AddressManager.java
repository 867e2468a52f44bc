/*
 * A process-wide singleton through which the host app reaches the shipping address module. Lookups
 * and deletes go through AddressRepository, bulk saves go straight to the database DAO, and launch
 * settings go into static stores of the data package. Opening a screen registers the host's
 * listener in AddressCache under the opening activity's class name and passes that tag to
 * ShippingAddressActivity. dismiss releases that entry and broadcasts a finish request with the
 * same tag, so open and dismiss must come from the same activity class. currentAddress remembers
 * the last confirmed address until the user email changes or that address is deleted.
 */
package com.jallator.shippingaddress;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.data.CountryData;
import com.jallator.shippingaddress.data.FacilityRepository;
import com.jallator.shippingaddress.data.ReferralData;
import com.jallator.shippingaddress.data.StateListStore;
import com.jallator.shippingaddress.data.database.ShippingAddressDatabase;
import com.jallator.shippingaddress.entity.NameValue;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.jallator.shippingaddress.view.ShippingAddressActivity;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the shipping address module for the host app: the signed-in user, the settings
 * that come with the app launch data, address lookups, and the address screens. A screen opened by
 * an activity is keyed by that activity's class name, which the dismiss calls use to close it.
 */
public class AddressManager {
    private static AddressManager instance;

    private CurrentUser session;
    private ShippingAddress currentAddress;
    private String shippingRef;
    private String carrierCode;

    private AddressManager() {
    }

    /**
     * Lazily created under the class lock, so concurrent first calls still get a single instance.
     */
    public static synchronized AddressManager getInstance() {
        if (instance == null) {
            instance = new AddressManager();
        }
        return instance;
    }

    public CurrentUser getSession() {
        return session;
    }

    public void setSession(CurrentUser session) {
        // Reads the user email before and after the assignment. When the two differ, the
        // remembered address is cleared, so getCurrentAddress falls back to the default address
        // for the email it is given.
        String email = CurrentUser.getUserEmail();
        this.session = session;
        if (!TextUtils.equals(email, CurrentUser.getUserEmail())) {
            currentAddress = null;
        }
    }

    /**
     * Returns this, so the call can be chained onto getInstance().
     */
    public AddressManager init(String shippingRef, String carrierCode) {
        this.shippingRef = shippingRef;
        this.carrierCode = carrierCode;
        return this;
    }

    /**
     * Loads the user's saved addresses from the server into the local database.
     */
    public void loadAddressList(String email) {
        // A null or empty email skips the load.
        if (!TextUtils.isEmpty(email)) {
            AddressRepository.getInstance().loadAddressList(email);
        }
    }

    public boolean hasAddress(String email) {
        return AddressRepository.getInstance().hasAddress(email);
    }

    public ShippingAddress getAddressById(String id) {
        return AddressRepository.getInstance().getAddressById(id);
    }

    public ShippingAddress getAddress(String id) {
        return getAddressById(id);
    }

    public List<ShippingAddress> getAddresses(String email) {
        return AddressRepository.getInstance().getAddresses(email);
    }

    /**
     * Stores the address list that the server sent with another answer (the older address book
     * screens save an address themselves, customer.update_address) under the user's email. It
     * waits for the rows, so a lookup right after finds them.
     */
    public void saveAddresses(String email, JSONArray addresses) {
        List<ShippingAddress> list = new ArrayList<>();
        // Entries that are not JSON objects are skipped: three entries with one string among them
        // store two rows.
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject jo = addresses.optJSONObject(i);
            if (jo != null) {
                list.add(ShippingAddress.obtain(email, jo));
            }
        }
        // blockingAwait blocks the calling thread until the insert completes and rethrows any
        // insert error, so calling this on the main thread stalls the UI for the write.
        ShippingAddressDatabase.getInstance().getShippingAddressDao().insertAddresses(list)
                .subscribeOn(Schedulers.io()).blockingAwait();
    }

    public ShippingAddress getDefaultAddress(String email) {
        return AddressRepository.getInstance().getDefaultAddress(email);
    }

    /**
     * The address last confirmed on the address screens (or set by the host), else the default.
     */
    public ShippingAddress getCurrentAddress(String email) {
        return currentAddress != null ? currentAddress : getDefaultAddress(email);
    }

    public void setShippingAddress(ShippingAddress address) {
        this.currentAddress = address;
    }

    public void deleteAddress(String addressId) {
        ShippingAddress address = getAddressById(addressId);
        // The remembered address is dropped by id match before the server request, so
        // getCurrentAddress returns the default even if the request later fails. The callback
        // ignores every outcome.
        if (currentAddress != null && currentAddress.id != null && currentAddress.id.equals(addressId)) {
            currentAddress = null;
        }
        AddressRepository.getInstance().deleteAddress(address, new ApiCallback<JSONObject>() {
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

    public void verifyAddress(ShippingAddress address, CartAddressStore.AddressCallback callback) {
        AddressRepository.getInstance().validateAddress(address, callback);
    }

    /**
     * The address shown by the address screen of this flow is accepted without further checks.
     */
    public void onAddressConfirmed(Activity activity, String contextTag) {
        // The activity must implement ViewModelStoreOwner. Passed the address screen itself, this
        // returns the AddressViewModel that the screen already holds. AddressCache.submit then
        // skips the prison check of onAddressGot, sets currentAddress and notifies the flow's
        // listener.
        AddressViewModel viewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(AddressViewModel.class);
        AddressCache.submit(contextTag, viewModel.getSelectedAddressValue());
    }

    // ---- settings from the app launch data ----

    public void setCountryList(JSONObject countryList) {
        CountryData.setCountryList(countryList);
    }

    public void setReferralList(List<NameValue> referrals) {
        ReferralData.setKnownFromList(referrals);
    }

    public void setStates(JSONObject states) {
        StateListStore.setOutsideStateList(states);
    }

    public void setAddressValidationAction(JSONObject actions) {
        CartAddressStore.setAddressValidationMap(actions);
    }

    public void setAddressValidationDpv(JSONObject dpv) {
        CartAddressStore.setAddressValidationDpvMap(dpv);
    }

    public void setBusinessAddressEnabled(boolean enabled) {
        CartAddressStore.setIsToggleSsBusinessAddress(enabled);
    }

    public void setCorrectionalFacilityPage(JSONObject page) {
        FacilityRepository.setCorrectionalFacilityData(page);
    }

    // ---- screens ----

    /**
     * The saved address list, with the given address (else the default) selected.
     */
    public void showAddressPicker(Activity activity, String addressId, boolean needCheckCancelAddress, ShippingAddressListener listener) {
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        // Puts the screen into picking mode; the addressId and needCheckCancelAddress extras are
        // passed through for the screen to read.
        intent.putExtra("selectAddress", true);
        intent.putExtra("addressId", addressId);
        intent.putExtra("needCheckCancelAddress", needCheckCancelAddress);
        open(activity, intent, addressId, listener);
    }

    public void showAddressBook(Activity activity, String addressId, ShippingAddressListener listener) {
        showAddressPicker(activity, addressId, false, listener);
    }

    /**
     * This and the variants around it only fix some arguments of showAddressPicker. With a null
     * id, no origin is registered, so the flow never demands a prison address.
     */
    public void selectAddress(Activity activity, boolean needCheckCancelAddress, ShippingAddressListener listener) {
        showAddressPicker(activity, null, needCheckCancelAddress, listener);
    }

    public void openAddressPicker(Activity activity, ShippingAddressListener listener) {
        showAddressPicker(activity, null, false, listener);
    }

    public void openAddressList(Activity activity, ShippingAddressListener listener) {
        showAddressPicker(activity, null, false, listener);
    }

    public void openNewAddressEditor(Activity activity, boolean useLastEdit, ShippingAddressListener listener) {
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        intent.putExtra("newAddress", true);
        // No origin address is registered here, so this flow never requires a prison address.
        intent.putExtra("useLastEdit", useLastEdit);
        open(activity, intent, null, listener);
    }

    public void openAddressDetail(Activity activity, String addressId, boolean verify, ShippingAddressListener listener) {
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        // verify decides which single boolean extra is set, "verifyAddress" or "editAddress".
        intent.putExtra(verify ? "verifyAddress" : "editAddress", true);
        intent.putExtra("addressId", addressId);
        open(activity, intent, addressId, listener);
    }

    /**
     * The saved address screen for a flow whose listener, if any, is already registered.
     */
    public void showAddressReview(Activity activity, String contextTag) {
        // Registers nothing, so any listener or origin must already be in AddressCache under
        // contextTag from an earlier open.
        Intent intent = new Intent(activity, ShippingAddressActivity.class);
        intent.putExtra("contextTag", contextTag);
        activity.startActivity(intent);
    }

    private void open(Activity activity, Intent intent, String addressId, ShippingAddressListener listener) {
        // Class.toString gives "class " plus the full class name, for example "class
        // com.example.CartActivity". Two instances of one activity class share a tag, and the
        // later registration replaces the earlier one.
        String tag = activity.getClass().toString();
        // The origin is looked up only for a non-empty id, and it decides whether AddressCache
        // later demands a prison address.
        AddressCache.register(tag, listener, TextUtils.isEmpty(addressId) ? null : getAddressById(addressId));
        intent.putExtra("contextTag", tag);
        activity.startActivity(intent);
    }

    public void dismiss(Activity activity) {
        // Builds the same tag as open, so this releases the entry that activity class registered
        // and closes its screen.
        String tag = activity.getClass().toString();
        AddressCache.release(tag);
        finishScreen(tag);
    }

    public void hide(Activity activity) {
        // hide and the other dismiss-named methods below are plain aliases of dismiss.
        dismiss(activity);
    }

    public void dismissAddressPicker(Activity activity) {
        dismiss(activity);
    }

    public void dismissAddressScreen(Activity activity) {
        dismiss(activity);
    }

    public void finishAddressPicker(Activity activity) {
        dismiss(activity);
    }

    void finishScreen(String tag) {
        // setPackage limits the broadcast to receivers inside this app. The contextTag extra names
        // the flow whose screen should close.
        Intent intent = new Intent("finish_activity");
        intent.putExtra("contextTag", tag);
        intent.setPackage(AppContext.getApplication().getPackageName());
        AppContext.getApplication().sendBroadcast(intent);
    }
}
