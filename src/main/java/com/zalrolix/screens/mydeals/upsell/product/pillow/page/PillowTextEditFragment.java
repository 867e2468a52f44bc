package com.zalrolix.screens.mydeals.upsell.product.pillow.page;

public class PillowTextEditFragment extends com.zalrolix.screens.MDBaseEditTextFragment {
}
