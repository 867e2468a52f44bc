package com.zalrolix.screens.mydeals.upsell;

import com.alnoro.jallator.SizeCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * The print sizes as the deal screens read them; the catalogue itself is the app's SizeCatalog.
 */
public class SizeDescriptions {
    private static final SizeDescriptions instance = new SizeDescriptions();

    /**
     * The physical size of a print.
     */
    public static class PhotoDimensions {
        public final SizeCatalog.SizeDescription size;
        /** The print's width and height (inches) as the size gives them. */
        public final float width;
        public final float height;

        public PhotoDimensions(SizeCatalog.SizeDescription size) {
            this.size = size;
            this.width = size.width;
            this.height = size.height;
        }
    }

    public static SizeDescriptions sharedController() {
        return instance;
    }

    public List<PhotoDimensions> getDimensions() {
        List<PhotoDimensions> list = new ArrayList<>();
        for (SizeCatalog.SizeDescription size : SizeCatalog.sharedController().getAllSizes()) {
            list.add(new PhotoDimensions(size));
        }
        return list;
    }

    /** A print size of the given name and sides (SizeCatalog's description of it). */
    public static PhotoDimensions createSizeDescription(String name, int area, int widthInches, int heightInches, float widthMm,
                                                        float heightMm, int resolution) {
        return new PhotoDimensions(SizeCatalog.createSizeDescription(name, area, widthInches, heightInches, widthMm, heightMm, resolution));
    }

    public static boolean isEaselType(String sizeName) {
        return SizeCatalog.isEaselType(sizeName);
    }
}
