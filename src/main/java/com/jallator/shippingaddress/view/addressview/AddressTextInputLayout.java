package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Base of the text inputs of the address forms. The subclasses add their own input view when
 * inflated and restore its normal style in resetStyle.
 */
public abstract class AddressTextInputLayout extends TextInputLayout {

    public AddressTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void resetStyle();

    public void clearError() {
        resetStyle();
    }
}
