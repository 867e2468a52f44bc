/*
 * Wraps a ColorPaletteView in a frame. A tap on the palette is turned into a hex string and sent
 * to ShapeChangeListener.onShapeStyleChanged. Setting a colour from outside recolours the first
 * touch circle and moves it to that colour's dot, or to the first dot when the colour is not on
 * the palette.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.views.ColorPaletteView;

public class MDShapeColorMenuSubView extends FrameLayout {

    private ColorPaletteView colorPalette;
    private MDShapeMenuTabView.ShapeChangeListener shapeChangeListener;

    public MDShapeColorMenuSubView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // A clickable view consumes touches, so taps on empty areas of the frame do not reach the
        // views behind it.
        this.setClickable(true);
        colorPalette = new ColorPaletteView(context, -1);
        colorPalette.setOnColorPaletteClickListener(new ColorPaletteView.OnColorPaletteClickListener() {
            @Override
            public void onColorPaletteClick(int position, int color) {
                // With no listener set, palette taps are ignored.
                if (shapeChangeListener != null) {
                    String hexColor = DeviceUtils.hexStringForColor(color);
                    shapeChangeListener.onShapeStyleChanged(hexColor);
                }
            }
        });
        addView(colorPalette);
    }

    public void setOnShapeChangeListener(MDShapeMenuTabView.ShapeChangeListener listener) {
        shapeChangeListener = listener;
    }

    public void setSelectedColor(int selectedColor) {
        setDefColor(selectedColor);
    }

    public void setDefColor(int selectedColor) {
        // The exact value 0xDE000000 is swapped for 0xFF1F1337 before it is shown; every other
        // colour passes through unchanged.
        if (selectedColor == 0xDE000000) {
            selectedColor = 0xFF1F1337;
        }
        // reset the color palette
        if (null != colorPalette && colorPalette.getTouchCircleViews().size() > 0) {
            colorPalette.getTouchCircleViews().get(0).setInnerCircleColor(selectedColor);
            ColorPaletteView.ColorDotCoordinate coordinate = colorPalette.coordinateForColor(selectedColor);
            if (null != coordinate) {
                colorPalette.getTouchCircleViews().get(0).setPosition(coordinate.getX(), coordinate.getY());
            } else {
                // Fallback for a colour that has no dot on the palette. If there is no first dot
                // either, the circle keeps its old position even though its inner colour has
                // already changed.
                coordinate = colorPalette.getFirstColorDotCoordinate();
                if (null != coordinate) {
                    colorPalette.getTouchCircleViews().get(0).setPosition(coordinate.getX(), coordinate.getY());
                }
            }
        }
    }
}
