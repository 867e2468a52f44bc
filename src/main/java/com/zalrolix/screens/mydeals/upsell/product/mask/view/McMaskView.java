package com.zalrolix.screens.mydeals.upsell.product.mask.view;

public class McMaskView {
}
