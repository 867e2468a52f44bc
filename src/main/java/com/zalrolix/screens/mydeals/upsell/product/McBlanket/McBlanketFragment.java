package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

public class McBlanketFragment extends BaseDesignBlanketFragment {
}
