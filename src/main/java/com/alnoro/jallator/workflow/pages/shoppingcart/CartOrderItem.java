package com.alnoro.jallator.workflow.pages.shoppingcart;

import java.io.Serializable;

/**
 * One line of a priced cart or placed order (CartOrderInfo.items), filled from the "items" array
 * of the price and order responses.
 */
public class CartOrderItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public int qty;
    public boolean isFree;
    public String productType;
    public String caption;
    public float price;
    public float discountPrice;
    public float amount;
    public float discountAmount;
    public float voucher;
    public float priceWithoutCode;
    public boolean upsold;
    public boolean isCancelled;
    public boolean hideRealPrice;
}
