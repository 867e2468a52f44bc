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

        public PhotoDimensions(SizeCatalog.SizeDescription size) {
            this.size = size;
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

    public static boolean isEaselType(String sizeName) {
        return SizeCatalog.isEaselType(sizeName);
    }
}
