/*
 * Holds the design server's price answer for the stamp cart, built by fromJson. fromJson reads
 * three optional parts: "options", "products" and "totals". A missing array leaves its list empty,
 * and a missing totals object leaves every amount at 0 with a null message and no promo codes. The
 * nested classes are plain holders read through getters, and every class in the tree implements
 * Serializable.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The design server's price answer for the stamp cart: the stamp options offered (1 stamp only,
 * 2 and 3 the combinations), the priced products and the totals with the promo codes applied.
 */
public class PromoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The lists and totals start non-null and are never reassigned, so their getters never return
     * null.
     */
    private List<Option> options = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    private Totals totals = new Totals();

    public static PromoInfo fromJson(JSONObject json) {
        PromoInfo info = new PromoInfo();
        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject o = options.optJSONObject(i);
            Option option = new Option();
            // Missing option fields default to type 0, empty name and description, and price "0";
            // the price stays text and is not parsed.
            option.type = o.optInt("type");
            option.name = o.optString("name");
            option.description = o.optString("description");
            option.price = o.optString("price", "0");
            info.options.add(option);
        }
        JSONArray products = json.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            Product product = new Product();
            // Only product_name is read from each product entry.
            product.product_name = products.optJSONObject(i).optString("product_name");
            info.products.add(product);
        }
        // Without "totals" the Totals created with this object stays all zero.
        JSONObject t = json.optJSONObject("totals");
        if (t != null) {
            Totals totals = info.totals;
            // Each amount defaults to 0 when absent, so {"subtotal": 12.5, "total": 13.4} leaves
            // shipping, tax and discount at 0; message defaults to null.
            totals.subtotal = t.optDouble("subtotal", 0);
            totals.itemPrice = t.optDouble("item_price", 0);
            totals.shipping = t.optDouble("shipping", 0);
            totals.shippingDiscount = t.optDouble("shipping_discount", 0);
            totals.tax = t.optDouble("tax", 0);
            totals.discount = t.optDouble("discount", 0);
            totals.total = t.optDouble("total", 0);
            totals.message = t.optString("message", null);
            // Promo codes sit inside totals under "promo_info"; each takes code, type and
            // discount, the last 0 when absent.
            JSONArray codes = t.optJSONArray("promo_info");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                JSONObject c = codes.optJSONObject(i);
                PromoCode code = new PromoCode();
                code.setCode(c.optString("code"));
                code.setType(c.optString("type"));
                code.setDiscount(c.optDouble("discount", 0));
                totals.promoCodes.add(code);
            }
        }
        return info;
    }

    public List<Option> getOptions() {
        return options;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Totals getTotals() {
        return totals;
    }

    /**
     * Only name has a setter, so it is the one option field that can change after parsing.
     */
    public static class Option implements Serializable {
        private int type;
        private String name;
        private String description;
        private String price;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }
    }

    public static class Product implements Serializable {
        private String product_name;

        public String getProduct_name() {
            return product_name;
        }
    }

    /**
     * A promo code applied to the totals; fromJson sets its discount, which is read back through
     * getAmount.
     */
    public static class PromoCode implements Serializable {
        private String code;
        private String type;
        private double discount;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public double getAmount() {
            return discount;
        }
    }

    public static class Totals implements Serializable {
        /**
         * Every amount is taken as sent and nothing is recomputed here; total is the server's
         * figure, not a sum of the others.
         */
        private double subtotal, itemPrice, shipping, shippingDiscount, tax, discount, total;
        private String message;
        private List<PromoCode> promoCodes = new ArrayList<>();

        public double getSubtotal() {
            return subtotal;
        }

        public double getItemPrice() {
            return itemPrice;
        }

        public double getShipping() {
            return shipping;
        }

        public double getShippingDiscount() {
            return shippingDiscount;
        }

        public double getTax() {
            return tax;
        }

        public double getDiscount() {
            return discount;
        }

        public double getTotal() {
            return total;
        }

        public String getMessage() {
            return message;
        }

        public List<PromoCode> getPromoCodes() {
            return promoCodes;
        }
    }
}
