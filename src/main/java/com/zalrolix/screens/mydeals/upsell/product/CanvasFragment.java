package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The canvas deal page (CANVAS_SHIP): the plain one-photo product page.
 */
public class CanvasFragment extends PhotoProductFragment {
}
