package com.zalrolix.screens.mydeals.upsell.product.dynamic.config;

public class DynamicProductDesign {
}
