/*
 * Holds a paid order's figures, copied out of a checkout response by the static
 * convertPayResponseToOrderInfo. That method writes into an instance the caller supplies rather
 * than returning a new one. The fields are public and start as empty collections plus an empty
 * placeholder line.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A paid greeting card order, read from the "orderInfo" of the checkout answer
 * (products.checkout): totals, shipping caption, thank-you text and the lines ordered.
 */
public class MDHolidayCardSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    public String orderID;
    public float subtotal;
    public float shipping;
    public float tax;
    public float total;
    public String caption_shipping;
    public String caption_est_business_days;
    public String thank_you_info;
    public List<MDHolidayCardSummaryItem> items = new ArrayList<>();
    public MDHolidayCardSummaryItem item = new MDHolidayCardSummaryItem();
    public List<MDHolidayCardOrderInfo.PromoInfoEntity> promoInfoEntityList = new ArrayList<>();

    /**
     * Fills outInfo from the response's "orderInfo" (or from the response itself when it is
     * the order object). The first card line is also kept as item.
     */
    public static void convertPayResponseToOrderInfo(JSONObject response, MDHolidayCardSummary outInfo) {
        JSONObject orderInfo = response.optJSONObject("orderInfo");
        if (orderInfo == null) {
            orderInfo = response;
        }
        // orderID stays null when absent, unlike the captions below, which become empty strings.
        outInfo.orderID = orderInfo.optString("orderID", null);
        // Money values are narrowed from double to float and default to 0.
        outInfo.subtotal = (float) orderInfo.optDouble("subtotal", 0);
        outInfo.shipping = (float) orderInfo.optDouble("shipping", 0);
        outInfo.tax = (float) orderInfo.optDouble("tax", 0);
        outInfo.total = (float) orderInfo.optDouble("total", 0);
        outInfo.caption_shipping = orderInfo.optString("caption_shipping");
        outInfo.caption_est_business_days = orderInfo.optString("caption_est_business_days");
        outInfo.thank_you_info = orderInfo.optString("thank_you");
        // Clearing first lets the same outInfo be reused: a second call replaces the lines instead
        // of appending to them.
        outInfo.items.clear();
        JSONArray items = orderInfo.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject json = items.optJSONObject(i);
            MDHolidayCardSummaryItem item = new MDHolidayCardSummaryItem();
            item.item_description = json.optString("description");
            item.item_qty = json.optInt("qty");
            item.item_price = (float) json.optDouble("retail_price", 0);
            item.item_amount = (float) json.optDouble("amount", 0);
            item.is_discount = json.optBoolean("is_discount");
            outInfo.items.add(item);
        }
        // With no lines, item keeps its previous value: the empty placeholder on a fresh instance,
        // or the first line from an earlier call.
        if (!outInfo.items.isEmpty()) {
            outInfo.item = outInfo.items.get(0);
        }
        // Replaced, not merged; it is empty when "promo_info" is absent.
        outInfo.promoInfoEntityList = MDHolidayCardOrderInfo.PromoInfoEntity.listFromJson(orderInfo.optJSONArray("promo_info"));
    }
}
