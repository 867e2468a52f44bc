package com.zalrolix.screens.mydeals.upsell.product.mask.template;

public class MaskTemplateRepository {
}
