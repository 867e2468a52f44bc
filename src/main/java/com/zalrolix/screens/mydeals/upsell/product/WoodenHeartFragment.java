package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The wooden heart deal page (WOODENHEART): the plain one-photo product page.
 */
public class WoodenHeartFragment extends PhotoProductFragment {
}
