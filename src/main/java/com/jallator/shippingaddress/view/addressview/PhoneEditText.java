/*
 * A phone-number field, built on AddressEditView, that adds a help icon inside the input's end
 * area. The constructor creates the button. onFinishInflate switches the input to the phone keypad
 * and places the button next to the end icon. afterTextChanged hides the button once anything is
 * typed, and tapping the button opens a dialog with help text.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;

import com.jallator.shippingaddress.ResourceIds;
import com.google.android.material.internal.CheckableImageButton;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;

public class PhoneEditText extends AddressEditView implements View.OnClickListener{

    /**
     * Created in the constructor but only added to the view tree in onFinishInflate; it is visible
     * only while the field is empty.
     */
    private AppCompatImageButton helpButton;

    public PhoneEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        helpButton = new AppCompatImageButton(context);
        helpButton.setImageResource(ResourceIds.drawable.helpIcon);
        helpButton.setBackgroundColor(Color.TRANSPARENT);
        helpButton.setOnClickListener(this);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        super.afterTextChanged(editable);
        // Empty text shows the help button and one or more characters hide it, e.g. typing "5"
        // hides it and deleting back to "" shows it again.
        if(editable.length() > 0){
            helpButton.setVisibility(GONE);
        } else {
            helpButton.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(ResourceIds.string.phoneHelpTitle));
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(ResourceIds.string.ok,null);
        builder.setMessage(getResources().getString(ResourceIds.string.phoneHelpMessage));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        // Adds the help button to the FrameLayout that holds the end icon, so both sit in the same
        // container; the casts fail if the icon or its parent has another type.
        CheckableImageButton rightButton = (CheckableImageButton) findViewById(ResourceIds.id.textInputEndIcon);
        FrameLayout parent = (FrameLayout)rightButton.getParent();
        parent.addView(helpButton);
        // The params are read after addView, which gives the button FrameLayout.LayoutParams; they
        // are then changed to pin the button to the vertical centre of the end edge, 2 dp in from
        // it.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpButton.getLayoutParams();
        layoutParams.rightMargin = StorageUtils.dipToPixels(2.0F);
        layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
    }
}
