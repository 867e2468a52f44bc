/*
 * Gathers the app's analytics calls behind static methods that send each event on to Firebase
 * Analytics, Mixpanel, the Facebook app-events logger, AdWords conversion reporting, Tune and
 * Branch. Most plain events pass through sendEvent into sendFirebaseEvent. That method turns the
 * category into a legal event name and runs the parameter bundle through
 * calculateLegalParamForFirebase before logging. The two sendoutEcommerceTracking overloads turn a
 * finished order into a grand total, tax and shipping, then report it to each service in its own
 * try block, so one failing SDK does not stop the rest. No instance state is kept; services are
 * reached through singletons built from the last application instance. Calls that reach Firebase
 * are gated by DeveloperPreferences.isClientFirebaseDisable, and Tune and Branch calls by
 * isClientAppsFlyerDisable.
 */
package com.alnoro.jallator.helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardSummary;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderItem;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.fptiles.ww.R;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;

import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.CurrencyType;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields; all behaviour lives in static methods that callers may use in any order.
 */
public class TrackerHelper {

    public static final String FACEBOOK_EVENT_TRACK_EVENT = "Track Event";
    public static final String FACEBOOK_EVENT_TRACK_VIEW = "Track View";
    /**
     * Event name for custom-dimension events; calculaLegalKeyForFirebase leaves it unchanged
     * because it already starts with a letter and holds only word characters.
     */
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION = "Dimension";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION = "Exception";
    /**
     * Event names for per-item purchase lines: paid lines in the upsell and normal-cart paths,
     * free lines only for items whose product type equals the free size's offer code.
     */
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS = "Paid_Prints";
    private static final String FIREBASE_ANALYTICS_EVENT_KEY_JALLATOR = "Free_Prints";

    /**
     * Parameter keys for the generic category/action/label event built in sendFirebaseEvent; they
     * are already legal, so the legalising pass keeps them as they are unless a value is long
     * enough to be split into numbered keys.
     */
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_ACTION = "Action";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_CATEGORY = "Category";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_LABEL = "Label";
    /**
     * Keys used only by sendExceptionToFirebase; a long description is split into
     * Exception_Description_0, _1 and so on.
     */
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION = "Exception_Description";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL = "Is_Fatal";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_SKU = "Sku";
    private static final String FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION = "Affiliation";
    /**
     * Public user-property names; setFireBaseUserProperty writes each one both to Firebase and as
     * a Mixpanel super property.
     */
    public static final String FIREBASE_ANALYTICS_USER_PROPERTY_COUNTRY = "custom_country";
    public static final String FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE = "custom_user_type";
    private static final String TAG = "TrackerHelper";

    /**
     * User type sent both as a custom dimension and as a user property: value() is the number sent
     * as the dimension event's amount, toString() the label stored as the user-type property.
     */
    public enum DimensionValue {
        FirstLaunch(0),
        New(1),
        Returning(2);

        /**
         * Index into names, so it must stay within 0..2; for example Returning(2) selects
         * "Returning".
         */
        private int value = 0;

        /**
         * Label table, one copy per constant, read by position; its order must match the numbers
         * passed to the constructors.
         */
        private String names[] = {"1st Launch", "New", "Returning"};

        private DimensionValue(int n) {
            value = n;
        }

        @Override
        public String toString() {
            // Replaces the enum's default text, so FirstLaunch prints as "1st Launch"; code that
            // needs the constant's own name must call name() instead.
            return names[value];
        }

        public int value() {
            return value;
        }
    }

    /**
     * Pushes queued Mixpanel events out at once; the activity argument is not read, and any
     * exception from building or flushing the instance is swallowed.
     */
    public static void flushMixpanel(FragmentActivity mActivity) {
        try {
            getMaxpanelInstance().flush();
        } catch (Exception e) {

        }
    }

    /**
     * Records a screen view only when AorBTestHelper.ENABLED() is true, as an event named from the
     * label, e.g. label "Home" becomes "Android-Screen-Home"; the context is not read.
     */
    public static void sendTaplyticsView(Context context, String label) {
        if (AorBTestHelper.ENABLED()) {
            String eventName = String.format("Android-Screen-%s", label);
            AorBTestHelper.trackEvent(eventName);
        }
    }

    // Send tracking event on View event
    public static void sendView(FragmentActivity mActivity, String label) {

        // Checked first, so while the developer switch disables Firebase, the view reaches neither
        // Firebase nor Mixpanel.
        if (DeveloperPreferences.isClientFirebaseDisable()) {
            DebugLog.e(TAG, "sendView: firebase is disabled");
            return;
        }

        // A null activity drops the view entirely, because setCurrentScreen needs the activity.
        if (mActivity != null) {
            // The label is sent as the category with no extra params, so after legalising it
            // becomes the event name; e.g. "and_home" logs event "and_home" with ITEM_CATEGORY
            // "and_home".
            sendFirebaseEvent(mActivity, label, null);

            FirebaseAnalytics.getInstance(mActivity).setCurrentScreen(mActivity, label, null);

            // Only labels starting with "and_" or "com_" are also sent to Mixpanel; other screen
            // names stay out of its event list.
            if (!TextUtils.isEmpty(label) && (label.startsWith("and_") || label.startsWith("com_"))) {
                getMaxpanelInstance().track(label);
            }
        }
    }

    /**
     * Looks up the Mixpanel instance for the token string resource on every call, with the last
     * application instance as context; every Mixpanel call in this class goes through it.
     */
    private static MixpanelAPI getMaxpanelInstance() {
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(PurpleRainApp.getLastInstance(), PurpleRainApp.getLastInstance().getResources().getString(R.string.MIXPANEL_TOKEN));
        return mixpanelAPI;
    }

    /**
     * Defaults addGuid to true, so the label gets the cart GUID prefix.
     */
    public static void sendEvent(Context context, String category, final String action, String label, Long amount) {
        sendEvent(context, category, action, label, amount, true);
    }

    /**
     * With addGuid the label becomes the cart GUID, a space, then the label, e.g. "abc123 promo";
     * a null label becomes the text "null" after the space. The Long amount is unboxed into
     * sendFirebaseEvent's long parameter, so a null amount throws NullPointerException.
     */
    public static void sendEvent(Context context, String category, final String action, String label, Long amount, boolean addGuid) {
        if (addGuid) {
            sendFirebaseEvent(context, category, action, Cart.getInstance().getGuid() + " " + label, amount);
        } else {
            sendFirebaseEvent(context, category, action, label, amount);
        }
    }

    /**
     * Picks the user type: first launch wins; otherwise a logged-in account with a non-empty last
     * order number counts as Returning, and anything else as New. Each branch sends the dimension
     * event and stores the matching label as the user-type property.
     */
    public static void doGADimensionByAppLaunch(boolean fristLaunch) {
        if (fristLaunch) {
            sendCustomDimension(DimensionValue.FirstLaunch);
            setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.FirstLaunch.toString());
        } else {
            if (Account.hasLogin() &&
                    Account.getLastOrderNo() != null && !Account.getLastOrderNo().isEmpty()) {
                sendCustomDimension(DimensionValue.Returning);
                setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.Returning.toString());
            } else {
                sendCustomDimension(DimensionValue.New);
                setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_USER_TYPE, DimensionValue.New.toString());
            }
        }
    }

    /**
     * Sends the dimension event for the given value; screenName is passed along but the dimension
     * event does not include it.
     */
    public static void doGADimensionByScreenView(DimensionValue dimensionValue, String screenName) {
        sendCustomDimension(dimensionValue, screenName);

    }

    /**
     * Only the dimension value is used; category, action, label and amount do not reach the event.
     */
    public static void doGADimensionByEvent(DimensionValue dimensionValue, String category, final String action, String label, Long amount) {
        sendCustomDimension(dimensionValue);

    }

    /**
     * Logs event "Dimension" with an empty action, label "1" from getCustomDimension and the
     * enum's value as amount; e.g. Returning sends amount 2 and New sends 1.
     */
    private static void sendCustomDimension(DimensionValue dimensionValue, String screenName) {
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "", getCustomDimension() + "", dimensionValue.value());
    }


    /**
     * Sends exactly the same event as the two-argument overload.
     */
    private static void sendCustomDimension(DimensionValue dimensionValue) {
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "", getCustomDimension() + "", dimensionValue.value());
    }

    /**
     * Writes one key/value pair twice: as a Firebase user property and as a Mixpanel super
     * property, so later Mixpanel events from this device carry it as well.
     */
    public static void setFireBaseUserProperty(String key, String value) {

        if (DeveloperPreferences.isClientFirebaseDisable()) {
            DebugLog.e(TAG, "setFireBaseUserProperty: firebase is disabled");
            return;
        }

        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).setUserProperty(key, value);


        // registerSuperPropertiesMap takes a map, so the single pair is wrapped in a new one.
        Map<String, Object> schemes = new HashMap<>();
        schemes.put(key, value);
        getMaxpanelInstance().registerSuperPropertiesMap(schemes);

    }

    /**
     * Sends Mixpanel event "photos selected" with the number passed in as property "count".
     */
    public static void trackingMixpanelPhotoSelected(int photoSelected) {
        Map<String, Object> schemes = new HashMap<>();
        schemes.put("count", photoSelected);
        getMaxpanelInstance().trackMap("photos selected", schemes);
    }

    /**
     * Starts Mixpanel's timer for "watch video"; the track in trackingMixpanelVideoStop uses the
     * same name, so Mixpanel can attach the elapsed time to that event.
     */
    public static void trackingMixpanelVideoStart() {
        getMaxpanelInstance().timeEvent("watch video");
    }

    public static void trackingMixpanelVideoStop() {
        getMaxpanelInstance().track("watch video");
    }


    /**
     * Sends a Mixpanel event with no properties beyond the registered super properties.
     */
    public static void mixPanelTrackingEvent(String eventName) {
        getMaxpanelInstance().track(eventName);
    }

    /**
     * Stores the country user property first, then recomputes and resends the user type from the
     * application's isFirstLaunch flag.
     */
    public static void setFireBaseCountryProperty(String key) {
        setFireBaseUserProperty(FIREBASE_ANALYTICS_USER_PROPERTY_COUNTRY, key);
        doGADimensionByAppLaunch(PurpleRainApp.getLastInstance().isFirstLaunch);
    }

    /**
     * Same "Dimension" event as sendCustomDimension, but with label "2" from
     * getLocalCustomDimension and a fixed amount of 1.
     */
    public static void sendLocalCustomDimension() {
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_DIMENSION, "", getLocalCustomDimension() + "", 1);
    }

    /**
     * Tells whether any credit-card payment in the order JSON has "TEST", in any case, as its last
     * four. It accepts the order itself or a wrapper that holds it under "orderInfo"; null input
     * or a missing "payments" array gives false.
     */
    public static boolean isTestCard(JSONObject cardJson) {
        if (null == cardJson) {
            return false;
        }
        JSONObject orderInfo = cardJson;
        if (orderInfo.has("orderInfo")) {
            orderInfo = orderInfo.optJSONObject("orderInfo");
        }
        JSONArray payments = orderInfo.optJSONArray("payments");
        if (null != payments) {
            try {
                for (int i = 0; i < payments.length(); i++) {
                    // The cast throws for an entry that is not an object; the catch then ends the
                    // scan, and the method returns false because no earlier entry matched.
                    JSONObject payment = (JSONObject) payments.get(i);
                    String payType = payment.optString("ptype");
                    // optString gives "" for a missing field, and "" fails both the type and the
                    // last-four comparison.
                    if (null != payType && payType.equalsIgnoreCase("cc")) {
                        String ccLast4 = payment.optString("cc_last4");
                        if (!TextUtils.isEmpty(ccLast4) && ccLast4.equalsIgnoreCase("TEST")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports a finished cart order to every analytics service. It first works out grandTotal from
     * the price breakdown, with a 0.01 floor for free orders. It then sends, in this order, a
     * Firebase purchase plus per-item events, a Tune purchase, a Facebook purchase, an AdWords
     * conversion, Branch purchase events, Mixpanel "Purchased" and, when AorBTestHelper is
     * enabled, its purchase metrics.
     */
    public static void sendoutEcommerceTracking(Context mContext,
                                                CartOrderInfo priceBreakdown,
                                                String orderNo,
                                                CheckoutFactory.CartType product,
                                                boolean skipLocalytics,
                                                boolean isFirstOrder,
                                                CheckoutFactory.PaymentMethod paymentmethod) {


        // Any cart type other than NORMAL_CART returns here while null passes, so past this check
        // product is either null or NORMAL_CART.
        if (product != null && product != CheckoutFactory.CartType.NORMAL_CART) {
            return;
        }

        // Either skipLocalytics or a STAGE server kind suppresses all reporting for the order.
        if (skipLocalytics || Preference.serverKind() == Preference.SERVER_KIND.STAGE) {
            return;
        }

        // The catalog size list sets the order in which the negative-total and paid-line loops
        // visit items: by catalog size, not by cart position.
        List<SizeCatalog.SizeDescription> productInfoList = SizeCatalog.sharedController().getAllSizes();
        // sum gathers the upsell items into one combined line for a single "Paid_Prints" event.
        CartOrderItem sum = new CartOrderItem();
        // paidQty counts upsold units first. The normal-cart path resets it and recounts free plus
        // paid line units, and the final value becomes the Facebook item count.
        int paidQty = 0;
        double tax = 0;
        double delivery = 0;
        // Left without an initial value: the outer catch and the normal path both assign it, so it
        // is always set before the reports below read it.
        double grandTotal;
        double real_total = 0;
        try {
            // A null priceBreakdown throws here; the outer catch then sets grandTotal to 0 while
            // tax and delivery stay 0.
            tax = priceBreakdown.tax;
            // A negative tax or shipping value is reported as 0.
            if (tax < 0) {
                tax = 0;
            }

            delivery = priceBreakdown.shipping;
            if (delivery < 0) {
                delivery = 0.0f;
            }

            // total is a float; it is widened to double only when it is chosen as real_total.
            float total = priceBreakdown.total;

            float upSellTotal = 0;
            // for upselling
            String upsellType = null;
            int upsellTypeFlag = 0;  // 0: Frame; 1: Easel; 2: GiftBox; 3: Canvas; 4: T-Shirt; 5: Pillow; 6: Plate; 7: WallFrame; 8: Poster; 9: Tote; 10: Mug; 11: Acrylic; 12: Ornament; 13: Journal; 14: Grocery; 15: Puzzle
            // true when upSellTotal replaces the total of the price breakdown
            boolean useUpSellTotal = false;

            // If anything in this scan throws, useUpSellTotal is still false, because it is set
            // only as the last step of each branch, so real_total falls back to the breakdown
            // total.
            try {
                for (int i = 0; i < priceBreakdown.items.size(); i++) {
                    CartOrderItem orderItem = priceBreakdown.items.get(i);
                    String sizeType = orderItem.productType;
                    // For a normal cart the loop only looks for a gift-box item. It reports that
                    // item's discounted amount in hundredths as the event value and stops at the
                    // first one, e.g. 2.50 sends 250.
                    if (product == CheckoutFactory.CartType.NORMAL_CART) {
                        if (SizeCatalog.isGiftBoxUpsellType(orderItem.productType)) {
                            AorBTestHelper.trackGiftBoxUpsellShoppingCartPurchase(orderItem.discountAmount);
                            sendEvent(mContext, "Upsell", "GiftBox ShoppingCart Purchase", "" + orderItem.discountAmount, (long) (orderItem.discountAmount * 100));
                            // tracking stops at the first gift box item
                            break;
                        }
                    } else {
                        // upselling
                        if (orderItem.upsold) {  // is upsell type
                            // Each upsold item that matches one of these predicates overwrites the
                            // flag, so the last matching item decides which per-type event fires;
                            // frame items match none and leave the flag where it was, 0 if nothing
                            // else matched.
                            if (SizeCatalog.isEaselUpsellType(sizeType)) {
                                upsellTypeFlag = 1;
                            } else if (SizeCatalog.isGiftBoxUpsellType(sizeType)) {
                                upsellTypeFlag = 2;
                            } else if (SizeCatalog.isCanvasUpsellType(sizeType)) {
                                upsellTypeFlag = 3;
                            } else if (SizeCatalog.isTShirtUpsellType(sizeType)) {
                                upsellTypeFlag = 4;
                            } else if (SizeCatalog.isPillowUpsellType(sizeType)) {
                                upsellTypeFlag = 5;
                            } else if (SizeCatalog.isPlateUpsellType(sizeType)) {
                                upsellTypeFlag = 6;
                            } else if (SizeCatalog.isWallFrameUpsellType(sizeType)) {
                                upsellTypeFlag = 7;
                            } else if (SizeCatalog.isPosterUpsellType(sizeType)) {
                                upsellTypeFlag = 8;
                            } else if (SizeCatalog.isToteUpsellType(sizeType)) {
                                upsellTypeFlag = 9;
                            } else if (SizeCatalog.isMugUpsellType(sizeType)) {
                                upsellTypeFlag = 10;
                            } else if (SizeCatalog.isAcrylicUpsellType(sizeType)) {
                                upsellTypeFlag = 11;
                            } else if (SizeCatalog.isOrnamentUpsellType(sizeType)) {
                                upsellTypeFlag = 12;
                            } else if (SizeCatalog.isJournalUpsellType(sizeType)) {
                                upsellTypeFlag = 13;
                            } else if (SizeCatalog.isGroceryUpsellType(sizeType)) {
                                upsellTypeFlag = 14;
                            } else if (SizeCatalog.isPuzzleUpsellType(sizeType)) {
                                upsellTypeFlag = 15;
                            }

                            // Only upsold items of a known upsell type count; any other upsold
                            // item is skipped. discountAmount adds to upSellTotal, and sum also
                            // adds quantity, discount and amount while keeping the unit prices of
                            // the last matched item.
                            if (SizeCatalog.isFrameUpsellType(sizeType) || SizeCatalog.isEaselUpsellType(sizeType) || SizeCatalog.isGiftBoxUpsellType(sizeType) || SizeCatalog.isCanvasUpsellType(sizeType) ||
                                    SizeCatalog.isTShirtUpsellType(sizeType) || SizeCatalog.isPillowUpsellType(sizeType) || SizeCatalog.isPlateUpsellType(sizeType) ||
                                    SizeCatalog.isWallFrameUpsellType(sizeType) || SizeCatalog.isPosterUpsellType(sizeType) || SizeCatalog.isMugUpsellType(sizeType) ||
                                    SizeCatalog.isAcrylicUpsellType(sizeType) || SizeCatalog.isOrnamentUpsellType(sizeType) || SizeCatalog.isJournalUpsellType(sizeType) ||
                                    SizeCatalog.isGroceryUpsellType(sizeType) || SizeCatalog.isPuzzleUpsellType(sizeType) || SizeCatalog.isToteUpsellType(sizeType)) {
                                paidQty += orderItem.qty;
                                upSellTotal += orderItem.discountAmount;
                                sum.qty += orderItem.qty;
                                sum.discountAmount += orderItem.discountAmount;
                                sum.amount += orderItem.amount;

                                sum.discountPrice = orderItem.discountPrice;
                                sum.price = orderItem.price;

                                // upsellType keeps the first matched item's type and labels the
                                // combined line, even though the flag above follows later items.
                                if (upsellType == null) {
                                    upsellType = sizeType;
                                }
                            }
                        }
                    }
                }

                // Carts other than NORMAL_CART always replace the total with upSellTotal: the
                // upsold sum when units were found, otherwise 0.01.
                if (product != CheckoutFactory.CartType.NORMAL_CART) {
                    // With upsold units, the combined line takes the catalog label of the first
                    // upsell type. Per-type events then fire only when AorBTestHelper is enabled
                    // and, for flags 2 to 15, only when product is the matching cart type.
                    if (paidQty > 0) {
                        sum.productType = SizeCatalog.sharedController().getSizeLabel(upsellType);
                        if (AorBTestHelper.ENABLED()) {
                            if (upsellTypeFlag == 0) {
                                AorBTestHelper.trackFrameUpsellPurchase(upSellTotal);
                                // Amounts go out in hundredths, cut off by the long cast; e.g. an
                                // upSellTotal of 12.5 sends 1250.
                                sendEvent(mContext, "Upsell", "Frame Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                            } else if (upsellTypeFlag == 1) {
                                AorBTestHelper.trackEaselUpsellPurchase(upSellTotal);
                                sendEvent(mContext, "Upsell", "Easel Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                            } else if (upsellTypeFlag == 2) {
                                if (product == CheckoutFactory.CartType.UPSELL_GIFT_BOX) {
                                    AorBTestHelper.trackGiftBoxUpsellPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "GiftBox Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 3) {
                                if (product == CheckoutFactory.CartType.UPSELL_CANVAS) {
                                    AorBTestHelper.trackCanvasPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Canvas Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 4) {
                                if (product == CheckoutFactory.CartType.UPSELL_T_SHIRT) {
                                    AorBTestHelper.trackTShirtPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "T-Shirt Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 5) {
                                if (product == CheckoutFactory.CartType.UPSELL_PILLOW) {
                                    AorBTestHelper.trackPillowPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Pillow Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 6) {
                                if (product == CheckoutFactory.CartType.UPSELL_PLATE) {
                                    AorBTestHelper.trackPlatePurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Plate Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 7) {
                                if (product == CheckoutFactory.CartType.UPSELL_WALL_FRAME) {
                                    AorBTestHelper.trackWallFramePurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "WallFrame Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 8) {
                                if (product == CheckoutFactory.CartType.UPSELL_POSTER) {
                                    AorBTestHelper.trackPosterPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Poster Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 9) {
                                if (product == CheckoutFactory.CartType.UPSELL_TOTE) {
                                    AorBTestHelper.trackTotePurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Tote Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 10) {
                                if (product == CheckoutFactory.CartType.UPSELL_MUG) {
                                    AorBTestHelper.trackMugPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Mug Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 11) {
                                if (product == CheckoutFactory.CartType.UPSELL_ACRYLIC) {
                                    AorBTestHelper.trackMugPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Acrylic Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 12) {
                                if (product == CheckoutFactory.CartType.UPSELL_ORNAMENT) {
                                    AorBTestHelper.trackMugPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Ornament Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 13) {
                                if (product == CheckoutFactory.CartType.UPSELL_JOURNAL) {
                                    AorBTestHelper.trackMugPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Journal Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 14) {
                                if (product == CheckoutFactory.CartType.UPSELL_GROCERY) {
                                    AorBTestHelper.trackMugPurchase(upSellTotal);
                                    sendEvent(mContext, "Upsell", "Grocery Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                                }
                            } else if (upsellTypeFlag == 15 && product == CheckoutFactory.CartType.UPSELL_PUZZLE) {
                                AorBTestHelper.trackMugPurchase(upSellTotal);
                                sendEvent(mContext, "Upsell", "Puzzle Purchase", "" + upSellTotal, (long) (upSellTotal * 100));
                            }
                        }
                        // This summary event goes out for every order with upsold units, whether
                        // or not a per-type event fired above.
                        AorBTestHelper.trackEvent("Upsell Purchases");
                        sendEvent(mContext, "Upsell", "Upsell Purchases", "", (long) (upSellTotal * 100));
                    } else {
                        // With no upsold units the order is reported as an entitlement purchase
                        // worth 0.01, and its event value is 1, that is one hundredth.
                        upSellTotal = 0.01f;
                        AorBTestHelper.trackEvent("Entitlement Upsell Purchases");
                        sendEvent(mContext, "Upsell", "Entitlement Upsell Purchases", "", 1L);
                    }
                    useUpSellTotal = true;
                } else if (priceBreakdown.total < 0) {
                    for (SizeCatalog.SizeDescription productInfo : productInfoList) {

                        String sizeType = productInfo.name;
                        for (int k = 0; k < priceBreakdown.items.size(); k++) {
                            CartOrderItem orderItem = priceBreakdown.items.get(k);
                            String sizeType2 = orderItem.productType;
                            if (TextUtils.equals(sizeType2, sizeType) && orderItem.qty > 0 && !orderItem.isFree) {
                                upSellTotal += orderItem.discountPrice;
                            }
                        }

                    }
                    useUpSellTotal = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // E.g. a breakdown total of 0 gives real_total 0 and grandTotal 0.01; real_total keeps
            // the value before the floor for the free-order checks further down.
            real_total = useUpSellTotal ? upSellTotal : total;
            // a zero or negative total is reported as 0.01
            grandTotal = (real_total <= 0) ? 0.01 : real_total;
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while working out the totals reports the order at 0, which the Facebook
            // step below treats as an invalid total.
            grandTotal = 0;
        }

        try {
            {
                // Order-level purchase event: grandTotal as value, plus tax, shipping and the
                // app's currency code.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
                params.putString(FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION, "In-app Store");
                params.putDouble(FirebaseAnalytics.Param.VALUE, grandTotal);
                params.putDouble(FirebaseAnalytics.Param.TAX, tax);
                params.putDouble(FirebaseAnalytics.Param.SHIPPING, delivery);
                params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());

                sendFirebaseEvent(mContext, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);
            }

            // paidQty above zero here means upsold units were found, so the combined line is sent
            // as one Paid_Prints item whose SKU is "P_" plus its catalog label and whose price is
            // the last matched unit price.
            if (paidQty > 0) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paid " + sum.caption);
                params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "P_" + sum.productType);
                params.putDouble(FirebaseAnalytics.Param.PRICE, sum.discountPrice);
                params.putLong(FirebaseAnalytics.Param.QUANTITY, sum.qty);
                params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());

                sendFirebaseEvent(mContext, FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS, params);

            } else if (product == CheckoutFactory.CartType.NORMAL_CART) {
                DebugLog.i("GATrack", orderNo + " " + grandTotal + " " + tax + " " + delivery + " " + AppResources.getCurrencyCode());
                // If getFreeSize returns null, the free loop throws at its first item and the
                // inner catch skips every per-line event, leaving paidQty at 0.
                SizeCatalog.SizeDescription freeSizeTypeDescription = SizeCatalog.sharedController().getFreeSize();
                paidQty = 0;
                try {
                    // Free prints
                    for (CartOrderItem orderItem : priceBreakdown.items) {
                        // Free lines are matched by the free size's offer code and always sent
                        // with price 0.0 and a "F_" SKU built from the display label.
                        if (TextUtils.equals(orderItem.productType, freeSizeTypeDescription.freeOfferCode)) {
                            String displayName = SizeCatalog.sharedController().findSize(orderItem.productType).label;
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
                            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Free " + displayName);
                            params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "F_" + displayName);
                            params.putDouble(FirebaseAnalytics.Param.PRICE, 0.0);
                            params.putLong(FirebaseAnalytics.Param.QUANTITY, orderItem.qty);
                            params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());
                            sendFirebaseEvent(mContext, FIREBASE_ANALYTICS_EVENT_KEY_JALLATOR, params);
                            paidQty += orderItem.qty;
                            DebugLog.i("GATrack", "Free " + displayName + " " + (long) orderItem.qty + " " + AppResources.getCurrencyCode());
                        }
                    }

                    // Paid prints
                    for (SizeCatalog.SizeDescription productInfo : productInfoList) {
                        String sizeType = productInfo.name;
                        for (CartOrderItem orderItem : priceBreakdown.items) {
                            // Lines with zero quantity are skipped, and a line whose type is not a
                            // catalog size name is never sent in this loop.
                            if (TextUtils.equals(sizeType, orderItem.productType) && orderItem.qty > 0) {
                                SizeCatalog.sharedController();
                                if (SizeCatalog.isEaselType(sizeType)) {
                                    float easelPrice = orderItem.discountPrice;
                                    int easelQty = orderItem.qty;
                                }
                                // If findSize returns null this line throws; the catch stops the
                                // remaining lines, but events already sent stay sent.
                                String displayName = SizeCatalog.sharedController().findSize(orderItem.productType).label;
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
                                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Paid " + displayName);
                                params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "P_" + displayName);
                                params.putDouble(FirebaseAnalytics.Param.PRICE, orderItem.discountPrice);
                                params.putLong(FirebaseAnalytics.Param.QUANTITY, orderItem.qty);
                                params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());
                                sendFirebaseEvent(mContext, FIREBASE_ANALYTICS_EVENT_KEY_PAIDPRINTS, params);
                                paidQty += orderItem.qty;
                                DebugLog.i("GATrack", "Paid " + displayName + " " + (long) orderItem.qty + " " + AppResources.getCurrencyCode());
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.error(e.toString());
                }
            } else {
                // A null product with no upsold units sends no per-item events and reports zero
                // items to Facebook.
                paidQty = 0;
            }

        } catch (Exception e) {
            // Any failure in the Firebase step also zeroes the item count later sent to Facebook.
            paidQty = 0;
            ErrorLog.error(e.toString());
        }

        try { //商品统计
            // Tune gets the floored grandTotal, so a free order shows 0.01 revenue;
            // tuneMeasureEvent skips the call while the AppsFlyer switch is disabled.
            TuneEvent tuneEvent = new TuneEvent("purchase");
            tuneEvent.withRevenue(grandTotal).withCurrencyCode(AppResources.getCurrencyCode());
            tuneMeasureEvent(tuneEvent);
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        try {  //facebook统计
            Bundle bundle = null;

            // Without an order number the purchase is still logged, with a null parameter bundle,
            // and a "facebook" error event records the missing id.
            if (!TextUtils.isEmpty(orderNo)) {
                bundle = new Bundle();
                bundle.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderNo);
                bundle.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, paidQty);
            } else {
                sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderNo, "invalid order id"), Long.valueOf(1));
            }

            // Totals under 0.01, such as the 0 from a failed calculation, are not sent to
            // Facebook, and an error event is logged instead. 0.01f widens to about 0.0099999998,
            // so a floored total of exactly 0.01 passes this check.
            if (grandTotal < 0.01f) {
                sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderNo, "invalid grand total: " + grandTotal), Long.valueOf(1));
            } else {
                AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(mContext);
                // new BigDecimal(double) keeps the exact binary value of grandTotal;
                // Currency.getInstance throws for a code that is not an ISO 4217 currency, and the
                // catch below logs that.
                appEventsLogger.logPurchase(new BigDecimal(grandTotal), Currency.getInstance(AppResources.getCurrencyCode()), bundle);
                appEventsLogger.flush();

                // With the "FPPurchaseEventShowEnable" preference on, a local notification shows
                // the amount that was sent.
                if (PreferenceStore.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
                    sendDebugNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", grandTotal, AppResources.getCurrencyCode()));
                }
            }
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        try {
            // AdWords gets the floored grandTotal as text through String.valueOf, e.g. 0.01
            // becomes "0.01".
            AdWordsTrackPurchase(mContext, String.valueOf(grandTotal));
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        try {
            // Branch is gated by the same switch as Tune.
            if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
                sendBranchCommerceTracking(mContext, orderNo, grandTotal, delivery, tax, isFirstOrder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Mixpanel tracking
        try {
            // Formatted to two decimals in the default locale, so the separator can be a comma;
            // e.g. 12.5 becomes "12.50" or "12,50".
            String paid_amount = String.format("%1$.2f", grandTotal);
            String order_type = isFirstOrder ? "1st order " : "2nd+ order";
            // Because grandTotal is floored at 0.01, every free order, and any order costing
            // exactly 0.01, is labelled "Free".
            String pay_type = grandTotal <= 0.01 ? "Free" : "Paid";
            JSONObject props = new JSONObject();
            props.put("paid_amount", paid_amount);
            props.put("order_type", order_type);
            props.put("pay_type", pay_type);
            props.put("order_id", orderNo);
            // A first order is sent twice, as "first_purchase" and as the general "Purchased"
            // event, with the same properties.
            if (isFirstOrder) {
                getMaxpanelInstance().track("first_purchase", props);
            }
            getMaxpanelInstance().track("Purchased", props);
            DebugLog.i("MixpanelTrack", "paid_amount: " + paid_amount + " order_type:" + order_type + " pay_type:" + pay_type + " order_id:" + orderNo);
        } catch (Exception e) {
            ErrorLog.log(e.toString());
        }

        try {
            // Everything below runs only when AorBTestHelper is enabled, and it splits free from
            // paid by real_total, which has no floor.
            if (AorBTestHelper.ENABLED()) {
                sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for total", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for real total", getFormatGAErrorEvent(orderNo, "total: " + real_total), Long.valueOf(1));

                // The threshold treats real_total up to about 0.001 as free; e.g. 0 is free and
                // 0.01 is paid.
                if (real_total <= 0.001f) {
                    if (isFirstOrder) {
                        AorBTestHelper.trackPurchaseFreeOrderForNewUser();
                    }

                    AorBTestHelper.trackPurchaseFreeOrder();
                    sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for free order", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                } else {
                    if (isFirstOrder) {
                        AorBTestHelper.trackNewUserELVPurchase(real_total);
                        AorBTestHelper.trackPurchasePaidOrderForNewUser(real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for new user", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else {
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for return user", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    }
                    AorBTestHelper.trackPurchaseNOFreeOrder(real_total);
                }


                AorBTestHelper.trackPurchase(real_total);
                // Each listed payment method sends its own purchase metric and event; a null or
                // unlisted method sends neither.
                if (paymentmethod != null) {
                    if (paymentmethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                        AorBTestHelper.trackPurchase("CC", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased CC", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                        AorBTestHelper.trackPurchase("PAYPAL", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased PAYPAL", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.ELV) {
                        AorBTestHelper.trackPurchase("ELV", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased ELV", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.SEPA) {
                        AorBTestHelper.trackPurchase("SEPA", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased SEPA", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.SOFORT) {
                        AorBTestHelper.trackPurchase("SOFORT", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased SOFORT", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.ANDROID_PAY) {
                        AorBTestHelper.trackPurchase("ANDROID_PAY", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased ANDROID_PAY", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.ThreeDSecure) {
                        AorBTestHelper.trackPurchase("3DSECURE", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased 3DSECURE", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    } else if (paymentmethod == CheckoutFactory.PaymentMethod.KLARNA) {
                        AorBTestHelper.trackPurchase("KLARNA", real_total);
                        sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "Order Purchased KLARNA", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));
                    }
                }

                // The extra home-screen metric fires only once the home UI variation has been set.
                if (AorBTestHelper.getInstance().isHomeUIABVeriationSet()) {
                    AorBTestHelper.trackPurchaseForHomeAB(real_total);
                    sendEvent(PurpleRainApp.getLastInstance(), "Taplytics", "purchase event for home test", getFormatGAErrorEvent(orderNo, "total: " + grandTotal), Long.valueOf(1));

                }

                AorBTestHelper.trackPurchaseByUser(isFirstOrder, real_total);
                if (isFirstOrder) {
                    AorBTestHelper.trackPhotoCountInCart(Cart.getInstance().getCount());
                }

                // Photo-count metrics run only when the initial selection was between 1 and 10
                // photos, and they pass the cart's current count, not the initial one.
                if (Cart.getInstance().getInitialSelectPhotoCount() > 0 && Cart.getInstance().getInitialSelectPhotoCount() <= 10) {
                    AorBTestHelper.trackPhotoSelectedCount(Cart.getInstance().getCount());

                    AorBTestHelper.trackLess10PhotosPurchase(real_total);
                    if (real_total <= 0.001f) {
                        AorBTestHelper.track10PhotosPurchaseFree();
                    } else {
                        AorBTestHelper.track10PhotosPurchasePaid(real_total);
                    }
                    AorBTestHelper.track10PhotosPurchaseTotal(real_total);
                }

                // Called within the enabled block with no order data at all.
                AorBTestHelper.track4x6PhotoCount();
                AorBTestHelper.track5x7PhotoCount();
            }
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        // Logged last, after every service has been attempted, whichever of them succeeded.
        ErrorLog.log(String.format("%s Ecommerce has been sent out.", orderNo));
    }

    /**
     * Logs Branch purchase events with the same revenue, shipping and tax. A first order also
     * sends INITIATE_PURCHASE before PURCHASE, and PURCHASE carries "is_first_order" as "true" or
     * "false". The order number is set both as transaction id and as search query.
     */
    private static void sendBranchCommerceTracking(Context context,
                                                   String orderNo,
                                                   double grandTotal,
                                                   double delivery,
                                                   double tax, boolean isFirstOrder) {

        // Currency comes from the app region, not from AppResources.getCurrencyCode: US gives USD,
        // UK gives GBP and every other region EUR.
        CurrencyType currency = CurrencyType.USD;
        if (AppResources.isUS()) {
            currency = CurrencyType.USD;
        } else if (AppResources.isUK()) {
            currency = CurrencyType.GBP;
        } else {
            currency = CurrencyType.EUR;
        }
        if (isFirstOrder) {
            new BranchEvent(BRANCH_STANDARD_EVENT.INITIATE_PURCHASE)
                    .setCurrency(currency)
                    .setDescription("initiate purchase")
                    .setShipping(delivery)
                    .setTax(tax)
                    .setRevenue(grandTotal)
                    .setSearchQuery(orderNo)
                    .setTransactionID(orderNo)
                    .logEvent(context);


            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(currency)
                    .setDescription("purchase")
                    .setShipping(delivery)
                    .setTax(tax)
                    .setRevenue(grandTotal)
                    .setSearchQuery(orderNo)
                    .setTransactionID(orderNo)
                    .addCustomDataProperty("is_first_order", "true")
                    .logEvent(context);
        } else {
            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setCurrency(currency)
                    .setDescription("purchase")
                    .setShipping(delivery)
                    .setTax(tax)
                    .setRevenue(grandTotal)
                    .setSearchQuery(orderNo)
                    .setTransactionID(orderNo)
                    .addCustomDataProperty("is_first_order", "false")
                    .logEvent(context);

        }
    }

    /**
     * Builds "error - order", with each null part replaced by ""; e.g. order "A1" and error
     * "total: 5.0" give "total: 5.0 - A1".
     */
    private static String getFormatGAErrorEvent(String order, String error) {
        if (error == null) {
            error = "";
        }

        if (order == null) {
            order = "";
        }

        return String.format("%s - %s", error, order);
    }

    /**
     * Reports a holiday card order. Totals come from the summary with the same 0.01 floor as the
     * cart path, and AorBTestHelper purchase metrics always fire. The Firebase, Tune, Facebook and
     * AdWords reports follow only for the left-drawer entry point, and Tune and Facebook only for
     * a normal cart.
     */
    public static void sendoutEcommerceTracking(Context mContext,
                                                MDHolidayCardSummary holidayCardSummary,
                                                String orderNo,
                                                CheckoutFactory.CartType product,
                                                UpsellSource entryPoint,
                                                boolean skipLocalytics) {

        if (skipLocalytics || Preference.serverKind() == Preference.SERVER_KIND.STAGE) {
            return;
        }

        // These defaults stay when the try below fails: with a null summary everything stays 0,
        // and with only a null item, tax, shipping and total are kept while item quantity and
        // price stay 0.
        double grandTotal = 0;
        double delivery = 0;
        int itemQty = 0;
        double itemPrice = 0;
        double tax = 0;

        try {
            tax = holidayCardSummary.tax;
            if (tax < 0) {
                tax = 0;
            }

            delivery = holidayCardSummary.shipping;
            if (delivery < 0) {
                delivery = 0.0f;
            }

            // a zero or negative total is reported as 0.01
            grandTotal = holidayCardSummary.total;
            grandTotal = (grandTotal <= 0) ? 0.01 : grandTotal;

            itemQty = holidayCardSummary.item.item_qty;
            itemPrice = holidayCardSummary.item.item_price;
            // A free or negative item price is sent as 0.01, like the total.
            itemPrice = (itemPrice <= 0) ? 0.01 : itemPrice;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The checkout entry point gets an extra screen metric; the general holiday card metric
        // after it fires for every entry point.
        if (entryPoint != null && entryPoint == UpsellSource.CHECKOUT) {
            AorBTestHelper.trackHolidayCardPurchaseForScreen0(grandTotal);
        }

        AorBTestHelper.trackHolidayCardPurchase(grandTotal);

        // Any entry point other than LEFT_DRAWER, including null, returns here once the metrics
        // above have been sent.
        if (entryPoint != null && entryPoint == UpsellSource.LEFT_DRAWER) {
            // only the left drawer entry point sends the store tracking below
        } else {
            return;
        }

        try {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
            params.putString(FIREBASE_ANALYTICS_PARAM_KEY_AFFILIATION, "In-app Store");
            params.putDouble(FirebaseAnalytics.Param.VALUE, grandTotal);
            params.putDouble(FirebaseAnalytics.Param.TAX, tax);
            params.putDouble(FirebaseAnalytics.Param.SHIPPING, delivery);
            params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());

            sendFirebaseEvent(mContext, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, params);

            // The line event uses the fixed name "HC-PCU" as event name, item name and SKU, and is
            // skipped when the quantity is 0.
            if (itemQty > 0) {
                params = new Bundle();
                params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderNo);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "HC-PCU");
                params.putString(FIREBASE_ANALYTICS_PARAM_KEY_SKU, "HC-PCU");
                params.putDouble(FirebaseAnalytics.Param.PRICE, itemPrice);
                params.putLong(FirebaseAnalytics.Param.QUANTITY, itemQty);
                params.putString(FirebaseAnalytics.Param.CURRENCY, AppResources.getCurrencyCode());
                sendFirebaseEvent(mContext, "HC-PCU", params);
            }
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        // Tune and Facebook purchases go out only for a normal cart, while AdWords below runs for
        // every left-drawer order.
        if (null != product && product == CheckoutFactory.CartType.NORMAL_CART) {
            try { //商品统计
                TuneEvent tuneEvent = new TuneEvent("purchase");
                tuneEvent.withRevenue(grandTotal).withCurrencyCode(AppResources.getCurrencyCode());
                tuneMeasureEvent(tuneEvent);
            } catch (Exception e) {
                ErrorLog.error(e.toString());
            }

            try {  //facebook统计
                Bundle bundle = null;

                // Unlike the cart path, this bundle carries only the order id, with no item count.
                if (!TextUtils.isEmpty(orderNo)) {
                    bundle = new Bundle();
                    bundle.putString(AppEventsConstants.EVENT_PARAM_ORDER_ID, orderNo);
                } else {
                    sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderNo, "invalid order id"), Long.valueOf(1));
                }

                // Only the 0 left by a failed summary read fails this check, because a successful
                // read floors the total to 0.01 or more.
                if (grandTotal < 0.01f) {
                    sendEvent(PurpleRainApp.getLastInstance(), "facebook", "purchase event", getFormatGAErrorEvent(orderNo, "invalid grand total: " + grandTotal), Long.valueOf(1));
                } else {
                    AppEventsLogger appEventsLogger = AppEventsLogger.newLogger(mContext);
                    appEventsLogger.logPurchase(new BigDecimal(grandTotal), Currency.getInstance(AppResources.getCurrencyCode()), bundle);
                    appEventsLogger.flush();

                    if (PreferenceStore.instance().getBoolean("FPPurchaseEventShowEnable", false)) {
                        sendDebugNotification("Facebook purchase event", String.format(Locale.getDefault(), "Facebook purchase event has sent out, money: %f %S", grandTotal, AppResources.getCurrencyCode()));
                    }
                }

            } catch (Exception e) {
                ErrorLog.error(e.toString());
            }
        }

        try {
            AdWordsTrackPurchase(mContext, String.valueOf(grandTotal));
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }

        ErrorLog.log(String.format("%s Ecommerce has been sent out.", orderNo));
    }

    // Conversion ID
    public static String idOfConversionTracking() {
        // Maps the app region to a conversion id: IE, BE, FI and NL share the UK id, and any other
        // region gets "".
        if (AppResources.isUS()) {
            return "YOUR_CONVERSION_ID_US";
        } else if (AppResources.isFR()) {
            return "YOUR_CONVERSION_ID_FR";
        } else if (AppResources.isUK()) {
            return "YOUR_CONVERSION_ID_UK"; //uk
        } else if (AppResources.isDE()) {
            return "YOUR_CONVERSION_ID_DE";
        } else if (AppResources.isIT()) {
            return "YOUR_CONVERSION_ID_IT";
        } else if (AppResources.isIE()) {
            return "YOUR_CONVERSION_ID_UK"; //uk
        } else if (AppResources.isBE()) {
            return "YOUR_CONVERSION_ID_UK"; //uk
        } else if (AppResources.isFI()) {
            return "YOUR_CONVERSION_ID_UK"; //uk
        } else if (AppResources.isNL()) {
            return "YOUR_CONVERSION_ID_UK"; //uk
        }

        return "";
    }

    /**
     * Same region mapping as idOfConversionTracking, for the conversion label; the two must be
     * kept in step so id and label match.
     */
    public static String labelOfConversionTracking() {
        if (AppResources.isUS()) {
            return "YOUR_CONVERSION_LABEL_US";
        } else if (AppResources.isFR()) {
            return "YOUR_CONVERSION_LABEL_FR";
        } else if (AppResources.isUK()) {
            return "YOUR_CONVERSION_LABEL_UK"; //uk
        } else if (AppResources.isDE()) {
            return "YOUR_CONVERSION_LABEL_DE";
        } else if (AppResources.isIT()) {
            return "YOUR_CONVERSION_LABEL_IT";
        } else if (AppResources.isIE()) {
            return "YOUR_CONVERSION_LABEL_UK"; //uk
        } else if (AppResources.isBE()) {
            return "YOUR_CONVERSION_LABEL_UK"; //uk
        } else if (AppResources.isFI()) {
            return "YOUR_CONVERSION_LABEL_UK"; //uk
        } else if (AppResources.isNL()) {
            return "YOUR_CONVERSION_LABEL_UK"; //uk
        }
        return "";
    }

    /**
     * Reports a repeatable conversion, the last argument being true, with the revenue text. Any
     * exception, including one from a null context, is caught and logged here.
     */
    public static void AdWordsTrackPurchase(Context mContext, String revenue) {
        try {
            AdWordsConversionReporter.reportWithConversionId(
                    mContext.getApplicationContext(),
                    idOfConversionTracking(),
                    labelOfConversionTracking(),
                    revenue, true);
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }
    }

    /**
     * Shows a local notification with the text in expanded big-text form and no tap action. A
     * random id below 10000 keeps later notifications from replacing earlier ones unless the ids
     * happen to match.
     */
    private static void sendDebugNotification(String title, String content) {
        // Build notification
        NotificationManager notificationManager = (NotificationManager) PurpleRainApp.getLastInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(PurpleRainApp.getLastInstance());
        builder.setSmallIcon(R.drawable.fp_logo_white);
        builder.setTicker(content);
        builder.setWhen((new Date()).getTime());
        builder.setContentTitle(title);
        builder.setContentText(content);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        builder.setStyle(style);
        builder.setContentIntent(null);

        // getNotification returns the built notification, the same as build().
        Notification notification = builder.getNotification();
        // Remove the notification on click
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(new Random().nextInt(10000), notification);
    }

    /**
     * Turns a category/action/label/amount event into a Firebase event named after the legalised
     * category, with that name repeated as ITEM_CATEGORY. E.g. category "Upsell" and action "Mug
     * Purchase" log event "Upsell" with Action "Mug Purchase". mContext is not read; the last
     * application instance is used.
     */
    public static void sendFirebaseEvent(Context mContext, String category, String action, String label, long amount) {

        if (DeveloperPreferences.isClientFirebaseDisable()) {
            DebugLog.e(TAG, "sendFirebaseEvent: firebase is disabled");
            return;
        }

        Bundle params = new Bundle();
        String category_key = calculaLegalKeyForFirebase(category);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category_key);
        params.putString(FIREBASE_ANALYTICS_PARAM_KEY_ACTION, action);
        params.putString(FIREBASE_ANALYTICS_PARAM_KEY_LABEL, label);
        // VALUE is stored as a long, and the legalising pass puts it back as a long.
        params.putLong(FirebaseAnalytics.Param.VALUE, amount);

        // Legalising splits a label longer than 100 characters into Label_0, Label_1 and so on,
        // and drops an empty or null action or label.
        params = calculateLegalParamForFirebase(params);

        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(category_key, params);


    }

    /**
     * Logs event "Exception" with the description, split if long, and the fatal flag. The bundle
     * is legalised here and again inside sendFirebaseEvent, and the second pass leaves the
     * already-legal keys unchanged.
     */
    public static void sendExceptionToFirebase(String description, boolean isFatal) {
        Bundle params = new Bundle();
        params.putBoolean(FIREBASE_ANALYTICS_PARAM_KEY_IS_FATAL, isFatal);
        params.putString(FIREBASE_ANALYTICS_PARAM_KEY_EXCEPTION_DESCRIPTION, description);
        params = calculateLegalParamForFirebase(params);
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), FIREBASE_ANALYTICS_EVENT_KEY_EXCEPTION, params);
    }

    /**
     * Times the launch request that fetches register, A/B, preferences and customer data in one
     * call, with the A/B assignment it brought and whether it succeeded.
     */
    public static void track4in1ABTest(long duration, String abTestInfo, boolean success) {
        // Sent as event "launch_4in1"; a long ab_test string is split into ab_test_0, ab_test_1
        // and so on.
        Bundle params = new Bundle();
        params.putLong("duration", duration);
        params.putString("ab_test", abTestInfo);
        params.putString("result", success ? "success" : "fail");
        sendFirebaseEvent(PurpleRainApp.getLastInstance(), "launch_4in1", calculateLegalParamForFirebase(params));
    }

    /**
     * Logs a prepared bundle as an event named by the legalised category, and a null bundle
     * becomes an empty one. The caller's bundle is changed in place: it gains ITEM_CATEGORY and
     * has its keys rewritten.
     */
    public static void sendFirebaseEvent(Context mContext, String category, Bundle params) {

        if (DeveloperPreferences.isClientFirebaseDisable()) {
            DebugLog.e(TAG, "sendFirebaseEvent: firebase is disabled");
            return;
        }

        if (params == null) {
            params = new Bundle();
        }

        String category_key = calculaLegalKeyForFirebase(category);
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category_key);
        params = calculateLegalParamForFirebase(params);
        FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(category_key, params);
    }

    /**
     * Makes an event or parameter name: each run of non-word characters becomes one underscore,
     * then leading characters that are not ASCII letters are removed. E.g. "10 Photos-Free"
     * becomes "Photos_Free"; null or empty input gives "".
     */
    private static String calculaLegalKeyForFirebase(String key) {
        String result = "";

        if (!TextUtils.isEmpty(key)) {
            key = key.replaceAll("[\\W]+", "_").replaceFirst("^[^a-zA-Z]+", "");
            result = key;
        }

        // Names over 40 characters are cut to their first 39; e.g. a 45-character name keeps 39,
        // while one of exactly 40 stays whole.
        if (!TextUtils.isEmpty(result) && result.length() > 40) {
            result = result.substring(0, 39);
        }

        return result;
    }

    /**
     * Splits a value into 100-character pieces under key_0, key_1 and so on; e.g. 250 characters
     * give key_0 and key_1 of 100 and key_2 of 50. A value of exactly 200 also yields an empty
     * key_2, which the String path drops. Up to 100 characters stays under the bare key, and null
     * or empty maps the key to "".
     */
    private static Map<String, ? extends CharSequence> calculateLegalParamValueForFirebase(String key, CharSequence value) {
        Map<String, CharSequence> result = new HashMap<>();

        if (!TextUtils.isEmpty(value)) {
            if (value.length() > 100) {// length can't bigger than 100
                int count = value.length() / 100;

                for (int i = 0; i <= count; i++) {
                    // %d follows the default locale's digits, so the suffix numbers are written in
                    // that locale's digit forms.
                    result.put(String.format(Locale.getDefault(), "%s_%d", key, i), value.subSequence(i * 100, Math.min((i + 1) * 100, value.length())));
                }

            } else {
                result.put(key, value);
            }
        } else {
            result.put(key, "");
        }

        return result;
    }

    // makes keys legal for Firebase and splits long string values; other value types are dropped
    private static Bundle calculateLegalParamForFirebase(Bundle params) {
        // Rewrites every entry in place. Keys pass through calculaLegalKeyForFirebase; strings and
        // other char sequences go through the 100-character splitter; boxed primitives are put
        // back under the legal key; null values and any other type, such as a nested Bundle or an
        // array, are removed.
        if (params != null) {
            Set<String> keys = params.keySet();

            if (keys != null && !keys.isEmpty()) {
                // Loops over a copy of the keys because the loop removes and adds entries in the
                // same bundle.
                Set<String> keys1 = new HashSet<>(keys);
                for (String key : keys1) {
                    Object value = params.get(key);

                    if (value == null) {
                        params.remove(key);
                    } else if (value instanceof String) {
                        // The original key is removed before putting back, so a key that is
                        // already legal ends up with the same entry, and a String that splits into
                        // only empty pieces is not put back.
                        params.remove(key);
                        Map<String, ? extends CharSequence> legalValues = calculateLegalParamValueForFirebase(calculaLegalKeyForFirebase(key), (String) value);
                        if (legalValues != null && !legalValues.isEmpty()) {
                            for (Map.Entry<String, ? extends CharSequence> entry : legalValues.entrySet()) {
                                if (!TextUtils.isEmpty(entry.getValue())) {
                                    params.putString(entry.getKey(), entry.getValue().toString());
                                }
                            }
                        }
                    } else if (value instanceof CharSequence) {
                        // Unlike the String branch, empty pieces are put back here.
                        params.remove(key);
                        Map<String, ? extends CharSequence> legalValues = calculateLegalParamValueForFirebase(calculaLegalKeyForFirebase(key), (CharSequence) value);

                        if (legalValues != null && !legalValues.isEmpty()) {

                            for (Map.Entry<String, ? extends CharSequence> entry : legalValues.entrySet()) {
                                params.putCharSequence(entry.getKey(), entry.getValue());
                            }
                        }
                    } else if (value instanceof Integer) {
                        params.remove(key);
                        // If two keys legalise to the same name, the one visited later overwrites
                        // the earlier, and HashSet order decides which that is.
                        params.putInt(calculaLegalKeyForFirebase(key), (Integer) value);
                    } else if (value instanceof Byte) {
                        params.remove(key);
                        params.putByte(calculaLegalKeyForFirebase(key), (Byte) value);
                    } else if (value instanceof Character) {
                        params.remove(key);
                        params.putChar(calculaLegalKeyForFirebase(key), (Character) value);
                    } else if (value instanceof Float) {
                        params.remove(key);
                        params.putFloat(calculaLegalKeyForFirebase(key), (Float) value);
                    } else if (value instanceof Double) {
                        params.remove(key);
                        params.putDouble(calculaLegalKeyForFirebase(key), (Double) value);
                    } else if (value instanceof Long) {
                        params.remove(key);
                        params.putLong(calculaLegalKeyForFirebase(key), (Long) value);
                    } else if (value instanceof Short) {
                        params.remove(key);
                        params.putShort(calculaLegalKeyForFirebase(key), (Short) value);
                    } else if (value instanceof Boolean) {
                        params.remove(key);
                        params.putBoolean(calculaLegalKeyForFirebase(key), (Boolean) value);
                    } else {
                        params.remove(key);
                    }
                }
            }
        }

        return params;
    }

    /**
     * Sends the current experiment JSON from FPABTest as one "run_experiment" event. Each
     * top-level field becomes a bundle entry of matching type, and nested objects, arrays and JSON
     * null are turned into their string form. The bundle is then legalised; any exception is
     * swallowed, so nothing is sent on failure.
     */
    public static void sendExperimentEventToFireBase() {

        if (DeveloperPreferences.isClientFirebaseDisable()) {
            DebugLog.e(TAG, "sendFirebaseEvent: firebase is disabled");
            return;
        }

        try {
            JSONObject data = FPABTest.generateExperimentJson(new JSONObject());
            if (data == null) {
                return;
            }

            String key = "run_experiment";
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, key);


            // data.keys() has no fixed order, which matters only when two fields legalise to the
            // same key.
            for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                String field = iterator.next();
                Object value = data.get(field);

                if (value instanceof String) {
                    params.putString(field, (String) value);
                } else if (value instanceof CharSequence) {
                    params.putCharSequence(field, (CharSequence) value);
                } else if (value instanceof Integer) {
                    params.putInt(field, (Integer) value);
                } else if (value instanceof Byte) {
                    params.putByte(field, (Byte) value);
                } else if (value instanceof Character) {
                    params.putChar(field, (Character) value);
                } else if (value instanceof Float) {
                    params.putFloat(field, (Float) value);
                } else if (value instanceof Double) {
                    params.putDouble(field, (Double) value);
                } else if (value instanceof Long) {
                    params.putLong(field, (Long) value);
                } else if (value instanceof Short) {
                    params.putShort(field, (Short) value);
                } else if (value instanceof Boolean) {
                    params.putBoolean(field, (Boolean) value);
                } else {
                    params.putString(field, value.toString());
                }

            }

            params = calculateLegalParamForFirebase(params);

            FirebaseAnalytics.getInstance(PurpleRainApp.getLastInstance()).logEvent(key, params);
        } catch (Exception e) {//ignore
        }
    }


    /**
     * Label for sendCustomDimension's "Dimension" events; sendLocalCustomDimension uses
     * getLocalCustomDimension's 2.
     */
    private static int getCustomDimension() {
        return 1;
    }

    private static int getLocalCustomDimension() {
        return 2;
    }

    /**
     * Tune wrappers: each does nothing while the AppsFlyer switch is disabled or no Tune instance
     * exists, and prints failures instead of throwing them.
     */
    public static void tuneMeasureEvent(String eventName) {
        if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
            try {
                if (Tune.getInstance() != null) {
                    Tune.getInstance().measureEvent(eventName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same gating for a prepared TuneEvent, used by both purchase reports.
     */
    public static void tuneMeasureEvent(TuneEvent event) {
        if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
            try {
                if (Tune.getInstance() != null) {
                    Tune.getInstance().measureEvent(event);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the deep-link listener only when Tune is enabled and present; otherwise the
     * listener is never called from here.
     */
    public static void tuneRegisterDeeplinkListener(TuneDeeplinkListener listener) {
        if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
            try {
                if (Tune.getInstance() != null) {
                    Tune.getInstance().registerDeeplinkListener(listener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void tuneSetDebugMode(boolean debugMode) {
        if (!DeveloperPreferences.isClientAppsFlyerDisable()) {
            try {
                if (Tune.getInstance() != null) {
                    // setDebugMode is static, yet it is still called only once an instance exists.
                    Tune.setDebugMode(debugMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs a Facebook app event with a value and flushes at once, instead of waiting for the
     * logger's own batch.
     */
    public static void trackFacebookEvent(Activity activity, String event, double value) {
        AppEventsLogger app = AppEventsLogger.newLogger(activity);
        app.logEvent(event, value);
        app.flush();
    }

    /**
     * Same as the valued overload, without a value.
     */
    public static void trackFacebookEvent(Activity activity, String event) {
        AppEventsLogger app = AppEventsLogger.newLogger(activity);
        app.logEvent(event);
        app.flush();
    }
}
