package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The framed print deal page (FRAME): the plain one-photo product page.
 */
public class PhotoFrameFragment extends PhotoProductFragment {
}
