package com.zalrolix.screens.mydeals.upsell.product.pillow.template;

public class PillowTemplate {
}
