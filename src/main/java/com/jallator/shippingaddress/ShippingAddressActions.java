package com.jallator.shippingaddress;

/**
 * Extra actions the host app offers on the address screens, handed in through
 * ShippingAddressListener.getActions(). Both pairs of names are in use by the callers.
 */
public interface ShippingAddressActions {

    default void onContinueShopping() {
        onContinue();
    }

    default void onContinue() {
    }

    default void onSecondaryAction() {
        onEdit();
    }

    default void onEdit() {
    }
}
