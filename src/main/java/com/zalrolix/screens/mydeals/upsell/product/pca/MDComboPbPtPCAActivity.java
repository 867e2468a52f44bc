package com.zalrolix.screens.mydeals.upsell.product.pca;

/**
 * Post-checkout offer screen for the combined photo book and photo tiles offer: the same screen as the other
 * store offers (MDFCPCAActivity), filled from the current offer's first product (banner, colours,
 * store link).
 */
public class MDComboPbPtPCAActivity extends MDFCPCAActivity {
}
