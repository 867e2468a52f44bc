package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Base of the pickers of the address forms. A picker is valid once something is selected.
 */
public abstract class AddressSpinner extends AppCompatSpinner implements AddressField {

    public AddressSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isValid() {
        return getSelectedItem() != null;
    }

    @Override
    public void highlight() {
        markRequired();
    }

    /**
     * Shows that a choice is still missing; nothing by default.
     */
    public void markRequired() {
    }
}
