package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * Actions of the deal product fragments, answered by the screen that holds them.
 */
public interface UpsellCallback {
    void continueWithCartItem();

    void continueWithoutCartItem();

    void onItemAddedToCart();

    void onBackToCart();

    void onSkip();

    void onConfirm();

    void leaveToMyDeals();

    void leaveToParagon();

    void goToNextStep();

    void onDeluxeSelected();

    void onMultiSelected();

    void onSingleSelected();

    void setTargetSize(SizeF size);
}
