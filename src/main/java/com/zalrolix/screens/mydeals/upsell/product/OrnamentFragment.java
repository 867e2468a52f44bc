package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The ornament deal page (ORNAMENT): the plain one-photo product page.
 */
public class OrnamentFragment extends PhotoProductFragment {
}
