/*
 * Turns a JSON price response into a serializable object with three parts: the priced lines, a
 * PricesEntity of totals and promos, and the shipping methods offered. Only the static
 * convertResponseToOrderInfo writes the private fields, so an instance is filled in one pass and
 * then read through getters. PromoInfoEntity.listFromJson is package-visible, so the paid-order
 * summary in this package parses its promo list the same way.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayOrderItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The design server's price answer for the greeting card cart (prints.get_price): the priced
 * lines, the totals with the promo codes applied and the shipping methods offered.
 */
public class MDHolidayCardOrderInfo implements Serializable {
    /**
     * Starts empty rather than null, so a response without an "items" array still gives callers an
     * empty list to iterate.
     */
    private List<MDBaseHolidayOrderItem> items = new ArrayList<>();
    /**
     * Created up front so getPrices never returns null; when the response has no "prices" object,
     * every amount stays 0, overlay_url stays null and promo_info stays empty.
     */
    private PricesEntity prices = new PricesEntity();
    private List<ShippingMethodEntity> shippingMethodEntities = new ArrayList<>();

    public static MDHolidayCardOrderInfo convertResponseToOrderInfo(JSONObject response) {
        MDHolidayCardOrderInfo info = new MDHolidayCardOrderInfo();
        JSONArray items = response.optJSONArray("items");
        // The null check sits in the loop condition, so a missing "items" key just skips the loop;
        // elements go to MDBaseHolidayOrderItem.fromJson in array order.
        for (int i = 0; items != null && i < items.length(); i++) {
            info.items.add(MDBaseHolidayOrderItem.fromJson(items.optJSONObject(i)));
        }
        JSONObject prices = response.optJSONObject("prices");
        if (prices != null) {
            PricesEntity p = info.prices;
            // Each amount falls back to 0 when its key is absent, so a block with only subtotal
            // 12.5 and total 12.5 leaves shipping, tax and discount at 0.
            p.subtotal = prices.optDouble("subtotal", 0);
            p.shipping_amt = prices.optDouble("shipping_amt", 0);
            p.shipping_discount = prices.optDouble("shipping_discount", 0);
            p.sales_tax = prices.optDouble("sales_tax", 0);
            p.discount = prices.optDouble("discount", 0);
            p.total = prices.optDouble("total", 0);
            // The null fallback keeps a missing overlay_url apart from an empty string.
            p.overlay_url = prices.optString("overlay_url", null);
            p.promo_info = PromoInfoEntity.listFromJson(prices.optJSONArray("promo_info"));
        }
        JSONArray methods = response.optJSONArray("shipping_methods");
        for (int i = 0; methods != null && i < methods.length(); i++) {
            JSONObject m = methods.optJSONObject(i);
            ShippingMethodEntity method = new ShippingMethodEntity();
            method.shipping_service_level = m.optInt("shipping_service_level");
            method.caption = m.optString("caption");
            method.caption_est_business_days = m.optString("caption_est_business_days");
            // The double is narrowed to float, so 5.99 is stored as the nearest float value.
            method.amount = (float) m.optDouble("amount", 0);
            info.shippingMethodEntities.add(method);
        }
        return info;
    }

    public List<MDBaseHolidayOrderItem> getItems() {
        return items;
    }

    public PricesEntity getPrices() {
        return prices;
    }

    public List<ShippingMethodEntity> getShippingMethodEntities() {
        return shippingMethodEntities;
    }

    /**
     * Totals as sent by the server; nothing here recomputes them or checks that total agrees with
     * the other amounts.
     */
    public static class PricesEntity implements Serializable {
        private double subtotal, shipping_amt, shipping_discount, sales_tax, discount, total;
        private String overlay_url;
        private List<PromoInfoEntity> promo_info = new ArrayList<>();

        public double getSubtotal() {
            return subtotal;
        }

        public double getShipping_amt() {
            return shipping_amt;
        }

        public double getShipping_discount() {
            return shipping_discount;
        }

        public double getSales_tax() {
            return sales_tax;
        }

        public double getDiscount() {
            return discount;
        }

        public double getTotal() {
            return total;
        }

        public String getOverlay_url() {
            return overlay_url;
        }

        public List<PromoInfoEntity> getPromo_info() {
            return promo_info;
        }
    }

    public static class PromoInfoEntity implements Serializable {
        private String code;
        private String type;
        private double discount;

        /**
         * Builds one entity per element in array order; a null array gives an empty list, a
         * missing code or type becomes an empty string and a missing discount 0.
         */
        static List<PromoInfoEntity> listFromJson(JSONArray array) {
            List<PromoInfoEntity> list = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                PromoInfoEntity entity = new PromoInfoEntity();
                entity.code = json.optString("code");
                entity.type = json.optString("type");
                entity.discount = json.optDouble("discount", 0);
                list.add(entity);
            }
            return list;
        }

        public String getCode() {
            return code;
        }

        public String getType() {
            return type;
        }

        public double getDiscount() {
            return discount;
        }
    }

    public static class ShippingMethodEntity implements Serializable {
        private int shipping_service_level;
        private String caption;
        private String caption_est_business_days;
        private float amount;

        public int getShipping_service_level() {
            return shipping_service_level;
        }

        public String getCaption() {
            return caption;
        }

        /**
         * The only setter in the file, so a caller can replace the server's caption after parsing.
         */
        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getCaption_est_business_days() {
            return caption_est_business_days;
        }

        public float getAmount() {
            return amount;
        }
    }
}
