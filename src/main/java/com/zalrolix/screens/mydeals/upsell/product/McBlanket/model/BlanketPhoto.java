package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

public class BlanketPhoto {
}
