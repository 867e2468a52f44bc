package com.zalrolix.screens.mydeals.upsell.product.mug.page;

public class MugFragment extends com.zalrolix.screens.MDBaseDesignFragment {
}
