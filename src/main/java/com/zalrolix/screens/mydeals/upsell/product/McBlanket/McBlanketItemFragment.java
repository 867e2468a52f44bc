package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

public class McBlanketItemFragment extends com.zalrolix.screens.MDBaseFragment {
}
