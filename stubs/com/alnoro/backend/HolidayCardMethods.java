// Backend stand-in: the holiday-card host (greeting cards and self-inking stamps: designs, price table, carts, photo uploads, pricing, checkout), data from holidaycards.json; also keeps the offer screens' choice reports. Reached as http://localhost:<port> (the app's "HOLIDAYCARD CUSTOM" server), its methods are registered as "hc:<method>".
package com.alnoro.backend;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class HolidayCardMethods {
    /** Error codes the card screens switch on: 10 prices changed, 11 photos missing, 15 cart unknown. */
    static final int ERROR_PRICE_CHANGED = 10;
    static final int ERROR_PHOTOS_MISSING = 11;
    static final int ERROR_CART_UNKNOWN = 15;

    private static final AtomicInteger carts = new AtomicInteger(1);
    private static final AtomicInteger orderNumbers = new AtomicInteger(200000);

    private HolidayCardMethods() {
    }

    static void register() {
        BackendStandIn.on("hc:padesign.get_templates_v2", r -> {
            JSONObject data = data();
            return ApiRequest.ok().put("holiday_id", data.getString("holiday_id")).put("templates", data.getJSONArray("templates"))
                    .put("address_designs", data.getJSONArray("address_designs")).put("stamps", data.getJSONArray("stamps"));
        });
        BackendStandIn.on("hc:padesign.get_price_table", r -> {
            JSONObject data = data();
            JSONObject answer = new JSONObject(data.getJSONObject("offer_switches").toString());
            return answer.put("result", true).put("prices", data.getJSONArray("prices"));
        });
        BackendStandIn.on("hc:prints.create_cart", r -> {
            String cartId = "HC" + carts.getAndIncrement();
            String cookie = Long.toHexString(Double.doubleToLongBits(Math.random()));
            r.store().keep("hc_carts", new JSONObject().put("cart_id", cartId).put("cart_cookie", cookie));
            return ApiRequest.ok().put("cart_id", cartId).put("cart_cookie", cookie);
        });
        BackendStandIn.on("hc:prints.upload.local", r -> upload(r, r.file("Filedata") != null && r.file("Filedata").length > 0));
        BackendStandIn.on("hc:prints.upload.remote", r -> upload(r, r.param("url", "").startsWith("http")));
        BackendStandIn.on("hc:prints.get_price", HolidayCardMethods::price);
        BackendStandIn.on("hc:products.checkout", HolidayCardMethods::checkout);
        // The offer screens report what the customer chose (on the app's own host); kept for reading.
        for (String choice : new String[]{"customer.update_pca_choice_event", "customer.update_pcu_choice",
                "customer.holidaycard_view_tracking", "customer.update_gift_pcu_choice", "sapi.update_sincerely_pca_choice"}) {
            BackendStandIn.on(choice, TrackingMethods::keep);
        }
    }

    static JSONObject data() throws Exception {
        return new JSONObject(BackendStandIn.data("holidaycards.json"));
    }

    private static boolean cartKnown(ApiRequest r, String cartId) {
        for (JSONObject cart : r.store().kept("hc_carts")) {
            if (cart.optString("cart_id").equals(cartId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject upload(ApiRequest r, boolean hasPhoto) throws Exception {
        String cartId = r.param("CartID", "");
        if (!cartKnown(r, cartId)) {
            return ApiRequest.error(ERROR_CART_UNKNOWN, "Your card cart has expired.");
        }
        if (!hasPhoto) {
            return ApiRequest.error(ERROR_PHOTOS_MISSING, "No photo was received.");
        }
        String fileName = cartId + "_" + (r.store().kept("hc_uploads").size() + 1) + ".jpg";
        r.store().keep("hc_uploads", new JSONObject().put("cart_id", cartId).put("fileName", fileName));
        return ApiRequest.ok().put("CartID", cartId).put("fileName", fileName).put("thumbName", fileName)
                .put("photoWidth", 0).put("photoHeight", 0);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equals(value)) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    /** The unit price of the option's tier for exactly this quantity; -1 when the option has no such tier. */
    static double unitPrice(JSONArray prices, String optionId, int qty) {
        for (int i = 0; i < prices.length(); i++) {
            JSONObject p = prices.optJSONObject(i);
            if (p.optString("option_id").equals(optionId) && p.optInt("qty") == qty) {
                return p.optDouble("retail_price");
            }
        }
        return -1;
    }

    /** The lowest tier's unit price of the option; -1 when none. */
    static double firstPrice(JSONArray prices, String optionId) {
        double price = -1;
        int qty = Integer.MAX_VALUE;
        for (int i = 0; i < prices.length(); i++) {
            JSONObject p = prices.optJSONObject(i);
            if (p.optString("option_id").equals(optionId) && p.optInt("qty") < qty) {
                qty = p.optInt("qty");
                price = p.optDouble("retail_price");
            }
        }
        return price;
    }

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    static JSONObject price(ApiRequest r) throws Exception {
        return "stamp".equals(r.param("product")) ? stampPrice(r) : cardPrice(r);
    }

    /** Greeting cards: the card line (tier price for the exact quantity), the returning-address labels, the shipping method. */
    static JSONObject cardPrice(ApiRequest r) throws Exception {
        JSONObject data = data();
        if (!cartKnown(r, r.param("cart_id", ""))) {
            return ApiRequest.error(ERROR_CART_UNKNOWN, "Your card cart has expired.");
        }
        JSONObject design = find(data.getJSONArray("templates"), "template_id", r.param("design_id", ""));
        int qty = Integer.parseInt(r.param("qty", "0"));
        double unit = design == null ? -1 : unitPrice(data.getJSONArray("prices"), design.getString("option_id"), qty);
        if (unit < 0) {
            return ApiRequest.error(ERROR_PRICE_CHANGED, "The price of this card has changed.");
        }
        JSONArray items = new JSONArray();
        double subtotal = round(unit * qty);
        items.put(new JSONObject().put("design_id", design.getString("template_id")).put("product_name", design.getString("product_name"))
                .put("qty", qty).put("retail_price", unit).put("amount", subtotal));
        String ra = r.param("returning_address");
        if (ra != null) {
            JSONObject labels = new JSONObject(ra);
            JSONObject raDesign = find(data.getJSONArray("address_designs"), "template_id", labels.optString("design_id"));
            if (raDesign != null) {
                double raUnit = firstPrice(data.getJSONArray("prices"), raDesign.getString("option_id"));
                double amount = round(raUnit * labels.optInt("qty", qty));
                items.put(new JSONObject().put("type", "returning_address").put("design_id", raDesign.getString("template_id"))
                        .put("product_name", raDesign.getString("product_name")).put("qty", labels.optInt("qty", qty))
                        .put("price", raUnit).put("amount", amount));
                subtotal = round(subtotal + amount);
            }
        }
        JSONArray methods = data.getJSONArray("shipping_methods");
        JSONObject method = find(methods, "shipping_service_level", r.param("shipping_service_level", "1"));
        double shipping = method == null ? 0 : method.getDouble("amount");
        JSONObject prices = new JSONObject().put("subtotal", subtotal).put("shipping_amt", shipping).put("shipping_discount", 0)
                .put("sales_tax", 0).put("discount", 0).put("total", round(subtotal + shipping)).put("promo_info", new JSONArray());
        return ApiRequest.ok().put("items", items).put("prices", prices).put("shipping_methods", methods)
                .put("caption_shipping", method == null ? "" : method.getString("caption"))
                .put("caption_est_business_days", method == null ? "" : method.getString("caption_est_business_days"));
    }

    /** Self-inking stamp: the stamp's price plus the chosen option's extra (1 stamp alone, 2 and 3 with refills). */
    static JSONObject stampPrice(ApiRequest r) throws Exception {
        JSONObject data = data();
        JSONObject design = find(data.getJSONArray("stamps"), "template_id", r.param("design_id", ""));
        if (design == null) {
            return ApiRequest.error(ERROR_PRICE_CHANGED, "This stamp is no longer offered.");
        }
        double unit = firstPrice(data.getJSONArray("prices"), design.getString("option_id"));
        int qty = Math.max(1, Integer.parseInt(r.param("qty", "1")));
        JSONArray options = new JSONArray();
        JSONArray offered = data.getJSONArray("stamp_options");
        double extra = 0;
        for (int i = 0; i < offered.length(); i++) {
            JSONObject o = offered.getJSONObject(i);
            options.put(new JSONObject().put("type", o.getInt("type")).put("name", o.getString("name"))
                    .put("description", o.getString("description")).put("price", String.valueOf(round(unit + o.getDouble("extra")))));
            if (String.valueOf(o.getInt("type")).equals(r.param("option", "1"))) {
                extra = o.getDouble("extra");
            }
        }
        double subtotal = round((unit + extra) * qty);
        double shipping = data.getDouble("stamp_shipping");
        JSONObject totals = new JSONObject().put("subtotal", subtotal).put("item_price", unit).put("shipping", shipping)
                .put("shipping_discount", 0).put("tax", 0).put("discount", 0).put("total", round(subtotal + shipping))
                .put("promo_info", new JSONArray());
        return ApiRequest.ok().put("options", options).put("totals", totals)
                .put("products", new JSONArray().put(new JSONObject().put("product_name", design.getString("product_name"))));
    }

    /** Prices the cart again and, when the payment passes the same rules as the app's checkout, keeps the order. */
    static JSONObject checkout(ApiRequest r) throws Exception {
        boolean stamp = "stamp".equals(r.param("product"));
        if (!stamp) {
            boolean uploaded = false;
            for (JSONObject upload : r.store().kept("hc_uploads")) {
                uploaded |= upload.optString("cart_id").equals(r.param("cart_id", ""));
            }
            if (!uploaded) {
                return ApiRequest.error(ERROR_PHOTOS_MISSING, "Your photo has not been uploaded yet.");
            }
        }
        JSONObject priced = price(r);
        if (!priced.optBoolean("result")) {
            return priced;
        }
        double total = stamp ? priced.getJSONObject("totals").getDouble("total") : priced.getJSONObject("prices").getDouble("total");
        String option = r.param("rdoPaymentOption", "");
        if (total > 0) {
            if (!"cc".equals(option) && !"bt".equals(option)) {
                return ApiRequest.error(CheckoutMethods.ERROR_DECLINED, CheckoutMethods.config().getString("payment_unavailable_message"));
            }
            if ("cc".equals(option) && !CheckoutMethods.validCard(r.param("cc_num", ""), r.param("cc_exp", ""))) {
                return ApiRequest.error(CheckoutMethods.ERROR_DECLINED, "Please check your card number and expiration date.");
            }
            if (!CheckoutMethods.paymentsAccepted()) {
                return ApiRequest.error(CheckoutMethods.ERROR_DECLINED, CheckoutMethods.config().getString("declined_message"));
            }
        }
        String orderId = String.valueOf(orderNumbers.incrementAndGet());
        JSONObject order = new JSONObject().put("orderID", orderId).put("order_no", orderId).put("product", stamp ? "stamp" : "holiday_card")
                .put("total", total).put("thank_you", "Thank you for your order!").put("items", new JSONArray());
        if (stamp) {
            JSONObject totals = priced.getJSONObject("totals");
            order.put("subtotal", totals.getDouble("subtotal")).put("shipping", totals.getDouble("shipping")).put("tax", 0)
                    .put("items", new JSONArray().put(new JSONObject().put("qty", Integer.parseInt(r.param("qty", "1")))
                            .put("retail_price", totals.getDouble("item_price")).put("amount", totals.getDouble("subtotal"))
                            .put("design", r.param("design_id")).put("description", priced.getJSONArray("products").getJSONObject(0).getString("product_name"))));
        } else {
            JSONObject prices = priced.getJSONObject("prices");
            JSONArray items = priced.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                order.getJSONArray("items").put(new JSONObject().put("description", item.getString("product_name"))
                        .put("qty", item.getInt("qty")).put("retail_price", item.optDouble("retail_price", item.optDouble("price")))
                        .put("amount", item.getDouble("amount")));
            }
            order.put("subtotal", prices.getDouble("subtotal")).put("shipping", prices.getDouble("shipping_amt"))
                    .put("tax", prices.getDouble("sales_tax")).put("caption_shipping", priced.getString("caption_shipping"))
                    .put("caption_est_business_days", priced.getString("caption_est_business_days"));
        }
        Store.Account account = r.account();
        if (account != null) {
            account.orders.add(order);
        }
        r.store().keep("hc_orders", order);
        return ApiRequest.ok().put("orderInfo", order);
    }
}
