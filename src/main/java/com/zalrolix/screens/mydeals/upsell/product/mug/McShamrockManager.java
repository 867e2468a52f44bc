package com.zalrolix.screens.mydeals.upsell.product.mug;

public class McShamrockManager {
}
