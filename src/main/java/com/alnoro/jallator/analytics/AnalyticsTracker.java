/*
 * Reports app usage to Amplitude through the AmplitudeTracker base class and builds the data those
 * reports carry. init starts tracking with a key chosen by app edition, then sets the device id,
 * user properties and launch event. getOrder turns the checkout quote, the shared Cart singleton
 * and the chosen payment method into a CartInfo snapshot. getSource labels where the user came
 * from by pairing the current and previous activity names kept by the tracker. init,
 * updateUserProperty and getOrder all read the shared Cart or app state at call time.
 */
package com.alnoro.jallator.analytics;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class AnalyticsTracker extends AmplitudeTracker {

    /**
     * Sets the opt-in flag before the SDK init call. The device id, user properties and launch
     * event are sent only after init, in that order.
     */
    public static void init(Activity context, Application application) {
        AmplitudeTracker.setAmplitudeTrackOpen(DeveloperPreferences.isAmplitudeEnable());
        // The cart guid and the versionChecked flag are read before init and are passed to
        // appLaunched at the end.
        String guid = Cart.getInstance().getCartGuid();
        boolean firstLaunch = PurpleRainApp.getLastInstance().versionChecked;
        if (AppEdition.isET()) {
            AmplitudeTracker.init("YOUR_AMPLITUDE_API_KEY_ET", context, application, Account.getBaseId());
        } else {
            AmplitudeTracker.init("YOUR_AMPLITUDE_API_KEY", context, application, Account.getBaseId());
        }

        AmplitudeTracker.setDeviceId(InstallIdStore.getInstalledId());
        AnalyticsTracker.updateUserProperty();
        AmplitudeTracker.appLaunched(firstLaunch, guid);
    }

    /**
     * Picks one user type. ReturningUser needs both a login and a non-empty last order number.
     * Otherwise the versionChecked flag selects 1stLaunch, and NewUser is the fallback. For
     * example, a logged-in user with no order number and versionChecked true is reported as
     * 1stLaunch.
     */
    public static void updateUserProperty() {
        String country = RegionHelper.getCountry();
        String language = RegionHelper.getLocaleString();
        boolean firstLaunch = PurpleRainApp.getLastInstance().versionChecked;
        String userType = "NewUser";
        if (Account.hasLogin() && !TextUtils.isEmpty(Account.getLastOrderNo())) {
            userType = "ReturningUser";
        } else if (firstLaunch) {
            userType = "1stLaunch";
        }

        AmplitudeTracker.sendUserProperty(country, userType, language);
    }

    /**
     * Sends a fixed event name with no properties.
     */
    public static void AddMagicLevelDisplayed() {
        String event = "AddMagicLevel.Screen.Displayed";
        sendAmplitudeEvent(event);
    }


    /**
     * Combines the quote's amounts with the Cart singleton's shipping method, promo code and tile
     * counts. A null payMethod, or one not listed below, leaves paymentMethod unassigned.
     */
    public static AmplitudeTracker.CartInfo getOrder(CartOrderInfo quote, CheckoutFactory.PaymentMethod payMethod) {
        AmplitudeTracker.CartInfo cartInfo = new AmplitudeTracker.CartInfo();

        cartInfo.intProperties = buildIntProperties();
        cartInfo.shippingSpeed = Cart.getInstance().getShippingMethod();
        cartInfo.boolProperties = new HashMap<>();

        // Only selectable upsells add a key, and its value is whether the upsell is selected. For
        // example, upsellingId X gives the key CurrentOrder.Upgrade.X.
        for(CartOrderInfo.CartItem2 upsell : quote.upsellings) {
            if(upsell.selectable) {
                cartInfo.boolProperties.put("CurrentOrder.Upgrade." + upsell.upsellingId, upsell.selected);
            }
        }
        cartInfo.promoCode = Cart.getInstance().getAnyPromoCode();
        // Each amount is rounded half-up to two decimals and then narrowed to float. For example,
        // 4.125 becomes 4.13.
        cartInfo.subtotal = new BigDecimal(quote.subtotal).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        cartInfo.shippingPrice = new BigDecimal(quote.shipping).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();;
        cartInfo.totalPrice = new BigDecimal(quote.total).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        // payment
        cartInfo.currency = RegionHelper.getCurrencyCode();
        if(null != payMethod) {
            if( payMethod == CheckoutFactory.PaymentMethod.CREDIT_CARD) {
                cartInfo.paymentMethod = "CreditCard";
            } else if (payMethod == CheckoutFactory.PaymentMethod.PAYPAL) {
                cartInfo.paymentMethod = "PayPal";
            } else if (payMethod == CheckoutFactory.PaymentMethod.GOOGLE_PAY) {
                cartInfo.paymentMethod = "GooglePay";
            } else if (payMethod == CheckoutFactory.PaymentMethod.SAMSUNG_PAY) {
                cartInfo.paymentMethod = "SamsungPay";
            }
        }
        return cartInfo;
    }

    /**
     * Adds up getSizeCount over cart items whose size project for the current tile type is PREMIUM
     * or GLASS. A key is added only when its count is above zero, so an empty cart gives an empty
     * map. The key uses the tile type after its first underscore, so TILE_8x8 gives
     * CurrentOrder.NumOf8x8PhotoTiles. With no underscore, indexOf returns -1 and the whole tile
     * type is used.
     */
    private static HashMap<String, Integer> buildIntProperties() {
        HashMap<String, Integer> props = new HashMap<>();

        List<CartItem> cartItems = Cart.getInstance().getItems();
        int premiumCount = 0;
        int glassCount = 0;
        String tileType = Price.getInstance().getCurrentTileType();
        for (CartItem item : cartItems) {
            String sizeProjectName = item.getSizeProject(tileType);
            if ("PREMIUM".equals(sizeProjectName)) {
                premiumCount = premiumCount + item.getSizeCount(tileType);
            } else if ("GLASS".equals(sizeProjectName)) {
                glassCount = glassCount + item.getSizeCount(tileType);
            }
        }
        if (premiumCount > 0) {
            String key = "CurrentOrder.NumOf" + tileType.substring(tileType.indexOf("_")+1) + "PhotoTiles" ;
            props.put(key, premiumCount);
        }
        if (glassCount > 0) {
            String key = "CurrentOrder.NumOf" + tileType.substring(tileType.indexOf("_")+1) + "GlassTiles" ;
            props.put(key, glassCount);
        }

        return props;
    }

    /**
     * Passes a null activity, so the sign-in-to-address case can never read a Source extra and
     * reports ShoppingCart.
     */
    public static String getSource() {

        return getSource(null);
    }

    /**
     * Any missing name, any current screen not listed, and any previous screen not listed for that
     * current screen all give Unknown. The activity argument is read only for the address screens.
     */
    public static String getSource(Activity activity) {
        String currentTitle = AmplitudeTracker.getThisActivityName();
        String lastTitle = AmplitudeTracker.getLastActivityName();

        if (lastTitle == null || currentTitle == null) {

            return "Unknown";
        }
        if (currentTitle.equals("SelectPhotoActivity")) {
            switch (lastTitle) {
                case "StartActivity":

                    return "Home";


                case "SelectSizeActivity":

                    return "PrintCustomization";
                case "FPPTSelectLayoutActivity":

                    return "LayoutSelection";

            }

            return "Unknown";
        }

        if (currentTitle.equals("SelectSizeActivity")) {
            switch (lastTitle) {
                case "SigninActivity":

                    return "Account";

                case "SelectPhotoActivity":

                    return "PhotoSelection";

                case "EditorActivity":

                    return "PhotoEdit";

                case "ReviewAddressActivity":

                    return "AddressScreen";

            }

            return "Unknown";
        }

        if (currentTitle.equals("FPPTSelectLayoutActivity")) {
            switch (lastTitle) {
                case "SelectPhotoActivity":

                    return "PhotoSelection";

                case "PTPreviewTilesActivity":

                    return "Preview";

            }
            return "Unknown";
        }


        if (currentTitle.equals("PTPreviewTilesStripActivity")) {
            switch (lastTitle) {

                case "PTSelectStyleActivity":

                    return "StyleScreen";

                case "FPPTSelectLayoutActivity":

                    return "LayoutScreen";

            }

            return "Unknown";
        }

        if (currentTitle.equals("PTSelectStyleActivity")) {
            switch (lastTitle) {
                case "SigninActivity":

                    return "Account";

                case "PTPreviewTilesStripActivity":

                    return "Preview";

                case "ReviewAddressActivity":

                    return "AddressScreen";

            }

            return "Unknown";
        }

        if (currentTitle.equals("SigninActivity")) {
            switch (lastTitle) {
                case "StartActivity":

                    return "Drawer";

                case "PTSelectStyleActivity":

                    return "StyleSelection";

                case "SelectSizeActivity":

                    return "PrintCustomization";

            }

            return "Unknown";
        }

        // Both address screens share one mapping. A null activity, or an intent without a Source
        // extra, lets the SigninActivity case reach ShoppingCart.
        if (currentTitle.equals("EditAddressActivity") || currentTitle.equals("ReviewAddressActivity")) {
            switch (lastTitle) {
                case "SigninActivity":
                    if (null != activity) {
                        String from = activity.getIntent().getStringExtra("Source");
                        if (from != null) {

                            return from;
                        }
                    }
                    // no explicit source: falls through to the shopping cart
                case "ShoppingCartActivity":

                    return "ShoppingCart";

            }

            return "Unknown";
        }

        // The edit and verify address screens give the same label.
        if (currentTitle.equals("ShoppingCartActivity")) {
            switch (lastTitle) {
                case "EditAddressActivity": {

                    return "AddressSelection";
                }
                case "VerifyAddressActivity": {

                    return "AddressSelection";
                }

                case "MyOrderDetailActivity": {

                    return "CheckOut";
                }

            }

            return "Unknown";
        }

        return "Unknown";
    }

    /**
     * The result string is used directly as the event name.
     */
    public static void inAppReviewRequested(String result) {
        sendAmplitudeEvent(result);
    }
}
