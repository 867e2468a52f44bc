package com.zalrolix.fplib.facedetection;

import android.graphics.PointF;

import com.zalrolix.fplib.mode.WDFace;

import java.util.ArrayList;
import java.util.List;

/**
 * The faces found on one photo: each face, the face that encloses them all, and its centre as the
 * crop anchor (fractions of the photo size; null anchor and face when no face was found).
 */
public class WDFaceResult {

    private final List<WDFace> faces;
    private final WDFace face;
    private final PointF anchor;

    public WDFaceResult(List<WDFace> faces) {
        this.faces = faces == null ? new ArrayList<WDFace>() : faces;
        if (this.faces.isEmpty()) {
            face = null;
            anchor = null;
        } else {
            double left = 1, top = 1, right = 0, bottom = 0;
            for (WDFace f : this.faces) {
                left = Math.min(left, f.x);
                top = Math.min(top, f.y);
                right = Math.max(right, f.x + f.width);
                bottom = Math.max(bottom, f.y + f.height);
            }
            face = new WDFace(left, top, right - left, bottom - top);
            anchor = new PointF((float) (left + right) / 2f, (float) (top + bottom) / 2f);
        }
    }

    public List<WDFace> getFaces() {
        return faces;
    }

    public WDFace getFace() {
        return face;
    }

    public PointF getAnchor() {
        return anchor;
    }
}
