package com.zalrolix;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.FPLibConfig;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.FPLibSession;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.FPLibCallbacks.ActivityCallbacks;
import com.zalrolix.fplib.FPLibCallbacks.EnumPhotoProvider;
import com.zalrolix.fplib.FPLibCallbacks.FaceDataSaver;
import com.zalrolix.fplib.FPLibCallbacks.SelectionCallbacks;
import com.zalrolix.fplib.FPLibCallbacks.WorkflowCallbacks;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.mug.LoginManager2;
import com.zalrolix.mug.MyDealsManager;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.MDLoadingActivity;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;
import com.zalrolix.screens.upload.UploadPoller;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade for the deals library: forwards login, price, upsell, cart and FPLib setup calls to their
 * managers, and holds only a title and message pair and an enabled flag itself.
 */
public class DealsManager {
    
    private static volatile DealsManager instance = null;

    private DealsManager() {
    }
    
    /**
     * Creates the single instance on first use. The lock is taken only while instance is still
     * null, so later calls return without locking.
     */
    public static DealsManager getInstance() {
        if (instance == null) {
            synchronized (DealsManager.class) {
                if (instance == null) {
                    instance = new DealsManager();
                }
            }
        }
        return instance;
    }
    
    /*************************** Initialize ***************************/
    /**
     * Initialize AppContext
     * @param app application
     * @param appName app name
     * @param country country
     * @return DealsManager singleton instance
     */
    public DealsManager initialize(BaseApplication app, AppName appName, Country country) {
        // The application and app name are stored before the country. setFplibListeners and
        // setFplibConfig read AppContext.getApplication(), so initialize has to run before them.
        AppContext.init(app, appName);
        AppContext.setCountry(country);
        // Returns this so setup calls can be chained onto getInstance().initialize(...).
        return this;
    }

    /**
     * Set callbacks for FPLib
     * @param provider the photo source provider
     * @param saver save face data callback
     */
    public void setFplibListeners(EnumPhotoProvider provider, FaceDataSaver saver) {
        // The face detector gets the application context, not an activity, so it is not tied to
        // one screen.
        FaceDetector.getInstance().init(AppContext.getApplication().getApplicationContext());
        FPLibManager.getInstance().setEnumPhotoProvider(provider);
        FPLibManager.getInstance().setFaceDataSaver(saver);
    }

    /**
     * set workflow callbacks
     * @param callback callback
     */
    public void setWorkflowCallbacks(WorkflowCallbacks callback) {
        FPLibManager.getInstance().setWorkflowCallbacks(callback);
    }

    /**
     * set activity callbacks
     * @param callback callback
     */
    public void setActivityCallbacks(ActivityCallbacks callback) {
        FPLibManager.getInstance().setActivityCallbacks(callback);
    }

    /**
     * set images selection callback
     * @param callback callback
     */
    public void setSelectionCallbacks(SelectionCallbacks callback) {
        FPLibManager.getInstance().setSelectionCallbacks(callback);
    }

    /**
     * Configure FPLib
     * @param config the config
     */
    public void setFplibConfig(FPLibConfig config) {
        FPLibManager.getInstance().init(AppContext.getApplication(), config);
    }

    /**
     * login
     * @param token the login token; an empty token means not logged in
     * @param userInfo the user info
     * @param appId the app id
     * @param src the app source
     * @param country the country
     */
    public void login(String token, String userInfo, String appId, String src, String country) {
        // FPLib's login flag depends on the token alone: null or "" means logged out, and any
        // other string, even " ", counts as logged in. The flag is set before LoginManager2
        // receives the full login data.
        FPLibSession.setHasLogin(!TextUtils.isEmpty(token));
        LoginManager2.getInstance().login(token, userInfo, appId, src, country);
    }

    /**
     * Load the price data
     */
    public void loadPrices() {
        PriceManager.getInstance().load();
    }

    /**
     * Check whether deals data is ready
     * @return true if is ready; otherwise, not ready
     */
    public boolean isDealsReady() {
        // Ready needs both a login and loaded prices; if either is missing the result is false.
        return LoginManager2.getInstance().isLoggedIn() && PriceManager.getInstance().isLoaded();
    }

    /**
     * Check whether pendingDeals is exist
     * @return true if pendingDeals is exist; otherwise, not
     */
    public boolean hasPendingDeals() {
        return MyDealsUpsellManager.getInstance().hasPendingDeals();
    }
    /**
     * Get entry point
     * @return last entry point
     */
    public String getEntryPoint() {
        DeeplinkUtils entryPoint = MyDealsUpsellManager.getInstance().getEntryPoint();
        // A deeplink entry overrides a drawer entry because it is checked second and overwrites
        // result. An entry point that is neither gives "".
        String result = DeeplinkUtils.isFromDrawer(entryPoint) ? "drawer" : "";
        result = DeeplinkUtils.isFromDeeplink(entryPoint) ? "pcu_deeplink" : result;
        return result;
    }
    /**
     * Get user id
     * @return userId userId
     */
    public String getUserId() {
        return LoginManager2.getInstance().getUserId();
    }

    /**
     * apply deals json data
     * @param result json result of deals data
     */
    public final void applyDealsJson(JSONObject result) {
        MyDealsUpsellManager.getInstance().applyDealsJson(result);
    }

    /**
     * Check whether UpsellProducts is exist
     * @return true if upsellproduct is exist; otherwise, not
     */
    public final boolean hasUpsellProducts() {
        // A null product list and an empty one both count as having no upsell products.
        return MyDealsUpsellManager.getInstance().getUpsellProducts() != null && !MyDealsUpsellManager.getInstance().getUpsellProducts().isEmpty();
    }

    /**
     * Open the loading screen
     * @param fromActivity The activity to open the screen from
     * @param listener callback listener
     * @param cartId normal cart id
     */
    public void openLoadingScreen(Activity fromActivity, AppNavigator.MyDealsStatusListener listener, String cartId) {

        // The listener is handed over through a static setter before the screen starts, since the
        // Intent carries only the source and the cart id.
        MDLoadingActivity.setMyDealsStatusListener(listener);
        Intent intent = new Intent(fromActivity, MDLoadingActivity.class);
        // The loading screen is always marked as opened from the drawer, whatever the caller is.
        intent.putExtra("PARAM_FROM", DeeplinkUtils.DEALS_FROM_DRAWER);
        intent.putExtra("PARAM_NORMAL_CART_ID", cartId);
        fromActivity.startActivity(intent);

    }

    /**
     * Open upsell screen for prepare data
     * @param activity The activity to open a page
     */
    public void openDeals(Activity activity) {
        // State from any earlier flow is cleared before the new flow starts; reopenDeals and
        // openUpsell do the same.
        MyDealsUpsellManager.getInstance().clearState();
        MyDealsUpsellManager.getInstance().openDeals(activity);
    }

    /**
     * Reopen deals upsell screen for prepare data
     * @param activity The activity to open a page
     */
    public final void reopenDeals(Activity activity) {
        MyDealsUpsellManager.getInstance().clearState();
        MyDealsUpsellManager.getInstance().reopenDeals(activity);
    }

    /**
     * Open my deals list directly
     * @param activity The activity to open a page
     */
    public final void openMyDealsList(Activity activity) {
        MyDealsUpsellManager.getInstance().setUpsellOffer(MyDealsUpsellManager.getInstance().getUpsellOffer());
        // The upsell flag and the list data are prepared before MyDealsListActivity starts, so the
        // list has data when it is created.
        MyDealsUpsellManager.getInstance().setUpsellFlag(true);
        MyDealsUpsellManager.getInstance().prepareDealsList();
        Intent intent = new Intent(activity, MyDealsListActivity.class);
        intent.putExtra("show_back_", false);
        // Activities above an existing MyDealsListActivity in the task are finished instead of
        // stacking another list on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        // Must follow startActivity so the animation applies to that transition.
        activity.overridePendingTransition(R.anim.list_enter, R.anim.list_exit);
    }

    /**
     * Set the current upsell offer
     * @param listener the upsell offer
     */
    public void setUpsellCallback(UpsellOffer listener) {
        MyDealsUpsellManager.getInstance().setUpsellOffer(listener);
    }

    /**
     * open deals upsell flow
     * @param activity A activity context
     * @param data json data
     */
    public void openUpsell(Activity activity, JSONObject data) {
        MyDealsUpsellManager.getInstance().clearState();
        MyDealsUpsellManager.getInstance().openUpsell(activity, data);
    }

    /**
     * Read by DealsDialog for some apps. Both stay null until setTitleAndMessage is called, and
     * the dialog is not shown while either one is null or empty.
     */
    private String title = null;
    private String message = null;
    public void setTitleAndMessage(String title, String message){
        this.title = title;
        this.message = message;
    }
    public String getTitle(){ return this.title; }
    public String getMessage() { return this.message; }

    /**
     * Plain input record for addCartItems. source stays null unless the caller sets it.
     */
    public static class CartItemData {
        public String thumbnailUrl;
        public String uri;
        public String name;
        public String preview;
        public int imageWidth;
        public int imageHeight;
        public Source source = null;
    }

    /**
     * get cart Json String array
     * @return cart item json array
     */
    public JSONArray getCartItemsJson() {
        // Each offer contributes the JSON of its cart item in list order, and no offers gives an
        // empty array.
        List<MDCart.MDCartItem> items = MyDealsUpsellManager.getInstance().getCartItems();
        JSONArray json = new JSONArray();
        for (MDCart.MDCartItem item : items) {
            json.put(item.toCartJson());
        }
        return json;
    }

    /**
     * Set token info
     * @param token The token of new upsell
     */
    public void setCartToken(String token) {
        MyDealsUpsellManager.getInstance().setCartToken(token);
    }

    /**
     * Set deals code
     * @param dealsCode The dealsCode
     */
    public void setDealsCode(String dealsCode) {
        MyDealsUpsellManager.getInstance().setDealsCode(dealsCode);
    }

    /**
     * cache upsell template
     */
    public static void cachePreLoadList() {
        // Static, so templates can be preloaded without going through getInstance.
        TemplateCache.getInstance().saveAllTemplates();
    }

    /**
     * get the cart constant
     * @return cart constant
     */
    public String getCartConstant() {
        return MDCart.cartFormatVersion;
    }

    /**
     * get normal cart id
     * @return cart id
     */
    public String getCartId() {
        return MDCart.getInstance().getCartGuid();
    }

    /**
     * get json simple cart json object
     * @return cart data in json object
     */
    public JSONObject getCartJson() {
        // Converts the json-simple object to org.json by writing it out as a string and parsing it
        // again. Returns null when there is no cart JSON or the parse fails.
        org.json.simple.JSONObject simpleJson = MDCart.getInstance().toSimpleJson(MyDealsUpsellManager.getInstance().getCartData());
        if (simpleJson != null) {
            try {
                return new JSONObject(simpleJson.toJSONString());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * get user data
     * @return user data
     */
    public JSONObject getUserData() {
        return MyDealsManager.getInstance().buildRequestParams();
    }

    /**
     * reset the upsell flow
     */
    public void resetUpsell() {
        MyDealsUpsellManager.getInstance().resetUpsell();
    }

    /**
     * clear cart
     */
    public void clearCart() {
        MDCart.getInstance().resetAll();
    }

    /**
     * finish the cart
     */
    public void finishCart() {
        MDCart.getInstance().deleteCacheFiles();
    }
    /**
     * Add the given items to the cart.
     * @param cartData new cart data
     * @return true if items were added
     */
    public boolean addCartItems(ArrayList<DealsManager.CartItemData> cartData) {
        // A null or empty list leaves the cart untouched and returns false. Otherwise the existing
        // items are cleared first, so the call replaces the items rather than appending to them.
        boolean result = false;
        if (cartData != null && !cartData.isEmpty()) {
            MDCart.getInstance().clearItems();
            for (DealsManager.CartItemData itemData : cartData) {
                MDCart.MDCartItem cartItem = new MDCart.MDCartItem();
                cartItem.setItemId(itemData.name);
                cartItem.setUri(itemData.uri, itemData.name);
                // Below, thumbnailUrl is stored as uploadTime. Readers of MDCart items find it
                // there.
                cartItem.setPreview(itemData.preview);
                cartItem.setImageSize(itemData.imageWidth, itemData.imageHeight, false);

                MDCart.ItemUploadInfo payload = new MDCart.ItemUploadInfo();
                payload.uploadTime = itemData.thumbnailUrl;
                payload.setSource(itemData.source);
                cartItem.setUploadInfo(payload);
                MDCart.getInstance().addItem(cartItem);
            }
            result = true;
        }
        return result;
    }

    /**
     * Set normal cart id
     * @param cartId normal cart id.
     */
    public void setCartId(String cartId) {
        MDCart.getInstance().setCartGuid(cartId);
    }

    /**
     * get cart file path
     * @return cart path file path
     */
    public String getCartFilePath() {
        return MDCart.getInstance().getPreviewPath();
    }

    /**
     * clear all the info
     */
    public void resetAll() {
        // The status listener is detached first, so teardown reports nothing to it. Cart state and
        // upsell state are cleared next and the poller is stopped. The cart file is deleted last,
        // using the path MDCart reports after reset and finish.
        AppNavigator.setMyDealsStatusListener(null);
        MDCart.getInstance().resetCart();
        DealsManager.getInstance().finishCart();
        MyDealsUpsellManager.getInstance().clearUpsellItems();
        MyDealsUpsellManager.getInstance().resetEntryPoint();
        MyDealsUpsellManager.getInstance().clearDeals();
        UploadPoller.sharedInstance().stop();
        DeviceUtils.delFile(getCartFilePath());
    }

    /**
     * check has upsell flow
     * @return boolean
     */
    public boolean hasUpsellFlow() {
        return MyDealsUpsellManager.getInstance().hasUpsellFlow();
    }

    /**
     * get upsell current state
     * @return the current product type
     */
    public ProductType getUpsellState() {
        return MyDealsUpsellManager.getInstance().getProductType();
    }

    /**
     * set upsell flag
     * @param state boolean
     */
    public void setUpsellFlag(boolean state) {
        MyDealsUpsellManager.getInstance().setUpsellFlag(state);
    }

    /**
     * Starts true. This class only stores it; nothing here reads it.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * set source tag
     * @param tag String
     */
    public void setSourceTag(String tag) {
        MyDealsUpsellManager.getInstance().setSourceTag(tag);
    }

    /**
     * set upsell flow state
     * @param state boolean
     */
    public void setDealsFlag(boolean state) {
        MyDealsUpsellManager.getInstance().setDealsFlag(state);
    }

    /**
     * get the current upsell item
     * @return UpsellOffer
     */
    public UpsellOffer getUpsellItem() {
        return MyDealsUpsellManager.getInstance().getUpsellOffer();
    }

    /**
     * check if is photo bundle
     * @param itemid String
     * @return boolean
     */
    public static boolean isPhotoBundleType(String itemid) {
        return UpsellProductFactory.getInstance().isPhotobundle(itemid);
    }

    public void setEntryPointType(DeeplinkUtils entryPoint) {
        MyDealsUpsellManager.getInstance().setEntryPoint(entryPoint);
    }

    public DeeplinkUtils getEntryPointType() {
        return MyDealsUpsellManager.getInstance().getEntryPoint();
    }

    /**
     * Check whether can add another po product
     */
    public boolean canAddAnotherPo() {
        // Any missing link gives false: no template, no "designer" section, or no "add_another_po"
        // property. Otherwise the property's enabled flag decides.
        if (DynamicTemplateManager.getInstance().getCurrentConfig() == null) {
            return false;
        }
        DynamicProductDesign designer = DynamicTemplateManager.getInstance().getExtraTemplate("designer");
        if (designer == null) {
            return false;
        }
        DynamicProductDesign.UiCellProperty addon = designer.uiCells.get("add_another_po");
        if (addon != null) {
            return addon.enabled;
        }
        return false;
    }

    /**
     * Check whether can add another shopping cart product
     */
    public boolean canAddAnotherShoppingCart() {
        // Same rule as canAddAnotherPo, using the "shopping_cart" section and the
        // "add_another_shopping_cart" property.
        if (DynamicTemplateManager.getInstance().getCurrentConfig() == null) {
            return false;
        }
        DynamicProductDesign shoppingCart = DynamicTemplateManager.getInstance().getExtraTemplate("shopping_cart");
        if (shoppingCart == null) {
            return false;
        }
        DynamicProductDesign.UiCellProperty addon = shoppingCart.uiCells.get("add_another_shopping_cart");
        if (addon != null) {
            return addon.enabled;
        }
        return false;
    }

    /**
     * Drops the deals session (cart, offers, cached deals), e.g. after the country changed.
     */
    public void clearSession() {
        resetAll();
    }

    /**
     * Ends the upsell flow: the deals manager goes back to its initial state.
     */
    public void endUpsell() {
        MyDealsUpsellManager.getInstance().setUpsellFlag(false);
        MyDealsUpsellManager.getInstance().leaveUpsellMode();
    }

    /**
     * Closes the deals screen the flow ended on.
     */
    public void closeDeals(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public boolean isInUpsellFlow() {
        return hasUpsellFlow();
    }

    public boolean isDealsMode() {
        return hasUpsellFlow();
    }

    /**
     * Where the deals were entered from, as tracked.
     */
    public String getOrigin() {
        return MyDealsUpsellManager.getInstance().getTrackingSource();
    }
}
