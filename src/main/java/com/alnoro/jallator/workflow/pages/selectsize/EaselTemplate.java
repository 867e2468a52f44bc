/*
 * Builds the layout for showing a photo on an easel. createEaselTemplate picks an orientation with
 * checkPhotoSize, then takes the background bitmap from EaselImageCache and the frame rectangle,
 * size and insets for that orientation from static tables. The tables are indexed by
 * PhotoOrientation.ordinal(), so each array must keep the enum's square, vertical, horizontal
 * order. Sizes named "easel_8x10" use the 8x10 tables and drawables, and all other sizes use the
 * defaults.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;

public class EaselTemplate {
    /**
     * May be null when EaselImageCache could not decode the image or ran out of memory.
     */
    public Bitmap backgroundImage;
    public RectF frameRect;
    public int frameWidth;
    public int frameHeight;
    public int[] frameInsets;

    /**
     * Entry 0 is square, 1 is vertical and 2 is horizontal; for example, the vertical default
     * frame spans 130,37 to 915,1107, which is 785 by 1070.
     */
    public static final RectF[] defaultFrameRects;
    private static final int[][] defaultFrameInsets;
    private static final RectF[] easel8x10FrameRects;
    private static final int[][] easel8x10FrameInsets;
    private static final int[] defaultFrameWidths;
    private static final int[] defaultFrameHeights;
    private static final int[] easel8x10FrameWidths;
    private static final int[] easel8x10FrameHeights;

    static {
        defaultFrameRects = new RectF[] { new RectF(146.0f, 41.0f, 915.0f, 773.0f), new RectF(130.0f, 37.0f, 915.0f, 1107.0f), new RectF(148.0f, 133.0f, 1221.0f, 900.0f) };
        defaultFrameInsets = new int[][] { new int[] { 0, 10, -33, 0, 0, -34, 19, 0 }, new int[] { 0, 6, -50, 0, 0, -39, 36, 0 }, new int[] { 14, 7, -27, 7, 0, -27, 24, 5 } };
        // In the 8x10 tables the square and vertical entries are identical, so both orientations
        // get the same layout.
        easel8x10FrameRects = new RectF[] { new RectF(115.0f, 40.0f, 972.0f, 1107.0f), new RectF(115.0f, 40.0f, 972.0f, 1107.0f), new RectF(154.0f, 91.0f, 1215.0f, 936.0f) };
        easel8x10FrameInsets = new int[][] { new int[] { 0, 4, -45, 0, 0, -48, 35, 0 }, new int[] { 0, 4, -45, 0, 0, -48, 35, 0 }, new int[] { 15, 6, -32, 0, 0, -31, 15, 0 } };
        defaultFrameWidths = new int[] { 1034, 1034, 1256 };
        defaultFrameHeights = new int[] { 811, 1142, 1034 };
        easel8x10FrameWidths = new int[] { 981, 981, 1256 };
        easel8x10FrameHeights = new int[] { 1142, 1142, 1034 };
    }

    /**
     * Templates share the static RectF and inset arrays by reference, so changing frameRect or
     * frameInsets on one template changes them for every later template of that orientation and
     * easel kind. currentSize must not be null here, because its name is read after checkPhotoSize
     * returns.
     */
    public static EaselTemplate createEaselTemplate(final Bitmap photoBitmap, final SizeCatalog.SizeDescription currentSize) {
        final EaselTemplate template = new EaselTemplate();
        final PhotoOrientation orientation = checkPhotoSize(currentSize, photoBitmap);
        final int index = orientation.ordinal();
        if (currentSize.name.equalsIgnoreCase("easel_8x10")) {
            template.backgroundImage = EaselImageCache.getEaselBGImage8x10(orientation);
            template.frameRect = EaselTemplate.easel8x10FrameRects[index];
            template.frameWidth = EaselTemplate.easel8x10FrameWidths[index];
            template.frameHeight = EaselTemplate.easel8x10FrameHeights[index];
            template.frameInsets = EaselTemplate.easel8x10FrameInsets[index];
        }
        else {
            template.backgroundImage = EaselImageCache.getEaselBGImage(orientation);
            template.frameRect = EaselTemplate.defaultFrameRects[index];
            template.frameWidth = EaselTemplate.defaultFrameWidths[index];
            template.frameHeight = EaselTemplate.defaultFrameHeights[index];
            template.frameInsets = EaselTemplate.defaultFrameInsets[index];
        }
        return template;
    }

    /**
     * A square print size decides the result directly; otherwise the photo decides. A bitmap
     * accepted by PhotoEditHelper.isAlmostSquareBitmap counts as square, a taller one as vertical,
     * and any other as horizontal. For example, a non-square size with a 3000 by 2000 bitmap that
     * is not accepted as almost square gives PHOTO_HORIZONTAL, whichever way the size itself is
     * oriented. With a null size, only the bitmap checks run.
     */
    public static PhotoOrientation checkPhotoSize(final SizeCatalog.SizeDescription currentSize, final Bitmap photoBitmap) {
        if (currentSize == null) {
            if (PhotoEditHelper.isAlmostSquareBitmap(photoBitmap)) {
                return PhotoOrientation.PHOTO_SQUARE;
            }
            if (photoBitmap.getHeight() > photoBitmap.getWidth()) {
                return PhotoOrientation.PHOTO_VERTICAL;
            }
            return PhotoOrientation.PHOTO_HORIZONTAL;
        }
        else {
            // The tolerance of 1.0E-5 treats a width and height that differ by less than that as a
            // square size.
            if (Math.abs(currentSize.width - currentSize.height) < 1.0E-5) {
                return PhotoOrientation.PHOTO_SQUARE;
            }
            if (PhotoEditHelper.isAlmostSquareBitmap(photoBitmap)) {
                return PhotoOrientation.PHOTO_SQUARE;
            }
            if (photoBitmap.getHeight() > photoBitmap.getWidth()) {
                return PhotoOrientation.PHOTO_VERTICAL;
            }
            return PhotoOrientation.PHOTO_HORIZONTAL;
        }
    }

    /**
     * Size-only variant that never looks at a photo: a size 8 wide and 10 high gives
     * PHOTO_VERTICAL, and 10 by 8 gives PHOTO_HORIZONTAL. A null size throws NullPointerException.
     */
    public static PhotoOrientation checkPhotoSize(final SizeCatalog.SizeDescription currentSize) {
        if (Math.abs(currentSize.width - currentSize.height) < 1.0E-5) {
            return PhotoOrientation.PHOTO_SQUARE;
        }
        if (currentSize.height > currentSize.width) {
            return PhotoOrientation.PHOTO_VERTICAL;
        }
        return PhotoOrientation.PHOTO_HORIZONTAL;
    }

    /**
     * The declaration order fixes the ordinals 0, 1 and 2 that index every per-orientation array
     * here and in EaselImageCache, so reordering the constants would swap images and frames.
     */
    public enum PhotoOrientation {
        PHOTO_SQUARE,
        PHOTO_VERTICAL,
        PHOTO_HORIZONTAL;
    }
}
