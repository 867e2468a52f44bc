/*
 * Presenter for the SmartStreet page that keeps all the base actions and only supplies its page
 * id.
 */
package com.jallator.shippingaddress.view.presenter;

import com.jallator.shippingaddress.ResourceIds;

public class AddressPresenterSmartStreet extends AddressPresenter {

    @Override
    public int getPageId() {
        return ResourceIds.PageIds.smartStreet;
    }



}
