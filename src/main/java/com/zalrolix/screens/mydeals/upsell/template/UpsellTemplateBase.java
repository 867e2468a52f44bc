package com.zalrolix.screens.mydeals.upsell.template;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.jallator.workflow.pages.selectsize.EaselTemplate;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;

/**
 * A product frame a photo is shown in: the frame picture's size (width x height), the photo's window
 * in it (rects) with the 8 corner offsets of the window (margins), and the photo. The row of a
 * product's tables follows the photo's orientation, as the tile editor's easel frames do.
 */
public class UpsellTemplateBase {
    public Bitmap bitmap;
    public RectF rects;
    public int width;
    public int height;
    public int[] margins;
    /** Corner radii of the product page (8 values as Path.addRoundRect takes them), 0 for square corners. */
    public float[] cornerRadii = new float[8];

    /** Square, vertical or horizontal, from the print size and, when it is not square, the photo. */
    public static EaselTemplate.PhotoOrientation checkPhotoSize(SizeDescriptions.PhotoDimensions photoSize, Bitmap bitmap) {
        return EaselTemplate.checkPhotoSize(photoSize != null ? photoSize.size : null, bitmap);
    }

    /** Square, vertical or horizontal, from the print size alone. */
    public static EaselTemplate.PhotoOrientation checkPhotoSize(SizeDescriptions.PhotoDimensions photoSize) {
        return EaselTemplate.checkPhotoSize(photoSize.size);
    }
}
