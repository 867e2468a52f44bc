/*
 * Builds preview layouts for product mockups by copying a frame rectangle, a canvas width and
 * height, and an eight-value inset row from static per-product tables into a fresh EaselTemplate
 * subclass instance. The size-indexed tables hold three entries each and are read at the ordinal
 * that checkPhotoSize derives from a size description and, where given, a bitmap. There are four
 * static factories: two read the photo-frame or canvas tables, one resolves a registry product by
 * key for tile sets, and one switches on the product type. A returned template holds references to
 * the table objects themselves, not copies.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.workflow.pages.selectsize.EaselTemplate;

public class UpsellTemplate extends EaselTemplate
{

    public String imageUri;
    /**
     * Defaults to true, so templates from the upsell factories also report true. Only the canvas
     * factory clears it.
     */
    public boolean isPhotoFrame = true;

    /**
     * The bitmap only takes part in choosing the size index, and the template's backgroundImage is
     * left null. Index 0 of the photo-frame tables is all zeros, so a size that maps to ordinal 0
     * yields an empty frame rect with zero width and height.
     */
    public static UpsellTemplate createPhotoFrameTemplate(Bitmap backgroundImage, SizeCatalog.SizeDescription sizeDescription) {
        UpsellTemplate template = new UpsellTemplate();

        template.isPhotoFrame = true;
        int size = checkPhotoSize(sizeDescription, backgroundImage).ordinal();

        template.backgroundImage = null;
        // This stores the shared RectF from the static table, not a copy. Mutating
        // template.frameRect would change the table for every later template of that size.
        template.frameRect = photoFrameBounds[size];
        template.frameWidth = photoFrameWidths[size];
        template.frameHeight = photoFrameHeights[size];
        template.frameInsets = photoFrameInsets[size];

        return template;
    }

    /**
     * Follows the same steps as the photo-frame factory but reads the canvas tables and clears
     * isPhotoFrame. Canvas entries 0 and 1 are identical at 600x560, while entry 2 is wider at
     * 650x522.
     */
    public static UpsellTemplate createCanvasFrameTemplate(Bitmap backgroundImage, SizeCatalog.SizeDescription sizeDescription) {
        UpsellTemplate template = new UpsellTemplate();

        template.isPhotoFrame = false;
        int size = checkPhotoSize(sizeDescription, backgroundImage).ordinal();

        template.backgroundImage = null;
        template.frameRect = canvasBounds[size];
        template.frameWidth = canvasWidths[size];
        template.frameHeight = canvasHeights[size];
        template.frameInsets = canvasInsets[size];

        return template;
    }

    /**
     * Finds the registry product whose key equals productName. TextUtils.equals treats two nulls
     * as equal, so a null name matches only a product with a null key.
     */
    public static UpsellTemplate createUpsellTemplate(String productName, UpsellProductRegistry.UpsellProductType productType) {
        UpsellTemplate template = new UpsellTemplate();

        UpsellProductRegistry.UpsellProduct p = null;
        for (UpsellProductRegistry.UpsellProduct item : UpsellManager.getInstance().getUpsellProduct().getProducts()) {
            if (TextUtils.equals(item.getKey(), productName)) {
                p = item;
                break;
            }
        }
        if (p == null) {
            // Because of this fallback, an unknown or null name still yields a template, built
            // from the first listed product's rows and columns.
            p = UpsellManager.getInstance().getUpsellProduct().getProducts().get(0);
        }

        // Only TILESET fills anything here, and only the image URI and the canvas size; frameRect
        // and frameInsets keep whatever the new template holds. The tile count is row times
        // column, so a 2x2 product gives 4 and a 3x3 product gives 9. Any other count or product
        // type returns the template with imageUri still null.
        switch (productType) {
            case TILESET:
                switch (p.getRow() * p.getColumn()) {
                    case 4:
                        template.imageUri = "drawable://2131231504";
                        template.frameWidth = 1028;
                        template.frameHeight = 1048;
                        break;
                    case 9:
                        template.imageUri = "drawable://2131231505";
                        template.frameWidth = 1028;
                        template.frameHeight = 1100;
                        break;
                }
                break;
            default:
                break;
        }

        return template;
    }

    /**
     * Chooses the size index in priority order: a non-null bitmap together with the description,
     * then the description alone, and otherwise index 0. backgroundImage is nulled first, so only
     * a supplied bitmap ends up as the background.
     */
    public static UpsellTemplate createUpsellTemplate(Bitmap sourceImage,
            SizeCatalog.SizeDescription sizeDescription, UpsellProductRegistry.UpsellProductType productType) {
        UpsellTemplate template = new UpsellTemplate();

        int size = 0;

        template.backgroundImage = null;
        if (sourceImage  != null) {   // has background image
            size = checkPhotoSize(sizeDescription, sourceImage).ordinal();

            template.backgroundImage = sourceImage;
        }
        else if (sizeDescription != null) {
            // Without a bitmap, the one-argument overload decides the size from the description
            // alone.
            size = checkPhotoSize(sizeDescription).ordinal();
        }

        // Each listed product type copies the entry at the chosen index from its own four tables.
        // An unlisted type, including TILESET, falls to default and leaves the geometry unset.
        switch (productType) {
            case EASEL:
                template.frameRect = easelBounds[size];
                template.frameWidth = easelWidths[size];
                template.frameHeight = easelHeights[size];
                template.frameInsets = easelInsets[size];
                break;
            case CANVAS_SHIP:
                template.frameRect = canvasBounds[size];
                template.frameWidth = canvasWidths[size];
                template.frameHeight = canvasHeights[size];
                template.frameInsets = canvasInsets[size];
                break;
            case WALLFRAME:
                template.frameRect = wallFrameBounds[size];
                template.frameWidth = wallFrameWidths[size];
                template.frameHeight = wallFrameHeights[size];
                template.frameInsets = wallFrameInsets[size];
                break;
            case TSHIRT:
                template.frameRect = tshirtBounds[size];
                template.frameWidth = tshirtWidths[size];
                template.frameHeight = tshirtHeights[size];
                template.frameInsets = tshirtInsets[size];
                break;
            case TOTE:
                // Each of the four fields calls RegionHelper.isUS() separately to choose between
                // the US and international tables. The canvas comes out 700x1008 for the US and
                // 840x1030 otherwise.
                template.frameRect = RegionHelper.isUS() ? toteUsBounds[size] : toteIntlBounds[size];
                template.frameWidth = RegionHelper.isUS() ? toteUsWidths[size] : toteIntlWidths[size];
                template.frameHeight = RegionHelper.isUS() ? toteUsHeights[size] : toteIntlHeights[size];
                template.frameInsets = RegionHelper.isUS() ? toteUsInsets[size] : toteIntlInsets[size];
                break;
            case PLATE:
                template.frameRect = plateBounds[size];
                template.frameWidth = plateWidths[size];
                template.frameHeight = plateHeights[size];
                template.frameInsets = plateInsets[size];
                break;
            case PILLOW:
                template.frameRect = pillowBounds[size];
                template.frameWidth = pillowWidths[size];
                template.frameHeight = pillowHeights[size];
                template.frameInsets = pillowInsets[size];
                break;
            case MUG:
                template.frameRect = mugBounds[size];
                template.frameWidth = mugWidths[size];
                template.frameHeight = mugHeights[size];
                template.frameInsets = mugInsets[size];
                break;
            case ORNAMENT:
                template.frameRect = ornamentBounds[size];
                template.frameWidth = ornamentWidths[size];
                template.frameHeight = ornamentHeights[size];
                template.frameInsets = ornamentInsets[size];
                break;
            case JOURNAL:
                template.frameRect = journalBounds[size];
                template.frameWidth = journalWidths[size];
                template.frameHeight = journalHeights[size];
                template.frameInsets = journalInsets[size];
                break;
            case GROCERY:
                template.frameRect = groceryBounds[size];
                template.frameWidth = groceryWidths[size];
                template.frameHeight = groceryHeights[size];
                template.frameInsets = groceryInsets[size];
                break;
            case PUZZLE:
                // without a photo or size, fall back to the landscape layout
                if (sourceImage == null && size == 0) {
                    // Example: with no photo and no description, size stays 0 and is moved to 2. A
                    // description alone that maps to ordinal 0 is also moved to 2, which changes
                    // nothing in practice because puzzle entries 0 and 2 hold the same 1200x869
                    // landscape data.
                    size = 2;
                }
                template.frameRect = puzzleBounds[size];
                template.frameWidth = puzzleWidths[size];
                template.frameHeight = puzzleHeights[size];
                template.frameInsets = puzzleInsets[size];
                break;
            case POSTER:
                // Entries 0 and 1 place a tall inner rect (590 wide, 876 high) on the 900x900
                // canvas. Entry 2 uses a wide one (877 by 587) on the same canvas.
                template.frameRect = posterBounds[size];
                template.frameWidth = posterWidths[size];
                template.frameHeight = posterHeights[size];
                template.frameInsets = posterInsets[size];
                break;
            default:
                break;
        }

        return template;
    }

    // Photo Frame Template
    public static final RectF[] photoFrameBounds = {
            new RectF(0.0f,0.0f,0.0f,0.0f),
            new RectF(148,137,708,965),
            new RectF(179,115,956,703)
    };
    /**
     * Holds one row of eight values per size index. Row 0 is all zeros, matching the empty bounds
     * entry above it.
     */
    public static final int[][] photoFrameInsets = {
            {0,0,0,0,0,0,0,0},
            {0,14,-22,0,0,-20,30,10},
            {0,20,-12,0,0,-44,20,0},
    };
    /**
     * Entry 1 is 814x1100 and entry 2 is 1100x812, so entry 2 nearly transposes entry 1. Entry 0
     * is zero in both width and height.
     */
    public static final int[] photoFrameWidths = {0, 814, 1100};
    public static final int[] photoFrameHeights = {0, 1100, 812};


    /**
     * Laid out like the photo-frame tables, with entry 0 zeroed, but on larger canvases of
     * 1465x1691 and 1500x1394.
     */
    public static final RectF[] photoLargeBounds = {
            new RectF(0.0f,0.0f,0.0f,0.0f),
            new RectF(399,349,1075,1339),
            new RectF(281,343,1227,1040)
    };
    public static final int[][] photoLargeInsets = {
            {0,0,0,0,0,0,0,0},
            {0,21,-32,0,0,-34,36,0},
            {0,36,-22,0,0,-63,24,0},
    };
    public static final int[] photoLargeWidths = {0, 1465, 1500};
    public static final int[] photoLargeHeights = {0, 1691, 1394};

    /**
     * Uses the same three-entry layout with a zeroed entry 0; the canvases are 1283x1508 and
     * 1500x1485.
     */
    public static final RectF[] photoWideBounds = {
            new RectF(0.0f,0.0f,0.0f,0.0f),
            new RectF(193,189,1082, 1301),
            new RectF(157,293,1353,1178)
    };
    public static final int[][] photoWideInsets = {
            {0,0,0,0,0,0,0,0},
            {0,20,-60,0,0,-24,28,0},
            {0,20,-62,0,0,-44,45,0},
    };
    public static final int[] photoWideWidths = {0, 1283, 1500};
    public static final int[] photoWideHeights = {0, 1508, 1485};

    // Easel Template
    public static final RectF[] easelBounds = {
            new RectF(143, 29, 801, 950),
            new RectF(143, 29, 801, 950),
            new RectF(38, 199, 897, 813) };

    /**
     * Rows 0 and 1 are identical, as are the first two easelBounds entries, so ordinals 0 and 1
     * give the same easel layout. Row 2 differs, and it alone has a nonzero first value.
     */
    public static final int[][] easelInsets = {
            {0,13,-31,0,0,-77,30,-44},
            {0,13,-31,0,0,-77,30,-44},
            {86,21,-21,0,0,-43,96,0},
    };

    /**
     * The easel canvas is 950x950 at every size index; only the rect and the insets change with
     * the index.
     */
    public static final int[] easelWidths = {950, 950, 950};
    public static final int[] easelHeights = {950, 950, 950};

    // Canvas Template
    public static final RectF[] canvasBounds = {
            new RectF(122, 23, 497, 544),
            new RectF(122, 23, 497, 544),
            new RectF(86, 41, 652, 491) };

    /**
     * Unlike most product tables, these canvas rows are nonzero, and in each row the third and
     * fifth values are equal (-44 or -76).
     */
    public static final int[][] canvasInsets = {
            {0,0,-44,0,-44,-30,0,0},
            {0,0,-44,0,-44,-30,0,0},
            {0,0,-76,0,-76,-21,0,0},
    };

    public static final int[] canvasWidths = {600,600,650};
    public static final int[] canvasHeights = {560,560,522};

    //T-shirt
    public static final RectF[] tshirtBounds = {
            new RectF(345, 310, 760, 793),
            new RectF(345, 310, 760, 793),
            new RectF(345, 310, 760, 793) };

    /**
     * Every row is zero here, as in the pillow, plate, wall-frame, poster, tote, mug, ornament,
     * journal, grocery and puzzle inset tables. Of these products, only wall frame, poster and
     * puzzle change their bounds across size indexes.
     */
    public static final int[][] tshirtInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * A fixed 1096x1145 canvas is used for each size index.
     */
    public static final int[] tshirtWidths = {1096,1096,1096};
    public static final int[] tshirtHeights = {1145,1145,1145};

    // Pillow
    public static final RectF[] pillowBounds = {
            new RectF(95, 85, 811, 801),
            new RectF(95, 85, 811, 801),
            new RectF(95, 85, 811, 801) };

    public static final int[][] pillowInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The pillow canvas is 911x887 at every index, around the same 716-pixel square rect.
     */
    public static final int[] pillowWidths = {911,911,911};
    public static final int[] pillowHeights = {887,887,887};

    // Plate
    public static final RectF[] plateBounds = {
            new RectF(61, 54, 878, 872),
            new RectF(61, 54, 878, 872),
            new RectF(61, 54, 878, 872) };

    public static final int[][] plateInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The plate uses a 948x948 square canvas at every index.
     */
    public static final int[] plateWidths = {948,948,948};
    public static final int[] plateHeights = {948,948,948};

    // Wall Frame
    public static final RectF[] wallFrameBounds = {
            new RectF(118, 148, 407, 509),
            new RectF(118, 148, 407, 509),
            new RectF(163, 117, 526, 407) };

    /**
     * Every row is zero, so wall-frame placement depends only on the bounds and the canvas size.
     */
    public static final int[][] wallFrameInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * Entries 0 and 1 are portrait at 533x664 with a taller-than-wide rect. Entry 2 turns the
     * frame to landscape at 663x533, and its rect is 363 wide by 290 high.
     */
    public static final int[] wallFrameWidths = {533,533,663};
    public static final int[] wallFrameHeights = {664,664,533};

    // Poster
    public static final RectF[] posterBounds = {
            new RectF(158, 16, 748, 892),
            new RectF(158, 16, 748, 892),
            new RectF(15, 159, 892, 746) };

    public static final int[][] posterInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    public static final int[] posterWidths = {900,900,900};
    public static final int[] posterHeights = {900,900,900};

    // Tote
    public static final RectF[] toteUsBounds = {
            new RectF(4,302,694,994),
            new RectF(4,302,694,994),
            new RectF(4,302,694,994) };

    public static final int[][] toteUsInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    public static final int[] toteUsWidths = {700,700,700};
    public static final int[] toteUsHeights = {1008,1008,1008};

    /**
     * These international tables replace the US tote tables whenever RegionHelper.isUS() returns
     * false.
     */
    public static final RectF[] toteIntlBounds = {
            new RectF(8,343,830,1082),
            new RectF(8,343,830,1082),
            new RectF(8,343,830,1082) };

    public static final int[][] toteIntlInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    public static final int[] toteIntlWidths = {840,840,840};
    public static final int[] toteIntlHeights = {1030,1030,1030};

    // Mug
    public static final RectF[] mugBounds = {
            new RectF(77,147,862,1053),
            new RectF(77,147,862,1053),
            new RectF(77,147,862,1053) };

    public static final int[][] mugInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The mug canvas is 1362x1196 at every size index.
     */
    public static final int[] mugWidths = {1362,1362,1362};
    public static final int[] mugHeights = {1196,1196,1196};

    //Ornament
    public static final RectF[] ornamentBounds = {
            new RectF(390,310,694,614),
            new RectF(390,310,694,614),
            new RectF(390,310,694,614) };

    public static final int[][] ornamentInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The ornament canvas is 1100x800, around a 304-pixel square rect.
     */
    public static final int[] ornamentWidths = {1100,1100,1100};
    public static final int[] ornamentHeights = {800,800,800};

    // Journal
    public static final RectF[] journalBounds = {
            new RectF(226,206,1980,2644),
            new RectF(226,206,1980,2644),
            new RectF(226,206,1980,2644) };

    public static final int[][] journalInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The journal canvas is 2180x2850, the largest in this file, so its bounds run to 2644.
     */
    public static final int[] journalWidths = {2180,2180,2180};
    public static final int[] journalHeights = {2850,2850,2850};

    //Grocery
    public static final RectF[] groceryBounds = {
            new RectF(57, 259, 851, 1139),
            new RectF(57, 259, 851, 1139),
            new RectF(57, 259, 851, 1139) };

    public static final int[][] groceryInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * The grocery canvas is 904x1200 at every index.
     */
    public static final int[] groceryWidths = {904,904,904};
    public static final int[] groceryHeights = {1200,1200,1200};

    //Puzzle
    public static final RectF[] puzzleBounds = {
            new RectF(17,-21,1178, 893),
            new RectF(-22,19,891, 1179),
            new RectF(17,-21,1178, 893) };

    public static final int[][] puzzleInsets = {
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0,0},
    };

    /**
     * Entry 1 is the portrait 869x1200 layout, and entries 0 and 2 are landscape. Every puzzle
     * rect extends past its canvas edges, for example a top of -21 and a bottom of 893 on an
     * 869-high canvas.
     */
    public static final int[] puzzleWidths = {1200,869,1200};
    public static final int[] puzzleHeights = {869,1200,869};

    // Tile Set
    public static final Point tileOffset = new Point(106, 106);
    /**
     * Holds six points that, like tileOffset, do not vary with any size index.
     */
    public static final Point[] tileAnchors = {
                new Point(1027, 818),
                new Point(1088, 692),
                new Point(1088, 817),
                new Point(1027, 561),
                new Point(1148, 563),
                new Point(1148, 499),
            };

    /**
     * Holds four rectangles, one per tile of the four-tile layout, whose canvas the product-name
     * factory sets to 1028x1048. Each row of tileSet4Insets lines up with the rectangle at the
     * same index.
     */
    public static final RectF[] tileSet4Bounds = {
            new RectF(104, 86, 540, 522),
            new RectF(497, 46, 970, 519),
            new RectF(106, 540, 531, 967),
            new RectF(500, 535, 958, 994),
    };

    public static final int[][] tileSet4Insets = {
            {0,30,-67,0,-67,-2,0,0},
            {0,39,-50,0,-50,-8,0,0},
            {0,6,-60,0,-60,0,0,-23},
            {0,10,-42,0,-42,0,0,-22},
    };

    /**
     * Holds nine rectangles in three rows of three for the nine-tile layout on the 1028x1100
     * canvas; the bottom row reaches y = 1017.
     */
    public static final RectF[] tileSet9Bounds = {
            new RectF(106, 94, 394, 382),
            new RectF(352, 64, 655, 369),
            new RectF(621, 25, 953, 358),
            new RectF(108, 391, 381, 663),
            new RectF(351, 381, 642, 673),
            new RectF(623, 370, 933, 681),
            new RectF(107, 675, 383, 951),
            new RectF(352, 684, 648, 980),
            new RectF(622, 696, 941, 1017)
    };

    /**
     * Row order follows tileSet9Bounds, so index i of both tables refers to the same tile.
     */
    public static final int[][] tileSet9Insets = {
            {0,22,-60,0,-60,-10,0,0},
            {0,30,-40,0,-40,-10,0,0},
            {0,36,-33,0,-39,-12,0,0},
            {0,8,-44,0,-44,0,0,-8},
            {0,11,-35,0,-35,0,0,-8},
            {0,9,-19,0,-19,0,0,-8},
            {0,0,-52,5,-52,0,0,-24},
            {0,0,-48,9,-49,0,0,-31},
            {0,0,-29,10,-29,0,0,-30}
    };
}
