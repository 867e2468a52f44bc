package com.zalrolix;

import android.graphics.Bitmap;
import android.graphics.RectF;

import androidx.collection.ArrayMap;

import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.list.DealListItem;

import java.util.Locale;

/**
 * Page templates of the products: the frame a deal row draws its preview in (My Deals list), in
 * template units of a templateWidth-wide square, with the photo window inside it, and the fixed
 * rects of the quick-look dialog (1025 x 1452 units) and the list header.
 */
public class PageTemplate {

    /**
     * Thumbnail drawable per product type id; a type ordered twice is keyed by minus type times
     * two (5 -> -10). Every type shows the plain placeholder until product art exists.
     */
    public static final ArrayMap<Integer, Integer> productDrawables = new ArrayMap<>();

    static {
        for (int type : new int[] {1, 2, 5, 35, 41, -10, -70, -82}) {
            productDrawables.put(type, R.drawable.ic_empty);
        }
    }

    /** Quick-look dialog: the top picture and the bottom (skip) picture, in 1025-unit design width. */
    public static final RectF dialogTopRect = new RectF(112, 60, 912, 620);
    public static final RectF dialogBottomRect = new RectF(262, 1240, 762, 1392);
    /** List header: the background picture, its top = height of the action area above it. */
    public static final RectF headerRect = new RectF(0, 220, 1610, 700);

    /** Product families; the name is the SKU prefix the list compares against. */
    public enum TemplateType {
        PHOTO_TILE("phototiles"), PHOTOBOOK("photobook"), HOLIDAY_CARD("holidaycard"), GIFTBOX("giftbox"), GIFT("gift"),
        DYNAMIC("dynamic"), FRAME("frame"), CANVAS("canvas"), EASEL("easel"), TOTE("tote"), PILLOW("pillow"), PLATE("plate"),
        GROCERY("grocery"), TSHIRT("tshirt"), JOURNAL("journal"), ORNAMENT("ornament"), WOODENHEART("woodenheart"), MUG("mug"),
        MAGNET("magnet"), PRINT("print");

        private final String name;

        TemplateType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** The family whose name starts the key ("mug_11oz" -> MUG); PRINT when none does. */
        static TemplateType forKey(String key) {
            String lower = key == null ? "" : key.toLowerCase(Locale.US);
            for (TemplateType type : values()) {
                if (type != PRINT && lower.startsWith(type.name)) {
                    return type;
                }
            }
            return PRINT;
        }
    }

    public static final float TEMPLATE_WIDTH = 450;

    public TemplateType type = TemplateType.PRINT;
    public float templateWidth = TEMPLATE_WIDTH;
    public int frameResId = R.drawable.deal_frame;
    public int placeholderResId = R.drawable.default_preview;
    /** The photo window and its 8 corner offsets (x, y of top-left, top-right, bottom-right, bottom-left). */
    public RectF photoRect = new RectF(45, 45, 405, 405);
    public float[] corners = new float[8];
    /** Tile windows of the photo-tile frames (four in a 2 x 2 grid; three frames use the first three). */
    public RectF[] tileRects;
    public float[][] tileCorners;
    /** Dynamic products: the picture behind the photo and the row's preview picture. */
    public String photoBackgroundUrl;
    public String backgroundUrl;

    /**
     * The template of a product SKU. The photo, when given, turns the window to its orientation
     * (a landscape photo gets a landscape window); margin is the window's inset in tenths of the
     * template width (0 = 45 units), padding its extra inset in units.
     */
    public static PageTemplate createTemplate(Bitmap photo, int margin, int padding, String key) {
        PageTemplate template = new PageTemplate();
        template.type = TemplateType.forKey(key);
        float inset = (margin > 0 ? margin * TEMPLATE_WIDTH / 10f : 45) + padding;
        template.photoRect = new RectF(inset, inset, TEMPLATE_WIDTH - inset, TEMPLATE_WIDTH - inset);
        if (photo != null && photo.getHeight() > 0 && photo.getWidth() != photo.getHeight()) {
            float side = template.photoRect.width();
            float shortSide = side * Math.min(photo.getWidth(), photo.getHeight()) / Math.max(photo.getWidth(), photo.getHeight());
            float gap = (side - shortSide) / 2;
            if (photo.getWidth() > photo.getHeight()) {
                template.photoRect.inset(0, gap);
            } else {
                template.photoRect.inset(gap, 0);
            }
        }
        switch (template.type) {
            case PHOTO_TILE:
                float half = TEMPLATE_WIDTH / 2;
                template.tileRects = new RectF[] {new RectF(30, 30, half - 8, half - 8), new RectF(half + 8, 30, TEMPLATE_WIDTH - 30, half - 8),
                        new RectF(30, half + 8, half - 8, TEMPLATE_WIDTH - 30), new RectF(half + 8, half + 8, TEMPLATE_WIDTH - 30, TEMPLATE_WIDTH - 30)};
                template.tileCorners = new float[4][8];
                template.placeholderResId = R.drawable.select_layout_tile_placeholder;
                break;
            case PILLOW:
                template.placeholderResId = R.drawable.pillow_placeholder;
                break;
            default:
                break;
        }
        return template;
    }

    /**
     * A dynamic product's template from its list item (the deal's "overlays"): the first item is
     * the photo window, in units of the item's width. Null without an item or window.
     */
    public static PageTemplate createTemplate(Bitmap photo, int margin, int padding, DealListItem listItem) {
        if (listItem == null || listItem.getItems() == null || listItem.getItems().isEmpty()) {
            return null;
        }
        PageTemplate template = createTemplate(photo, margin, padding, TemplateType.DYNAMIC.getName());
        if (listItem.getWidth() > 0) {
            template.templateWidth = listItem.getWidth();
        }
        template.photoRect = new RectF(listItem.getItems().get(0));
        template.backgroundUrl = listItem.getBackgroundUrl();
        template.photoBackgroundUrl = listItem.getPhotoBackgroundUrl();
        return template;
    }
}
