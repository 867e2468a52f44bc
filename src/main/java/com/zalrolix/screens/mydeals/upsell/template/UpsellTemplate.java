/*
 * Supplies the layout geometry for placing a photo on a product preview. For each product type,
 * parallel static tables give a background drawable id, the RectF the photo fills, the template's
 * width and height, and an eight-entry margin array. createUpsellTemplate picks a row index,
 * either from checkPhotoSize's ordinal or from an explicit size, and a switch on ProductType
 * copies that row of the product's tables onto a new template. RegionChecks chooses between US and
 * UK tables at call time, and for canvases McRibDeluxeManager decides which table set applies.
 * Blankets also ask McBlanketTemplateCache for an aspect ratio class.
 */
package com.zalrolix.screens.mydeals.upsell.template;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.zalrolix.mydeaslib.AppResources.DrawableIds;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeDescriptions;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;

/**
 * Adds a background drawable URI and an enabled flag to the inherited bitmap, rects, width, height
 * and margins fields that createUpsellTemplate fills in.
 */
public class UpsellTemplate extends UpsellTemplateBase
{
	public String drawableUri;
	/**
	 * Every new template starts enabled.
	 */
	public boolean enabled = true;
	
	/**
	 * Rect tables hold left, top, right, bottom in the template's own pixel space, so row 1 here
	 * is 708-148 = 560 wide and 965-137 = 828 tall. Row 0 of each set A, B and C table is all
	 * zeros.
	 */
	public static final RectF[] setARects = {
		new RectF(0, 0, 0, 0),
		new RectF(148, 137, 708, 965),
		new RectF(179, 115, 956, 703),
	};
				
	/**
	 * Each margin row has eight entries and lines up by index with the rect, width and height rows
	 * of the same set.
	 */
	public static final int[][] setAMargins = {
		{0,0,0,0,0,0,0,0},
		{0, 14, -22, 0, 0, -20, 30, 10},
		{0, 20, -12, 0, 0, -44, 20,  0},				
	};
	/**
	 * Template sizes that contain the set A rects of the same row, for example 814 by 1100 around
	 * row 1's 560 by 828 rect.
	 */
	public static final int[] setAWidths = {0, 814, 1100};
	public static final int[] setAHeights = {0, 1100, 812};
	
	//Elements (set b)
	public static final RectF[] setBRects = {
		new RectF(0, 0, 0, 0),
		new RectF(399, 349, 1075, 1339),
		new RectF(281, 343, 1227, 1040),
	};
				
	/**
	 * Eight-entry margins for set B, read by the same row index as setBRects, where row 1's rect
	 * is 1075-399 = 676 by 1339-349 = 990.
	 */
	public static final int[][] setBMargins = {
		{0,0,0,0,0,0,0,0},
		{0, 21, -32, 0, 0, -34, 36,  0},
		{0, 36, -22, 0, 0, -63, 24,  0},
	};
	/**
	 * Set B templates are larger than set A, for example 1465 by 1691 for row 1.
	 */
	public static final int[] setBWidths = {	0, 1465, 1500};
	public static final int[] setBHeights = {	0, 1691, 1394};

	//Elements (set c)
	public static final RectF[] setCRects = {
		new RectF(0, 0, 0, 0),
		new RectF(193, 189, 1082, 1301),
		new RectF(157, 293, 1353, 1178),
	};
				
	/**
	 * Eight-entry margins for set C, aligned with setCRects, where row 1's rect is 1082-193 = 889
	 * by 1301-189 = 1112.
	 */
	public static final int[][] setCMargins = {
		{0,0,0,0,0,0,0,0},
		{0, 20, -60, 0, 0, -24, 28,  0},
		{0, 20, -62, 0, 0, -44, 45,  0},
	};
	/**
	 * Row 2 of set C is 1500 wide, the same as row 2 of set B, but its height differs.
	 */
	public static final int[] setCWidths = {	0, 1283, 1500};
	public static final int[] setCHeights = {	0, 1508, 1485};
	
	/**
	 * Rows 0 and 1 use the portrait drawable and row 2 the landscape one. The same portrait,
	 * portrait, landscape pattern appears in the poster and magnet tables.
	 */
	public static final int[] easelDrawableIds = {
		DrawableIds.easelTemplatePortrait,
		DrawableIds.easelTemplatePortrait,
		DrawableIds.easelTemplateLandscape,
	};
	public static final RectF[] easelRects = {
		new RectF(126, 19, 919, 1124), // (793x1105)
		new RectF(126, 19, 919, 1124), // (793x1105)
		new RectF(160, 137, 1228, 900), // (1068x763)
	};
	/**
	 * Unlike most product tables, easel margins are non-zero and differ between the portrait rows
	 * and the landscape row.
	 */
	public static final int[][] easelMargins = {
		{0, 18, -50, 18, 0, -50, 31, -10},
		{0, 18, -50, 18, 0, -50, 31, -10},
		{0, 0, -28, 0, 0, -20, 10, 0},
	};
	/**
	 * Landscape row 2 is wider than it is tall (1256 by 1034), matching its landscape rect.
	 */
	public static final int[] easelWidths = {1034, 1034, 1256};
	public static final int[] easelHeights = {1142, 1142, 1034};

	//canvas
	public static final RectF[] canvasRects = {
		new RectF(230, 152, 912, 1148),
		new RectF(230, 152, 912, 1148),
		new RectF(116, 272, 1032, 1026),
	};
	/**
	 * The first two entries of each canvas margin row are zero and the rest are mostly negative.
	 */
	public static final int[][] canvasMargins = {
		{0, 0, -56, 27, -56, -30, 0, 0},
		{0, 0, -56, 27, -56, -30, 0, 0},
		{0, 0, -70, 40, -70, -42, 0, 0},
	};
	/**
	 * All three rows share one 1100 by 1300 size, so portrait and landscape canvases differ only
	 * in rect and margins.
	 */
	public static final int[] canvasWidths = {1100, 1100, 1100};
	public static final int[] canvasHeights = {1300, 1300, 1300};

	/**
	 * Unlike the static final tables, which are fixed when the class initialises, this method
	 * re-checks the region on every call and returns a new array each time.
	 */
	public static final int[] sOriginalWidth_Canvas()
	{
		// The US widths match canvasWidths, while other regions use much smaller templates of 600
		// or 650.
		return RegionChecks.isUS() ? new int[]{1100, 1100, 1100} : new int[]{600, 600, 650};
	}
	
	public static final int[] sOriginalHeight_Canvas()
	{
		// For other regions, rows 0 and 1 are 600 by 560 and row 2 is 650 by 522.
		return RegionChecks.isUS() ? new int[]{1300, 1300, 1300} : new int[]{560, 560, 522};
	}
	
	/**
	 * Returns a fresh array on each call. The US row 0 rect is 934-267 = 667 by 1065-236 = 829
	 * inside 1100 by 1300, and the non-US row 0 rect is 497-122 = 375 by 544-23 = 521 inside 600
	 * by 560.
	 */
	public static final RectF[] sOriginalDrawableRects_Canvas()
	{
		return RegionChecks.isUS() ? 
			new RectF[]{
				new RectF(267, 236, 934, 1065),
				new RectF(267, 236, 934, 1065),
				new RectF(164, 315, 994, 983),
			} : new RectF[]{
				new RectF(122, 23, 497, 544),
				new RectF(122, 23, 497, 544),
				new RectF(86, 41, 652, 491),
			};
	}
	
	/**
	 * Eight-entry margins for the original canvas layouts, read by the same index as the rects
	 * returned above.
	 */
	public static final int[][] sOriginalMargins_Canvas()
	{
		return RegionChecks.isUS() ? new int[][]{
				{0, 0, -67, 25, -67, -30, 0, 0},
				{0, 0, -67, 25, -67, -30, 0, 0},
				{0, 0, -14, 34, -10, -37, 0, 0},
			} : new int[][]{
				{0, 0, -44, 0, -44, -30, 0, 0},
				{0, 0, -44, 0, -44, -30, 0, 0},
				{0, 0, -76, 0, -76, -21, 0, 0},
			};
	}
	
	/**
	 * The US and UK t-shirt rects share their top-left corner. The US rect is 415 by 414 and the
	 * UK rect is 415 by 483, since its bottom is 793 rather than 724.
	 */
	public static final RectF[] tshirtRectsUs = {
		new RectF(345, 310, 760, 724),
		new RectF(345, 310, 760, 724),
		new RectF(345, 310, 760, 724),
	};
	public static final RectF[] tshirtRectsUk = {
		new RectF(345, 310, 760, 793),
		new RectF(345, 310, 760, 793),
		new RectF(345, 310, 760, 793),
	};
	public static final int[][] tshirtMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	/**
	 * T-shirt width and height are shared by both regions, and only the rect changes between them.
	 */
	public static final int[] tshirtWidths = {1096, 1096, 1096};
	public static final int[] tshirtHeights = {1145, 1145, 1145};

	//Pillow
	public static final int[] pillowDrawableIds = {
		DrawableIds.pillowTemplate,
		DrawableIds.pillowTemplate,
		DrawableIds.pillowTemplate,
	};
	/**
	 * Pillow, plate, mug, ornament, journal and grocery tables repeat one row three times, so the
	 * photo size class does not change their layout.
	 */
	public static final RectF[] pillowRects = {
		new RectF(98, 85, 814, 801), // (716x716)
		new RectF(98, 85, 814, 801), // (716x716)
		new RectF(98, 85, 814, 801), // (716x716)
	};
	public static final int[][] pillowMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] pillowWidths = {911, 911, 911};
	public static final int[] pillowHeights = {887, 887, 887};


	//Plate
	public static final int[] plateDrawableIds = {
		DrawableIds.plateTemplate,
		DrawableIds.plateTemplate,
		DrawableIds.plateTemplate,
	};
	public static final RectF[] plateRects = {
		new RectF(106, 105, 927, 925), // (821x820)
		new RectF(106, 105, 927, 925), // (821x820)
		new RectF(106, 105, 927, 925), // (821x820)
	};
	public static final int[][] plateMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] plateWidths = {1040, 1040, 1040};
	public static final int[] plateHeights = {1040, 1040, 1040};

	//wallframe
	public static final RectF[] wallframeRects = {
		new RectF(118, 148, 407, 509),	//(289x361)
		new RectF(118, 148, 407, 509),	//(289x361)
		new RectF(163, 117, 526, 407), //(363x290)
	};
	/**
	 * Wallframe rows 0 and 1 are portrait and row 2 is landscape, with width and height swapped
	 * between them (533 by 664 against 663 by 533).
	 */
	public static final int[][] wallframeMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] wallframeWidths = {533, 533, 663};
	public static final int[] wallframeHeights = {664, 664, 533};
	
	//Poster
	public static final int[] posterDrawableIds = {
		DrawableIds.posterTemplatePortrait,
		DrawableIds.posterTemplatePortrait,
		DrawableIds.posterTemplateLandscape,
	};
	public static final RectF[] posterRects = {
		new RectF(158, 16, 748, 892), // (590x876)
		new RectF(158, 16, 748, 892), // (590x876)
		new RectF(15, 159, 892, 746), // (877x587)
	};
	public static final int[][] posterMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] posterWidths = {900, 900, 900};
	public static final int[] posterHeights = {900, 900, 900};

	//Tote
	public static final int[] toteDrawableIdsUs = {
		DrawableIds.toteTemplateUsSmall,
		DrawableIds.toteTemplateUsLarge,
	};
	/**
	 * The US tote tables hold two rows, one per tote drawable, where most other tables hold three.
	 */
	public static final RectF[] toteRectsUs = {
		new RectF(32, 468, 615, 1048),// (583x580)
		new RectF(11, 424, 635, 1045), // (624x621)
	};
	/**
	 * US tote margins are symmetric pairs of plus and minus 18 for the first row and 17 for the
	 * second, where the UK tote margins are all zero.
	 */
	public static final int[][] toteMarginsUs = {
		{18, 0, -18, 0, -18, 0, 18, 0},
		{17, 0, -17, 0, -17, 0, 17, 0},
	};
	/**
	 * Both US tote templates are 648 by 1080. The small rect (583 by 580) and the large one (624
	 * by 621) both sit in the lower part of the template.
	 */
	public static final int[] toteWidthsUs = {648, 648};
	public static final int[] toteHeightsUs = {1080, 1080};
	
	public static final int[] toteDrawableIdsUk = {
		DrawableIds.toteTemplateUk,
		DrawableIds.toteTemplateUk,
		DrawableIds.toteTemplateUk,
	};
	/**
	 * The UK tote repeats one rect, 822 by 739, in all three rows of an 840 by 1030 template.
	 */
	public static final RectF[] toteRectsUk = {
		new RectF(8, 343, 830, 1082), // (822x739)
		new RectF(8, 343, 830, 1082), // (822x739)
		new RectF(8, 343, 830, 1082), // (822x739)
	};
	public static final int[][] toteMarginsUk = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] toteWidthsUk = {840, 840, 840};
	public static final int[] toteHeightsUk = {1030, 1030, 1030};
	
	//Mug
	public static final RectF[] mugRects = {
		new RectF(77, 147, 862, 1053), // (785x906)
		new RectF(77, 147, 862, 1053), // (785x906)
		new RectF(77, 147, 862, 1053), // (785x906)
	};
	public static final int[][] mugMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] mugWidths = {1362, 1362, 1362};
	public static final int[] mugHeights = {1196, 1196, 1196};
	
	//Ornaments
	public static final int[] ornamentDrawableIds = {
		DrawableIds.ornamentTemplate,
		DrawableIds.ornamentTemplate,
		DrawableIds.ornamentTemplate,
	};
	public static final RectF[] ornamentRects = {
		new RectF(344, 689, 752, 1097), // (408x408)
		new RectF(344, 689, 752, 1097), // (408x408)
		new RectF(344, 689, 752, 1097), // (408x408)
	};
	public static final int[][] ornamentMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] ornamentWidths = {1100, 1100, 1100};
	public static final int[] ornamentHeights = {1300, 1300, 1300};
	
	//Scrap Books
	public static final RectF[] journalRects = {
		new RectF(226, 206, 1980, 2644),
		new RectF(226, 206, 1980, 2644),
		new RectF(226, 206, 1980, 2644),
	};
	public static final int[][] journalMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] journalWidths = {2180, 2180, 2180};
	public static final int[] journalHeights = {2850, 2850, 2850};
	
	//Grocery
	public static final int[] groceryDrawableIds = {
		DrawableIds.groceryTemplate,
		DrawableIds.groceryTemplate,
		DrawableIds.groceryTemplate,
	};
	/**
	 * The grocery rect is 851-57 = 794 by 1139-259 = 880 inside a 904 by 1200 template.
	 */
	public static final RectF[] groceryRects = {
		new RectF(57, 259, 851, 1139),
		new RectF(57, 259, 851, 1139),
		new RectF(57, 259, 851, 1139),
	};
	public static final int[][] groceryMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] groceryWidths = {904, 904, 904};
	public static final int[] groceryHeights = {1200, 1200, 1200};
	
	/**
	 * Unlike the easel, poster and magnet tables, the puzzle rows go landscape, portrait,
	 * landscape.
	 */
	public static final int[] puzzleDrawableIdsUk =
	{
		DrawableIds.puzzleTemplateUkLandscape,
		DrawableIds.puzzleTemplateUkPortrait,
		DrawableIds.puzzleTemplateUkLandscape,
	};
	/**
	 * UK puzzle rects overhang the template. Row 1 runs from -22 to 891 across an 869-wide
	 * template, and row 0 runs from -21 to 893 down an 869-tall one.
	 */
	public static final RectF[] puzzleRectsUk = {
		new RectF(17, -21, 1178, 893),			//(1161x914)
		new RectF(-22, 19, 891, 1179),			//(913x1160)
		new RectF(17, -21, 1178, 893),			//(1161x914)
	};
	public static final int[][] puzzleMarginsUk = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	/**
	 * setAPoint and setBPoint share the value (106, 106), and setAPoints and setBPoints hold the
	 * same six coordinates in the same order.
	 */
	public static final Point setAPoint = new Point(106, 106);
	public static final Point[] setAPoints = {
		new Point(1027, 818),	
		new Point(1088, 692),	
		new Point(1088, 817),	
		new Point(1027, 561),	
		new Point(1148, 563),	
		new Point(1148, 499),	
	};
	/**
	 * The portrait row 1 swaps width and height relative to the landscape rows 0 and 2.
	 */
	public static final int[] puzzleWidthsUk = {1200,869, 1200};
	public static final int[] puzzleHeightsUk = {869, 1200, 869};
	
	public static final int[] puzzleDrawableIdsUs = {
		DrawableIds.puzzleTemplateUsLandscape,
		DrawableIds.puzzleTemplateUsPortrait,
		DrawableIds.puzzleTemplateUsLandscape,
	};
	public static final RectF[] puzzleRectsUs = {
		new RectF(11, 13, 1195, 890),			//(1184x877)
		new RectF(13, 11, 890, 1195),			//(877x1184)
		new RectF(11, 13, 1195, 890),			//(1184x877)
	};
	public static final int[][] puzzleMarginsUs = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	/**
	 * US puzzle templates are 1211 by 906 in landscape, slightly larger than the UK 1200 by 869.
	 */
	public static final int[] puzzleWidthsUs = {1211, 906, 1211};
	public static final int[] puzzleHeightsUs = {906, 1211, 906};
	public static final Point setBPoint = new Point(106, 106);
	public static final Point[] setBPoints = {
		new Point(1027, 818),	
		new Point(1088, 692),	
		new Point(1088, 817),	
		new Point(1027, 561),	
		new Point(1148, 563),	
		new Point(1148, 499),	
	};

	//Magnet
	public static final int[] magnetDrawableIds = {
		DrawableIds.magnetTemplatePortrait,
		DrawableIds.magnetTemplatePortrait,
		DrawableIds.magnetTemplateLandscape,
	};
	/**
	 * Rows 0 and 1 are portrait and row 2 landscape, with the rect's offsets swapped between the
	 * two orientations (40, 60 against 60, 40).
	 */
	public static final RectF[] magnetRects = {
		new RectF(40, 60, 695, 1046), // (655x986)
		new RectF(40, 60, 695, 1046), // (655x986)
		new RectF(60, 40, 1041, 684), // (981x644)
	};
	public static final int[][] magnetMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] magnetWidths = {737, 737, 1100};
	public static final int[] magnetHeights = {1100, 1100, 737};

	//Tile
	public static final int[] tileDrawableIds = {
		DrawableIds.tileTemplate,
	};
	/**
	 * Tile tables hold a single row, which the TILE case reads directly.
	 */
	public static final RectF[] tileRects = {
		new RectF(56, 62, 437, 440), // (381x378)
	};
	public static final int[][] tileMargins = {
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] tileWidths = {500};
	public static final int[] tileHeights = {506};
	
	//Blankets
	public static final int[] blanketDrawableIds30x40 = {-1, -1, -1};
	/**
	 * Blanket rows 0 and 1 are portrait and row 2 is landscape, and they are chosen in the BLANKET
	 * case once the photo's ratio class is known.
	 */
	public static final RectF[] blanketRects30x40 = {
		new RectF(42, 50, 1200, 1594), // (1158x1544)
		new RectF(42, 50, 1200, 1594), // (1158x1544)
		new RectF(41, 34, 1202, 905), // (1161x871)
	};
	public static final int[][] blanketMargins30x40 = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] blanketWidths30x40 = {1242, 1242, 1242};
	/**
	 * Only the height changes between orientations: 1643 for the portrait rows and 939 for the
	 * landscape row, all 1242 wide.
	 */
	public static final int[] blanketHeights30x40 = {1643, 1643, 939};
	
	public static final int[] blanketDrawableIds50x60 = {-1, -1, -1};
	public static final RectF[] blanketRects50x60 = {
		new RectF(56, 63, 1186, 1419), // (1130x1356)
		new RectF(56, 63, 1186, 1419), // (1130x1356)
		new RectF(54, 50, 1186, 993), // (1132x943)
	};
	public static final int[][] blanketMargins50x60 = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	public static final int[] blanketWidths50x60 = {1242, 1242, 1242};
	/**
	 * The 50x60 landscape row is 1242 by 1042, taller than the 30x40 landscape row's 939.
	 */
	public static final int[] blanketHeights50x60 = {1481, 1481, 1042};
	
	//Heart blocks
	public static final int[] woodenheartDrawableIdsUk = {
		DrawableIds.woodenHeartTemplateUk,
		DrawableIds.woodenHeartTemplateUk,
		DrawableIds.woodenHeartTemplateUk,
	};
	/**
	 * The US and UK wooden heart tables differ in drawable, rect and margins, while width and
	 * height are shared.
	 */
	public static final int[] woodenheartDrawableIdsUs = {
		DrawableIds.woodenHeartTemplateUs,
		DrawableIds.woodenHeartTemplateUs,
		DrawableIds.woodenHeartTemplateUs,
	};
	public static final RectF[] woodenheartRectsUs = {
		new RectF(2, 100, 1192, 1184), // (1190x1084)
		new RectF(2, 100, 1192, 1184), // (1190x1084)
		new RectF(2, 100, 1192, 1184), // (1190x1084)
	};
	public static final RectF[] woodenheartRectsUk = {
		new RectF(53, 71, 1217, 1140), // (1164x1069)
		new RectF(53, 71, 1217, 1140), // (1164x1069)
		new RectF(53, 71, 1217, 1140), // (1164x1069)
	};
	public static final int[][] woodenheartMarginsUs = {
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 0, 0, 0, 0, 0},
	};
	/**
	 * These are the only margins in the wooden heart tables with non-zero values, and all three UK
	 * rows repeat the same eight values.
	 */
	public static final int[][] woodenheartMarginsUk = {
		{-8, 8, -43,-81, 107,-55,123,100},
		{-8, 8, -43,-81, 107,-55,123,100},
		{-8, 8, -43,-81, 107,-55,123,100},
	};
	/**
	 * Both regions use a 1242 by 1216 wooden heart template, with the US rect 1190 by 1084 and the
	 * UK rect 1164 by 1069.
	 */
	public static final int[] woodenheartWidths = {1242, 1242, 1242};
	public static final int[] woodenheartHeights = {1216, 1216, 1216};
	
	
	/**
	 * Builds a template whose only fields set here are width and height, taken from the photo
	 * dimensions cast to int. With a null photoSize it falls back to 4 by 6. No bitmap, rects,
	 * margins or drawable are assigned.
	 */
	private static UpsellTemplate fromPhotoSize(SizeDescriptions.PhotoDimensions photoSize)
	{
		UpsellTemplate template = new UpsellTemplate();
		template.width = photoSize == null ? 4 : (int)photoSize.width;
		template.height = photoSize == null ? 6 : (int)photoSize.height;
		return template;
	}
	
	/**
	 * Passes -1, so the row index always comes from the photo size class and is never overridden.
	 */
	public static UpsellTemplate createUpsellTemplate(Bitmap bitmap, SizeDescriptions.PhotoDimensions photoSize, ProductType productType)
	{
		return createUpsellTemplate(bitmap, photoSize, productType, -1);
	}
	
	/**
	 * Builds a template whose row index comes from the photo's size class, unless size is zero or
	 * more, which overrides it. Most tables here have three rows. The US tote tables have two, so
	 * a US tote past row 1 reads row 0, and the tile tables are always read at row 0. productType must
	 * not be null, because a switch on a null enum throws NullPointerException. A type with no
	 * case returns a template holding only the bitmap.
	 */
	public static UpsellTemplate createUpsellTemplate(Bitmap bitmap, SizeDescriptions.PhotoDimensions photoSize, ProductType productType, int size)
	{
		UpsellTemplate template = new UpsellTemplate();
		// Cleared first, so the template carries a bitmap only when one is passed in.
		template.bitmap = null;
		
		// Row 0 is the default when there is neither a bitmap nor a photo size.
		int index = 0;
		if(bitmap != null)
		{
			// With a bitmap, the two-argument checkPhotoSize receives both the dimensions and the
			// bitmap, and its result's ordinal becomes the row index.
			index = checkPhotoSize(photoSize, bitmap).ordinal();
			template.bitmap = bitmap;
		}else if(photoSize != null){
			// Without a bitmap, the one-argument overload classifies the dimensions alone.
			index = checkPhotoSize(photoSize).ordinal();
		}
		
		// An explicit size replaces the derived index with no range check. Any value of 3 or more
		// makes the three-row lookups below throw ArrayIndexOutOfBoundsException, except where a
		// case resets the index first.
		if(size >= 0)
		{
			index = size;
		}
		
		switch (productType) 
		{
		case EASEL:
			{
				template.drawableUri = "drawable://"+easelDrawableIds[index];
				template.rects = easelRects[index];
				template.width = easelWidths[index];
				template.height = easelHeights[index];
				template.margins = easelMargins[index];
			}
			break;
		case CANVAS_SHIP:
			{
				// The deluxe check picks the fixed canvas tables; otherwise the region-dependent
				// methods supply the layout. Each of those four calls builds a new array and reads
				// one row of it.
				if (McRibDeluxeManager.getInstance().shouldShowDeluxe())
				{
				template.rects = canvasRects[index];
				template.width = canvasWidths[index];
				template.height = canvasHeights[index];
				template.margins = canvasMargins[index];
				}
				else
				{
				//original settings (UK and US)
				template.rects = sOriginalDrawableRects_Canvas()[index];
				template.width = sOriginalWidth_Canvas()[index];
				template.height = sOriginalHeight_Canvas()[index];
				template.margins = sOriginalMargins_Canvas()[index];
				}
			}
			break;
		case TSHIRT:
			{
				// This case tests for UK, so any region that is not UK gets the US rect. The other
				// regional cases test for US instead, sending every non-US region to the UK
				// tables.
				template.rects = RegionChecks.isUK() ? tshirtRectsUk[index] : tshirtRectsUs[index];
				template.width = tshirtWidths[index];
				template.height = tshirtHeights[index];
				template.margins = tshirtMargins[index];
			}
			break;
		case PILLOW:
			{
				template.drawableUri = "drawable://"+pillowDrawableIds[index];
				template.rects = pillowRects[index];
				template.width = pillowWidths[index];
				template.height = pillowHeights[index];
				template.margins = pillowMargins[index];
			}
			break;
		case PLATE:
			{
				template.drawableUri = "drawable://"+plateDrawableIds[index];
				template.rects = plateRects[index];
				template.width = plateWidths[index];
				template.height = plateHeights[index];
				template.margins = plateMargins[index];
			}
			break;
		// FRAME and WALLFRAME share the same tables.
		case FRAME:
		case WALLFRAME:
			{
				template.rects = wallframeRects[index];
				template.width = wallframeWidths[index];
				template.height = wallframeHeights[index];
				template.margins = wallframeMargins[index];
			}
			break;
		case POSTER:
			{
				template.drawableUri = "drawable://"+posterDrawableIds[index];
				template.rects = posterRects[index];
				template.width = posterWidths[index];
				template.height = posterHeights[index];
				template.margins = posterMargins[index];
			}
			break;

		case TOTE:
			{
				// The US tote tables hold only the small and large rows, so a landscape index
				// falls back to the small row.
				if(RegionChecks.isUS() && index >= toteRectsUs.length)
				{
					index = 0;
				}

				// Each field re-tests the region, and the index may already have been reset to 0
				// above for the two-row US tables.
				template.drawableUri = "drawable://"+(RegionChecks.isUS() ? toteDrawableIdsUs[index] : toteDrawableIdsUk[index]);
				template.rects = RegionChecks.isUS() ? toteRectsUs[index] : toteRectsUk[index];
				template.width = RegionChecks.isUS() ? toteWidthsUs[index] : toteWidthsUk[index];
				template.height = RegionChecks.isUS() ? toteHeightsUs[index] : toteHeightsUk[index];
				template.margins = RegionChecks.isUS() ? toteMarginsUs[index] : toteMarginsUk[index];
			}
			break;

		case MUG:
			{
				template.rects = mugRects[index];
				template.width = mugWidths[index];
				template.height = mugHeights[index];
				template.margins = mugMargins[index];
			}
			break;

		case ORNAMENT:
			{
				template.drawableUri = "drawable://"+ornamentDrawableIds[index];
				template.rects = ornamentRects[index];
				template.width = ornamentWidths[index];
				template.height = ornamentHeights[index];
				template.margins = ornamentMargins[index];
			}
			break;

		case WOODENHEART:
			{
				// The drawable, rect and margins follow the region, while width and height come
				// from the shared tables.
				template.drawableUri = "drawable://"+(RegionChecks.isUS() ? woodenheartDrawableIdsUs[index] : woodenheartDrawableIdsUk[index]);
				template.rects = RegionChecks.isUS() ? woodenheartRectsUs[index] : woodenheartRectsUk[index];
				template.width = woodenheartWidths[index];
				template.height = woodenheartHeights[index];
				template.margins = RegionChecks.isUS() ? woodenheartMarginsUs[index] : woodenheartMarginsUk[index];
			}
			break;

		case PHOTOBUNDLE:
			{
				// Replaces the template built above with a new one from fromPhotoSize, so a bitmap
				// passed in is not kept and the row index is ignored.
				template = fromPhotoSize(photoSize);
			}
			break;

		case JOURNAL:
			{
				template.rects = journalRects[index];
				template.width = journalWidths[index];
				template.height = journalHeights[index];
				template.margins = journalMargins[index];
			}
			break;

		case GROCERY:
			{
				template.drawableUri = "drawable://"+groceryDrawableIds[index];
				template.rects = groceryRects[index];
				template.width = groceryWidths[index];
				template.height = groceryHeights[index];
				template.margins = groceryMargins[index];
			}
			break;

		case PUZZLE:
			{
				//without a photo, index 0 falls back to index 2
				if(bitmap == null && index == 0)
				{
					index = 2;
				}

				// The row chosen here (the derived index, or 2 when there is no bitmap and the
				// index was 0) selects the puzzle orientation. Rows 0 and 2 are landscape and row
				// 1 is portrait.
				template.drawableUri = "drawable://"+(RegionChecks.isUS() ? puzzleDrawableIdsUs[index] : puzzleDrawableIdsUk[index]);
				template.rects = RegionChecks.isUS() ? puzzleRectsUs[index] : puzzleRectsUk[index];
				template.width = RegionChecks.isUS() ? puzzleWidthsUs[index] : puzzleWidthsUk[index];
				template.height = RegionChecks.isUS() ? puzzleHeightsUs[index] : puzzleHeightsUk[index];
				template.margins = RegionChecks.isUS() ? puzzleMarginsUs[index] : puzzleMarginsUk[index];
			}
			break;

		case MAGNET:
			{
				template.drawableUri = "drawable://"+magnetDrawableIds[index];
				template.rects = magnetRects[index];
				template.width = magnetWidths[index];
				template.height = magnetHeights[index];
				template.margins = magnetMargins[index];
			}
			break;

		case BLANKET:
			{
				// BLANKET is the only case that returns null, because its tables are chosen from
				// the photo's own width and height.
				if(photoSize == null)
				{
					return null;
				}
				
				// The dimensions are cast to int before classification, so only their whole parts
				// decide the ratio class.
				McBlanketTemplateCache.RatioType ratio = McBlanketTemplateCache.getRatioType((int)photoSize.width, (int)photoSize.height);
				switch(ratio)
				{
					// The 30x40 and 60x80 ratio classes share one set of tables.
					case ratio_30x40:
					case ratio_60x80:
						{
							template.drawableUri = "drawable://"+blanketDrawableIds30x40[index];
							template.rects = blanketRects30x40[index];
							template.width = blanketWidths30x40[index];
							template.height = blanketHeights30x40[index];
							template.margins = blanketMargins30x40[index];
						}
						break;
					case ratio_50x60:
						{
							template.drawableUri = "drawable://"+blanketDrawableIds50x60[index];
							template.rects = blanketRects50x60[index];
							template.width = blanketWidths50x60[index];
							template.height = blanketHeights50x60[index];
							template.margins = blanketMargins50x60[index];
						}
						break;
				}
			}
			break;
			
		case TILE:
			{	
				// Reads row 0 whatever the index or size, since the tile tables hold only that
				// row.
				template.drawableUri = "drawable://"+tileDrawableIds[0];
				template.rects = tileRects[0];
				template.width = tileWidths[0];
				template.height = tileHeights[0];
				template.margins = tileMargins[0];
			}
			break;
			
		}
		
		// Fields not set by the chosen case keep whatever the new template started with.
		return template;
	}
}
