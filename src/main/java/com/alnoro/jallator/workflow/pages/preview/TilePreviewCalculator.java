/*
 * Computes the geometry of the tile preview screen and describes the strip preview images. A
 * singleton built at class load picks per-device rectangle tables and a scale, then decodes two
 * background bitmaps held by soft references. getPreviewSize, getSlotMargins, getPreviewMargins
 * and getPreviewWidth turn the real screen size, system bar heights and those rectangles into tile
 * sizes, margins and a total content width; getScrollOffset and fillPreviewTiles build on these
 * results, and fillPreviewTiles emits TileDrawInfo crops of the main and repeated addition
 * backgrounds that span the preview width. getTileRects stores the chosen column count in shared
 * state that the non-zoom branch of getSlotMargins reads and may lower, so tile rectangles must be
 * looked up (as getPreviewSize does) before those margins are computed. TileConfig separately maps
 * a tile count and strip type to a background drawable, slot rectangles, mask rows and photo
 * drawables.
 */
package com.alnoro.jallator.workflow.pages.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import com.zalrolix.fptiles.ww.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class TilePreviewCalculator {
	public static final String TAG = "c";

	// Size of the preview background source image
	public final int canvasWidth = 4000;
	public final int canvasHeight = 2967;

	public final int referenceTopOffset = 478;
	public final int referenceHeight = 2967;

	public final float minScale = 0.21875f;
	private final float shrinkFactor = 0.9f;

	// 1 slot
	private static final Rect defaultSlot1x1 = new Rect(1064, 1196, 1319, 1451);
	// 2 slots
	private static final Rect defaultSlot1x2 = new Rect(911, 1196, 1166, 1451);
	/**
	 * The slot tables become element 1 of each tileRectMap entry, which getTileFrameRect returns.
	 * getPreviewSize uses their height and getPreviewMargins uses their top. Rect arguments are
	 * left, top, right, bottom.
	 */
	private static final Rect defaultSlot1x3 = new Rect(911, 1196, 1166, 1451);
	// 4 slots
	private static final Rect defaultSlot2x2 = new Rect(911, 1066, 1166, 1321);
	private static final Rect defaultSlot2x3 = new Rect(770, 1076, 1010, 1316);
	// 9 slots
	private static final Rect defaultSlot3x3 = new Rect(770, 754, 1010, 994);
	// 16 slots
	private static final Rect defaultSlot4x4 = new Rect(682, 470, 922, 710);
	// 25 slots
	private static final Rect defaultSlot5x5 = new Rect(490, 186, 730, 426);
	
	// 1 slot
	private static final Rect defaultFrame1x1 = new Rect(737, 920, 1639, 2230);
	// 2 slots
	private static final Rect defaultFrame1x2 = new Rect(737, 920, 1639, 2230);
	/**
	 * The frame tables become element 0 of each tileRectMap entry, which getTileSlotRect returns.
	 * fillPreviewTiles scales them from canvasWidth-wide coordinates into the decoded bitmap. A
	 * negative top, as in the 5x5 entries, reaches above the image's top edge.
	 */
	private static final Rect defaultFrame1x3 = new Rect(663, 863, 1693, 2363);
	// 4 slots
	private static final Rect defaultFrame2x2 = new Rect(737, 920, 1639, 2230);
	private static final Rect defaultFrame2x3 = new Rect(663, 863, 1693, 2363);
	// 9 slots
	private static final Rect defaultFrame3x3 = new Rect(460, 540, 1883, 2613);
	// 16 slots
	private static final Rect defaultFrame4x4 = new Rect(404, 220, 2064, 2630);
	// 25 slots
	private static final Rect defaultFrame5x5 = new Rect(244, -102, 2124, 2628);
	
	// 1 slot
	private static final Rect phoneSlot1x1 = new Rect(1060, 1193, 1315, 1448);
	// 2 slots
	private static final Rect phoneSlot1x2 = new Rect(906, 1193, 1161, 1448);
	/**
	 * Phone tables, chosen when the device type is PHONE_1x2; they play the same roles as the
	 * default tables.
	 */
	private static final Rect phoneSlot1x3 = new Rect(738, 1155, 993, 1410);
	// 4 slots
	private static final Rect phoneSlot2x2 = new Rect(904, 1063, 1159, 1318);
	private static final Rect phoneSlot2x3 = new Rect(738, 1012, 993, 1267);
	// 9 slots
	private static final Rect phoneSlot3x3 = new Rect(738, 717, 993, 972);
	// 16 slots
	private static final Rect phoneSlot4x4 = new Rect(742, 420, 997, 675);
	// 25 slots
	private static final Rect phoneSlot5x5 = new Rect(606, 113, 861, 368);

	// 1 slot
	private static final Rect phoneFrame1x1 = new Rect(746, 848, 1626, 2333);
	// 2 slots
	private static final Rect phoneFrame1x2 = new Rect(746, 848, 1626, 2333);
	private static final Rect phoneFrame1x3 = new Rect(637, 717, 1709, 2525);
	// 4 slots
	private static final Rect phoneFrame2x2 = new Rect(756, 863, 1626, 2333);
	private static final Rect phoneFrame2x3 = new Rect(637, 717, 1709, 2525);
	// 9 slots
	private static final Rect phoneFrame3x3 = new Rect(552, 492, 1810, 2611);
	// 16 slots
	private static final Rect phoneFrame4x4 = new Rect(515, 157, 2123, 2864);
	// 25 slots
	private static final Rect phoneFrame5x5 = new Rect(435, -158, 2201, 2830);
	
	// 1 slot
	private static final Rect padSlot1x1 = new Rect(1044, 1164, 1306, 1426);
	// 2 slots
	private static final Rect padSlot1x2 = new Rect(902, 1164, 1164, 1426);
	/**
	 * Pad tables, chosen when the device type is PAD_3x4.
	 */
	private static final Rect padSlot1x3 = new Rect(762, 1110, 1034, 1382);
	// 4 slots
	private static final Rect padSlot2x2 = new Rect(902, 1040, 1164, 1302);
	private static final Rect padSlot2x3 = new Rect(762, 942, 1034, 1214);
	// 9 slots
	private static final Rect padSlot3x3 = new Rect(588, 482, 878, 772);
	// 16 slots
	private static final Rect padSlot4x4 = new Rect(467, 142, 757, 432);
	// 25 slots
	private static final Rect padSlot5x5 = new Rect(375, 13, 637, 275);
	
	// 1 slot
	private static final Rect padFrame1x1 = new Rect(610, 905, 1745, 2250);
	// 2 slots
	private static final Rect padFrame1x2 = new Rect(610, 905, 1745, 2250);
	private static final Rect padFrame1x3 = new Rect(550, 742, 1896, 2342);
	// 4 slots
	private static final Rect padFrame2x2 = new Rect(610, 905, 1745, 2250);
	private static final Rect padFrame2x3 = new Rect(550, 742, 1896, 2342);
	// 9 slots
	private static final Rect padFrame3x3 = new Rect(232, 293, 1929, 2308);
	// 16 slots
	private static final Rect padFrame4x4 = new Rect(2, -113, 2262, 2567);
	// 25 slots
	private static final Rect padFrame5x5 = new Rect(16, -241, 2256, 2415);

	// Singleton
	private static TilePreviewCalculator instance = new TilePreviewCalculator();
	/**
	 * Per-device factor set in the constructor: 0.894 on pads, 0.875 on phones, 0.859 otherwise.
	 * getScale returns it for every row count. It scales the height budget in zoom-mode sizing and
	 * in getPreviewMargins.
	 */
	private float previewScale;
	
	/**
	 * Holds eight keys, "1x1" through "5x5", and each value is { frame-table rect, slot-table rect
	 * }. getTileRects folds any row and column count onto one of these keys.
	 */
	private HashMap<String, Rect[]> tileRectMap = new HashMap<>();
	
	/**
	 * Shared by both bitmap loaders; only the preview-background paths set inSampleSize to 1
	 * before decoding.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	
	/**
	 * Soft references let the decoded backgrounds be reclaimed under memory pressure; the loaders
	 * decode again when a reference is empty or was never set.
	 */
	private SoftReference<Bitmap> previewBitmapRef;
	private SoftReference<Bitmap> additionBitmapRef;

	private final static Rect[] oneTileSlots = new Rect[] {
		new Rect(308, 225, 798, 715)
	};

	private final static Rect[] twoTileSlots = new Rect[] {
		new Rect(372, 142, 704, 474),
		new Rect(373, 516, 705, 848),
	};

	private final static Rect[] threeTileSlots = new Rect[] {
		new Rect(120, 355, 385, 620),
		new Rect(411, 355, 676, 620),
		new Rect(703, 355, 968, 620)
	};

	private final static Rect[] fourTileSlots = new Rect[] {
		new Rect(261, 178, 532, 450),
		new Rect(560, 178, 832, 450),
		new Rect(261, 492, 532, 765),
		new Rect(560, 492, 832, 765)
	};

	// Used for multi tiles workflow
	private final static Rect[] fourTileMultiSlots = new Rect[] {
		new Rect(242, 150, 534, 442),
		new Rect(539, 150, 831, 442),
		new Rect(243, 446, 535, 738),
		new Rect(539, 446, 831, 738)
	};
	
	/**
	 * Two larger rects per layout, assigned as extraSlotRects only for the 4-tile, 6-tile and
	 * nine-tile (default) strips, whether or not the multi-tile workflow is active.
	 */
	private final static Rect[] fourTileExtraSlots = new Rect[] {
		new Rect(248, 142, 832, 727),
		new Rect(235, 129, 845, 741)
	};

	private final static Rect[] fiveTileSlots = new Rect[] {
		new Rect(151, 193, 395, 437),
		new Rect(419, 193, 665, 437),
		new Rect(686, 193, 931, 437),
		new Rect(285, 475, 529, 719),
		new Rect(554, 475, 799, 719)
	};
	
	private final static Rect[] sixTileSlots = new Rect[] {
		new Rect(151, 193, 396, 438),
		new Rect(420, 193, 665, 438),
		new Rect(686, 193, 931, 438),
		new Rect(152, 474, 396, 719),
		new Rect(420, 474, 665, 719),
		new Rect(685, 474, 931, 719)
	};

	// Used for multi tiles workflow
	private final static Rect[] sixTileMultiSlots = new Rect[] {
		new Rect(119, 175, 397, 453),
		new Rect(401, 175, 679, 453),
		new Rect(683, 175, 961, 453),
		new Rect(119, 456, 397, 734),
		new Rect(401, 456, 679, 734),
		new Rect(683, 456, 961, 734)
	};

	private final static Rect[] sixTileExtraSlots = new Rect[] {
		new Rect(130, 138, 980, 702),
		new Rect(107, 118, 1007, 707)
	};

	private final static Rect[] sevenTileSlots = new Rect[] {
		new Rect(56, 194, 283, 421),
		new Rect(305, 194, 532, 421),
		new Rect(552, 194, 779, 421),
		new Rect(799, 194, 1025, 421),
		new Rect(174, 456, 399, 682),
		new Rect(420, 456, 647, 682),
		new Rect(668, 456, 895, 682)
	};

	private final static Rect[] eightTileSlots = new Rect[] {
		new Rect(56, 194, 284, 422),
		new Rect(305, 194, 532, 422),
		new Rect(552, 194, 780, 422),
		new Rect(798, 194, 1028, 422),
		new Rect(57, 452, 285, 679),
		new Rect(303, 452, 532, 679),
		new Rect(552, 452, 779, 679),
		new Rect(798, 452, 1027, 679),
	};

	private final static Rect[] nineTileSlots = new Rect[] {
		new Rect(212, 66, 427, 282),
		new Rect(452, 67, 666, 282),
		new Rect(689, 67, 902, 282),
		new Rect(216, 313, 430, 527),
		new Rect(450, 312, 668, 526),
		new Rect(685, 312, 906, 531),
		new Rect(218, 561, 431, 773),
		new Rect(452, 559, 666, 773),
		new Rect(689, 559, 903, 774),
	};

	// Used for multi tiles workflow
	private final static Rect[] nineTileMultiSlots = new Rect[] {
		new Rect(147, 79, 409, 341),
		new Rect(411, 79, 673, 341),
		new Rect(675, 79, 936, 341),
		new Rect(147, 341, 407, 603),
		new Rect(411, 341, 673, 603),
		new Rect(675, 342, 936, 604),
		new Rect(147, 606, 409, 868),
		new Rect(411, 606, 673, 868),
		new Rect(675, 607, 936, 869)
	};

	private final static Rect[] nineTileExtraSlots = new Rect[] {
		new Rect(147, 63, 937, 853),
		new Rect(123, 40, 959, 877)
	};

	/**
	 * Five slots for the setup strip, matching the five setupStripMasks rows and the five
	 * photoResIds entries. Negative coordinates place slots partly beyond the base image's left or
	 * top edge.
	 */
	private final static Rect[] setupStripSlots = new Rect[] {
		new Rect(286, 128, 1272, 1114),
		new Rect(-508, 162, 204, 874),
		new Rect(977, 38, 2080, 1141),
		new Rect(-582, 668, 212, 1460),
		new Rect(-380, -448, 198, 130)
	};
	
	/**
	 * Four slots, matching the four stackedStripMasks rows and the four photoResIds entries.
	 */
	private final static Rect[] stackedStripSlots = new Rect[] {
		new Rect(17, 129, 1053, 1165),
		new Rect(734, -82, 1186, 370),
		new Rect(-136, -60, 395, 471),
		new Rect(842, 54, 1189, 401)
	};
	
	// Mask values for each slot, eight per slot
	private final static int[][] oneTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] twoTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] threeTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	/**
	 * fourTileMasks serves both fourTileSlots and fourTileMultiSlots, since both tables hold four
	 * rects; the six- and nine-tile masks are shared the same way.
	 */
	private final static int[][] fourTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] fiveTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] sixTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },	
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
	};
	private final static int[][] sevenTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] eightTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	private final static int[][] nineTileMasks = new int[][] {
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },	
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },	
		{ 0, 0, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0, 0, 0 },	
		{ 0, 0, 0, 0, 0, 0, 0, 0 }
	};
	
	private final static int[][] setupStripMasks = new int[][] {
		{ 0, 28, -445, 0, -454, 0, 10, -206 },
		{ 260, 0, 0, 0, 0, 0, 260, -140 },
		{ 8, 70, 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 318, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, -82, 0, 0 }
	};
	
	private final static int[][] stackedStripMasks = new int[][] {
		{ 0, 411, -457, 203, 0, -505, 390, -176 },
		{ 0, 294, -328, 96, 0, -302, 410, -86 },
		{ 420, 116, 0, 335, -488, -125, 0, -360 },
		{ 2, 314, -314, 0, 0, -307, 346, -5 }
	};

	/**
	 * Runs once, from the static field initializer, so PurpleRainApp.getLastInstance() must
	 * already return an object whose resources can be read when this class is first touched. The
	 * device type selects one of three rect-table sets and previewScale; any type other than
	 * PAD_3x4 or PHONE_1x2 falls to the default tables. Both backgrounds are then decoded eagerly
	 * to fill the soft-reference cache.
	 */
	private TilePreviewCalculator() {
		DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
		switch (deviceType) {
		case PAD_3x4:
			tileRectMap.put("1x1", new Rect[] { padFrame1x1, padSlot1x1 });
			tileRectMap.put("1x2", new Rect[] { padFrame1x2, padSlot1x2 });
			tileRectMap.put("1x3", new Rect[] { padFrame1x3, padSlot1x3 });
			tileRectMap.put("2x2", new Rect[] { padFrame2x2, padSlot2x2 });
			tileRectMap.put("2x3", new Rect[] { padFrame2x3, padSlot2x3 });
			tileRectMap.put("3x3", new Rect[] { padFrame3x3, padSlot3x3 });
			tileRectMap.put("4x4", new Rect[] { padFrame4x4, padSlot4x4 });
			tileRectMap.put("5x5", new Rect[] { padFrame5x5, padSlot5x5 });
			previewScale = 0.894f;
			break;
		case PHONE_1x2:
			tileRectMap.put("1x1", new Rect[] { phoneFrame1x1, phoneSlot1x1 });
			tileRectMap.put("1x2", new Rect[] { phoneFrame1x2, phoneSlot1x2 });
			tileRectMap.put("1x3", new Rect[] { phoneFrame1x3, phoneSlot1x3 });
			tileRectMap.put("2x2", new Rect[] { phoneFrame2x2, phoneSlot2x2 });
			tileRectMap.put("2x3", new Rect[] { phoneFrame2x3, phoneSlot2x3 });
			tileRectMap.put("3x3", new Rect[] { phoneFrame3x3, phoneSlot3x3 });
			tileRectMap.put("4x4", new Rect[] { phoneFrame4x4, phoneSlot4x4 });
			tileRectMap.put("5x5", new Rect[] { phoneFrame5x5, phoneSlot5x5 });
			previewScale = 0.875f;
			break;
		default:
			tileRectMap.put("1x1", new Rect[] { defaultFrame1x1, defaultSlot1x1 });
			tileRectMap.put("1x2", new Rect[] { defaultFrame1x2, defaultSlot1x2 });
			tileRectMap.put("1x3", new Rect[] { defaultFrame1x3, defaultSlot1x3 });
			tileRectMap.put("2x2", new Rect[] { defaultFrame2x2, defaultSlot2x2 });
			tileRectMap.put("2x3", new Rect[] { defaultFrame2x3, defaultSlot2x3 });
			tileRectMap.put("3x3", new Rect[] { defaultFrame3x3, defaultSlot3x3 });
			tileRectMap.put("4x4", new Rect[] { defaultFrame4x4, defaultSlot4x4 });
			tileRectMap.put("5x5", new Rect[] { defaultFrame5x5, defaultSlot5x5 });
			previewScale = 0.859f;
			break;
		}

		// Full resolution; fillPreviewTiles derives its coordinate scale from whatever bitmap
		// width results.
		decodeOptions.inSampleSize = 1;
		Bitmap previewBitmap = DeviceUtils.decodeSafeImage(PurpleRainApp.getLastInstance().getResources(),
				R.drawable.preview_bg, decodeOptions, true);
		Bitmap additionBitmap = DeviceUtils.decodeSafeImage(PurpleRainApp.getLastInstance().getResources(),
				R.drawable.preview_bg_addition, decodeOptions, false);
		// A null result leaves previewBitmapRef null, so loadPreviewBitmap decodes again on first
		// use.
		if (null != previewBitmap)
		{
			// A width of 1 is treated as a failed decode
			if (previewBitmap.getWidth() == 1)
			{
				// The bitmap is freed and not cached, so the reference stays null and a later load
				// retries.
				previewBitmap.recycle();
			}
			else
			{
				previewBitmapRef = new SoftReference<Bitmap>(previewBitmap);
			}
		}
		// The addition bitmap gets no width check; any non-null result is cached.
		if (null != additionBitmap)
		{
			additionBitmapRef = new SoftReference<Bitmap>(additionBitmap);
		}
	}
	
	/**
	 * Returns the cached preview background or decodes it again. It yields null when decoding
	 * fails or returns a 1-pixel-wide bitmap, and fillPreviewTiles then produces no tiles.
	 */
	private Bitmap loadPreviewBitmap() {
		if (null != previewBitmapRef && null != previewBitmapRef.get()) {
			return previewBitmapRef.get();
		}
		
		// Reset so this decode does not depend on what the shared options were last set to.
		decodeOptions.inSampleSize = 1;
		Bitmap bitmap = DeviceUtils.decodeSafeImage(PurpleRainApp.getLastInstance().getResources(),
				R.drawable.preview_bg, decodeOptions, true);
		if (null != bitmap)
		{
			// A width of 1 is treated as a failed decode
			if (bitmap.getWidth() == 1)
			{
				bitmap.recycle();
				return null;
			}
			previewBitmapRef = new SoftReference<Bitmap>(bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Uses the same caching as loadPreviewBitmap, but without the width check and without
	 * resetting inSampleSize, so it decodes with whatever the shared options last held.
	 */
	private Bitmap loadAdditionBitmap() {
		if (null != additionBitmapRef && null != additionBitmapRef.get()) {
			return additionBitmapRef.get();
		}
		
		Bitmap bitmap = DeviceUtils.decodeSafeImage(PurpleRainApp.getLastInstance().getResources(),
				R.drawable.preview_bg_addition, decodeOptions, false);
		if (null != bitmap)
		{
			additionBitmapRef = new SoftReference<Bitmap>(bitmap);
		}
		return bitmap;
	}
	
	public static TilePreviewCalculator getInstance() {
		return instance;
	}

	/**
	 * Written by getTileRects, then read and possibly lowered by the non-zoom branch of
	 * getSlotMargins; it carries the column count between those calls.
	 */
	private int currentColumns;
	/**
	 * Folds any row and column count onto one of the eight stored layouts and records the key and
	 * column count it chose. Examples: (1,2) gives "1x2" and 2 columns; (1,7) and (1,0) give "1x3"
	 * and 3; (2,1) gives "2x2" but keeps 1 column; rows 3, 4 or 5 ignore cols; (6,4) sets
	 * currentKey "6x4" while returning the "3x3" entry with 3 columns.
	 */
	private Rect[] getTileRects(int rows, int cols) {
		switch (rows) {
		case 1:
			switch (cols) {
			case 1:
			case 2:
				currentColumns = cols;
				currentKey = "1x" + cols;
				return tileRectMap.get(currentKey);
			default:
				currentColumns = 3;
				currentKey = "1x3";
				return tileRectMap.get(currentKey);
			}
		case 2:
			switch (cols) {
			case 1:
			case 2:
				currentColumns = cols;
				currentKey = "2x2";
				return tileRectMap.get(currentKey);
			default:
				currentColumns = 3;
				currentKey = "2x3";
				return tileRectMap.get(currentKey);
			}
		case 3:
			currentColumns = 3;
			currentKey = "3x3";
			return tileRectMap.get(currentKey);
		case 4:
			currentColumns = 4;
			currentKey = "4x4";
			return tileRectMap.get(currentKey);
		case 5:
			currentColumns = 5;
			currentKey = "5x5";
			return tileRectMap.get(currentKey);
		default:
			currentColumns = 3;
			currentKey = "" + rows + "x" + cols;
			return tileRectMap.get("3x3");
		}
	}
	
	/**
	 * Returns a copy of element 0, taken from the frame tables, so callers can change it without
	 * touching the shared table. If no array comes back or any exception occurs, it returns an
	 * empty 0x0 rect.
	 */
	private Rect getTileSlotRect(int rows, int cols) {
		try {
			Rect[] arr = getTileRects(rows, cols);
			if (null != arr && arr.length > 0) {
				return new Rect(arr[0]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new Rect();
	}
	
	/**
	 * Returns a copy of element 1, taken from the slot tables, with the same empty-rect fallback.
	 */
	private Rect getTileFrameRect(int rows, int cols) {
		try {
			Rect[] arr = getTileRects(rows, cols);
			if (null != arr && arr.length > 1) {
				return new Rect(arr[1]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new Rect();
	}
	
	private String currentKey;
	/**
	 * Ignores rows; the value depends only on the device type chosen at construction.
	 */
	public float getScale(int rows) {
		return previewScale;
	}
	
	/**
	 * Rebuilds tileList as horizontal background segments for the preview container: one crop of
	 * the main background, then whole copies of the addition background, then a partial copy to
	 * fill what remains. Every segment shares one vertical crop band and one scale, so the pieces
	 * line up. The list is left empty when either bitmap cannot be loaded.
	 */
	public void fillPreviewTiles(Activity activity, ArrayList<TileDrawInfo> tileList, int rows, int cols, boolean isZoomMode) {
		tileList.clear();
		Rect slotRect = getTileSlotRect(rows, cols);

		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		int screenHeight = LegacyUtils.getRealScreenHeight(((FragmentActivity) activity));
		int statusBarHeight = LegacyUtils.getStatusHeight(activity);
		
		// Usable height is the real screen height less the status bar, the action bar and 60dp.
		// Unlike getPreviewSize, this method never subtracts the navigation bar.
		screenHeight = screenHeight - statusBarHeight - activity.getResources().getDimensionPixelSize(R.dimen.actionBarHeight) - LegacyUtils.dipToPixels(60);
		
		// Difference between the normal and zoom layouts, added to the crop origin; it is (0,0)
		// when not zoomed.
		PointF previewOffset = getPreviewOffset(activity, rows, cols, isZoomMode);
		
		float offsetX = previewOffset.x;
		float offsetY = previewOffset.y;

		Bitmap mainBitmap = loadPreviewBitmap();
		if (null == mainBitmap)
		{
			return;
		}
		
		// Converts table coordinates, defined for a canvasWidth-wide (4000) image, into bitmap
		// pixels. Example: a 2000-pixel-wide bitmap gives 0.5, so the default 1x1 frame rect
		// (902x1310) becomes 451x655.
		float bitmapScale = mainBitmap.getWidth() * 1.0f / TilePreviewCalculator.getInstance().canvasWidth;

		float scale = DeviceUtils.getScaleForFitCenter(screenWidth, screenHeight, (int)(slotRect.width() * bitmapScale), (int)(slotRect.height() * bitmapScale));
		int x = (int) (slotRect.left * bitmapScale + offsetX);
		int y = (int) (slotRect.top * bitmapScale + offsetY);
		
		// The main crop runs from x to the bitmap's right edge; its height is the scaled rect
		// height.
		int tileWidth = mainBitmap.getWidth() - x;
		int tileHeight = (int) (slotRect.height() * bitmapScale);
		
		// Main background segment
		TileDrawInfo defaultInfo = new TileDrawInfo();
		// Origins past the bitmap fall back to 0, and widths and heights are trimmed so the crop
		// ends at the bitmap edge.
		defaultInfo.srcX = x > mainBitmap.getWidth() ? 0 : x; // starting x position
		defaultInfo.srcY = y > mainBitmap.getHeight() ? 0 : y; // starting y position
		defaultInfo.srcWidth = x + tileWidth > mainBitmap.getWidth() ? mainBitmap.getWidth() - x : tileWidth; // tile width
		defaultInfo.srcHeight = y + tileHeight > mainBitmap.getHeight() ? mainBitmap.getHeight() - y : tileHeight; // tile height
		// getScaleRatio is 1 outside zoom mode for a nonzero width; in zoom mode it is the
		// zoomed-to-normal width ratio.
		defaultInfo.scale = scale * getScaleRatio(activity, rows, cols, isZoomMode); // scale
		defaultInfo.resId = R.drawable.preview_bg;
		defaultInfo.bitmap = mainBitmap;
		
		Bitmap extraBitmap = loadAdditionBitmap();
		// A failed decode leaves tileList empty, as for the main background.
		if (null == extraBitmap)
		{
			return;
		}

		// The addition segment spans the whole addition bitmap width but reuses the main crop's
		// vertical band and scale, so each copy matches the main crop's height on screen.
		TileDrawInfo extraInfo = new TileDrawInfo();
		extraInfo.bitmap = extraBitmap; // bitmap resource
		extraInfo.resId = R.drawable.preview_bg_addition;
		extraInfo.srcX = 0; // starting x position
		extraInfo.srcY = defaultInfo.srcY; // starting y position
		extraInfo.srcWidth = extraBitmap.getWidth(); // tile width
		extraInfo.srcHeight = defaultInfo.srcHeight; // tile height
		extraInfo.scale = defaultInfo.scale; // scale
		
		// At least the screen width, since getPreviewWidth returns the larger of the content width
		// and the screen width.
		int containerWidth = getPreviewWidth(activity, rows, cols, isZoomMode);
		
		// A single partial segment, filled by whichever branch below needs it.
		TileDrawInfo edgeTileInfo = new TileDrawInfo();
		
		// When the main crop alone, at on-screen size, covers the container, it is cut to the
		// container width and becomes the only entry. Example: container 1080 and scale 2.0 give a
		// source width of 540.
		if (defaultInfo.srcWidth * defaultInfo.scale >= containerWidth) {
			edgeTileInfo.srcX = defaultInfo.srcX;
			edgeTileInfo.srcY = defaultInfo.srcY;
			edgeTileInfo.srcWidth = (int) (containerWidth / defaultInfo.scale);
			edgeTileInfo.srcHeight = defaultInfo.srcHeight;
			edgeTileInfo.scale = defaultInfo.scale;
			edgeTileInfo.resId = defaultInfo.resId;
			edgeTileInfo.bitmap = defaultInfo.bitmap;
			
			tileList.add(edgeTileInfo);
			return;
		}
		

		tileList.add(defaultInfo);
		
		// Repeat the addition background to fill the preview width
		int remainingCount = (int) ((containerWidth - defaultInfo.srcWidth * defaultInfo.scale) / (extraInfo.srcWidth * defaultInfo.scale));
		// remainingCount truncates toward zero, and the loop adds at most 3000 entries. The same
		// extraInfo object is added each time, so every copy shares one instance. Example: a
		// container of 3000, a main crop of 400 source pixels at scale 2 (800 on screen) and an
		// addition of 200 pixels (400 on screen) give (3000-800)/400 = 5.5, so 5 copies.
		for (int i = 0; i < (remainingCount > 3000 ? 3000 : remainingCount); i++) {
			tileList.add(extraInfo);
		}
		
		// Leftover on-screen width after the whole copies. Continuing the example, 3000 - 800 -
		// 5*400 = 200, which becomes a 100-pixel-wide crop from the addition bitmap's left edge.
		float remainingWidth = containerWidth - defaultInfo.srcWidth * defaultInfo.scale - extraInfo.srcWidth * defaultInfo.scale * remainingCount;
		if (remainingWidth > 0) {
			edgeTileInfo.srcX = extraInfo.srcX;
			edgeTileInfo.srcY = extraInfo.srcY;
			edgeTileInfo.srcWidth = (int) (remainingWidth / extraInfo.scale);
			edgeTileInfo.srcHeight = extraInfo.srcHeight;
			edgeTileInfo.scale = extraInfo.scale;
			edgeTileInfo.resId = extraInfo.resId;
			edgeTileInfo.bitmap = extraInfo.bitmap;
			
			tileList.add(edgeTileInfo);
		}
	}
	
	/**
	 * Total horizontal content width: cols tiles, cols-1 gaps of zoomOffset and both slot margins,
	 * never less than the screen width. Example: gap 10, tile 300, 3 columns and margins summing
	 * to 100 give 20 + 900 + 100 = 1020, so a 1080-pixel screen yields 1080. getPreviewSize runs
	 * first, which refreshes currentColumns before getSlotMargins reads it.
	 */
	private int getPreviewWidth(Activity activity, int rows, int cols, boolean isZoomMode) {
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		
		Point previewSize = getPreviewSize(activity, rows, cols, isZoomMode);
		int previewWidth = previewSize.x;
		int previewHeight = previewSize.y;
		int width = zoomOffset * (cols - 1);
		width += previewWidth * cols;
		
		Rect margin = getSlotMargins(activity, previewWidth, previewHeight, rows, cols, isZoomMode);
		int extraWidth = margin.left + margin.right;
		width += extraWidth;
		
		return width >= screenWidth ? width : screenWidth;
	}
	
	/**
	 * Returns the width and height of one preview tile. The vertical budget is the real screen
	 * height less the status bar (plus the navigation bar in zoom mode), the action bar, 60dp and
	 * rows+1 gaps of zoomOffset. Outside zoom mode the budget is multiplied by the height of
	 * element 1, padded by FPTView margins, over the height of element 0. The width then follows
	 * from the fixed 0.98974586 aspect.
	 */
	public Point getPreviewSize(Activity activity, int rows, int cols, boolean isZoomMode) {
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		int screenHeight = LegacyUtils.getRealScreenHeight(((FragmentActivity) activity));
		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		int statusBarHeight = LegacyUtils.getStatusHeight(activity);
		int vh = statusBarHeight;
		if (isZoomMode) {
			vh += LegacyUtils.getNavigationBarHeight(activity);
		}
		int height = screenHeight - vh;
		// Action bar
		height -= activity.getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
		height -= LegacyUtils.dipToPixels(60);
		
		int totalOffset = zoomOffset * (rows + 1);
		height = height - totalOffset;
		
		Rect tileRect = getTileSlotRect(rows, cols);
		Rect frameRect = getTileFrameRect(rows, cols);
		
		RectF margin = FPTView.getMarginsByView(frameRect.width(), frameRect.height());
		
		int frameHeight = (int) (margin.top + frameRect.height() + margin.bottom);
		float ratio = frameHeight * 1.0f / tileRect.height();
		if (isZoomMode) {
			// Single-row zoom ignores rows and the budget: the tile is 7/8 of the screen width,
			// e.g. 945 on a 1080 screen, with height 945/0.98974586, about 954.
			if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
				float singleRowWidth = screenWidth / 8.0f * 7.0f;
				return new Point((int) singleRowWidth, (int) (singleRowWidth / 0.98974586f));
			}
			
			// Otherwise the budget, scaled by previewScale, is split evenly among the rows.
			float actualHeight = height * getScale(rows);
			actualHeight /= rows;
			// 0.98974586 is the tile's width to height ratio
			float actualWidth = actualHeight * 0.98974586f;
			
			int previewHeight = (int)actualHeight;
			int previewWidth = (int)actualWidth;
			
			float actualLeftMargin = getSlotMargins(activity, previewWidth, previewHeight, rows, cols, isZoomMode).left;
			float actualRightMargin = getSlotMargins(activity, previewWidth, previewHeight, rows, cols, isZoomMode).right;
			float remainingWidth = screenWidth - actualLeftMargin;
			// If not even one tile fits beside the left margin, the calculation restarts from a
			// tile 1/1.4 of the screen width.
			if (remainingWidth / actualWidth < 1) {
				actualWidth = screenWidth / 1.4f;
				actualHeight = actualWidth / 0.98974586f;
			}
			// Width left over after packing whole tiles across the screen.
			float reminder = remainingWidth % actualWidth;
			
			// Shrink until the leftover width is at least a third of a tile
			while (reminder < (actualWidth - actualLeftMargin - actualRightMargin) / 3) {
				// Each pass cuts the width by 10% and recomputes the margins and the leftover.
				// Example with 20-pixel margins on a 1080 screen: width 500 leaves 1060 % 500 =
				// 60, below (500-40)/3, about 153, so the width shrinks to 450. That leaves 160,
				// which clears (450-40)/3, about 137, and ends the loop.
				actualWidth *= 0.9f;
				actualHeight = actualWidth / 0.98974586f;
				actualLeftMargin = getSlotMargins(activity, (int)actualWidth, (int)actualHeight, rows, cols, isZoomMode).left;
				actualRightMargin = getSlotMargins(activity, (int)actualWidth, (int)actualHeight, rows, cols, isZoomMode).right;
				remainingWidth = screenWidth - actualLeftMargin;
				reminder = remainingWidth % actualWidth;
			}
			
			return new Point((int)actualWidth, (int)actualHeight);
		}
		
		// Example, ignoring FPTView margins: default 1x1 gives 255/1310, about 0.195, so a
		// 1500-pixel budget yields a tile about 292 high and 289 wide.
		float scaledHeight = height * ratio;
		return new Point((int)(0.98974586f * scaledHeight), (int)scaledHeight);
	}
	
	/**
	 * Outside zoom mode both sizes are the normal size, so the result is 1. In zoom mode it is the
	 * zoomed tile width over the normal width; e.g. 450 over 300 gives 1.5.
	 */
	public float getScaleRatio(Activity activity, int rows, int cols, boolean isZoomMode) {
		float normalWidth = getPreviewSize(activity, rows, cols, false).x;
		float previewWidth = getPreviewSize(activity, rows, cols, isZoomMode).x;
		return isZoomMode ? (previewWidth / normalWidth) : (normalWidth / previewWidth);
	}
	
	/**
	 * Vertical margins of the tile area, using the current project's display row and column counts
	 * rather than passed-in ones. Only top and bottom are set.
	 */
	public Rect getPreviewMargins(Activity activity, int previewWidth, int previewHeight, boolean isZoomMode) {
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		
		int screenHeight = LegacyUtils.getRealScreenHeight(((FragmentActivity) activity));
		
		int rows = TileProjectManager.getInstance().getCurrentProject().getDisplayRowCount();
		int cols = TileProjectManager.getInstance().getCurrentProject().getDisplayColCount();
		
		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		int statusBarHeight = LegacyUtils.getStatusHeight(activity);
		int vh = statusBarHeight;
		if (isZoomMode) {
			vh += LegacyUtils.getNavigationBarHeight(activity);			
		}
		int height = screenHeight - vh;
		// Action bar
		height -= activity.getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
		height -= (LegacyUtils.dipToPixels(60));
		
		int totalOffset = zoomOffset * (rows + 1);
		height = height - totalOffset;
		
		float actualHeight = height * getScale(rows);
		
		Rect tileRect = getTileSlotRect(rows, cols);
		Rect frameRect = getTileFrameRect(rows, cols);
		
		// The top margin is how far element 1's top sits below element 0's top, as a fraction of
		// element 0's height, times the budget. Default 1x1: (1196 - 920) / 1310 is about 0.21, so
		// a 1000-pixel budget gives about 210.
		float top = (frameRect.top - tileRect.top) * 1.0f / tileRect.height() * height;
		
		// Pads pull the top margin in to 80%.
		switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
		case PAD_3x4:
			top *= 0.8f;
			break;
		default:
			break;
		}
		
		float tilesHeight = previewHeight * rows;
		float bottom = actualHeight - top - tilesHeight;
		// Zoom mode splits the leftover height evenly, then adds 55dp to the top. Example:
		// actualHeight 1200 with three 300-pixel rows leaves 300, so bottom is 150 and top is 150
		// plus 55dp. Single-row mode instead gives bottom 225 and top 75 plus 55dp.
		if (isZoomMode) {
			bottom = (actualHeight - tilesHeight) / 2.0f;

			if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
				float half = bottom / 2.0f;
				bottom += half;
				top = half + LegacyUtils.dipToPixels(55);
			} else {
				top = bottom + LegacyUtils.dipToPixels(55);
			}
		}
		
		Rect margin = new Rect(0, (int) top, 0, (int) bottom);
		
		return margin;
	}
	
	/**
	 * Horizontal tile-area margins packed as Rect(marginRight, 0, marginLeft, zoomOffset): the
	 * left field carries the value computed as marginRight, the right field carries marginLeft,
	 * and bottom is the row gap. Zoom mode needs a current project, whose preview mode it reads.
	 */
	public Rect getSlotMargins(Activity activity, int previewWidth, int previewHeight, int rows, int cols, boolean isZoomMode) {
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		
		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		
		float marginLeft, marginRight;
		
		if (isZoomMode) {
			if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
				// Single-row zoom uses a fixed negative leading value, -40dp on pads and -20dp
				// elsewhere, with a zero right field.
				int offset0 = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? LegacyUtils.dipToPixels(-40) : LegacyUtils.dipToPixels(-20);

				return new Rect(offset0, 0, 0, zoomOffset);
			}
			
			// Other zoom layouts start from FPTView's margins and, if the row is narrower than the
			// screen, split the slack evenly. Example: screen 1080, 3 tiles of 300 and 20-pixel
			// margins make 940, so each side gains 70 and becomes 90.
			marginRight = FPTView.getMargins(previewWidth, previewHeight).right;
			marginLeft = FPTView.getMargins(previewWidth, previewHeight).left;
			float contentWidth = cols * previewWidth + marginRight + marginLeft;
			float remainingWidth = screenWidth;
			if (contentWidth < remainingWidth) {
				float extra = (remainingWidth - contentWidth) / 2.0f;
				marginRight += extra;
				marginLeft += extra;
			}
		}
		else {
			// Clamps to the column count recorded by getTileRects, lowering that shared field when
			// cols is smaller; the change persists for later calls.
			cols = (cols >= currentColumns ? currentColumns : (currentColumns = cols));
			
			float leftMargin = FPTView.getMargins(previewWidth, previewHeight).left;
			float rightMargin = FPTView.getMargins(previewWidth, previewHeight).right;
			
			// Centers the row by giving each side half of the screen width left after gaps, tiles
			// and margins. Example: screen 1080, 3 columns, gap 10, tile 300 and 20-pixel margins
			// give (1080 - 20 - 900 - 40) / 2 = 60, so each margin is 80.
			float space = (screenWidth - (cols - 1) * zoomOffset - previewWidth * currentColumns - leftMargin - rightMargin) / 2.0f;
			marginRight = space + rightMargin;
			marginLeft = space + leftMargin;
		}
		
		return new Rect((int) marginRight, 0, (int) marginLeft, zoomOffset);
	}
	
	/**
	 * Horizontal scroll position that centers column index.x on screen, clamped to the range [0,
	 * content width - screen width]. That range is never negative because getPreviewWidth returns
	 * at least the screen width. Example: margin 80, tile 300 and index.x 2 on a 1080 screen give
	 * 80 + 600 - 390 = 290.
	 */
	public int getScrollOffset(Activity activity, int rows, int cols, Point index, boolean isZoomMode) {
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		int screenWidth = LegacyUtils.getScreenWidth((FragmentActivity) activity);
		
		int width = getPreviewWidth(activity, rows, cols, isZoomMode);
		
		Point previewSize = getPreviewSize(activity, rows, cols, isZoomMode);
		int previewWidth = previewSize.x;
		int previewHeight = previewSize.y;
		
		Rect marginRect = getSlotMargins(activity, previewWidth, previewHeight, rows, cols, isZoomMode);
		int margin = marginRect.left;
		if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
			// In single-row mode the gap size is taken off the margin, whatever its sign.
			margin = margin - Math.abs(zoomOffset);
		}
		int pagePadding = (int)((screenWidth - previewWidth) * 0.5f);
		int offsetRange = width - screenWidth;
		
		int offset = margin + previewWidth * index.x - pagePadding;
		offset = offset <= 0 ? 0 : (offset <= offsetRange ? offset : offsetRange);
		
		return offset;
	}
	
	/**
	 * Returns how far the zoom layout's left and top margins sit from the normal layout's. The
	 * zoomed left margin is first divided by getScaleRatio to express it at normal size. Outside
	 * zoom mode every pair is computed with the same arguments, so the result is (0, 0).
	 */
	private PointF getPreviewOffset(Activity activity, int rows, int cols, boolean isZoomMode) {
		Point normalSize = getPreviewSize(activity, rows, cols, false);
		Point size = getPreviewSize(activity, rows, cols, isZoomMode);
		float xoffset1 = getSlotMargins(activity, normalSize.x, normalSize.y, rows, cols, false).left;
		float xoffset2 = getSlotMargins(activity, size.x, size.y, rows, cols, isZoomMode).left;
		float yoffset1 = getPreviewMargins(activity, normalSize.x, normalSize.y, false).top;
		float yoffset2 = getPreviewMargins(activity, size.x, size.y, isZoomMode).top;
		
		float realWidth = xoffset1;
		float actualWidth = xoffset2;
		
		// Transfer to normal size
		float scale = getScaleRatio(activity, rows, cols, isZoomMode);
		actualWidth = actualWidth / scale;
		
		int zoomOffset = LegacyUtils.dipToPixels(PTPreviewTilesActivity.zoomOffset);
		
		return new PointF(realWidth - actualWidth, yoffset1 - yoffset2);
	}
	
	/**
	 * Fits a single preview into a box. The height limit is 3.8/5.8 of height, capped at width;
	 * the tile is 7/8 of that wide, and FPTView view margins are added on. Example: height 1160
	 * and width 1080 give 760, a 665-wide tile about 671 high, plus margins.
	 */
	public Point getPreviewSizeForHeight(Activity activity, float width, float height) {
		float maxHeight = height *  3.8f/ 5.8f;
		maxHeight = maxHeight <= width ? maxHeight : width;
		
		float previewWidth = maxHeight / 8.0f * 7.0f;
		float previewHeight = previewWidth / 0.98974586f;
		
		RectF margin = FPTView.getMarginsByView((int)previewWidth, (int)previewHeight);
		float actualWidth = previewWidth + margin.left + margin.right;
		float actualHeight = previewHeight + margin.top + margin.bottom;
		return new Point((int)actualWidth, (int)actualHeight);
	}

	/**
	 * Margins that center a view of the given size vertically in containerHeight; each side drops
	 * back to its FPTView margin when the centering offset does not exceed it. Example: container
	 * 1000, view 600 and 20-pixel top and bottom margins give an offset of 220, so top and bottom
	 * are 200.
	 */
	public Rect getCenteredFrameMargins(Activity activity, int containerHeight, int viewWidth, int viewHeight) {
		RectF margins = FPTView.getMargins(viewWidth, viewHeight);
		float verticalOffset = getCenteredVerticalOffset(activity, containerHeight, viewWidth, viewHeight);
		float top = verticalOffset - margins.top > 0.0f ? verticalOffset - margins.top : margins.top;
		float bottom = verticalOffset - margins.bottom > 0.0f ? verticalOffset - margins.bottom : margins.bottom;
		return new Rect((int) margins.left, (int) top, (int) margins.right, (int) bottom);
	}

	/**
	 * Half the spare height, counting the view's own top and bottom margins as spare.
	 */
	public float getCenteredVerticalOffset(Activity activity, int containerHeight, int viewWidth, int viewHeight) {
		RectF margins = FPTView.getMargins(viewWidth, viewHeight);
		return (containerHeight - viewHeight + margins.top + margins.bottom) / 2.0f;
	}

	/**
	 * No-spacing variant: in the multi-tile workflow the 4-tile, 6-tile and nine-tile strips use
	 * their plain multi backgrounds.
	 */
	public TileConfig createTileConfig(int tileCount, int stripType) {
		return new TileConfig(tileCount, stripType, false, false);
	}

	/**
	 * Spacing variant: in the multi-tile workflow, noSpace true picks the nospace backgrounds and
	 * false picks the addspace ones.
	 */
	public TileConfig createTileConfigWithSpacing(int tileCount, int stripType, boolean noSpace) {
		return new TileConfig(tileCount, stripType, noSpace, true);
	}

	// ================ Definitions ================
	public class TileConfig {
		public int outputWidth = 1080; // Output width
		public int outputHeight = 1080; // Output height
		
		public int backgroundResId = 0; // Resource ID of base background image
		public Rect[] slotRects = null; // Slot coordinates relative to base image
		public int[][] slotMasks = (int[][]) null; // Mask values for each slot
		/**
		 * Set only for the 4-tile, 6-tile and nine-tile layouts; null otherwise.
		 */
		public Rect[] extraSlotRects = null;
		
		/**
		 * Set only by strip types 1 and 2, with the same length as slotRects; index 0 holds -1 in
		 * place of a drawable id.
		 */
		public int[] photoResIds = null;
		
		/**
		 * A non-static inner class, so every instance is created through an outer instance, as
		 * createTileConfig does. stripType 0 picks by tileCount, while 1 and 2 ignore tileCount.
		 * Any other stripType, or tileCount 0, leaves every field at its default. Counts above 8
		 * and negative counts both take the nine-tile layout.
		 */
		public TileConfig(int tileCount, int stripType, boolean noSpace, boolean addSpace) {
			if (stripType == 0)
			{
				switch (tileCount)
				{
				case 0:
					break;
				case 1: // One tile strip
					backgroundResId = R.drawable.et_preview_strip_tile_1;
					slotRects = oneTileSlots;
					slotMasks = oneTileMasks;
					break;
				case 2: // Two tiles strip
					backgroundResId = R.drawable.et_preview_strip_tile_2;
					slotRects = twoTileSlots;
					slotMasks = twoTileMasks;
					break;
				case 3: // Three tiles strip
					backgroundResId = R.drawable.et_preview_strip_tile_3;
					slotRects = threeTileSlots;
					slotMasks = threeTileMasks;
					break;
				case 4: // Four tiles strip
					// The multi-tile flag is read at construction, once for the background and
					// once for the slot table.
					if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
						if (noSpace) {
							backgroundResId = R.drawable.et_preview_strip_tile_4_multi_nospace;
						} else {
							backgroundResId = addSpace ? R.drawable.et_preview_strip_tile_4_multi_addspace : R.drawable.et_preview_strip_tile_4_multi;
						}
					} else {
						backgroundResId = R.drawable.et_preview_strip_tile_4;
					}
					slotRects = PTSelectMultiActivity.enterMultiTilesWorkflow() ? fourTileMultiSlots : fourTileSlots;
					slotMasks = fourTileMasks;
					extraSlotRects = fourTileExtraSlots;
					break;
				case 5: // Five tiles strip
					backgroundResId = R.drawable.et_preview_strip_tile_5;
					slotRects = fiveTileSlots;
					slotMasks = fiveTileMasks;
					break;
				case 6: // Six tiles strip
					if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
						if (noSpace) {
							backgroundResId = R.drawable.et_preview_strip_tile_6_multi_nospace;
						} else {
							backgroundResId = addSpace ? R.drawable.et_preview_strip_tile_6_multi_addspace : R.drawable.et_preview_strip_tile_6_multi;
						}
					} else {
						backgroundResId = R.drawable.et_preview_strip_tile_6;
					}
					slotRects = PTSelectMultiActivity.enterMultiTilesWorkflow() ? sixTileMultiSlots : sixTileSlots;
					slotMasks = sixTileMasks;
					extraSlotRects = sixTileExtraSlots;
					break;
				case 7: // Seven tiles strip
					backgroundResId = R.drawable.et_preview_strip_tile_7;
					slotRects = sevenTileSlots;
					slotMasks = sevenTileMasks;
					break;
				case 8: // Eight tiles strip
					backgroundResId = R.drawable.et_preview_strip_tile_8;
					slotRects = eightTileSlots;
					slotMasks = eightTileMasks;
					break;
				default: // Nine tiles strip
					if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
						if (noSpace) {
							backgroundResId = R.drawable.et_preview_strip_tile_9_multi_nospace;
						} else {
							backgroundResId = addSpace ? R.drawable.et_preview_strip_tile_9_multi_addspace : R.drawable.et_preview_strip_tile_9_multi;
						}
					} else {
						backgroundResId = R.drawable.et_preview_strip_tile_9;
					}
					slotRects = PTSelectMultiActivity.enterMultiTilesWorkflow() ? nineTileMultiSlots : nineTileSlots;
					slotMasks = nineTileMasks;
					extraSlotRects = nineTileExtraSlots;
					break;
				}
			}
			else if (stripType == 1) // Setup strip
			{
				backgroundResId = R.drawable.et_preview_strip_setup;
				slotRects = setupStripSlots;
				slotMasks = setupStripMasks;
				photoResIds = new int[] { -1, R.drawable.et_preview_strip_setup_photo_2,
						R.drawable.et_preview_strip_setup_photo_3, 
						R.drawable.et_preview_strip_setup_photo_4, 
						R.drawable.et_preview_strip_setup_photo_5 };
			}
			else if (stripType == 2) // Stacked strip tiles
			{
				backgroundResId = R.drawable.et_preview_strip_stacked_tiles;
				slotRects = stackedStripSlots;
				slotMasks = stackedStripMasks;
				photoResIds = new int[] { -1, R.drawable.et_preview_strip_stacked_tiles_photo_2,
						R.drawable.et_preview_strip_stacked_tiles_photo_3,
						R.drawable.et_preview_strip_stacked_tiles_photo_6 };
			}
		}
	}
	
	/**
	 * One horizontal background segment: a source rectangle (srcX, srcY, srcWidth, srcHeight) of
	 * bitmap, drawn at scale. resId names the drawable the bitmap was decoded from.
	 */
	public class TileDrawInfo {
		Bitmap bitmap;
		int resId;
		int srcX;
		int srcY;
		int srcWidth;
		int srcHeight;
		float scale;
	}
}
