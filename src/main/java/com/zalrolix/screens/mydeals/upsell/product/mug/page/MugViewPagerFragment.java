package com.zalrolix.screens.mydeals.upsell.product.mug.page;

public class MugViewPagerFragment extends com.zalrolix.screens.MDBaseTemplateFragment {
}
