package com.jallator.shippingaddress.view.addressview;

/**
 * An input of the address forms that can check its own value and mark itself as wrong.
 */
public interface AddressField {

    boolean isValid();

    /**
     * Draws the field in the highlight style.
     */
    void highlight();

    default void showError() {
        highlight();
    }
}
