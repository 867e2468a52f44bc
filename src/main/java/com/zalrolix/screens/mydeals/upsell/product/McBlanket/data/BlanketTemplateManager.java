package com.zalrolix.screens.mydeals.upsell.product.McBlanket.data;

public class BlanketTemplateManager {
}
