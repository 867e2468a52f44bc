/*
 * Holds the app's price tables in one shared instance and answers price, free-count and promo-art
 * questions from them. loadPrices asks the server for two tables, one priced with any promo code
 * in play and one without. It parses each tile type's material entries into maps ordered by their
 * sort value and warms the image caches for their artwork. Every lookup then reads the table for
 * getCurrentTileType, so a result depends on the workflow and the current project at call time.
 * Getters such as getCaption2 and the promo URL getters expect a completed load and a known
 * material key.
 */
package com.alnoro.jallator.info;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.LoadFailure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Price {

    public static String fpLinkKey = "fplink";
    public static String fcLinkKey = "fclink";
    public static String pbLinkKey = "pblink";

    /**
     * Tile type used outside the multi-tile workflow, or when the current project has no tile
     * type.
     */
    private String defaultTileType = "pt_8x8";
    /**
     * The edition name doubles as the material key for all the getDefault helpers and for
     * getAddTileUrl.
     */
    private String defaultMaterialKey = AppEdition.editionName;

    /**
     * One material's pricing row as sent by the server. Gson fills it by field name, since no
     * field carries a naming annotation, so each field name must equal its JSON key (add_tile_ph,
     * right_snip_new_url, meterial_desc and so on). A renamed field silently stays null or 0.
     */
    public static class MaterialPriceEntity {

        private String caption;
        private String short_caption;
        private String meterial_desc;
        private String type;
        private int freeNum;
        private int sort;

        private String add_tile_ph;
        private String add_tile_ph_zoom_in;
        private String promo_bg_color;
        private String promo_text;
        private String promo_extra_text;
        private String promo_burst_url;
        private String promo_bg_effect_url;
        private String right_snip_new_url;

        private List<PrintPriceEntry> items;

        /**
         * One quantity tier. lowNum and highNum bound an inclusive range, as the tier lookups in
         * Price test with >= and <=, and price is the per-unit price inside it.
         */
        public static class PrintPriceEntry {
            private int lowNum;
            private int highNum;
            private float price;
            private float origin_price;
            private String price_title;

            public int getLowNum() {
                return lowNum;
            }

            public void setLowNum(int lowNum) {
                this.lowNum = lowNum;
            }

            public int getHighNum() {
                return highNum;
            }

            public void setHighNum(int highNum) {
                this.highNum = highNum;
            }

            public float getPrice() {
                return price;
            }

            public void setPrice(float price) {
                this.price = price;
            }

            public float getOrigin_price() {
                return origin_price;
            }

            public void setOrigin_price(float origin_price) {
                this.origin_price = origin_price;
            }

            public String getPrice_title() {
                return price_title;
            }

            public void setPrice_title(String price_title) {
                this.price_title = price_title;
            }
        }

        /**
         * Round-trips the JSONObject through its string form into Gson. Keys absent from the JSON
         * leave their field at null or 0. A value of the wrong JSON type makes Gson throw its own
         * runtime exception, which is not a JSONException.
         */
        public static MaterialPriceEntity convertFromJson(JSONObject json) {
            Gson gson = new Gson();
            MaterialPriceEntity info = gson.fromJson(json.toString(), MaterialPriceEntity.class);
            return info;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getFreeNum() {
            return freeNum;
        }

        public void setFreeNum(int freeNum) {
            this.freeNum = freeNum;
        }

        public String getShort_caption() {
            return short_caption;
        }

        public void setShort_caption(String short_caption) {
            this.short_caption = short_caption;
        }

        public String getPromo_bg_color() {
            return promo_bg_color;
        }

        public void setPromo_bg_color(String promo_bg_color) {
            this.promo_bg_color = promo_bg_color;
        }

        public String getPromo_text() {
            return promo_text;
        }

        public void setPromo_text(String promo_text) {
            this.promo_text = promo_text;
        }

        public String getPromo_burst_url() {
            return promo_burst_url;
        }

        public void setPromo_burst_url(String promo_burst_url) {
            this.promo_burst_url = promo_burst_url;
        }

        public String getPromo_bg_effect_url() {
            return promo_bg_effect_url;
        }

        public void setPromo_bg_effect_url(String promo_bg_effect_url) {
            this.promo_bg_effect_url = promo_bg_effect_url;
        }

        public String getPromo_extra_text() {
            return promo_extra_text;
        }

        public void setPromo_extra_text(String promo_extra_text) {
            this.promo_extra_text = promo_extra_text;
        }

        /**
         * Reads the right_snip_new_url field; the JSON key follows the field's spelling, not this
         * accessor's.
         */
        public String getRight_snipe_new_url() {
            return right_snip_new_url;
        }

        public void setRight_snipe_new_url(String right_snip_new_url) {
            this.right_snip_new_url = right_snip_new_url;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public List<PrintPriceEntry> getItems() {
            return items;
        }

        public void setItems(List<PrintPriceEntry> items) {
            this.items = items;
        }

        public String getAddtileUrl() {
            return add_tile_ph;
        }

        public String getAddtileZoomUrl() {
            return add_tile_ph_zoom_in;
        }

        public void setAddtileUrl(String add_tile_ph) {
            this.add_tile_ph = add_tile_ph;
        }

        public String getMeterial_desc() {
            return meterial_desc;
        }

        public void setMeterial_desc(String meterial_desc) {
            this.meterial_desc = meterial_desc;
        }
    }

    /**
     * Created on first use through the holder class, which the JVM initialises once, on first
     * access, under its class-initialisation lock.
     */
    public static Price getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final Price instance = new Price();
    }

    /**
     * Both tables start empty, so hasPriceTable is false until a load has filled each of them.
     */
    private Price() {
        priceTableNoCode = new HashMap<String, LinkedHashMap<String, MaterialPriceEntity>>();
        priceTable = new HashMap<String, LinkedHashMap<String, MaterialPriceEntity>>();
    }

    /**
     * Tile type to (material key to entity), priced without any promo code; the inner
     * LinkedHashMap keeps the sorted order.
     */
    private HashMap<String, LinkedHashMap<String, MaterialPriceEntity>> priceTableNoCode;
    /**
     * Same shape as priceTableNoCode but priced with the promo code sent to the server; most
     * getters read this one.
     */
    private HashMap<String, LinkedHashMap<String, MaterialPriceEntity>> priceTable;

    /**
     * Disk and memory caching are what make preloadImage worthwhile: a later display of the same
     * URL with these options can be served from cache. Centre-crop, power-of-two sampling and
     * ARGB_8888 decide how it is decoded.
     */
    protected final ImageOptions imageOptions = new ImageOptions.Builder()
            .setCacheOnDisk(true).setCacheInMemory(true)
            .setCenterCrop(true)
            .setPreview(true)
            .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .setBitmapConfig(Bitmap.Config.ARGB_8888)
            .setDisplayer(new BitmapDisplayer())
            .build();

    /**
     * Fetches both price tables and fills the maps, then calls callback.onComplete on success and
     * on error alike. The callback therefore says only that the request ended; check hasPriceTable
     * for data. Each tile type's map is replaced as a whole, and tile types missing from the
     * response keep their earlier map. The callback may be null.
     */
    public void loadPrices(final PriceLoadCallback callback) {
        // A deep-link promo code is sent only when one is held; otherwise null.
        String promoCode = DeepLinkManager.sharedController().hasPromoCode() ? DeepLinkManager.sharedController().getPromoCode() : null;
        boolean promoToApply = DeepLinkManager.sharedController().shouldShowOverlay();
        boolean promoFromSharingToApply = DeepLinkManager.sharedController().shouldShowPrompt();

        // A timed-offer promo goes with the request only when the overlay is eligible and no promo
        // has been applied, either yet or on launch. Neither a deep-link overlay nor a sharing
        // prompt may be pending either. Otherwise null is sent.
        String promoFromTimerOffer = null;
        if (PromoOverlayManager.getInstance().isEligibleForOverlay() && !PromoOverlayManager.getInstance().hasAppliedPromo() &&
                !PromoOverlayManager.getInstance().isPromoAppliedOnLaunch() && !promoToApply && !promoFromSharingToApply) {
            promoFromTimerOffer = PromoOverlayManager.getInstance().getPromo();
        }

        ServerApi.getsInstance().getPriceTable(promoFromTimerOffer, promoCode, new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // This block and the next each catch their own JSONException, so a broken
                // priceTable still lets priceTable_without_code load. Tile types parsed before a
                // failure stay in the table.
                try {
                    JSONObject priceInfo = response.getJSONObject("priceTable");
                    Iterator<String> tileTypes = priceInfo.keys();
                    while (tileTypes.hasNext()) {
                        String type = tileTypes.next();
                        JSONObject tilePriceInfo = priceInfo.getJSONObject(type);
                        Iterator<String> productTypes = tilePriceInfo.keys();
                        // Filled and sorted before it goes into priceTable, so the table only ever
                        // receives complete, ordered maps for a tile type.
                        LinkedHashMap<String, MaterialPriceEntity> productInfoMap = new LinkedHashMap<String, MaterialPriceEntity>();
                        while (productTypes.hasNext()) {
                            String key = productTypes.next();
                            MaterialPriceEntity orderInfo = MaterialPriceEntity.convertFromJson(tilePriceInfo.getJSONObject(key));
                            productInfoMap.put(key, orderInfo);
                            // preload images
                            if (!TextUtils.isEmpty(orderInfo.getAddtileUrl())) {
                                // Add-tile placeholders go through preloadImage; promo burst,
                                // right-snipe and background-effect art go to the banner loader.
                                // Empty or null URLs are skipped.
                                preloadImage(orderInfo.getAddtileUrl());
                            }
                            if (!TextUtils.isEmpty(orderInfo.getAddtileZoomUrl())) {
                                preloadImage(orderInfo.getAddtileZoomUrl());
                            }
                            if (!TextUtils.isEmpty(orderInfo.getPromo_burst_url())) {
                                BannerLoader.getInstance().preloadBanner(orderInfo.getPromo_burst_url());
                            }
                            if (!TextUtils.isEmpty(orderInfo.getRight_snipe_new_url())) {
                                BannerLoader.getInstance().preloadBanner(orderInfo.getRight_snipe_new_url());
                            }
                            if (!TextUtils.isEmpty(orderInfo.getPromo_bg_effect_url())) {
                                BannerLoader.getInstance().preloadBanner(orderInfo.getPromo_bg_effect_url());
                            }
                        }
                        // Reorders in place by each entity's sort value, so key order, and thus
                        // getMaterialKeys, follows sort rather than JSON order.
                        sortMaterialPriceEntity(productInfoMap);
                        priceTable.put(type, productInfoMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Same parsing for the no-code prices. Only the add-tile images are preloaded
                    // here; promo art is preloaded from the coded table.
                    JSONObject priceInfoNocode = response.getJSONObject("priceTable_without_code");
                    Iterator<String> tileTypes = priceInfoNocode.keys();
                    while (tileTypes.hasNext()) {
                        String type = tileTypes.next();
                        JSONObject tilePriceInfo = priceInfoNocode.getJSONObject(type);
                        Iterator<String> productTypes = tilePriceInfo.keys();
                        LinkedHashMap<String, MaterialPriceEntity> productInfoMap = new LinkedHashMap<String, MaterialPriceEntity>();
                        int lowestSortNum = Integer.MAX_VALUE;
                        while (productTypes.hasNext()) {
                            String key = productTypes.next();
                            MaterialPriceEntity orderInfo = MaterialPriceEntity.convertFromJson(tilePriceInfo.getJSONObject(key));
                            productInfoMap.put(key, orderInfo);
                            if (lowestSortNum > orderInfo.sort) {
                                lowestSortNum = orderInfo.sort;
                            }
                            // preload images
                            if (!TextUtils.isEmpty(orderInfo.getAddtileUrl())) {
                                preloadImage(orderInfo.getAddtileUrl());
                            }
                            if (!TextUtils.isEmpty(orderInfo.getAddtileZoomUrl())) {
                                preloadImage(orderInfo.getAddtileZoomUrl());
                            }
                        }


                        sortMaterialPriceEntity(productInfoMap);

                        priceTableNoCode.put(type, productInfoMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(JSONObject error) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * True only when both tables hold at least one tile type; a load that filled just one of them
     * still reads as no table.
     */
    public boolean hasPriceTable() {
        return priceTableNoCode != null && priceTableNoCode.size() > 0 && priceTable != null && priceTable.size() > 0;
    }

    /**
     * Keys of the current tile type's map in sort order, as a new list the caller may change. An
     * empty table gives an empty list; otherwise the current tile type must be present in the
     * loaded table.
     */
    public List<String> getMaterialKeys() {
        if (priceTable != null && priceTable.size() > 0) {
            LinkedHashMap<String, MaterialPriceEntity> productInfoMap = priceTable.get(getCurrentTileType());
            return new ArrayList<String>(productInfoMap.keySet());
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * In the multi-tile workflow the current project's tile type wins, falling back to pt_8x8 when
     * it is null or empty; outside it the result is always pt_8x8.
     */
    public String getCurrentTileType() {
        String type;
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            type = TileProjectManager.getInstance().getCurrentProject().getTileType();
            if (TextUtils.isEmpty(type)) {
                type = defaultTileType;
            }
        } else {
            type = defaultTileType;
        }
        return type;
    }

    /**
     * Returns the material description in the multi-tile workflow and the caption otherwise, both
     * from the coded table for the current tile type.
     */
    public String getCaption2(String materialKey) {
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            return priceTable.get(getCurrentTileType()).get(materialKey).meterial_desc;
        } else {
            return priceTable.get(getCurrentTileType()).get(materialKey).caption;
        }
    }

    /**
     * Maps the entity's type string onto the CartTier constant of the same name. Enum.valueOf
     * throws when no constant has that exact name or when the type is null.
     */
    public Cart.CartTier getProductType(String materialKey) {
        return Cart.CartTier.valueOf(priceTable.get(getCurrentTileType()).get(materialKey).type);
    }

    public String getPromoBgColor(String materialKey) {
        return priceTable.get(getCurrentTileType()).get(materialKey).promo_bg_color;
    }

    public String getPromoBurstUrl(String materialKey) {
        return priceTable.get(getCurrentTileType()).get(materialKey).promo_burst_url;
    }

    public String getRightSnipeUrl(String materialKey) {
        return priceTable.get(getCurrentTileType()).get(materialKey).right_snip_new_url;
    }

    public String getPromoBgEffectUrl(String materialKey) {
        return priceTable.get(getCurrentTileType()).get(materialKey).promo_bg_effect_url;
    }

    /**
     * Original price of the first tier, in list order, whose price is above 0; 0 when there is
     * none. Example: tiers priced 0, 1.5 (origin 2.0) and 1.2 give 2.0.
     */
    public float getOriginPrice(String materialKey) {
        List<MaterialPriceEntity.PrintPriceEntry> items = priceTable.get(getCurrentTileType()).get(materialKey).items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).price > 0) {
                return items.get(i).origin_price;
            }
        }
        return 0;
    }

    /**
     * Per-unit no-code price of the tier whose inclusive range contains 10; the quantity is fixed
     * at 10 here, not taken from the order. Example: tiers 1-9 at 1.0 and 10-49 at 0.8 give 0.8.
     * Returns 0 with no table, an unknown key or no tier covering 10.
     */
    public float getUnitPriceNoCode(String materialKey) {
        if (hasPriceTable()) {
            MaterialPriceEntity info = priceTableNoCode.get(getCurrentTileType()).get(materialKey);
            if (info == null) {
                return 0;
            }
            int selectedQuantity = 10;
            for (int i = 0; i < info.items.size(); i++) {
                if (selectedQuantity >= info.items.get(i).lowNum && selectedQuantity <= info.items.get(i).highNum) {
                    return info.items.get(i).price;
                }
            }
        }
        return 0;
    }

    /**
     * Same tier lookup at quantity 10 as getUnitPriceNoCode, but on the coded table.
     */
    public float getUnitPrice(String materialKey) {
        if (hasPriceTable()) {
            MaterialPriceEntity info = priceTable.get(getCurrentTileType()).get(materialKey);
            if (info == null) {
                return 0;
            }
            int selectedQuantity = 10;
            for (int i = 0; i < info.items.size(); i++) {
                if (selectedQuantity >= info.items.get(i).lowNum && selectedQuantity <= info.items.get(i).highNum) {
                    return info.items.get(i).price;
                }
            }
        }
        return 0;
    }

    /**
     * Title of the tier covering quantity 10 in the coded table. Gives an empty string when there
     * is no table, no entity or no tier covering 10, and null when the matching tier has no title.
     */
    public String getPriceTitle(String materialKey) {
        if (hasPriceTable()) {
            MaterialPriceEntity info = priceTable.get(getCurrentTileType()).get(materialKey);
            if (info == null) {
                return "";
            }
            List<MaterialPriceEntity.PrintPriceEntry> entries = info.getItems();
            int quantity = 10;
            for (int i = 0; i < entries.size(); i++) {
                if (quantity >= entries.get(i).getLowNum() && quantity <= entries.get(i).getHighNum()) {
                    return entries.get(i).getPrice_title();
                }
            }
        }
        return "";
    }

    /**
     * Returns the map held in the table itself, not a copy, so changes by the caller alter the
     * shared prices. Null before a load or for an unknown tile type.
     */
    public LinkedHashMap<String, MaterialPriceEntity> getPriceMap(String tileType) {
        if (hasPriceTable()) {
            return priceTable.get(tileType);
        }
        return null;
    }

    /**
     * Takes the tile type explicitly and checks that it is present, returning null rather than
     * failing when it is not.
     */
    public MaterialPriceEntity getEntity(String tileType, String materialKey) {
        if (hasPriceTable() && priceTable.get(tileType) != null) {
            return priceTable.get(tileType).get(materialKey);
        }
        return null;
    }

    /**
     * Charge is the unit price at quantity 10 times the units above the free count. Example: free
     * count 3, quantity 5 and unit 0.8 give 0.8 * 2 = 1.6, while quantity 2 gives 0.
     */
    public float getChargeForQuantityNoCode(String materialKey, int quantity) {
        if (quantity >= getFreeNumNoCode(materialKey)) {
            float unitPrice = getUnitPriceNoCode(materialKey);
            return unitPrice * (quantity - getFreeNumNoCode(materialKey));
        }

        return 0;
    }

    /**
     * Coded-table twin of getChargeForQuantityNoCode, built on getFreeNum2 and getUnitPrice.
     */
    public float getChargeForQuantity(String materialKey, int quantity) {
        if (quantity >= getFreeNum2(materialKey)) {
            float unitPrice = getUnitPrice(materialKey);
            return unitPrice * (quantity - getFreeNum2(materialKey));
        }

        return 0;
    }

    public float getDefaultUnitPriceNoCode() {
        return getUnitPriceNoCode(defaultMaterialKey);
    }

    public int getDefaultFreeNum() {
        return getFreeNum2(defaultMaterialKey);
    }

    /**
     * Free units for the material from the no-code table. Signed in, it is the smaller of the
     * account's free count and the material's freeNum (account 2, material 3 gives 2); signed out,
     * it is the material's freeNum. Any exception during the lookup, such as a missing tile type,
     * yields 0.
     */
    private int getFreeNumNoCode(String materialKey) {
        if (hasPriceTable()) {
            try {
                MaterialPriceEntity info = priceTableNoCode.get(getCurrentTileType()).get(materialKey);
                if (info == null) {
                    return 0;
                }

                if (Account.hasLogin()) {
                    return Math.min(Account.getFreeCount(), info.freeNum);
                } else {
                    return info.freeNum;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Placeholder art URL for the default material: the zoomed-in one when isZoomIn is true.
     */
    public String getAddTileUrl(boolean isZoomIn) {
        return getAddTilePlaceholder(defaultMaterialKey, isZoomIn);
    }

    /**
     * Same free-count rule as getFreeNumNoCode, applied to the coded table and without the catch,
     * so a lookup failure propagates to the caller.
     */
    private int getFreeNum2(String materialKey) {
        if (hasPriceTable()) {
            MaterialPriceEntity info = priceTable.get(getCurrentTileType()).get(materialKey);
            if (info == null) {
                return 0;
            }

            if (Account.hasLogin()) {
                return Math.min(Account.getFreeCount(), info.freeNum);
            } else {
                return info.freeNum;
            }
        }
        return 0;
    }

    /**
     * Null before a load or for an unknown material key.
     */
    private String getAddTilePlaceholder(String materialKey, boolean isZoomIn) {
        if (hasPriceTable()) {
            MaterialPriceEntity info = priceTable.get(getCurrentTileType()).get(materialKey);
            if (info == null) {
                return null;
            }
            return isZoomIn ? info.getAddtileZoomUrl() : info.getAddtileUrl();
        }
        return null;
    }

    public float getDefaultChargeNoCode(int quantity) {
        return getChargeForQuantityNoCode(defaultMaterialKey, quantity);
    }

    public float getDefaultCharge(int quantity) {
        return getChargeForQuantity(defaultMaterialKey, quantity);
    }

    /**
     * Sorts the map's entries ascending by sort and writes them back into the same map, so callers
     * keep their reference. Collections.sort is stable, so equal sort values keep their earlier
     * order: a=3, b=1, c=3 becomes b, a, c.
     */
    public static void sortMaterialPriceEntity(LinkedHashMap<String, MaterialPriceEntity> infoMap) {
        // Transfer as List and sort it
        List<Map.Entry<String, MaterialPriceEntity>> entries = new ArrayList<Map.Entry<String, MaterialPriceEntity>>();
        for (Map.Entry<String, MaterialPriceEntity> entry: infoMap.entrySet()) {
            entries.add(entry);
        }


        Collections.sort(entries, new Comparator<Map.Entry<String, MaterialPriceEntity>>() {

            @Override
            public int compare(Map.Entry<String, MaterialPriceEntity> o1, Map.Entry<String, MaterialPriceEntity> o2) {
                int sort1 = o1.getValue().sort;
                int sort2 = o2.getValue().sort;
                return sort1 < sort2 ? -1 : (sort1 == sort2 ? 0 : 1);
            }
        });

        LinkedHashMap<String, MaterialPriceEntity> sortedMap = new LinkedHashMap<String, MaterialPriceEntity>();
        for (Map.Entry<String, MaterialPriceEntity> entry: entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        // Clearing and refilling keeps the map object itself, and its insertion order becomes the
        // sorted order.
        infoMap.clear();
        infoMap.putAll(sortedMap);
    }


    /**
     * Loads the image only to fill the image loader's caches under imageOptions. No view is given
     * and the listener ignores every outcome, so a failed load has no effect here.
     */
    private void preloadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance().displayImageWithOptions(url, imageOptions, new ImageLoadingListener2() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        });
    }
}
