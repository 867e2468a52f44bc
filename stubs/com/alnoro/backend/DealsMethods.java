// Backend stand-in: My Deals methods (site.get_products deal catalog, site.get_mydeals_drawer offer list, prints.mydeals_tracking) from deals.json.
package com.alnoro.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DealsMethods {
    private DealsMethods() {
    }

    static void register() {
        BackendStandIn.on("site.get_products", DealsMethods::products);
        BackendStandIn.on("site.get_mydeals_drawer", DealsMethods::dealsDrawer);
        BackendStandIn.on("prints.mydeals_tracking", TrackingMethods::keep);
        for (String picture : new String[]{"tshirt.png", "banner.png"}) { // the pictures the catalog and the offers name
            try {
                BackendStandIn.serveFile("/deals/" + picture, BackendStandIn.dataBytes("deals_" + picture));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Points the paths of pictures this stand-in serves ("/deals/...") at its own address. */
    private static void servedPictures(JSONObject json) throws Exception {
        for (int i = 0; json.names() != null && i < json.names().length(); i++) {
            String key = json.names().getString(i);
            if (json.optString(key).startsWith("/deals/")) {
                json.put(key, BackendStandIn.baseUrl() + json.getString(key));
            }
        }
    }

    /**
     * {"products": {sku: product}, "prices": {sku: {"base_price", "quantity_prices": {quantity: unit price}}}}: the deal
     * catalog as UpsellProductFactory.loadProducts reads it, and its prices (a product without quantity steps costs its
     * price from one on); the pictures it names are served by this stand-in.
     */
    static JSONObject products(ApiRequest r) throws Exception {
        JSONObject deals = new JSONObject(BackendStandIn.data("deals.json"));
        JSONObject catalog = deals.getJSONObject("products");
        JSONObject prices = new JSONObject();
        java.util.Iterator<String> skus = catalog.keys();
        while (skus.hasNext()) {
            String sku = skus.next();
            JSONObject product = catalog.getJSONObject(sku);
            servedPictures(product);
            if (!product.has("price")) {
                continue; // an offer sold elsewhere (the photo-book PCU links to its store) has no price here
            }
            JSONObject steps = product.optJSONObject("quantity_prices");
            prices.put(sku, new JSONObject().put("base_price", product.getDouble("price"))
                    .put("quantity_prices", steps != null ? steps : new JSONObject().put("1", product.getDouble("price"))));
        }
        // the designs of the template products (mug, pillow, journal, mask, dynamic) come with the catalog
        return ApiRequest.ok().put("products", catalog).put("prices", prices).put("templates", deals.optJSONObject("templates"));
    }

    /** The unit price of a deal product for a quantity: its price, or the last quantity step at or below the quantity. */
    static double unitPrice(JSONObject product, int quantity) throws Exception {
        double unit = product.getDouble("price");
        JSONObject steps = product.optJSONObject("quantity_prices");
        int step = 0;
        for (java.util.Iterator<String> keys = steps == null ? new ArrayList<String>().iterator() : steps.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (Integer.parseInt(key) <= quantity && Integer.parseInt(key) > step) {
                step = Integer.parseInt(key);
                unit = steps.getDouble(key);
            }
        }
        return unit;
    }

    /**
     * {"mydeals": {"list": [offer...], "photoUrl", "mydeals_theme"}}: the offers whose products the catalog sells, in
     * "index" order, each priced from its first product ("$12.99") with the shipping that price gets (free from
     * free_shipping_from on).
     */
    static JSONObject dealsDrawer(ApiRequest r) throws Exception {
        JSONObject mydeals = new JSONObject().put("list", offers()).put("photoUrl", "").put("mydeals_theme", "normal");
        return ApiRequest.ok().put("mydeals", mydeals);
    }

    /** The offers of the deals list (the drawer's, and the one an order's answer carries), in "index" order. */
    static JSONArray offers() throws Exception {
        JSONObject deals = new JSONObject(BackendStandIn.data("deals.json"));
        JSONObject catalog = deals.getJSONObject("products");
        JSONArray offers = deals.getJSONArray("offers");
        List<JSONObject> sold = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            JSONObject product = catalog.optJSONObject(offer.getJSONArray("products").optString(0));
            if (product == null) {
                continue;
            }
            servedPictures(offer);
            double price = product.getDouble("price");
            offer.put("item_price", String.format(Locale.US, "$%.2f", price));
            offer.put("item_shipping", price >= deals.getDouble("free_shipping_from") ? "Free shipping"
                    : String.format(Locale.US, "Shipping $%.2f", deals.getDouble("shipping")));
            sold.add(offer);
        }
        sold.sort((a, b) -> Integer.compare(a.optInt("index"), b.optInt("index")));
        return new JSONArray(sold);
    }
}
