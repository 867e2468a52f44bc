package com.jallator.shippingaddress;

import com.jallator.shippingaddress.entity.ShippingAddress;

/**
 * What the host app hears back from the address screens. Every method has a default, so a caller
 * overrides only the events it cares about. A confirmed address arrives through onAddressCreated
 * (new address) or onAddressSubmitted, which both end in onAddressSelected unless overridden.
 */
public interface ShippingAddressListener {

    default ShippingAddressActions getActions() {
        return getAddressActions();
    }

    default ShippingAddressActions getAddressActions() {
        return null;
    }

    default void onAddressCreated(ShippingAddress address) {
        onAddressSubmitted(address);
    }

    default void onAddressSubmitted(ShippingAddress address) {
        onAddressSelected(address);
    }

    default void onAddressSelected(ShippingAddress address) {
    }

    default void onAddressUpdated(ShippingAddress address) {
    }

    /**
     * The screen was left without confirming; the address is the one shown when leaving.
     */
    default void onAddressDismissed(ShippingAddress address) {
    }

    default void onAddressRemoved(ShippingAddress address) {
    }
}
