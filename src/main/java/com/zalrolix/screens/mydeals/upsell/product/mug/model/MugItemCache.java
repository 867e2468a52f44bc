package com.zalrolix.screens.mydeals.upsell.product.mug.model;

public class MugItemCache {
}
