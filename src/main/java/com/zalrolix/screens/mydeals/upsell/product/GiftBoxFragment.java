package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The gift box deal page (GIFTBOX): the plain one-photo product page.
 */
public class GiftBoxFragment extends PhotoProductFragment {
}
