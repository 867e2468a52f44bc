package com.zalrolix.screens.mydeals.upsell;

import java.util.Locale;

/**
 * Kinds of deal products; the name is persisted as the last product type.
 */
public enum ProductType {
    NORMAL_PRINT, ALL, FP, PT, PB,
    GIFTBOX, FRAME, EASEL, CANVAS_SHIP, TSHIRT, PILLOW, PLATE, WALLFRAME, POSTER, TOTE, MUG, ACRYLIC, ORNAMENT,
    JOURNAL, GROCERY, PUZZLE, MAGNET, BLANKET, MASK, DYNAMIC, POPSOCKET, HOLIDAY_CARD, STAMP, TILE, WOODENHEART,
    PHOTOBUNDLE, PHOTOBOOK, PHOTOBOOK_GIF, PHOTOTILE, PHOTOTILES_GIF, ANIMATION_GIF, COMBO_PB_PT_PCA, PCA, INK, FC,
    GIFT, GIFT_GIF, GIFT_VIDEO;

    /** the name used in tracking */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }

    /** The same name, as stored keys use it (e.g. "dynamic_last_edit_template_id"). */
    public String getValue() {
        return getName();
    }
}
