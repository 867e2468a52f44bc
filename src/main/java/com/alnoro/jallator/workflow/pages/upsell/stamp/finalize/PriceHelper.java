package com.alnoro.jallator.workflow.pages.upsell.stamp.finalize;

import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

/**
 * The prices the stamp checkout hands to the payment screen.
 */
public class PriceHelper {
    private static final PriceHelper instance = new PriceHelper();

    public static PriceHelper getInstance() {
        return instance;
    }

    /**
     * The total of the stamp order as the cart screen last priced it.
     */
    public double getSelfInkStampPrice() {
        return MDSelfInkStampCart.getInstance().getTotalPrice();
    }
}
