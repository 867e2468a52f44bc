/*
 * Hands out one shared CheckoutBase per CheckoutType and defines the enums that the checkout flows
 * use for checkout kinds, cart kinds and payment methods. Each instance is built from a switch the
 * first time its type is requested, stored in a static map, and that same object is returned on
 * every later call. A separate static square-photo flag is changed only through its own setter.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import java.util.HashMap;

public class CheckoutFactory {
    /**
     * Cache keyed by checkout type, filled lazily by getCheckoutFactory and never cleared, so a
     * type keeps one instance for the life of the class.
     */
    private static HashMap<CheckoutType, CheckoutBase> factories = new HashMap<CheckoutType, CheckoutBase>();
    /**
     * Package-visible static flag that starts as true. Classes in this package can read it
     * directly, and setFilterSquarePhotos overwrites it.
     */
    static boolean filterSquarePhotos = true;

    public static enum CheckoutType {
        PRECHECK, NORMAL, UPSELL, UPSELL_ASK_PRICE, HOLIDAY_CARD, SELF_INK_STAMP, UPDATE_CART
    }

    public static enum CartType {
        NORMAL_CART, UPSELL_FRAME_4x6, UPSELL_FRAME_5x7, UPSELL_EASEL, UPSELL_GIFT_BOX,
        UPSELL_HOLIDAY_CARD, UPSELL_STAMP, UPSELL_CANVAS, UPSELL_PHOTO_BOOK, UPSELL_PHOTO_BOOK_GIF, UPSELL_T_SHIRT,
        UPSELL_PILLOW, UPSELL_PLATE, UPSELL_WALL_FRAME, UPSELL_POSTER, UPSELL_TOTE, UPSELL_MUG, UPSELL_ACRYLIC, UPSELL_ORNAMENT,
        UPSELL_JOURNAL, UPSELL_GROCERY, UPSELL_PUZZLE, UPSELL_TILESET, UPSELL_PCA, UPSELL_INK, UPSELL_GIFT, UPSELL_FC, UPSELL_ALL
    }

    public static enum PaymentMethod {
        UNKNOWN,
        CREDIT_CARD,
        PAYPAL,
        ELV,
        CAB,
        ThreeDSecure,
        KLARNA,
        GOOGLE_WALLET,
        ANDROID_PAY,
        GOOGLE_PAY,
        SOFORT,
        SEPA,
        IDEAL,
        SAMSUNG_PAY,
        BANCONTACT,
        P24,
        SOFORT_BRAIN_TREE
    }

    /**
     * Returns the cached checkout implementation for the given type, creating it on first use.
     */
    public static synchronized CheckoutBase getCheckoutFactory(CheckoutType checkoutType) {
        // The method is synchronized, so the map is read and filled by one thread at a time, the
        // same as ProductCheckoutManager.getCheckoutFactory.
        if (factories.get(checkoutType) == null) {
            // The map is checked again while holding the CheckoutBase.class lock, so a value is
            // put only when no instance is stored for the type yet.
            synchronized (CheckoutBase.class) {
                if (factories.get(checkoutType) == null) {
                    CheckoutBase checkoutBase;
                    // Each case builds the class this switch pairs with that type. For example,
                    // UPDATE_CART gives an UpdateCartCheckoutFlow and PRECHECK gives a
                    // PreCheckoutFlow.
                    switch (checkoutType) {
                        case PRECHECK:
                            checkoutBase = new PreCheckoutFlow();
                            break;
                        case NORMAL:
                            checkoutBase = new StandardCheckout();
                            break;
                        case UPSELL:
                            checkoutBase = new ReorderCheckout();
                            break;
                        case UPSELL_ASK_PRICE:
                            checkoutBase = new NewOrderCheckout();
                            break;
                        case HOLIDAY_CARD:
                            checkoutBase = new DefaultPaymentHandler();
                            break;
                        case SELF_INK_STAMP:
                            checkoutBase = new HolidayCheckout();
                            break;
                        case UPDATE_CART:
                            checkoutBase = new UpdateCartCheckoutFlow();
                            break;
                        // A null type gets past the map lookups, which allow a null key, but the
                        // switch then throws NullPointerException, so this branch is reached only
                        // by a constant with no case of its own.
                        default:
                            checkoutBase = new StandardCheckout();
                            break;
                    }
                    factories.put(checkoutType, checkoutBase);
                }
            }
        }
        return factories.get(checkoutType);
    }

    /**
     * Writes the shared flag without taking the lock that getCheckoutFactory holds.
     */
    public static void setFilterSquarePhotos(boolean filterSquarePhotosFlag) {
        filterSquarePhotos = filterSquarePhotosFlag;
    }
}
