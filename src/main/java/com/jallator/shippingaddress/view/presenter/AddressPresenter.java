/*
 * Base presenter for the address pages, turning PageAction values from an AddressViewModel into
 * navigation targets, saves and final selections. setView must be called before any action, since
 * every path reads view. Network work goes through AddressRepository, with view.setStep(2) before
 * the request and step 3 in onFinish. A chosen address ends at step 5 and goes to AddressCache, or
 * stops at step 6 when prison verification is needed. Subclasses supply getPageId and may override
 * handleAction for the actions this base ignores.
 */
package com.jallator.shippingaddress.view.presenter;

import android.widget.Toast;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.AddressViewModel;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;

import org.json.JSONObject;

public abstract class AddressPresenter {

    protected AddressViewModel view;

    public abstract int getPageId();

    public void setView(AddressViewModel view) {
        this.view = view;
    }

    public void handleAction(PageAction pageAction) {
        // Actions not listed here, such as InmatePage_Next or the SmartStreet ones, are ignored.
        switch (pageAction) {
            case ReviewPage_ChangeAddress:
                view.setDestination(ResourceIds.IdRes.changeAddress);
                break;

            case ReviewPage_ShipToAddress:
            case ManagerPage_ShipToAddress:
                // Both ship actions take the address the view currently holds.
                selectAddress(view.getSelectedAddressValue());
                break;
            case ManagerPage_NewAddress:
                view.setDestination(ResourceIds.IdRes.newAddress);
                break;
            case ManagerPage_EditAddress:
                view.setDestination(ResourceIds.IdRes.editAddress);
                break;
            case EditPage_SaveAddress:
                saveAddress(view.getSelectedAddressValue());
                break;
        }
    }


    public void saveAddress(ShippingAddress updatedAddress) {
        // Both 0 and -1 mean no referral source. A referred address has its referral reported as
        // well, and is then updated like any other.
        if (updatedAddress.referredFromId != 0 && updatedAddress.referredFromId != -1) {
            AddressRepository.getInstance().reportReferral(updatedAddress);
        }
        view.setStep(2);
        // The JSONObject overload of onSuccess below is reached only through the cast in the
        // Object version.
        AddressRepository.getInstance().updateAddress2(updatedAddress, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onSuccess((JSONObject) data);
            }

            public void onSuccess(JSONObject data) {
                // A refused update (result false) is a failure: its message shows and the page
                // stays for another try.
                if (!data.optBoolean("result")) {
                    onFailure(data.optString("message"));
                    return;
                }
                // The cached edit is cleared, and the view's current address, not updatedAddress,
                // is then selected.
                AddressCache.setLastEditAddress(null);
                selectAddress(view.getSelectedAddressValue());
            }

            @Override
            public void onFailure(String error) {
                // Shows the server message or the error text as a short toast.
                Toast.makeText(view.getApplication(), error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                view.setStep(3);
            }
        });
    }

    /**
     * Sets step 2 while the delete request runs and step 3 when it finishes.
     */
    public void deleteAddress(ShippingAddress address) {
        view.setStep(2);
        AddressRepository.getInstance().deleteAddress(address, new ApiCallback() {
            @Override
            public void onSuccess(Object data) {
                onSuccess((JSONObject) data);
            }

            public void onSuccess(JSONObject data) {
            }

            @Override
            public void onFailure(String error) {
            }

            @Override
            public void onFinish() {
                view.setStep(3);
            }
        });
    }

    /**
     * An address that needs prison verification stops at step 6 and is not handed to the cache.
     * Otherwise the page moves to step 5 and the address goes to AddressCache under the view's
     * contextTag.
     */
    public void selectAddress(ShippingAddress selectAddress) {
        if (AddressCache.isNeedPrisonVerify(view.contextTag)) {
            view.setStep(6);
        } else {
            view.setStep(5);
            AddressCache.onAddressGot(view.contextTag, selectAddress);
        }
    }

    /**
     * Hands the original address back to AddressCache under the view's tag.
     */
    public void cancelAddressSelect(ShippingAddress origAddress) {
        AddressCache.onCancelAddressSelect(view.contextTag, origAddress);
    }




    /**
     * The base class handles six of these; the rest are left to subclasses.
     */
    public enum PageAction {
        ReviewPage_ChangeAddress, ReviewPage_ShipToAddress,
        ManagerPage_NewAddress, ManagerPage_ShipToAddress, ManagerPage_EditAddress,
        EditPage_SaveAddress,
        InmatePage_Next,
        SmartStreetPage_Save, SmartStreetPage_Edit,
        SmartStreetVerify_InmateAddress, SmartStreetVerify_NeedSelect, SmartStreetVerify_NeedEdit,
        VerifyPage_SaveAddress
    }
}
