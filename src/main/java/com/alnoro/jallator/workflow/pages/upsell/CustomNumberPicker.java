package com.alnoro.jallator.workflow.pages.upsell;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * Every addView overload restyles the child, so the text field is styled whichever overload the
 * base class uses. The base constructor adds its children, so these calls run before this class's
 * fields are set.
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        styleEditText(child);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        styleEditText(child);
    }

    /**
     * Only EditText children change. setTextSize(16) uses scaled pixels, the TextView default
     * unit.
     */
    private void styleEditText(View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            if (editText != null) {
                editText.setFocusable(false); // no keyboard input in the picker
                editText.setTextSize(16);
            }
        }
    }
}
