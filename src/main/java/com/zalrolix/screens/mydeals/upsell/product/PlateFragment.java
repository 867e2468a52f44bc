package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The plate deal page (PLATE): the plain one-photo product page.
 */
public class PlateFragment extends PhotoProductFragment {
}
