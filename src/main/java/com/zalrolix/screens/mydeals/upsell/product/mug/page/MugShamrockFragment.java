package com.zalrolix.screens.mydeals.upsell.product.mug.page;

public class MugShamrockFragment extends MugFragment {
}
