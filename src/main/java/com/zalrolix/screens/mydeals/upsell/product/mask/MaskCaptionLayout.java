package com.zalrolix.screens.mydeals.upsell.product.mask;

public class MaskCaptionLayout {
}
