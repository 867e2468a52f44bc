/*
 * Turns a JSON product catalog keyed by SKU into ProductConfig objects held in one shared map,
 * then builds UpsellOffer objects from offer JSON that lists those SKUs. loadProducts has to run
 * before createOffer, loadOffers, getProductName or the is* checks, because each of them reads
 * productsBySku. loadOffers keeps an offer only when MyDealsUpsellManager already knows its first
 * SKU, builds it with createOffer, fills in the display fields and passes it to that manager. The
 * device type from DeviceUtils chooses which asset keys are read and which suffix replaces "%@" in
 * image URLs. The is* checks use the loaded product type first and most of them fall back to the
 * SKU prefix.
 */
package com.zalrolix.screens.mydeals.upsell;

import com.alnoro.jallator.SizeCatalog;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.config.RegionChecks;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.list.DealListItem;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

/**
 * Singleton that owns the SKU map; catalog parsing, offer building and every type query read or
 * replace productsBySku.
 */
public class UpsellProductFactory {
	/**
	 * Created eagerly when the class loads, so getInstance returns this same object on every call.
	 */
	private static UpsellProductFactory instance = new UpsellProductFactory();
	/**
	 * Keys are the top-level keys of the catalog JSON. loadProducts builds a new map and swaps it
	 * in when parsing ends, instead of changing this one in place. clear() empties whatever map is
	 * current.
	 */
	private ConcurrentHashMap<String, ProductConfig> productsBySku = new ConcurrentHashMap<String, ProductConfig>();
	
	public static UpsellProductFactory getInstance() {
		return instance;
	}
	
	private UpsellProductFactory() {
		String currentStrings = null;
		if (TextUtils.isEmpty(currentStrings)) return;
		try {
			loadProducts(new JSONObject(currentStrings));
		}
		catch (JSONException e) { e.printStackTrace(); }
	}
	
	/**
	 * One upsell offer: the configs for its SKUs, banner and welcome URLs resolved for the current
	 * device, and top margins read from the banner's query parameters. createOffer and loadOffers
	 * fill it.
	 */
	public static class UpsellOffer implements Serializable {
		private List<ProductConfig> products;
		private String title;
		private boolean custom = false;
		private String label;
		private String caption;
		private ProductType type;
		private FinalizeState finalizeState;
		private String backgroundUrl;
		private String uiKey;
		private String defaultText;
		private String price;
		private String shipping;
		private String subtitle;
		private String itemTitle;
		private String picture;
		private DealListItem listItem;
		private String defaultAction;
		private String link;
		private boolean flagged;
		private String welcomeUrl;
		
		/**
		 * LinkedHashMap keeps groups in the order their first product appeared; groupProducts
		 * fills it together with groupNames.
		 */
		private LinkedHashMap<String, ArrayList<ProductConfig>> groupedProducts;
		private ArrayList<String> groupNames = new ArrayList<String>();

		private String ctaButtonName;
		private String ctaButtonUrl;

		public List<ProductConfig> getProducts() { return products; }
		public void setProducts(List<ProductConfig> value) { products = value; }
		public String getTitle() { return title; }
		public void setTitle(String value) { title = value; }
		public String getBackgroundUrl() { return backgroundUrl; }
		/**
		 * Replaces the "%@" placeholder with a device suffix and then reads "smart" and top-margin
		 * parameters from the query string. Call setType first, because both the suffix and the
		 * custom flag depend on type. Example: "banner%@.png" on a PAD_3x4 device with type PILLOW
		 * becomes "banner_template_ipad.png".
		 */
		public void setBackgroundUrl(String value) {
			if (value.contains("%@")) {
				// Only the end of the string is checked, so a query string after the extension
				// makes the URL count as non-image. For example "a%@.png?smart=true" gets
				// "_designer" and not a device suffix.
				boolean isImage = (value.endsWith(".png") || value.endsWith(".jpeg") || value.endsWith(".jpg"));
				String suffix = isImage ? "" : "_designer";
				if (isImage) {
					// Image suffix by device: PHONE_1x2 gives "_aspect_ratio_2", PAD_3x4 gives
					// "_ipad", and any other device keeps "".
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PHONE_1x2: {
							suffix = "_aspect_ratio_2";
							break;
						}
						case PAD_3x4: {
							suffix = "_ipad";
							break;
						}
					}
					// "_template" goes in front of the device suffix, so a PILLOW image on
					// PHONE_1x2 gets "_template_aspect_ratio_2".
					if (type == ProductType.PILLOW) suffix = "_template" + suffix;
				}
				// For PHOTOTILES_GIF on a DEFAULT device whose ratio string is "16/10", this
				// replaces the suffix chosen above, "_designer" included, with "_ipad".
				if (type == ProductType.PHOTOTILES_GIF && DeviceUtils.checkDeviceType(AppContext.getApplication()) == DeviceUtils.DeviceType.DEFAULT && "16/10".equals(DeviceUtils.checkDeviceType(AppContext.getApplication()).getRatio()))
					suffix = "_ipad";
				value = value.replace("%@", suffix);
			} else if (type != ProductType.PHOTOBOOK_GIF && type != ProductType.PHOTOTILES_GIF) {
				custom = true;
			}
			// Parameters are read from the URL after the placeholder has been replaced, so query
			// values pass through unchanged.
			Map<String, String> extractParm = parseParams(value);
			if (extractParm != null && extractParm.size() > 0) {
				for (Map.Entry<String, String> entry : extractParm.entrySet()) {
					// This loop only ever sets smart to true; smart goes back to false only
					// through the failed-margin rule after the loop.
					if ("smart".equalsIgnoreCase(entry.getKey())) {
						if ("true".equalsIgnoreCase(entry.getValue())) 
							smart = true;
					}
					// The key depends only on the device, so on any one device just one of the
					// three margin keys is used and the other two are ignored.
					String topMarginKey = "";
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PHONE_1x2: {
							topMarginKey = "s8_top_margin";
							break;
						}
						case PAD_3x4: {
							topMarginKey = "ipad_top_margin";
							break;
						}
						default: {
							topMarginKey = "normal_top_margin";
							break;
						}
					}
					// Margin in pixels is the ratio times the real screen height, truncated.
					// Example: normal_top_margin=0.25 on a screen 2000 pixels high gives 500. A
					// value that will not parse sets the Integer.MIN_VALUE marker.
					if (topMarginKey.equalsIgnoreCase(entry.getKey())) {
						try {
							Double ratio = Double.valueOf(entry.getValue());
							topMargin = (int) (ratio * DeviceUtils.getRealScreenSize(AppContext.getApplication()).height);
						} catch (Exception e) {
							e.printStackTrace();
							topMargin = Integer.MIN_VALUE;
						}
					}
				}
				// The marker turns smart off but topMargin keeps Integer.MIN_VALUE, so
				// getTopMargin and getBannerTopMargin return it.
				if (topMargin == Integer.MIN_VALUE) smart = false;
			}
			// The stored URL is the version with the placeholder replaced and its query string
			// kept.
			backgroundUrl = value;
		}
		
		/**
		 * Callers get the live list and map, not copies.
		 */
		public ArrayList<String> getGroupNames() { return groupNames; }
		public HashMap<String, ArrayList<ProductConfig>> getGroupedProducts() { return groupedProducts; }

		/**
		 * Groups configs by the first "|" token of their button text plus their index, and
		 * collects the second token plus sizeIndex as color keys. Example: button "Classic|White"
		 * with index 2 and sizeIndex 1 gives group "Classic++2" and color key "White++1". A config
		 * whose button has no tokens is skipped.
		 */
		public void groupProducts(List<ProductConfig> list) {
			if (groupedProducts == null) groupedProducts = new LinkedHashMap<String, ArrayList<ProductConfig>>();
			groupedProducts.clear();
			
			ArrayList<String> nameList = new ArrayList<String>();			//group key={name}++{index}
			ArrayList<String> colorList = new ArrayList<String>();		//sort key={second token}++{sizeIndex}
			for (Iterator ite = list.iterator(); ite.hasNext(); ) {
				ProductConfig config = (ProductConfig)ite.next();
				// StringTokenizer merges neighbouring delimiters, so "|A|B" yields "A" first, not
				// an empty name.
				StringTokenizer st = new StringTokenizer(config.getButton(), "|");
				if (!st.hasMoreTokens()) continue;
				String name = st.nextToken();
				// nameList mirrors the keys of groupedProducts; a second config with the same name
				// and index is appended to the group that already exists.
				if (!nameList.contains(name + "++" + config.getIndex())) {
					nameList.add(name + "++" + config.getIndex());
					groupedProducts.put(name + "++" + config.getIndex(), new ArrayList<ProductConfig>());
				}
				groupedProducts.get(name + "++" + config.getIndex()).add(config);
				if (st.hasMoreTokens()) {
					String color = st.nextToken() + "++" + config.getSizeIndex();
					// A color key is added only once, but the same color at two sizeIndex values
					// gives two keys.
					if (!colorList.contains(color)) colorList.add(color);
				}
			}
			// Sorts color keys by the number after "++", with "-1" kept as -1. Collections.sort is
			// stable, so keys with equal numbers keep the order they were found in.
			Collections.sort(colorList, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareKeys((String)lhs, (String)rhs);
				}
				
				public int compareKeys(String a, String b) {
					// Passing "++" as the delimiter set makes every '+' a delimiter, so the first
					// token is the color text and the second is the number.
					StringTokenizer tokenizer = new StringTokenizer(a, "++");
					tokenizer.nextToken();
					int index1 = -1;
					String indexString = tokenizer.nextToken();
					if (indexString != null && !indexString.equals("-1")) index1 = Integer.parseInt(indexString);
					
					tokenizer = new StringTokenizer(b, "++");
					tokenizer.nextToken();
					int index2 = -1;
					indexString = tokenizer.nextToken();
					if (indexString != null && !indexString.equals("-1")) index2 = Integer.parseInt(indexString);
					return index1 - index2;
				}
			});
			// Only the color text goes into groupNames, in sizeIndex order; a color listed at two
			// size indexes appears twice.
			for (Iterator ite = colorList.iterator(); ite.hasNext(); ) {
				String goupName = new StringTokenizer((String)ite.next(), "++").nextToken();
				groupNames.add(goupName);
			}
		}
		
		/**
		 * Decodes the URL as UTF-8, keeping the raw text if decoding fails. It then splits what
		 * follows the first '?' on '&' and '='. Pairs with an empty key or value, or with no '=',
		 * are dropped, and a later duplicate key overwrites an earlier one. Example:
		 * "x.png?smart=true&normal_top_margin=0.1" gives {smart=true, normal_top_margin=0.1}.
		 */
		public Map<String, String> parseParams(String url) {
			try {
				url = URLDecoder.decode(url, "UTF8");
			} catch (Exception e) { e.printStackTrace(); }
			Map<String, String> extractParam = new HashMap<String, String>();
			int startIndex = url.indexOf("?");
			// A '?' at index 0 or as the last character gives an empty map.
			if (startIndex > 0 && startIndex < url.length() - 1) {
				String subUrl = url.substring(startIndex + 1);
				// Because decoding happens before the split, an encoded '&' or '=' inside a value
				// acts as a separator.
				String[] params = subUrl.split("&");
				if (params != null && params.length > 0) {
					for (int i = 0; i < params.length; i++) {
						String[] keyValue = params[i].split("=");
						// Only keyValue[1] is kept, so a value that contains '=' is cut off at
						// that '='.
						if (keyValue != null && keyValue.length > 1 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1]))
							extractParam.put(keyValue[0], keyValue[1]);
					}
				}
			}
			ScreenLog.debug("MDProductFactory", "banner url = "+ url+"   extractParam: " + extractParam);
			return extractParam;
		}
		
		public boolean isCustom() { return custom; }
		public void setLabel(String value) { label = value; }
		public String getCaption() { return caption; }
		public void setCaption(String value) { caption = value; }
		public ProductType getType() { return type; }
		public void setType(ProductType value) { type = value; }
		public void setFinalizeState(FinalizeState value) { finalizeState = value; }
		public String getPrice() { return price; }
		public void setPrice(String price) { this.price = price; }
		public String getShipping() { return shipping; }
		public void setShipping(String shipping) { this.shipping = shipping; }
		public String getSubtitle() { return subtitle; }
		public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
		public String getItemTitle() { return itemTitle; }
		public void setItemTitle(String itemTitle) { this.itemTitle = itemTitle; }
		public String getPicture() { return picture; }
		public void setPicture(String picture) { this.picture = picture; }
		public DealListItem getListItem() { return listItem; }
		public void setListItem(JSONObject json) { this.listItem = new DealListItem(json); }
		public String getDefaultAction() { return defaultAction; }
		public void setDefaultAction(String defaultAction) { this.defaultAction = defaultAction; }
		public void setLink(String link) { this.link = link; }
		public String getWelcomeUrl() { return welcomeUrl; }
		/** The designer and PCA screens' names: their banner is the "banner" picture in its designer form, with its margin. */
		public String getBannerUrl() { return backgroundUrl; }
		/**
		 * Same state as isSmart and getTopMargin; both pairs expose what setBackgroundUrl parsed.
		 */
		public boolean hasBannerTopMargin() { return smart; }
		public int getBannerTopMargin() { return topMargin; }
		public ProductType getProductType() { return type; }
		public List<ProductConfig> getProductConfigs() { return products; }
		/**
		 * Works like setBackgroundUrl but writes the welcome fields. Every suffix starts with
		 * "_welcome", non-images keep plain "_welcome", and there are no PILLOW or PHOTOTILES
		 * rules and no custom flag. Example: "banner%@.jpg" on PHONE_1x2 becomes
		 * "banner_welcome_aspect_ratio_2.jpg". createOffer passes the same "banner" string here
		 * and to setBackgroundUrl.
		 */
		public void setWelcomeUrl(String value) {
			if (value.contains("%@")) {
				boolean isImage = (value.endsWith(".png") || value.endsWith(".jpeg") || value.endsWith(".jpg"));
				String suffix = "_welcome";
				if (isImage) {
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PHONE_1x2: {
							suffix = "_welcome_aspect_ratio_2";
							break;
						}
						case PAD_3x4: {
							suffix = "_welcome_ipad";
							break;
						}
					}
				}
				value = value.replace("%@", suffix);
			}

			Map<String, String> extractParm = parseParams(value);
			if (extractParm != null && extractParm.size() > 0) {
				for (Map.Entry<String, String> entry : extractParm.entrySet()) {
					if ("smart".equalsIgnoreCase(entry.getKey())) {
						if ("true".equalsIgnoreCase(entry.getValue()))
							welcomeSmart = true;
					}
					String topMarginKey = "";
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PHONE_1x2: {
							topMarginKey = "s8_top_margin";
							break;
						}
						case PAD_3x4: {
							topMarginKey = "ipad_top_margin";
							break;
						}
						default: {
							topMarginKey = "normal_top_margin";
							break;
						}
					}
					if (topMarginKey.equalsIgnoreCase(entry.getKey())) {
						try {
							Double ratio = Double.valueOf(entry.getValue());
							welcomeTopMargin = (int) (ratio * DeviceUtils.getRealScreenSize(AppContext.getApplication()).height);
						} catch (Exception e) {
							e.printStackTrace();
							welcomeTopMargin = Integer.MIN_VALUE;
						}
					}
				}
				// Same marker rule as the banner: a margin that failed to parse turns welcomeSmart
				// off and leaves Integer.MIN_VALUE as the margin.
				if (welcomeTopMargin == Integer.MIN_VALUE) welcomeSmart = false;
			}
			welcomeUrl = value;
		}
		public String getUiKey() { return uiKey; }
		public void setUiKey(String value) { uiKey = value; }
		public String getDefaultText() { return defaultText; }
		public void setDefaultText(String value) { defaultText = value; }
		public int getTopMargin() { return topMargin; }
		/**
		 * Stays 0 until a margin key for the current device is parsed.
		 */
		private int topMargin = 0;
		public boolean isSmart() { return smart; }
		private boolean smart = false;
		public int getWelcomeTopMargin() { return welcomeTopMargin; }
		private int welcomeTopMargin = 0;

		public String getCtaButtonName() { return ctaButtonName; }
		public void setCtaButtonName(String ctaButtonName) { this.ctaButtonName = ctaButtonName; }
		public String getCtaButtonUrl() { return ctaButtonUrl; }
		public void setCtaButtonUrl(String ctaButtonUrl) { this.ctaButtonUrl = ctaButtonUrl; }

		public boolean isWelcomeSmart() { return welcomeSmart; }
		private boolean welcomeSmart = false;
		public boolean isFlagged() { return flagged; }
		public void setFlagged(boolean b) { flagged = b; }

		/**
		 * Filled by loadOffers from the offer's "promo_burst" value.
		 */
		public String getConfiguration() { return configuration; }
		public void setConfiguration(String value) { configuration = value; }
		private String configuration = null;
	}
	
	/**
	 * Settings for one SKU, filled by loadProducts from the catalog JSON. The photo geometry is
	 * computed once, for the device type at load time, by setPhotoPositions or
	 * setGifPhotoPositions.
	 */
	public static class ProductConfig implements Serializable {
		private String sku;
		private ProductType type;
		private String text;
		private String button;
		private int index;
		private String background;
		private String backgroundAlt;
		private String landscape;
		private String fallbackBackground;
		private String width;
		private String height;
		private String buttonColor;
		private String buttonTextColor;
		private String welcomeButtonName;
		private String depth;
		private ArrayList<String> excludedStates;
		private String addAnotherProductId;
		private String addAnotherProductIdB;
		private String displayWidth;
		private String displayHeight;
		private ProductLayout layout;
		private int sizeIndex;
		private boolean isDefault;
		private double bleedingWidth;
		private double bleedingHeight;
		private double safeAreaX;
		private double safeAreaY;
		private double safeAreaWidth;
		private double safeAreaHeight;
		private String dynamicName;
		private String color;
		private String colorValue;
		private int showButton;
		private String externalUrl;
		private String addAnotherPo;
		private String bannerUrl;
		private boolean needPhoto;
		private String productId;
		private String variantId;
		private boolean pca;
		private boolean welcome;
		private int bannerYOld;
		private int bannerY;
		private JSONObject priceDiff;
		private HashMap<String, SizeOption> sizes;
		private String showOrderCompleteMessage;
		/**
		 * An empty value or the literal text "null" becomes "1". Because loadProducts uses
		 * optString, a missing key arrives as "" and also gives "1", while "0" is returned as it
		 * is.
		 */
		public String getShowOrderCompleteMessage() { return (TextUtils.isEmpty(showOrderCompleteMessage) || "null".equals(showOrderCompleteMessage)) ? "1" : showOrderCompleteMessage; }
		public void setShowOrderCompleteMessage(String value) { showOrderCompleteMessage = value; }
		public HashMap<String, SizeOption> getSizes() { return sizes; }
		public void setSizes(HashMap<String, SizeOption> value) { sizes = value; }
		
		
		private String[] templateNames;
		public String[] getTemplateNames() { return templateNames; }
		/**
		 * A null or empty array leaves templateNames as it was, which is null if it was never set.
		 */
		public void setTemplateNames(JSONArray array) {
			if (array != null && array.length() > 0) {
				templateNames = new String[array.length()];
				for (int i = 0; i < array.length(); i++) {
					templateNames[i] = array.optString(i);
				}
			}
		}
		
		public JSONObject getPriceDiff() { return priceDiff; }
		public void setPriceDiff(JSONObject priceDiff) { this.priceDiff = priceDiff; }
		public String getFallbackBackground() { return fallbackBackground; }
		public void setFallbackBackground(String fallbackBackground) { this.fallbackBackground = fallbackBackground; }
		public String getSku() { return sku; }
		public void setSku(String value) { sku = value; }
		public String getButton() { return button; }
		/**
		 * Returns the same field as getButton.
		 */
		public String getButtonText() { return button; }
		/** "no_thanks_color" of the product JSON is kept as colorValue. */
		public String getNoThanksColor() { return colorValue; }
		public void setButton(String value) { button = value; }
		public int getIndex() { return index; }
		public void setIndex(int value) { index = value; }
		public String getText() { return text; }
		public void setText(String value) { text = value; }
		public String getBackground() { return background; }
		public void setBackground(String value) { background = value; }
		public String getLandscape() { return landscape; }
		public void setLandscape(String value) { landscape = value; }
		public String getBackgroundAlt() { return backgroundAlt; }
		public void setBackgroundAlt(String value) { backgroundAlt = value; }
		public String getWidth() { return width; }
		public void setWidth(String value) { width = value; }
		public String getHeight() { return height; }
		public void setHeight(String value) { height = value; }
		/**
		 * Reuses the existing list and empties it first; loadProducts calls this only with a
		 * non-null "states" array.
		 */
		public void setExcludedStates(JSONArray objs) { 
			if (excludedStates == null) excludedStates = new ArrayList<String>();
			else excludedStates.clear();
			for (int i = 0; i < objs.length(); i++)
				excludedStates.add(objs.optString(i));
		}
		public String getAddAnotherProductId() { return addAnotherProductId; }
		public void setAddAnotherProductId(String value) { addAnotherProductId = value; }
		public void setAddAnotherProductIdB(String value) { addAnotherProductIdB = value; }
		public String getDisplayWidth() { return displayWidth; }
		public void setDisplayWidth(String value) { displayWidth = value; }
		public String getDisplayHeight() { return displayHeight; }
		public void setDisplayHeight(String value) { displayHeight = value; }
		public String getDepth() { return depth; }
		public void setDepth(String value) { depth = value; }
		public ProductLayout getLayout() { return layout; }
		public void setLayout(ProductLayout value) { layout = value; }
		public int getSizeIndex() { return sizeIndex; }
		public void setSizeIndex(int value) { sizeIndex = value; }
		public boolean isDefault() { return isDefault; }
		public void setDefault(boolean b) { isDefault = b; }
		/** The size with bleeding is the canvas the screens lay a photo on. */
		public double getCanvasWidth() { return bleedingWidth; }
		public double getCanvasHeight() { return bleedingHeight; }
		public void setBleedingWidth(double value) { bleedingWidth = value; }
		public void setBleedingHeight(double value) { bleedingHeight = value; }
		public double getSafeAreaX() { return safeAreaX; }
		public void setSafeAreaX(double value) { safeAreaX = value; }
		public double getSafeAreaY() { return safeAreaY; }
		public void setSafeAreaY(double value) { safeAreaY = value; }
		public double getSafeAreaWidth() { return safeAreaWidth; }
		public void setSafeAreaWidth(double value) { safeAreaWidth = value; }
		public double getSafeAreaHeight() { return safeAreaHeight; }
		public void setSafeAreaHeight(double value) { safeAreaHeight = value; }
		public ProductType getType() { return type; }
		public void setType(ProductType type) { this.type = type;	}
		public String getDynamicName() { return dynamicName; }
		public void setDynamicName(String dynamicName) { this.dynamicName = dynamicName; }
		/**
		 * Formats the raw width and height strings. Width "8" and height "10" give "8x10"; both
		 * missing in the catalog gives just "x".
		 */
		public String getSizeText() { return String.format("%sx%s", width, height); }
		public String getColor() { return color;	}
		public void setColor(String color) { this.color = color; }
		public String getColorValue() { return colorValue; }
		public void setColorValue(String colorValue) { this.colorValue = colorValue; }
		public String getButtonColor() { return buttonColor; }
		public void setButtonColor(String buttonColor) { this.buttonColor = buttonColor; }
		public String getButtonTextColor() { return buttonTextColor; }
		public void setButtonTextColor(String buttonTextColor) { this.buttonTextColor = buttonTextColor; }
		public String getWelcomeButtonName() { return welcomeButtonName; }
		public void setWelcomeButtonName(String welcomeButtonName) { this.welcomeButtonName = welcomeButtonName; }
		public int getShowButton() { return showButton; }
		public void setShowButton(int showButton) { this.showButton = showButton; }
		public String getExternalUrl() { return externalUrl; }
		public void setExternalUrl(String externalUrl) { this.externalUrl = externalUrl; }
		private String videoUrl;
		public String getVideoUrl() { return videoUrl; }
		public String getAddAnotherPo() { return addAnotherPo; }
		public void setAddAnotherPo(String addAnotherPo) { this.addAnotherPo = addAnotherPo; }
		public String getBannerUrl() { return bannerUrl; }
		/**
		 * Replaces "%@" with "_aspect_ratio_2" on PHONE_1x2, "_ipad" on PAD_3x4 and "" elsewhere.
		 * Example: "pca%@.png" on a default device becomes "pca.png".
		 */
		public void setBannerUrl(String value) {
			if (value.contains("%@")) {
				String suffix = "";
				switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
					case PHONE_1x2: {
						suffix = "_aspect_ratio_2";
						break;
					}
					case PAD_3x4: {
						suffix = "_ipad";
						break;
					}
				}
				value = value.replace("%@", suffix);
			}
			bannerUrl = value;
		}
		public boolean isNeedPhoto() { return needPhoto; }
		public void setNeedPhoto(boolean needPhoto) { this.needPhoto = needPhoto; }
		public String getProductId() { return productId; }
		public void setProductId(String productId) { this.productId = productId; }
		public String getVariantId() { return variantId; }
		public void setVariantId(String variantId) { this.variantId = variantId; }
		public boolean isPca() { return pca; }
		public void setPca(boolean b) { pca = b; }
		/**
		 * Start as empty arrays and a zero size, so these getters return non-null arrays even if
		 * the catalog has no photo positions.
		 */
		private Rect photoRects[] = new Rect[0];
		private int[][] photoOffsets = new int[0][0];
		private SizeF backgroundSize = new SizeF(0, 0);
		/**
		 * Takes the sub-object for the current device and reads the banner Y values and the
		 * background size. For each photo it reads four corner points into a bounding Rect plus
		 * offsets of each corner from the nearest rect edges. Example: corners tl(10,20),
		 * tr(110,25), br(105,220), bl(5,215) give rect (5,20,110,220) and offsets tl(5,0),
		 * tr(0,5), br(-5,0), bl(0,-5).
		 */
		public void setPhotoPositions(JSONObject photoPositions) {
			if (photoPositions == null) return;
			String deviceTypeKey = "";
			switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
				case PHONE_1x2: {
					deviceTypeKey = "aspect_ratio_2";
					break;
				}
				case PAD_3x4: {
					deviceTypeKey = "ipad";
					break;
				}
				default: {
					deviceTypeKey = "normal";
					break;
				}
			}
			JSONObject sizePositions = photoPositions.optJSONObject(deviceTypeKey);
			// If there is no entry for this device, all geometry from before stays as it was.
			if (sizePositions == null) return;
			bannerY = sizePositions.optInt("banner_y_android");
			bannerYOld = sizePositions.optInt("banner_y_android_old");
			int width = sizePositions.optInt("background_width");
			int height = sizePositions.optInt("background_height");
			backgroundSize = new SizeF(width, height);
			JSONArray positionList = sizePositions.optJSONArray("photos");
			// Without a "photos" array the old rects and offsets stay, but bannerY and
			// backgroundSize have already been overwritten above.
			if (positionList != null && positionList.length() > 0) {
				// Key order gives the index meaning: even slots are x and odd slots are y, for the
				// corners top-left, top-right, bottom-right and bottom-left.
				String keys[] = new String[]{"tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly"};
				photoRects = new Rect[positionList.length()];
				photoOffsets = new int[positionList.length()][8];
				int[][] positions = new int[positionList.length()][8];
				for (int i = 0; i < positionList.length(); i++) {
					// If a photo fails, for example because it has no "positions" object, only
					// that photo is affected: its rect stays null and its offsets stay 0, and the
					// loop goes on. A missing corner key reads as 0.
					try {
						JSONObject positionObj = positionList.optJSONObject(i);
						JSONObject simpleObject = positionObj.optJSONObject("positions");
						for (int p = 0; p < 8; p++)
							positions[i][p] = simpleObject.optInt(keys[p]);
						int left = Math.min(Math.min(Math.min(positions[i][0], positions[i][2]), positions[i][4]), positions[i][6]);
						int top = Math.min(Math.min(Math.min(positions[i][1], positions[i][3]), positions[i][5]), positions[i][7]);
						int right = Math.max(Math.max(Math.max(positions[i][0], positions[i][2]), positions[i][4]), positions[i][6]);
						int bottom = Math.max(Math.max(Math.max(positions[i][1], positions[i][3]), positions[i][5]), positions[i][7]);
						photoRects[i] = new Rect(left, top, right, bottom);
						// Left corners are measured from left and right corners from right, top
						// from top and bottom from bottom, so x offsets are at least 0 for tl and
						// bl and at most 0 for tr and br.
						photoOffsets[i][0] = positions[i][0] - left;
						photoOffsets[i][1] = positions[i][1] - top;
						photoOffsets[i][2] = positions[i][2] - right;
						photoOffsets[i][3] = positions[i][3] - top;
						photoOffsets[i][4] = positions[i][4] - right;
						photoOffsets[i][5] = positions[i][5] - bottom;
						photoOffsets[i][6] = positions[i][6] - left;
						photoOffsets[i][7] = positions[i][7] - bottom;
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
		public int[][] getPhotoOffsets() { return photoOffsets; }
		public Rect[] getPhotoRects() { return photoRects; }
		
		/**
		 * Defaults last until setGifPhotoPositions or setAnimationTime runs. For the animated
		 * products loadProducts replaces animationTime with the catalog value, which is 0 when the
		 * key is missing.
		 */
		private int frameCount = 4;
		private Rect[][] gifPhotoRects = null;
		private int [][][] gifPhotoOffsets = null;
		private String[][] gifPreferences = null;
		private int[] gifPhotoCounts = null;
		private long animationTime = 2000;
		/**
		 * Treats each array element as one animation frame. For each frame it takes the current
		 * device's sub-object, reads the hand image, the "prefer" string per photo, and the same
		 * rects and corner offsets as setPhotoPositions. frameCount becomes the array length. A
		 * null array only logs, leaving the defaults in place.
		 */
		public void setGifPhotoPositions(JSONArray objs) {
			if (objs == null) {
				ScreenLog.error("MDProductFactory", "setGifPhotoPositions: positions == null");
				return;
			}
			frameCount = objs.length();
			gifPhotoRects = new Rect[frameCount][];
			gifPhotoOffsets = new int[frameCount][][];
			gifPhotoCounts = new int[frameCount];
			// All per-frame arrays are sized to the frame count, so a frame skipped below keeps
			// null slots and a photo count of 0.
			handImages = new String[frameCount];
			gifPreferences = new String[frameCount][];
			for (int i = 0; i < objs.length(); i++) {
				JSONObject obj = objs.optJSONObject(i);
				if (obj == null) continue;
				
				String deviceTypeKey = "";
				switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
					case PHONE_1x2: {
						deviceTypeKey = "aspect_ratio_2";
						break;
					}
					case PAD_3x4: {
						deviceTypeKey = "ipad";
						break;
					}
					default: {
						deviceTypeKey = "normal";
						break;
					}
				}
				JSONObject sizePositions = obj.optJSONObject(deviceTypeKey);
				if (sizePositions == null) continue;
				// Rewritten for each frame, so the last frame that has an entry for this device
				// sets bannerY, bannerYOld and backgroundSize.
				bannerY = sizePositions.optInt("banner_y_android");
				bannerYOld = sizePositions.optInt("banner_y_android_old");
				handImages[i] = sizePositions.optString("hand_image");
				int width = sizePositions.optInt("background_width");
				int height = sizePositions.optInt("background_height");
				backgroundSize = new SizeF(width, height);
				JSONArray positionList = sizePositions.optJSONArray("photos");
				if (positionList != null && positionList.length() > 0) {
					gifPhotoCounts[i]  = positionList.length();
					String keys[] = new String[]{"tlx", "tly", "trx", "try", "brx", "bry", "blx", "bly"};
					gifPhotoRects[i] = new Rect[positionList.length()];
					gifPhotoOffsets[i] = new int[positionList.length()][8];
					gifPreferences[i] = new String[positionList.length()];
					int[][] positions = new int[positionList.length()][8];
					for (int j = 0; j < positionList.length(); j++) {
						try {
							JSONObject positionObj = positionList.optJSONObject(j);
							// optString gives "" when a photo has no "prefer" key.
							gifPreferences[i][j] = positionObj.optString("prefer");
							JSONObject simpleObject = positionObj.optJSONObject("positions");
							for (int k = 0; k < 8; k++)
								positions[j][k] = simpleObject.optInt(keys[k]);
							int left = Math.min(Math.min(Math.min(positions[j][0], positions[j][2]), positions[j][4]), positions[j][6]);
							int right = Math.max(Math.max(Math.max(positions[j][0], positions[j][2]), positions[j][4]), positions[j][6]);
							
							int top = Math.min(Math.min(Math.min(positions[j][1], positions[j][3]), positions[j][5]), positions[j][7]);
							int bottom = Math.max(Math.max(Math.max(positions[j][1], positions[j][3]), positions[j][5]), positions[j][7]);
							
							gifPhotoRects[i][j] = new Rect(left, top, right, bottom);
							gifPhotoOffsets[i][j][0] = positions[j][0] - left;
							gifPhotoOffsets[i][j][1] = positions[j][1] - top;
							gifPhotoOffsets[i][j][2] = positions[j][2] - right;
							gifPhotoOffsets[i][j][3] = positions[j][3] - top;
							gifPhotoOffsets[i][j][4] = positions[j][4] - right;
							gifPhotoOffsets[i][j][5] = positions[j][5] - bottom;
							gifPhotoOffsets[i][j][6] = positions[j][6] - left;
							gifPhotoOffsets[i][j][7] = positions[j][7] - bottom;
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}
		}

		public Rect[][] getGifPhotoRects() { return gifPhotoRects; }
		public int[][][] getGifPhotoOffsets() { return gifPhotoOffsets; }
		public int getFrameCount() { return frameCount; }
		public int[] getGifPhotoCounts() { return gifPhotoCounts; }
		public long getAnimationTime() { return animationTime; }
		public void setAnimationTime(long value) { animationTime = value; }
		private String[] handImages;
		public String[] getHandImages() { return handImages; }
		public SizeF getBackgroundSize() { return backgroundSize; }
		public String[][] getGifPreferences() { return gifPreferences; }
		
		private String handImage1;
		private String handImage2;
		/**
		 * Uses the same suffix rule as setBannerUrl. loadProducts has already chosen a
		 * device-specific asset key, so a "%@" in that value also gets the device suffix.
		 */
		public void setHandImage1(String handImage1) {
			if (handImage1.contains("%@")) {
				String suffix = "";
				switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
					case PHONE_1x2: {
						suffix = "_aspect_ratio_2";
						break;
					}
					case PAD_3x4: {
						suffix = "_ipad";
						break;
					}
				}
				handImage1 = handImage1.replace("%@", suffix);
			}
			this.handImage1 = handImage1;
		}
		public void setHandImage2(String handImage2) {
			if (handImage2.contains("%@")) {
				String suffix = "";
				switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
					case PHONE_1x2: {
						suffix = "_aspect_ratio_2";
						break;
					}
					case PAD_3x4: {
						suffix = "_ipad";
						break;
					}
				}
				handImage2 = handImage2.replace("%@", suffix);
			}
			this.handImage2 = handImage2;
		}

		public List<SizeEntry> getSizeList() { return sizeList; }
		public void setSizeList(List<SizeEntry> sizeList) { this.sizeList = sizeList; }

		private List<SizeEntry> sizeList = new ArrayList<SizeEntry>();

		private String snipeUrl;
		public String getSnipeUrl() { return snipeUrl;}
		public void setSnipeUrl(String value) { snipeUrl = value;}

		public boolean isWelcome() { return welcome; }
		public void setWelcome(boolean welcome) { this.welcome = welcome; }

		/**
		 * Width, height and index of one named size from the product's "sizes" object, stored
		 * under that name in the map.
		 */
		public static class SizeOption implements Serializable {
			int index;
			int width;
			int height;
			public int getIndex() { return index; }
			public void setIndex(int index) { this.index = index; }
			public int getWidth() { return width; }
			public void setWidth(int width) { this.width = width; }
			public int getHeight() { return height; }
			public void setHeight(int height) { this.height = height; }

		}

	}
	
	/**
	 * Makes one ProductConfig for each top-level key whose value is an object and uses the key as
	 * the SKU; other values are skipped. Everything goes into a new map, the frame buttons are
	 * filled in after the loop, and then the new map replaces the old one. It returns false only
	 * for null input, which leaves the current map untouched.
	 */
	public boolean loadProducts(JSONObject json) {
		if (json == null) {
			ScreenLog.error("MDProductFactory", "json null");
			return false;
		}
		ProductConfig product;
		ConcurrentHashMap<String, ProductConfig> productMap = new ConcurrentHashMap<String, ProductConfig>();
		Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			JSONObject obj = json.optJSONObject(key);
			if (obj == null) continue;
			product = new ProductConfig();
			product.setSku(key);
			String type = obj.optString("type", "");
			// The types listed here never read "button" at this point; except where the branches
			// below set it, their button stays null.
			if (!"photobook".equalsIgnoreCase(type)
					&& !"photobook_gif".equalsIgnoreCase(type)
					&& !"animation_gif".equalsIgnoreCase(type)
					&& !"PhotoTile".equalsIgnoreCase(type)
					&& !"phototiles_gif".equalsIgnoreCase(type)
					&& !"ink".equalsIgnoreCase(type)
					&& !"gift".equalsIgnoreCase(type)
					&& !"gift_gif".equalsIgnoreCase(type)
					&& !"gift_video".equalsIgnoreCase(type)
					&& !"fc".equalsIgnoreCase(type)
					)
				product.setButton(obj.optString("button"));
			product.setButtonColor(obj.optString("button_color"));
			product.setButtonTextColor(obj.optString("button_text_color"));
			product.setWelcomeButtonName(obj.optString("welcome_button_name"));
			product.setText(obj.optString("text"));
			product.setShowOrderCompleteMessage(obj.optString("show_order_complete_message"));
			// When "index" is missing it defaults to -1; it is the index half of the groupProducts
			// key.
			product.setIndex(obj.optInt("index", -1));
			// Upper-cases the type string to get the enum constant: "phototiles_gif" gives
			// PHOTOTILES_GIF and "PhotoTile" gives PHOTOTILE. The case labels must match exactly,
			// and any other type string leaves type null, so the is* checks fall back to the SKU
			// prefix.
			switch (type) {
				case "canvas_ship":
				case "pillow_old":
				case "woodenheart":
				case "journal":
				case "acrylic":
				case "magnet":
				case "pillow":
				case "poster":
				case "puzzle":
				case "tshirt":
				case "photobook":
				case "wallet":
				case "popsocket":
				case "blanket":
				case "fc":
				case "ink":
				case "mug":
				case "pca":
				case "gift":
				case "mask":
				case "tile":
				case "tote":
				case "holiday_card":
				case "giftbox":
				case "easel":
				case "frame":
				case "plate":
				case "stamp":
				case "grocery":
				case "gift_video":
				case "gift_gif":
				case "phototiles_gif":
				case "PhotoTile":
				case "wallframe":
				case "ornament":
				case "photobundle":
				case "combo_pb_pt_pca":
				case "animation_gif":
				case "photobook_gif":
				case "dynamic": {
					product.setType(ProductType.valueOf(type.toUpperCase(Locale.US)));
					break;
				}
			}
			
			product.setWidth(obj.optString("width"));
			product.setHeight(obj.optString("height"));
			product.setDisplayWidth(obj.optString("display_width"));
			product.setDisplayHeight(obj.optString("display_height"));
			product.setDepth(obj.optString("depth"));
			product.setDefault(DeviceUtils.optBoolean(obj, "is_default", false));
			// optDouble returns NaN for a missing key, so bleeding and safe-area values are NaN
			// when absent.
			product.setBleedingWidth(obj.optDouble("size_with_bleeding_w"));
			product.setBleedingHeight(obj.optDouble("size_with_bleeding_h"));
			product.setSafeAreaX(obj.optDouble("safe_area_rectangle_x"));
			product.setSafeAreaY(obj.optDouble("safe_area_rectangle_y"));
			product.setSafeAreaWidth(obj.optDouble("safe_area_rectangle_w"));
			product.setSafeAreaHeight(obj.optDouble("safe_area_rectangle_h"));
			// no_thanks_color goes into colorValue; the photo-position blocks below fill it from
			// "color" only if it is still empty.
			product.setColorValue(obj.optString("no_thanks_color", ""));
			product.setSizeIndex(obj.optInt("size_index"));
			if (obj.has("exclude_address"))
			{
				JSONObject excludeObj = obj.optJSONObject("exclude_address");
				// excludedStates is set only when "exclude_address" is an object holding a
				// "states" array; otherwise it stays null.
				if (excludeObj != null && excludeObj.optJSONArray("states") != null) product.setExcludedStates(excludeObj.optJSONArray("states"));
			}

			// The "configuration" value becomes dynamicName, which getDynamicProduct compares
			// against.
			if (obj.has("configuration")) {
				product.setDynamicName(obj.optString("configuration"));
			}

			if (obj.has("add_another_product_id")) {
				product.setAddAnotherProductId(obj.optString("add_another_product_id", ""));
			}

			if (obj.has("add_another_product_id_b")) {
				product.setAddAnotherProductIdB(obj.optString("add_another_product_id_b", ""));
			}
			if (obj.has("product_id"))
				product.setProductId(obj.optString("product_id"));
			if (obj.has("variant_id"))
				product.setVariantId(obj.optString("variant_id"));
			if (obj.has("is_pca"))
				product.setPca(JsonUtils.optBoolean(obj, "is_pca", false));
			product.setWelcome(JsonUtils.optBoolean(obj, "welcome", false));

			// Each entry under "sizes" becomes a SizeOption stored under its own name.
			if (obj.has("sizes")) {
				JSONObject sizeObj = obj.optJSONObject("sizes");
				Iterator<String> sIt = sizeObj.keys();
				HashMap<String, ProductConfig.SizeOption> sizesHash = new HashMap<String, ProductConfig.SizeOption>();
				while (sIt.hasNext()) {
					String sKey= sIt.next();
					JSONObject sObj = sizeObj.optJSONObject(sKey);
					ProductConfig.SizeOption option = new ProductConfig.SizeOption();
					option.setHeight(sObj.optInt("height"));
					option.setWidth(sObj.optInt("width"));
					option.setIndex(sObj.optInt("index"));
					sizesHash.put(sKey, option);
				}
				product.setSizes(sizesHash);
			}

			// Each "size_list" element becomes a SizeEntry in array order, with price read as an
			// int.
			if (obj.has("size_list")) {
				JSONArray sizeList = obj.optJSONArray("size_list");
				List<SizeEntry> entries = new ArrayList<SizeEntry>();
				for (int i = 0; i < sizeList.length(); i++) {
					JSONObject sObj = sizeList.optJSONObject(i);
					SizeEntry entry = new SizeEntry();
					entry.setSize(sObj.optString("size"));
					entry.setPrice(sObj.optInt("price"));
					entry.setSku(sObj.optString("sku"));
					entries.add(entry);
				}
				product.setSizeList(entries);
			}


			product.setTemplateNames(obj.optJSONArray("template_names"));
			product.setPriceDiff(obj.optJSONObject("price_diff"));
			// Asset handling depends on the type. The photo-based types choose a per-device
			// background that may carry a fallback. pca reads its own texts and URLs. giftbox,
			// holiday_card and stamp override the background only when the device key exists.
			// Every other type keeps portrait, landscape and a per-device backgroundAlt.
			JSONObject assets = obj.optJSONObject("assets");
			if (assets != null) {
				if (assets.has("add_another_po")) {
					product.setAddAnotherPo(assets.optString("add_another_po"));
					// The add-another banner starts preloading while the catalog is parsed, before
					// any offer is built.
					if (!TextUtils.isEmpty(product.getAddAnotherPo()))
						BannerLoader.getInstance().preloadBanner(product.getAddAnotherPo());
					
				}
				// Generic background first; the getString branches below replace it only when
				// their device key exists, while the optString paths replace it even with "".
				product.setBackground(assets.optString("background"));
				if (type.equals("photobook") || type.equals("photobook_gif")
						|| type.equals("animation_gif")
						|| type.equals("PhotoTile") 
						|| type.equals("combo_pb_pt_pca") 
						|| type.equals("phototiles_gif") 
						|| type.equals("ink") 
						|| type.equals("gift")
						|| type.equals("gift_gif")
						|| type.equals("gift_video")
						|| type.equals("fc")
						) {
					String bg = "";
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PAD_3x4: {
							bg = assets.optString("background_ipad");
							break;
						}
						case PHONE_1x2: {
							bg = assets.optString("background_aspect_ratio_2");
							break;
						}
						default: {
							bg = assets.optString("background");
							break;
						}
					}
					// split takes a regex, hence the escaped pipe. Example: "bg_a.png|bg_b.png"
					// gives background "bg_a.png" and fallback "bg_b.png"; "bg_a.png|" gives no
					// fallback because trailing empty parts are dropped.
					if (bg.contains("|")) {
						String[] bgs = bg.split("\\|");
						if (bgs != null && bgs.length > 0) {
							product.setBackground(bgs[0]);
							if (bgs.length > 1) product.setFallbackBackground(bgs[1]);
						}
					}
					else
						product.setBackground(bg);
					
					if (type.equals("phototiles_gif")) {
						switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
							case PAD_3x4: {
								product.setHandImage1(assets.optString("hand_image_1_ipad"));
								product.setHandImage2(assets.optString("hand_image_2_ipad"));
								break;
							}
							case PHONE_1x2: {
								product.setHandImage1(assets.optString("hand_image_1_aspect_ratio_2"));
								product.setHandImage2(assets.optString("hand_image_2_aspect_ratio_2"));
								break;
							}
							default: {
								product.setHandImage1(assets.optString("hand_image_1"));
								product.setHandImage2(assets.optString("hand_image_2"));
								break;
							}
						}
					}
				} else if (type.equalsIgnoreCase("pca")){
					product.setButton(obj.optString("button_text"));
					product.setText(obj.optString("pca_desc"));
					product.setShowButton(obj.optInt("show_button"));
					product.setType(ProductType.PCA);
						
					if (assets!=null){
						if (assets.optString("banner_url") != null){
							product.setBannerUrl(assets.optString("banner_url"));
						}
						// No setter exists, so the field is written directly; the explicit null
						// fallback keeps videoUrl null when "video_url" is missing.
						product.videoUrl = assets.optString("video_url", null);
						if (assets.optString("external_url") != null){
							product.setExternalUrl(assets.optString("external_url"));
						}
						
						switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
							case PAD_3x4: {
								// getString throws when the key is missing; the empty catch leaves
								// the background set at the start of this block.
								try {
									product.setBackground(assets.getString("background_ipad"));
								} catch (JSONException e) {}
								break;
							}
							case PHONE_1x2: {
								try {
									product.setBackground(assets.getString("background_aspect_ratio_2"));
								} catch (JSONException e) {}
								break;
							}
							default: {
								try {
									product.setBackground(assets.getString("background"));
								} catch (JSONException e) {}
								break;
							}
						}
					}
				} else if  (type.equals("giftbox")) {
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PAD_3x4: {
							try {
								product.setBackground(assets.getString("background_ipad"));
							} catch (JSONException e) {}
							break;
						}
						case PHONE_1x2: {
							try {
								product.setBackground(assets.getString("background_aspect_ratio_2"));
							} catch (JSONException e) {}
							break;
						}
						default: {
							try {
								product.setBackground(assets.getString("background"));
							} catch (JSONException e) {}
							break;
						}
					}
					// need_photo is read only for giftbox products.
					product.setNeedPhoto(DeviceUtils.optBoolean(obj, "need_photo", false));
				} else if  (type.equals("holiday_card")) {
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PAD_3x4: {
							try {
								product.setBackground(assets.getString("background_ipad"));
							} catch (JSONException e) {}
							break;
						}
						case PHONE_1x2: {
							try {
								product.setBackground(assets.getString("background_aspect_ratio_2"));
							} catch (JSONException e) {}
							break;
						}
						default: {
							try {
								product.setBackground(assets.getString("background"));
							} catch (JSONException e) {}
							break;
						}
					}
				} else if  (type.equals("stamp")) {
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PAD_3x4: {
							try {
								product.setBackground(assets.getString("background_ipad"));
							} catch (JSONException e) {}
							break;
						}
						case PHONE_1x2: {
							try {
								product.setBackground(assets.getString("background_aspect_ratio_2"));
							} catch (JSONException e) {}
							break;
						}
						default: {
							try {
								product.setBackground(assets.getString("background"));
							} catch (JSONException e) {}
							break;
						}
					}
				} else {
					// The portrait asset overwrites the generic background, with "" if "portrait"
					// is missing; the per-device image goes to backgroundAlt, which createOffer
					// uses as the title fallback.
					product.setLandscape(assets.optString("landscape"));
					product.setBackground(assets.optString("portrait"));
					
					switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
						case PAD_3x4: {
							try {
								product.setBackgroundAlt(assets.getString("background_ipad"));
							} catch (JSONException e) {}
							break;
						}
						case PHONE_1x2: {
							try {
								product.setBackgroundAlt(assets.getString("background_aspect_ratio_2"));
							} catch (JSONException e) {}
							break;
						}
						default: {
							try{
								product.setBackgroundAlt(assets.getString("background"));
							} catch (JSONException e) {}
							break;
						}
					}
					// The pillow color is stored only for these two type strings.
					if (type.equals("pillow") || type.equals("pillow_old")) {
						product.setColor(assets.optString("color"));
						
					}
				}
			}
			// Runs for the listed types or whenever "photo_positions" exists. When that value is
			// an array, optJSONObject returns null and setPhotoPositions does nothing, but the
			// color and URL steps still run.
			if ("photobook".equalsIgnoreCase(type)
					|| "PhotoTile".equalsIgnoreCase(type)
					|| "gift".equalsIgnoreCase(type)
					|| "ink".equalsIgnoreCase(type)
					|| "fc".equalsIgnoreCase(type)
					|| "gift_gif".equalsIgnoreCase(type)
					|| obj.has("photo_positions")
					) {
				product.setPhotoPositions(obj.optJSONObject("photo_positions"));
				if (TextUtils.isEmpty(product.getColorValue()))
					product.setColorValue(obj.optString("color"));
				try {
					// getJSONObject throws when "assets" is missing or not an object; the catch
					// then also skips setting snipeUrl, which comes after it in the same try.
					JSONObject assetsObject = obj.getJSONObject("assets");
					if (assetsObject != null && !TextUtils.isEmpty(assetsObject.optString("external_url")))
						product.setExternalUrl(assetsObject.optString("external_url"));
					product.setSnipeUrl(obj.optString("snipe_url"));
					
				} catch (JSONException e) { e.printStackTrace(); }
				
			}
			// Frame-based positions are used for the animated types, or for any product whose
			// "photo_positions" is an array.
			if ("photobook_gif".equalsIgnoreCase(type)
					|| "phototiles_gif".equalsIgnoreCase(type)
					|| "animation_gif".equalsIgnoreCase(type)
					|| obj.optJSONArray("photo_positions") != null
			) {
				product.setGifPhotoPositions(obj.optJSONArray("photo_positions"));
				if (TextUtils.isEmpty(product.getColorValue()))
					product.setColorValue(obj.optString("color"));

				// A missing "animationTime" gives 0, replacing the default of 2000.
				product.setAnimationTime(obj.optLong("animationTime"));
				try {
					JSONObject assetsObject = obj.getJSONObject("assets");
					if (assetsObject != null && !TextUtils.isEmpty(assetsObject.optString("external_url")))
						product.setExternalUrl(assetsObject.optString("external_url"));
				} catch (JSONException e) { e.printStackTrace(); }
			}

			productMap.put(key, product);
		}
		
		// Frame products without a button text get a default one
		if (productMap.containsKey("frame_5x7brt")) {
			product = productMap.get("frame_5x7brt");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_brt_button);
				product.setButton(buttonText);
			}
		}
		if (productMap.containsKey("frame_5x7nb")) {
			product = productMap.get("frame_5x7nb");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_nb_button);
				product.setButton(buttonText);
			}
		}
		if (productMap.containsKey("frame_5x7mb")) {
			product = productMap.get("frame_5x7mb");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_mb_button);
				product.setButton(buttonText);
			}
		}
		// The "2" variants reuse the button strings of the matching SKUs above.
		if (productMap.containsKey("frame_5x7br2")) {
			product = productMap.get("frame_5x7br2");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_brt_button);
				product.setButton(buttonText);
			}
		}
		if (productMap.containsKey("frame_5x7nb2")) {
			product = productMap.get("frame_5x7nb2");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_nb_button);
				product.setButton(buttonText);
			}
		}
		if (productMap.containsKey("frame_5x7mb2")) {
			product = productMap.get("frame_5x7mb2");
			if (TextUtils.isEmpty(product.getButton())) {
				String buttonText = AppContext.getApplication().getString(AppResources.StringIds.frame_mb_button);
				product.setButton(buttonText);
			}
		}
		
		// One reference assignment; a caller still holding the old map keeps seeing the old
		// products.
		productsBySku = productMap;
		return true;
	}
	
	/**
	 * Empties the current map in place, so hasProducts is false until the next successful load.
	 */
	public void clear() {
		if (productsBySku != null) productsBySku.clear();
	}

	public boolean hasProducts() {
		return productsBySku != null && productsBySku.size() > 0;
	}
	
	/**
	 * Returns null for a SKU that is not loaded.
	 */
	public ProductConfig getProduct(String sku) {
		return productsBySku.get(sku);
	}
	
	/**
	 * Scans every loaded product and returns the first DYNAMIC one whose configuration name
	 * matches, or null. The order is the map's iteration order, and name must not be null.
	 */
	public ProductConfig getDynamicProduct(String name) {
		for (ProductConfig product : productsBySku.values()) {
			if (product.getType() == ProductType.DYNAMIC && name.equals(product.getDynamicName())) return product;
		}
		return null;
	}
	
	/**
	 * Keeps the SKUs from the "products" array that are loaded, in array order, and takes the
	 * first of them as the primary product; label, caption, type and the title fallback come from
	 * it. Example: ["a","b","c"] with only b and c loaded gives configs [b,c] and primary b. It
	 * returns null when the array is missing or empty or no SKU is loaded.
	 */
	public UpsellOffer createOffer(JSONObject obj) {
		JSONArray array = obj.optJSONArray("products");
		if (array == null || array.length() <= 0) {ScreenLog.error("Mug Issue", "skuArray == null"); return null;}
		ProductConfig product = null;
		UpsellOffer offer = new UpsellOffer();
		ArrayList<ProductConfig> configs = new ArrayList<UpsellProductFactory.ProductConfig>();
		for (int i = 0; i < array.length(); i++) {
			String sku = array.optString(i);
			if (productsBySku.get(sku) != null) configs.add(productsBySku.get(sku));
			if (product == null)
				product = productsBySku.get(sku);
		}
		if (product == null) {
			ScreenLog.error("Mug Issue", "firstSku == null，skumap = " + productsBySku.size() + ", " + obj.toString());
			return null;
		}
		offer.setProducts(configs);
		
		// Only T-shirt offers get grouped, using the button-text scheme of groupProducts.
		if (product.getType() == ProductType.TSHIRT)
			offer.groupProducts(configs);
		offer.setLabel(getProductName(product.getSku()));
		offer.setCaption(product.getSizeText());
		// Type must be set before the two banner setters below, because both the suffix and the
		// custom flag depend on it.
		offer.setType(product.getType());
		// Every new offer starts as shown; updateFinalizeState can change this later.
		offer.setFinalizeState(FinalizeState.UIFinalizeShown);
		offer.setUiKey(obj.optString("ui"));
		offer.setDefaultAction(obj.optString("default"));
		offer.setBackgroundUrl(obj.optString("banner"));
		offer.setWelcomeUrl(obj.optString("banner"));
		
		// Title order: for MUG offers a plain "background" key wins; otherwise the device-suffixed
		// key is used, then the primary product's backgroundAlt. Example: on PAD_3x4, a non-mug
		// offer with "background_ipad":"x.png" gets title "x.png". On a default device the suffix
		// is "", so any type reads "background".
		String suffix = "";
		switch (DeviceUtils.checkDeviceType(AppContext.getApplication())) {
			case PAD_3x4: {suffix = "_ipad";break;}
			case PHONE_1x2: {suffix = "_aspect_ratio_2";break;}
			default: {suffix = "";break;}
		}
		if (obj.has("background") && offer.getType() == ProductType.MUG)
			offer.setTitle(obj.optString("background"));
		else if (obj.has("background" + suffix))
			offer.setTitle(obj.optString("background" + suffix));
		else
			offer.setTitle(product.getBackgroundAlt());
		
		return offer;
	}

	/**
	 * Only HOLIDAY_CARD and STAMP offers are changed: they are hidden when the ui key equals the
	 * matching Hidden string and shown otherwise, including when it is empty. Other types keep
	 * their state. The offer is then registered with MyDealsUpsellManager in every case.
	 */
	public void updateFinalizeState(UpsellOffer offer) {
		String ui = offer.getUiKey();
		FinalizeState state = FinalizeState.UIFinalizeShown;
		switch (offer.type) {
			case HOLIDAY_CARD: {
				if (!TextUtils.isEmpty(ui))
					state = ("HolidayCardUIFinalizeHidden".equals(ui)) ? FinalizeState.UIFinalizeHidden : FinalizeState.UIFinalizeShown;
				offer.setFinalizeState(state);
				break;
			}
			case STAMP: {
				if (!TextUtils.isEmpty(ui))
					state = ("StampUIFinalizeHidden".equals(ui)) ? FinalizeState.UIFinalizeHidden : FinalizeState.UIFinalizeShown;
				offer.setFinalizeState(state);
				break;
			}
			default: { break; }
		}
		MyDealsUpsellManager.getInstance().setProductUpsellAndOrder(offer.getType(), offer, offer.getDefaultAction());
	}

	/**
	 * For each offer object, the first SKU in "products" must already be known to
	 * MyDealsUpsellManager; otherwise the offer is skipped before createOffer runs. Kept offers
	 * get their list-item texts, CTA, sale flag and promo configuration, and are added to the
	 * manager.
	 */
	public void loadOffers(JSONArray array){
		if (array==null || array.length() == 0)
			return;
		for (int i = 0; i < array.length(); i++) {
			JSONObject offersJsonObjt = (JSONObject)array.opt(i);
			JSONArray skuArray = offersJsonObjt.optJSONArray("products");
			String firstSku = skuArray.optString(0);
			if (!MyDealsUpsellManager.getInstance().hasUpsellProduct(firstSku)) continue;
			UpsellOffer offer = UpsellProductFactory.getInstance().createOffer(offersJsonObjt);
			if (offer != null) {
				if (offersJsonObjt.has("overlays"))
					offer.setListItem(offersJsonObjt.optJSONObject("overlays"));
				offer.setItemTitle(offersJsonObjt.optString("item_title"));
				offer.setSubtitle(offersJsonObjt.optString("item_subtitle"));
				offer.setPrice(offersJsonObjt.optString("item_price"));
				offer.setShipping(offersJsonObjt.optString("item_shipping"));
				offer.setLink(offersJsonObjt.optString("item_link"));
				if (offersJsonObjt.has("item_picture"))
					offer.setPicture(offersJsonObjt.optString("item_picture"));
				// defaultText comes from the same "default" key that createOffer stored as
				// defaultAction.
				offer.setDefaultText(offersJsonObjt.optString("default"));
				offer.setCtaButtonName(offersJsonObjt.optString("cta_button_name"));
				offer.setCtaButtonUrl(offersJsonObjt.optString("cta_button_url"));
				// Either the text "1" or the number 1 marks the offer as flagged; "0" or a missing
				// key leaves it false.
				boolean flagged = "1".equalsIgnoreCase(offersJsonObjt.optString("is_sale_status"));
				flagged = flagged || 1 == offersJsonObjt.optInt("is_sale_status");
				offer.setFlagged(flagged);
				offer.setConfiguration(offersJsonObjt.optString("promo_burst"));
				MyDealsUpsellManager.getInstance().addUpsellOffer(offer);
			}
		}
	}

	/**
	 * Returns the catalog "text" when it is not empty, and otherwise a fixed name by product kind.
	 * Example: an unloaded "frame_4x6" in the UK counts as a frame by prefix and contains "4x6",
	 * giving "Framed 6x4". Outside the UK and IE every frame is "Framed 5x7". Returns null when
	 * nothing matches.
	 */
	public String getProductName(String sku) {
		ProductConfig product = productsBySku.get(sku);
		String name = null;
		if (product != null) name = product.getText();
		if (!TextUtils.isEmpty(name)) return name;
		if (isFrame(sku)) {
			if (RegionChecks.isUK() || RegionChecks.isIE()) {
				if (isFourBySix(sku)) return "Framed 6x4";
				else return "Framed 7x5";
			}
			return "Framed 5x7";
		} else if (isEasel(sku))
			return SizeCatalog.sharedController().getSizeDescription(sku).label;
		else if (isGiftbox(sku))
			return "Photo Box";
		else if (isHolidayCard(sku))
			return "Holiday Card";
		else if (isTshirt(sku))
			return "T Shirt";
		return null;
	}
	
	/**
	 * The pattern for the checks below: a loaded product with a type answers by that type alone,
	 * and the SKU prefix is used only when the SKU is not loaded or has no type. Example:
	 * "frame_x" loaded as MUG gives false.
	 */
	public boolean isFrame(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.FRAME);
		return sku.startsWith("frame_");
	}
	
	public boolean isEasel(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.EASEL);
		// Without a loaded type, an easel needs both the prefix and "up" somewhere in the SKU.
		if (sku.startsWith("easel_") && sku.contains("up")) return true;
		return false;
	}
	public boolean isGiftbox(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.GIFTBOX);
		return sku.startsWith("giftbox_");
	}

	public boolean isHolidayCard(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.HOLIDAY_CARD);
		return sku.startsWith("holidaycard_");
	}

	public boolean isStamp(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.STAMP);
		return sku.startsWith("stamp");
	}

	public boolean isCanvas(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.CANVAS_SHIP);
		return sku.startsWith("canvas_");
	}

	public boolean isPhotobook(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.PHOTOBOOK);
		return sku.startsWith("photobook_");
	}

	/**
	 * No prefix fallback: an unloaded SKU gives false for this check and the GIF, tile and combo
	 * checks after it.
	 */
	public boolean isPhotobookGif(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return product != null && product.getType() != null && (product.getType() == ProductType.PHOTOBOOK_GIF);
	}

	public boolean isPhotoTile(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return product != null && product.getType() != null && (product.getType() == ProductType.PHOTOTILE);
	}

	public boolean isPhotoTilesGif(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return product != null && product.getType() != null && (product.getType() == ProductType.PHOTOTILES_GIF);
	}

	public boolean isComboPbPtPca(String sku){
		ProductConfig product = productsBySku.get(sku);
		return product != null && product.getType() != null && (product.getType() == ProductType.COMBO_PB_PT_PCA);
	}
	public boolean isTshirt(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.TSHIRT);
		return sku.startsWith("tshirt_");
	}
	
	public boolean isPillow(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.PILLOW);
		return sku.startsWith("pillow_");
	}
	
	public boolean isPlate(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.PLATE);
		return sku.startsWith("plate_");
	}
	
	public boolean isWallframe(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.WALLFRAME);
		return sku.startsWith("wallframe_");
	}
	
	public boolean isPoster(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.POSTER);
		return (sku.startsWith("print_24x36m") || sku.startsWith("print_20x30m"));
	}
	public boolean isTote(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.TOTE);
		return sku.startsWith("tote_");
	}
	public boolean isMug(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.MUG);
		return sku.startsWith("mug_");
	}
	public boolean isAcrylic(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.ACRYLIC);
		return sku.startsWith("acrylic_");
	}
	
	public boolean isOrnament(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.ORNAMENT);
		return sku.startsWith("ornament_");
	}
	
	public boolean isWoodenheart(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.WOODENHEART);
		return sku.startsWith("woodenheart");
	}

	public boolean isPhotobundle(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.PHOTOBUNDLE);
		return sku.startsWith("photobundle");
	}

	public boolean isGift(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.GIFT);
		// Prefix fallback: an unloaded SKU starting with "gift_pca_a_react" passes both this check
		// and isGiftGif.
		return sku.startsWith("gift_pca_");
	}

	public boolean isGiftGif(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.GIFT_GIF);
		return sku.startsWith("gift_pca_a_react");
	}

	public boolean isJournal(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.JOURNAL);
		return sku.startsWith("journal_");
	}
	public boolean isGrocery(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.GROCERY);
		return sku.startsWith("grocery_");
	}
	
	public boolean isPuzzle(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.PUZZLE);
		return sku.startsWith("puzzle_");
	}
	public boolean isMagnet(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.MAGNET);
		return sku.startsWith("magnet_");
	}
	public boolean isBlanket(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.BLANKET);
		return sku.startsWith("blanket_");
	}
	public boolean isMask(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.MASK);
		return sku.startsWith("mask_");
	}
	public boolean isPopsocket(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.POPSOCKET);
		return sku.startsWith("popsocket_");
	}

	/**
	 * Every "_free" in the SKU is removed before lookup, so "dynamic_card_free" is checked as
	 * "dynamic_card".
	 */
	public boolean isDynamic(String sku) {
		sku = sku.replace("_free", "");
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == ProductType.DYNAMIC);
		return sku.startsWith("dynamic_");
	}
	
	public boolean isTile(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return (product != null && product.getType() != null) && (product.getType() == ProductType.TILE);
	}

	public boolean isInk(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return (product != null && product.getType() != null) && (product.getType() == ProductType.INK);
	}

	public boolean isFc(String sku) {
		ProductConfig product = productsBySku.get(sku);
		return (product != null && product.getType() != null) && (product.getType() == ProductType.FC);
	}

	/**
	 * General form of the checks above with no prefix fallback; false for unloaded or typeless
	 * SKUs.
	 */
	public boolean isOfType(String sku, ProductType type) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null && product.getType() != null) return (product.getType() == type);
		return false;
	}

	/**
	 * A loaded product must have width exactly "4" and height exactly "6" as strings, so "4.0", or
	 * 6 by 4, gives false. An unloaded SKU only needs to contain "4x6".
	 */
	public boolean isFourBySix(String sku) {
		ProductConfig product = productsBySku.get(sku);
		if (product != null)
			return ("4".equals(product.getWidth()) && "6".equals(product.getHeight()));
		return sku.contains("4x6");
	}
}
