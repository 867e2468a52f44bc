/*
 * Builds a priced holiday order line from one JSON item. An item whose type is "returning_address"
 * becomes an RAHolidayOrderItem carrying its unit price; any other becomes a plain line.
 */
package com.zalrolix.screens.mydeals.upsell.base.holiday;

import org.json.JSONObject;

/**
 * One line of a priced holiday order (the "items" of the design server's price answer).
 */
public class MDBaseHolidayOrderItem {
    protected String design_id;
    protected String product_name;
    protected float amount;
    protected int count;
    protected boolean is_discount;

    public static MDBaseHolidayOrderItem fromJson(JSONObject json) {
        // The subclass is chosen before the shared fields are filled, so both kinds get the same
        // fields below; "price" defaults to 0.
        MDBaseHolidayOrderItem item = "returning_address".equals(json.optString("type"))
                ? new RAHolidayOrderItem(json.optDouble("price", 0)) : new MDBaseHolidayOrderItem();
        item.design_id = json.optString("design_id");
        item.product_name = json.optString("product_name");
        // amount is read as a double and narrowed to float; a missing amount gives 0.
        item.amount = (float) json.optDouble("amount", 0);
        // The count comes from the "qty" key; a missing qty gives 0.
        item.count = json.optInt("qty", 0);
        item.is_discount = json.optBoolean("is_discount");
        return item;
    }

    public String getDesign_id() {
        return design_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public float getAmount() {
        return amount;
    }

    public int getCount() {
        return count;
    }

    public boolean isIs_discount() {
        return is_discount;
    }

    public boolean isReturningAddressOrderItem() {
        return false;
    }
}
