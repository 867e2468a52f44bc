package com.zalrolix.screens.mydeals.upsell.product;

/**
 * The puzzle deal page (PUZZLE): the plain one-photo product page.
 */
public class PuzzleFragment extends PhotoProductFragment {
}
