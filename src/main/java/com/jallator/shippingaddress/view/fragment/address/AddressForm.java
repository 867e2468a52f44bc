package com.jallator.shippingaddress.view.fragment.address;

import android.view.View;

import androidx.viewbinding.ViewBinding;

import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * The address form of one region as the edit page sees it; AddressPresenter and its per-region
 * subclasses implement it.
 */
public interface AddressForm<VB extends ViewBinding> {

    void setListener(AddressPresenter.ActionListener listener);

    View getRootView();

    boolean isNewUser();

    void showAddress(ShippingAddress address);

    void fillAddress(ShippingAddress address);

    interface ActionListener extends AddressPresenter.ActionListener {
    }
}
