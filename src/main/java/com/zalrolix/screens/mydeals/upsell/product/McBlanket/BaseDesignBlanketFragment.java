package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

public abstract class BaseDesignBlanketFragment extends com.zalrolix.screens.MDBaseDesignFragment {
}
