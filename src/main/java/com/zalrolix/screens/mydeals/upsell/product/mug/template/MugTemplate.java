package com.zalrolix.screens.mydeals.upsell.product.mug.template;

public class MugTemplate {
}
