package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The tile deal page (TILE): the plain one-photo product page.
 */
public class TileFragment extends PhotoProductFragment {
}
