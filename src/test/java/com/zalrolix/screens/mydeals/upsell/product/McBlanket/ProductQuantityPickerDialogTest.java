/*
 * Robolectric test of ProductQuantityPickerDialog. It puts the limits into the dialog's argument
 * Bundle and shows the dialog on a bare AppCompatActivity. It then reads the NumberPicker out of
 * the sheet view and closes the sheet with its Cancel button, draining the main looper after each
 * step that queues fragment work.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.mydeaslib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductQuantityPickerDialogTest {

    /** The sheet offers 1..key_quantity, opens at key_init_quantity, and Cancel closes it. */
    @Test
    public void quantityRangeComesFromTheArguments() {
        // setupActivity takes the activity through to resumed, so its fragment manager can commit
        // the dialog at once.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ProductQuantityPickerDialog dialog = new ProductQuantityPickerDialog();
        Bundle args = new Bundle();
        args.putInt("key_quantity", 5);
        args.putInt("key_init_quantity", 3);
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "quantity");
        // show() only queues a fragment transaction; idling the main looper runs it, so getView()
        // below is not null.
        shadowOf(Looper.getMainLooper()).idle();

        // The picker is taken as the first child of sheet_content, so putting any other view first
        // in that layout breaks this cast.
        NumberPicker picker = (NumberPicker) ((ViewGroup) dialog.getView().findViewById(R.id.sheet_content)).getChildAt(0);
        assertEquals(1, picker.getMinValue());
        assertEquals(5, picker.getMaxValue());
        assertEquals(3, picker.getValue());

        dialog.getView().findViewById(R.id.sheet_cancel).performClick();
        // Dismissal is queued as well, so isAdded() only turns false after this second idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
