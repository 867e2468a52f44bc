/*
 * Bottom-sheet dialog that lets the user pick a quantity from 1 up to a maximum given in its
 * arguments and reports the choice to a host activity that implements OnQuantitySelectedListener.
 * onCreate reads the arguments before createContentView builds the picker. Each picker change is
 * stored in initQuantity, and onConfirm compares that value with the current blanket item's
 * quantity before notifying.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.views.dialog.BaseQuantitySheetDialog;
import com.alnoro.jallator.workflow.pages.upsell.CustomNumberPicker;

public class ProductQuantityPickerDialog extends BaseQuantitySheetDialog {
    // Fields
    private int maxQuantity;
    private int initQuantity;
    private OnQuantitySelectedListener listener;
    private String title;
    private CustomNumberPicker picker;
    private String productKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity hears the picked quantity, as the cart's quantity picker reports to its host.
        if (getActivity() instanceof OnQuantitySelectedListener) {
            listener = (OnQuantitySelectedListener) getActivity();
        }
        // With no arguments, maxQuantity and initQuantity keep their int default of 0.
        if (getArguments() == null) {
            return;
        }

        maxQuantity = getArguments().getInt("key_quantity");
        // If the key is absent, the picker starts at 1.
        initQuantity = getArguments().getInt("key_init_quantity", 1);
        title = getArguments().getString("key_title", "");
        productKey = getArguments().getString("key_product", "");
    }

    @Override
    public View createContentView() {
        picker = new CustomNumberPicker(getContext(), null);
        picker.setMaxValue(maxQuantity);
        picker.setMinValue(1);
        // A non-positive starting value leaves the picker at its own initial value.
        if (initQuantity > 0) {
            picker.setValue(initQuantity);
        }
        picker.setFormatter(value -> String.valueOf(value));
        picker.setOnValueChangedListener((picker, oldVal, newVal) -> onValuePicked(picker, oldVal, newVal));
        // Converts 50 dp to pixels for the current screen density.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        picker.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return picker;
    }

    private void onValuePicked(NumberPicker picker, int oldVal, int newVal) {
        // initQuantity doubles as the running selection that onConfirm reads.
        initQuantity = newVal;
    }

    @Override
    protected void onConfirm() {
        int currentValue = getCurrentQuantity();
        // The listener is notified only on change: with a current quantity of 2, picking 3 sends
        // "3" and picking 2 sends nothing; the dialog closes either way.
        if (listener != null && initQuantity != currentValue) {
            listener.onQuantitySelected(String.valueOf(initQuantity));
        }
        dismiss();
    }

    @Override
    protected int getCurrentQuantity() {
        return BlanketItemManager.getInstance().getCurrentItem().getQuantity();
    }

    @Override
    protected String getTitle() {
        return title;
    }

    public interface OnQuantitySelectedListener {
        void onQuantitySelected(String quantity);
    }
}
