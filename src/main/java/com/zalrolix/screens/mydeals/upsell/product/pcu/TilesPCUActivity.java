package com.zalrolix.screens.mydeals.upsell.product.pcu;

import com.zalrolix.screens.mydeals.upsell.product.pca.MDFCPCAActivity;

/**
 * Post-checkout offer screen for the photo tiles app offer: the same screen as the other
 * store offers (MDFCPCAActivity), filled from the current offer's first product (banner, colours,
 * store link).
 */
public class TilesPCUActivity extends MDFCPCAActivity {
}
