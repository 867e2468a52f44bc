package com.zalrolix.screens.mydeals.upsell.product.mug.page;

public class MugTextEditFragment extends com.zalrolix.screens.MDBaseEditTextFragment {
}
