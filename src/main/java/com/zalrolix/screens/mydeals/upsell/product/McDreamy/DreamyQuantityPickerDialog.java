/*
 * A dialog lets the user pick a quantity from 1 up to a maximum passed in its arguments. onCreate
 * reads the arguments and takes the host activity as listener when it implements the interface.
 * createContentView builds the picker from those values, and the picker's change callback keeps
 * quantity current. onConfirm reports the value only when it differs from the quantity
 * DreamyItemStore holds for its current item, then dismisses.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.views.dialog.BaseQuantitySheetDialog;
import com.alnoro.jallator.workflow.pages.upsell.CustomNumberPicker;

public class DreamyQuantityPickerDialog extends BaseQuantitySheetDialog {
    private int maxQuantity;
    private String title;
    private CustomNumberPicker picker;
    private DreamyQuantityPickerDialog.DreamyQuantityPickerListener listener;
    /**
     * Starts from key_init_quantity (default 1) and then follows the picker.
     */
    private int quantity;
    private String productId;

    public DreamyQuantityPickerDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity hears the picked quantity, as the cart's quantity picker reports to its host.
        if (this.getActivity() instanceof DreamyQuantityPickerDialog.DreamyQuantityPickerListener) {
            this.listener = (DreamyQuantityPickerDialog.DreamyQuantityPickerListener) this.getActivity();
        }
        // Without arguments the fields keep their Java defaults: maxQuantity and quantity 0, title
        // and productId null.
        if (this.getArguments() == null) {
            return;
        }

        // key_quantity is the picker's upper bound, not the starting value.
        this.maxQuantity = this.getArguments().getInt("key_quantity");
        this.quantity = this.getArguments().getInt("key_init_quantity", 1);
        this.title = this.getArguments().getString("key_title", "");
        this.productId = this.getArguments().getString("key_product", "");
    }

    @Override
    public View createContentView() {
        this.picker = new CustomNumberPicker(this.getContext(), null);
        this.picker.setMaxValue(this.maxQuantity);
        this.picker.setMinValue(1);
        // A quantity of 0 or less leaves the picker's value as the min and max calls left it.
        if (this.quantity > 0) {
            this.picker.setValue(this.quantity);
        }

        this.picker.setFormatter((index) -> String.valueOf(index));
        this.picker.setOnValueChangedListener((numberPicker, old, cur) -> {
            this.onPickerValueChanged(numberPicker, old, cur);
        });
        // 50dp, e.g. 100px at density 2.0.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0F, this.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.picker.setLayoutParams(params);
        return this.picker;
    }

    private void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        this.quantity = newVal;
    }

    @Override
    protected void onConfirm() {
        int currentSelect = this.getCurrentQuantity();
        // Picking the stored quantity again just closes the dialog. For example, stored 2 and
        // picked 2 reports nothing.
        if (this.listener != null && this.quantity != currentSelect) {
            this.listener.onQuantitySelected(String.valueOf(this.quantity));
        }

        this.dismiss();
    }

    @Override
    protected int getCurrentQuantity() {
        // Reads the store's current item quantity under that item's own sku key.
        return DreamyItemStore.getInstance().getCurrentItem().getQuantity(DreamyItemStore.getInstance().getCurrentItem().getSkuKey());
    }

    @Override
    protected String getTitle() {
        return this.title;
    }

    public interface DreamyQuantityPickerListener {
        void onQuantitySelected(String quantity);
    }
}
