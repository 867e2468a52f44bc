package com.zalrolix.screens.mydeals.upsell.base;

/**
 * Navigation a deal product fragment asks of its screen.
 */
public interface UpsellNavigator {
    void onActionWithCart();

    void onActionWithoutCart();

    void onNext();
}
