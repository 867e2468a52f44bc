package com.zalrolix.screens.mydeals.upsell.base;

/**
 * What a deal product fragment asks of the screen that holds it when the user leaves it.
 */
public interface UpsellHost {
    /** leave, keeping the items already in the cart */
    void skipUpsell();

    void onSkipUpsell();

    /** leave, nothing in the cart */
    void skipUpsellWithoutItem();

    void onNoCartItem();

    /** the product was added */
    void onUpsellAdded();

    void onUpsellConfirmed();
}
