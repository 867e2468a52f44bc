package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

public class PillowView {
}
