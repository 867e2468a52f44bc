package com.zalrolix.screens.mydeals.upsell.product.McBlanket.builder;

public class BlanketViewBuilder {
}
