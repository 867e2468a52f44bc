/*
 * Extends the address cell with a layout that adds ship-to, edit and delete buttons, shown only
 * while the cell is checked. Its initViews replaces the parent's instead of calling it. It repeats
 * the shared lookups, limits the address lines by region, finds the buttons and hides them.
 * setChecked first lets the parent swap the check image, then shows or hides all three buttons
 * together.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.jallator.RegionHelper;
import com.zalrolix.fptiles.ww.R;

public class AddressCellViewWithButtons extends AddressCellView {

    /**
     * These fields are assigned inside the superclass constructor through the overridden
     * initViews. They have no initializers, so those values are kept.
     */
    private Button shipToButton;
    private Button editButton;
    private Button deleteButton;

    public AddressCellViewWithButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressCellViewWithButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews(Context context) {
        try {
            // The overridden inflateLayout is used here, so the ids looked up below must exist in
            // the layout with buttons.
            inflateLayout(context);

            userNameView = (TextView)findViewById(R.id.txtUserName);
            addressLinesView = (TextView)findViewById(R.id.txtAddressLines);
            // UK addresses get up to 4 lines; all others get 3.
            if (RegionHelper.isUK()) {
                addressLinesView.setMaxLines(4);
            } else {
                addressLinesView.setMaxLines(3);
            }

            checkView = (ImageView)findViewById(R.id.checkButton);
            checkView.setFocusable(false);

            checkView.setImageResource(R.drawable.checkshoppingcartoff);

            shipToButton = (Button) findViewById(R.id.btn_ship_to_address);
            editButton = (Button) findViewById(R.id.btn_edit);
            deleteButton = (Button) findViewById(R.id.btn_delete);

            // The buttons start hidden to match the unchecked image set above.
            shipToButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void inflateLayout(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.address_cell_view_with_buttons, this);
    }

    @Override
    public void setChecked(boolean checked) {
        try {
            // The image changes first. If a button lookup failed, the resulting exception is
            // caught only after the image has been updated.
            super.setChecked(checked);
            shipToButton.setVisibility( checked ? View.VISIBLE : View.GONE );
            editButton.setVisibility( checked ? View.VISIBLE : View.GONE );
            deleteButton.setVisibility( checked ? View.VISIBLE : View.GONE );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
