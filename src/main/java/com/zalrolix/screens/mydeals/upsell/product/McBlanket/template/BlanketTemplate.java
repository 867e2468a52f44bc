package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

public class BlanketTemplate {
}
