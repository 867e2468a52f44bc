package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

public class GiftBlanketTemplates {
}
