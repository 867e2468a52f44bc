package com.zalrolix.screens.mydeals.upsell.product.popsocket.design;

import android.text.TextUtils;

import com.zalrolix.common.BannerLoader;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.mc.PopSocketController;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

/**
 * A pop socket design: its template (the photo slots) and its overlay, the product's picture.
 */
public class PopSocketDesign {
    private final String key;
    private PopSocketTemplate template;
    private String overlayUrl;

    public PopSocketDesign(String key) {
        this.key = key;
    }

    /** the design's photo slots come from its template */
    public void loadLayers() {
        template = PopSocketTemplateManager.getInstance().getTemplate(key);
    }

    /** the overlay is the picture of the product the design is for */
    public void loadAssets() {
        UpsellProductFactory.ProductConfig product = PopSocketController.getInstance().getCurrentProduct();
        if (product == null) {
            product = UpsellProductFactory.getInstance().getProduct(PopSocketController.getInstance().getDefaultSkuCode());
        }
        overlayUrl = product == null ? null : product.getBackground();
        if (!TextUtils.isEmpty(overlayUrl)) {
            BannerLoader.getInstance().preloadBanner(overlayUrl);
        }
    }

    public PopSocketTemplate getTemplate() {
        return template;
    }

    public String getOverlayUrl() {
        return overlayUrl;
    }
}
