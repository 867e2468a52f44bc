package com.zalrolix.screens.mydeals.upsell.product.dynamic.page.viewfactory;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.page.DynamicFragment;

/**
 * The next step of a finished dynamic design that has no product of its own to continue to: the
 * size page when the template has one, else the design goes to the cart.
 */
public class UpsellDialogDispatcher {
    public static final UpsellDialogDispatcher INSTANCE = new UpsellDialogDispatcher();

    public void dispatch(DynamicFragment fragment) {
        if (!fragment.hasSelectedPhotos()) {
            return;
        }
        if (DynamicTemplateManager.getInstance().getExtraTemplate("select_size") != null) {
            fragment.activity.showSizeFragment(fragment.getItemKey());
        } else {
            fragment.activity.addToCart();
        }
    }
}
