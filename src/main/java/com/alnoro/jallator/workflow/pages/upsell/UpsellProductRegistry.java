/*
 * Keeps a single registry of upsell product definitions, parsed from a JSON object keyed by
 * product code, and turns server upsell entries into UpsellItem objects for UpsellManager. The
 * constructor re-reads the JSON last stored by saveProducts. parseProducts builds a fresh map of
 * UpsellProduct objects in a task handed to runTask and swaps it into productMap in one
 * assignment. Assets, banners and photo positions are chosen per device from
 * DeviceUtils.checkDeviceType, with separate keys for PAD_3x4, PHONE_1x2 and everything else.
 * loadUpsellItems filters entries, builds items with createUpsellItem from products already in the
 * map and hands them to UpsellManager, and dispatchItem later maps an item to a CartType. The
 * is... predicates and getProductType answer from the map when a code is known and from code
 * prefixes when it is not.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils.DeviceType;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpsellProductRegistry {

	/**
	 * Preferences key under which saveProducts stores the raw products JSON and from which the
	 * constructor preloads it.
	 */
	private final static String LAST_PCU_PRODUCTS_KEY = "last_pcu_products";

	/**
	 * Maps a cart type to its upsell product type. Both frame sizes collapse to FRAME, and any
	 * cart type not listed here, such as UPSELL_ALL, yields null. typeConvertToProduct goes the
	 * other way and recovers the frame size from the first product's code.
	 */
	public static UpsellProductType productConvertToType(CartType product) {
		switch (product) {
		case UPSELL_T_SHIRT:
			return UpsellProductType.TSHIRT;
		case UPSELL_FRAME_4x6:
		case UPSELL_FRAME_5x7:
			return UpsellProductType.FRAME;
		case UPSELL_EASEL:
			return UpsellProductType.EASEL;
		case UPSELL_GIFT_BOX:
			return UpsellProductType.GIFTBOX;
		case UPSELL_CANVAS:
			return UpsellProductType.CANVAS_SHIP;
		case UPSELL_PILLOW:
			return UpsellProductType.PILLOW;
		case UPSELL_PLATE:
			return UpsellProductType.PLATE;
		case UPSELL_WALL_FRAME:
			return UpsellProductType.WALLFRAME;
		case UPSELL_POSTER:
			return UpsellProductType.POSTER;
		case UPSELL_TOTE:
			return UpsellProductType.TOTE;
		case UPSELL_HOLIDAY_CARD:
			return UpsellProductType.HOLIDAY_CARD;
		case UPSELL_PHOTO_BOOK:
			return UpsellProductType.PHOTOBOOK;
		case UPSELL_MUG:
			return UpsellProductType.MUG;
		case UPSELL_ACRYLIC:
			return UpsellProductType.ACRYLIC;
		case UPSELL_ORNAMENT:
			return UpsellProductType.ORNAMENT;
		case UPSELL_JOURNAL:
			return UpsellProductType.JOURNAL;
		case UPSELL_GROCERY:
			return UpsellProductType.GROCERY;
		case UPSELL_TILESET:
			return UpsellProductType.TILESET;
		case UPSELL_PUZZLE:
			return UpsellProductType.PUZZLE;
		case UPSELL_PCA:
			return UpsellProductType.PCA;
		case UPSELL_INK:
			return UpsellProductType.INK;
		case UPSELL_FC:
			return UpsellProductType.FC;
		case UPSELL_GIFT:
			return UpsellProductType.GIFT;
		case UPSELL_PHOTO_BOOK_GIF:
			return UpsellProductType.PHOTOBOOK_GIF;
		default:
			break;
		}
		return null;
	}

	/**
	 * Starts from UPSELL_ALL and keeps it for types without a case here, namely NORMAL_PRINT,
	 * PILLOW_OLD and WALLET. For FRAME it asks is4x6 about the first product's key, so a frame
	 * item needs a non-empty product list. A product with width "4" and height "6" gives
	 * UPSELL_FRAME_4x6, and any other gives UPSELL_FRAME_5x7.
	 */
	public static CartType typeConvertToProduct(UpsellItem upsellItem) {
		CartType type = CartType.UPSELL_ALL;
		switch (upsellItem.getType()) {
		case TSHIRT:
			type = CartType.UPSELL_T_SHIRT;
			break;
		case FRAME:
			String productCode = upsellItem.getProducts().get(0).getKey();
			type = UpsellProductRegistry.getInstance().is4x6(productCode) ? CartType.UPSELL_FRAME_4x6 : CartType.UPSELL_FRAME_5x7;
			break;
		case EASEL:
			type = CartType.UPSELL_EASEL;
			break;
		case GIFTBOX:
			type = CartType.UPSELL_GIFT_BOX;
			break;
		case CANVAS_SHIP:
			type = CartType.UPSELL_CANVAS;
			break;
		case PILLOW:
			type = CartType.UPSELL_PILLOW;
			break;
		case PLATE:
			type = CartType.UPSELL_PLATE;
			break;
		case WALLFRAME:
			type = CartType.UPSELL_WALL_FRAME;
			break;
		case POSTER:
			type = CartType.UPSELL_POSTER;
			break;
		case TOTE:
			type = CartType.UPSELL_TOTE;
			break;
		case PHOTOBOOK:
			type = CartType.UPSELL_PHOTO_BOOK;
			break;
		case HOLIDAY_CARD:
			type = CartType.UPSELL_HOLIDAY_CARD;
			break;
		case MUG:
			type = CartType.UPSELL_MUG;
			break;
		case ACRYLIC:
			type = CartType.UPSELL_ACRYLIC;
			break;
		case ORNAMENT:
			type = CartType.UPSELL_ORNAMENT;
			break;
		case JOURNAL:
			type = CartType.UPSELL_JOURNAL;
			break;
		case GROCERY:
			type = CartType.UPSELL_GROCERY;
			break;
		case TILESET:
			type = CartType.UPSELL_TILESET;
			break;
		case PUZZLE:
			type = CartType.UPSELL_PUZZLE;
			break;
		case PCA:
			type = CartType.UPSELL_PCA;
			break;
		case PHOTOBOOK_GIF:
			type = CartType.UPSELL_PHOTO_BOOK_GIF;
			break;
		case INK:
			type = CartType.UPSELL_INK;
			break;
		case FC:
			type = CartType.UPSELL_FC;
			break;
		case GIFT:
			type = CartType.UPSELL_GIFT;
			break;
		default:
			break;
		}
		return type;
	}

	/**
	 * Created when the class is initialized, so the constructor's preferences read and
	 * parseProducts call run on the first use of any static member of this class.
	 */
	private static UpsellProductRegistry instance = new UpsellProductRegistry();

	/**
	 * createUpsellItem sets Shown, and dispatchItem may switch holiday cards to Hidden.
	 */
	public enum UpsellFinalizeState {
		UIFinalizeShown, UIFinalizeHidden,
	}

	/**
	 * Each label is the "type" string used in the products JSON. parseProducts turns a label into
	 * a constant by upper-casing it in Locale.US, so a label must equal its constant's name
	 * ignoring case, as "TileSet" does for TILESET.
	 */
	public enum UpsellProductType {
		NORMAL_PRINT("print"), FRAME("frame"), EASEL("easel"), GIFTBOX("giftbox"), HOLIDAY_CARD("holiday_card"), CANVAS_SHIP("canvas_ship"), PHOTOBOOK("photobook"), PHOTOBOOK_GIF("photobook_gif"), TSHIRT("tshirt"), PILLOW("pillow"), PILLOW_OLD("pillow_old"), PLATE("plate"), WALLFRAME("wallframe"), POSTER("poster"), TOTE("tote"), WALLET("wallet"), MUG("mug"), ACRYLIC("acrylic"), ORNAMENT("ornament"), JOURNAL("journal"), GROCERY("grocery"), PUZZLE("puzzle"), TILESET("TileSet"), PCA("pca"), INK("ink"), FC("fc"), GIFT("gift");

		public String getLabel() {
			return label;
		}

		private String label;

		private UpsellProductType(String label) {
			this.label = label;
		}
	}

	/**
	 * One product definition built by parseProducts from a single entry of the products JSON. The
	 * same instance sits in productMap and in every UpsellItem that lists the product.
	 */
	public static class UpsellProduct implements Serializable {
		private String key;
		private String buttonText;
		private String text;
		private String background;
		private String alternateBackground;
		private String secondaryBackground;// second part of a "|"-separated background
		/**
		 * Width and height stay strings exactly as read from JSON; getSizeString and is4x6 compare
		 * them as text.
		 */
		private String width;
		private String height;
		private UpsellProductType type;
		private String landscape;
		private String portrait;
		private String color;
		private String buttonColor;
		private String buttonTextColor;
		/**
		 * Grid placement and ordering values from JSON. index defaults to -1 when absent and is
		 * also part of the T-shirt grouping key in groupProducts.
		 */
		private int row;
		private int column;
		private int index;

		private String bannerUrl;
		private String externalUrl;
		/**
		 * These start as empty arrays, so a product whose positions are never parsed reports no
		 * photos rather than null; parsePhotoPositions replaces them.
		 */
		private Rect[] photoRects = new Rect[0];
		private int[][] photoOffsets = new int[0][0];
		/**
		 * Set only for gift boxes, from need_photo.
		 */
		private boolean needPhoto;
		/**
		 * Size of the background that the photo coordinates refer to, read from background_width
		 * and background_height; it stays 0x0 until positions are parsed.
		 */
		private SizeF backgroundSize = new SizeF(0, 0);
		/**
		 * Read from banner_y_android_old and banner_y_android. With gif positions, the last page
		 * that has device data wins.
		 */
		private int bannerYOld = 0;
		private int bannerY = 0;

		/**
		 * Filled by parseGifPhotoPositions. pageCount stays 4 and the arrays stay null until that
		 * method runs; after it runs, pageCount equals the number of pages in the JSON.
		 */
		private int pageCount = 4;
		private Rect[][] photoRectsPerPage = null;
		private int[][][] photoOffsetsPerPage = null;
		private String[][] photoPrefers = null;
		private int[] photoCountPerPage = null;
		private String[] handImages;
		/**
		 * Default of 2000. parseProducts overwrites it for gif products with
		 * optLong("animationTime"), which is 0 when the key is missing.
		 */
		private long animationTime = 2000;

		/**
		 * Raw show_button integer, set only for pca and fc products.
		 */
		private int showButton;

		/**
		 * Set only for fc, ink and gift products, and only when the product has an assets object.
		 */
		private String snipeUrl;

		/**
		 * Stays null unless template_names holds at least one entry.
		 */
		private String[] templateNames = null;

		// Read side of values parsed above, under the names the legacy PCU/welcome screens use.
		public String getSecondaryBackground() {
			return secondaryBackground;
		}

		public String getButtonColor() {
			return buttonColor;
		}

		public String getButtonTextColor() {
			return buttonTextColor;
		}

		public String getExternalUrl() {
			return externalUrl;
		}

		public SizeF getBackgroundSize() {
			return backgroundSize;
		}

		public Rect[] getPhotoRects() {
			return photoRects;
		}

		public int[][] getPhotoOffsets() {
			return photoOffsets;
		}

		public void setSecondaryBackground(String secondaryBackground) {
			this.secondaryBackground = secondaryBackground;
		}

		/**
		 * Copies each entry with optString, so a JSON null becomes an empty string. A null or
		 * empty array leaves any earlier names in place.
		 */
		public void setTemplateNames(JSONArray templateNames) {
			if (templateNames != null && templateNames.length() > 0) {
				this.templateNames = new String[templateNames.length()];
				for (int i = 0; i < templateNames.length(); i++) {
					this.templateNames[i] = templateNames.optString(i);
				}
			}
		}

		/**
		 * @return the alternateBackground
		 */
		public String getAlternateBackground() {
			return alternateBackground;
		}

		/**
		 * @param alternateBackground
		 *            the alternateBackground to set
		 */
		public void setAlternateBackground(String alternateBackground) {
			this.alternateBackground = alternateBackground;
		}

		/**
		 * @return the snipeUrl
		 */
		public String getSnipeUrl() {
			return snipeUrl;
		}

		/**
		 * @param snipeUrl
		 *            the snipeUrl to set
		 */
		public void setSnipeUrl(String snipeUrl) {
			this.snipeUrl = snipeUrl;
		}

		/**
		 * @return the key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @param key
		 *            the key to set
		 */
		public void setKey(String key) {
			this.key = key;
		}

		/**
		 * @return the buttonText
		 */
		public String getButtonText() {
			return buttonText;
		}

		/**
		 * @param buttonText
		 *            the buttonText to set
		 */
		public void setButtonText(String buttonText) {
			this.buttonText = buttonText;
		}

		/**
		 * @return the index
		 */
		public int getIndex() {
			return index;
		}

		/**
		 * @param index
		 *            the index to set
		 */
		public void setIndex(int index) {
			this.index = index;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @param text
		 *            the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * @return the background
		 */
		public String getBackground() {
			return background;
		}

		/**
		 * @param background
		 *            the background to set
		 */
		public void setBackground(String background) {
			this.background = background;
		}

		/**
		 * @return the landscape
		 */
		public String getLandscape() {
			return landscape;
		}

		/**
		 * @param landscape
		 *            the landscape to set
		 */
		public void setLandscape(String landscape) {
			this.landscape = landscape;
		}

		/**
		 * @return the width
		 */
		public String getWidth() {
			return width;
		}

		/**
		 * @param width
		 *            the width to set
		 */
		public void setWidth(String width) {
			this.width = width;
		}

		/**
		 * @return the height
		 */
		public String getHeight() {
			return height;
		}

		/**
		 * @param height
		 *            the height to set
		 */
		public void setHeight(String height) {
			this.height = height;
		}

		/**
		 * @return the type
		 */
		public UpsellProductType getType() {
			return type;
		}

		/**
		 * @param portrait
		 *            the portrait to set
		 */
		public void setPortrait(String portrait) {
			this.portrait = portrait;
		}

		/**
		 * @param type
		 *            the type to set
		 */
		public void setType(UpsellProductType type) {
			this.type = type;
		}

		/**
		 * Builds the size as width x height; for example, width "5" and height "7" give "5x7".
		 * Unset fields format as "null".
		 */
		public String getSizeString() {
			return String.format("%sx%s", width, height);
		}

		public void setColor(String color) {
			this.color = color;
		}

		public void setButtonColor(String color) {
			this.buttonColor = color;
		}

		/**
		 * @return the color
		 */
		public String getColor() {
			return color;
		}

		/**
		 * @param buttonTextColor
		 *            the buttonTextColor to set
		 */
		public void setButtonTextColor(String buttonTextColor) {
			this.buttonTextColor = buttonTextColor;
		}

		/**
		 * @return the row
		 */
		public int getRow() {
			return row;
		}

		/**
		 * @param row
		 *            the row to set
		 */
		public void setRow(int row) {
			this.row = row;
		}

		/**
		 * @return the column
		 */
		public int getColumn() {
			return column;
		}

		/**
		 * @param column
		 *            the column to set
		 */
		public void setColumn(int column) {
			this.column = column;
		}

		public void setShowButton(int showButton) {
			this.showButton = showButton;
		}

		public void setExternalUrl(String url) {
			this.externalUrl = url;
		}

		/**
		 * Replaces every "%@" with a device suffix: "_ipad" on PAD_3x4, "_aspect_ratio_2" on
		 * PHONE_1x2 (that case falls into default, which only breaks), and nothing otherwise. So
		 * banner%@.png becomes banner_ipad.png, banner_aspect_ratio_2.png or banner.png. A URL
		 * without the placeholder is stored unchanged.
		 */
		public void setBannerUrl(String url) {
			if (url.contains("%@")) {
				String suffix = "";
				switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
				case PAD_3x4:
					suffix = "_ipad";
					break;
				case PHONE_1x2:
					suffix = "_aspect_ratio_2";
				default:
					break;
				}
				url = url.replace("%@", suffix);
			}
			bannerUrl = url;
		}

		public void setNeedPhoto(boolean needPhoto) {
			this.needPhoto = needPhoto;
		}

		// parse photo positions
		public void parsePhotoPositions(JSONObject positions) {
			// A null object, or one without the device's key, leaves all earlier position data as
			// it was.
			if (positions == null) {
				return;
			}
			// The device picks the key: PAD_3x4 reads "ipad", PHONE_1x2 reads "aspect_ratio_2",
			// and every other type, DEFAULT included, reads "normal".
			String jsonKey = "normal";
			if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
				jsonKey = "ipad";
			} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != DeviceType.DEFAULT) {
				if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
					jsonKey = "aspect_ratio_2";
				}
			}
			JSONObject oneAspectPositions = positions.optJSONObject(jsonKey);
			if (oneAspectPositions == null) {
				return;
			}
			// Missing numbers read as 0 through optInt, so the background size can end up 0x0.
			this.bannerY = oneAspectPositions.optInt("banner_y_android");
			this.bannerYOld = oneAspectPositions.optInt("banner_y_android_old");
			int bgWidth = oneAspectPositions.optInt("background_width");
			int bgHeight = oneAspectPositions.optInt("background_height");
			this.backgroundSize = new SizeF(bgWidth, bgHeight);
			JSONArray photos = oneAspectPositions.optJSONArray("photos");
			// Without a photos array, the banner and background values above are kept, but the
			// photo arrays are not replaced.
			if (photos == null || photos.length() <= 0) {
				return;
			}
			// Corner keys in a fixed order: x then y of top-left, top-right, bottom-right and
			// bottom-left. Even indices are x and odd indices are y.
			String[] corners = new String[] { "tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly" };
			// The new arrays replace the old ones before any photo is read, so a photo that fails
			// below leaves a null rect and a row of zero offsets in its slot.
			this.photoRects = new Rect[photos.length()];
			this.photoOffsets = new int[photos.length()][8];
			int[][] photoCorners = new int[photos.length()][8];
			for (int i = 0; i < photos.length(); i++) {
				try {
					JSONObject photo = photos.optJSONObject(i);
					JSONObject photoCoords = photo.optJSONObject("positions");
					for (int j = 0; j < 8; j++) {
						photoCorners[i][j] = photoCoords.optInt(corners[j]);
					}
					// The rect is the axis-aligned box around the four corners, and each offset is
					// a corner minus the box edges it lies against. Example: corners (10,20)
					// (110,15) (115,140) (5,145) give left 5, top 15, right 115 and bottom 145,
					// with offsets 5,5, -5,0, 0,-5, 0,0.
					int left = Math.min(Math.min(Math.min(photoCorners[i][0], photoCorners[i][2]), photoCorners[i][4]), photoCorners[i][6]);
					int right = Math.max(Math.max(Math.max(photoCorners[i][0], photoCorners[i][2]), photoCorners[i][4]), photoCorners[i][6]);
					int top = Math.min(Math.min(Math.min(photoCorners[i][1], photoCorners[i][3]), photoCorners[i][5]), photoCorners[i][7]);
					int bottom = Math.max(Math.max(Math.max(photoCorners[i][1], photoCorners[i][3]), photoCorners[i][5]), photoCorners[i][7]);
					photoRects[i] = new Rect(left, top, right, bottom);
					this.photoOffsets[i][0] = photoCorners[i][0] - left;
					this.photoOffsets[i][1] = photoCorners[i][1] - top;
					this.photoOffsets[i][2] = photoCorners[i][2] - right;
					this.photoOffsets[i][3] = photoCorners[i][3] - top;
					this.photoOffsets[i][4] = photoCorners[i][4] - right;
					this.photoOffsets[i][5] = photoCorners[i][5] - bottom;
					this.photoOffsets[i][6] = photoCorners[i][6] - left;
					this.photoOffsets[i][7] = photoCorners[i][7] - bottom;

				} catch (Exception e) {
					// A missing photo or positions object throws above, and only that photo is
					// skipped; the loop goes on with the next one.
					e.printStackTrace();
					// just ignore it.
				}
			}
		}

		/**
		 * Parses one entry per page from a JSON array, using the same device keys and corner
		 * arithmetic as parsePhotoPositions. It also reads each page's hand_image and each photo's
		 * prefer value. The per-page arrays are sized to the page count first. A page that is not
		 * an object, lacks the device key or has no photos keeps a null rect array, a null offset
		 * array, null prefers and a photo count of 0.
		 */
		public void parseGifPhotoPositions(JSONArray photosArray) {
			// A null array only logs; pageCount and the per-page arrays keep their earlier values.
			if (photosArray == null) {
				ScreenLog.error("ProductFactory", "setGifPhotoPositions: positions == null");
				return;
			}
			this.pageCount = photosArray.length();
			this.photoRectsPerPage = new Rect[photosArray.length()][];
			this.photoOffsetsPerPage = new int[photosArray.length()][][];
			this.photoCountPerPage = new int[photosArray.length()];
			this.handImages = new String[photosArray.length()];
			this.photoPrefers = new String[photosArray.length()][];

			for (int i = 0; i < photosArray.length(); i++) {
				JSONObject onePageJson = photosArray.optJSONObject(i);
				if (onePageJson == null) {
					continue;
				}
				String jsonKey = "normal";
				if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
					jsonKey = "ipad";
				} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) != DeviceType.DEFAULT) {
					if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
						jsonKey = "aspect_ratio_2";
					}
				}
				JSONObject oneAspectPositions = onePageJson.optJSONObject(jsonKey);
				if (oneAspectPositions == null) {
					continue;
				}
				// Each page that has device data overwrites these, so the last such page decides
				// the banner positions and the background size.
				this.bannerY = oneAspectPositions.optInt("banner_y_android");
				this.bannerYOld = oneAspectPositions.optInt("banner_y_android_old");
				this.handImages[i] = oneAspectPositions.optString("hand_image");
				int bgWidth = oneAspectPositions.optInt("background_width");
				int bgHeight = oneAspectPositions.optInt("background_height");
				this.backgroundSize = new SizeF(bgWidth, bgHeight);
				JSONArray pagePhotos = oneAspectPositions.optJSONArray("photos");
				if (pagePhotos == null || pagePhotos.length() <= 0) {
					continue;
				}
				// The count is set before the photos are parsed, so it also counts photos whose
				// coordinates fail below.
				this.photoCountPerPage[i] = pagePhotos.length();
				String[] corners = new String[] { "tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly" };
				this.photoRectsPerPage[i] = new Rect[pagePhotos.length()];
				this.photoOffsetsPerPage[i] = new int[pagePhotos.length()][8];
				this.photoPrefers[i] = new String[pagePhotos.length()];
				int[][] photoCorners = new int[pagePhotos.length()][8];
				for (int j = 0; j < pagePhotos.length(); j++) {
					try {
						JSONObject photo = pagePhotos.optJSONObject(j);
						this.photoPrefers[i][j] = photo.optString("prefer");
						JSONObject photoCoords = photo.optJSONObject("positions");
						for (int k = 0; k < 8; k++) {
							photoCorners[j][k] = photoCoords.optInt(corners[k]);
						}
						int left = Math.min(Math.min(Math.min(photoCorners[j][0], photoCorners[j][2]), photoCorners[j][4]), photoCorners[j][6]);
						int right = Math.max(Math.max(Math.max(photoCorners[j][0], photoCorners[j][2]), photoCorners[j][4]), photoCorners[j][6]);
						int top = Math.min(Math.min(Math.min(photoCorners[j][1], photoCorners[j][3]), photoCorners[j][5]), photoCorners[j][7]);
						int bottom = Math.max(Math.max(Math.max(photoCorners[j][1], photoCorners[j][3]), photoCorners[j][5]), photoCorners[j][7]);
						photoRectsPerPage[i][j] = new Rect(left, top, right, bottom);
						this.photoOffsetsPerPage[i][j][0] = photoCorners[j][0] - left;
						this.photoOffsetsPerPage[i][j][1] = photoCorners[j][1] - top;
						this.photoOffsetsPerPage[i][j][2] = photoCorners[j][2] - right;
						this.photoOffsetsPerPage[i][j][3] = photoCorners[j][3] - top;
						this.photoOffsetsPerPage[i][j][4] = photoCorners[j][4] - right;
						this.photoOffsetsPerPage[i][j][5] = photoCorners[j][5] - bottom;
						this.photoOffsetsPerPage[i][j][6] = photoCorners[j][6] - left;
						this.photoOffsetsPerPage[i][j][7] = photoCorners[j][7] - bottom;

					} catch (Exception e) {
						// As in parsePhotoPositions, a failing photo leaves a null rect and zero
						// offsets, and its prefer value stays null if the photo object itself was
						// missing.
						e.printStackTrace();
						// just ignore it.
					}
				}
			}
		}

		public void setAnimationTime(long time) {
			animationTime = time;
		}
	}

	/**
	 * A displayable upsell built by createUpsellItem from one server entry. It holds the products
	 * it offers, its banner with layout values read from the banner URL, and the texts and images
	 * that loadUpsellItems adds.
	 */
	public static class UpsellItem implements Serializable {
		private String title;
		private String subtitle;
		private String shipping;
		private String price;
		private UpsellProductType type;
		private UpsellFinalizeState state;
		private String ui;
		private String defaultText;
		private List<UpsellProduct> products;
		private String banner;
		private boolean fixedBanner = false;// set when the banner has no "%@" placeholder
		private boolean legacyPillow = false;// set for PILLOW_OLD products
		/**
		 * Second tokens of T-shirt button texts, collected by groupProducts without duplicates and
		 * never cleared.
		 */
		private ArrayList<String> uniqueTemplates = new ArrayList<String>();
		/**
		 * Pixels computed from the banner URL's top-margin parameter. Integer.MIN_VALUE marks a
		 * value that could not be parsed.
		 */
		private int topMargin = 0;
		private boolean smart = false;

		private String welcomeBanner;
		/**
		 * Same meaning as topMargin and smart, but taken from the welcome banner URL.
		 */
		private int welcomeTopMargin = 0;
		private boolean welcomeSmart = false;

		/**
		 * Products keyed by the first button-text token plus "++" plus the index, in the order
		 * keys were first seen; stays null until groupProducts runs.
		 */
		private LinkedHashMap<String, ArrayList<UpsellProduct>> groupedProducts;

		private String itemTitle;
		private String itemSubtitle;
		private String imageUrl;
		private String landscapeUrl;
		private String portraitUrl;
		private String promoText;

		private boolean sale = false; // 是否有销售
		private String promoBurst = null;// promo文本

		public List<UpsellProduct> getProducts() {
			return products;
		}

		public void setSubtitle(String subtitle) {
			this.subtitle = subtitle;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public void setProducts(List<UpsellProduct> products) {
			this.products = products;
		}

		public String getBanner() {
			return banner;
		}

		// Read side of the welcome banner and the item background set in createUpsellItem.
		public String getWelcomeBanner() {
			return welcomeBanner;
		}

		public int getWelcomeTopMargin() {
			return welcomeTopMargin;
		}

		public boolean isWelcomeSmart() {
			return welcomeSmart;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public boolean isFixedBanner() {
			return fixedBanner;
		}

		public boolean isLegacyPillow() {
			return legacyPillow;
		}

		/**
		 * Groups products by the part of buttonText before the first "|" together with their
		 * index. For example, "White|classic" at index 2 goes under "White++2" and adds "classic"
		 * to uniqueTemplates. Products sharing a key join the same list in input order, and a
		 * button text with no tokens is skipped. The map is cleared on each call, but
		 * uniqueTemplates keeps entries from earlier calls.
		 */
		public void groupProducts(List<UpsellProduct> products) {

			if (this.groupedProducts == null) {
				groupedProducts = new LinkedHashMap<String, ArrayList<UpsellProduct>>();
			}
			groupedProducts.clear();
			ArrayList<String> keys = new ArrayList<String>();
			for (UpsellProduct p : products) {
				StringTokenizer st = new StringTokenizer(p.buttonText, "|");
				if (st.hasMoreTokens()) {
					String groupKey = st.nextToken();
					if (!keys.contains(groupKey + "++" + p.getIndex())) {
						keys.add(groupKey + "++" + p.getIndex());
						groupedProducts.put(groupKey + "++" + p.getIndex(), new ArrayList<UpsellProduct>());
					}
					groupedProducts.get(groupKey + "++" + p.getIndex()).add(p);
					if (st.hasMoreTokens()) {
						String uniqueTemplate = st.nextToken();
						if (!this.uniqueTemplates.contains(uniqueTemplate)) {
							this.uniqueTemplates.add(uniqueTemplate);
						}
					}
				}
			}
		}

		/**
		 * type and legacyPillow must already be set, because they decide the "_template" prefix
		 * and whether fixedBanner is set; createUpsellItem sets both before calling this. "%@"
		 * gets the device suffix as in UpsellProduct.setBannerUrl, with "_template" in front for
		 * non-legacy pillows, so a pillow on PAD_3x4 gets "_template_ipad" and elsewhere plain
		 * "_template".
		 */
		public void setBanner(String banner) {
			if (banner.contains("%@")) {
				String suffix = "";
				switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
				case PAD_3x4:
					suffix = "_ipad";
					break;
				case PHONE_1x2:
					suffix = "_aspect_ratio_2";
				default:
					break;
				}
				if (type == UpsellProductType.PILLOW && !legacyPillow) {
					suffix = "_template" + suffix;
				}
				banner = banner.replace("%@", suffix);
			} else {
				// A banner without the placeholder is marked fixed, except for PHOTOBOOK_GIF
				// items.
				if (this.type != UpsellProductType.PHOTOBOOK_GIF) {
					this.fixedBanner = true;
				}
			}
			// Query parameters of the resolved banner set the layout values. smart=true turns
			// smart on. The device's margin parameter (ipad_top_margin on PAD_3x4, s8_top_margin
			// on PHONE_1x2, normal_top_margin otherwise) is a fraction of the real screen height.
			// Example: normal_top_margin=0.1 on a 2000-pixel-tall screen gives a top margin of
			// 200.
			Map<String, String> queryParams = parseUrlParams(banner);
			if (queryParams != null && queryParams.size() > 0) {
				for (Map.Entry<String, String> entry : queryParams.entrySet()) {
					if ("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
						this.smart = true;
					}
					String key = "";
					switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
					case PAD_3x4:
						key = "ipad_top_margin";
						break;
					case PHONE_1x2:
						key = "s8_top_margin";
						break;
					default:
						key = "normal_top_margin";
						break;
					}
					// Parameter names match ignoring case, so NORMAL_TOP_MARGIN is read as well.
					if (key.equalsIgnoreCase(entry.getKey())) {
						try {
							Double d = Double.valueOf(entry.getValue());
							this.topMargin = (int) (d * LegacyUtils.getRealScreenSize().height);
						} catch (Exception e) {
							e.printStackTrace();
							// An unparsable margin stores Integer.MIN_VALUE, which the check after
							// the loop turns into smart being off.
							this.topMargin = Integer.MIN_VALUE;
						}
					}
				}
				// This runs after all parameters are read, so a bad margin turns smart off
				// whatever order smart=true appeared in.
				if (this.topMargin == Integer.MIN_VALUE) {
					this.smart = false;
				}
			}
			this.banner = banner;
		}

		/**
		 * Decodes the whole string as UTF-8 first, keeping it raw if decoding fails, then reads
		 * name=value pairs after the first "?". Because decoding happens before splitting, an
		 * encoded & or = inside a value acts as a separator. A "?" at position 0 or at the end
		 * yields an empty map. Pairs with an empty name or value are dropped, a=b=c keeps only b,
		 * and a repeated name keeps its last value. Example:
		 * x.png?smart=true&normal_top_margin=0.1 gives {smart=true, normal_top_margin=0.1}.
		 */
		public Map<String, String> parseUrlParams(String urlPramsStr) {
			String decodeUrl = urlPramsStr;
			try {
				decodeUrl = URLDecoder.decode(urlPramsStr, "UTF8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			int beginIndex = decodeUrl.indexOf("?");
			Map<String, String> param = new HashMap<String, String>();
			if (beginIndex > 0 && beginIndex < decodeUrl.length() - 1) {
				String urlparams = decodeUrl.substring(beginIndex + 1);
				String[] kvps = urlparams.split("&");
				if (kvps != null && kvps.length > 0) {
					for (int i = 0; i < kvps.length; i++) {
						String[] strsKvp = kvps[i].split("=");
						if (strsKvp != null && strsKvp.length > 1) {
							if (!TextUtils.isEmpty(strsKvp[0]) && !TextUtils.isEmpty(strsKvp[1])) {
								param.put(strsKvp[0], strsKvp[1]);
							}
						}
					}
				}
			}
			ScreenLog.debug("ProductFactory", "banner url = " + decodeUrl + "   extractParam: " + param);
			return param;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		/**
		 * The size id is kept in the shipping field; createUpsellItem stores the first product's
		 * size string here, such as "5x7".
		 */
		public String getSizeId() {
			return this.shipping;
		}

		public void setSizeId(String sizeId) {
			this.shipping = sizeId;
		}

		public UpsellProductType getType() {
			return this.type;
		}

		public void setType(UpsellProductType type) {
			this.type = type;
		}

		public UpsellFinalizeState getState() {
			return this.state;
		}

		public void setState(UpsellFinalizeState state) {
			this.state = state;
		}

		public void setImageUrl(String image) {
			this.imageUrl = image;
		}

		public void setLandscapeUrl(String value) {
			this.landscapeUrl = value;
		}

		public void setItemSubtitle(String itemSubtitle) {
			this.itemSubtitle = itemSubtitle;
		}

		public void setItemTitle(String itemTitle) {
			this.itemTitle = itemTitle;
		}

		public void setPortraitUrl(String portraitUrl) {
			this.portraitUrl = portraitUrl;
		}

		public void setPromoText(String text) {
			this.promoText = text;
		}

		/**
		 * Works like setBanner but with welcome suffixes: "_welcome_ipad" on PAD_3x4,
		 * "_welcome_aspect_ratio_2" on PHONE_1x2 and "_welcome" otherwise, with no pillow prefix
		 * and no fixed flag. The same query parameters set welcomeSmart and welcomeTopMargin, with
		 * the same Integer.MIN_VALUE rule. For T-shirts, createUpsellItem passes the already
		 * resolved banner, which has no "%@" left, so the welcome banner equals the item banner.
		 */
		public void setWelcomeBanner(String welcomeBanner) {
			String key = "";
			if (welcomeBanner.contains("%@")) {
				switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
				case PAD_3x4:
					key = "_welcome_ipad";
					break;
				case PHONE_1x2:
					key = "_welcome_aspect_ratio_2";
					break;
				default:
					key = "_welcome";
					break;
				}
				welcomeBanner = welcomeBanner.replace("%@", key);
			}
			Map<String, String> queryParams = parseUrlParams(welcomeBanner);
			if (queryParams != null && queryParams.size() > 0) {
				for (Map.Entry<String, String> entry : queryParams.entrySet()) {
					if ("smart".equalsIgnoreCase(entry.getKey()) && "true".equalsIgnoreCase(entry.getValue())) {
						this.welcomeSmart = true;
					}
					// key now holds the margin parameter name after holding the suffix above.
					key = "";
					switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
					case PAD_3x4:
						key = "ipad_top_margin";
						break;
					case PHONE_1x2:
						key = "s8_top_margin";
						break;
					default:
						key = "normal_top_margin";
						break;
					}
					if (key.equalsIgnoreCase(entry.getKey())) {
						try {
							Double d = Double.valueOf(entry.getValue());
							this.welcomeTopMargin = (int) (d * LegacyUtils.getRealScreenSize().height);
						} catch (Exception e) {
							e.printStackTrace();
							this.welcomeTopMargin = Integer.MIN_VALUE;
						}
					}
				}
				if (this.welcomeTopMargin == Integer.MIN_VALUE) {
					this.welcomeSmart = false;
				}
			}
			this.welcomeBanner = welcomeBanner;

		}

		/**
		 * @return the ui
		 */
		public String getUi() {
			return ui;
		}

		/**
		 * @param ui
		 *            the ui to set
		 */
		public void setUi(String ui) {
			this.ui = ui;
		}

		/**
		 * @return the defaultText
		 */
		public String getDefaultText() {
			return defaultText;
		}

		/**
		 * @param defaultText
		 *            the defaultText to set
		 */
		public void setDefaultText(String defaultText) {
			this.defaultText = defaultText;
		}

		/**
		 * @return the topMargin
		 */
		public int getTopMargin() {
			return topMargin;
		}

		public boolean isSmart() {
			return this.smart;
		}

		public void setSale(boolean isSale) {
			this.sale = isSale;
		}

		public void setPromoBurst(String text) {
			this.promoBurst = text;
		}
	}

	/**
	 * Re-parses the products JSON last saved by saveProducts. An empty value skips this, and a
	 * string that is not valid JSON is only logged, leaving the map empty.
	 */
	private UpsellProductRegistry() {
		// preload last state
		String lastProductsStr = AppPreferences.instance().getString(LAST_PCU_PRODUCTS_KEY, (String) null);
		if (!TextUtils.isEmpty(lastProductsStr)) {
			try {
				JSONObject json = new JSONObject(lastProductsStr);
				parseProducts(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static UpsellProductRegistry getInstance() {
		return instance;
	}

	/**
	 * Maps product code to definition. Field initializers run before the constructor body, so this
	 * empty map exists before the preload's parse. parseProducts replaces the whole reference
	 * rather than editing the map. Lookups throw on a null code, since ConcurrentHashMap rejects
	 * null keys.
	 */
	private ConcurrentHashMap<String, UpsellProduct> productMap = new ConcurrentHashMap<String, UpsellProduct>();

	/**
	 * Builds a new map from a JSON object keyed by product code and assigns it to productMap in
	 * one step at the end of the task given to runTask. Readers therefore see the old map or the
	 * new one, never a partial one, and codes missing from the new JSON disappear. Whether that
	 * happens before this method returns depends on runTask. Entries whose value is not an object
	 * are skipped.
	 */
	public void parseProducts(JSONObject products) {
		final JSONObject root = products;
		PurpleRainApp.getLastInstance().runTask(new Runnable() {
			@Override
			public void run() {
				UpsellProduct nextProduct;
				ConcurrentHashMap<String, UpsellProduct> newProducts = new ConcurrentHashMap<String, UpsellProduct>();
				for (Iterator<String> it = root.keys(); it.hasNext();) {
					String key = it.next();
					JSONObject json = root.optJSONObject(key);
					if (json == null) {
						continue;
					}
					nextProduct = new UpsellProduct();
					nextProduct.setKey(key);
					// type defaults to an empty string, so the string switch below never sees
					// null.
					String type = json.optString("type", "");
					// Button text comes from "button" except for photobook, gift, ink and
					// photobook_gif. pca and fc read button_text further down, and loadUpsellItems
					// sets it for the photobook PCU codes.
					if (!"photobook".equalsIgnoreCase(type) && !"gift".equalsIgnoreCase(type) && !"ink".equalsIgnoreCase(type) && !"photobook_gif".equalsIgnoreCase(type)) {
						nextProduct.setButtonText(json.optString("button"));
					}
					nextProduct.setButtonColor(json.optString("button_color"));
					nextProduct.setButtonTextColor(json.optString("button_text_color"));
					nextProduct.setText(json.optString("text"));
					// A missing index reads as -1.
					nextProduct.setIndex(json.optInt("index", -1));
					// Only the listed labels set a type, compared case-sensitively, and each maps
					// to the enum constant named by the upper-cased label, e.g. "pillow_old" to
					// PILLOW_OLD and "TileSet" to TILESET. Any other type, such as "print", leaves
					// the product's type null, and the is... predicates then answer false for it.
					switch (type) {
					case "tshirt":
					case "pillow":
					case "pillow_old":
					case "plate":
					case "wallframe":
					case "poster":
					case "tote":
					case "wallet":
					case "giftbox":
					case "holiday_card":
					case "canvas_ship":
					case "easel":
					case "frame":
					case "photobook":
					case "mug":
					case "acrylic":
					case "ornament":
					case "journal":
					case "grocery":
					case "TileSet":
					case "puzzle":
					case "pca":
					case "fc":
					case "ink":
					case "gift":
					case "photobook_gif":
						nextProduct.setType(UpsellProductType.valueOf(type.toUpperCase(Locale.US)));
						break;
					default:
						break;
					}
					nextProduct.setWidth(json.optString("width"));
					nextProduct.setHeight(json.optString("height"));
					// no_thanks_color fills color, with "" when absent; the photo-position blocks
					// below fall back to "color" only while this is empty.
					nextProduct.setColor(json.optString("no_thanks_color", ""));
					nextProduct.setRow(json.optInt("row"));
					nextProduct.setColumn(json.optInt("column"));
					JSONArray allPrefers = json.optJSONArray("template_names");
					nextProduct.setTemplateNames(allPrefers);
					JSONObject assets = json.optJSONObject("assets");
					if (assets != null) {
						// The plain background asset is stored first. Most branches below
						// overwrite it from a device-specific key and keep it when getString
						// throws for a missing key; the last branch always replaces it with the
						// portrait asset.
						nextProduct.setBackground(assets.optString("background"));
						// Every branch picks its key the same way: background_ipad on PAD_3x4,
						// background_aspect_ratio_2 on PHONE_1x2, and plain background otherwise.
						// The checks here for photobook, ink, gift, photobook_gif, giftbox and
						// holiday_card use equals and so match case.
						if (type.equals("photobook") || type.equals("ink") || type.equals("gift")) {
							try {
								String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
								if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
									jsonKey = "background_ipad";
								} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
									jsonKey = "background_aspect_ratio_2";
								}
								String backgroundStr = assets.getString(jsonKey);
								// A value holding "|" is split, so a|b stores a as the background
								// and b as the secondary background; only the first two parts are
								// read.
								if (backgroundStr.contains("|")) {
									String[] backgroundUrls = backgroundStr.split("\\|");
									if (backgroundUrls != null && backgroundUrls.length > 0) {
										nextProduct.setBackground(backgroundUrls[0]);
										if (backgroundUrls.length > 1) {
											nextProduct.setSecondaryBackground(backgroundUrls[1]);
										}
									}
								} else {
									nextProduct.setBackground(backgroundStr);
								}
							} catch (JSONException e) {
							}
						} else if (type.equals("photobook_gif")) {
							try {
								String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
								switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
								case PAD_3x4:
									jsonKey = "background_ipad";
									break;
								case PHONE_1x2:
									jsonKey = "background_aspect_ratio_2";
									break;
								default:
									jsonKey = "background";
									break;
								}
								nextProduct.setBackground(assets.getString(jsonKey));
							} catch (JSONException e) {
							}
						} else if (type.equalsIgnoreCase("pca")) {
							nextProduct.setButtonText(json.optString("button_text"));
							nextProduct.setText(json.optString("pca_desc"));
							nextProduct.setShowButton(json.optInt("show_button"));
							nextProduct.setType(UpsellProductType.PCA);
							if (assets != null) {
								if (assets.optString("banner_url") != null) {
									nextProduct.setBannerUrl(assets.optString("banner_url"));
								}
								if (assets.optString("external_url") != null) {
									nextProduct.setExternalUrl(assets.optString("external_url"));
								}
								try {
									String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
									switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
									case PAD_3x4:
										jsonKey = "background_ipad";
										break;
									case PHONE_1x2:
										jsonKey = "background_aspect_ratio_2";
										break;
									default:
										jsonKey = "background";
										break;
									}
									nextProduct.setBackground(assets.getString(jsonKey));
								} catch (JSONException e) {
								}
							}
						} else if (type.equalsIgnoreCase("fc")) {
							nextProduct.setButtonText(json.optString("button_text"));
							nextProduct.setText(json.optString("pca_desc"));
							nextProduct.setShowButton(json.optInt("show_button"));
							nextProduct.setType(UpsellProductType.FC);
							if (assets != null) {
								if (assets.optString("banner_url") != null) {
									nextProduct.setBannerUrl(assets.optString("banner_url"));
								}
								if (assets.optString("external_url") != null) {
									nextProduct.setExternalUrl(assets.optString("external_url"));
								}
								try {
									String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
									switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
									case PAD_3x4:
										jsonKey = "background_ipad";
										break;
									case PHONE_1x2:
										jsonKey = "background_aspect_ratio_2";
										break;
									default:
										jsonKey = "background";
										break;
									}
									nextProduct.setBackground(assets.getString(jsonKey));
								} catch (JSONException e) {
								}
							}
						} else if (type.equals("giftbox")) {
							try {
								String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
								switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
								case PAD_3x4:
									jsonKey = "background_ipad";
									break;
								case PHONE_1x2:
									jsonKey = "background_aspect_ratio_2";
									break;
								default:
									jsonKey = "background";
									break;
								}
								nextProduct.setBackground(assets.getString(jsonKey));
							} catch (JSONException e) {
							}
							// need_photo defaults to false.
							nextProduct.setNeedPhoto(LegacyUtils.optBoolean(json, "need_photo", false));
						} else if (type.equals("holiday_card")) {
							try {
								String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
								switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
								case PAD_3x4:
									jsonKey = "background_ipad";
									break;
								case PHONE_1x2:
									jsonKey = "background_aspect_ratio_2";
									break;
								default:
									jsonKey = "background";
									break;
								}
								nextProduct.setBackground(assets.getString(jsonKey));
							} catch (JSONException e) {
							}
						} else {
							// The remaining types keep the landscape asset, take the portrait
							// asset as the background and store the device background as
							// alternateBackground. createUpsellItem uses that as the item subtitle
							// when the entry has no background of its own.
							nextProduct.setLandscape(assets.optString("landscape"));
							nextProduct.setBackground(assets.optString("portrait"));
							try {
								String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
								switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
								case PAD_3x4:
									jsonKey = "background_ipad";
									break;
								case PHONE_1x2:
									jsonKey = "background_aspect_ratio_2";
									break;
								default:
									jsonKey = "background";
									break;
								}
								nextProduct.setAlternateBackground(assets.getString(jsonKey));
							} catch (JSONException e) {
							}
							// Pillows keep the color asset in the portrait field.
							if (type.equals("pillow") || type.equals("pillow_old")) {
								// pillow customized
								nextProduct.setPortrait(assets.optString("color"));
							}
						}
					}
					// An object under photo_positions goes to parsePhotoPositions. An array makes
					// optJSONObject return null, so that call does nothing and the gif block below
					// handles it. Both blocks can run for one product, and each takes "color" only
					// when the color is still empty.
					if ("photobook".equalsIgnoreCase(type) || json.has("photo_positions")) {
						nextProduct.parsePhotoPositions(json.optJSONObject("photo_positions"));
						if (TextUtils.isEmpty(nextProduct.getColor())) {
							nextProduct.setColor(json.optString("color"));
						}
						JSONObject assetsJson = null;
						try {
							// getJSONObject throws when assets is missing; the exception is only
							// logged, so external_url stays unset.
							assetsJson = json.getJSONObject("assets");
							if (assetsJson != null && !TextUtils.isEmpty(assetsJson.optString("external_url"))) {
								nextProduct.setExternalUrl(assetsJson.optString("external_url"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Page arrays, and any photobook_gif product, go through
					// parseGifPhotoPositions. A photobook_gif without the array only logs and
					// keeps the defaults, but animationTime is still set, to 0 if absent.
					if ("photobook_gif".equalsIgnoreCase(type) || json.optJSONArray("photo_positions") != null) {
						nextProduct.parseGifPhotoPositions(json.optJSONArray("photo_positions"));
						if (TextUtils.isEmpty(nextProduct.getColor())) {
							nextProduct.setColor(json.optString("color"));
						}
						long animationTime = json.optLong("animationTime");
						nextProduct.setAnimationTime(animationTime);
						JSONObject assetsJson = null;
						try {
							assetsJson = json.getJSONObject("assets");
							if (assetsJson != null && !TextUtils.isEmpty(assetsJson.optString("external_url"))) {
								nextProduct.setExternalUrl(assetsJson.optString("external_url"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// fc, ink and gift also take positions, color and external_url. snipe_url is
					// read inside the same try, so it is set only when the product has an assets
					// object.
					if ("fc".equalsIgnoreCase(type) || "ink".equalsIgnoreCase(type) || "gift".equalsIgnoreCase(type)) {
						nextProduct.parsePhotoPositions(json.optJSONObject("photo_positions"));
						if (TextUtils.isEmpty(nextProduct.getColor())) {
							nextProduct.setColor(json.optString("color"));
						}
						JSONObject assetsJson = null;
						try {
							assetsJson = json.getJSONObject("assets");
							if (assetsJson != null && !TextUtils.isEmpty(assetsJson.optString("external_url"))) {
								nextProduct.setExternalUrl(assetsJson.optString("external_url"));
							}
							nextProduct.setSnipeUrl(json.optString("snipe_url"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					newProducts.put(key, nextProduct);
				}
				// When the JSON gave no button text, these frame codes get a localized color name:
				// frame_5x7brt and frame_5x7br2 get black, frame_5x7nb and frame_5x7nb2 get
				// natural, and frame_5x7mb and frame_5x7mb2 get brown.
				if (newProducts.containsKey("frame_5x7brt")) {
					nextProduct = newProducts.get("frame_5x7brt");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
					}
				}
				if (newProducts.containsKey("frame_5x7nb")) {
					nextProduct = newProducts.get("frame_5x7nb");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
					}
				}
				if (newProducts.containsKey("frame_5x7mb")) {
					nextProduct = newProducts.get("frame_5x7mb");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
					}
				}
				if (newProducts.containsKey("frame_5x7br2")) {
					nextProduct = newProducts.get("frame_5x7br2");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BLACK));
					}
				}
				if (newProducts.containsKey("frame_5x7nb2")) {
					nextProduct = newProducts.get("frame_5x7nb2");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_NATURAL));
					}
				}
				if (newProducts.containsKey("frame_5x7mb2")) {
					nextProduct = newProducts.get("frame_5x7mb2");
					if (TextUtils.isEmpty(nextProduct.getButtonText())) {
						nextProduct.setButtonText(PurpleRainApp.getLastInstance().getString(R.string.TITLE_UPSELL_BROWN));
					}
				}
				// The only write to productMap after field initialization; until this runs,
				// lookups use the previous map.
				productMap = newProducts;
			}
		});
	}

	/**
	 * @param productsJson
	 */
	public void saveProducts(JSONObject productsJson) {
		// Stores the raw JSON under LAST_PCU_PRODUCTS_KEY for the constructor to preload. It does
		// not change the current map, which only parseProducts fills.
		AppPreferences.instance().putString(LAST_PCU_PRODUCTS_KEY, productsJson.toString());
	}

	/**
	 * True once the current map holds at least one product; a parse still pending in runTask is
	 * not counted.
	 */
	public boolean hasProducts() {
		return productMap != null && productMap.size() > 0;
	}

	/**
	 * Builds an item from one server entry whose "products" array lists product codes. Codes not
	 * in productMap are dropped and the rest keep their order. The first known code supplies the
	 * title, size, type and snipe URL. Null is returned when the array is missing or empty, or has
	 * no known code. The products are the map's own instances, so changes made through the item,
	 * such as a new button text, also change the registry's products.
	 */
	public com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellItem createUpsellItem(JSONObject upsellItem) {

		JSONArray products = upsellItem.optJSONArray("products");
		if (products == null || products.length() <= 0) {
			return null;
		}
		UpsellItem uItem = new UpsellItem();
		ArrayList<UpsellProduct> upsellProducts = new ArrayList<>();
		UpsellProduct uProduct = null;
		for (int i = 0; i < products.length(); i++) {
			String productId = products.optString(i);
			UpsellProduct up = null;
			if (productMap.get(productId) != null) {
				up = productMap.get(productId);
				upsellProducts.add(up);
			}
			// uProduct ends up as the first code the map knows, not necessarily the first in the
			// array: for codes [x, frame_5x7nb] with x unknown, it picks frame_5x7nb.
			if (uProduct == null) {
				uProduct = productMap.get(productId);
			}
		}
		if (uProduct == null) {
			return null;
		}
		uItem.setProducts(upsellProducts);
		// Only T-shirt items get grouped button texts.
		if (uProduct.getType() == UpsellProductType.TSHIRT) {
			uItem.groupProducts(upsellProducts);
		}
		uItem.setTitle(getProductTitle(uProduct.getKey()));
		uItem.setSizeId(uProduct.getSizeString());
		// PILLOW_OLD items become PILLOW with legacyPillow set, which keeps setBanner from adding
		// the "_template" prefix; both must be set before setBanner below.
		if (uProduct.getType() == UpsellProductType.PILLOW_OLD) {
			uItem.setType(UpsellProductType.PILLOW);
			uItem.legacyPillow = true;
		} else {
			uItem.setType(uProduct.getType());
		}
		uItem.setState(UpsellFinalizeState.UIFinalizeShown);
		uItem.setUi(upsellItem.optString("ui"));
		uItem.setDefaultText(upsellItem.optString("default"));
		uItem.setBanner(upsellItem.optString("banner"));
		// The first product's snipe URL is stored through setPrice.
		uItem.setPrice(uProduct.getSnipeUrl());
		// T-shirts reuse the banner already resolved by setBanner, so no welcome suffix applies;
		// other types resolve the raw banner with welcome suffixes.
		if (uItem.getType() == UpsellProductType.TSHIRT) {
			uItem.setWelcomeBanner(uItem.getBanner()); // use the parsed banner
		} else {
			uItem.setWelcomeBanner(upsellItem.optString("banner"));
		}
		// The entry's own device background, chosen by the same key rule as the product assets,
		// takes precedence over the first product's alternateBackground and is stored as the
		// subtitle.
		String jsonKey = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4 ? "background_ipad" : "background";
		if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PAD_3x4) {
			jsonKey = "background_ipad";
		} else if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceType.PHONE_1x2) {
			jsonKey = "background_aspect_ratio_2";
		}
		if (upsellItem.has(jsonKey)) {
			uItem.setSubtitle(upsellItem.optString(jsonKey));
		} else {
			uItem.setSubtitle(uProduct.getAlternateBackground());
		}
		return uItem;
	}

	/**
	 * dispatch upsell items that needed to show
	 * 
	 * @param upsellItem
	 */
	public void dispatchItem(UpsellItem upsellItem) {
		// Only holiday cards recompute their state here: an empty ui, or any ui other than
		// "HolidayCardUIFinalizeHidden", gives Shown. Other types keep the state they already
		// have, which is Shown when built by createUpsellItem.
		UpsellFinalizeState defaultState = UpsellFinalizeState.UIFinalizeShown;
		String ui = upsellItem.getUi();
		switch (upsellItem.type) {
		case HOLIDAY_CARD:
			upsellItem.setState(TextUtils.isEmpty(ui) ? defaultState : ("HolidayCardUIFinalizeHidden".equals(ui) ? UpsellFinalizeState.UIFinalizeHidden : UpsellFinalizeState.UIFinalizeShown));
			break;
		default:
			break;
		}

		// The item's type picks the cart type, and for frames the first product picks 4x6 or 5x7;
		// UpsellManager then receives it together with the item's default text.
		CartType product = typeConvertToProduct(upsellItem);
		UpsellManager.getInstance().setUpsellStateWithPromo(product, upsellItem, upsellItem.getDefaultText());
	}

	/**
	 * For each entry, the first product code must pass UpsellManager.isUpsellProduct.
	 * createUpsellItem then builds the item, and the entry's extra fields are copied onto it
	 * before it goes to UpsellManager.addUpsellProduct. Entries whose codes are all unknown to
	 * productMap produce no item and are skipped silently. A null or empty array does nothing.
	 */
	public void loadUpsellItems(JSONArray upsell) {
		if (upsell == null || upsell.length() == 0) {
			return;
		}
		for (int i = 0; i < upsell.length(); i++) {
			JSONObject upsellState = (JSONObject) upsell.opt(i);
			JSONArray products = upsellState.optJSONArray("products");
			// aspect holds the entry's first product code, which also selects the photobook PCU
			// handling below.
			String aspect = products.optString(0);
			if (!UpsellManager.getInstance().isUpsellProduct(aspect)) {
				continue;
			}
			UpsellItem uItem = UpsellProductRegistry.getInstance().createUpsellItem(upsellState);
			if (uItem != null) {
				uItem.setItemTitle(upsellState.optString("item_title"));
				uItem.setItemSubtitle(upsellState.optString("item_subtitle"));
				// item_price goes to the image URL and item_shipping to the landscape URL.
				// item_picture is copied only when present, so portraitUrl otherwise stays null.
				uItem.setImageUrl(upsellState.optString("item_price"));
				uItem.setLandscapeUrl(upsellState.optString("item_shipping"));
				if (upsellState.has("item_picture")) {
					uItem.setPortraitUrl(upsellState.optString("item_picture"));
				}
				uItem.setPromoText(upsellState.optString("default"));
				// Photobook PCU entries set the first product's button text to cta_button_name, or
				// to the localized default when that is empty. That product is shared with
				// productMap, so the change stays there too.
				if ("photobook_pcu_gif".equalsIgnoreCase(aspect) || "photobook_pcu".equalsIgnoreCase(aspect)) {
					String buttonText = RegionHelper.getString(R.string.TXT_BTN_GET_NEW_APP);
					if (!TextUtils.isEmpty(upsellState.optString("cta_button_name"))) {
						buttonText = upsellState.optString("cta_button_name");
					}
					uItem.getProducts().get(0).setButtonText(buttonText);
				}
				// Sale is on for the string "1" or the number 1; optInt also parses a numeric
				// string, and a missing value gives false.
				boolean sale = "1".equalsIgnoreCase(upsellState.optString("is_sale_status")) || 1 == upsellState.optInt("is_sale_status");
				uItem.setSale(sale);
				uItem.setPromoBurst(upsellState.optString("promo_burst"));
				UpsellManager.getInstance().addUpsellProduct(uItem);
			}
		}
	}

	/**
	 * A non-empty text from the product definition is returned first. Otherwise the title comes
	 * from the code's kind: frames read "Framed 6x4" or "Framed 7x5" in the listed regions and
	 * "Framed 4x6" or "Framed 5x7" elsewhere, and easels take the catalog title of easel_5x7. Gift
	 * boxes, holiday cards and T-shirts get fixed English titles, and other kinds give null.
	 */
	public String getProductTitle(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		String title = null;
		if (product != null) {
			title = product.getText();
		}

		if (!TextUtils.isEmpty(title)) {
			return title;
		}

		if (isFrame(productCode)) {
			if ((RegionHelper.isUK() || RegionHelper.isIE() || RegionHelper.isBE() || RegionHelper.isFI() || RegionHelper.isNL() || RegionHelper.isPL())) {
				if (is4x6(productCode)) {
					return "Framed 6x4";
				} else {
					return "Framed 7x5";
				}
			} else if (is4x6(productCode)) {
				return "Framed 4x6";
			} else {
				return "Framed 5x7";
			}
		} else if (this.isEasel(productCode)) {
			return SizeCatalog.sharedController().getSizeTitle("easel_5x7");
		} else if (this.isGiftBox(productCode)) {
			return "Photo Box";
		} else if (this.isHolidayCard(productCode)) {
			return "Holiday Card";
		} else if (this.isTshirt(productCode)) {
			return "T Shirt";
		}
		return null;
	}

	/**
	 * falls back to product code prefixes when the product is not in the loaded map
	 * 
	 * @param productCode
	 * @return
	 */
	public UpsellProductType getProductType(String productCode) {
		// A known code returns its stored type, which is null when the JSON type was not
		// recognized. Unknown codes are matched by prefix in this order, and the first hit wins.
		// Anything unmatched is treated as FRAME; e.g. pillow_16x16 gives PILLOW, while magnet_4x4
		// gives FRAME because ink, fc, magnet and blanket are not in the chain.
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType();
		}
		if (this.isGiftBox(productCode)) {
			return UpsellProductType.GIFTBOX;
		} else if (isTshirt(productCode)) {
			return UpsellProductType.TSHIRT;
		} else if (this.isPillow(productCode)) {
			return UpsellProductType.PILLOW;
		} else if (this.isPlate(productCode)) {
			return UpsellProductType.PLATE;
		} else if (this.isWallFrame(productCode)) {
			return UpsellProductType.WALLFRAME;
		} else if (this.isPoster(productCode)) {
			return UpsellProductType.POSTER;
		} else if (this.isTote(productCode)) {
			return UpsellProductType.TOTE;
		} else if (this.isFrame(productCode)) {
			return UpsellProductType.FRAME;
		} else if (this.isCanvas(productCode)) {
			return UpsellProductType.CANVAS_SHIP;
		} else if (this.isEasel(productCode)) {
			return UpsellProductType.EASEL;
		} else if (this.isPhotobook(productCode)) {
			return UpsellProductType.PHOTOBOOK;
		} else if (this.isHolidayCard(productCode)) {
			return UpsellProductType.HOLIDAY_CARD;
		} else if (this.isMug(productCode)) {
			return UpsellProductType.MUG;
		} else if (this.isAcrylic(productCode)) {
			return UpsellProductType.ACRYLIC;
		} else if (this.isOrnament(productCode)) {
			return UpsellProductType.ORNAMENT;
		} else if (this.isJournal(productCode)) {
			return UpsellProductType.JOURNAL;
		} else if (this.isGrocery(productCode)) {
			return UpsellProductType.GROCERY;
		} else if (this.isTileSet(productCode)) {
			return UpsellProductType.TILESET;
		} else if (this.isPuzzle(productCode)) {
			return UpsellProductType.PUZZLE;
		} else if (this.isPhotobookGif(productCode)) {
			return UpsellProductType.PHOTOBOOK_GIF;
		}
		return UpsellProductType.FRAME;
	}

	/**
	 * Each predicate like this one answers from the stored type when the code is in productMap and
	 * falls back to a code prefix only when it is not. A known code with another type is therefore
	 * false even if its prefix matches.
	 */
	public boolean isFrame(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.FRAME;
		}
		return productCode.startsWith("frame_");
	}

	public boolean isEasel(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.EASEL;
		}
		// only easel codes containing "up" count
		return productCode.startsWith("easel_") && productCode.contains("up");
	}

	public boolean isGiftBox(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.GIFTBOX;
		}
		return productCode.startsWith("giftbox_");
	}

	public boolean isHolidayCard(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.HOLIDAY_CARD;
		}
		return productCode.startsWith("holidaycard_");
	}

	public boolean isCanvas(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.CANVAS_SHIP;
		}
		return productCode.startsWith("canvas_");
	}

	public boolean isPhotobook(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.PHOTOBOOK;
		}
		return productCode.startsWith("photobook_");
	}

	/**
	 * Map only: an unknown code is never ink, and neither is a product with a null type.
	 */
	public boolean isInk(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		return product != null && product.getType() != null && product.getType() == UpsellProductType.INK;
	}

	public boolean isFc(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.FC;
		}
		// The fallback prefix is "fc_pca", so an unknown code starting with just "fc_" does not
		// match.
		return productCode.startsWith("fc_pca");
	}

	/**
	 * Map only, with no prefix fallback.
	 */
	public boolean isPhotobookGif(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		return product != null && product.getType() == UpsellProductType.PHOTOBOOK_GIF;
	}

	public boolean isTshirt(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.TSHIRT;
		}
		return productCode.startsWith("tshirt_");
	}

	public boolean isPillow(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.PILLOW;
		}
		return productCode.startsWith("pillow_");
	}

	public boolean isPlate(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.PLATE;
		}
		return productCode.startsWith("plate_");
	}

	public boolean isWallFrame(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.WALLFRAME;
		}
		return productCode.startsWith("wallframe_");
	}

	public boolean isPoster(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.POSTER;
		}
		// Unknown posters are recognized only by these two print size prefixes.
		return productCode.startsWith("print_24x36m") || productCode.startsWith("print_20x30m");
	}

	public boolean isTote(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.TOTE;
		}
		return productCode.startsWith("tote_");
	}

	public boolean isMug(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.MUG;
		}
		return productCode.startsWith("mug_");
	}

	public boolean isAcrylic(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.ACRYLIC;
		}
		return productCode.startsWith("acrylic_");
	}

	public boolean isOrnament(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.ORNAMENT;
		}
		return productCode.startsWith("ornament_");
	}

	public boolean isJournal(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.JOURNAL;
		}
		return productCode.startsWith("journal_");
	}

	public boolean isGrocery(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.GROCERY;
		}
		return productCode.startsWith("grocery_");
	}

	public boolean isTileSet(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.TILESET;
		}
		// The fallback prefix has no trailing underscore, so any code beginning with tile_set
		// matches.
		return productCode.startsWith("tile_set");
	}

	public boolean isPuzzle(String productCode) {
		UpsellProduct product = productMap.get(productCode);
		if (product != null) {
			return product.getType() == UpsellProductType.PUZZLE;
		}
		return productCode.startsWith("puzzle_");
	}

	/**
	 * Magnet and blanket checks use the prefix only and never consult productMap.
	 */
	public boolean isMagnet(String productCode) {
		return productCode.startsWith("magnet_");
	}

	public boolean isBlanket(String productCode) {
		return productCode.startsWith("blanket_");
	}

	/**
	 * Map only: false for unknown codes, and passing a null type matches known products whose type
	 * is null.
	 */
	public boolean isProductOfType(String productCode, UpsellProductType type) {
		UpsellProduct product = productMap.get(productCode);
		return product != null && product.getType() == type;
	}

	/**
	 * A known product needs width exactly "4" and height exactly "6", so one stored as 6 by 4 is
	 * not 4x6. An unknown code only needs "4x6" somewhere in it.
	 */
	public boolean is4x6(String productCode) {
		UpsellProduct product = productMap.get(productCode);

		if (product != null) {
			return "4".equals(product.getWidth()) && "6".equals(product.getHeight());
		}

		return productCode.contains("4x6");
	}
}
