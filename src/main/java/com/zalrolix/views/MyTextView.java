package com.zalrolix.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A caption field of a design: it shows a border while its text is accepted (validated); the border is
 * hidden while the design is captured.
 */
public class MyTextView extends AppCompatEditText {
    private boolean borderValidate = true;

    public MyTextView(Context context) {
        super(context);
        applyBorder();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBorder();
    }

    public boolean isBorderValidate() {
        return borderValidate;
    }

    public void setBorderValidate(boolean borderValidate) {
        this.borderValidate = borderValidate;
        applyBorder();
    }

    private void applyBorder() {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        if (borderValidate) {
            border.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), Color.parseColor("#3F51B5"));
        }
        setBackground(border);
    }
}
