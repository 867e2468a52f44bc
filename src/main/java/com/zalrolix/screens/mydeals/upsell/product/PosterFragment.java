package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The poster deal page (POSTER): the plain one-photo product page.
 */
public class PosterFragment extends PhotoProductFragment {
}
