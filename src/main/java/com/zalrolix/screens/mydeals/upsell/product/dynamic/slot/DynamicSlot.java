package com.zalrolix.screens.mydeals.upsell.product.dynamic.slot;

public class DynamicSlot {
}
