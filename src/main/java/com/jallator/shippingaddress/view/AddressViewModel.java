package com.jallator.shippingaddress.view;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * Holds the address screen's state so it survives configuration changes. Each value is exposed as
 * LiveData for the views to observe.
 */
public class AddressViewModel extends AndroidViewModel {

    /**
     * Step numbers passed to setStep(). There is no constant for 4.
     */
    public final int STEP_ONE = 1;
    public final int STEP_TWO = 2;
    public final int STEP_THREE = 3;
    public final int STEP_FIVE = 5;
    public final int STEP_SIX = 6;
    /**
     * keyword and dirty are plain fields rather than LiveData, so changing them notifies no
     * observer.
     */
    public String keyword = "";
    public boolean dirty = false;
    private final MutableLiveData<String> searchText;
    private final MutableLiveData<ShippingAddress> selectedAddress;
    private final MutableLiveData<Integer> step;
    private final MutableLiveData<Integer> count;
    private final MutableLiveData<Integer> errorCode;
    private final MutableLiveData<ShippingAddress> previewAddress;

    public AddressViewModel(Application application) {
        super(application);
        searchText = new MutableLiveData<>();
        selectedAddress = new MutableLiveData<>();
        step = new MutableLiveData<>();
        count = new MutableLiveData<>();
        errorCode = new MutableLiveData<>();
        previewAddress = new MutableLiveData<>();
    }

    /**
     * Returned as mutable, unlike the other getters, so views can also write the search text
     * directly.
     */
    public MutableLiveData<String> getSearchText() {
        return this.searchText;
    }

    public LiveData<Integer> getStep() {
        return step;
    }

    public LiveData<Integer> getCount() {
        return count;
    }

    public LiveData<Integer> getErrorCode() {
        return errorCode;
    }

    public LiveData<ShippingAddress> getSelectedAddress() {
        return this.selectedAddress;
    }

    public ShippingAddress getSelectedAddressValue() {
        return selectedAddress.getValue();
    }

    /**
     * Each setter replaces the held value, and observers receive the new one.
     */
    public void setSearchText(String s) {
        this.searchText.setValue(s);
    }

    public void setStep(int step) {
        this.step.setValue(step);
    }

    public void setCount(Integer c) {
        this.count.setValue(c);
    }

    public void setSelectedAddress(ShippingAddress sa) {
        this.selectedAddress.setValue(sa);
    }

    public void setPreviewAddress(ShippingAddress sa) {
        this.previewAddress.setValue(sa);
    }

    public MutableLiveData<ShippingAddress> getPreviewAddress() {
        return this.previewAddress;
    }
}
