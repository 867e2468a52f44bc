package com.zalrolix.screens.mydeals.upsell.product.mask.model;

public class MaskCaption {
}
