package com.zalrolix.screens.mydeals.upsell.product.popsocket.mc;

import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;

import java.util.List;

/**
 * The pop socket product a new design is made for: the current offer's product of the split
 * order, else its first product.
 */
public class PopSocketController {
    private static PopSocketController instance;

    public static PopSocketController getInstance() {
        if (instance == null) {
            instance = new PopSocketController();
        }
        return instance;
    }

    private List<UpsellProductFactory.ProductConfig> getProducts() {
        UpsellProductFactory.UpsellOffer offer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        return offer == null ? null : offer.getProducts();
    }

    /** the offer's product of the split order, null when the order names none of them */
    public UpsellProductFactory.ProductConfig getCurrentProduct() {
        List<UpsellProductFactory.ProductConfig> products = getProducts();
        String splitOrderId = MyDealsUpsellManager.getInstance().getSplitOrderId();
        if (products == null || TextUtils.isEmpty(splitOrderId)) {
            return null;
        }
        for (UpsellProductFactory.ProductConfig product : products) {
            if (splitOrderId.equals(product.getSku())) {
                return product;
            }
        }
        return null;
    }

    /** the offer's first product */
    public String getDefaultSkuCode() {
        List<UpsellProductFactory.ProductConfig> products = getProducts();
        return products == null || products.isEmpty() ? null : products.get(0).getSku();
    }
}
