/*
 * Holds the checkout-related enums and hands out one CheckoutFactory per CHECKOUT kind.
 * getCheckoutFactory creates each factory on its first request and caches it in a static map, so
 * later calls with the same kind return the same instance. isFrame and a static square-photo
 * filter flag are small shared helpers.
 */
package com.alnoro.jallator.workflow.pages.payment.sub;

import java.util.HashMap;

public class ProductCheckoutManager {
    /**
     * True only for the 4x6 and 5x7 frame products; for example, UPSELL_WALL_FRAME returns false.
     */
    public static boolean isFrame(PRODUCT product) {
        return (product == PRODUCT.UPSELL_FRAME_4x6 || product == PRODUCT.UPSELL_FRAME_5x7);
    }

    public enum CHECKOUT {
        PRECHECK,
        NORMAL,
        UPSELL,
        UPSELL_ASK_PRICE,
        HOLIDAY_CARD,
        UPDATE_CART
    }

    public enum PAYMENTMETHOD {
        UNKNOWN,
        CREDIT_CARD,
        PAYPAL,
        ELV,
        CAB,
        ThreeDSecure,
        KLARNA,
        GOOGLE_WALLET,
        ANDROID_PAY,
        SOFORT,
        SEPA,
        GOOGLE_PAY,
        SAMSUNG_PAY,
    }

    /**
     * Cache of created factories, one per CHECKOUT value, filled lazily and never cleared.
     */
    private static HashMap<CHECKOUT, CheckoutFactory> checkoutFactorys = new HashMap<>();

    /**
     * The synchronized method already serializes callers on ProductCheckoutManager.class, and the
     * inner block also locks CheckoutFactory.class around creation. A null argument passes the map
     * lookup but throws NullPointerException at the switch.
     */
    public static synchronized CheckoutFactory getCheckoutFactory(CHECKOUT checkout) {
        if (null == checkoutFactorys.get(checkout)) {
            synchronized (CheckoutFactory.class) {
                if (null == checkoutFactorys.get(checkout)) {
                    CheckoutFactory cf = null;
                    switch (checkout) {
                        case PRECHECK:
                            cf = new PreCheckoutFactory();
                            break;
                        case NORMAL:
                            cf = new NormalCheckoutFactory();
                            break;
                        case UPSELL:
                            cf = new UpsellCheckoutFactory();
                            break;
                        case UPSELL_ASK_PRICE:
                            cf = new UpsellAskPriceFactory();
                            break;
                        case HOLIDAY_CARD:
                            cf = new HolidayCardCheckoutFactory();
                            break;
                        case UPDATE_CART:
                            cf = new UpdateCartCheckoutFactory();
                            break;
                        // Covers no current CHECKOUT value, since each of the six has its own
                        // case.
                        default:
                            cf = new NormalCheckoutFactory();
                            break;
                    }

                    checkoutFactorys.put(checkout, cf);
                }
            }
        }

        return checkoutFactorys.get(checkout);
    }

    public static enum PRODUCT {
        NORMAL_CART,
        UPSELL_FRAME_4x6,
        UPSELL_FRAME_5x7,
        UPSELL_EASEL,
        UPSELL_GIFT_BOX,
        UPSELL_HOLIDAY_CARD,
        UPSELL_CANVAS,
        UPSELL_PHOTO_BOOK,
        UPSELL_PHOTO_BOOK_GIF,
        UPSELL_T_SHIRT,
        UPSELL_PILLOW,
        UPSELL_PLATE,
        UPSELL_WALL_FRAME,
        UPSELL_POSTER,
        UPSELL_TOTE,
        UPSELL_MUG,
        UPSELL_ACRYLIC,
        UPSELL_ORNAMENT,
        UPSELL_JOURNAL,
        UPSELL_GROCERY,
        UPSELL_PUZZLE,
        UPSELL_PCA,
        UPSELL_FC,
        UPSELL_ALL;
    }

    /**
     * Process-wide flag, true until setFilterSquarePhotos changes it.
     */
    static boolean shouldFliterSquarePhotos = true;

    public static void setFilterSquarePhotos(boolean filter) {
        shouldFliterSquarePhotos = filter;
    }

}
