package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The wall frame deal page (WALLFRAME): the plain one-photo product page.
 */
public class WallFrameFragment extends PhotoProductFragment {
}
