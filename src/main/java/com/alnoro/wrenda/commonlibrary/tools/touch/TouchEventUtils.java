package com.alnoro.wrenda.commonlibrary.tools.touch;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Touch event helpers.
 */
public class TouchEventUtils {

    /**
     * A copy of event in child's coordinates, as parent would hand it to child: moved by the
     * parent's scroll and the child's position, then through the inverse of the child's transform
     * (rotation, scale, translation).
     */
    public static MotionEvent transformEventForChildren(MotionEvent event, ViewGroup parent, View child) {
        MotionEvent transformed = MotionEvent.obtain(event);
        transformed.offsetLocation(parent.getScrollX() - child.getLeft(), parent.getScrollY() - child.getTop());
        Matrix matrix = child.getMatrix();
        if (!matrix.isIdentity()) {
            Matrix inverse = new Matrix();
            if (matrix.invert(inverse)) {
                transformed.transform(inverse);
            }
        }
        return transformed;
    }
}
