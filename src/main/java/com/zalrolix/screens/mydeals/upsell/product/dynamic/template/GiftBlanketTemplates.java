package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

/**
 * Makes sure the dynamic templates of an offer are there before its designer opens: when the
 * catalogue has none for the offer's product, the catalogue (site.get_products) is asked again.
 */
public class GiftBlanketTemplates {

    public static void refreshGiftBlanketTemplatesIfEmpty(UpsellProductFactory.UpsellOffer offer) {
        if (offer == null || offer.getProducts() == null || offer.getProducts().isEmpty()) {
            return;
        }
        String name = offer.getProducts().get(0).getDynamicName();
        if (name != null && !TemplateKind.getInstance().getCaptionLayoutMap().containsKey(name)) {
            PriceManager.getInstance().loadProducts(null);
        }
    }
}
