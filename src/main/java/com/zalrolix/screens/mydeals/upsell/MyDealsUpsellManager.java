/*
 * Keeps, in one lazily created instance, the state of the deals list and the post-order upsell
 * flow: pending and selected offers, the offer and product type on screen, related cart item ids,
 * the entry group with its tracking source, and several flags. Offers come from JSON arrays passed
 * to UpsellProductFactory.loadOffers after resetUpsellState empties the lists.
 * launchUpsellForGroup opens a screen chosen by currentProductType, so setProductAndUpsell must
 * run first. setGroupAndFlag sets the cart type, resets MDCart and the flags, and changes what
 * isFlagO, isFlagP, getOrderType and archiveUpsellData return or do. Order id, last product type,
 * saved designs and deeplink history persist in SecurePreferences.
 */
package com.zalrolix.screens.mydeals.upsell;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.alnoro.wrenda.commonlibrary.base.BaseListener;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.AppNavigator;
import com.zalrolix.DealsManager;
import com.zalrolix.common.AsyncJob;
import com.zalrolix.common.BannerLoader;
import com.zalrolix.common.MDCart;
import com.zalrolix.mug.MyDealsManager;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.mc.McManager;
import com.zalrolix.screens.mydeals.upsell.page.MDFullScreenImageActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.GiftBlanketTemplates;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDAnimationGifPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDComboPbPtPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDFCPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDGiftPCAReactiveActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDInkPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.MDPhotoBookPCAActivity;
import com.zalrolix.screens.mydeals.upsell.product.pca.PcaVideoPlayer;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoBookPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.PhotoTileGifPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.pcu.TilesPCUActivity;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDealsUpsellManager {
    /**
     * Log tag that leaveUpsellMode passes to ScreenLog.debug.
     */
    private static final String TAG = "h";

    /**
     * Uses the caption of the current offer as its id, so two offers with the same caption give
     * the same id; null while no offer is current.
     */
    public String getCurrentUpsellId() {
        if (currentUpsell != null) return currentUpsell.getCaption();
        return null;
    }

    /**
     * Of the three values only VARIATION_A changes behaviour here: hasPendingUpsells reports
     * nothing pending for it, without pruning the list.
     */
    public enum Variation {VARIATION_A, VARIATION_B, VARIATION_C}

    /**
     * In-memory pending flag; saveOrderPendingFlag keeps a separate persisted copy under
     * "order_pending_upsell". markOrderPendingUpsell sets both to true and leaveUpsellMode sets
     * both to false, while setOrderPendingUpsell and setPcaPending change only this field.
     */
    private boolean orderPendingUpsell = false;
    /**
     * The single shared instance, created on the first getInstance call and then kept for the life
     * of the process.
     */
    private static MyDealsUpsellManager instance;
    /**
     * Offers still to be shown, in list order. getUpsellList hands out copies;
     * removeExpiredUpsells, addSelectedUpsell and resetUpsellState change this list in place.
     */
    private ArrayList<UpsellOffer> upsellList = new ArrayList<>();
    /**
     * Offers the user picked; each add checks contains first, so an offer appears at most once,
     * compared with equals.
     */
    private ArrayList<UpsellOffer> selectedUpsells = new ArrayList<>();

    /**
     * Offer on screen now. setProductAndUpsell and setUpsellOffer set it, clearState and
     * resetCurrentUpsell clear it, and resetUpsellState leaves it as it is.
     */
    private UpsellOffer currentUpsell;
    /**
     * Reported by isUpsellEnabled; starts as true.
     */
    private boolean upsellEnabled = true;
    private boolean flagL = false;
    /**
     * Copied from DealsManager.isEnabled each time applyGroupState runs.
     */
    private boolean dealsEnabled = false;
    /**
     * While true, removeExpiredUpsells drops expedited-shipping offers and getOrderType can report
     * SPLIT_FIRST_ORDER. setDealsFlag sets it; resetUpsellState puts it back to false.
     */
    private boolean flagN = false;
    /**
     * Raw value; isFlagO reports false in its place whenever the group is a drawer or deeplink
     * one. applyGroupState sets it back to true.
     */
    private boolean flagO = true;
    /**
     * Raw value behind isFlagP, which hides it the same way for drawer and deeplink groups.
     * openNormalDeals sets it to true and applyGroupState sets it back to false.
     */
    private boolean flagP = false;
    /**
     * Set from the "mydeals_theme" field by loadUpsellData; isPromoHeaderEnabled reports the same
     * value.
     */
    private boolean holidayTheme = false;
    /**
     * Starts true; addSelectedUpsell turns it false when an offer is picked while upsellActive is
     * set.
     */
    private boolean flagR = true;
    /**
     * Whether an upsell page is open; setShowing, setDealOpened and prepareUpsell all write it,
     * and applyGroupState and resetUpsellState clear it.
     */
    private boolean upsellActive = false;

    /**
     * Id of the single cart item this flow added, not the item itself: readers look it up in
     * MDCart each time, so they see the cart's current entry.
     */
    private String cartItemId = null;
    /**
     * Tag to cart item id, for flows that add several items; putting a tag again replaces its id.
     * Read by getCartItems, getCartItem, getCartItemCount and getCartSize.
     */
    private HashMap<String, String> cartItemIds = new HashMap<>();

    /**
     * Entry group of the current flow, assigned by setGroupAndFlag; starts as NORMAL.
     */
    private DeeplinkUtils cartType = DeeplinkUtils.NORMAL;

    // shared upsell cache
    private static LruCache<String, Object> upsellCache = null;

    // leave upsell mode callback
    private UpsellCallback callback;

    /**
     * The deals' "photoUrl" as read by loadUpsellData; the face-detection job reads it in the
     * background and isBannerHeaderEnabled tests it for emptiness.
     */
    private String photoUrl = null;

    /** A pillow design page: how the deal asks it to check and refresh its selection. */
    public interface PillowActionListener extends UpsellCallback {
        boolean validateSelection();

        void onRefreshRequested();

        void setNextButtonEnabled(boolean enabled);
    }

    /**
     * Callback registered through setCallback, setUpsellCallback or addSelectedUpsell; every
     * method has an empty or forwarding default, so implementers override only what they need.
     * notifyCallback calls onUpsellClosed.
     */
    public interface UpsellCallback {
        default void onUpsellClosed() {
        }

        /**
         * Shared sink: setActionsVisible, onPurchaseStateChanged, onCartStateChanged and
         * onSizeStateChanged all forward their boolean here unless overridden, so one override
         * covers all four.
         */
        default void onStateChanged(boolean canChoose) {
        }

        default void setActionsVisible(boolean visible) {
            onStateChanged(visible);
        }

        default void onPurchaseStateChanged(boolean purchased) {
            onStateChanged(purchased);
        }

        /** The design fragments tell their host whether the cart now holds their item / a size is chosen. */
        default void onCartStateChanged(boolean hasItems) {
            onStateChanged(hasItems);
        }

        default void onSizeStateChanged(boolean selected) {
            onStateChanged(selected);
        }

        /** While a design fragment loads, its host may show a progress indicator. */
        default void setProgressVisible(boolean visible) {
        }

        /** The design fragment whose selection is in the cart rebuilds it when next resumed. */
        default void markNeedsRefresh() {
        }

        /**
         * Does nothing by default and, unlike the boolean methods above, does not forward to
         * onStateChanged.
         */
        default void onVisibilityChanged(boolean visible) {
        }
    }

    /**
     * In-memory order id; setOrderId mirrors it into SecurePreferences and getStoredOrderId falls
     * back to that copy when this is null.
     */
    private String orderId;

    /**
     * Static and shared by every reader of the product type; getProductType restores it from
     * "last_product_type" when null, and setProductAndUpsell and leaveUpsellMode write both the
     * field and the stored name.
     */
    private static ProductType currentProductType;

    /**
     * Read here only by hasPendingUpsells.
     */
    private Variation variation;

    /**
     * Order id given to setProductUpsellAndOrder; kept apart from orderId and not persisted.
     */
    private String splitOrderId;

    /**
     * Last key given to setCacheKey, which also preloads the banner for it.
     */
    private String cacheKey;

    /**
     * Kept until replaced, since setListener ignores null.
     */
    private BaseListener listener;

    /**
     * Private so the only instance comes from getInstance.
     */
    private MyDealsUpsellManager() {
    }

    /**
     * Created on the first call; every later call returns the same object.
     */
    public static MyDealsUpsellManager getInstance() {
        if (instance == null) {
            instance = new MyDealsUpsellManager();
        }
        return instance;
    }

    public UpsellOffer getCurrentUpsell() {
        return currentUpsell;
    }

    /**
     * Returns a copy, so callers can sort or trim it without changing the pending list; with no
     * offers it returns a new empty list.
     */
    public ArrayList<UpsellOffer> getUpsellList() {
        if (this.upsellList != null && this.upsellList.size() > 0) return new ArrayList<UpsellOffer>(this.upsellList);
        return new ArrayList<>();
    }

    /**
     * Built on first use with a capacity equal to the number of pending offers, or 10 when there
     * are none: with 4 offers it holds 4 entries and evicts the least recently used after that.
     * The capacity stays fixed until resetUpsellState drops the cache, after which the next call
     * sizes it again from the new list.
     */
    public LruCache<String, Object> getUpsellCache() {
        if (upsellCache == null) {
            int cacheSize = (upsellList!= null && upsellList.size() > 0) ? upsellList.size() : 10;
            upsellCache = new LruCache<String, Object>(cacheSize);
        }
        return upsellCache;
    }

    /**
     * Gives whatever MDCart.findItemById returns for the stored id, looked up anew on each call;
     * null when no id is stored here.
     */
    public MDCart.MDCartItem getCurrentCartItem() {
        if (cartItemId != null) {
            return MDCart.getInstance().findItemById(cartItemId);
        }
        return null;
    }

    /**
     * A null item leaves the previous id in place; clearCurrentCartItem or clearCartItems drop it.
     */
    public void setCurrentCartItem(MDCart.MDCartItem item) {
        if (item != null) cartItemId = item.getItemId();
    }

    /**
     * Clears both the single id and every tagged id; the items themselves stay in MDCart.
     */
    public void clearCartItems() {
        cartItemId = null;
        cartItemIds.clear();
    }

    /**
     * One lookup per tagged id, in the HashMap's order, which is not the order of putCartItem
     * calls; an id that findItemById cannot resolve adds whatever it returns, so the list can hold
     * nulls. The single cartItemId is not included.
     */
    public List<MDCart.MDCartItem> getCartItems() {
        if (cartItemIds != null) {
            ArrayList<String> bgpcuKeys = new ArrayList<>(cartItemIds.values());
            List<MDCart.MDCartItem> result = new ArrayList<MDCart.MDCartItem>();
            for (int i = 0; i < bgpcuKeys.size(); i++) {
                result.add(MDCart.getInstance().findItemById(bgpcuKeys.get(i)));
            }
            return result;
        }
        return null;
    }

    public MDCart.MDCartItem getCartItem(String tag) {
        // The tag must map to a non-null id; the map is then read a second time for the lookup.
        if (cartItemIds != null && cartItemIds.get(tag) != null) {
            return MDCart.getInstance().findItemById(cartItemIds.get(tag));
        }
        return null;
    }

    public void putCartItem(String tag, MDCart.MDCartItem item) {
        // Ignores a null item or an empty tag; a tag already present gets the new item's id.
        if (item != null && !TextUtils.isEmpty(tag)) cartItemIds.put(tag, item.getItemId());
    }

    /**
     * Counts tagged ids that still resolve to a cart item; only when no tagged ids are stored does
     * it fall back to the single current item, giving 0 or 1.
     */
    public int getCartItemCount() {
        int result = 0;
        if (cartItemIds == null) {
            if (getCurrentCartItem() == null)
                return 0;
            else
                result = 1;
        } else {
            // The for loop is the whole then-branch, so the else below belongs to this size check.
            // Example: tags a and b, with b's id no longer found in the cart, give 1.
            if (cartItemIds.values().size() > 0)
                for (Map.Entry<String, String> entry : cartItemIds.entrySet()
                        ) {
                    if (getCartItem(entry.getKey()) != null)
                        result++;
                }
            else if (getCurrentCartItem() == null)
                result = 0;
            else
                result = 1;

        }
        return result;
    }

    /**
     * get the number of cart items pending to be upsell.
     */
    public int getCartSize() {
        // Counts stored ids without asking MDCart whether the items still exist, unlike
        // getCartItemCount. Example: three tagged ids give 3 even if two of the items were
        // removed; with no tags, a non-empty cartItemId gives 1.
        int result = 0;
        if (cartItemIds == null) {
            if (TextUtils.isEmpty(cartItemId))
                return 0;
            else
                result = 1;
        } else {
            if (cartItemIds.values().size() > 0)
                result = cartItemIds.values().size();
            else if (TextUtils.isEmpty(cartItemId))
                result = 0;
            else
                result = 1;

        }
        return result;
    }

    public boolean hasPendingUpsells() {
        // For VARIATION_A it returns false before pruning, so expedited-shipping offers stay in
        // the list in that case.
        if (variation == Variation.VARIATION_A) return false;
        // Pruning first keeps offers that removeExpiredUpsells would drop out of the answer; this
        // call changes upsellList.
        removeExpiredUpsells();
        return this.upsellList != null && this.upsellList.size() > 0;
    }

    /**
     * remove expedited shipping upsells from the pending list while flagN is set.
     *
     * @return whether any upsell was removed
     */
    public boolean removeExpiredUpsells() {
        // Returns false and removes nothing while flagN is false.
        boolean expShipping = false;
        for (int i = 0; i < upsellList.size(); i++) {
            UpsellOffer offer = upsellList.get(i);
            // isExpShippingUpsell does not read its product type argument, so null is passed.
            if (flagN && isExpShippingUpsell(null, offer)) {
                // The index steps back after a removal so the offer that shifted into slot i is
                // checked too. Example: expedited-shipping offers at positions 0 and 1 both go,
                // because after removing position 0 the loop looks at position 0 again.
                upsellList.remove(i--);
                expShipping = true;
            }
        }
        return expShipping;
    }

    public boolean isUpsellActive() {
        return upsellActive;
    }

    public void setUpsellActive(boolean active) {
        this.upsellActive = active;
    }

    /**
     * user have selected the item, add it to selectedUpsells and reset the product's cached state
     */
    public void addSelectedUpsell(UpsellOffer upsell) {
        // A null offer changes nothing, not even flagR.
        if (upsell == null) return;
        // Picking an offer while an upsell page is active clears flagR.
        if (upsellActive)
            setFlagR(false);
        if (!selectedUpsells.contains(upsell)) selectedUpsells.add(upsell);
        // A picked offer moves to the end of the pending list, or is dropped from it when the
        // current product type is GIFTBOX or unknown. Example: pending a, b, c with type MUG and a
        // picked gives b, c, a.
        if (upsellList.contains(upsell)) {
            upsellList.remove(upsell);
            if (currentProductType != null && currentProductType != ProductType.GIFTBOX) {
                upsellList.add(upsell);
            }
        }

        // With a product type set, MDCart forgets its upsell selections for that type; when the
        // flow came from a deeplink, the saved design data for that type also goes to history and
        // is cleared.
        if (currentProductType != null) {
            MDCart.getInstance().clearUpsellSelections(currentProductType);
            if (cartType != null && DeeplinkUtils.isFromDeeplink(cartType)) {
                archiveUpsellData(currentProductType);
            }
        }

        // Only the first product's sku decides which stores are reset; a sku can match several
        // checks, and a pillow sku resets both PillowItemManager and DreamyItemStore. An offer
        // with no products resets none.
        List<ProductConfig> products = upsell.getProducts();
        if (products != null && products.size() > 0) {
            if (UpsellProductFactory.getInstance().isMug(products.get(0).getSku()))
                MugItemManager.getInstance().reset();
            if (UpsellProductFactory.getInstance().isPillow(products.get(0).getSku()))
                PillowItemManager.getInstance().reset();
            if (UpsellProductFactory.getInstance().isJournal(products.get(0).getSku()))
                JournalItemManager.getInstance().reset();
            if (UpsellProductFactory.getInstance().isBlanket(products.get(0).getSku()))
                BlanketItemManager.getInstance().resetBlanket();
            if (UpsellProductFactory.getInstance().isMask(products.get(0).getSku()))
                MaskCaptionManager.getInstance().reset();
            if (UpsellProductFactory.getInstance().isPopsocket(products.get(0).getSku()))
                PopSocketManager.getInstance().reset();
            if (UpsellProductFactory.getInstance().isPillow(products.get(0).getSku()))
                DreamyItemStore.getInstance().clearAll();
            if (DealsManager.isPhotoBundleType(products.get(0).getSku()))
                PhotoBundleItemManager.getInstance().clear();
            if (UpsellProductFactory.getInstance().isDynamic(products.get(0).getSku())) {
                DynamicItemManager.getInstance().clearDynamicItems();
            }
        }
    }

    /**
     * A design fragment put its product in the cart: the current offer counts as selected (its
     * items go into the cart JSON) and the fragment hears when upsell mode ends (callback). Null:
     * the product was taken out again. The cart's counts stay as the fragment set them.
     */
    public void addSelectedUpsell(UpsellCallback selected) {
        // The callback is replaced even when null, so a null call also forgets any earlier
        // callback.
        setCallback(selected);
        if (selected == null) {
            // Removing an offer that is not in the list, or a null current offer, changes nothing.
            selectedUpsells.remove(currentUpsell);
        } else if (currentUpsell != null && !selectedUpsells.contains(currentUpsell)) {
            selectedUpsells.add(currentUpsell);
        }
    }

    public ArrayList<UpsellOffer> getSelectedUpsells() {
        // Returns a copy with the current offer appended when it is not yet selected. Example:
        // selected a and current b give a, b; if b is already selected the result is just the
        // selection.
        ArrayList<UpsellOffer> result = new ArrayList<UpsellOffer>(selectedUpsells);
        if (currentUpsell != null && !selectedUpsells.contains(currentUpsell))
            result.add(currentUpsell);
        return result;
    }

    public String getSplitOrderId() {
        return splitOrderId;
    }

    /**
     * Null removes the stored key, so getStoredOrderId then returns an empty string until a new id
     * is set.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
        if (orderId == null) {
            SecurePreferences.instance().remove("mydealslib__upsell_order_id");
        } else {
            SecurePreferences.instance().putString("mydealslib__upsell_order_id", this.orderId);
        }
    }

    /**
     * whether the sku belongs to a known upsell product.
     */
    public boolean hasUpsellProduct(String sku) {
        // True as soon as one UpsellProductFactory classifier accepts the sku; the || chain stops
        // at the first match, so the order of checks only affects how many run.
        if (UpsellProductFactory.getInstance().isGiftbox(sku) ||
                UpsellProductFactory.getInstance().isFrame(sku) ||
                UpsellProductFactory.getInstance().isEasel(sku) ||
                UpsellProductFactory.getInstance().isCanvas(sku) ||
                UpsellProductFactory.getInstance().isPhotobook(sku) ||
                UpsellProductFactory.getInstance().isTshirt(sku) ||
                UpsellProductFactory.getInstance().isPillow(sku) ||
                UpsellProductFactory.getInstance().isPlate(sku) ||
                UpsellProductFactory.getInstance().isWallframe(sku) ||
                UpsellProductFactory.getInstance().isPoster(sku) ||
                UpsellProductFactory.getInstance().isTote(sku) ||
                UpsellProductFactory.getInstance().isMug(sku) ||
                UpsellProductFactory.getInstance().isAcrylic(sku) ||
                UpsellProductFactory.getInstance().isOrnament(sku) ||
                UpsellProductFactory.getInstance().isJournal(sku) ||
                UpsellProductFactory.getInstance().isGrocery(sku) ||
                UpsellProductFactory.getInstance().isPuzzle(sku) ||
                UpsellProductFactory.getInstance().isMagnet(sku) ||
                UpsellProductFactory.getInstance().isBlanket(sku) ||
                UpsellProductFactory.getInstance().isMask(sku) ||
                UpsellProductFactory.getInstance().isDynamic(sku) ||
                UpsellProductFactory.getInstance().isPopsocket(sku) ||
                UpsellProductFactory.getInstance().isHolidayCard(sku) ||
                UpsellProductFactory.getInstance().isPhotobookGif(sku) ||
                UpsellProductFactory.getInstance().isPhotoTile(sku) ||
                UpsellProductFactory.getInstance().isPhotoTilesGif(sku) ||
                UpsellProductFactory.getInstance().isComboPbPtPca(sku) ||
                UpsellProductFactory.getInstance().isTile(sku) ||
                UpsellProductFactory.getInstance().isInk(sku) ||
                UpsellProductFactory.getInstance().isFc(sku) ||
                UpsellProductFactory.getInstance().isStamp(sku) ||
                UpsellProductFactory.getInstance().isWoodenheart(sku) ||
                UpsellProductFactory.getInstance().isPhotobundle(sku) ||
                UpsellProductFactory.getInstance().isGiftGif(sku) ||
                UpsellProductFactory.getInstance().isGift(sku))
            return true;
        return false;
    }

    public boolean isDealsEnabled() {
        return dealsEnabled;
    }

    public boolean isFlagN() {
        return flagN;
    }

    public boolean isFlagO() {
        // Reports false for drawer and deeplink groups while leaving the stored value untouched,
        // so switching back to another group shows it again.
        boolean flag_O = flagO;
        if (DeeplinkUtils.isFromDrawer(cartType) || DeeplinkUtils.isFromDeeplink(cartType))
            flag_O = false;
        return flag_O;
    }

    public void setFlagO(boolean flagO) {
        this.flagO = flagO;
    }

    public boolean isFlagP() {
        // Same rule as isFlagO: drawer and deeplink groups read false without the field changing.
        boolean _flagP = flagP;
        if (DeeplinkUtils.isFromDrawer(cartType) || DeeplinkUtils.isFromDeeplink(cartType))
            _flagP = false;
        return _flagP;
    }

    public void setFlagP(boolean flagP) {
        this.flagP = flagP;
    }

    public boolean isHolidayTheme() {
        return holidayTheme;
    }

    public boolean isFlagR() {
        return flagR;
    }

    public void setFlagR(boolean flagR) {
        this.flagR = flagR;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        // Preloading starts on every call, even when the key is unchanged.
        this.cacheKey = cacheKey;
        BannerLoader.getInstance().preloadBanner(cacheKey);
    }

    public void setHolidayTheme(boolean holidayTheme) {
        this.holidayTheme = holidayTheme;
    }

    public boolean isUpsellEnabled() {
        return upsellEnabled;
    }

    public ProductType getProductType() {
        // Restored only while the static field is null; once set, the stored value is no longer
        // read.
        if (currentProductType == null) {
            try {
                // try to restore state
                String productTypeStr = SecurePreferences.instance().getString("last_product_type", (String) null);
                if (!TextUtils.isEmpty(productTypeStr)) {
                    // valueOf throws for a stored name that matches no enum constant; the catch
                    // prints it and the result stays null.
                    currentProductType = ProductType.valueOf(productTypeStr);
                }


            } catch (Exception e) {
                // failed to restore state
                e.printStackTrace();
            }
        }
        return currentProductType;
    }

    /**
     * Returns exactly what getProductType returns, null included.
     */
    public ProductType getProductTypeOrDefault() {
        return getProductType();
    }

    public void setProductAndUpsell(ProductType productType, UpsellOffer upsell) {
        // productType must be non-null, because name() is called on it right away. For DYNAMIC,
        // upsell must also be non-null and have at least one product.
        MyDealsUpsellManager.currentProductType = productType;
        // Persisted at once so getProductType can restore the type after the process restarts.
        SecurePreferences.instance().putString("last_product_type", currentProductType.name());
        this.currentUpsell = upsell;
        // Runs for every product type, before the template manager is updated below.
        TemplateCache.getInstance().restoreSnapshot();

        // Dynamic offers take their template id from the first product's dynamic name; any other
        // type resets DynamicTemplateManager so no template id carries over.
        if (productType == ProductType.DYNAMIC) {
            GiftBlanketTemplates.refreshGiftBlanketTemplatesIfEmpty(upsell);
            DynamicTemplateManager.getInstance().setTemplateId(upsell.getProducts().get(0).getDynamicName());
        } else {
            DynamicTemplateManager.getInstance().reset();
        }
    }

    public void setProductUpsellAndOrder(ProductType productType, UpsellOffer upsell, String orderId) {
        // Same as setProductAndUpsell, plus the split order id, which is not persisted.
        setProductAndUpsell(productType, upsell);
        this.splitOrderId = orderId;
    }

    public void setListener(BaseListener listener) {
        // Null is ignored, so an earlier listener stays.
        if (listener != null) {
            this.listener = listener;
        }
    }

    public BaseListener getListener() {
        return listener;
    }

    public boolean isCurrentUpsellExpShipping(ProductType productType) {
        return isExpShippingUpsell(productType, currentUpsell);
    }

    private boolean isExpShippingUpsell(ProductType productType, UpsellOffer upsellOffer) {
        // The productType argument is not read. The result is true only when the first product's
        // sku equals "exp_shipping_up" and UpsellProductFactory also classifies it as a gift box;
        // a null offer gives false, and any exception, such as an offer without products, is
        // swallowed and gives false.
        boolean result = false;
        try {
            String sku = "";
            if (upsellOffer != null) {
                sku = upsellOffer.getProducts().get(0).getSku();
                if (UpsellProductFactory.getInstance().isGiftbox(sku) && sku.equals("exp_shipping_up")) {
                    result = true;
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Add upsell to upsell list
     */
    public void addUpsell(UpsellOffer upsell) {
        // No null or duplicate check; the offer goes to the end of the pending list.
        upsellList.add(upsell);
    }


    public final void openDealsFromDrawer(Activity activity) {
        // Reloads the cached deals first, which can replace the pending list; if that leaves no
        // offers the user is sent back instead.
        loadUpsellData();
        if (getInstance().getUpsellList().size() > 0) {
            // The group is set before the activity starts; setGroup runs applyGroupState, which
            // empties MDCart for this non-normal group.
            setGroup(DeeplinkUtils.DEALS_FROM_DRAWER);
            Intent intent = new Intent(activity, MyDealsListActivity.class);
            // CLEAR_TOP brings an existing list activity to the front and finishes those above it,
            // instead of stacking a second list.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(AppResources.TransitionAnim.enter, AppResources.TransitionAnim.exit);
        } else {
            AppNavigator.myDealsBack(null, null);
        }
    }

    public final void openNormalDeals(Activity activity) {
        // Uses the offers already loaded; nothing is reloaded here.
        if (getInstance().getUpsellList().size() > 0) {

            // setGroup below runs applyGroupState, which sets flagP back to false, so after this
            // method flagP reads false.
            getInstance().setFlagP(true);
            MyDealsUpsellManager.getInstance().clearCartItems();
            setGroup(DeeplinkUtils.NORMAL_DEALS);
            Intent intent = new Intent(activity, MyDealsListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.overridePendingTransition(AppResources.TransitionAnim.enter, AppResources.TransitionAnim.exit);
        } else
            AppNavigator.myDealsBack(null, null);
    }

    public UpsellOffer parseUpsell(JSONObject jsonObject) {
        // jsonObject must not be null. Only a "post_upsell" object with a non-null "products" key
        // reaches the factory; anything else gives null.
        final JSONObject upsellJo = jsonObject.optJSONObject("post_upsell");
        if (upsellJo != null && upsellJo.has("products") && !upsellJo.isNull("products")) {
            UpsellOffer upsellOffer = UpsellProductFactory.getInstance().createOffer(upsellJo);
            if (upsellOffer == null) return null;
            return upsellOffer;
        }

        return null;
    }

    /**
     * Same as launchUpsellForGroup with no group.
     */
    @Deprecated
    public final void launchUpsell(final Activity activity, JSONObject jsonObject) {
        launchUpsellForGroup(activity, null, jsonObject);
    }

    public final void launchUpsellForGroup(final Activity activity, final DeeplinkUtils group, JSONObject jsonObject) {
        // The offer is parsed again here; the product type and current offer must already be set,
        // since the switch below reads currentProductType and most cases change currentUpsell, not
        // this parsed offer.
        UpsellOffer upsellOffer = this.parseUpsell(jsonObject);
        if (upsellOffer == null) {
            // Nothing to show: the user goes back and the group is not changed.
            AppNavigator.myDealsBack(null, null);
            return;
        }
        // update the state of Upsell.
        UpsellProductFactory.getInstance().updateFinalizeState(upsellOffer);

        if (group == null) {
            // Without an explicit group, NORMAL_POST_PCU is set only when the deals origin is not
            // an mc origin; otherwise the current group is kept.
            if (!McManager.getInstance().isMcOrigin(DealsManager.getInstance().getOrigin())) {
                getInstance().setGroup(DeeplinkUtils.NORMAL_POST_PCU);
            }
        } else {
            getInstance().setGroup(group);
        }

        // Everything below runs in one try: an exception, such as a null currentProductType
        // reaching the switch, is only printed, no screen opens and no transition is applied.
        try {
            // we cached the order_id and set it for upsell.
            String orderId = getInstance().getStoredOrderId();
            String shippingMethod = MDCart.getInstance().getShippingMethod();
            // getJSONObject throws when "post_upsell" is missing, but parseUpsell above already
            // required it.
            JSONObject upsellJo = jsonObject.getJSONObject("post_upsell");
            // optString gives an empty string for a missing key, which picks the default button
            // text below and keeps the existing external url.
            String ctaButtonName = "";
            String ctaButtonUrl = "";
            if (upsellJo != null) {
                ctaButtonName = jsonObject.getJSONObject("post_upsell").optString("cta_button_name");
                ctaButtonUrl = jsonObject.getJSONObject("post_upsell").optString("cta_button_url");
            }

            Intent intent;
            switch (currentProductType) {

                // Cases that set a button write it into the first product of currentUpsell: the
                // cta name if present, else the default text; the url replaces the external url
                // only when present.
                case FC:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    // These screens get only the stored order id; the full-screen image screens
                    // further down get the whole order JSON and the shipping method instead.
                    intent = new Intent(activity, MDFCPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case INK:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, MDInkPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case STAMP:
                    // No intent is built here; the navigator opens the stamp upsell with the
                    // checkout source.
                    AppNavigator.myDealsGoFPUpsell(ProductType.STAMP, MyDealsSource.pcu, false, UpsellSource.CHECKOUT);
                    break;
                case PCA:
                    // PCA passes the order JSON and shipping method rather than the order id, and
                    // sets no button text.
                    intent = new Intent(activity, MDPhotoBookPCAActivity.class);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case COMBO_PB_PT_PCA:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, MDComboPbPtPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOTILES_GIF:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, PhotoTileGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOTILE:
                    // The tile, photobook and animation cases fall back to defaultCtaTextPhoto;
                    // the other button cases fall back to defaultCtaText.
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaTextPhoto));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, TilesPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOBOOK:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaTextPhoto));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, PhotoBookPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PHOTOBOOK_GIF:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaTextPhoto));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, PhotoBookGifPCUActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case ANIMATION_GIF:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaTextPhoto));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, MDAnimationGifPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GIFT:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, MDGiftPCAActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    // The dialog flag is true only when the order-complete message flag is exactly "1".
                    intent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(currentUpsell.getProducts().get(0).getShowOrderCompleteMessage()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GIFT_VIDEO:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    // Plays the first product as a video instead of starting an activity here; the
                    // transition below still runs.
                    PcaVideoPlayer.getInstance().play(activity, currentUpsell.getProducts().get(0));
                    break;
                case GIFT_GIF:
                    if (!TextUtils.isEmpty(ctaButtonName))
                        currentUpsell.getProducts().get(0).setButton(ctaButtonName);
                    else
                        currentUpsell.getProducts().get(0).setButton(AppContext.getApplication().getString(AppResources.StringIds.defaultCtaText));
                    if (!TextUtils.isEmpty(ctaButtonUrl))
                        currentUpsell.getProducts().get(0).setExternalUrl(ctaButtonUrl);
                    intent = new Intent(activity, MDGiftPCAReactiveActivity.class);
                    intent.putExtra("INTENT_PARAM_ORDER_ID", orderId);
                    intent.putExtra("INTENT_PARAM_SHOW_DIALOG", "1".equals(currentUpsell.getProducts().get(0).getShowOrderCompleteMessage()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case TSHIRT:
                    // Each product opens MDFullScreenImageActivity with its own screen number,
                    // together with the order JSON, the shipping method and the product type.
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 2);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PILLOW:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 3);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case PLATE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 4);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case WALLFRAME:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 5);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case CANVAS_SHIP:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 9);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case EASEL:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 8);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;


                case POSTER:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 6);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case MUG:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 10);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case ACRYLIC:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 11);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case ORNAMENT:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 12);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case WOODENHEART:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 20);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case JOURNAL:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 13);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case GROCERY:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 14);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case PUZZLE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 15);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case MAGNET:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 16);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case BLANKET:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 18);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case TOTE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 7);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
                case TILE:
                    intent = new Intent(activity, MDFullScreenImageActivity.class);
                    intent.putExtra("INTENT_PARAM_SRCEEN", 17);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case DYNAMIC:
                    // Unlike the cases above, this reads the offer parsed in this call. The
                    // templates entry is cast unchecked to designs keyed by name and may be null.
                    ProductConfig product = upsellOffer.getProducts().get(0);
                    final HashMap<String, DynamicProductDesign> designs = (HashMap<String, DynamicProductDesign>) TemplateKind.getInstance().getTemplates().get(product.getDynamicName());

                    // A welcome flag on the product, or a "welcome" design, opens the full-screen
                    // screen first; otherwise the template activity opens straight away.
                    if (product.isWelcome() || (designs != null && designs.containsKey("welcome"))) {
                        intent = new Intent(activity, MDFullScreenImageActivity.class);
                        intent.putExtra("INTENT_PARAM_SRCEEN", 24);
                    } else {
                        intent = new Intent(activity, MDUpsellTemplateActivity.class);
                    }
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    // Marks this launch as not coming from the deals list.
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;

                case HOLIDAY_CARD:
                    // Once the holiday card PCU has been shown, the card activity opens directly;
                    // before that, screen 0 of the full-screen activity opens.
                    if (MDCardCacheManager.getInstance().hasPCUShown()) {
                        intent = new Intent(activity, MDHolidayCardActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                    } else {
                        intent = new Intent(activity, MDFullScreenImageActivity.class);
                        intent.putExtra("INTENT_PARAM_FROM", UpsellSource.CHECKOUT);
                        intent.putExtra("INTENT_PARAM_SRCEEN", 0);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);
                    }
                    break;
                default:
                    // Any type without its own case, such as GIFTBOX, opens the generic upsell
                    // activity with the order JSON.
                    intent = new Intent(activity, MDUpsellActivity.class);
                    intent.putExtra("orderInfo", jsonObject.toString());
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_PRODUCT", currentProductType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                    break;
            }

            // Applied once after whichever case ran, including STAMP and GIFT_VIDEO where no
            // activity was started here.
            activity.overridePendingTransition(AppResources.TransitionAnim.enter, AppResources.TransitionAnim.exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * clears the upsell lists and the shared cache.
     */
    public void resetUpsellState() {
        // Also resets flagN and upsellActive; the current offer, cart ids, group and order id are
        // left as they are.
        if (this.upsellList != null) this.upsellList.clear();
        if (this.selectedUpsells != null) this.selectedUpsells.clear();

        flagN = false;

        if (upsellCache != null) {
            // Evicting and then dropping the cache lets the next getUpsellCache size it from the
            // new offer count.
            upsellCache.evictAll();
            upsellCache = null;
        }

        upsellActive = false;
        // Only a request; the runtime may ignore it.
        System.gc();
    }

    /**
     * persists whether the order has a pending upsell.
     */
    private void saveOrderPendingFlag(boolean flag) {
        // Persisted copy only; the in-memory orderPendingUpsell field is separate.
        SecurePreferences.instance().putBoolean("order_pending_upsell", flag);
    }

    /**
     * We restore the order_id from sharedPrefrence
     *
     * @return the current or stored order id, empty if none
     */
    public String getStoredOrderId() {


        // The in-memory id wins; the stored copy is read only when it is null, for example after a
        // restart.
        if (this.orderId != null) return this.orderId;
        return SecurePreferences.instance().getString("mydealslib__upsell_order_id", "");
    }

    public void setOrderPendingUpsell(boolean flag) {
        this.orderPendingUpsell = flag;
    }

    public boolean isOrderPendingUpsell() {
        return orderPendingUpsell;
    }

    public void markOrderPendingUpsell() {
        // Sets the in-memory flag and the persisted one together.
        MyDealsUpsellManager.getInstance().setOrderPendingUpsell(true);
        MyDealsUpsellManager.getInstance().saveOrderPendingFlag(true);
    }

    /**
     * this function will make sure the upsell manager back to initial status.
     */
    public void leaveUpsellMode() {
        // Returns the flow to its idle state but keeps the pending and selected offers and the
        // current offer; resetUpsell clears those too.
        ScreenLog.debug(TAG, "leaveUpsellMode");
        MyDealsUpsellManager.getInstance().saveOrderPendingFlag(false);
        // Clears the stored order id as well as the field.
        MyDealsUpsellManager.getInstance().setOrderId((String)null);
        MyDealsUpsellManager.getInstance().callback = null;
        MyDealsUpsellManager.getInstance().clearCartItems();
        // NORMAL_PRINT is persisted so a later restore in getProductType does not bring the old
        // upsell type back.
        currentProductType = ProductType.NORMAL_PRINT;
        SecurePreferences.instance().putString("last_product_type", currentProductType.name());
        MyDealsUpsellManager.getInstance().setOrderPendingUpsell(false);
        DynamicTemplateManager.getInstance().reset();
    }

    public void notifyCallback() {
        // The callback is kept after notifying, so a second call notifies it again.
        if (MyDealsUpsellManager.getInstance().callback != null) {
            MyDealsUpsellManager.getInstance().callback.onUpsellClosed();
        }
    }

    public void setCallback(UpsellCallback cb) {
        MyDealsUpsellManager.getInstance().callback = cb;
    }

    public void loadUpsellData() {
        // Cached deals JSON; nothing changes when it is null or its "list" array is missing or
        // empty, so earlier offers stay loaded.
        JSONObject nativeDealJson = MyDealsManager.getInstance().getCachedMyDeals();
        if (nativeDealJson != null) {
            if (nativeDealJson.optJSONArray("list") != null && nativeDealJson.optJSONArray("list").length() > 0) {
                // The reset happens only once a non-empty list is known, then the factory loads
                // the offers from it.
                getInstance().resetUpsellState();
                JSONArray dataLists = nativeDealJson.optJSONArray("list");
                UpsellProductFactory.getInstance().loadOffers(dataLists);

                // Photo, face detection and theme are updated only when loading left at least one
                // offer in upsellList.
                if (upsellList.size() > 0) {
                    photoUrl = nativeDealJson.optString("photoUrl");
                    try {
                        // Face detection runs as a background job that writes faceResult, so
                        // getFaceResult returns null or an earlier result until it finishes. The
                        // job reads the photoUrl field when it runs, not when it is created.
                        AsyncJob detectFace = new AsyncJob() {
                            @Override
                            protected void onPrepare() {
                                super.onPrepare();
                            }

                            @Override
                            protected void runInBackground() {
                                FaceDetector detector = FaceDetector.getInstance();
                                // With no detector the earlier faceResult is kept.
                                if (detector != null) {
                                    faceResult = detector.detectFaces(photoUrl);
                                }
                            }

                            @Override
                            protected void onResult() {
                            }
                        };
                        detectFace.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Any theme other than "holiday", compared case-insensitively, turns the
                    // holiday theme off; a missing field reads as "normal".
                    String themetype = nativeDealJson.optString("mydeals_theme", "normal");
                    getInstance().setHolidayTheme(themetype.equalsIgnoreCase("holiday"));
                }
            }
        }
    }

    /**
     * Written by the face-detection job started in loadUpsellData, or directly by setFaceResult.
     */
    private WDFaceResult faceResult;

    public WDFaceResult getFaceResult() {
        return faceResult;
    }

    public void setFaceResult(WDFaceResult faceResult) {
        this.faceResult = faceResult;
    }

    public void loadDealsList(JSONObject dealsJson) {
        // Unlike loadUpsellData this clears state unconditionally, then hands the factory the
        // "mydeals" array, which is null when that key is missing.
        getInstance().resetUpsellState();
        JSONArray dataLists = dealsJson.optJSONArray("mydeals");
        UpsellProductFactory.getInstance().loadOffers(dataLists);
    }

    public DeeplinkUtils getGroup() {
        return cartType;
    }

    public void resetGroup() {
        // Goes through setGroup, so the cart and flags are reset as for any group change.
        setGroup(DeeplinkUtils.NORMAL);
    }

    public void setGroup(DeeplinkUtils group) {
        // Same as setGroupAndFlag with the birthday marker off.
        this.setGroupAndFlag(group, false);
    }

    public void setGroupAndFlag(DeeplinkUtils group, boolean isBirthday) {
        // group must not be null: the tracking switch and getCode both dereference it. The order
        // is group, tracking source, cart type, then applyGroupState.
        cartType = group;
        updateTrackingSource(group, isBirthday);
        // The cart type follows the group's code: "drawer", "deeplink", or anything else for
        // normal print, in which case empty upsell items are also removed from the cart.
        if (group.getCode().equals("drawer")){
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.MyDealFromDrawer);
        } else if (group.getCode().equals("deeplink")) {
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.PCUFromDeekLink);
        } else {
            MDCart.CartHolder.setCurrentCartType(MDCart.CartType.NormalPrint);
            MDCart.getInstance().removeEmptyUpsellItems(MDCart.getInstance().getItems());
        }

        applyGroupState();
    }

    public void applyGroupState() {
        // Any code other than "normal" empties MDCart, so drawer and deeplink groups start from an
        // empty cart right after their cart type is set.
        if (cartType != null) {
            if(!cartType.getCode().equals("normal")){
                MDCart.getInstance().resetAll();
            }
        }
        // Each group change reads the deals switch again and puts flagO, flagP and upsellActive
        // back to their start values.
        MyDealsUpsellManager.getInstance().dealsEnabled = DealsManager.getInstance().isEnabled();
        MyDealsUpsellManager.getInstance().setFlagO(true);
        MyDealsUpsellManager.getInstance().setFlagP(false);
        MyDealsUpsellManager.getInstance().setUpsellActive(false);
    }

    /**
     * Tracking label for the flow; setGroupAndFlag and setSourceTag overwrite it.
     */
    private String trackingSource = DeeplinkUtils.NORMAL.getCode();

    private String sourceUrl;

    private void updateTrackingSource(DeeplinkUtils group, boolean isBirthday) {
        // A group without a case here keeps the previous source. isBirthday only matters for
        // PCU_FROM_DRAWER, and both deals groups share one label.
        switch (group) {
            case NORMAL:
                this.trackingSource = group.getCode();
                break;
            case DEALS_FROM_DRAWER:
            case DEALS_FROM_DEEPLINK:
                this.trackingSource = "mydeals_drawer";
                break;
            case PCU_FROM_DRAWER:
                if (isBirthday)
                    this.trackingSource = "deeplink_from_birthday";
                else
                    this.trackingSource = "deeplink_from_drawer";
                break;
            case PCU_FROM_DEEPLINK:
                this.trackingSource = "deeplink_from_mcmenu";
                break;
            case NORMAL_DEALS:
                this.trackingSource = "mydeals_after_pcu";
                break;
            case NORMAL_POST_PCU:
                this.trackingSource = "pcu";
                break;

        }
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public OrderType getOrderType() {
        // Checks run in this order: a deeplink group is a new order; a drawer group is new only
        // without a stored order id; otherwise flagN marks the first order of a split. Example: a
        // drawer group with a stored id and flagN true gives SPLIT_FIRST_ORDER.
        if (DeeplinkUtils.isFromDeeplink(getGroup())) {
            return OrderType.NEW_ORDER;
        } else if (DeeplinkUtils.isFromDrawer(getGroup()) && TextUtils.isEmpty(getStoredOrderId())) {
            // this is a new order
            return OrderType.NEW_ORDER;
        } else if (this.isFlagN()) {
            return OrderType.SPLIT_FIRST_ORDER;
        } else {
            return OrderType.NORMAL_ORDER;
        }
    }

    public String getTrackingSource() {
        return this.trackingSource;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    /**
     * In-memory set that addDeeplinkHistory merges with the stored set before each write.
     */
    private Set<String> deeplinkHistory = new HashSet<>();

    public void addDeeplinkHistory(String dealsHistoryData) {
        // Merging first keeps entries written earlier, for example before a restart; as a set, a
        // repeated entry is stored once.
        deeplinkHistory.addAll(SecurePreferences.instance().getStringSet("historyDeeplinkUrls", new HashSet<String>()));
        deeplinkHistory.add(dealsHistoryData);
        SecurePreferences.instance().putStringSet("historyDeeplinkUrls", deeplinkHistory);
    }

    public void saveUpsellData(ProductType productType, String upsellData) {
        // A null value changes nothing. productType must not be null, since its name builds the
        // timestamp key for every type.
        if (upsellData != null) {
            // MUG data lives under the plain key and every other type under a key with its name
            // appended; loadUpsellData(ProductType) reads the same keys.
            if (ProductType.MUG == productType) {
                SecurePreferences.instance().putString("upsellData", upsellData);
            } else {
                SecurePreferences.instance().putString("upsellData_" + productType.name(), upsellData);
            }

            // An empty value is still written but its timestamp is removed; any other value gets
            // the current time. Example: saving "" for MUG writes "" under "upsellData" and
            // removes "upsellData_ts_MUG".
            if (TextUtils.isEmpty(upsellData)) {
                SecurePreferences.instance().remove("upsellData_ts_" + productType.name());
            } else {
                SecurePreferences.instance().putLong("upsellData_ts_" + productType.name(), System.currentTimeMillis());
            }
        }
    }

    public String loadUpsellData(ProductType productType) {
        // Empty string when nothing is stored for the type.
        String upsellData = "";
        if (ProductType.MUG == productType) {
            upsellData = SecurePreferences.instance().getString("upsellData", "");
        } else {
            upsellData = SecurePreferences.instance().getString("upsellData_" + productType.name(), "");
        }

        return upsellData;
    }

    public void archiveUpsellData(ProductType productType) {
        String upsellData = loadUpsellData(productType);
        // Nothing happens when no data is stored.
        if (!TextUtils.isEmpty(upsellData)) {
            // True only for deeplink flows of these six types; their data is cleared without going
            // to the history.
            boolean itemDataIgnoredForArchive = (
                    cartType != null && DeeplinkUtils.isFromDeeplink(cartType) && (
                            ProductType.CANVAS_SHIP == productType ||
                                    ProductType.MUG == productType ||
                                    ProductType.BLANKET == productType ||
                                    ProductType.MASK == productType ||
                                    ProductType.POPSOCKET == productType ||
                                    ProductType.PILLOW == productType
                    )
            );

            // these product types are not archived when coming from a deeplink
            if(!itemDataIgnoredForArchive){
                addDeeplinkHistory(upsellData);
            }
            // Cleared whether archived or skipped, which also removes its timestamp.
            saveUpsellData(productType, "");
        }
    }

    /**
     * create a view for loading photo thumbnail
     */
    public void loadPhotoThumbnail(JSONObject jsonObject) {
        // Warms the BannerLoader cache for the deals photo through a throwaway ImageView, keyed by
        // buildThumbnailKey; a null JSON or an empty "photoUrl" does nothing.
        String url = null;

        if (jsonObject == null) return;
        url = jsonObject.optString("photoUrl");

        if (TextUtils.isEmpty(url)) return;

        // Can be null when the url lacks a guid or size parameter; it is passed on unchanged.
        String cacheKey = buildThumbnailKey(url);
        BannerLoader.getInstance().loadBannerFromUrl(url, cacheKey, new ImageSize(1000, 1000),
                new ImageView(AppContext.getApplication().getApplicationContext()), -1, null);

    }

    public String buildThumbnailKey(String url) {
        // The key hashes guid and size from the url's query together, so the same photo at another
        // size gets another key. Example: guid abc and size 640 hash the string "abc640". Either
        // parameter missing or empty gives null.
        if (TextUtils.isEmpty(url)) return null;
        String result = null;
        HashMap<String, String> params = DeviceUtils.urlGetParameters(url);
        String guid = params.get("guid");
        String size = params.get("size");
        if (!TextUtils.isEmpty(guid) && !TextUtils.isEmpty(size)) {
            result = HashUtils.getStringHash(guid + size);
        }
        return result;
    }

    // ---- members the deals facade and the deal screens call ----

    public UpsellOffer getCurrentOffer() {
        // This and the getters through getUpsellOffer all return the same current offer under
        // different names.
        return currentUpsell;
    }

    public UpsellOffer getCurrentProduct() {
        return currentUpsell;
    }

    public UpsellOffer getProductConfig() {
        return currentUpsell;
    }

    public UpsellOffer getUpsellData() {
        return currentUpsell;
    }

    public UpsellOffer getUpsellOffer() {
        return currentUpsell;
    }

    public void setUpsellOffer(UpsellOffer offer) {
        // Sets only the offer: unlike setProductAndUpsell it leaves the product type, its stored
        // name and the template state alone.
        this.currentUpsell = offer;
    }

    public void resetCurrentUpsell() {
        this.currentUpsell = null;
    }

    public UpsellProductFactory getProductFactory() {
        return UpsellProductFactory.getInstance();
    }

    public void setUpsellCallback(UpsellCallback cb) {
        setCallback(cb);
    }

    public void addUpsellOffer(UpsellOffer offer) {
        addUpsell(offer);
    }

    public boolean hasPendingDeals() {
        // Also prunes expedited-shipping offers, through hasPendingUpsells.
        return hasPendingUpsells();
    }

    public ArrayList<UpsellOffer> getUpsellProducts() {
        // A copy of the pending list, as from getUpsellList.
        return getUpsellList();
    }

    public void applyDealsJson(JSONObject dealsJson) {
        // Resets state unconditionally and loads from the "mydeals" array.
        loadDealsList(dealsJson);
    }

    /** the next pending offer after the current one, or null */
    public UpsellOffer getNextUpsell() {
        // First offer in list order that is neither the current one, compared by identity, nor
        // already selected, compared by equals.
        for (UpsellOffer offer : upsellList) {
            if (offer != currentUpsell && !selectedUpsells.contains(offer)) return offer;
        }
        return null;
    }

    public void clearCurrentCartItem() {
        // Drops only the single id; tagged ids stay.
        cartItemId = null;
    }

    public void setCartItem(MDCart.MDCartItem item) {
        setCurrentCartItem(item);
    }

    /** Clears what the last flow chose: the current offer, the selections and the cart ids. */
    public void clearState() {
        // The pending list, flags and group are left alone.
        currentUpsell = null;
        selectedUpsells.clear();
        clearCartItems();
    }

    public void clearUpsellItems() {
        // Same as clearState but the current offer stays.
        selectedUpsells.clear();
        clearCartItems();
    }

    public void clearDeals() {
        // Also clears the cached deals held by MyDealsManager.
        resetUpsellState();
        MyDealsManager.getInstance().clearCache();
    }

    public void resetUpsell() {
        // Lists and cache go first, then leaveUpsellMode returns the flow to idle.
        resetUpsellState();
        leaveUpsellMode();
    }

    /** Opens the deals list from the cached deals (the drawer entry). */
    public void openDeals(Activity activity) {
        openDealsFromDrawer(activity);
    }

    /** Opens the deals list again with the offers already loaded. */
    public void reopenDeals(Activity activity) {
        openNormalDeals(activity);
    }

    /** Opens the post-order offer carried by the order JSON. */
    public void openUpsell(Activity activity, JSONObject orderJson) {
        // The offer is parsed here to set the product type before launching, then parsed again
        // inside launchUpsellForGroup; an offer without a type leaves the previous product type in
        // place.
        UpsellOffer offer = orderJson != null ? parseUpsell(orderJson) : null;
        if (offer != null && offer.getType() != null) {
            setProductAndUpsell(offer.getType(), offer);
        }
        launchUpsellForGroup(activity, null, orderJson);
    }

    /** Offers for the deals list: the cached deals, loaded once when none are held. */
    public void prepareDealsList() {
        // Loads only when no offers are held, so an existing list is kept even if the cache
        // changed since.
        if (upsellList.isEmpty()) loadUpsellData();
    }

    public void prepareUpsell() {
        // Marks an upsell page active, which makes a later offer selection clear flagR.
        setUpsellActive(true);
    }

    /**
     * Read only by hasUpsellFlow.
     */
    private boolean upsellFlag = false;

    public void setUpsellFlag(boolean flag) {
        this.upsellFlag = flag;
    }

    public boolean hasUpsellFlow() {
        return upsellFlag;
    }

    public void setDealsFlag(boolean flag) {
        // Writes flagN, which removeExpiredUpsells and getOrderType read.
        this.flagN = flag;
    }

    /**
     * Stored and returned only; separate from the group held in cartType.
     */
    private DeeplinkUtils entryPoint = null;

    public void setEntryPoint(DeeplinkUtils entryPoint) {
        this.entryPoint = entryPoint;
    }

    public DeeplinkUtils getEntryPoint() {
        return entryPoint;
    }

    public void resetEntryPoint() {
        this.entryPoint = null;
    }

    public void setSourceTag(String tag) {
        // Overwrites the tracking label until the next group change sets it again.
        this.trackingSource = tag;
    }

    /**
     * Sent by getCartData together with dealsCode and the order id.
     */
    private String cartToken;
    private String dealsCode;

    public void setCartToken(String token) {
        this.cartToken = token;
    }

    public void setDealsCode(String code) {
        // The deals code also becomes the order id and is persisted; a null code removes the
        // stored order id.
        this.dealsCode = code;
        setOrderId(code);
    }

    /** The cart data sent with the deals order: its token, deals code and order id. */
    public JSONObject getCartData() {
        // org.json drops a key whose value is null on put, so an unset token or code leaves its
        // key out; order_id is an empty string when no id is known.
        JSONObject json = new JSONObject();
        try {
            json.put("cart_token", cartToken);
            json.put("deals_code", dealsCode);
            json.put("order_id", getStoredOrderId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setShowing(boolean showing) {
        // Same field as setDealOpened and prepareUpsell: upsellActive.
        setUpsellActive(showing);
    }

    public void setDealOpened(boolean opened) {
        setUpsellActive(opened);
    }

    public void setPcaPending(boolean pending) {
        // Changes only the in-memory pending flag, not the persisted one.
        setOrderPendingUpsell(pending);
    }

    /**
     * Stored and returned only; starts false.
     */
    private boolean showPromoOnLaunch = false;

    public boolean shouldShowPromoOnLaunch() {
        return showPromoOnLaunch;
    }

    public void setShowPromoOnLaunch(boolean show) {
        this.showPromoOnLaunch = show;
    }

    /** A promo header shows for the holiday theme. */
    public boolean isPromoHeaderEnabled() {
        return holidayTheme;
    }

    /** A banner header shows when the deals carry a photo. */
    public boolean isBannerHeaderEnabled() {
        return !TextUtils.isEmpty(photoUrl);
    }

    public void setShippingAddress(ShippingAddress address) {
        // A null address keeps the last stored one; otherwise the address is stored as its JSON
        // export string.
        if (address != null) {
            SecurePreferences.instance().putString("last_shipping_address", address.jsonExport().toString());
        }
    }

    public void setDefaultAddress(ShippingAddress address) {
        // Same as setShippingAddress.
        setShippingAddress(address);
    }

    /**
     * Back on a deal page: the saved design of a deeplink product is archived; the page itself
     * then handles back (false).
     */
    public boolean handleBackPressed(ProductType productType) {
        // Only deeplink flows archive the saved design for the type; the method returns false in
        // every case, leaving back handling to the page.
        if (DeeplinkUtils.isFromDeeplink(cartType)) {
            archiveUpsellData(productType);
        }
        return false;
    }
}
