/*
 * Holds the state shared by the address screens: the toolbar title, the current step, navigation
 * destinations, and the selected and preview addresses. Each is held in LiveData so observers are
 * told when it changes. The setters use setValue, which LiveData only allows on the main thread.
 * popDestination is exposed only for reading.
 */
package com.jallator.shippingaddress.view;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.jallator.shippingaddress.entity.ShippingAddress;

public class AddressViewModel extends AndroidViewModel {

    /**
     * Instance constants rather than static ones, so they are read through a view model;
     * setStep(STEP_TWO) posts 2 to step observers.
     */
    public final int STEP_ONE = 1;
    public final int STEP_TWO = 2;
    public final int STEP_THREE = 3;
    public final int STEP_FIVE = 5;
    public final int STEP_SIX = 6;
    /**
     * contextTag and needCheckCancelAddress are plain fields rather than LiveData, so changing them
     * notifies no observer.
     */
    public String contextTag = "";
    public boolean needCheckCancelAddress = false;
    private final MutableLiveData<String> toolbarTitle;
    private final MutableLiveData<ShippingAddress> selectedAddress;
    private final MutableLiveData<Integer> step;
    /**
     * Holds a destination id passed through setDestination; observers see each new id.
     */
    private final MutableLiveData<Integer> destination;
    private final MutableLiveData<Integer> popDestination;
    private final MutableLiveData<ShippingAddress> previewAddress;

    public AddressViewModel(Application application) {
        super(application);
        toolbarTitle = new MutableLiveData<>();
        selectedAddress = new MutableLiveData<>();
        step = new MutableLiveData<>();
        destination = new MutableLiveData<>();
        popDestination = new MutableLiveData<>();
        previewAddress = new MutableLiveData<>();
    }

    /**
     * Returned as mutable, unlike the other getters, so views can also write the toolbar title
     * directly.
     */
    public MutableLiveData<String> getToolbarTitle() {
        return this.toolbarTitle;
    }

    public LiveData<Integer> getStep() {
        return step;
    }

    public LiveData<Integer> getDestination() {
        return destination;
    }

    public LiveData<Integer> getPopDestination() {
        return popDestination;
    }

    public LiveData<ShippingAddress> getSelectedAddress() {
        return this.selectedAddress;
    }

    /**
     * Current value without observing; null until setSelectedAddress has been called.
     */
    public ShippingAddress getSelectedAddressValue() {
        return selectedAddress.getValue();
    }

    public void setToolbarTitle(String s) {
        this.toolbarTitle.setValue(s);
    }

    /**
     * Observers get this value; setting the same number again notifies them again.
     */
    public void setStep(int step) {
        this.step.setValue(step);
    }

    public void setDestination(Integer destinationId) {
        this.destination.setValue(destinationId);
    }

    public void setSelectedAddress(ShippingAddress sa) {
        this.selectedAddress.setValue(sa);
    }

    public void setPreviewAddress(ShippingAddress sa) {
        this.previewAddress.setValue(sa);
    }

    /**
     * Returned as mutable like the toolbar title, so holders can set the preview without calling
     * setPreviewAddress.
     */
    public MutableLiveData<ShippingAddress> getPreviewAddress() {
        return this.previewAddress;
    }
}
