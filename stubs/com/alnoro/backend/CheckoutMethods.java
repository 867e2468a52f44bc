// Backend stand-in: cart pricing, photo uploads, checkout and orders of the app's backend stand-in (prices from prices.json, shipping from checkout.json (a cart of deal products alone from deals.json, as the deals list), promo codes from campaigns.json). Payments are not rebuilt: a payment is refused unless a test called setPaymentsAccepted(true), and a web payment (Sofort, SEPA) is sent to a page of the stand-in where nothing is paid. After an order, the offer of deals.json that fits it (products.get_postupsell).
package com.alnoro.backend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CheckoutMethods {
    /** Error codes the app's screens switch on. */
    static final int ERROR_PROMO = 13;
    static final int ERROR_PHOTOS_MISSING = 11;
    static final int ERROR_DECLINED = 7;
    static final int ERROR_EMPTY_CART = 4;

    private static volatile boolean paymentsAccepted = false;
    private static final AtomicInteger orderNumbers = new AtomicInteger(100000);

    private CheckoutMethods() {
    }

    /** Only a test's own call makes the stand-in accept payments; by default every payment is refused (unpaid). */
    public static void setPaymentsAccepted(boolean accepted) {
        paymentsAccepted = accepted;
    }

    static boolean paymentsAccepted() {
        return paymentsAccepted;
    }

    static void register() {
        BackendStandIn.on("prints.get_price", CheckoutMethods::getPrice);
        for (String braintree : new String[]{"prints.get_bt_token", "prints.get_bt_3ds_nonce", "prints.vault_credit_card"}) {
            BackendStandIn.on(braintree, r -> ApiRequest.error(ERROR_DECLINED, config().getString("payment_unavailable_message")));
        }
        BackendStandIn.on("prints.upload.local", CheckoutMethods::uploadLocal);
        BackendStandIn.on("prints.upload.remote", CheckoutMethods::uploadRemote);
        BackendStandIn.on("products.checkout", CheckoutMethods::checkout);
        BackendStandIn.on("products.checkout_pss", CheckoutMethods::checkout);
        BackendStandIn.on("prints.pre_checkout", CheckoutMethods::checkout);
        BackendStandIn.on("products.finalize_order", r -> orderAnswer(r.param("orig_order")));
        BackendStandIn.on("customer.get_order", OrderMethods::order);
        BackendStandIn.on("products.get_postupsell", CheckoutMethods::postUpsell);
        BackendStandIn.on("site.get_select_photo_numbers", TrackingMethods::keep);
        BackendStandIn.on("customer.tracking_invalid_card", TrackingMethods::keep);
    }

    static JSONObject config() throws Exception {
        return new JSONObject(BackendStandIn.data("checkout.json"));
    }

    /** The cart file the app posts as Filedata: gzip-compressed (as Cart.exportJsonToFile writes it) or plain JSON. */
    static JSONObject cart(ApiRequest r) throws Exception {
        byte[] data = r.file("Filedata");
        if (data == null || data.length == 0) {
            return null;
        }
        InputStream in = new ByteArrayInputStream(data);
        if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(in);
        }
        return new JSONObject(new String(BackendStandIn.readAll(in), "UTF-8"));
    }

    static JSONObject getPrice(ApiRequest r) throws Exception {
        JSONObject cart = cart(r);
        if (cart == null) {
            return ApiRequest.error(ERROR_EMPTY_CART, "Your cart is empty.");
        }
        return price(cart);
    }

    /**
     * Prices a cart: each size line costs the tier price of its material for the cart's tile count (a deal product of
     * deals.json its unit price for its quantity there, counted by its design lines where it is posted as a design), a running
     * campaign's promo code takes its percent off, shipping follows the cart's shipping method (standard is free
     * from its free_over subtotal; a cart of deal products alone ships as the deals list says, free from deals.json's
     * free_shipping_from, else at its shipping), tax is tax_rate of the discounted subtotal.
     */
    static JSONObject price(JSONObject cart) throws Exception {
        JSONObject prices = new JSONObject(BackendStandIn.data("prices.json"));
        JSONObject config = config();
        String promoCode = cart.optString("promoCode", "");
        String promoType = cart.optString("promoType", "");
        int percentOff = PriceMethods.percentOff(promoCode);
        if (!promoCode.isEmpty() && percentOff == 0 && "user".equals(promoType)) {
            return ApiRequest.error(ERROR_PROMO, "The promo code " + promoCode + " is not valid.").put("promoType", promoType);
        }

        Map<String, int[]> counts = new LinkedHashMap<>();
        Map<String, int[]> deals = new LinkedHashMap<>();
        JSONObject dealsData = new JSONObject(BackendStandIn.data("deals.json"));
        JSONObject catalog = dealsData.getJSONObject("products");
        int tiles = 0;
        JSONArray items = cart.optJSONArray("items");
        java.util.Set<String> designed = new java.util.HashSet<>(); // deal products posted as designs (template_name): their photos' lines are no products
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject sizes = items.getJSONObject(i).optJSONObject("sizes");
            for (Iterator<String> keys = sizes == null ? new ArrayList<String>().iterator() : sizes.keys(); keys.hasNext(); ) {
                String size = keys.next();
                if (sizes.getJSONObject(size).has("template_name")) {
                    designed.add(size);
                }
            }
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject sizes = items.getJSONObject(i).optJSONObject("sizes");
            Iterator<String> keys = sizes == null ? new ArrayList<String>().iterator() : sizes.keys();
            while (keys.hasNext()) {
                String size = keys.next();
                int count = sizes.getJSONObject(size).optInt("count");
                if (catalog.has(size)) {
                    if (!designed.contains(size) || sizes.getJSONObject(size).has("template_name")) {
                        deals.computeIfAbsent(size, k -> new int[1])[0] += count; // a deal product, priced from its catalog entry
                    }
                    continue;
                }
                String material = material(prices, sizes.getJSONObject(size).optString("finish"));
                counts.computeIfAbsent(size + "|" + material, k -> new int[1])[0] += count;
                tiles += count;
            }
        }
        if (tiles == 0 && deals.isEmpty()) {
            return ApiRequest.error(ERROR_EMPTY_CART, "Your cart is empty.");
        }
        if (tiles > config.getInt("max_tiles_per_order")) {
            return ApiRequest.error(ERROR_EMPTY_CART, "An order holds at most " + config.getInt("max_tiles_per_order") + " tiles.");
        }

        JSONArray lines = new JSONArray();
        double subtotalWithoutCode = 0;
        double subtotal = 0;
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            String material = e.getKey().substring(e.getKey().indexOf('|') + 1);
            JSONObject m = prices.getJSONObject("materials").getJSONObject(material);
            JSONObject tier = tier(m.getJSONArray("items"), tiles);
            double unit = tier.getDouble("price");
            double discounted = cents(unit * (100 - percentOff) / 100.0);
            int qty = e.getValue()[0];
            lines.put(new JSONObject().put("qty", qty).put("price", unit).put("discount_price", discounted)
                    .put("amount", cents(unit * qty)).put("discount_amount", cents(discounted * qty))
                    .put("price_without_code", unit).put("voucher", cents((unit - discounted) * qty))
                    .put("caption", m.getString("short_caption") + " " + tier.getString("price_title"))
                    .put("size", e.getKey().substring(0, e.getKey().indexOf('|'))).put("material", material));
            subtotalWithoutCode += unit * qty;
            subtotal += discounted * qty;
        }
        for (Map.Entry<String, int[]> e : deals.entrySet()) {
            JSONObject product = catalog.getJSONObject(e.getKey());
            double unit = DealsMethods.unitPrice(product, e.getValue()[0]);
            double discounted = cents(unit * (100 - percentOff) / 100.0);
            int qty = e.getValue()[0];
            lines.put(new JSONObject().put("qty", qty).put("price", unit).put("discount_price", discounted)
                    .put("amount", cents(unit * qty)).put("discount_amount", cents(discounted * qty))
                    .put("price_without_code", unit).put("voucher", cents((unit - discounted) * qty))
                    .put("caption", product.optString("text")).put("size", e.getKey()).put("material", product.optString("type")));
            subtotalWithoutCode += unit * qty;
            subtotal += discounted * qty;
        }
        subtotalWithoutCode = cents(subtotalWithoutCode);
        subtotal = cents(subtotal);

        JSONObject standard = config.getJSONObject("shipping").getJSONObject("stdship");
        if (tiles == 0) { // deal products alone
            standard.put("free_over", dealsData.getDouble("free_shipping_from")).put("price", dealsData.getDouble("shipping"));
        }
        String method = cart.optString("shippingMethod", "stdship");
        JSONArray chosen = cart.optJSONArray("upsellings");
        JSONObject upsellings = new JSONObject();
        JSONObject offered = config.getJSONObject("upsellings");
        for (Iterator<String> ids = offered.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject u = new JSONObject(offered.getJSONObject(id).toString());
            String upsellMethod = u.optString("shipping_method");
            boolean selected = contains(chosen, id) || (!upsellMethod.isEmpty() && upsellMethod.equals(method));
            if (selected && !upsellMethod.isEmpty()) {
                method = upsellMethod;
            }
            double extra = shipping(config.getJSONObject("shipping").getJSONObject(upsellMethod), subtotal)
                    - shipping(standard, subtotal);
            u.put("amount", cents(extra)).put("selected", selected).put("selectable", true);
            u.remove("shipping_method");
            upsellings.put(id, u);
        }
        JSONObject ship = config.getJSONObject("shipping").optJSONObject(method);
        if (ship == null) {
            method = "stdship";
            ship = standard;
        }
        double shipping = shipping(ship, subtotal);
        double shippingWithoutCode = shipping(ship, subtotalWithoutCode);
        double tax = cents(subtotal * config.getDouble("tax_rate"));

        JSONObject order = new JSONObject()
                .put("items", lines)
                .put("subtotal", subtotal).put("subtotal_without_code", subtotalWithoutCode)
                .put("shipping", shipping).put("shipping_without_code", shippingWithoutCode)
                .put("tax", tax).put("tax_without_code", cents(subtotalWithoutCode * config.getDouble("tax_rate")))
                .put("voucher", cents(subtotalWithoutCode - subtotal))
                .put("total", cents(subtotal + shipping + tax))
                .put("shippingMethod", method).put("shipping_name", ship.getString("name"))
                .put("shipping_time", new JSONObject().put("min", ship.getInt("min_days")).put("max", ship.getInt("max_days")))
                .put("shipping_text", ship.getString("name"))
                .put("upsellings", upsellings);
        if (percentOff > 0) {
            order.put("promoCode", promoCode).put("promoType", promoType)
                    .put("promo_description", percentOff + "% off with " + promoCode.toUpperCase(Locale.US));
        }
        return ApiRequest.ok().put("orderInfo", order);
    }

    /** The material a cart line names as its finish; an unknown or missing finish is the first material by sort. */
    private static String material(JSONObject prices, String finish) throws Exception {
        JSONObject materials = prices.getJSONObject("materials");
        if (finish != null && materials.has(finish.toUpperCase(Locale.US))) {
            return finish.toUpperCase(Locale.US);
        }
        String first = null;
        int sort = Integer.MAX_VALUE;
        for (Iterator<String> keys = materials.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (materials.getJSONObject(key).optInt("sort") < sort) {
                sort = materials.getJSONObject(key).optInt("sort");
                first = key;
            }
        }
        return first;
    }

    /** The tier whose lowNum..highNum holds the count; past the last tier, the last one. */
    private static JSONObject tier(JSONArray tiers, int count) throws Exception {
        for (int i = 0; i < tiers.length(); i++) {
            JSONObject t = tiers.getJSONObject(i);
            if (count >= t.getInt("lowNum") && count <= t.getInt("highNum")) {
                return t;
            }
        }
        return tiers.getJSONObject(tiers.length() - 1);
    }

    private static double shipping(JSONObject method, double subtotal) throws Exception {
        double freeOver = method.optDouble("free_over", 0);
        return freeOver > 0 && subtotal >= freeOver ? 0 : method.getDouble("price");
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** A photo sent as a file: kept on disk under a guid the cart then names, and served at its "url". */
    static JSONObject uploadLocal(ApiRequest r) throws Exception {
        byte[] data = r.file("Filedata");
        if (data == null || data.length == 0) {
            return ApiRequest.error(5, "No photo was sent.");
        }
        String md5 = hex(MessageDigest.getInstance("MD5").digest(data));
        File dir = new File(System.getProperty("java.io.tmpdir"), "backend-stand-in-uploads");
        dir.mkdirs();
        File file = new File(dir, md5);
        Files.write(file.toPath(), data);
        BackendStandIn.serveFile("/photos/" + md5 + ".jpg", data);
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
        return keepUpload(r, md5, new JSONObject().put("path", file.getAbsolutePath()).put("size", data.length)
                .put("url", r.baseUrl() + "/photos/" + md5 + ".jpg")
                .put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight()));
    }

    /** A photo named by URL (cloud sources): the URL is kept, nothing is fetched. */
    static JSONObject uploadRemote(ApiRequest r) throws Exception {
        String url = r.param("imageUrl", "");
        if (url.isEmpty()) {
            return ApiRequest.error(5, "No photo URL was sent.");
        }
        String guid = hex(MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8")));
        return keepUpload(r, guid, new JSONObject().put("url", url));
    }

    private static JSONObject keepUpload(ApiRequest r, String guid, JSONObject record) throws Exception {
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
        record.put("guid", guid).put("cart", r.param("CartID", "")).put("fileName", r.param("fileName", ""));
        r.store().keep("uploads", record);
        return ApiRequest.ok().put("guid", guid).put("datetime", now);
    }

    private static boolean uploaded(Store store, String guid) {
        for (JSONObject u : store.kept("uploads")) {
            if (u.optString("guid").equals(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places the order of the posted cart: every photo must have been uploaded (error 11), the cart is priced as
     * prints.get_price prices it, and a total above zero needs a payment, which is refused unless a test accepted
     * payments (a web payment gets its provider's page). A placed order is kept (and listed for the signed-in customer,
     * as OrderMethods reads it) and answered in orderInfo with the deals offered after it, as the app's post-order branch
     * reads them.
     */
    static JSONObject checkout(ApiRequest r) throws Exception {
        JSONObject cart = cart(r);
        if (cart == null) {
            return ApiRequest.error(ERROR_EMPTY_CART, "Your cart is empty.");
        }
        JSONArray items = cart.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (!uploaded(r.store(), items.getJSONObject(i).optString("guid"))) {
                return ApiRequest.error(ERROR_PHOTOS_MISSING, "Some photos have not been uploaded yet.");
            }
        }
        JSONObject priced = price(cart);
        if (!priced.optBoolean("result")) {
            return priced;
        }
        JSONObject order = priced.getJSONObject("orderInfo");
        String option = r.param("rdoPaymentOption", "");
        String webPayment = config().getJSONObject("web_payments").optString(option);
        if (order.getDouble("total") > 0 && !webPayment.isEmpty()) {
            // paid on the provider's page, which the stand-in serves (no provider here: nothing is ever paid there)
            return ApiRequest.ok().put("type", webPayment).put("url", r.baseUrl() + "/pay/" + option + "/" + r.param("cartID", ""));
        }
        if (order.getDouble("total") > 0) {
            if (!"cc".equals(option) && !"bt".equals(option) && !"elv".equals(option)) {
                return ApiRequest.error(ERROR_DECLINED, config().getString("payment_unavailable_message"));
            }
            if ("cc".equals(option) && !validCard(r.param("cc_num", ""), r.param("cc_exp", ""))) {
                return ApiRequest.error(ERROR_DECLINED, "Please check your card number and expiration date.");
            }
            if (!paymentsAccepted) {
                return ApiRequest.error(ERROR_DECLINED, config().getString("declined_message"));
            }
        }
        String orderId = String.valueOf(orderNumbers.incrementAndGet());
        long placed = System.currentTimeMillis();
        order.put("orderID", orderId).put("order_no", orderId).put("cartID", r.param("cartID", cart.optString("cartID")))
                .put("payment_option", option).put("email", r.param("email", ""))
                .put("placed_ms", placed).put("date_ordered", OrderMethods.day(placed)).put("cart", cart);
        JSONObject address = cart.optJSONObject("ShippingAddress");
        if (address != null && address.has("id")) {
            order.put("address_id", address.optString("id"));
        }
        Store.Account account = r.account();
        if (account != null) {
            account.orders.add(order);
            order.put("email", account.email);
        }
        r.store().keep("orders", order);
        // the deals offered after this order come with it, as the app's post-order branch loads them
        return withLinks(ApiRequest.ok().put("orderInfo", order).put("mydeals", DealsMethods.offers()).put("mydeals_theme", "normal"));
    }

    /** An order's answer with the links to the shop's other products (checkout.json) that its confirmation shows. */
    private static JSONObject withLinks(JSONObject answer) throws Exception {
        return BackendStandIn.putAll(answer, config().getJSONObject("links"));
    }

    /** Luhn-valid digits (or one of the app's test card numbers) and a month/year that has not passed. */
    static boolean validCard(String number, String expiry) {
        String digits = number.replaceAll("[\\s-]", "");
        boolean test = digits.equals("11223344") || digits.equals("44332211") || digits.equalsIgnoreCase("TEST");
        if (!test) {
            if (!digits.matches("\\d{12,19}")) {
                return false;
            }
            int sum = 0;
            for (int i = 0; i < digits.length(); i++) {
                int d = digits.charAt(digits.length() - 1 - i) - '0';
                if (i % 2 == 1) {
                    d = d * 2 > 9 ? d * 2 - 9 : d * 2;
                }
                sum += d;
            }
            if (sum % 10 != 0) {
                return false;
            }
        }
        String[] parts = expiry.split("/");
        if (parts.length != 2) {
            return false;
        }
        try {
            int month = Integer.parseInt(parts[0].trim());
            int year = Integer.parseInt(parts[1].trim());
            year = year < 100 ? 2000 + year : year;
            java.util.Calendar now = java.util.Calendar.getInstance();
            int current = now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1;
            return month >= 1 && month <= 12 && year * 12 + month >= current;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** An order kept by checkout, as finalize_order and get_order answer it. */
    static JSONObject orderAnswer(String orderId) {
        for (JSONObject order : BackendStandIn.store().kept("orders")) {
            if (order.optString("orderID").equals(orderId)) {
                try {
                    return withLinks(ApiRequest.ok().put("orderID", orderId).put("orderInfo", order));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return ApiRequest.error(6, "No order " + orderId + ".");
    }

    /**
     * The offer made after an order (orig_order): the first of deals.json's post_upsell offers whose "photos" range
     * holds the order's photo count, whose products the catalog has and that this customer was not offered yet;
     * no post_upsell when none fits.
     */
    static JSONObject postUpsell(ApiRequest r) throws Exception {
        JSONObject placed = orderAnswer(r.param("orig_order", "")).optJSONObject("orderInfo");
        if (placed == null) {
            return ApiRequest.error(6, "No order " + r.param("orig_order", "") + ".");
        }
        JSONArray items = placed.getJSONObject("cart").optJSONArray("items");
        int photos = items == null ? 0 : items.length();
        JSONObject deals = new JSONObject(BackendStandIn.data("deals.json"));
        JSONArray offers = deals.getJSONArray("post_upsell");
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONArray range = offer.getJSONArray("photos");
            String product = offer.getJSONArray("products").getString(0);
            boolean offered = false;
            for (JSONObject made : r.store().kept("post_upsells")) {
                offered |= made.getString("customer").equals(placed.optString("email")) && made.getString("product").equals(product);
            }
            if (photos >= range.getInt(0) && photos <= range.getInt(1) && deals.getJSONObject("products").has(product) && !offered) {
                r.store().keep("post_upsells", new JSONObject().put("customer", placed.optString("email")).put("product", product));
                offer.remove("photos");
                return ApiRequest.ok().put("post_upsell", offer.put("pay_again", false));
            }
        }
        return ApiRequest.ok();
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
