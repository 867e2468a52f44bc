/*
 * Lazily decodes and holds easel background bitmaps in soft-reference slots, one slot per photo
 * orientation, and supplies fixed mask rectangles for the standard and "easel_8x10" easels. Every
 * slot array has three entries indexed by PhotoOrientation.ordinal(), so square, vertical and
 * horizontal map to 0, 1 and 2. On a miss the getters decode through decodeScaledBitmap and keep
 * the result only softly, so the garbage collector may drop it and the next call decodes it again.
 * recycleAll frees every cached bitmap, after which any bitmap handed out earlier must no longer
 * be drawn.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.workflow.pages.selectsize.EaselTemplate.PhotoOrientation;
import com.zalrolix.fptiles.ww.R;

import java.lang.ref.SoftReference;

public class EaselImageCache {

    private static SoftReference<Bitmap>[] easelOverlayCache = new SoftReference[3];
    private static SoftReference<Bitmap>[] easelSecondaryCache = new SoftReference[3];
    private static SoftReference<Bitmap>[] easelBGCache = new SoftReference[3];
    private static SoftReference<Bitmap>[] easelBG8x10Cache = new SoftReference[3];

    /**
     * Returns the standard easel background for the orientation, decoding it at full size on the
     * first call or after the soft reference was cleared. An empty slot and a cleared referent
     * both count as a miss. If decoding yields null, the slot holds a reference to null and null
     * is returned, so the next call tries again. An OutOfMemoryError thrown while decoding reaches
     * the catch here and also becomes null instead of reaching the caller.
     */
    public static Bitmap getEaselBGImage(PhotoOrientation orientation) {
        try {
            if (EaselImageCache.easelBGCache[orientation.ordinal()] == null || EaselImageCache.easelBGCache[orientation.ordinal()].get() == null) {
                // Landscape is the starting value so that imageResource is always assigned before
                // the switch, even though all three orientations are matched below.
                int imageResource = R.drawable.easel_v2_overly_landscape;
                switch (orientation) {
                    case PHOTO_HORIZONTAL: {
                        imageResource = R.drawable.easel_v2_overly_landscape;
                        break;
                    }
                    case PHOTO_VERTICAL: {
                        imageResource = R.drawable.easel_v2_overly_portrait;
                        break;
                    }
                    case PHOTO_SQUARE: {
                        imageResource = R.drawable.easel_v2_overly_square;
                        break;
                    }
                }
                final Bitmap image = decodeScaledBitmap(imageResource, 1, false);
                EaselImageCache.easelBGCache[orientation.ordinal()] = new SoftReference<Bitmap>(image);
            }
            return EaselImageCache.easelBGCache[orientation.ordinal()].get();
        }
        catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Same lazy-decode pattern as getEaselBGImage but with the 8x10 drawables and a separate slot
     * array, so the two easel kinds never overwrite each other's bitmaps.
     */
    public static Bitmap getEaselBGImage8x10(PhotoOrientation orientation) {
        try {
            if (EaselImageCache.easelBG8x10Cache[orientation.ordinal()] == null || EaselImageCache.easelBG8x10Cache[orientation.ordinal()].get() == null) {
                int imageResource = R.drawable.easel_v2_810_overly_landscape;
                switch (orientation) {
                    case PHOTO_HORIZONTAL: {
                        imageResource = R.drawable.easel_v2_810_overly_landscape;
                        break;
                    }
                    case PHOTO_VERTICAL: {
                        imageResource = R.drawable.easel_v2_810_overly_portrait;
                        break;
                    }
                    // Square uses the portrait drawable, in line with EaselTemplate, where the
                    // square and vertical 8x10 entries carry identical frame values.
                    case PHOTO_SQUARE: {
                        imageResource = R.drawable.easel_v2_810_overly_portrait;
                        break;
                    }
                }
                final Bitmap image = decodeScaledBitmap(imageResource, 1, false);
                EaselImageCache.easelBG8x10Cache[orientation.ordinal()] = new SoftReference<Bitmap>(image);
            }
            return EaselImageCache.easelBG8x10Cache[orientation.ordinal()].get();
        }
        catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Picks the mask set by easel name: only "easel_8x10", compared ignoring case, gets the 8x10
     * rectangles, and any other name falls back to the default set. A null name throws
     * NullPointerException at equalsIgnoreCase.
     */
    public static Rect getEaselMaskImageCommon(PhotoOrientation orientation, String easelSize) {
        if (easelSize.equalsIgnoreCase("easel_8x10")) {
            return getEaselMaskImage(orientation);
        }
        return getEaselMaskImageDefault(orientation);
    }

    /**
     * Builds a new Rect anchored at the origin on every call, so callers may change it without
     * affecting later calls; a horizontal photo, for example, gets 0,0 to 1058,764, which is 1058
     * by 764 pixels.
     */
    public static Rect getEaselMaskImage(PhotoOrientation orientation) {
        try {
            Rect rect = new Rect();
            rect.left = 0;
            rect.top = 0;
            switch (orientation) {
                case PHOTO_HORIZONTAL: {
                    rect.right = 1058;
                    rect.bottom = 764;
                    break;
                }
                case PHOTO_VERTICAL: {
                    rect.right = 780;
                    rect.bottom = 1069;
                    break;
                }
                case PHOTO_SQUARE: {
                    rect.right = 768;
                    rect.bottom = 722;
                    break;
                }
            }
            return rect;
        }
        catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * In the default set, vertical and square share the same 866 by 1069 rectangle, while
     * horizontal gets 1061 by 846.
     */
    private static Rect getEaselMaskImageDefault(PhotoOrientation orientation) {
        try {
            Rect rect = new Rect();
            rect.left = 0;
            rect.top = 0;
            switch (orientation) {
                case PHOTO_HORIZONTAL: {
                    rect.right = 1061;
                    rect.bottom = 846;
                    break;
                }
                case PHOTO_VERTICAL: {
                    rect.right = 866;
                    rect.bottom = 1069;
                    break;
                }
                case PHOTO_SQUARE: {
                    rect.right = 866;
                    rect.bottom = 1069;
                    break;
                }
            }
            return rect;
        }
        catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Recycles the overlay and secondary bitmaps for one orientation. A slot is nulled only when
     * its referent was still alive; a slot whose soft reference was already cleared stays in
     * place, which the getters treat as a miss anyway.
     */
    private static void recycleOverlay(final PhotoOrientation orientation) {
        if (EaselImageCache.easelOverlayCache[orientation.ordinal()] != null) {
            final Bitmap image = EaselImageCache.easelOverlayCache[orientation.ordinal()].get();
            if (image != null) {
                image.recycle();
                EaselImageCache.easelOverlayCache[orientation.ordinal()] = null;
            }
        }
        if (EaselImageCache.easelSecondaryCache[orientation.ordinal()] != null) {
            final Bitmap image = EaselImageCache.easelSecondaryCache[orientation.ordinal()].get();
            if (image != null) {
                image.recycle();
                EaselImageCache.easelSecondaryCache[orientation.ordinal()] = null;
            }
        }
    }

    /**
     * Recycles both background slots for one orientation, the standard one and the 8x10 one, with
     * the same handling of empty slots and cleared references as recycleOverlay.
     */
    private static void recycleBG(final PhotoOrientation orientation) {
        if (EaselImageCache.easelBGCache[orientation.ordinal()] != null) {
            final Bitmap image = EaselImageCache.easelBGCache[orientation.ordinal()].get();
            if (image != null) {
                image.recycle();
                EaselImageCache.easelBGCache[orientation.ordinal()] = null;
            }
        }
        if (EaselImageCache.easelBG8x10Cache[orientation.ordinal()] != null) {
            final Bitmap image = EaselImageCache.easelBG8x10Cache[orientation.ordinal()].get();
            if (image != null) {
                image.recycle();
                EaselImageCache.easelBG8x10Cache[orientation.ordinal()] = null;
            }
        }
    }

    /**
     * Covers all three orientations for both slot groups. Recycled bitmaps cannot be drawn, so
     * callers must drop any bitmaps they got from the getters before calling this.
     */
    static void recycleAll() {
        recycleOverlay(PhotoOrientation.PHOTO_SQUARE);
        recycleOverlay(PhotoOrientation.PHOTO_VERTICAL);
        recycleOverlay(PhotoOrientation.PHOTO_HORIZONTAL);
        recycleBG(PhotoOrientation.PHOTO_SQUARE);
        recycleBG(PhotoOrientation.PHOTO_VERTICAL);
        recycleBG(PhotoOrientation.PHOTO_HORIZONTAL);
    }

    /**
     * Decodes a drawable from the application's resources with the given sample size: a scale of 1
     * keeps full resolution, and 2 would halve both width and height. The first pass with
     * inJustDecodeBounds set reads only the image header and allocates no pixels.
     */
    private static Bitmap decodeScaledBitmap(final int resId, final int scale, final boolean highgrade) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            if (Build.VERSION.SDK_INT < 11 && highgrade) {
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            }
            bitmap = BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId, options);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
