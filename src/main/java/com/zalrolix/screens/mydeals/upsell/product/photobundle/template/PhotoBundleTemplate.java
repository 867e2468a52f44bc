package com.zalrolix.screens.mydeals.upsell.product.photobundle.template;


import java.util.ArrayList;

/**
 * The photo bundle's sheet: one slot per print size of the bundle (8x10, 5x7, 3.5x5) on a square
 * sheet of WIDTH x HEIGHT template units, ids "slot_0".. in that order (the bundle view edits
 * slot_0, the others repeat its photo). The landscape layout is the portrait one transposed.
 */
public class PhotoBundleTemplate {

    public enum Orientation {
        Portrait, Landscape;

        public boolean isLandscape() {
            return this == Landscape;
        }
    }

    private static final int WIDTH = 1000;
    private static final int HEIGHT = 1000;
    /** portrait slots: size name, left, top, width, height */
    private static final Object[][] PORTRAIT_SLOTS = {
            {"8x10", 40, 40, 560, 700},
            {"5x7", 640, 40, 300, 420},
            {"3.5x5", 640, 500, 210, 300},
    };

    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public ArrayList<PhotoSlot> getSlots(Orientation orientation) {
        ArrayList<PhotoSlot> slots = new ArrayList<>();
        for (int i = 0; i < PORTRAIT_SLOTS.length; i++) {
            Object[] s = PORTRAIT_SLOTS[i];
            int left = (Integer) s[1], top = (Integer) s[2], width = (Integer) s[3], height = (Integer) s[4];
            if (orientation == Orientation.Landscape) {
                slots.add(new PhotoSlot("slot_" + i, top, left, height, width, WIDTH, HEIGHT));
            } else {
                slots.add(new PhotoSlot("slot_" + i, left, top, width, height, WIDTH, HEIGHT));
            }
        }
        return slots;
    }

    /** The slot that prints the given size; a size the sheet has no slot for takes the first slot. */
    public String getSlotId(String size) {
        for (int i = 0; i < PORTRAIT_SLOTS.length; i++) {
            if (PORTRAIT_SLOTS[i][0].equals(size)) {
                return "slot_" + i;
            }
        }
        return "slot_0";
    }
}
