package com.zalrolix.screens.mydeals.upsell.product.mug.page;

/**
 * The mug design page of the shamrock deal (opened by its deep link).
 */
public class MugShamrockFragment extends MugFragment {
}
