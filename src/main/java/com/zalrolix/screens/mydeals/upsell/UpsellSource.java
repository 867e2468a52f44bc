package com.zalrolix.screens.mydeals.upsell;

/**
 * Screen a deal product was entered from; passed as the "INTENT_PARAM_FROM" extra.
 */
public enum UpsellSource {
    CHECKOUT, LEFT_DRAWER, POST_HOLIDAY_CARD
}
