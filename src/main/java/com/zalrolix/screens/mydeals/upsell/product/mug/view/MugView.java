package com.zalrolix.screens.mydeals.upsell.product.mug.view;

public class MugView {
}
