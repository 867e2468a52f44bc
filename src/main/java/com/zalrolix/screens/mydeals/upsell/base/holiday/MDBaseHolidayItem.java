package com.zalrolix.screens.mydeals.upsell.base.holiday;

import org.json.JSONObject;

/**
 * One designed item of a holiday product cart (greeting card, self-inking stamp): the template it
 * was made from, its die-cut option and the quantity ordered.
 */
public abstract class MDBaseHolidayItem {
    protected String templateId;
    protected String dieCutId = "";
    protected int quantity = 1;
    protected double retailPrice;

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getDieCutId() {
        return dieCutId;
    }

    public void setDieCutId(String dieCutId) {
        this.dieCutId = dieCutId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    /**
     * The unit price the cart screen found for the quantity ordered.
     */
    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    protected void writeBase(JSONObject json) throws Exception {
        json.put("template_id", templateId);
        json.put("die_cut_id", dieCutId);
        json.put("quantity", quantity);
    }

    protected void readBase(JSONObject json) {
        templateId = json.optString("template_id", null);
        dieCutId = json.optString("die_cut_id", "");
        quantity = json.optInt("quantity", 1);
    }
}
