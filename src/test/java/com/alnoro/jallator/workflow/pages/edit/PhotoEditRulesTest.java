/*
 * Checks PhotoEditHelper's math without an activity. helper(side) configures a helper for a
 * 1200x800 photo on an 8x8 frame in a square container, then resets its meta to the default fill.
 * The tests compare offsets, zoom, rotation and the crop rect after moving, scaling, rotating, a
 * relative store and restore, and the face-aware crop. They also check the static sepia and gray
 * filters on a 2x1 bitmap. The face test leaves the FaceDetectionEnable preference switched on.
 */
package com.alnoro.jallator.workflow.pages.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import androidx.test.core.app.ApplicationProvider;

import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.fplib.mode.WDFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the tile editor rests on: crop and fit math, the face-aware crop, the filters. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditRulesTest {

    /** A 1200x800 photo on an 8x8 tile shown in a square container of the given side. */
    private static PhotoEditHelper helper(float side) {
        // resetMeta is called last, after the container, padding, view, frame and bitmap sizes
        // have been set.
        PhotoEditHelper h = new PhotoEditHelper();
        h.setContainerSize(new SizeF(side, side));
        // With zero padding the frame fills the whole container.
        h.setPadding(new RectF(0, 0, 0, 0));
        h.setViewSize(new SizeF(8, 8));
        h.setFrameName("8x8");
        h.setBitmapSize(new PhotoEditHelper.ImageSize(1200, 800));
        h.resetMeta();
        return h;
    }

    @Test
    public void landscapePhotoFillsTheSquareTileCentredAndTheStoredCropFollowsTheScreenSize() {
        PhotoEditHelper h = helper(800);
        PhotoEditHelper.ImageMeta meta = h.getMeta();
        // Filled: 1200x800 covers the 800x800 frame, 200 px cut on each side.
        assertEquals(-200f, meta.offsetX, 0.01f);
        // Zoom maps photo pixels to container pixels: the 800 px photo height fills an 800
        // container at zoom 1, so a 400 container's default is 0.5.
        assertEquals(0f, meta.offsetY, 0.01f);
        assertEquals(1f, meta.zoom, 0.001f);
        // The crop spans the photo's full 1200x800 at zoom 1, shifted 200 px left.
        assertEquals(new RectF(-200, 0, 1000, 800), meta.cropRect);

        // A drag and a zoom, stored relative to the default crop, come back in proportion on a
        // screen half the size.
        h.moveBy(100, 0);
        // Scales by 1.5 about the container centre, after the 100 px drag.
        h.scaleAroundPoint(new android.graphics.PointF(400, 400), 1.5f);
        PhotoEditHelper.ImageMeta stored = h.toRelativeMeta();
        PhotoEditHelper small = helper(400);
        small.applyRelativeMeta(stored);
        // Offsets and zoom on the half-size screen come back at exactly half, for example -200
        // becomes -100 and zoom 1 becomes 0.5.
        assertEquals(h.getMeta().offsetX / 2f, small.getMeta().offsetX, 0.01f);
        assertEquals(h.getMeta().offsetY / 2f, small.getMeta().offsetY, 0.01f);
        assertEquals(h.getMeta().zoom / 2f, small.getMeta().zoom, 0.001f);
    }

    @Test
    public void rotatingTurnsTheCropAQuarterAboutTheFrameCentre() {
        PhotoEditHelper h = helper(800);
        h.rotateClockwise();
        assertEquals(Math.PI / 2, h.getMeta().rotate, 0.001);
        // The origin (-200, 0) turns about (400, 400) to (800, -200).
        assertEquals(800f, h.getMeta().offsetX, 0.01f);
        assertEquals(-200f, h.getMeta().offsetY, 0.01f);
        // Turning back restores both the angle and the original offset.
        h.rotateCounterClockwise();
        assertEquals(0, h.getMeta().rotate, 0.001);
        assertEquals(-200f, h.getMeta().offsetX, 0.01f);
    }

    @Test
    public void faceAwareCropMovesTheCropTowardTheFaceOnlyWhenEnabled() {
        CartItem item = new CartItem();
        item.setFaceX(0.1);
        item.setFaceY(0.4);
        item.setFace(new WDFace(0.0, 0.25, 0.2, 0.3));

        // Disabled, applyFaceDetection leaves the default centred offset of -200.
        AppPreferences.instance().putBoolean("FaceDetectionEnable", false);
        PhotoEditHelper off = helper(800);
        off.setFromCartItem(item);
        off.applyFaceDetection();
        assertEquals(-200f, off.getMeta().offsetX, 0.01f);

        // The face sits at the left edge: the crop goes as far left as the photo allows.
        AppPreferences.instance().putBoolean("FaceDetectionEnable", true);
        PhotoEditHelper left = helper(800);
        left.setFromCartItem(item);
        left.applyFaceDetection();
        // An offset of 0 puts the photo's left edge at the frame's left edge, the furthest left
        // the crop can go.
        assertEquals(0f, left.getMeta().offsetX, 0.01f);

        item.setFace(new WDFace(0.8, 0.25, 0.2, 0.3));
        PhotoEditHelper right = helper(800);
        right.setFromCartItem(item);
        right.applyFaceDetection();
        // A face near the right edge gives -400 = 800 - 1200, which puts the photo's right edge at
        // the frame's right edge.
        assertEquals(-400f, right.getMeta().offsetX, 0.01f);
    }

    @Test
    public void sepiaWeighsTheChannelsAndGrayIsAZeroSaturationFilter() {
        Bitmap bmp = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // A pure red pixel and a white one, so the results show one channel's weights and the
        // per-channel sums.
        bmp.setPixel(0, 0, Color.rgb(255, 0, 0));
        bmp.setPixel(1, 0, Color.WHITE);
        Resources res = ApplicationProvider.getApplicationContext().getResources();
        BitmapDrawable drawable = new BitmapDrawable(res, bmp);

        Bitmap sepia = PhotoEditHelper.toSephia(drawable);
        // Red 255 maps to (74, 65, 51), about 0.29, 0.25 and 0.2 of the red input, and white maps
        // to (255, 226, 176).
        assertEquals(Color.rgb(74, 65, 51), sepia.getPixel(0, 0));
        assertEquals(Color.rgb(255, 226, 176), sepia.getPixel(1, 0));

        BitmapDrawable gray = PhotoEditHelper.grayBitmap(res, drawable);
        // Gray is applied as a color-matrix filter on the drawable, while the bitmap's pixels stay
        // unchanged.
        assertTrue(gray.getColorFilter() instanceof ColorMatrixColorFilter);
        // colorBitmap removes the filter again.
        assertEquals(null, PhotoEditHelper.colorBitmap(res, gray).getColorFilter());
    }
}
