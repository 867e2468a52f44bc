package com.alnoro.jallator.workflow.pages.addressbook;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports position 0 while its own click is being handled, and re-notifies the
 * OnItemSelectedListener when the already selected position is set again.
 */
public class CustomSpinnerSelection extends AppCompatSpinner {

    private boolean reportSelection = true;

    public CustomSpinnerSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinnerSelection(Context context) {
        super(context);
    }

    public CustomSpinnerSelection(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinnerSelection(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    @Override
    public int getSelectedItemPosition() {
        // the reportSelection flag is false only while a click is being processed
        if (!reportSelection) {
            return 0;
        }
        return super.getSelectedItemPosition();
    }

    @Override
    public boolean performClick() {
        // Cleared for the duration of the click so any getSelectedItemPosition() call made while
        // it is handled sees 0; restored before returning.
        reportSelection = false;
        boolean performed = super.performClick();
        reportSelection = true;
        return performed;
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Compared before calling super, because afterwards the current position equals the
        // requested one in every case.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    @Override
    public void setSelection(int position) {
        // Compared before calling super, because afterwards the current position equals the
        // requested one in every case.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            if (getOnItemSelectedListener() != null) {
                getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
