/*
 * Keeps the current print order: a Vector of CartItem photos with per-size and per-product counts,
 * plus promo codes, shipping choice, gift text, upsell choices and the list of placed orders. Most
 * setters copy their value into AppPreferences, SecurePreferences or an ObjectFileStore file, and
 * the constructor's call to restoreCart reads them back. Each item is also cached as a .psl JSON
 * file in a folder named after the cart GUID. CartRegistry creates one Cart per CartType on first
 * use, and getInstance returns the one for the current type. At checkout exportJsonToFile writes
 * the cart to a gzipped JSON temp file and returns its path, while splitOrder, copyOrder and
 * reorderFromJson move the items to a fresh GUID.
 */
package com.alnoro.jallator;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.jallator.shippingaddress.data.CartAddressStore;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.faces.PhotoFaceSaver;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.SelectedPhoto;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTCaption;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.ObjectFileStore;
import com.alnoro.jallator.utilities.networking.PromoOverlayLogger;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.payment.sub.ProductCheckoutManager;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry;
import com.alnoro.jallator.workflow.pages.upsell.flow.UpsellFlow;
import com.alnoro.jallator.view.FPTViewCache;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.OrderInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only part of the state crosses a Parcel: the GUID, items, promo codes, stored totals, four
 * flags, address, reorder and template ids, tier and the one-tile overlay flag. Everything else,
 * including the order list, the upselling maps, gift text and the app reference, is set back to
 * its constructor default on the receiving side. Mutations of the item list lock on the items
 * Vector itself, and readers get a snapshot from getItems.
 */
public class Cart implements android.os.Parcelable {

    /**
     * JSON key under which exportJsonToFile writes the deep link utm string, and only when that
     * string is non-empty.
     */
    public static String utmKey = "utm";
    /**
     * Key used both when exporting upsellingFinalResults and when reorderFromJson reads them back,
     * so the two sides must keep the same text.
     */
    public static String upsellingFinalResultKey = "upselling_final_result";
    /**
     * selectableKey, selectedKey, disabledKey and modifiedKey name the four flags stored in each
     * per-product map of upsellingFinalResults. saveUpsellingFinalResult writes them,
     * saveUpsellingResult rewrites modified and selected, and reorderFromJson reads three of them
     * back.
     */
    public static String selectableKey = "selectable";
    public static String selectedKey = "selected";
    public static String disabledKey = "disabled";
    public static String modifiedKey = "modified";

    /**
     * Lazily built list of every size key the cart accepts when reading items from JSON.
     * getSupportedSizes fills it only while it is null, so sizes or templates added after the
     * first call are not picked up.
     */
    public static List<String> supportedSizes;

    /**
     * Builds the list on first call from three places: every size name in SizeCatalog, the tile
     * type Price currently uses, and the size key of each multi-layout template from
     * DeveloperPreferences. The extra keys are appended to the list object that getAllSizeNames
     * returned. parseItemFromJson reads only the size entries whose key is in this list and skips
     * the others without notice.
     */
    public static List<String> getSupportedSizes() {
        if (supportedSizes == null) {
            supportedSizes = SizeCatalog.sharedController().getAllSizeNames();
            supportedSizes.add(Price.getInstance().getCurrentTileType());
            
            ArrayList<LayoutTemplate> layoutTemplates = DeveloperPreferences.getMultiLayoutTemplates();
            if (layoutTemplates != null && (!layoutTemplates.isEmpty())) {
                for (LayoutTemplate lt : layoutTemplates) {
                    supportedSizes.add(lt.getSizeKey());
                }
            }
        }
        return supportedSizes;
    }

    public static String cartItemsPath = "/CartItems/";

    /**
     * CartTier crosses a Parcel as its ordinal, with -1 for null, so reordering or inserting
     * constants changes which tier an already written parcel decodes to.
     */
    public enum CartTier {
        PREMIUM,
        GLASS,
        METAL
    }

    /**
     * Default shipping method: both constructors and loadShippingMethod fall back to it, and
     * splitOrder sets it again for US carts after the split.
     */
    public static String standardShipping = "stdship";
    public static String expressShipping = "expship";

    /**
     * AppPreferences key for the string set of selected upsell ids, written by saveUpsellingIds
     * and read by loadUpsellingIds.
     */
    public static String photoBoxCheckStateKey = "photoBoxCheckState";

    /**
     * Key of the per-size count that parseItemHelper reads; exportJsonToFile writes the same
     * literal "count", so changing one side alone breaks the round trip.
     */
    public static String countKey = "count";
    public static String countAltKey = "count";
    public static String mcountKey = "mcount";

    /*
        Finish property
     */
    public static String matteFinish = "MATTE";
    public static String glossyFinish = "GLOSSY";

    public static String squarePhotoHasPromptKey = "square_photo_has_prompt";
    public static String squareNeedUpgradeKey = "squre_need_upgrade";

    /**
     * storedTotal and storedDiscount travel through the parcel as two doubles written right after
     * promoCode; their read order in the parcel constructor must match.
     */
    private double storedTotal = 0;

    private double storedDiscount = 0;



    /**
     * Item list of this cart. Writers synchronize on this Vector, and getItems returns an
     * unmodifiable copy so callers can loop over it while items are removed from the cart.
     */
    private Vector<CartItem> items;

    /**
     * The three upselling containers are kept in memory and also saved in the ObjectFileStore as
     * "cart_upselling_data", "cart_upselling_result" and "cart_upselling_final_result";
     * loadUpsellingData restores all three.
     */
    private HashSet<String> upsellingIds;
    private HashMap<String,Boolean> upsellingResults;
    private HashMap<String, HashMap<String,Boolean>> upsellingFinalResults;

    /**
     * Upper-case random UUID made by createNewCart and stored under the key cartType + "CartGUID",
     * for example "NormalPrintCartGUID". It also names the folder in which getCartCachePath places
     * item files, so changing it moves where the item caches are looked for.
     */
    private String cartGuid;
    /**
     * The four promo code fields each have their own preferences key. getAnyPromoCode picks the
     * first non-empty one in the order user code, deep link, notification, overlay, while
     * exportJsonToFile lets the user code win and then prefers overlay, then notification, then
     * deep link.
     */
    private String promoOverlayCode;
    private String deepLinkPromoCode;
    private String notificationPromoCode;
    private String promoCode;
    /**
     * Id of the order being reordered. getOrderId and setOrderId read and write it, and it is
     * exported as reorder_id only when isReorder is also true.
     */
    private String reorderId;
    private ShippingAddress shippingAddress;
    private String shippingMethod;

    /**
     * Static, so it is shared by all three carts. createNewCart resets it to false.
     */
    public static boolean isMatteFinishUpgraded;
    private boolean isEnabled;
    private boolean isLocked = false;
    /**
     * priceTotal and lastPrice use -1 as "no price yet"; resetPrices restores that, and
     * exportJsonToFile omits priceTotal while it is -1.
     */
    private double priceTotal;
    private double lastPrice = -1;

    protected String giftMessage;
    protected String giftRecipient;
    protected String giftFrom;

    /**
     * Placed orders in display order, saved as a whole to the "order_list" file each time addOrder
     * runs.
     */
    private LinkedList<OrderEntry> orderList;// for storing the orderID
    /**
     * Exported under the key force_fp_photo_fill, not under a name of its own. It is cleared on
     * restore and by createNewCart.
     */
    private boolean isPending;
    /**
     * Items staged by addPendingAdd and addPendingRemove. They do not touch the items list until
     * applyPendingChanges runs, and discardPendingChanges drops them.
     */
    private Vector<CartItem> pendingAdds;
    private Vector<CartItem> pendingRemoves;

    /**
     * removeUpsellGiftBoxCount changes this item's product counts only while it is non-null.
     */
    private CartItem upsellItem;
    private String clientVersion;
    /**
     * Cart format version written into every export as cartVersion, next to the app's
     * clientVersion.
     */
    public static String cartVersion = "1.3";
    /**
     * Maps labels "R0", "R1", ... to the GUIDs of carts that were split or copied off this one.
     * The whole object is saved as a string under refCartIdsKey after each addition and is
     * exported only when it has entries.
     */
    private JSONObject refCartIds;
    public static String refCartIdsKey = "refCartIDs";

    /**
     * Set once splitOrder succeeds so repeated calls return true without splitting again.
     * resetSplitFlag clears it.
     */
    private boolean splitFlag;
    /**
     * JSON key for an item's cartIdx label, exported only when the label is longer than one
     * character.
     */
    public static String cartIdxKey = "cartIdx";

    private String templateId;
    public static String forceFpPhotoFillKey = "force_fp_photo_fill";

    public static String fpFaceDetectionKey = "fp_facedetection_on";
    public static String copyOrderStoredKey = "CopyOrder_stored";

    /**
     * Static copy of the account's remember switch taken when the class loads. resetCart and
     * resetCartState refresh it.
     */
    public static boolean rememberSwitchValue = Account.getRememberSwitchValue();

    /**
     * Each constant gets its own Cart in CartRegistry. Its name is also the prefix of that cart's
     * GUID preference key, so renaming a constant loses the stored GUID and a new cart is created
     * on next start.
     */
    public enum CartType
    {
        NormalPrint,
        PCUFromDeekLink,
        MyDealFromDrawer
    }

    private CartType cartType = CartType.NormalPrint;
    private boolean isReorder = false;
    private boolean isImported = false;
    private PurpleRainApp app;

    private boolean selectPhotoOverlayShown = false;
    private int selectPhotoInitialCount = 0;
    private CartTier cartTier = CartTier.PREMIUM;

    private boolean oneTileOverlayShown = false;
    private boolean add78OverlayShown = false;

    /**
     * Checkout screen reached, saved by its label under "MarketCollect_ScreenIndex" and restored
     * by loadScreenIndex. INDEX_INVALID means none is recorded.
     */
    AnalyticsTracker.CheckoutStep marketCollectIndex;

    /**
     * Attribution objects collected by addAppsFlyerData and exported under the key branch_data
     * when non-empty.
     */
    JSONArray appsFlyerData = new JSONArray();

    /*
        sample OrderList:

        [obj]
        ├── OrderEntry 1
        ├── OrderEntry 2
        └── OrderEntry ...
     */

    public static class OrderEntry implements Serializable {

        /**
         * Only one of the three models is used, picked by the flags. addOrder checks holidayFlag
         * first, then inkStampFlag, and otherwise matches on shoppingCartItem.
         */
        private CartOrderInfo shoppingCartItem;
        private MDHolidayCardSummary holidaySummary;
        private OrderInfo inkStampModel;
        private boolean inkStampFlag;
        private String orderId = null;
        private String orderKey = null;
        private boolean holidayFlag = false;


        public void setOrderKey(String key) {
            orderKey = key;
        }

        // The order key is the pay method the order was placed with ("cc").
        public String getPaymethod() {
            return orderKey;
        }

        // The order id holds the whole checkout response text.
        public String getResult() {
            return orderId;
        }

        public CartOrderInfo getOrderinfo() {
            return shoppingCartItem;
        }

        /**
         * Returns the same field as getResult.
         */
        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public CartOrderInfo getShoppingCartItem() {
            return shoppingCartItem;
        }

        public void setShoppingCartItem(CartOrderInfo shoppingCartItem) {
            this.shoppingCartItem = shoppingCartItem;
        }

        /**
         * When true, addOrder matches entries by holiday summary orderID, and popFlaggedOrder
         * removes the first entry that has it.
         */
        public boolean isHolidayCard() {
            return this.holidayFlag;
        }

        public void setHolidayFlag(boolean flag) {
            this.holidayFlag = flag;
        }

        public MDHolidayCardSummary getHolidaySummary() {
            return this.holidaySummary;
        }

        public void setHolidaySummary(MDHolidayCardSummary summary) {
            this.holidaySummary = summary;
        }

        /**
         * Checked by addOrder only when the holiday flag is false.
         */
        public boolean isInkStamp() {
            return this.inkStampFlag;
        }

        public void setInkStampFlag(boolean flag) {
            inkStampFlag = flag;
        }

        public void setInkStampModel(OrderInfo model) {
            this.inkStampModel = model;
        }

        public OrderInfo getInkStampModel() {
            return inkStampModel;
        }
    }

    /**
     * Same as exporting a NORMAL_CART, the print-size form of the cart.
     */
    public String exportJsonToFile()
    {
        return exportJsonToFile(CheckoutFactory.CartType.NORMAL_CART);
    }

    /**
     * Builds the checkout payload as an org.json.simple map, gzips it as UTF-8 into a temp file
     * and returns the file's absolute path. On any failure it returns an empty string after
     * sending a tracking event. With NORMAL_CART each item lists its print sizes. With any other
     * type each item lists the counts of the matching upsell products, and items without such
     * counts are left out.
     */
    public String exportJsonToFile(CheckoutFactory.CartType type) {

        try {
            org.json.simple.JSONObject json = new org.json.simple.JSONObject();

            try {

                // Common header info
                json.put("clientVersion", clientVersion);

                json.put("cartVersion", cartVersion);

                json.put("os", StatusBarUtils.getOSInfo());

                json.put("fpSpaceColor", DeveloperPreferences.getSpaceColor());

                // The reorder pair is written only when the cart is a reorder and also has an id.
                if (isReorder && !TextUtils.isEmpty(reorderId)) {
                    json.put("is_reorder", isReorder);
                    json.put("reorder_id", reorderId);
                }

                // One counter per Source constant, indexed by the constant's ordinal minus
                // Source.Local's ordinal, so Local lands in slot 0.
                int[] itemCounts = new int[Source.values().length];

                json.put("locale", RegionHelper.localIdentifier());

                UpsellManager.UpsellSource source = UpsellManager.getInstance().getUpsellSource();

                // Promo codes go out with the normal cart, or with an upsell checkout whose source
                // is the drawer or a deep link.
                if (type == CheckoutFactory.CartType.NORMAL_CART || UpsellManager.UpsellSource.isFromDrawer(source) || UpsellManager.UpsellSource.isFromDeeplink(source)) {
                    // The four checks overwrite each other. With promoCode empty, deep link "A"
                    // and overlay "B", the export ends with promoCode "B" and promoType "overlay".
                    // A non-empty user promoCode replaces whatever came before with type "user".
                    if (TextUtils.isEmpty(promoCode) && (!TextUtils.isEmpty(deepLinkPromoCode))) {
                        json.put("promoCode", deepLinkPromoCode);
                        json.put("promoType", "deeplink");
                    }
                    if (TextUtils.isEmpty(promoCode) && (!TextUtils.isEmpty(notificationPromoCode))) {
                        json.put("promoCode", notificationPromoCode);
                        json.put("promoType", "notification_promocode");
                    }
                    if (TextUtils.isEmpty(promoCode) && (!TextUtils.isEmpty(promoOverlayCode))) {
                        json.put("promoCode", promoOverlayCode);
                        json.put("promoType", "overlay");
                    }
                    if (!TextUtils.isEmpty(promoCode)) {
                        json.put("promoCode", promoCode);
                        json.put("promoType", "user");
                    }
                    // Errors from the overlay logger are ignored so the rest of the payload is
                    // still built.
                    try {
                        JSONObject dataLog = PromoOverlayLogger.getInstance().getLogData();
                        if (dataLog != null) {
                            json.put("promoOverlayLoggingInfo",dataLog);
                        }
                    } catch (Exception e)
                    {}

                }

                try {
                    // Campaign info is stored under a key named by the campaign type. It is
                    // skipped when either the info or the name is null, and an exception here is
                    // printed and skipped.
                    JSONObject campaignInfo = CampaignSourceStore.getInstance().getSourceInfo();

                    if (campaignInfo != null) {
                        String campaignTypeName = CampaignSourceStore.getInstance().getCampaignTypeName();
                        if (campaignTypeName != null) {
                            json.put(campaignTypeName, campaignInfo);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                json.put("shippingMethod", shippingMethod);
                json.put("ShippingAddress", shippingAddress.jsonExport());
                // The pending flag is written under the force_fp_photo_fill key.
                json.put(Cart.forceFpPhotoFillKey, isPending);
                json.put("cartID", this.getCartGuid());

                if (marketCollectIndex != AnalyticsTracker.CheckoutStep.INDEX_INVALID) {
                    JSONObject sreenIndex = new JSONObject();
                    sreenIndex.put("screen_index", marketCollectIndex.ordinal());
                    sreenIndex.put("screen_name", marketCollectIndex.getLabel());
                }

                if (refCartIds != null && refCartIds.length() > 0) {
                    json.put("refCartIDs", refCartIds);
                }
                // Add items array

                org.json.simple.JSONArray jsonItems = new org.json.simple.JSONArray();

                // The array is put into json while still empty. It is the same object that is
                // filled below, so every item added later is part of the output.
                json.put("items", jsonItems);

                List<CartItem> cartItems = this.getItems();

                // For each item

                for (CartItem cartItem : cartItems) {

                    // For a normal cart, items whose counts over all non-empty size keys add up to
                    // zero are left out, for example an item whose only size has count 0.
                    if (type == CheckoutFactory.CartType.NORMAL_CART) {
                        int count = 0;
                        List<String> keys = cartItem.getSizeKeys();
                        for (String key : keys) {
                            if (key == null || key.isEmpty())
                                continue;
                            count += cartItem.getSizeCount(key);
                        }
                        if (count == 0) {

                            continue;
                        }
                    }

                    org.json.simple.JSONObject sizes = new org.json.simple.JSONObject();

                    if (type != CheckoutFactory.CartType.NORMAL_CART) {
                        List<String> items;
                        // The upsell product type matching this checkout type limits which product
                        // keys are read. When there is none, the keys for every upsell product
                        // UpsellManager offers are collected.
                        if (UpsellProductRegistry.productConvertToType(type) != null) {
                            items = cartItem.getProductKeysByType(UpsellProductRegistry.productConvertToType(type));
                        } else {
                            items = new ArrayList<>();
                            for (UpsellProductRegistry.UpsellItem upsellItem : UpsellManager.getInstance().getUpsellProducts()) {
                                List<String> keys = cartItem.getProductKeysByType(upsellItem.getType());
                                items.addAll(keys);
                            }
                        }

                        int upsellCount = 0;

                        for (String size : items) {

                            // Only keys with a positive count produce an entry, and the total
                            // decides below whether the item is exported at all.
                            int nCount = cartItem.getProductCount(size);

                            upsellCount += nCount;

                            if (nCount > 0) {
                                org.json.simple.JSONObject sizeJson = new org.json.simple.JSONObject();
                                sizeJson.put("count", nCount);
                                // Finish is added only when non-empty. Product entries take their
                                // edit meta from getEditMeta, while print sizes below use
                                // getExifMeta.
                                String project = cartItem.getSizeProject(size);
                                if (!TextUtils.isEmpty(project)) {
                                    sizeJson.put("finish", project);
                                }

                                PhotoEditHelper.ImageMeta imageMeta;

                                imageMeta = cartItem.getEditMeta(size);

                                addImageMetaInfo(sizeJson, imageMeta);

                                addCustomTextInfo(sizeJson, cartItem);

                                sizes.put(size, sizeJson);
                            }
                        }
                        // An item with no counted upsell products adds nothing to an upsell
                        // checkout.
                        if (upsellCount == 0) {
                            continue;
                        }
                    } else {
                        // In the multi-tile workflow only the size key equal to the current tile
                        // project's template id is exported for each item, and items without a
                        // positive count for it are skipped.
                        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                            org.json.simple.JSONObject sizeJson = new org.json.simple.JSONObject();
                            String sizeKey = TileProjectManager.getInstance().getCurrentProject().getTemplateId();

                            int nCount = cartItem.getSizeCount(sizeKey);
                            if (nCount <= 0) {
                                continue;
                            }
                            sizeJson.put("count", nCount);

                            String project;
                            // Easel sizes carry no finish entry.
                            if (!SizeCatalog.sharedController().isEaselType(sizeKey)) {
                                project = cartItem.getSizeProject(sizeKey);
                                sizeJson.put("finish", project);
                            }

                            sizeJson.put("none_bleed_area", cartItem.noneBleedArea);

                            PhotoEditHelper.ImageMeta imageMeta = cartItem.getExifMeta(sizeKey);
                            addImageMetaInfo(sizeJson, imageMeta);

                            addCustomTextInfo(sizeJson, cartItem);

                            // Items added only for an upsell are marked with itemSource "PCU" on
                            // this size entry. The item-level itemSource written later is a
                            // separate field.
                            if (cartItem.justForUpsell) {
                                sizeJson.put("itemSource", "PCU");
                            }

                            // The multiplication sign in size keys is replaced with a plain letter
                            // x, so "4×6" is sent as "4x6".
                            sizes.put(sizeKey.replace('×', 'x'), sizeJson);

                        } else {
                            List<String> sizeKeys = cartItem.getSizeKeys();
                            for (String sizeKey : sizeKeys) {

                                org.json.simple.JSONObject sizeJson = new org.json.simple.JSONObject();
                                int nCount = cartItem.getSizeCount(sizeKey);

                                if (nCount <= 0) {
                                    continue;
                                }

                                sizeJson.put("count", nCount);

                                String project;
                                if (!SizeCatalog.sharedController().isEaselType(sizeKey)) {
                                    project = cartItem.getSizeProject(sizeKey);
                                    sizeJson.put("finish", project);
                                }

                                PhotoEditHelper.ImageMeta imageMeta = cartItem.getExifMeta(sizeKey);
                                addImageMetaInfo(sizeJson, imageMeta);

                                addCustomTextInfo(sizeJson, cartItem);

                                sizes.put(sizeKey.replace('×', 'x'), sizeJson);
                            }
                        }
                    }


                    // An item is added to the output only when at least one size or product entry
                    // was produced.
                    if (sizes.size() > 0) {
                        org.json.simple.JSONObject item = new org.json.simple.JSONObject();
                        jsonItems.add(item);
                        item.put("sizes", sizes);
                        item.put("itemID", cartItem.getItemId());
                        // The photo's url goes out as itemUploadTime; parseItemFromJson reads that
                        // key back into selectedPhoto.url and marks the photo selected.
                        item.put("itemUploadTime", cartItem.selectedPhoto.url);

                        if (!TextUtils.isEmpty(cartItem.selectedPhoto.imageId)) {
                            item.put("guid", cartItem.selectedPhoto.imageId);
                        }

                        if (!TextUtils.isEmpty(cartItem.selectedPhoto.fileName)) {
                            item.put("contributorName", cartItem.selectedPhoto.fileName);
                        }

                        // Formats the photo's creation time in the device's default locale and
                        // time zone as "yyyy-MM-dd HH:mm:ss". A timestamp of 0 prints the epoch in
                        // local time.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        String uploadTime = sdf.format(new Date(cartItem.photoCreateTime));
                        item.put("photoCreateTime", uploadTime);

                        // Negative orientation is left out. An orientation of 0 is changed to 1 on
                        // the CartItem itself before export.
                        if (cartItem.clientOrientation >= 0) {
                            if (cartItem.clientOrientation == 0)
                                cartItem.clientOrientation = 1;
                            item.put("client_ori", cartItem.clientOrientation);
                        }

                        if (cartItem.fileSize != null) {
                            item.put("file_size", cartItem.fileSize);
                        }

                        if (cartItem.md5 != null) {
                            item.put("md5", cartItem.md5);
                        }

                        // A cartIdx such as "R0" is exported, while an empty or single-character
                        // value is not.
                        if (cartItem.getCartIdx() != null && cartItem.getCartIdx().length() > 1) {
                            item.put(Cart.cartIdxKey, cartItem.getCartIdx());
                        }

                        // Counts the item toward its photo source and writes that source as a
                        // lower-case name, which parseItemFromJson matches back without regard to
                        // case.
                        Source photoSource = cartItem.getSelectedPhoto().source;
                        int ind = photoSource.ordinal() - Source.Local.ordinal();
                        itemCounts[ind] += 1;
                        String itemSource = photoSource.name().toLowerCase();
                        item.put("itemSource", itemSource);
                    }
                }

                // Skips the -1 "unset" total. Otherwise it rounds to two decimals with the US
                // locale so the separator is a dot, then stores the result as a float, for example
                // 19.999 becomes "20.00" and then 20.0. If parsing fails, the string itself is
                // stored.
                if (getPriceTotal() > -0.001f) {
                    String priceTotal = String.format(Locale.US, "%.2f", getPriceTotal());
                    try {
                        json.put("priceTotal", Float.parseFloat(priceTotal));
                    } catch (Exception e) {
                        json.put("priceTotal", priceTotal);
                    }
                }

                // Normal carts report the per-source item counts, keyed by lower-case source name
                // with Unknown left out, plus any upselling ids, results and final results.
                if (type == CheckoutFactory.CartType.NORMAL_CART) {
                    HashMap<String, Integer> result = new HashMap<String, Integer>();
                    for (Source photoSource : Source.values()) {
                        if (photoSource == Source.Unknown) {
                            continue;
                        }
                        int ind = photoSource.ordinal() - Source.Local.ordinal();
                        result.put(photoSource.name().toLowerCase(), itemCounts[ind]);
                    }

                    json.put("countForEachSources", new JSONObject(result));

                    if (upsellingIds != null && upsellingIds.size() > 0) {
                        json.put("upsellings", new ArrayList<>(upsellingIds));
                    }

                    if (upsellingResults != null && upsellingResults.size() > 0) {
                        json.put("upselling_results", upsellingResults);
                    }

                    if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
                        json.put(upsellingFinalResultKey, upsellingFinalResults);
                    }

                } else {

                    // Upsell checkouts list the label of each upsell product type on offer as
                    // pcu_order.
                    ArrayList<UpsellProductRegistry.UpsellItem> upsellItems = UpsellManager.getInstance().getUpsellProducts();
                    org.json.simple.JSONArray itemTypes = new org.json.simple.JSONArray();

                    for (UpsellProductRegistry.UpsellItem item : upsellItems) {

                        itemTypes.add(item.getType().getLabel());
                    }

                    json.put("pcu_order", itemTypes);
                }

                json.put("address_validation_result", CartAddressStore.getSmartStreetAddressLog());
                json.put("upsellType", ExperimentConfig.getInstance().buildParams());

                // isTileSetPhotoReplaced is added only when the current upsell product is a tile
                // set.
                if (UpsellManager.getInstance().getUpsellProduct() != null && UpsellManager.getInstance().getUpsellProduct().getType() == UpsellProductRegistry.UpsellProductType.TILESET) {
                    boolean replace = isTileSetPhotoReplaced(UpsellManager.getInstance().getUpsellProduct().getType());
                    json.put("isTileSetPhotoReplaced", replace);
                }

                org.json.simple.JSONObject abType = new org.json.simple.JSONObject();

                abType.put("RushService", ExperimentConfig.getInstance().getDefaultVariant("RushService"));

                abType.put("DuplicatePrintsSCU", ExperimentConfig.getInstance().getDefaultVariant("DuplicatePrintsSCU"));

                json.put("abTestType", abType);

                // The current tile project's template id wins, and the stored templateId is used
                // only when there is no project or the project has no id.
                if (TileProjectManager.getInstance().getCurrentProject() != null && TileProjectManager.getInstance().getCurrentProject().getTemplateId() != null) {
                    json.put("template_id", TileProjectManager.getInstance().getCurrentProject().getTemplateId());
                } else {
                    if (!TextUtils.isEmpty(templateId)) {
                        json.put("template_id", templateId);
                    }
                }
                json.put("ab_badge", FPABTest.getVariationValue("most_popular_badge"));
                json.put("ab_select", "B");
                json.put("ab_select2", FPABTest.getVariationValue("select_photo_layout2"));

                json.put("ab_free_shipping", FPABTest.getVariationValue("free_shipping_badge"));

                // The tracked select-photo count is sent as a string, "0" when never stored.
                json.put("select_photo_count", String.valueOf(AppPreferences.instance().getInt("tracking_select_photo_count", 0)));// for tracking user select photo count.

                JSONObject ab = DeveloperPreferences.getAbTestJsonObject();

                if (ab != null) {
                    json.put("campaign_result_from_get_preferences", ab);
                }

                JSONObject abFrm = FPABTest.getAbTestJsonObject();
                if (abFrm != null) {
                    json.put("campaign_result_from_register", abFrm);
                }

                if (FPABTest.getABTestJsonObjectFromRunExperiment() != null) {
                    String expValue = FPABTest.getVariationValue("bound_price_banner");
                    json.put("bound_price_banner", expValue);
                }

                json.put("gift_message", giftMessage);

                String utm = DeepLinkManager.sharedController().getUtm();
                if (!TextUtils.isEmpty(utm)) {
                    json.put(utmKey, utm);
                }

                String initiateUtm = DeepLinkManager.sharedController().getInitiateUtm();
                if (!TextUtils.isEmpty(initiateUtm)) {
                    json.put("initiate_utm", initiateUtm);
                }

                json.put("is_view_select_photo_overlay", isSelectPhotoOverlayShown());

                // aos_before carries the select-photo initial count kept by
                // setSelectPhotoInitialCount.
                json.put("aos_before", getSelectPhotoInitialCount());

                if (appsFlyerData != null && appsFlyerData.length() > 0) {
                    json.put("branch_data", appsFlyerData);
                }

                try {
                    if (TileProjectManager.getInstance().getCurrentProject() != null) {
                        json.put("tiles_project", TileProjectManager.getInstance().getCurrentProject().toJson());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // UpsellFlow gets the finished map last and adds its own payload to it.
                UpsellFlow.getInstance().addUpsellPayload(json);

            } catch (Exception e) {
                e.printStackTrace();
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart Json failed", ServerUrls.getInstallID() + e.getMessage(), 1L);
                return "";
            }

            Writer writter = null;

            File outFile = null;

            // The temp file goes into the app's cache path when one is known, else into the system
            // default temp directory, with a "purplerainSubmit" prefix and a ".gz" suffix.
            String cahcePath = PurpleRainApp.getLastInstance().getCachePath();
            if (cahcePath != null) {
                outFile = File.createTempFile("purplerainSubmit", ".gz", new File(cahcePath));
            } else {
                outFile = File.createTempFile("purplerainSubmit", ".gz");
            }

            try {
                // Closing the writer in finally also finishes the GZIP stream, which writes its
                // trailer; without that close the file is not a complete gzip archive.
                writter = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(outFile)), "UTF-8");

                json.writeJSONString(writter);
                writter.flush();

            } catch (Exception e) {
                // A write failure is reported and the method returns an empty string.
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart File Created Failed", "" + ServerUrls.getInstallID() + e.getMessage(), 1L);
                return "";
            } finally {
                if (writter != null) {
                    writter.close();
                }
            }

            // The temp file is not deleted here; the caller receives its path and owns it.
            return outFile.getAbsolutePath();
        } catch (Exception e) {

            e.printStackTrace();

            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "toJSONFilePath", "Cart Json failed", ServerUrls.getInstallID() + e.getMessage(), 1L);

            return "";

        }

    }

    /**
     * Adds text captions and shape mask data only when the custom text workflow is shown. It finds
     * the tile project item whose id equals the cart item's id, copies each caption's JSON into
     * text_list, and adds shape color and name when set.
     */
    private void addCustomTextInfo(org.json.simple.JSONObject imgObject, CartItem cartItem) {

        if (!EditorActivity.isShowCustomTextWorkflow()) {
            return;
        }

        PTItem image = TileProjectManager.getInstance().getCurrentProject().getItemById(cartItem.itemId);

        if (image != null) {
            if (image.getCaptions() != null) {
                JSONArray jsonArray = new JSONArray();
                for (PTCaption caption : image.getCaptions()) {
                    jsonArray.put(caption.copyJson());
                }
                imgObject.put("text_list", jsonArray);
            }
            if (image.getShapeColor() != null) {
                imgObject.put("shape_mask_color", image.getShapeColor());
            }
            if (image.getShapeName() != null) {
                imgObject.put("shape_mask", image.getShapeName());
            }
        }
    }

    /**
     * Writes an image edit state under the keys parseItemHelper reads back. "grayed" is true only
     * when the filter equals filterGray, and any exception while writing is ignored.
     */
    private void addImageMetaInfo(org.json.simple.JSONObject imgObject, PhotoEditHelper.ImageMeta imageMeta) {
        if (imageMeta != null) {

            try {
                imgObject.put("relativeZoom", imageMeta.zoom);
                imgObject.put("rotate", imageMeta.rotate);
                imgObject.put("relativeOffsetX", imageMeta.offsetX);
                imgObject.put("relativeOffsetY", imageMeta.offsetY);
                imgObject.put("flipped", imageMeta.flipped);
                imgObject.put("flippedV", imageMeta.flippedV);
                if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray)
                    imgObject.put("grayed", true);
                else
                    imgObject.put("grayed", false);
                imgObject.put("bdr", imageMeta.frameWidth);

                ScreenLog.info("Editor info", imgObject.toJSONString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Looks at the photo id of the first item of the current cart and returns true as soon as any
     * item carrying a counted product of this type has a different photo id. With no such items it
     * returns false.
     */
    private boolean isTileSetPhotoReplaced(UpsellProductRegistry.UpsellProductType type) {
        CartItem photoOfMainProduct = Cart.getInstance().getItems().get(0);
        boolean replaced = false;
        List<CartItem> tileSetItems = Cart.getInstance().getItemsForType(type);
        for (CartItem tileSetItem : tileSetItems) {
            if (!TextUtils.equals(tileSetItem.getPhotoId(), photoOfMainProduct.getPhotoId())) {
                replaced = true;
                break;
            }
        }
        return replaced;
    }

    /**
     * Adds the id to the set, writes the set to the preferences key and also saves it to the
     * "cart_upselling_data" file, so both stores hold the same ids afterwards.
     */
    public void addUpsellingId(String itemId) {
        if (upsellingIds == null) {
            upsellingIds = new HashSet<>();
        }
        this.upsellingIds.add(itemId);
        saveUpsellingIds(upsellingIds);
        if (upsellingIds != null && upsellingIds.size() > 0) {
            ObjectFileStore.saveSerializableObjectToFile(upsellingIds, "cart_upselling_data");
        } else {
            ObjectFileStore.deleteFile("cart_upselling_data");
        }
    }

    /**
     * Records the user's choice for a product. If a final-result map already exists for it, that
     * map is marked modified and its selected flag is replaced. The results map is then saved, or
     * its file deleted when empty.
     */
    private void saveUpsellingResult(String produceId, boolean isSelected) {
        if (upsellingResults == null) {
            upsellingResults = new HashMap<>();
        }
        upsellingResults.put(produceId, isSelected);
        if (upsellingFinalResults != null) {
            HashMap<String, Boolean> result = upsellingFinalResults.get(produceId);
            if (result != null) {
                result.put(modifiedKey, true);
                result.put(selectedKey, isSelected);
            }
        }
        if ((upsellingResults != null) && (upsellingResults.size() > 0)) {
            ObjectFileStore.saveSerializableObjectToFile(upsellingResults, "cart_upselling_result");
        } else {
            ObjectFileStore.deleteFile("cart_upselling_result");
        }
    }

    /**
     * Replaces the product's status map. modified is true only if a choice for the id is already
     * in upsellingResults, so the outcome depends on order. Calling saveUpsellingResult("x", true)
     * first and then this method gives modified true; the reverse order gives false.
     */
    public void saveUpsellingFinalResult(String produceId, boolean selectable, boolean selected, boolean disabled) {
        if (upsellingFinalResults == null) {
            upsellingFinalResults = new HashMap<>();
        }
        HashMap<String, Boolean> status = new HashMap<>();
        status.put(disabledKey, disabled);
        status.put(modifiedKey, (upsellingResults != null) && (upsellingResults.containsKey(produceId)));
        status.put(selectableKey, selectable);
        status.put(selectedKey, selected);
        upsellingFinalResults.put(produceId, status);
        if ((upsellingFinalResults != null) && (upsellingFinalResults.size() > 0)) {
            ObjectFileStore.saveSerializableObjectToFile(upsellingFinalResults, "cart_upselling_final_result");
        } else {
            ObjectFileStore.deleteFile("cart_upselling_final_result");
        }
    }

    private void saveUpsellingIds(HashSet<String> items) {
        // Stores the set under the same preferences key that loadUpsellingIds and
        // setUpsellingSelected read.
        AppPreferences.instance().putStringSet(Cart.photoBoxCheckStateKey, items);
    }

    @SuppressWarnings("unchecked")
    private HashSet<String> loadUpsellingIds() {
        // Returns the stored string set, or a new empty set when the key is absent.
        return (HashSet<String>) AppPreferences.instance().getStringSet(Cart.photoBoxCheckStateKey, new HashSet<String>());
    }

    /**
     * Reads from preferences only when the in-memory set is empty, so ids already held are kept.
     */
    public void reloadUpsellingIds() {
        if (upsellingIds.size() <= 0) {
            upsellingIds = loadUpsellingIds();
        }
    }

    /**
     * Updates the preferences set directly and not the in-memory upsellingIds. Adding an id
     * already present or removing one that is absent leaves the set unchanged, and the choice is
     * recorded in upsellingResults either way.
     */
    public void setUpsellingSelected(String itemType, boolean selected) {
        HashSet<String> oldItems = loadUpsellingIds();

        if (selected) {
            //save the string
            if (!oldItems.contains(itemType)) {
                oldItems.add(itemType);
            }
            saveUpsellingResult(itemType, selected);
        } else {

            if (oldItems.contains(itemType)) {
                oldItems.remove(itemType);
            }

            saveUpsellingResult(itemType, selected);
        }
        saveUpsellingIds(oldItems);
    }

    /**
     * Empties all three upselling stores and their files, and also writes the emptied id set to
     * preferences, which clearAllUpsellingData alone does not touch.
     */
    public void clearAllUpsellings() {
        clearUpsellingIds();
        clearUpsellingResults();
        clearUpsellingFinalResults();
        saveUpsellingIds(upsellingIds);
        clearAllUpsellingData();
    }

    public void clearUpsellingIds() {
        if (upsellingIds != null) {
            upsellingIds.clear();
        }
        ObjectFileStore.deleteFile("cart_upselling_data");
    }
    public void clearUpsellingFinalResults() {
        if (upsellingFinalResults != null) {
            upsellingFinalResults.clear();
        }
        ObjectFileStore.deleteFile("cart_upselling_final_result");
    }


    private void clearUpsellingResults() {
        if (upsellingResults != null) {
            upsellingResults.clear();
        }
        ObjectFileStore.deleteFile("cart_upselling_result");
    }

    /**
     * A null set drops every result. Otherwise only results whose product id is in the set remain,
     * for example results {a, b} with valid {a} keep only a. The map is then saved, or its file
     * removed if nothing is left.
     */
    public void pruneUpsellingResults(Set<String> validItems) {
        if (upsellingResults != null) {
            if (validItems == null) {
                upsellingResults.clear();
                ObjectFileStore.deleteFile("cart_upselling_result");
                return;
            }
            Iterator<String> keys = upsellingResults.keySet().iterator();
            while (keys.hasNext()) {
                if (!validItems.contains(keys.next())) {
                    keys.remove();
                }
            }
        }
        if ((upsellingResults != null) && (upsellingResults.size() > 0)) {
            ObjectFileStore.saveSerializableObjectToFile(upsellingResults, "cart_upselling_result");
        } else {
            ObjectFileStore.deleteFile("cart_upselling_result");
        }
    }

    /**
     * Each of the three files is read on its own. A missing or unreadable file leaves that field
     * as the constructor set it, without affecting the other two.
     */
    @SuppressWarnings("unchecked")
    private void loadUpsellingData() {
        try {
            Object result = ObjectFileStore.readSerializableObjectFromFile("cart_upselling_data");
            if (result != null) {
                upsellingIds = (HashSet<String>) result;
            }
        } catch (Exception e) {

        }
        try {
            Object result = ObjectFileStore.readSerializableObjectFromFile("cart_upselling_result");
            if (result != null) {
                upsellingResults = (HashMap<String, Boolean>) result;
            }
        } catch (Exception e) {

        }
        try {
            Object result = ObjectFileStore.readSerializableObjectFromFile("cart_upselling_final_result");
            if (result != null) {
                upsellingFinalResults = (HashMap<String, HashMap<String, Boolean>>) result;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Clears the three containers in memory and deletes their files but leaves the preferences id
     * set untouched.
     */
    private void clearAllUpsellingData() {
        if (upsellingIds != null) {
            upsellingIds.clear();
        }
        if (upsellingResults != null) {
            upsellingResults.clear();
        }
        if (upsellingFinalResults != null) {
            upsellingFinalResults.clear();
        }
        ObjectFileStore.deleteFile("cart_upselling_data");
        ObjectFileStore.deleteFile("cart_upselling_result");
        ObjectFileStore.deleteFile("cart_upselling_final_result");
    }

    /**
     * Parcelable
     * Do not change the order of reading anything from the parcel
     */
    private Cart(Parcel source) {
        // Starts from the same defaults as the app constructor so that fields absent from the
        // parcel have defined values.
        isLocked = false;
        lastPrice = -1;
        priceTotal = -1;
        shippingMethod = standardShipping;
        clientVersion = "1.0";
        refCartIds = new JSONObject();
        splitFlag = false;
        upsellItem = null;
        isPending = false;
        cartType = CartType.NormalPrint;
        isReorder = false;
        isImported = false;
        selectPhotoOverlayShown = false;
        selectPhotoInitialCount = 0;
        cartTier = CartTier.PREMIUM;
        upsellingIds = new HashSet<>();
        upsellingResults = new HashMap<>();
        upsellingFinalResults = new HashMap<>();
        isEnabled = true;
        orderList = new LinkedList<>();
        marketCollectIndex = AnalyticsTracker.CheckoutStep.INDEX_INVALID;
        pendingAdds = new Vector<>();
        pendingRemoves = new Vector<>();
        oneTileOverlayShown = false;
        add78OverlayShown = false;
        appsFlyerData = new JSONArray();

        // parcel version
        source.readInt();

        // From here on the reads mirror writeToParcel one for one. The leading version int is read
        // and ignored.
        cartGuid = source.readString();
        // The CartItem class loader is passed so the items in the list can be rebuilt as CartItem
        // objects.
        items = new Vector<>(source.readArrayList(CartItem.class.getClassLoader()));
        promoCode = source.readString();

        storedTotal = source.readDouble();
        storedDiscount = source.readDouble();

        // The four flags come as one boolean array in the order locked, pending, reorder,
        // imported.
        boolean[] bool = new boolean[4];
        source.readBooleanArray(bool);
        isLocked = bool[0];
        isPending = bool[1];
        isReorder = bool[2];
        isImported = bool[3];

        try {
            // The address is rebuilt from its JSON text with the current account email. Malformed
            // JSON only prints the error and leaves the address null.
            shippingAddress = ShippingAddress.obtain(Account.getEmail(), new JSONObject(source.readString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        promoOverlayCode = source.readString();
        deepLinkPromoCode = source.readString();
        notificationPromoCode = source.readString();
        reorderId = source.readString();
        templateId = source.readString();
        int tierOrdinal = source.readInt();
        // -1 stands for a null tier; any other value is used as an index into CartTier.values().
        cartTier = tierOrdinal == -1 ? null : CartTier.values()[tierOrdinal];

        oneTileOverlayShown = source.readByte() != 0;
    }

    /**
     * Parcelable
     * Do not change the order of writing anything to the parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to the order or number of writes here must be made in the parcel constructor
        // too, which reads the same sequence.
        int version = 1;
        dest.writeInt(version);
        dest.writeString(cartGuid);
        dest.writeList(items);
        dest.writeString(promoCode);
        dest.writeDouble(storedTotal);
        dest.writeDouble(storedDiscount);
        boolean[] bool = new boolean[4];
        bool[0] = isLocked;
        bool[1] = isPending;
        bool[2] = isReorder;
        bool[3] = isImported;
        dest.writeBooleanArray(bool);
        // The address is sent as its exported JSON text, which the parcel constructor parses back.
        dest.writeString(shippingAddress.jsonExport().toString());
        dest.writeString(promoOverlayCode);
        dest.writeString(deepLinkPromoCode);
        dest.writeString(notificationPromoCode);
        dest.writeString(reorderId);
        dest.writeString(templateId);
        dest.writeInt(cartTier == null ? -1 : cartTier.ordinal());
        dest.writeByte(oneTileOverlayShown ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds carts through the private parcel constructor.
     */
    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel source) {
            return new Cart(source);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    /**
     * Only CartRegistry builds carts this way. It sets defaults, records the type, app and client
     * version, reports a new cart to analytics when no GUID is stored, and then restoreCart either
     * reloads the stored state or creates a new cart.
     */
    private Cart(PurpleRainApp purpleRainApp, CartType type) {
        isLocked = false;
        lastPrice = -1;
        priceTotal = -1;
        shippingMethod = standardShipping;
        clientVersion = "1.0";
        refCartIds = new JSONObject();
        splitFlag = false;

        upsellItem = null;
        isPending = false;
        cartType = CartType.NormalPrint;
        isReorder = false;
        isImported = false;

        selectPhotoOverlayShown = false;
        selectPhotoInitialCount = 0;
        cartTier = CartTier.PREMIUM;

        upsellingIds = new HashSet<>();
        upsellingResults = new HashMap<>();
        upsellingFinalResults = new HashMap<>();
        isEnabled = true;
        orderList = new LinkedList<>();
        marketCollectIndex = AnalyticsTracker.CheckoutStep.INDEX_INVALID;
        pendingAdds = new Vector<>();
        pendingRemoves = new Vector<>();

        oneTileOverlayShown = false;
        add78OverlayShown = false;
        appsFlyerData = new JSONArray();

        cartType = type;
        app = purpleRainApp;
        items = new Vector<>();
        clientVersion = HttpHelper.getVersionName();

        // check the cart type
        String storedGuid = AppPreferences.instance().getString(cartType + "CartGUID", "-1");

        // Only the normal print cart looks at the older un-prefixed "CartGUID" key.
        if (storedGuid.equals("-1") && CartType.NormalPrint == cartType) {
         // Load from previous key for compatibility with old one
            storedGuid = AppPreferences.instance().getString("CartGUID", "-1");
        }

        if (storedGuid.equals("-1")) {
            // if no guid, track externally
            AnalyticsTracker.getInstance().saveCartChange("Null", AnalyticsTracker.CartChangeReason.REASON_NEW_CART);
        }

        this.restoreCart();

        loadScreenIndex();

    }

    /**
     * Returns the cart of the type last set through CartRegistry.setCurrentCartType and creates it
     * on first use.
     */
    public static Cart getInstance() {
        return CartRegistry.getCurrentCart();
    }

    /**
     * Restores the checkout step from its saved label, or INDEX_INVALID when no label is stored.
     */
    public void loadScreenIndex() {
        String lable = AppPreferences.instance().getString("MarketCollect_ScreenIndex", null);
        if (!TextUtils.isEmpty(lable)) {
            marketCollectIndex = AnalyticsTracker.CheckoutStep.fromString(lable);
        } else
            marketCollectIndex = AnalyticsTracker.CheckoutStep.INDEX_INVALID;
    }

    /**
     * Looks up the typed GUID key and, for the normal cart only, falls back to the legacy
     * "CartGUID" key and copies a value found there to the typed key. Without a GUID it creates a
     * new cart. Otherwise it reloads each part from storage. The promo, address, gift and shipping
     * keys carry no type prefix, so all three carts read the same values.
     */
    public void restoreCart() {
        // check the cart type
        String restoredCartID = AppPreferences.instance().getString(cartType + "CartGUID", "-1");
        if (restoredCartID.equals("-1") && CartType.NormalPrint == cartType) {
             // Load from previous key for compatibility with old one
            restoredCartID = AppPreferences.instance().getString("CartGUID", "-1");
            if (!restoredCartID.equals("-1")) {
                AppPreferences.instance().putString(cartType + "CartGUID", restoredCartID);
            }
        }
        if (restoredCartID.equals("-1")) {

            createNewCart();

        } else {
            this.cartGuid = restoredCartID;
            loadPromoCodes();
            loadLastShippingAddress();
            loadSelectPhotoOverlayShown();
            loadSelectPhotoInitialCount();
            loadUpsellingData();
            loadOneTileOverlayFlag();
            loadAdd78OverlayFlag();
            isPending = false;
            loadRefCartIds();
            loadShippingMethod();
            loadAppsFlyerData();
            loadGiftInfo();
        }
    }

    /**
     * Starts a fresh GUID and clears the address, address logs, upselling data, shipping method,
     * prices, overlay and initial count, and the market collect index. Items, promo codes and gift
     * info stay as they are; splitOrder and copyOrder clear promo codes themselves.
     */
    public void createNewCart() {
        cartGuid = UUID.randomUUID().toString().toUpperCase();
        AppPreferences.instance().putString(cartType + "CartGUID", cartGuid);
        setPending(false);
        clearLastShippingAddress();
        CartAddressStore.removeAddressLogs();
        clearAllUpsellingData();
        clearShippingMethod();
        isMatteFinishUpgraded = false;
        resetPrices();
        setSelectPhotoOverlayShown(false);
        setSelectPhotoInitialCount(0);
        AnalyticsTracker.getInstance().trackCartIdChange();
        clearMarketCollectIndex();
    }

    /**
     * Adopts the given GUID and stores it under this cart type's key, so it is the GUID found on
     * next start.
     */
    public void setCartGuid(String guid) {
        cartGuid = guid;
        AppPreferences.instance().putString(cartType + "CartGUID", cartGuid);
    }

    @Deprecated
    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public boolean isImported() {
        return isImported;
    }

    /**
     * Each of the four promo setters stores a non-empty code and removes the key for an empty or
     * null one, so loadPromoCodes later leaves that field as it is.
     */
    public void setPromoOverlayCode(String code) {
        this.promoOverlayCode = code;
        if (TextUtils.isEmpty(code)) {
            AppPreferences.instance().remove("cart_promo_overlay_code");
        } else {
            AppPreferences.instance().putString("cart_promo_overlay_code", code);
        }
    }

    public void setDeepLinkPromoCode(String code) {
        this.deepLinkPromoCode = code;
        if (TextUtils.isEmpty(code)) {
            AppPreferences.instance().remove("cart_deepLink_promo_code");
        } else {
            AppPreferences.instance().putString("cart_deepLink_promo_code", code);
        }
    }

    public void setNotificationPromoCode(String code) {
        this.notificationPromoCode = code;
        if (TextUtils.isEmpty(code)) {
            AppPreferences.instance().remove("cart_notification_promo_code");
        } else {
            AppPreferences.instance().putString("cart_notification_promo_code", code);
        }
    }

    public void setPromoCode(String code) {
        this.promoCode = code;
        if (TextUtils.isEmpty(code)) {
            AppPreferences.instance().remove("cart_promo_code");
        } else {
            AppPreferences.instance().putString("cart_promo_code", code);
        }
    }

    /**
     * Returns an empty string instead of null when no user code is set.
     */
    public String getPromoCode() {
        if (TextUtils.isEmpty(this.promoCode)) {
            return "";
        } else {
            return this.promoCode;
        }
    }

    /**
     * First non-empty code wins, in the order user, deep link, notification, overlay, and an empty
     * string when none is set.
     */
    public String getAnyPromoCode() {
        if (!TextUtils.isEmpty(this.promoCode)) {
            return this.promoCode;
        } else if (!TextUtils.isEmpty(this.deepLinkPromoCode)) {
            return this.deepLinkPromoCode;
        } else if (!TextUtils.isEmpty(this.notificationPromoCode)) {
            return this.notificationPromoCode;
        } else if (!TextUtils.isEmpty(this.promoOverlayCode)) {
            return this.promoOverlayCode;
        } else {
            return "";
        }
    }

    public boolean hasPromoOverlayCode() {
        return this.promoOverlayCode != null && (!this.promoOverlayCode.isEmpty());
    }

    /**
     * Only keys that exist in preferences overwrite the fields.
     */
    private void loadPromoCodes() {
        if (AppPreferences.instance().contains("cart_promo_overlay_code")) {
            this.promoOverlayCode = AppPreferences.instance().getString("cart_promo_overlay_code", "");
        }
        if (AppPreferences.instance().contains("cart_deepLink_promo_code")) {
            this.deepLinkPromoCode = AppPreferences.instance().getString("cart_deepLink_promo_code", "");
        }
        if (AppPreferences.instance().contains("cart_notification_promo_code")) {
            this.notificationPromoCode = AppPreferences.instance().getString("cart_notification_promo_code", "");
        }
        if (AppPreferences.instance().contains("cart_promo_code")) {
            this.promoCode = AppPreferences.instance().getString("cart_promo_code", "");
        }
    }

    /**
     * Goes through the setters with null so each preferences key is removed as well.
     */
    private void clearPromoCodes() {
        this.setPromoOverlayCode(null);
        this.setNotificationPromoCode(null);
        this.setDeepLinkPromoCode(null);
        this.setPromoCode(null);
    }

    public void clearDeepLinkAttribution() {
        DeepLinkManager.sharedController().clearAttribution();
    }

    /**
     * The method is stored under "cart_shipping_method" and reloaded by loadShippingMethod.
     */
    public void setShippingMethod(String method) {
        shippingMethod = method;
        AppPreferences.instance().putString("cart_shipping_method", method);
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    /**
     * Falls back to standard shipping when nothing is stored.
     */
    public void loadShippingMethod() {
        shippingMethod = AppPreferences.instance().getString("cart_shipping_method", standardShipping);
    }

    /**
     * Removes only the stored value; the field keeps its value until loadShippingMethod runs.
     */
    public void clearShippingMethod() {
        AppPreferences.instance().remove("cart_shipping_method");
    }

    /**
     * A null address is ignored. Otherwise the address is kept, reported in a tracking event and
     * stored as JSON under "last_shipping_address" for loadLastShippingAddress.
     */
    public void setShippingAddress(ShippingAddress shippingAddress) {
        if (shippingAddress != null) {
            this.shippingAddress = shippingAddress;
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Referral ID", "put: " + shippingAddress.toString(), "", 1L, true);
            AppPreferences.instance().putString("last_shipping_address", shippingAddress.jsonExport().toString());
        }
    }

    public void putShippingAddress(ShippingAddress shippingAddress) {
        setShippingAddress(shippingAddress);
    }

    // Address verification state of this cart: written here, read into the cart's
    // address_validation_result by CartAddressStore.getSmartStreetAddressLog.
    public void setOrignalAddress(ShippingAddress address) {
        CartAddressStore.setOriginAddress(address);
    }

    public void setCorrectedAddress(ShippingAddress address) {
        CartAddressStore.setSmartAddress(address);
    }

    public void setFootNotes(String footNotes) {
        CartAddressStore.setFootNotes(footNotes);
    }

    public void setDpvFootNotes(String dpvFootNotes) {
        CartAddressStore.setDpvFootNotes(dpvFootNotes);
    }

    /**
     * This setter and the three below it write straight to SecurePreferences under fixed keys and
     * keep nothing in the cart object.
     */
    public void setErrorFields(JSONArray fields) {
        SecurePreferences.instance().putString("cart_error_fields", fields.toString());
    }

    public void setCrrectionsMode(int mode) {
        SecurePreferences.instance().putInt("cart_corrections_mode", mode);
    }

    public void setDevMatchMode(String dpvMatchCode) {
        SecurePreferences.instance().putString("cart_dev_match_mode", dpvMatchCode);
    }

    public void setCorrectedAccepted(boolean accepted) {
        SecurePreferences.instance().putBoolean("cart_is_corrected_accepted", accepted);
    }

    /**
     * Appends to a JSON array kept as text, starting from "[]" when none exists. If the stored
     * text does not parse, the error is printed and the new log is dropped.
     */
    public void addAdditionaAddressLog(String log) {
        try {
            JSONArray logs = new JSONArray(SecurePreferences.instance().getString("additional_logs", "[]"));
            logs.put(log);
            SecurePreferences.instance().putString("additional_logs", logs.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** True when the photo of every item has been uploaded. */
    public boolean isUploadAllDone() {
        // An empty cart counts as fully uploaded and returns true.
        for (CartItem item : getItems()) {
            if (!item.getSelectedPhoto().isUploaded(item)) {
                return false;
            }
        }
        return true;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public ShippingAddress getShippingAddress() {
        return this.shippingAddress;
    }

    /**
     * An empty stored string leaves the address as it is. Malformed JSON is reported with the
     * stored text and the address is left unchanged.
     */
    private void loadLastShippingAddress() {
        String savedString = AppPreferences.instance().getString("last_shipping_address","");
        if (!savedString.isEmpty()) {
            try {
                shippingAddress = ShippingAddress.obtain(Account.getEmail(),new JSONObject(savedString));
            }
            catch (JSONException e) {
                AppLogger.sendExceptionToGA(
                        e,
                        "savedString: " + savedString);
            }
        }
    }

    private void clearLastShippingAddress() {
        AppPreferences.instance().remove("last_shipping_address");
    }

    /**
     * Matches on the item's uri. The loop reads by index and catches errors, so if another thread
     * shrinks the list, the missing slot is skipped.
     */
    public CartItem getItemByGroupId(String groupId) {
        if (groupId == null) {
            return null;
        }

        for (int i = 0; i < items.size(); i++) {
            CartItem tmpItem = null;
            try {
                tmpItem = items.get(i);
            } catch (Exception e) {

            }
            if ((tmpItem == null) || (tmpItem.uri == null)) {
                continue;
            }
            if (tmpItem.uri.equals(groupId)) {
                return tmpItem;
            }
        }
        return null;
    }

    /**
     * Compares each item's photoId with the argument. A null argument matches nothing and returns
     * null.
     */
    public CartItem getItemByPhotoId(String photoId) {
        for (int i = 0; i < items.size(); i++) {
            CartItem tmpItem = null;
            try {
                tmpItem = items.get(i);
            } catch (Exception e) {

            }
            if ((tmpItem == null) || (tmpItem.photoId == null)) {
                continue;
            }
            if (tmpItem.photoId.equals(photoId)) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Compares item ids. Items with a null id are skipped.
     */
    public CartItem getItemById(String itemId) {
        for (int i = 0; i < items.size(); i++) {
            CartItem tmpItem = null;
            try {
                tmpItem = items.get(i);
            } catch (Exception e) {

            }
            if ((tmpItem == null) || (tmpItem.itemId == null)) {
                continue;
            }
            if (tmpItem.itemId.equals(itemId)) {
                return tmpItem;
            }
        }
        return null;
    }

    /**
     * getCartGuid, getGuid and getCartId all return the same GUID.
     */
    public String getCartGuid() {
        return cartGuid;
    }

    public String getGuid() {
        return cartGuid;
    }

    public String getCartId() {
        return cartGuid;
    }

    /**
     * Returns the reorder id, not the id of a placed order.
     */
    public String getOrderId() {
        return reorderId;
    }

    public void setOrderId(String orderId) {
        reorderId = orderId;
    }

    public String getCartFilePath(CheckoutFactory.CartType type) {
        return exportJsonToFile(type);
    }

    /**
     * Maps the product to the checkout cart type with the same constant name. A product name with
     * no matching CartType makes valueOf throw IllegalArgumentException.
     */
    public String toJSONFilePath(ProductCheckoutManager.PRODUCT product) {
        return exportJsonToFile(CheckoutFactory.CartType.valueOf(product.name()));
    }

    public boolean restoreFromJson(JSONObject json) {
        return reorderFromJson(json);
    }

    // Items reloaded from their *.psl files get their saved frame meta back.
    public void onItemsLoaded() {
        loadPhotoFrames();
    }

    // The promo codes went out with the placed order.
    public void completeCheckout() {
        clearPromoCodes();
        resetPrices();
    }

    /**
     * True once addOrder has stored at least one entry.
     */
    public boolean hasPlacedOrder() {
        return getOrderList() != null && !getOrderList().isEmpty();
    }

    /**
     * Empties the cart first, then deletes the saved order list and its file.
     */
    public void clearAfterOrderPlaced() {
        resetCart();
        clearOrderList();
    }

    public void setOverlayPromoCode(String code) {
        setPromoOverlayCode(code);
    }

    /**
     * Returns false for an empty cart even though no item fails the test.
     */
    public boolean isAllSquare() {
        for (CartItem item : getItems()) {
            if (!item.isAlmostSquare()) {
                return false;
            }
        }
        return getItemCount() > 0;
    }

    public void setLastPrice(double price) {
        lastPrice = price;
    }

    public void setPriceTotal(double price) {
        priceTotal = price;
    }

    public double getPriceTotal() {
        return priceTotal;
    }

    /**
     * Copies the list while holding its lock, so the returned list does not change when the cart
     * does.
     */
    public List<CartItem> getItems() {
        synchronized (items) {
            return Collections.unmodifiableList(new ArrayList<>(items));
        }
    }

    /**
     * Subtracts the quantity records of all items from the account's free count and can go below
     * zero. With a free count of 5 and records 1, 1 and 0 it returns 3.
     */
    public int getRemainingFreeCount() {
        int count = 0;
        for (CartItem item : getItems()) {
            count += item.useQuantityRecord;
        }
        return Account.getFreeCount() - count;
    }

    /**
     * Leaves out items that are in the cart only for an upsell.
     */
    public List<CartItem> getActiveItems() {
        List<CartItem> activeItems = new ArrayList<>();
        List<CartItem> cartItems = getItems();
        for (CartItem item : cartItems) {
            if (!item.isJustForUpsell()){
                activeItems.add(item);
            }
        }
        return activeItems;
    }

    public List<CartItem> getNoJustForUpsellItems() {
        return getActiveItems();
    }

    /**
     * Loops over a snapshot so removal during the loop is allowed. Removal goes through
     * getInstance(), the current cart.
     */
    public void removeJustForUpsellItems() {
        for (CartItem item : getItems()) {
            if (item.isJustForUpsell()) {
                getInstance().removeItem(item);
            }
        }
    }

    public List<CartItem> getCartItems() {
        return getItems();
    }

    public CartItem getItem(String itemId) {
        return getItemById(itemId);
    }

    public int getCount() {
        return getItemCount();
    }

    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    public String getGiftMessage() {
        return giftMessage;
    }

    public void setGiftMessage(String giftMessage) {
        this.giftMessage = giftMessage;
    }

    public String getGiftRecipient() {
        return giftRecipient;
    }

    public void setGiftRecipient(String giftRecipient) {
        this.giftRecipient = giftRecipient;
    }

    public String getGiftFrom() {
        return giftFrom;
    }

    public void setGiftFrom(String giftFrom) {
        this.giftFrom = giftFrom;
    }

    /**
     * Clears the tile project and view cache, drops the current-type cart from CartRegistry so the
     * next getInstance builds a new one from storage, and empties this cart's items. It also
     * resets reorder and template fields and clears prices, promo codes, upselling, shipping,
     * attribution and gift info. The GUID is kept.
     */
    public void resetCart() {
        if (TileProjectManager.getInstance().getCurrentProject() != null) {
            TileProjectManager.getInstance().getCurrentProject().clearItems();
            FPTViewCache.getInstance().clearCache();
        }
        CartRegistry.clearCartForType();
        if (items != null) {
            items.clear();
        }
        clearRefCartIds();
        rememberSwitchValue = Account.getRememberSwitchValue();
        BaseGalleryProvider.clearLatestSelectInfo();
        resetPrices();

        UpsellManager.getInstance().setTheme(null);

        isReorder = false;
        isImported = false;
        reorderId = null;
        templateId = null;

        TileProjectManager.getInstance().clearAll();
        AppPreferences.instance().remove("last_screen");
        AppPreferences.instance().remove("is_continue");
        AppPreferences.instance().remove("tracking_select_photo_count");

        clearShippingMethod();
        clearPromoCodes();
        clearAllUpsellingData();

        clearAppsFlyerData();
        clearGiftInfo();
    }


    /**
     * Only keys that exist overwrite the fields. setGiftMessage does not store anything, so
     * reorderFromJson writes the preference itself.
     */
    public void loadGiftInfo() {
        if (AppPreferences.instance().contains("cart_gift_message")) {
            this.giftMessage = AppPreferences.instance().getString("cart_gift_message", "");
        }
        if (AppPreferences.instance().contains("cart_gift_recipient")) {
            this.giftRecipient = AppPreferences.instance().getString("cart_gift_recipient", "");
        }
        if (AppPreferences.instance().contains("cart_gift_from")) {
            this.giftFrom = AppPreferences.instance().getString("cart_gift_from", "");
        }
    }

    /**
     * Sets the fields to empty strings rather than null, so a later export sends gift_message as
     * "".
     */
    public void clearGiftInfo() {
        this.giftRecipient = "";
        this.giftMessage = "";
        this.giftFrom = "";
        AppPreferences.instance().remove("cart_gift_recipient");
        AppPreferences.instance().remove("cart_gift_message");
        AppPreferences.instance().remove("cart_gift_from");
    }

    /**
     * A lighter reset than resetCart: it drops the registry entry and resets prices and upsell
     * theme but leaves items and stored data alone.
     */
    public void resetCartState() {
        CartRegistry.clearCartForType();
        rememberSwitchValue = Account.getRememberSwitchValue();
        resetPrices();
        UpsellManager.getInstance().setTheme(null);
    }

    public void clearOverlayFlags() {
        this.clearOneTileOverlayFlag();
        this.clearAdd78OverlayFlag();
    }

    public void resetPrices() {
        priceTotal = -1;
        lastPrice = -1;
    }

    public LinkedList<OrderEntry> getOrderList() {
        return orderList;
    }

    public LinkedList<OrderEntry> getOrderInfoList() {
        return getOrderList();
    }

    /**
     * Inserts or replaces a placed order, matched by the id of its holiday, ink-stamp or
     * shopping-cart model as chosen by the flags. An entry without that id is ignored. A match is
     * replaced at its old position: with [A(id 1), B(id 2)], adding B'(id 2) gives [A, B'].
     * Otherwise the entry is appended. The shopping-cart order id is saved as the latest id, and
     * the whole list is written to "order_list".
     */
    public void addOrder(Cart.OrderEntry order) {
        boolean isHolidayCard = order.isHolidayCard();
        int pos = -1;


        if (isHolidayCard) {
            MDHolidayCardSummary summary = order.getHolidaySummary();
            if ((summary == null) || (summary.orderID == null)) {
                return;
            }
            for (int ii = 0; ii < orderList.size(); ii++) {
                OrderEntry orderItem = orderList.get(ii);
                MDHolidayCardSummary s = orderItem.getHolidaySummary();
                if ((s == null) || (s.orderID == null)) {
                    continue;
                }
                if (s.orderID.equals(summary.orderID)) {
                    pos = ii;
                    orderList.remove(orderItem);
                    break;
                }
            }
        } else if (order.isInkStamp()) {

            OrderInfo summary = order.getInkStampModel();
            if ((summary == null) || (summary.orderId == null)) {
                return;
            }
            for (int ii = 0; ii < orderList.size(); ii++) {
                OrderEntry orderItem = orderList.get(ii);
                OrderInfo s = orderItem.getInkStampModel();
                if ((s == null) || (s.orderId == null)) {
                    continue;
                }
                if (s.orderId.equals(summary.orderId)) {
                    pos = ii;
                    orderList.remove(orderItem);
                    break;
                }
            }

        } else {
            CartOrderInfo orderInfo = order.getShoppingCartItem();
            if ((orderInfo == null) || (orderInfo.orderId == null)) {
                return;
            }
            for (int ii = 0; ii < orderList.size(); ii++) {
                OrderEntry orderItem = orderList.get(ii);
                CartOrderInfo s = orderItem.getShoppingCartItem();
                if ((s == null) || (s.orderId == null)) {
                    continue;
                }
                if (s.orderId.equals(orderInfo.orderId)) {
                    pos = ii;
                    orderList.remove(orderItem);
                    break;
                }
            }
        }
        if (pos >= 0 && pos <= orderList.size()) {
            orderList.add(pos,order);
        } else {
            orderList.add(order);
        }

        if (order.shoppingCartItem != null) {
            String orderID = order.shoppingCartItem.orderId;
            if (!TextUtils.isEmpty(orderID)) {
                AppPreferences.instance().putString("user_latest_order_id", order.shoppingCartItem.orderId);
            }
        }

        ObjectFileStore.saveSerializableObjectToFile(orderList, "order_list");
    }

    /**
     * Replaces orderList only when the file reads back, and returns null without changing anything
     * when it is missing or unreadable.
     */
    @SuppressWarnings("unchecked")
    public LinkedList<Cart.OrderEntry> loadOrderList() {
        try {
            Object result = ObjectFileStore.readSerializableObjectFromFile("order_list");
            if (result != null) {
                orderList = (LinkedList<OrderEntry>) result;
                return orderList;
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Removes the first entry with the holiday flag and returns the whole list, not the removed
     * entry. Breaking right after the removal keeps the for-each iterator from throwing
     * ConcurrentModificationException.
     */
    public LinkedList<Cart.OrderEntry> popFlaggedOrder() {
        if (orderList == null) {
            return null;
        }
        for (OrderEntry tmpOrder : orderList) {
            if (tmpOrder.holidayFlag) {
                orderList.remove(tmpOrder);
                break;
            }
        }
        return orderList;
    }

    /**
     * Clears the list in memory and deletes its file.
     */
    public void clearOrderList() {
        orderList.clear();
        ObjectFileStore.deleteFile("order_list");
    }

    /**
     * Creates an item for the photo with one unit of the current tile type. If the cart already
     * holds this photo, the id gets an underscore and a fourteen-digit timestamp added, which
     * isDuplicatedItem detects and getOriginalItemID strips off. DropboxListAll is stored as
     * Dropbox. When addItem is true, the item is added under lock, gets a free quantity record of
     * 1 if free units remain and it is not nearly square, and is cached to disk. When savecache is
     * true, faces are copied for duplicates or detected for new photos.
     */
    public CartItem addPhotoItem(String gridImage, String gridFallBack, String realSize, Photo photo, boolean addItem, boolean savecache, Boolean noneBleedArea) {
        CartItem item;

        if (getItemByPhotoId(photo.id) == null) {
            item = new CartItem();
            item.itemId = CartItem.getItemIDByPhoto(photo);
        } else {
            item = new CartItem();
            item.itemId = CartItem.getItemIDByPhoto(photo) + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        item.noneBleedArea = noneBleedArea;
        item.uri = gridImage;
        item.uriFallBack = gridFallBack;
        item.photoId = photo.id;
        item.source = (photo.from == Source.DropboxListAll) ? Source.Dropbox : photo.from;
        item.preview = realSize;
        item.selectedPhoto = new SelectedPhoto();
        item.selectedPhoto.source = (photo.from == Source.DropboxListAll) ? Source.Dropbox : photo.from;
        item.selectedPhoto.fileName = photo.contributorName;
        item.addSize(Price.getInstance().getCurrentTileType(), 1, false);
        item.imageWidth = photo.width;
        item.imageHeight = photo.height;
        item.clientOrientation = photo.tag_orientation;
        item.photoCreateTime = photo.timestamp;
        item.addedTime = photo.lastmodified;
        item.fileSize = photo.size;
        item.md5 = photo.checkSum;

        if (addItem) {
            synchronized (items) {
                items.add(item);
                if (getRemainingFreeCount() > 0 && !item.isAlmostSquare()) {
                    item.setUseQuantityRecord(1);
                } else {
                    item.setUseQuantityRecord(0);
                }
                // save item info into item cache file
                if (!saveItemCache(item)) {
                    AppLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            }
        }

        if (savecache) {
            if (Cart.isDuplicatedItem(item.itemId))
                PhotoFaceSaver.getsInstance().saveFacesToCartItem(item);
            else
                PhotoFaceSaver.getsInstance().detectFaces(photo);
        }

        return item;
    }

    /**
     * Variant that takes its id from the photo and time, adds the item right away, keeps the
     * photo's source as is and does not set noneBleedArea. Face detection runs only when savecache
     * is true.
     */
    public CartItem addPhotoItemByTime(String gridImage, String gridFallBack, String realSize, Photo photo, boolean savecache) {
        CartItem item = new CartItem();
        item.itemId = CartItem.getItemIDByPhotoAndTime(photo);
        item.photoId = photo.id;
        item.uri = gridImage;
        item.uriFallBack = gridFallBack;
        item.source = photo.from;
        item.preview = realSize;
        item.selectedPhoto = new SelectedPhoto();
        item.selectedPhoto.source = photo.from;
        item.selectedPhoto.fileName = photo.contributorName;
        item.addSize(Price.getInstance().getCurrentTileType(), 1, false);
        item.imageWidth = photo.width;
        item.imageHeight = photo.height;
        item.clientOrientation = photo.tag_orientation;
        item.photoCreateTime = photo.timestamp;
        item.addedTime = photo.lastmodified;
        item.fileSize = photo.size;
        item.md5 = photo.checkSum;


        synchronized (items) {
            items.add(item);
            if (getRemainingFreeCount() > 0 && !item.isAlmostSquare()) {
                item.setUseQuantityRecord(1);
            } else {
                item.setUseQuantityRecord(0);
            }
            // save item info into item cache file
            if (!saveItemCache(item)) {
                AppLogger.error("can't create cart item cache file with carititem:" + item.uri);
            }
        }

        if (savecache) {
            PhotoFaceSaver.getsInstance().detectFaces(photo);
        }

        return item;
    }

    /**
     * Checks for a duplicate by looking for an item whose id equals the photo id, adds its size
     * with the third addSize argument true, and leaves creation and added times unset. The face
     * step at the end runs on every call whatever savecache is.
     */
    public CartItem addJallaTorPhotoItem(String gridImage, String gridFallBack, String realSize, Photo photo, boolean addItem, boolean savecache) {
        CartItem item;

        if (getItemById(photo.id) == null) {
            item = new CartItem();
            item.itemId = CartItem.getItemIDByPhoto(photo);
        } else {
            item = new CartItem();
            item.itemId = CartItem.getItemIDByPhoto(photo) + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        item.uri = gridImage;
        item.uriFallBack = gridFallBack;
        item.photoId = photo.id;
        // JallaTor items always get the JallaTor source, whatever the photo says.
        item.source = Source.JallaTor;
        item.preview = realSize;
        item.selectedPhoto = new SelectedPhoto();
        item.selectedPhoto.source = Source.JallaTor;
        item.selectedPhoto.fileName = photo.contributorName;
        item.addSize(Price.getInstance().getCurrentTileType(), 1, true);
        item.imageWidth = photo.width;
        item.imageHeight = photo.height;
        item.clientOrientation = photo.tag_orientation;
        item.fileSize = photo.size;
        item.md5 = photo.checkSum;

        if (addItem) {
            synchronized (items) {
                items.add(item);
                if (getRemainingFreeCount() > 0 && !item.isAlmostSquare()) {
                    item.setUseQuantityRecord(1);
                } else {
                    item.setUseQuantityRecord(0);
                }
                // save item info into item cache file
                if (!saveItemCache(item)) {
                    AppLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            }
        }

        if (Cart.isDuplicatedItem(item.itemId))
            PhotoFaceSaver.getsInstance().saveFacesToCartItem(item);
        else
            PhotoFaceSaver.getsInstance().detectFaces(photo);

        return item;
    }

    /**
     * Time-based JallaTor variant that adds the item right away, with the same free-quantity and
     * cache steps as the others.
     */
    public CartItem addJallaTorPhotoItemByTime(String gridImage, String gridFallBack, String realSize, Photo photo, boolean savecache) {
        CartItem item = new CartItem();
        item.itemId = CartItem.getItemIDByPhotoAndTime(photo);
        item.uri = gridImage;
        item.uriFallBack = gridFallBack;
        item.photoId = photo.id;
        item.source = Source.JallaTor;
        item.preview = realSize;
        item.selectedPhoto = new SelectedPhoto();
        item.selectedPhoto.source = Source.JallaTor;
        item.selectedPhoto.fileName = photo.contributorName;
        item.addSize(Price.getInstance().getCurrentTileType(), 1, true);
        item.imageWidth = photo.width;
        item.imageHeight = photo.height;
        item.clientOrientation = photo.tag_orientation;
        item.fileSize = photo.size;
        item.md5 = photo.checkSum;

        synchronized (items) {
            items.add(item);
            if (getRemainingFreeCount() > 0 && !item.isAlmostSquare()) {
                item.setUseQuantityRecord(1);
            } else {
                item.setUseQuantityRecord(0);
            }
            // save item info into item cache file
            if (!saveItemCache(item)) {
                AppLogger.error("can't create cart item cache file with carititem:" + item.uri);
            }
        }

        if (savecache) {
            PhotoFaceSaver.getsInstance().detectFaces(photo);
        }

        return item;
    }

    /**
     * Uses CartItem equality for the presence test and returns false when an equal item is already
     * in the list.
     */
    public boolean addItemIfAbsent(CartItem item) {
        if (items.contains(item)) {
            return false;
        } else {
            synchronized (items) {
                return items.add(item);
            }
        }
    }

    public SelectedPhoto getSelectedPhoto(String itemId) {
        CartItem item = getItemById(itemId);
        if (item != null) {
            return item.selectedPhoto;
        }
        return null;
    }

    /**
     * Deletes the item's cache file and removes it, without the "cart_date_updated" broadcast that
     * removeItem sends. Returns false when no item has the id.
     */
    public boolean removeItemById(String itemId) {
        boolean bRet = false;
        CartItem found = getItemById(itemId);
        if (found != null) {
            synchronized (items) {
                deleteItemCacheFile(found.getItemId());
                bRet = items.remove(found);
            }
        }
        return bRet;
    }

    /**
     * Deletes the cache file, removes the item and sends a local "cart_date_updated" broadcast. It
     * returns true even when the item was not in the list and false only when an exception occurs.
     */
    public boolean removeItem(CartItem item) {
        try {
            synchronized (items) {
                deleteItemCacheFile(item.getItemId());
                items.remove(item);
                
                Intent intent = new Intent();
                intent.setAction("cart_date_updated");
                LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
                
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes one size from the item and saves the item cache again so the change lasts past a
     * restart.
     */
    public boolean removeItemTag(CartItem item, String sizeKey) {
        boolean ret = false;
        try {
            synchronized (items) {
                if (item.sizeCounts.containsKey(sizeKey)) {
                    item.sizeCounts.remove(sizeKey);
                }
                saveItemCache(item);
                ret = true;
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        return ret;
    }

    /**
     * An out-of-range position makes get throw, which is caught and returns false. A valid
     * position deletes the cache file, removes the item and sends the update broadcast.
     */
    public boolean removeItemAt(int pos) {
        try {
            CartItem item = items.get(pos);
            if (item != null) {
                synchronized (items) {
                    deleteItemCacheFile(item.getItemId());
                    items.remove(pos);
                    
                    Intent intent = new Intent();
                    intent.setAction("cart_date_updated");
                
                    LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance().getApplicationContext()).sendBroadcast(intent);
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Items whose size counts add up to zero are skipped, so an empty cart or one with only
     * zero-count items returns true, unlike isAllSquare.
     */
    public boolean areAllCountedItemsSquare() {
        List<CartItem> cartItems = getItems();
        for (int i = 0; i < cartItems.size(); i++) {
            CartItem item = cartItems.get(i);
            int count = 0;
            List<String> keys = item.getSizeKeys();
            for (String key : keys) {
                if (key == null || key.isEmpty())
                    continue;
                count += item.getSizeCount(key);
            }
            if (count == 0)
                continue;

            if (item.isAlmostSquare()) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Stops at the first item with no photo or whose clearIfStale returns false. It is true only
     * if the loop reached the end and the cart is not empty: with three items and the second
     * failing, i stops at 1 and the result is false.
     */
    public boolean allPhotosValid() {
        try {
            int i = 0;
            for (i = 0; i < items.size(); i++) {
                SelectedPhoto photoinfo = items.get(i).selectedPhoto;
                if (photoinfo == null || (photoinfo != null && !photoinfo.clearIfStale(items.get(i)))) {
                    break;
                }
            }

            return i == items.size() && i > 0;
        } catch (Exception e) {
            AppLogger.error(e.toString());
            return false;
        }
    }

    /**
     * Rebuilds an item from the export format. Only sizes listed in getSupportedSizes are read.
     * itemSource is tried first as an ordinal and then matched by name without regard to case,
     * which fits the lower-case names the export writes. A missing "sizes" object throws, is
     * reported, and the method returns false. Otherwise the result of addItemIfAbsent is returned.
     */
    public boolean parseItemFromJson(JSONObject json) {
        if (json == null)
            return false;

        boolean ret = false;
        try {
            List<String> sizeKeys = Cart.getSupportedSizes();

            CartItem item = new CartItem();
            item.selectedPhoto = new SelectedPhoto();

            JSONObject sizeJson = json.getJSONObject("sizes");

            for (String sizeKey : sizeKeys) {
                if (sizeJson.isNull(sizeKey))
                    continue;
                JSONObject oneSizeJson = sizeJson.getJSONObject(sizeKey);
                if (oneSizeJson == null) {
                    continue;
                }
                if (!parseItemHelper(item, sizeKey, oneSizeJson)) {
                    AppLogger.error("Failed to parse size " + sizeKey + "to json.");
                }
            }

            if (!json.isNull("useQuantityRecord")) {
                item.useQuantityRecord = json.getInt("useQuantityRecord");
            }

            if (!json.isNull("itemID")) {
                item.itemId = json.getString("itemID");
            }

            if (!json.isNull("itemUploadTime")) {
                item.selectedPhoto.selected = true;
                item.selectedPhoto.url = json.getString("itemUploadTime");
            }

            if (!json.isNull("guid")) {
                item.selectedPhoto.imageId = json.optString("guid");
            }

            if (!json.isNull("contributorName")) {
                item.selectedPhoto.fileName = json.optString("contributorName");
            }

            if (!json.isNull("itemSource")) {
                String itemSource = json.getString("itemSource");
                try {
                    // A numeric itemSource selects the Source at that ordinal. Non-numeric text
                    // lands in the name match below, and text matching no name leaves the source
                    // unchanged.
                    item.selectedPhoto.source = Source.values()[Integer.parseInt(itemSource)];
                } catch (Exception e) {
                    try {
                        for (Source source : Source.values()) {
                            if (source.name().compareToIgnoreCase(itemSource) == 0) {
                                item.selectedPhoto.source = source;
                                break;
                            }
                        }
                    } catch (Exception e1) {
                        item.selectedPhoto.source = Source.Local;
                    }
                }

            }

            // The item's source mirrors its selected photo's source, as the add methods set it.
            item.source = item.selectedPhoto.source;

            ret = addItemIfAbsent(item);

        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return ret;
    }

    /**
     * Builds the item with CartItem's JSON constructor and adds it unless an equal item is
     * present. Parse errors are reported and return false.
     */
    public boolean addItemFromJson(JSONObject json) {
        if (json == null)
            return false;

        boolean ret = false;
        try {
            ret = addItemIfAbsent(new CartItem(json));
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return ret;
    }

    /**
     * Returns "<files dir>/CartItems/<GUID>/<itemID>.psl". The GUID is that of getInstance(), the
     * current cart, so the folder follows whichever cart is current. The external or cache
     * directory is used only when the files path comes back empty.
     */
    public static String getCartCachePath(Context context, String itemID) {
        String cachePath = null;
        cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty()) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && LegacyUtils.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = LegacyUtils.getExternalCacheDir(context).getPath();
            }
        }

        cachePath += "/" + Cart.getInstance().getCartGuid() + "/";

        cachePath += itemID + ".psl";
        return cachePath;
    }

    /**
     * Same base folder rule as getCartCachePath, ending in "<GUID>/photoFrame/photoFrames.json"
     * for the current cart.
     */
    public static String getPhotoFramesCachePath(Context context) {
        String cachePath = null;
        cachePath = context.getFileStreamPath("CartItems").getPath();
        if (cachePath == null || cachePath.isEmpty()) {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED && LegacyUtils.isExternalStorageRemovable()) {
                cachePath = context.getCacheDir().getPath();
            } else {
                cachePath = LegacyUtils.getExternalCacheDir(context).getPath();
            }
        }
        cachePath += "/" + Cart.getInstance().getCartGuid() + "/";
        cachePath += "photoFrame/photoFrames.json";
        return cachePath;
    }

    /**
     * check if the cart has items whose sizes have a non-zero total count
     *
     * @return true if the cart has items and the total count is not zero
     */
    public boolean hasPhotosWithCount() {
        // Adds up every size count of the current cart's items, including counts under empty keys,
        // and needs both at least one item and a non-zero sum.
        int count = 0;
        int photoCount = 0;
        List<CartItem> items = getInstance().getItems();
        for (int i = 0; i < items.size(); i++) {
            CartItem carItem = items.get(i);
            for (String sizeKey : carItem.getSizeKeys()) {
                count = carItem.getSizeCount(sizeKey);
                photoCount = photoCount + count;
            }
        }
        return (items.size() != 0 && photoCount != 0);
    }

    /**
     * Missing files are ignored, and errors are only logged.
     */
    private void deleteItemCacheFile(String itemID) {
        try {
            File cacheFile = new File(getCartCachePath(app, itemID));
            if (cacheFile.exists() && cacheFile.isFile()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean parseItemHelper(CartItem item, String size, JSONObject json) {
        if (json == null)
            return false;

        boolean ret = false;
        try {

            int count = 0;
            if (!json.isNull(Cart.countKey)) {
                count = json.getInt(Cart.countKey);
            }

            if (!json.isNull("none_bleed_area")) {
                item.noneBleedArea = json.optBoolean("none_bleed_area");
            }

            if (!json.isNull("finish")) {
                String finishType = json.getString("finish");
                item.setSizeProject(size, finishType);
            } else {
                String finishType = AppEdition.defaultFinish;

                ArrayList<String> list = (ArrayList<String>) Price.getInstance().getMaterialKeys();
                if ((list != null) && (list.size() > 0)) {
                    finishType = list.get(0);
                }

                item.setSizeProject(size, finishType);
            }
            item.setSizeCount(size, count);
            if (!json.isNull("relativeZoom")) {
                PhotoEditHelper.ImageMeta imgMeta = new PhotoEditHelper.ImageMeta();
                imgMeta.zoom = (float) json.getDouble("relativeZoom");
                if (!json.isNull("rotate")) {
                    imgMeta.rotate = (float) json.getDouble("rotate");
                }
                if (!json.isNull("grayed")) {
                    boolean gray = json.getBoolean("grayed");
                    if (gray) {
                        imgMeta.filterEffect = PhotoEditHelper.ImageMeta.filterGray;
                    } else {
                        imgMeta.filterEffect = PhotoEditHelper.ImageMeta.filterNone;
                    }
                }

                if (!json.isNull("relativeOffsetX")) {
                    imgMeta.offsetX = (float) json.getDouble("relativeOffsetX");
                }
                if (!json.isNull("relativeOffsetY")) {
                    imgMeta.offsetY = (float) json.getDouble("relativeOffsetY");
                }

                if (!json.isNull("flipped")) {
                    imgMeta.flipped = json.getBoolean("flipped");
                }

                if (!json.isNull("flippedV")) {
                    imgMeta.flippedV = json.getBoolean("flippedV");
                }

                if (!json.isNull("filterEffect")) {
                    imgMeta.filterEffect = json.getInt("filterEffect");
                }

                if (!json.isNull("bdr")) {
                    imgMeta.frameWidth = (float) json.getDouble("bdr");
                }

                item.setExifMeta(size, imgMeta);
            }

            ret = true;
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        return ret;
    }

    /**
     * Same as saveItemCache; updating an item means writing its cache file again.
     */
    public boolean updateItem(CartItem item) {
        return saveItemCache(item);
    }

    /**
     * Writes the item's JSON to its .psl path under the current cart's GUID. An item with an empty
     * id is not written and returns false.
     */
    public boolean saveItemCache(CartItem item) {
        boolean bRet = false;
        try {
            JSONObject json = item.toJson();
            String fileName = getCartCachePath(app, item.getItemId());
            if (!TextUtils.isEmpty(item.getItemId())) {
                bRet = JsonFiles.saveJSONToFile(fileName, json);
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return bRet;
    }

    /**
     * Builds a flat map from "<itemId>－<sizeKey>", joined by a full-width hyphen, to the frame
     * width of that size, using 0 when there is no edit meta. Easel sizes are left out. An item
     * "p1" whose size "4x6" has frame width 0.05 gives {"p1－4x6": 0.05}.
     */
    public JSONObject buildItemMetaJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();

            List<CartItem> cartItems = this.getItems();

            for (CartItem oneItem : cartItems) {

                List<String> keys = oneItem.getSizeKeys();
                if (keys == null) {
                    continue;
                }

                String key1 = oneItem.getItemId();

                for (String key2 : keys) {
                    if (SizeCatalog.isEaselType(key2)) {
                        continue;
                    }
                    PhotoEditHelper.ImageMeta imgMeta = oneItem.getExifMeta(key2);
                    float borderWidth = 0;
                    if (imgMeta != null) {
                        borderWidth = imgMeta.frameWidth;
                    }
                    String key = String.format("%s－%s", key1, key2);
                    json.put(key, borderWidth);
                }
            }
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }

        return json;
    }

    /**
     * Writes the frame map to the current cart's photoFrames.json and returns false for a null
     * map.
     */
    public boolean savePhotoFrames(JSONObject json) {
        boolean bRet = false;
        if (json == null)
            return false;
        try {
            String fileName = getPhotoFramesCachePath(app);
            bRet = JsonFiles.saveJSONToFile(fileName, json);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return bRet;
    }

    /**
     * Reverses buildItemMetaJson by looking up each item and size under the same hyphenated key
     * and setting only frameWidth, creating edit meta when missing. It returns true for any
     * non-null map, even if an exception stopped it part way.
     */
    public boolean restorePhotoFrameMeta(JSONObject json) {

        if (json == null) {
            return false;
        }

        try {
            List<CartItem> cartItems = this.getItems();

            for (CartItem oneItem : cartItems) {

                List<String> keys = oneItem.getSizeKeys();

                if (keys == null) {
                    continue;
                }

                String key1 = oneItem.getItemId();

                for (String key2 : keys) {

                    if (SizeCatalog.isEaselType(key2)) {
                        continue;
                    }

                    String key = String.format("%s－%s", key1, key2);

                    if (json.isNull(key)) {
                        continue;
                    }

                    PhotoEditHelper.ImageMeta imgMeta = oneItem.getExifMeta(key2);
                    if (imgMeta == null) {
                        imgMeta = new PhotoEditHelper.ImageMeta();
                    }
                    imgMeta.frameWidth = (float) json.getDouble(key);
                    oneItem.setExifMeta(key2, imgMeta);
                }
            }

        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
        return true;
    }

    /**
     * Reads the current cart's frame file and applies it. If the file yields no JSON,
     * restorePhotoFrameMeta returns false without error.
     */
    public void loadPhotoFrames() {

        try {
            JSONObject json = JsonFiles.getJSONFormFile(getPhotoFramesCachePath(app));

            restorePhotoFrameMeta(json);
        } catch (Exception e) {
            AppLogger.sendExceptionToGA(e);
        }
    }

    public void removeUpsellGiftBoxCount() {
        if (upsellItem != null) {
            List<String> keys = upsellItem.getProductKeys();
            // only the first gift box product is removed
            for(String key : keys) {
                if (UpsellProductRegistry.getInstance().isGiftBox(key)) {
                    upsellItem.removeProductCount(key);
                    break;
                }
            }
        }
    }

    /**
     * Adds or replaces one label and stores the whole object's text under refCartIdsKey.
     */
    public void addRefCartId(String key, String value) {
        try {
            if (refCartIds == null) {
                refCartIds = new JSONObject();
            }
            refCartIds.put(key, value);
            AppPreferences.instance().putString(Cart.refCartIdsKey, refCartIds.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An absent or empty stored value leaves refCartIds as it is.
     */
    public void loadRefCartIds() {
        String strJson = AppPreferences.instance().getString(Cart.refCartIdsKey,(String)null);
        if (!TextUtils.isEmpty(strJson)) {
            try {
                refCartIds = new JSONObject(strJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes only the stored text; the in-memory object is kept.
     */
    public void clearRefCartIds() {
        AppPreferences.instance().remove(Cart.refCartIdsKey);
    }

    public void resetSplitFlag() {
        this.splitFlag = false;
    }

    /**
     * Splits off the current order: the label is "R" plus the number of existing references, so
     * two references give "R2", and it maps to the old GUID. Items without a cartIdx get that
     * label. Promo codes are cleared and a new cart is created. The items stay in memory and their
     * caches are written again, which puts the files under the new GUID's folder. US carts go back
     * to standard shipping.
     */
    public boolean splitOrder() {

        if (splitFlag) {
            return true;
        }

        boolean bRet = false;
        try {
            String currCartID = Cart.getInstance().getCartGuid();
            if (refCartIds == null) {
                refCartIds = new JSONObject();
            }
            // Counting the existing entries gives each split or copy the next free label.
            String toAdd = String.format(Locale.getDefault(), "R%d", refCartIds.length());

            addRefCartId(toAdd, currCartID);
            List<CartItem> items = Cart.getInstance().getItems();

            for (CartItem item : items) {
                // Items keep a label they already have, so later splits do not relabel earlier
                // ones.
                if (item.getCartIdx().length() < 1) {
                    item.setCartIdx(toAdd);
                }
            }

            Cart.getInstance().clearPromoCodes();
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_UPSELL_SPLITORDER);
            // createNewCart changes the GUID that getCartCachePath reads, so the cache writes
            // below target the new folder.
            Cart.getInstance().createNewCart();

            for (CartItem item : items) {
                saveItemCache(item);
            }

            if (RegionHelper.isUS()) {
                Cart.getInstance().setShippingMethod(Cart.standardShipping);
            }
            bRet = true;

            splitFlag = true;
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }

        return bRet;
    }

    /**
     * Like splitOrder without the one-time guard, and it does not reset shipping. It records the
     * reference, sets the copy flag, drops the first gift-box product, removes items that exist
     * only for an upsell, and clears products on the others before moving them to a new GUID.
     */
    public boolean copyOrder() {
        boolean bRet = false;
        try {
            String currCartID = Cart.getInstance().getCartGuid();
            if (refCartIds == null) {
                refCartIds = new JSONObject();
            }
            String toAdd = String.format(Locale.getDefault(), "R%d", refCartIds.length());

            addRefCartId(toAdd, currCartID);
            markCopyOrderStored();
            removeUpsellGiftBoxCount();
            List<CartItem> cartItems = Cart.getInstance().getItems();

            for (CartItem item : cartItems) {
                if (item.isJustForUpsell()) {
                    Cart.getInstance().removeItem(item);
                    continue;
                } else {
                    if (item.getCartIdx().length() < 1) {
                        item.setCartIdx(toAdd);
                    }
                    item.clearProducts();
                }
            }

            // A second snapshot is taken after the removals, so only the remaining items are
            // cached again.
            List<CartItem> items = Cart.getInstance().getItems();

            Cart.getInstance().clearPromoCodes();
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_COPYORDER);
            Cart.getInstance().createNewCart();

            for (CartItem item : items) {
                saveItemCache(item);
            }

            bRet = true;
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
        return bRet;
    }

    /**
     * The copy-order flag is a plain boolean preference that loadFromJson and reorderFromJson set
     * as well, and clearCopyOrderFlag removes.
     */
    public void markCopyOrderStored() {
        AppPreferences.instance().putBoolean(Cart.copyOrderStoredKey, true);
    }

    public boolean isCopyOrderStored() {
        boolean isStored = false;
        try {
            isStored = AppPreferences.instance().getBoolean(Cart.copyOrderStoredKey, false);
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
        return isStored;
    }

    public void clearCopyOrderFlag() {
        try {
            if (AppPreferences.instance().contains(Cart.copyOrderStoredKey)) {
                AppPreferences.instance().remove(Cart.copyOrderStoredKey);
            }
        } catch (Exception e) {
            AppLogger.error(e.toString());
        }
    }

    /**
     * Imports a cart in the export format into this cart. promoType routes promoCode to the
     * matching setter, and an unknown type is ignored. Each item is parsed and its raw JSON stored
     * with saveItemJson under the path built from cartID. The upselling ids are then rebuilt from
     * "upsellings". A missing items array throws after the promo code was already applied, and the
     * method returns false.
     */
    public boolean loadFromJson(JSONObject json) {
        boolean bRet = false;
        try {
            isImported = true;
            String cartID = json.optString("cartID");
            JSONArray items = json.optJSONArray("items");
            markCopyOrderStored();

            String promoType = json.optString("promoType");
            if (!TextUtils.isEmpty(promoType)){
                String promoCode = json.optString("promoCode");
                switch (promoType) {
                    case "user":
                        this.setPromoCode(promoCode);
                        break;
                    case "overlay":
                        this.setPromoOverlayCode(promoCode);
                        break;
                    case "notification_promocode":
                        this.setNotificationPromoCode(promoCode);
                        break;
                    case "deeplink":
                        this.setDeepLinkPromoCode(promoCode);
                        break;
                }
            }

            for (int ii = 0; ii < items.length(); ii++) {
                JSONObject oneItem = (JSONObject) items.get(ii);
                this.parseItemFromJson(oneItem);
                // The upsell items from UpsellFlow are handed to DealsManager once for each parsed
                // item.
                DealsManager.getInstance().addCartItems(UpsellFlow.getInstance().getUpsellItems());
                saveItemJson(cartID, oneItem);
            }

            // Old upselling state is cleared first so that only the imported ids remain.
            clearAllUpsellings();
            JSONArray upsellingIds = json.optJSONArray("upsellings");
            if (upsellingIds != null) {
                for(int ii = 0; ii < upsellingIds.length(); ii++) {
                    addUpsellingId(upsellingIds.getString(ii));
                }
            }

            bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(e.toString());
        }
        return bRet;
    }

    /**
     * Starts a reorder. It clears promo codes, reads is_reorder (true when absent) and the reorder
     * and template ids, creates a new cart and then takes the JSON cartID as its GUID. If cartID
     * is missing, optString gives an empty GUID. Items, gift message and upselling state are
     * restored afterwards.
     */
    public boolean reorderFromJson(JSONObject json) {
        boolean bRet = false;
        try {
            String cartID = json.optString("cartID");
            JSONArray items = json.optJSONArray("items");
            markCopyOrderStored();
            clearPromoCodes();

            isReorder = LegacyUtils.optBoolean(json, "is_reorder", true);
            reorderId = json.optString("reorder_id");
            templateId = json.optString("template_id");

            AnalyticsTracker.getInstance().saveCartChange(getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
            createNewCart();
            setCartGuid(cartID);

            for (int ii = 0; ii < items.length(); ii++) {
                JSONObject oneItem1 = (JSONObject) items.get(ii);
                this.parseItemFromJson(oneItem1);
                DealsManager.getInstance().addCartItems(UpsellFlow.getInstance().getUpsellItems());
                saveItemJson(cartID, oneItem1);
            }

            this.setGiftMessage(json.optString("gift_message"));
            // setGiftMessage does not store anything, so the message is written to preferences
            // here for loadGiftInfo.
            AppPreferences.instance().putString("cart_gift_message", json.optString("gift_message"));

            //Restore upselling information
            clearAllUpsellings();
            JSONArray upsellingIds = json.optJSONArray("upsellings");
            if (upsellingIds != null) {
                for(int ii = 0; ii < upsellingIds.length(); ii++) {
                    addUpsellingId(upsellingIds.getString(ii));
                }
            }
            // Results are restored before final results on purpose: saveUpsellingFinalResult marks
            // a product modified only when a result for it already exists.
            JSONObject upsellingResults = json.optJSONObject("upselling_results");
            if (upsellingResults != null) {
                Iterator<String> objects = upsellingResults.keys();
                while (objects.hasNext()) {
                    String key = objects.next();
                    boolean value = LegacyUtils.optBoolean(upsellingResults, key, true);
                    saveUpsellingResult(key, value);
                }
            }
            JSONObject upsellingFinalResults = json.optJSONObject(Cart.upsellingFinalResultKey);
            if (upsellingFinalResults != null) {
                Iterator<String> objects = upsellingFinalResults.keys();
                while (objects.hasNext()) {
                    String key = objects.next();
                    JSONObject upsellState = upsellingFinalResults.optJSONObject(key);
                    if (upsellState != null) {
                        // A missing flag is read as true, so a state object such as {"selected":
                        // false} restores as selectable and disabled with selected false.
                        boolean selectable = LegacyUtils.optBoolean(upsellState, Cart.selectableKey, true);
                        boolean selected = LegacyUtils.optBoolean(upsellState, Cart.selectedKey, true);
                        boolean disabled = LegacyUtils.optBoolean(upsellState, Cart.disabledKey, true);
                        saveUpsellingFinalResult(key, selectable, selected, disabled);
                    }
                }
            }

            bRet = true;

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(e.toString());
        }
        return bRet;
    }

    /**
     * Writes the JSON to the .psl path whose file name is built from the given cart id, inside the
     * current cart's GUID folder.
     */
    public boolean saveItemJson(String cartID, JSONObject json) {
        boolean bRet = false;
        try {
            String fileName = getCartCachePath(app, cartID);
            bRet = JsonFiles.saveJSONToFile(fileName, json);
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.sendExceptionToGA(e);
        }
        return bRet;
    }

    public boolean isSelectPhotoOverlayShown() {
        return selectPhotoOverlayShown;
    }

    /**
     * Both this flag and the initial count below are stored at once; restoreCart reloads them, and
     * createNewCart resets them.
     */
    public void setSelectPhotoOverlayShown(boolean isShown) {
        selectPhotoOverlayShown = isShown;
        AppPreferences.instance().putBoolean("selectPhoto_OverlayShown", isShown);
    }

    public void loadSelectPhotoOverlayShown() {
        selectPhotoOverlayShown = AppPreferences.instance().getBoolean("selectPhoto_OverlayShown", false);
    }

    public int getSelectPhotoInitialCount() {
        return selectPhotoInitialCount;
    }

    public void setSelectPhotoInitialCount(int count) {
        this.selectPhotoInitialCount = count;
        AppPreferences.instance().putInt("selectPhoto_InitialCount", count);
    }

    public int getInitialSelectPhotoCount() {
        return getSelectPhotoInitialCount();
    }

    public void setInitialSelectPhotoCount(int count) {
        setSelectPhotoInitialCount(count);
    }

    public void loadSelectPhotoInitialCount() {
        this.selectPhotoInitialCount = AppPreferences.instance().getInt("selectPhoto_InitialCount", 0);
    }

    /**
     * Adds the item once for each of its product keys of this type that has a positive count. An
     * item holding two such products appears twice in the result.
     */
    public List<CartItem> getItemsForType(UpsellProductRegistry.UpsellProductType type) {
        List<CartItem> result = new ArrayList<>();
        List<CartItem> cartItems = getItems();

        for (int i = 0; i < cartItems.size(); i++) {
            CartItem item = cartItems.get(i);
            List<String> productKeys = item.getProductKeys();
            for (int ii = 0; ii < productKeys.size(); ii++) {
                if (item.getProductCount(productKeys.get(ii)) > 0) {
                    if (UpsellProductRegistry.getInstance().isProductOfType(productKeys.get(ii), type)) {
                        result.add(item);
                    }
                }
            }
        }
        return result;
    }

    public List<CartItem> getItemsByType(UpsellProductRegistry.UpsellProductType type) {
        return getItemsForType(type);
    }

    public List<CartItem> getProductsListByGroupId(UpsellProductRegistry.UpsellProductType type) {
        return getItemsForType(type);
    }

    /**
     * Like getItemsForType but for any product, so an item with three counted products is listed
     * three times.
     */
    public List<CartItem> getItemsWithCount() {
        List<CartItem> result = new ArrayList<CartItem>();
        List<CartItem> cartItems = getItems();

        for (int i = 0; i < cartItems.size(); i++) {
            CartItem item = cartItems.get(i);
            List<String> productKeys = item.getProductKeys();
            for (int ii = 0; ii < productKeys.size(); ii++) {
                if (item.getProductCount(productKeys.get(ii)) > 0) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Removes the count and edit meta of every product of this type from the affected items.
     */
    public void clearUpsellSelections(UpsellProductRegistry.UpsellProductType type) {
        List<CartItem> items = getItemsForType(type);
        for (CartItem item : items) {
            List<String> productsOfType = item.getProductKeysByType(type);
            for (String productKey : productsOfType) {
                item.removeProductCount(productKey);
                item.removeEditMeta(productKey);
            }
        }
    }

    /**
     * Stores the step by label; loadScreenIndex turns the label back into a step with fromString.
     */
    public void setMarketCollectIndex(AnalyticsTracker.CheckoutStep step) {
        marketCollectIndex = step;
        AppPreferences.instance().putString("MarketCollect_ScreenIndex", step.getLabel());
    }

    public AnalyticsTracker.CheckoutStep getMarketCollectIndex() {
        return marketCollectIndex;
    }

    public void clearMarketCollectIndex() {
        marketCollectIndex = AnalyticsTracker.CheckoutStep.INDEX_INVALID;
        AppPreferences.instance().remove("MarketCollect_ScreenIndex");
    }

    public void setTemplateId(String id) {
        this.templateId = id;
    }

    /**
     * Returns false for null or for an item already staged, and true when the item was added to
     * the pending list.
     */
    public boolean addPendingAdd(CartItem item) {
        if (item != null) {
            if (pendingAdds.contains(item)) {
                return false;
            } else {
                synchronized (pendingAdds) {
                    return pendingAdds.add(item);
                }
            }
        }
        return false;
    }

    public boolean addPendingRemove(CartItem item) {
        boolean bRet =false;
        if (item != null) {
            if (pendingRemoves.contains(item)) {
                return false;
            } else {
                synchronized (pendingRemoves) {
                    bRet = pendingRemoves.add(item);
               }
            }
        }
        return bRet;
    }

    /**
     * Pending adds are applied before pending removes, so an item staged both ways ends up
     * removed, and removal also deletes its cache file. Both lists are emptied once applied.
     */
    public void applyPendingChanges() {
        if (pendingAdds != null && !pendingAdds.isEmpty()) {
            for (CartItem item : pendingAdds) {
                synchronized (items) {
                    items.add(item);
                    saveItemCache(item);
                }
            }
            pendingAdds.clear();
        }

        if (pendingRemoves != null && !pendingRemoves.isEmpty()) {
            for (CartItem item : pendingRemoves) {
                synchronized (items) {
                    removeItemById(item.getItemId());
                }
            }
            pendingRemoves.clear();
        }
    }

    /**
     * Deletes any cache files named after the staged adds and empties both pending lists without
     * changing the items list.
     */
    public void discardPendingChanges() {
        if (pendingAdds != null && !pendingAdds.isEmpty()) {
            for (CartItem item : pendingAdds) {
                synchronized (items) {
                    deleteItemCacheFile(item.getItemId());
                }
            }
        }
        pendingAdds.clear();
        pendingRemoves.clear();
    }

    public void setOneTileOverlayShown(boolean isShown) {
        oneTileOverlayShown = isShown;
        AppPreferences.instance().putBoolean("cart_one_tile_overlay_displayed", isShown);
    }

    public boolean isOneTileOverlayShown() {
        return oneTileOverlayShown;
    }

    /**
     * Writes false and then removes the key, so a later loadOneTileOverlayFlag finds nothing and
     * keeps the field's current value.
     */
    private void clearOneTileOverlayFlag() {
        setOneTileOverlayShown(false);
        AppPreferences.instance().remove("cart_one_tile_overlay_displayed");
    }

    /**
     * Reads the stored flag only when the key exists.
     */
    private void loadOneTileOverlayFlag() {
        if (AppPreferences.instance().contains("cart_one_tile_overlay_displayed")) {
            oneTileOverlayShown = AppPreferences.instance().getBoolean("cart_one_tile_overlay_displayed", false);
        }
    }

    public void setAdd78OverlayShown(boolean isShown) {
        add78OverlayShown = isShown;
        AppPreferences.instance().putBoolean("cart_add_7_8_overlay_displayed", isShown);
    }

    public boolean hasOneTileOverlayShown() {
        return oneTileOverlayShown;
    }

    private void clearAdd78OverlayFlag() {
        setAdd78OverlayShown(false);
        AppPreferences.instance().remove("cart_add_7_8_overlay_displayed");
    }

    /**
     * Reads the stored flag only when the key exists, like the one-tile flag.
     */
    private void loadAdd78OverlayFlag() {
        if (AppPreferences.instance().contains("cart_add_7_8_overlay_displayed")) {
            add78OverlayShown = AppPreferences.instance().getBoolean("cart_add_7_8_overlay_displayed", false);
        }
    }

    /**
     * Cuts the id at its first underscore, so "abc_123" gives "abc". Ids with no underscore, empty
     * ids or null come back unchanged.
     */
    public static String getOriginalItemID(String itemId) {
        if (!TextUtils.isEmpty(itemId) && itemId.contains("_")) {
            return itemId.substring(0, itemId.indexOf("_"));
        }
        return itemId;
    }

    /**
     * Any underscore in the id counts as a duplicate, which matches the suffix the add methods
     * append.
     */
    public static boolean isDuplicatedItem(String itemId) {
        if (TextUtils.isEmpty(itemId))
            return false;

        return itemId.contains("_");
    }

    /**
     * Empty or null objects are ignored. Each new object is appended to the array, but the
     * preference holds only the latest one, so after a restart loadAppsFlyerData restores just
     * that object.
     */
    public void addAppsFlyerData(JSONObject data) {
        if (data != null && data.length() > 0) {
            appsFlyerData.put(data);
            AppPreferences.instance().putString("appsflyer_data", data.toString());
        }
    }

    /**
     * Passes the stored object through addAppsFlyerData, which appends it and writes the same
     * preference again.
     */
    public void loadAppsFlyerData() {
        String json = AppPreferences.instance().getString("appsflyer_data", "");
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject data = new JSONObject(json);
            addAppsFlyerData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the stored object; the in-memory array keeps its entries.
     */
    public void clearAppsFlyerData() {
        AppPreferences.instance().remove("appsflyer_data");
    }

    /**
     * Holds one Cart for each CartType. The carts are created lazily under the Cart.class lock,
     * and currentType decides which one getInstance returns.
     */
    public static class CartRegistry {

        static private Cart normalCart;
        static private Cart pcuCart;
        static private Cart myDealCart;

        static private CartType currentType = CartType.NormalPrint;

        static public void setCurrentCartType(CartType type) {
            currentType = type;
        }
        /**
         * Compares the id with the normal, my-deal and PCU carts in that order. Each lookup
         * creates the cart if it does not exist yet, which runs its restore. Returns null when
         * none has that GUID.
         */
        static public Cart findCartByCardId(String cardId) {

            Cart cart = Cart.CartRegistry.getCartForType(Cart.CartType.NormalPrint);
            if (cart.getCartGuid().equals(cardId)) {
                return cart;
            }

            cart = Cart.CartRegistry.getCartForType(Cart.CartType.MyDealFromDrawer);
            if (cart.getCartGuid().equals(cardId)) {
                return cart;
            }

            cart = Cart.CartRegistry.getCartForType(Cart.CartType.PCUFromDeekLink);
            if (cart.getCartGuid().equals(cardId)) {
                return cart;
            }

            return null;
        }

        static Cart getCurrentCart() {
            return getCartForType(currentType);
        }

        /**
         * Anything other than the two special types, including null, maps to the normal print
         * cart.
         */
        static private Cart getCartForType(CartType type) {
            synchronized (Cart.class) {
                if (type == CartType.PCUFromDeekLink) {
                    if (pcuCart == null) {
                        pcuCart = new Cart(PurpleRainApp.getLastInstance(), CartType.PCUFromDeekLink);
                    }
                    return pcuCart;
                } else if (type == CartType.MyDealFromDrawer) {
                    if (myDealCart == null) {
                        myDealCart = new Cart(PurpleRainApp.getLastInstance(), CartType.MyDealFromDrawer);
                    }
                    return myDealCart;
                } else {
                    if (normalCart == null) {
                        normalCart = new Cart(PurpleRainApp.getLastInstance(), CartType.NormalPrint);
                    }
                    return normalCart;
                }
            }
        }

        /**
         * Clears only the slot of the current type, so the next getCurrentCart builds a new Cart
         * that reloads its GUID and data from storage.
         */
        static void clearCartForType() {
            if (currentType == CartType.PCUFromDeekLink) {
                pcuCart = null;
            } else if (currentType == CartType.MyDealFromDrawer) {
                myDealCart = null;
            } else {
                normalCart = null;
            }
        }

    }
}
