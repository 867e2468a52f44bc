package com.zalrolix.screens.mydeals.upsell.base.holiday;

import org.json.JSONObject;

/**
 * A design of a holiday product as the design server lists it (padesign.get_templates_v2): its
 * id, the price option it is sold under, its product name, caption and preview image.
 */
public class MDBaseHolidayTemplate {
    protected String templateId;
    protected String optionID;
    protected String productName;
    protected String caption;
    protected String imageUrl;

    public MDBaseHolidayTemplate(JSONObject json) {
        templateId = json.optString("template_id");
        optionID = json.optString("option_id");
        productName = json.optString("product_name", null);
        caption = json.optString("caption", null);
        imageUrl = json.optString("image_url", null);
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getOptionID() {
        return optionID;
    }

    public String getProductName() {
        return productName;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
