package com.zalrolix.screens.mydeals.upsell;

/**
 * The depth of a canvas product: the first size group of a deluxe canvas is thin, later groups thick.
 */
public enum ProductLayout {
    THIN, THICK
}
