package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The easel print deal page (EASEL): the plain one-photo product page.
 */
public class EaselFragment extends PhotoProductFragment {
}
