package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

public class DynamicItem {
}
