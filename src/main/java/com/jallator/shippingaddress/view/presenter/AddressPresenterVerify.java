/*
 * Presenter for the verify page, which validates the view's selected address before saving it. The
 * edit, inmate and verify save actions run verifyAddress. The SmartStreet verify outcomes and the
 * SmartStreet edit set navigation targets, SmartStreet save saves directly, and everything else
 * falls back to the base handling.
 */
package com.jallator.shippingaddress.view.presenter;

import android.widget.Toast;

import com.jallator.shippingaddress.ResourceIds;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;

public class AddressPresenterVerify extends AddressPresenter {

    @Override
    public int getPageId() {
        return ResourceIds.PageIds.verify;
    }

    @Override
    public void handleAction(PageAction pageAction) {
        switch (pageAction) {
            // The base saves at once on EditPage_SaveAddress, but here the address is validated
            // first.
            case EditPage_SaveAddress:
            case InmatePage_Next:
            case VerifyPage_SaveAddress:
                verifyAddress();
                break;

            case SmartStreetVerify_InmateAddress:
                view.setDestination(ResourceIds.IdRes.inmateAddress);
                break;
                case SmartStreetVerify_NeedSelect:
                    view.setDestination(ResourceIds.IdRes.needSelect);
                    break;
            case SmartStreetVerify_NeedEdit:
                view.setDestination(ResourceIds.IdRes.needEdit);
                break;

            case SmartStreetPage_Edit:
                view.setDestination(ResourceIds.IdRes.smartStreetEdit);
                break;
            case SmartStreetPage_Save:
                // Saves without validation.
                saveAddress(view.getSelectedAddressValue());
                break;
            default:
                super.handleAction(pageAction);
                break;
        }
    }


    public void verifyAddress() {
        // Step 2 while validating; both callbacks set step 3.
        view.setStep(2);
        AddressRepository.getInstance().validateAddress(view.getSelectedAddressValue(), new CartAddressStore.AddressCallback() {
            @Override
            public void onAddressResult(ShippingAddress shipToAddress, boolean isInmateAddr, boolean hasInmateNumber, boolean isChanged, boolean isNeedEdit) {
                // Step 3 follows both a result and an error. Need-edit wins over the inmate check,
                // and an inmate address stops the save only when no inmate number was given.
                view.setStep(3);
                if (isNeedEdit) {
                    handleAction(PageAction.SmartStreetVerify_NeedEdit);
                } else if (isInmateAddr && !hasInmateNumber) {
                    handleAction(PageAction.SmartStreetVerify_InmateAddress);
                } else {
                    // The validated address replaces the view's selection before saving, because
                    // the save's success path selects the view's address.
                    view.setSelectedAddress(shipToAddress);
                    saveAddress(shipToAddress);
                }
            }

            @Override
            public void onAddressError(String code) {
                view.setStep(3);
                // The error code itself is the toast text.
                Toast.makeText(view.getApplication(), code, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
