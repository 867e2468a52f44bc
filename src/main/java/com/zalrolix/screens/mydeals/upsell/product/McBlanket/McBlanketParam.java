package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

public class McBlanketParam {
}
