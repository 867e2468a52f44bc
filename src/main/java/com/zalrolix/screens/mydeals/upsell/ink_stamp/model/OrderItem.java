package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import java.io.Serializable;

/**
 * The stamp line of a paid stamp order (OrderInfo.item).
 */
public class OrderItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public int quantity;
    public float subtotalOrg;
    public float amount;
    public float retailPrice;
    public String design;
    public String description;
}
