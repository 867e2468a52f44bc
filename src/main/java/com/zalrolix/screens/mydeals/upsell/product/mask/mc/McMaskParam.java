package com.zalrolix.screens.mydeals.upsell.product.mask.mc;

public class McMaskParam {
}
