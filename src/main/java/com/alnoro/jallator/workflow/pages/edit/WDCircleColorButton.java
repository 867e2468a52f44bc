package com.alnoro.jallator.workflow.pages.edit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Build;
import android.view.View;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

/**
 * Round colour swatch. Its background is a five-layer drawable that is rebuilt whenever the colour
 * or the selection changes.
 */
public class WDCircleColorButton extends WDCircleButton {
    public WDCircleColorButton(Context context, int color) {
        super(context);

        // Initialize color
        setColor2(color);

        // And respond to clicks
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClick(WDCircleColorButton.this);
                }

            }
        });
    }

    /**
     * Set the button color and refresh the button background.
     *
     * @param color The color to assign to the button.
     */
    public void setColor2(int color) {
        this.color = color;
        updateBackground();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        updateBackground();
    }

    /**
     * Calculate and assign the button background based on the current state of the button.
     */
    public void updateBackground() {
        int dipBorder = 4;

        // Clears the previous background before the layered one is rebuilt.
        setBackgroundResource(0);

        // Convert the border width from dp to pixels.
        dipBorder = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), dipBorder);
        // Rounding up to an even pixel count makes the half used as an inset exact. For example, 3
        // px becomes 4 px, giving an inset of 2.
        if (dipBorder % 2 != 0) { // nudge to even size
            dipBorder++;
        }
        int borderWidth = dipBorder / 2;

        // Convert the selection border width from dp to pixels.
        int dipSelectionBorder = 7;
        dipSelectionBorder = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), dipSelectionBorder);
        if (dipSelectionBorder % 2 != 0) { // nudge to even size
            dipSelectionBorder++;
        }
        int selectionBorder = dipSelectionBorder / 2;

        // Create the bottom transparent circle
        ShapeDrawable transparentRing = new ShapeDrawable(new ArcShape(0, 360));
        // In LayerDrawable's default nesting, a layer's padding insets the layers above it. This
        // transparent base therefore reserves room for the selection ring.
        transparentRing.setPadding(selectionBorder, selectionBorder, selectionBorder, selectionBorder);
        transparentRing.getPaint().setColor(Color.TRANSPARENT);
        transparentRing.getPaint().setStyle(Paint.Style.FILL);

        // Create the selection border
        ShapeDrawable selectionRing = new ShapeDrawable(new ArcShape(0, 360));
        selectionRing.setPadding(selectionBorder, selectionBorder, selectionBorder, selectionBorder);
        if (selected) {
            // When unselected, the ring is drawn transparent rather than removed, so the swatch
            // keeps the same size in both states.
            int selectColor = PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrColorButtonSelect);
            selectionRing.getPaint().setColor(selectColor);
        } else {
            selectionRing.getPaint().setColor(Color.TRANSPARENT);
        }
        selectionRing.getPaint().setStyle(Paint.Style.STROKE);
        selectionRing.getPaint().setStrokeWidth(dipSelectionBorder);


        // Create the colored center
        ShapeDrawable colorCircle = new ShapeDrawable(new ArcShape(0, 360));
        colorCircle.getPaint().setColor(this.color);
        colorCircle.getPaint().setStyle(Paint.Style.FILL);

        // Create the white border
        ShapeDrawable whiteRing = new ShapeDrawable(new ArcShape(0, 360));
        // The inset is half the stroke width. Because the stroke is centred on the oval's edge,
        // this keeps the ring inside the layer bounds.
        whiteRing.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        whiteRing.getPaint().setColor(Color.WHITE);
        whiteRing.getPaint().setStyle(Paint.Style.STROKE);
        whiteRing.getPaint().setStrokeWidth(dipBorder);

        // And finally make an ultra-thin grey border to be the outer edges of the bezel
        ShapeDrawable greyRing = new ShapeDrawable(new ArcShape(0, 360));
        greyRing.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        greyRing.getPaint().setColor(Color.parseColor("#ffa7a7a7"));
        greyRing.getPaint().setStyle(Paint.Style.STROKE);
        greyRing.getPaint().setStrokeWidth(1);  // one pixel, not scaled

        // Put it all together, bottom layer first
        Drawable[] layers = new Drawable[5];
        layers[0] = transparentRing;
        layers[1] = selectionRing;
        layers[2] = colorCircle;
        layers[3] = whiteRing;
        layers[4] = greyRing;

        // Use the layer drawable recipe to make a complex background.
        LayerDrawable masterBackground = new LayerDrawable(layers);
        // Pull the grey ring back out past the white ring's padding and to its outer stroke edge.
        masterBackground.setLayerInset(4, -dipBorder, -dipBorder, -dipBorder, -dipBorder);
        // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(masterBackground);
        } else {
            setBackground(masterBackground);
        }
    }

    /**
     * Get assigned color.
     *
     * @return the color
     */
    public int getColor() {
        return color;
    }

    @Override
    public JsonBackedModel getWDBackground() {
        // A plain colour swatch has no background model, so this always returns null.
        return null;
    }

}
