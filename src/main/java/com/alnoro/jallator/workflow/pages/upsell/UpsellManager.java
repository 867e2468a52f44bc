/*
 * Keeps one shared store of upsell and "my deals" session state: the offered and accepted upsell
 * items, the current upsell product and its cart type, the source that led into upsell, and the
 * A/B settings read by loadAbTestConfig. The pending-order flag and the upsell order id are also
 * written to AppPreferences, so hasPendingUpsellOrder and notifyNoUpsell can ask the server to
 * finalize that order later. Drawer deals are fetched by requestMyDealsInfo and saved as JSON text
 * in preferences. loadMyDealsFromDrawer reads that text back, resets the lists and reloads items.
 * Choosing a source also sets Cart's current cart type and refreshes the banner state.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.faces.PhotoFaceSaver;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.AsyncJob;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.upsell.UpsellProductRegistry.UpsellItem;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiCallback;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.mug.MyDealsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpsellManager {

    private static UpsellManager instance = null;
    /**
     * Static, unlike the other state: setUpsellState writes it and addAcceptedProduct reads it to
     * decide whether a matched offer goes back into the list.
     */
    private static CheckoutFactory.CartType upsellProductType = null;
    private WDFaceResult faceResult;
    private String theme;
    private UpsellListener listener;
    /**
     * Offers still shown to the user; getUpsellProducts returns copies, while
     * removeInvalidProducts and addAcceptedProduct change this list in place.
     */
    private ArrayList<UpsellItem> upsellProducts = new ArrayList<>();
    private ArrayList<UpsellItem> acceptedProducts = new ArrayList<>();

    private boolean showAfterPcuNoThanks = true;
    private boolean showAfterPbPcuClick = false;
    private boolean bannerEnabled = false;
    private boolean removeInvalid = false;
    private boolean bannerPending = false;

    /**
     * Created on first setSelectedCartItem and dropped as a whole by clearSelectedCartItem, so a
     * null bundle means no item is selected.
     */
    private Bundle selectedBundle = null;

    public UpsellProductRegistry.UpsellItem getUpsellProduct() {
        return upsellProduct;
    }

    /**
     * Always returns a new list, empty when there are no offers, so callers can change it without
     * touching the manager's list.
     */
    public ArrayList<UpsellProductRegistry.UpsellItem> getUpsellProducts() {
        if(upsellProducts != null && upsellProducts.size() > 0) {
            return new ArrayList<>(upsellProducts);
        } else {
            return new ArrayList<>();
        }
    }

    public CartItem getSelectedCartItem() {
        if (null != selectedBundle)
            return (CartItem) selectedBundle.getParcelable("selectedCartItem");
        return null;
    }

    public void setSelectedCartItem(CartItem item) {
        if (selectedBundle == null) {
            selectedBundle = new Bundle();
        }
        selectedBundle.putParcelable("selectedCartItem", item);
    }

    public void clearSelectedCartItem() {
        selectedBundle = null;
    }

    /**
     * abTestVariation is null until loadAbTestConfig runs, and null is not VARIATION_A, so offers
     * are reported before the config is loaded. For other variations, matching offers are pruned
     * before the size check.
     */
    public boolean hasUpsellOffers() {
        if (abTestVariation == AbTestVariation.VARIATION_A) {
            return false;
        } else {
            removeInvalidProducts();
            return upsellProducts != null && upsellProducts.size() > 0;
        }
    }

    /**
     * Does nothing unless removeInvalid is set; then it drops every offer that
     * matchesShippingUpsell accepts and returns whether any were dropped.
     */
    public boolean removeInvalidProducts() {
        boolean removed = false;
        for (int i=0; i<upsellProducts.size(); i++) {
            UpsellItem product = upsellProducts.get(i);
            if (removeInvalid) {
                if (matchesShippingUpsell(null, product)) {
                    upsellProducts.remove(product);
                    removed = true;
                    // Steps back after a removal so the element that moved into slot i is checked
                    // too. With offers [X, Y] and X removed at i = 0, i becomes -1 and then 0, so
                    // Y is tested.
                    i--;
                }
            }
        }

        return removed;
    }

    /**
     * Ignores null. Otherwise it resets cart prices, records the item once, moves the first offer
     * of the same type, and clears the cart's upsell selections for the current upsell type.
     */
    public void addAcceptedProduct(UpsellProductRegistry.UpsellItem item) {
        if (item == null) {
            return;
        }
        if (bannerPending) {
            setSalesBannerVisible(false);
        }
        Cart.getInstance().resetPrices();
        if (!acceptedProducts.contains(item)) {
            acceptedProducts.add(item);
        }

        for (UpsellItem product : upsellProducts) {
            // Only the first offer with the item's type is handled. It is removed and appended
            // again at the end, except when the current upsell type is null or the gift-box type,
            // in which case it is dropped.
            if (product.getType() == item.getType()) {
                upsellProducts.remove(product);
                if (upsellProductType != null && upsellProductType != CheckoutFactory.CartType.UPSELL_GIFT_BOX) {
                    upsellProducts.add(product);
                }
                // The list was just changed inside an enhanced for loop, so the loop must stop
                // here; continuing to iterate an ArrayList after a structural change throws
                // ConcurrentModificationException.
                break;
            }
        }
        if(upsellProductType != null) {
            Cart.getInstance().clearUpsellSelections(UpsellProductRegistry.productConvertToType(upsellProductType));
        }
    }

    /**
     * Returns a copy of the accepted items, with the current upsell product added at the end when
     * it is set and not yet accepted.
     */
    public ArrayList<UpsellProductRegistry.UpsellItem> getAcceptedProducts() {
        ArrayList<UpsellProductRegistry.UpsellItem> retList = new ArrayList<>(acceptedProducts);
        if (upsellProduct != null && !acceptedProducts.contains(upsellProduct)) {
            //add to accepted products list.
            retList.add(upsellProduct);
        }
        return retList;
    }

    private UpsellProductRegistry.UpsellItem upsellProduct;

    private String upsellOrderId;
    private String promoCode;

    public boolean isBannerEnabled() {
        return bannerEnabled;
    }

    public void setBannerEnabled(boolean enabled) {
        bannerEnabled = enabled;
    }

    public boolean isRemoveInvalid() {
        return removeInvalid;
    }

    /**
     * Setting the flag prunes offers at once, so turning it on takes effect without waiting for
     * the next hasUpsellOffers call.
     */
    public void setRemoveInvalid(boolean removeInvalid) {
        this.removeInvalid = removeInvalid;
        removeInvalidProducts();
    }

    public boolean isShowAfterPcuNoThanks() {
        return showAfterPcuNoThanks;
    }

    public boolean isMydealsShowAfterPbPcuClick() {
        return showAfterPbPcuClick;
    }

    /**
     * Variation A of the "mydealsAbtest" configuration shows no deals, as in hasUpsellOffers.
     */
    public boolean isMyDealsEnable() {
        return abTestVariation != AbTestVariation.VARIATION_A;
    }

    // True if the key belongs to any known upsell product.
    public boolean isUpsellProduct(String key) {
        return UpsellProductRegistry.getInstance().isGiftBox(key)
                || UpsellProductRegistry.getInstance().isPhotobook(key)
                || UpsellProductRegistry.getInstance().isFrame(key)
                || UpsellProductRegistry.getInstance().isCanvas(key)
                || UpsellProductRegistry.getInstance().isPoster(key)
                || UpsellProductRegistry.getInstance().isAcrylic(key)
                || UpsellProductRegistry.getInstance().isPuzzle(key)
                || UpsellProductRegistry.getInstance().isPillow(key)
                || UpsellProductRegistry.getInstance().isBlanket(key)
                || UpsellProductRegistry.getInstance().isOrnament(key)
                || UpsellProductRegistry.getInstance().isTileSet(key)
                || UpsellProductRegistry.getInstance().isEasel(key)
                || UpsellProductRegistry.getInstance().isHolidayCard(key)
                || UpsellProductRegistry.getInstance().isMug(key)
                || UpsellProductRegistry.getInstance().isMagnet(key);
    }

    /**
     * Returns the current product's size ID, or null when no product is set.
     */
    public String getProductSizeId() {

        if (upsellProduct != null) {
            return upsellProduct.getSizeId();
        }
        return null;
    }

    /**
     * Chosen from the "mydealsAbtest" value; VARIATION_A disables deals in hasUpsellOffers and
     * isMyDealsEnable.
     */
    public enum AbTestVariation{
        VARIATION_A,
        VARIATION_B,
        VARIATION_C;
    }

    /**
     * onRefresh is sent through refreshBannerStateNotify; the listener is dropped by
     * leaveUpsellMode.
     */
    public interface UpsellListener {
        void onBannerChanged(boolean visible);
        void onRefresh();
    }

    public enum OrderType {
        NEW_ORDER,
        SPLIT_FIRST_ORDER,
        NORMAL_ORDER
    }

    /**
     * Each constant carries a source name. isFromDrawer and isFromDeeplink test that name, while
     * isPCU and isDeals test the constants themselves.
     */
    public enum UpsellSource {
        DEALS_FROM_DRAWER("drawer"),
        DEALS_FROM_DEEPLINK("drawer"),
        PCU_FROM_DEEPLINK("deeplink"),
        PCU_FROM_DRAWER("deeplink"),
        NORMAL("normal"),
        NORMAL_DEALS("normal"),
        NORMAL_POST_PCU("normal");

        private String sourceName = "";
        UpsellSource(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getSourceName() {
            return sourceName;
        }

        public static boolean isFromDrawer(UpsellSource source) {
            return "drawer".equals(source.sourceName);
        }

        public static boolean isFromDeeplink(UpsellSource source) {
            return "deeplink".equals(source.sourceName);
        }
        public static boolean isPCU(UpsellSource source) {
            return PCU_FROM_DEEPLINK == source || PCU_FROM_DRAWER == source ||
                    NORMAL_POST_PCU == source;
        }
        public static boolean isDeals(UpsellSource source) {
            return DEALS_FROM_DEEPLINK == source || DEALS_FROM_DRAWER == source ||
                    NORMAL_DEALS == source;
        }
    }

    private AbTestVariation abTestVariation;
    private UpsellSource upsellSource = UpsellSource.NORMAL;

    public AbTestVariation getAbTestVariation() {
        return abTestVariation;
    }

    private UpsellManager() {
    }

    /**
     * Created on first call; the private constructor means every caller shares this one instance
     * and its state.
     */
    public static UpsellManager getInstance() {
        if (instance == null) {
            instance = new UpsellManager();
        }
        return instance;
    }

    /**
     * A missing "mydealsAbtest" key reads as "A", and the match ignores case, so "b" selects
     * VARIATION_B. Any value other than A, B or C also falls back to VARIATION_A. The two display
     * flags default to true and false when absent.
     */
    public void loadAbTestConfig(JSONObject json) {
        // 获取返回的数据
        String abtest = json.optString("mydealsAbtest", "A");
        if(abtest.equalsIgnoreCase("A")) {
            abTestVariation = AbTestVariation.VARIATION_A;
        } else if(abtest.equalsIgnoreCase("B")) {
            abTestVariation = AbTestVariation.VARIATION_B;
        } else if(abtest.equalsIgnoreCase("C")) {
            abTestVariation = AbTestVariation.VARIATION_C;
        }
        else {
            abTestVariation = AbTestVariation.VARIATION_A;
        }
        showAfterPcuNoThanks = json.optBoolean("mydealsShowAfterPcuNoThanks", true);
        showAfterPbPcuClick = json.optBoolean("mydealsShowAfterPbPcuClick", false);
    }

    public CheckoutFactory.CartType getUpsellProductType() {
        return upsellProductType;
    }

    /**
     * Sets both the static cart type and the instance's current product; getProductSizeId,
     * getAcceptedProducts and isUpsellTypeActive read the product.
     */
    public void setUpsellState(CheckoutFactory.CartType upsellProductType, UpsellProductRegistry.UpsellItem upsellProduct) {
        UpsellManager.upsellProductType = upsellProductType;
        this.upsellProduct = upsellProduct;
    }

    public void setUpsellStateWithPromo(CheckoutFactory.CartType upsellProductType, UpsellProductRegistry.UpsellItem upsellProduct, String promoId) {
        setUpsellState(upsellProductType, upsellProduct);
        this.promoCode = promoId;
    }

    public boolean isUpsellTypeActive(CheckoutFactory.CartType type) {

        // The type is passed on, but the outcome depends on the product: see
        // matchesShippingUpsell.
        return matchesShippingUpsell(type, upsellProduct);
    }

    /**
     * Returns true only when the product's first entry has a key the registry counts as a gift box
     * and that key is "exp_shipping_up". A null product gives false. Any exception while reading
     * the first entry, such as an empty product list, is caught, and false is returned.
     */
    private boolean matchesShippingUpsell(CheckoutFactory.CartType type, UpsellProductRegistry.UpsellItem product) {
        boolean ret = false;
        boolean isGiftBox = (type != null) && (type == CheckoutFactory.CartType.UPSELL_GIFT_BOX);
        if (product != null) {
            try {
                java.util.List<UpsellProductRegistry.UpsellProduct> products = product.getProducts();
                String productKey = products.get(0).getKey();
                if (UpsellProductRegistry.getInstance().isGiftBox(productKey)) {
                    if (productKey.equals("exp_shipping_up")) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }
        return ret;
    }

    /**
     * Static cache that reset evicts and sets back to null.
     */
    static private LruCache<String, Object> productCache = null;

    public void addUpsellProduct(UpsellProductRegistry.UpsellItem item) {
        upsellProducts.add(item);
    }

    /**
     * Clears the offered and accepted lists, the removeInvalid flag, the cache and the
     * banner-pending flag. It leaves the current upsell product, the source, the order id and the
     * pending flag as they are, then asks the JVM for a garbage collection.
     */
    public void reset() {
        if (upsellProducts != null) {
            upsellProducts.clear();
        }
        if (acceptedProducts != null) {
            acceptedProducts.clear();
        }
        removeInvalid = false;
        if(productCache != null) {
            productCache.evictAll();
            productCache = null;
        }
        bannerPending = false;
        System.gc();
    }

    private static final String TAG = "c";

    private void setOrderPendingUpsell(boolean pending) {
        AppPreferences.instance().putBoolean("order_pending_upsell", pending);
    }

    /**
     * The in-memory id wins. Otherwise the persisted "upsell_order_id" is read, with empty text as
     * the default, so an id survives a process restart.
     */
    public String getUpsellOrderId() {
        if (upsellOrderId != null) {
            return upsellOrderId;
        } else {
            return AppPreferences.instance().getString("upsell_order_id", "");
        }
    }

    /**
     * A null id removes the stored key, so later reads fall back to the empty default rather than
     * to an old id.
     */
    public void setUpsellOrderId(String orderId) {
        upsellOrderId = orderId;
        if (upsellOrderId == null) {
            AppPreferences.instance().remove("upsell_order_id");
        } else {
            AppPreferences.instance().putString("upsell_order_id", upsellOrderId);
        }
    }

    private boolean isOrderPendingUpsell() {
        return AppPreferences.instance().getBoolean("order_pending_upsell", false);
    }

    public void markOrderPendingUpsell() {
        setOrderPendingUpsell(true);
    }

    /**
     * Clears both persisted markers (the pending flag and the order id), the listener and the
     * selected cart item. It leaves the offered and accepted lists alone.
     */
    public void leaveUpsellMode() {
        ScreenLog.debug(TAG, "leaveUpsellMode");
        setOrderPendingUpsell(false);
        setUpsellOrderId(null);
        listener = null;
        clearSelectedCartItem();
    }

    /**
     * Both are needed: a non-empty order id and the pending flag set by markOrderPendingUpsell.
     */
    public boolean hasPendingUpsellOrder() {
        return !TextUtils.isEmpty(getUpsellOrderId()) && isOrderPendingUpsell();
    }

    /**
     * onFinished runs at once, before finalizeOrder is sent; onResult comes later with the server
     * reply.
     */
    private void requestResetPay(final ResetPayCallback callback, String orderId) {
        ScreenLog.debug(TAG, "request_ResetPay");
        if (callback != null) {
            callback.onFinished();
        }

        ServerApi.EmptyApiCallback cb = new ServerApi.EmptyApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Upsell mode is left only on success; on error the order id and pending flag
                // stay, so hasPendingUpsellOrder stays true and a later notifyNoUpsell sends the
                // request again.
                leaveUpsellMode();
                if (callback != null) {
                    callback.onResult(response);
                }
            }

            @Override
            public void onError(JSONObject error) {
                ScreenLog.debug(TAG, error.toString());
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        };

        ServerApi.getsInstance().finalizeOrder(orderId, cb);
    }

    /**
     * When no upsell order is pending, no request is made and the callback is never called.
     */
    public void notifyNoUpsell(ResetPayCallback callback) {
        ScreenLog.debug(TAG, "notifyNoUpsellAndClearIfSuccess");
        String orderId = getUpsellOrderId();
        if (hasPendingUpsellOrder()) {
            requestResetPay(callback, orderId);
        }
        ScreenLog.debug("==================", "notifyNoUpsellAndClearIfSuccess");
    }

    public interface ResetPayCallback {
        public void onResult(JSONObject response);
        public void onFinished();
    }

    public void refreshBannerStateNotify() {
        if (this.listener != null) {
            listener.onRefresh();
        }
    }

    public void setSalesBannerVisible(boolean isVisible) {

    }

    public void setBannerRefresh(boolean bannerRefresh) {
    }

    public void setPcuOrderFlag(boolean pcuOrderFlag) {
    }

    public void setUpsellListener(UpsellListener listener) {
        this.listener = listener;
    }

    public void resetUpsellSource() {
        setUpsellSource(UpsellSource.NORMAL);
    }

    /**
     * Maps the source name to Cart's current cart type: "drawer" gives MyDealFromDrawer,
     * "deeplink" gives PCUFromDeekLink, and any other name gives NormalPrint. The banner state is
     * then refreshed.
     */
    public void setUpsellSource(UpsellSource source) {
        this.upsellSource = source;

        if (upsellSource.sourceName.equals("drawer")) {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.MyDealFromDrawer);
        } else if (upsellSource.sourceName.equals("deeplink")) {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.PCUFromDeekLink);
        } else {
            Cart.CartRegistry.setCurrentCartType(Cart.CartType.NormalPrint);
        }

        refreshBannerState();
    }

    /**
     * Banner visibility comes from DeveloperPreferences, and bannerPending is cleared, so a later
     * addAcceptedProduct does not hide the banner.
     */
    public void refreshBannerState() {
        boolean isEnable = DeveloperPreferences.displayMyDealsSalesBanner();
        setSalesBannerVisible(isEnable);
        getInstance().setBannerRefresh(true);
        getInstance().setPcuOrderFlag(false);
        bannerPending = false;
    }

    public UpsellSource getUpsellSource() {
        return upsellSource;
    }

    public void markShowMyDealsFromDeeplink() {
        AppPreferences.instance().putBoolean("show_my_deals_from_deeplink", true);
    }

    private String photoUrl = null;

    /**
     * Acts only when the saved drawer info has a non-empty "list". The reset runs before the list
     * is loaded, so old offers and accepted items do not mix with the new ones.
     */
    public void loadMyDealsFromDrawer() {
        JSONObject data = getMyDealsFromDrawerInfo();
        if(data != null && data.optJSONArray("list") != null && data.optJSONArray("list").length() > 0) {
            getInstance().reset();

            JSONArray jsonArray = data.optJSONArray("list");
            UpsellProductRegistry.getInstance().loadUpsellItems(jsonArray);
            // Source, photo, face detection and theme are set only if offers exist after loading.
            if (upsellProducts.size() > 0) {
                setUpsellSource(UpsellManager.UpsellSource.DEALS_FROM_DRAWER);
                photoUrl = data.optString("photoUrl");
                // Face detection on the photo, in the background.
                try {
                    // Face detection runs on a background job and writes faceResult when it
                    // finishes, so readers may see the earlier value until then. An exception
                    // while starting the job is printed and the load goes on.
                    new AsyncJob() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void doInBackground() {
                            faceResult = PhotoFaceSaver.getsInstance().detectFaces(photoUrl);
                        }

                        @Override
                        protected void onPostExecute() {
                        }
                    }.start();
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                // Only the holiday flag is passed on; this local value is not stored in the theme
                // field. A missing key reads as "normal".
                String theme = data.optString("mydeals_theme", "normal");
                boolean isHoliday = theme.equalsIgnoreCase("holiday");
                getInstance().setHolidayTheme(isHoliday);
            }
        }
    }

    /**
     * Fetches the drawer deals (site.get_mydeals_drawer) and keeps their "mydeals" object where
     * getMyDealsFromDrawerInfo reads it. The callback may be null.
     */
    public void requestMyDealsInfo(final ServerApi.ApiCallback callback) {
        MyDealsManager.getInstance().fetchMyDeals(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject myDeals = result.optJSONObject("mydeals");
                // When the reply has no "mydeals" object, empty text is stored, which
                // getMyDealsFromDrawerInfo cannot parse, so it reports null.
                AppPreferences.instance().putString("MyDealsFromDrawerInfo_json", myDeals != null ? myDeals.toString() : "");
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                if (callback != null) {
                    // Failures are turned into a JSON object with "result" false and the message,
                    // so callers handle both outcomes as JSONObject.
                    JSONObject error = new JSONObject();
                    try {
                        error.put("result", false).put("message", errorMsg);
                    } catch (Exception ignore) {
                    }
                    callback.onError(error);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Returns null when the stored text is not a JSON object, and prints the exception.
     */
    public JSONObject getMyDealsFromDrawerInfo() {

        try {
            return new JSONObject(AppPreferences.instance().getString("MyDealsFromDrawerInfo_json", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A "deeplink" source always gives NEW_ORDER. A "drawer" source with no order id also gives
     * NEW_ORDER. In every other case removeInvalid decides: with a drawer source, a saved order id
     * and removeInvalid set, the result is SPLIT_FIRST_ORDER.
     */
    public OrderType getOrderType() {
        if (UpsellSource.isFromDeeplink(getUpsellSource()))
            return OrderType.NEW_ORDER;

        if (UpsellSource.isFromDrawer(getUpsellSource()) &&
                TextUtils.isEmpty(getUpsellOrderId())) {
            return OrderType.NEW_ORDER;
        }
        if (isRemoveInvalid()) {
            return OrderType.SPLIT_FIRST_ORDER;
        } else {
            return OrderType.NORMAL_ORDER;
        }
    }

    /**
     * getOrderType already returns NEW_ORDER for "deeplink" sources. So this is true only for a
     * "drawer" source that has a saved order id while removeInvalid is set.
     */
    public boolean isSplitFirstOrder() {
        if (getOrderType() == OrderType.SPLIT_FIRST_ORDER &&
                (UpsellSource.isFromDrawer(getUpsellSource()) ||
                        UpsellSource.isFromDeeplink(getUpsellSource()))) {
            return true;
        }
        return false;
    }

    public void setApiCallback(ServerApi.ApiCallback apiCallback) {
    }

    public void setHolidayTheme(boolean isHoliday) {

    }

    public void setTheme(String s) {
        theme = s;
    }
}
