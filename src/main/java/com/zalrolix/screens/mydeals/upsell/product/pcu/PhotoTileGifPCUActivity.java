package com.zalrolix.screens.mydeals.upsell.product.pcu;

/**
 * Post-checkout offer of the photo tiles app with the customer's photos animated: the same screen
 * as the photo book one (PhotoBookGifPCUActivity), filled from the current offer.
 */
public class PhotoTileGifPCUActivity extends PhotoBookGifPCUActivity {
}
