package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

public class PillowViewPagerFragment extends com.zalrolix.screens.MDBaseTemplateFragment {
}
