/*
 * Shows one shipping address inside a RelativeLayout that inflates its own layout: the full name,
 * the address lines and a check image. Both constructors run initViews, which a subclass can
 * override together with inflateLayout to use another layout. After that, setAddress fills in the
 * text, setChecked swaps the check drawable and setCellMode restyles the cell. The view fields are
 * set only in initViews, so the setters depend on it having found them. Every method except
 * setCellMode catches and prints exceptions instead of passing them on.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.fptiles.ww.R;

public class AddressCellView extends RelativeLayout {
    protected TextView userNameView;
    protected TextView addressLinesView;
    protected ImageView checkView;

    /**
     * CELL_NORMAL has no branch of its own in setCellMode and falls into the final branch, which
     * shows the check image.
     */
    public enum CellMode {
        CELL_NOTOUCH, CELL_NORMAL, CELL_SELFSERVICE, CELL_REPRINT,
    }

    /**
     * Stays null until setCellMode is called.
     */
    private CellMode cellMode;

    public AddressCellView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Because initViews is called from this constructor, a subclass override runs before the
        // subclass's own field initializers. A subclass field with an explicit initializer would
        // be overwritten after initViews assigns it.
        initViews(context);
    }

    public AddressCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    protected void initViews(Context context) {
        // If any lookup fails, for example a missing id making setFocusable throw, the exception
        // is printed and the fields after it stay unset.
        try {
            inflateLayout(context);

            userNameView = (TextView)findViewById(R.id.txtUserName);
            addressLinesView = (TextView)findViewById(R.id.txtAddressLines);
            checkView = (ImageView)findViewById(R.id.checkButton);
            // Keeps the check image out of focus handling, so focus stays with the cell.
            checkView.setFocusable(false);

            checkView.setImageResource(R.drawable.checkshoppingcartoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this cell.
        inflater.inflate(R.layout.address_cell_view, this);
    }

    /**
     * Returns false only for a null address, after clearing both texts. It returns true even if
     * setting the text then threw.
     */
    public boolean setAddress(ShippingAddress addr) {
        try {
            if (addr == null) {
                userNameView.setText("");
                addressLinesView.setText("");

                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // For example, firstName "Ann" and lastName "Lee" give "Ann Lee". A null lastName
            // gives "Ann null" through string concatenation.
            userNameView.setText(addr.firstName + " " + addr.lastName);
            addressLinesView.setText(addr.toAddressString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public CellMode getCellMode() {
        return cellMode;
    }

    public void setCellMode(CellMode cellMode) {
        this.cellMode = cellMode;
        // Unlike the other methods, this one has no try/catch, so a view that initViews did not
        // find makes it throw.
        if (this.cellMode == CellMode.CELL_NOTOUCH) {
            checkView.setVisibility(View.GONE);
        } else if (this.cellMode == CellMode.CELL_SELFSERVICE) {
            checkView.setVisibility(View.GONE);
            userNameView.setTypeface(null, Typeface.NORMAL);
            // The one-argument setTextAppearance exists only from API 23. Older versions need the
            // Context overload.
            if (Build.VERSION.SDK_INT >= 23) {
                userNameView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                userNameView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            // The color is set after the text appearance, so it replaces the color the appearance
            // applied.
            userNameView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
            addressLinesView.setTypeface(null, Typeface.NORMAL);
            if (Build.VERSION.SDK_INT >= 23) {
                addressLinesView.setTextAppearance(android.R.style.TextAppearance_Holo_Small);
            } else {
                addressLinesView.setTextAppearance(PurpleRainApp.getLastInstance().getApplicationContext(), android.R.style.TextAppearance_Holo_Small);
            }
            addressLinesView.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.mybook_nocount_color));
        } else if (this.cellMode == CellMode.CELL_REPRINT) {
            setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
            checkView.setVisibility(View.GONE);
        } else {
            // Modes do not undo one another's styling. Switching from CELL_SELFSERVICE or
            // CELL_REPRINT to CELL_NORMAL only shows the check image again and leaves the text
            // style and background as they were.
            checkView.setVisibility(View.VISIBLE);
        }
    }

    public void setChecked(boolean checked) {
        try {
            checkView.setImageResource(checked ? R.drawable.checkshoppingcarton : R.drawable.checkshoppingcartoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
