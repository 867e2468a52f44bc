// Backend stand-in: the placed orders of an account (listing, reorder, their photos as the account's albums) and the self-service changes to them (cancel, change address, gift message, reprint, accessory reprint).
package com.alnoro.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An order is kept in {@link Store.Account#orders} as its record: "id" (or checkout's "orderID"), "placed_ms"
 * (stamped when first listed if checkout did not), "address_id", "items" ([{"id","title" or "caption",
 * "product_type_id","quantity" or "qty"}]), "cart" (the cart the app sent, handed back on reorder), and what
 * self-service changed ("cancelled", "gift_*", "reprint_of", "reprinted"). What the app reads
 * (state, shipments, which changes are offered) is worked out from the record and its age when listed:
 * sending for the first hour, printing until two days, then shipped; a shipment is late after 7 days,
 * very late after 14 and dormant after 60; only a very late shipment may be reprinted for free, FREE_REPRINTS
 * times an account.
 */
public final class OrderMethods {
    static final int AUTO_SENDING = 16;
    static final int PRINTING = 8;
    static final int SHIPPED = 6;
    static final int CANCELLED = 9;
    static final int FREE_REPRINTS = 2;
    private static final int PAGE_SIZE = 10;
    private static final AtomicInteger nextOrderNo = new AtomicInteger(300001);

    private OrderMethods() {
    }

    static void register() {
        BackendStandIn.on("customer.get_orders", OrderMethods::list);
        BackendStandIn.on("customer.reorder", OrderMethods::reorder);
        BackendStandIn.on("selfservice.cancel_order", OrderMethods::cancel);
        BackendStandIn.on("selfservice.change_order_address", OrderMethods::changeAddress);
        BackendStandIn.on("selfservice.add_gift_message", OrderMethods::addGiftMessage);
        BackendStandIn.on("selfservice.reprint", OrderMethods::reprint);
        BackendStandIn.on("selfservice.reprint_accessory", OrderMethods::reprintAccessory);
        BackendStandIn.on("service.check_bad_words", OrderMethods::checkBadWords);
        BackendStandIn.on("customer.get_invoice", OrderMethods::invoice);
        BackendStandIn.on("albums.list", OrderMethods::albums);
        BackendStandIn.on("albums.album", OrderMethods::album);
    }

    /** The free reprints the account has left ("remain_reprint_count" of the account data). */
    static int remainReprints(Store.Account account) {
        int used = 0;
        for (JSONObject order : account.orders) {
            used += order.has("reprint_of") ? 1 : 0;
        }
        return Math.max(0, FREE_REPRINTS - used);
    }

    /** Keeps a new order for the account (checkout calls this) and returns its record. */
    public static JSONObject placeOrder(Store.Account account, String addressId, JSONArray items, JSONObject cart, long placedMs) throws Exception {
        JSONObject order = new JSONObject();
        order.put("id", "FP" + nextOrderNo.getAndIncrement());
        order.put("order_no", order.getString("id"));
        order.put("placed_ms", placedMs);
        order.put("address_id", addressId == null ? "" : addressId);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            item.put("id", order.getString("id") + "-" + (i + 1));
            kept.put(item);
        }
        order.put("items", kept);
        order.put("cart", cart == null ? new JSONObject() : cart);
        account.orders.add(order);
        return order;
    }

    static JSONObject find(Store.Account account, String orderId) {
        if (account == null || orderId == null) {
            return null;
        }
        String wanted = orderId.toUpperCase(Locale.US).replace("FP", "");
        for (JSONObject order : account.orders) {
            if (id(order).replace("FP", "").equals(wanted)) {
                return order;
            }
        }
        return null;
    }

    static String id(JSONObject order) {
        return order.optString("id", order.optString("orderID"));
    }

    static int state(JSONObject order, long now) {
        if (order.optBoolean("cancelled")) {
            return CANCELLED;
        }
        long age = now - order.optLong("placed_ms");
        if (age < TimeUnit.HOURS.toMillis(1)) {
            return AUTO_SENDING;
        }
        return age < TimeUnit.DAYS.toMillis(2) ? PRINTING : SHIPPED;
    }

    /** "Not Late", "Late", "Very Late" or "Dormant", by days since the order shipped. */
    static String shipState(JSONObject order, long now) {
        long days = TimeUnit.MILLISECONDS.toDays(now - order.optLong("placed_ms")) - 2;
        if (days < 7) {
            return "Not Late";
        }
        if (days < 14) {
            return "Late";
        }
        return days < 60 ? "Very Late" : "Dormant";
    }

    static boolean canChange(JSONObject order, long now) {
        int state = state(order, now);
        return state == AUTO_SENDING || state == PRINTING;
    }

    static boolean canReprint(JSONObject order, long now) {
        return state(order, now) == SHIPPED && !order.optBoolean("reprinted")
                && "Very Late".equals(shipState(order, now));
    }

    static String day(long ms) {
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(ms));
    }

    private static String shortDay(long ms) {
        return new SimpleDateFormat("M/d", Locale.US).format(new Date(ms));
    }

    /** The order as the app's OrderInfo reads it. */
    static JSONObject view(JSONObject order, long now) throws Exception {
        if (!order.has("placed_ms")) {
            order.put("placed_ms", now);
        }
        long placed = order.optLong("placed_ms");
        int state = state(order, now);
        boolean changeable = canChange(order, now);
        boolean reprintable = canReprint(order, now);
        JSONObject json = new JSONObject();
        json.put("id", id(order));
        json.put("date_ordered", day(placed));
        json.put("state", state);
        json.put("address_id", order.optString("address_id", order.optString("addressID")));
        json.put("album_id", id(order));
        json.put("is_album_ready", true);
        json.put("is_printable_ready", true);
        json.put("is_designated_product", true);
        json.put("is_designated_vendor", true);
        json.put("is_reprinted", order.has("reprint_of") || order.optBoolean("reprinted"));
        json.put("can_cancel", changeable);
        json.put("show_cancel_button", changeable);
        json.put("can_change_address", changeable);
        json.put("show_change_address_button", changeable);
        json.put("show_reorder_button", state == SHIPPED);
        json.put("can_add_gift_message", changeable);
        json.put("show_add_gift_message_button", changeable);
        json.put("gift_recipient", order.optString("gift_recipient"));
        json.put("gift_message", order.optString("gift_message"));
        json.put("gift_from", order.optString("gift_from"));
        json.put("gift_message_max_limit", 200);
        JSONArray items = new JSONArray();
        JSONArray kept = order.optJSONArray("items");
        for (int i = 0; kept != null && i < kept.length(); i++) {
            JSONObject item = kept.getJSONObject(i);
            items.put(new JSONObject()
                    .put("id", item.optString("id", id(order) + "-" + (i + 1)))
                    .put("title", item.optString("title", item.optString("caption")))
                    .put("product_type_id", item.optInt("product_type_id"))
                    .put("quantity", item.optInt("quantity", item.optInt("qty", 1)))
                    .put("state", state)
                    .put("attempt", 1));
        }
        json.put("items", items);
        if (state != CANCELLED) {
            long shipped = placed + TimeUnit.DAYS.toMillis(2);
            long arrives = shipped + TimeUnit.DAYS.toMillis(5);
            String shipState = state == SHIPPED ? shipState(order, now) : "Not Late";
            JSONObject ship = new JSONObject()
                    .put("attempt", 1)
                    .put("state", shipState)
                    .put("is_shipped", state == SHIPPED)
                    .put("is_delivered", state == SHIPPED && now > arrives)
                    .put("shipped", day(shipped)).put("shipped_s", shortDay(shipped))
                    .put("delivered", day(arrives)).put("delivered_s", shortDay(arrives))
                    .put("can_reprint", reprintable)
                    .put("contact_enabled", state == SHIPPED);
            if (state == SHIPPED) {
                String tracking = "TRK" + id(order).replace("FP", "");
                ship.put("tracking_no", tracking).put("tracking_no_list", new JSONArray().put(tracking));
            }
            json.put("ship", new JSONArray().put(ship));
        }
        if (reprintable) {
            JSONArray reprints = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                reprints.put(new JSONObject()
                        .put("attempt", 1)
                        .put("option_id", item.getString("id"))
                        .put("title", item.getString("title"))
                        .put("product_type_id", item.getInt("product_type_id"))
                        .put("quantity", item.getInt("quantity"))
                        .put("date_shipped", day(placed + TimeUnit.DAYS.toMillis(2))));
            }
            json.put("reprints", reprints);
        }
        return json;
    }

    /**
     * One order of the account as OrderSummaryActivity reads it: checkout's answer for an order placed at checkout,
     * else the order's kept lines (free, as reprints are), with the state, date and tracking numbers of its listing.
     */
    static JSONObject order(ApiRequest r) throws Exception {
        JSONObject answer = CheckoutMethods.orderAnswer(r.param("orderID", ""));
        JSONObject order = find(r.account(), r.param("orderID"));
        if (order == null) {
            return answer;
        }
        JSONObject view = view(order, System.currentTimeMillis());
        if (!answer.optBoolean("result")) {
            JSONArray lines = new JSONArray();
            JSONArray items = view.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                lines.put(new JSONObject().put("qty", items.getJSONObject(i).getInt("quantity"))
                        .put("caption", items.getJSONObject(i).getString("title")).put("price", 0).put("amount", 0).put("voucher", 0));
            }
            answer = ApiRequest.ok().put("orderID", id(order)).put("orderInfo", new JSONObject().put("orderID", id(order))
                    .put("items", lines).put("subtotal", 0).put("shipping", 0).put("tax", 0).put("total", 0));
        }
        int state = view.getInt("state");
        JSONObject ship = view.has("ship") ? view.getJSONArray("ship").getJSONObject(0) : new JSONObject();
        return answer.put("date_ordered", view.getString("date_ordered"))
                .put("orderState", state == SHIPPED ? "Shipped" : state == CANCELLED ? "Cancelled" : state == PRINTING ? "Printing" : "Sending")
                .put("deliveryNos", ship.has("tracking_no_list") ? ship.getJSONArray("tracking_no_list") : new JSONArray())
                .put("shipMethod", CheckoutMethods.config().getJSONObject("shipping").getJSONObject("stdship").getString("name"));
    }

    /**
     * Newest first, PAGE_SIZE a page after "bottom_last_id". "order_state" (a JSON list of shipment states)
     * keeps the orders that have a shipment in one of those states; orders without a shipment are kept.
     */
    static JSONObject list(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null || !account.email.equalsIgnoreCase(r.param("email", account.email))) {
            return ApiRequest.error(3, "session expired");
        }
        long now = System.currentTimeMillis();
        JSONArray wantedStates = r.param("order_state") == null ? null : new JSONArray(r.param("order_state"));
        List<JSONObject> orders = new ArrayList<>(account.orders);
        List<JSONObject> listed = new ArrayList<>();
        String last = r.param("bottom_last_id", "");
        boolean started = last.isEmpty();
        for (int i = orders.size() - 1; i >= 0; i--) {
            JSONObject view = view(orders.get(i), now);
            if (!started) {
                started = view.getString("id").equalsIgnoreCase(last);
                continue;
            }
            JSONArray ships = view.optJSONArray("ship");
            if (wantedStates != null && ships != null) {
                boolean wanted = false;
                for (int k = 0; k < wantedStates.length(); k++) {
                    wanted |= wantedStates.getString(k).equals(ships.getJSONObject(0).getString("state"));
                }
                if (!wanted) {
                    continue;
                }
            }
            listed.add(view);
        }
        JSONArray page = new JSONArray();
        for (int i = 0; i < listed.size() && i < PAGE_SIZE; i++) {
            page.put(listed.get(i));
        }
        return ApiRequest.ok().put("orders", page)
                .put("totalLeft", Math.max(0, listed.size() - PAGE_SIZE))
                .put("ts", TimeUnit.MILLISECONDS.toSeconds(now));
    }

    /** The cart the order was placed with, marked as a reorder of it; "pss_list" offers nothing more. */
    static JSONObject reorder(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("orderID"));
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        JSONObject cart = order.optJSONObject("cart");
        if (cart == null) {
            return ApiRequest.error(1, "This order cannot be ordered again.").put("title", "Reorder");
        }
        cart = new JSONObject(cart.toString()).put("is_reorder", true).put("reorder_id", id(order));
        return ApiRequest.ok().put("cart", cart).put("reorderCart", cart).put("pss_list", new JSONArray());
    }

    private static JSONObject unableToChange(String what) throws Exception {
        return ApiRequest.error(21, "The " + what + " of this order can no longer be changed.")
                .put("title", "Unable to change");
    }

    static JSONObject cancel(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("orderID"));
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        if (!canChange(order, System.currentTimeMillis())) {
            return unableToChange("items");
        }
        order.put("cancelled", true);
        r.store().keep("cancelled_orders", new JSONObject().put("order", id(order))
                .put("reason", r.param("reason", "")).put("msg", r.param("msg", "")));
        return ApiRequest.ok().put("order_id", id(order))
                .put("message", "Your order " + id(order) + " is cancelled.");
    }

    static JSONObject changeAddress(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("orderID"));
        String addressId = r.param("addressID", "");
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        if (addressId.isEmpty()) {
            return ApiRequest.error(1, "Please choose an address.");
        }
        if (!canChange(order, System.currentTimeMillis())) {
            return unableToChange("address");
        }
        order.put("address_id", addressId);
        return ApiRequest.ok().put("order_id", id(order)).put("orderID", id(order));
    }

    static JSONObject addGiftMessage(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("orderID"));
        String message = r.param("giftMessage", "");
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        if (!canChange(order, System.currentTimeMillis())) {
            return unableToChange("gift message");
        }
        if (message.length() > 200) {
            return ApiRequest.error(1, "The gift message is too long.");
        }
        order.put("gift_message", message);
        return ApiRequest.ok().put("message", "Your gift message was added to order " + id(order) + ".");
    }

    /** A free reprint of a very late shipment's items ("optionIDs[]") as a new order to the chosen address. */
    static JSONObject reprint(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        JSONObject order = find(account, r.param("orderID"));
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        long now = System.currentTimeMillis();
        if (!canReprint(order, now)) {
            return ApiRequest.error(19, "This order is still on its way, so it cannot be reprinted yet.")
                    .put("title", "Reprint");
        }
        if (remainReprints(account) == 0) {
            return ApiRequest.error(19, "You have used your free reprints.").put("title", "Reprint");
        }
        String chosen = r.param("optionIDs[]", "");
        List<String> options = chosen.isEmpty() ? new ArrayList<String>() : java.util.Arrays.asList(chosen.split(","));
        JSONArray items = new JSONArray();
        JSONArray kept = view(order, now).getJSONArray("items");
        for (int i = 0; i < kept.length(); i++) {
            if (options.isEmpty() || options.contains(kept.getJSONObject(i).getString("id"))) {
                items.put(kept.getJSONObject(i));
            }
        }
        if (items.length() == 0) {
            return ApiRequest.error(1, "Please choose the items to reprint.");
        }
        JSONObject copy = placeOrder(account, r.param("addressID", order.optString("address_id")), items, order.optJSONObject("cart"), now);
        copy.put("reprint_of", id(order));
        order.put("reprinted", true);
        long arrives = now + TimeUnit.DAYS.toMillis(7);
        JSONArray list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            list.put(new JSONObject().put("option_id", items.getJSONObject(i).getString("id"))
                    .put("delivered", day(arrives)).put("delivered_s", shortDay(arrives)));
        }
        return ApiRequest.ok().put("order_id", copy.getString("id")).put("list", list)
                .put("shipping_time", new JSONObject().put("min", 5).put("max", 7))
                .put("shippingMethod", "Standard");
    }

    /** More magnets / adhesives ("optionID", "qty") for a shipped order, once per kind ("source"). */
    static JSONObject reprintAccessory(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("orderID"));
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        String source = r.param("source", "");
        int qty = Integer.parseInt(r.param("qty", "0"));
        if (state(order, System.currentTimeMillis()) != SHIPPED || order.optBoolean("sent_" + source) || qty <= 0) {
            return ApiRequest.error(1, "This request cannot be sent for this order.");
        }
        order.put("sent_" + source, true);
        r.store().keep("accessory_reprints", new JSONObject().put("order", id(order))
                .put("source", source).put("qty", qty).put("option", r.param("optionID", "")));
        return ApiRequest.ok();
    }

    /**
     * Where the words of badwords.json stand in each text of "sentences" ({"name": text}): for each name a list of
     * {"start_point","length"}; "full_match" 1 matches whole words only.
     */
    static JSONObject checkBadWords(ApiRequest r) throws Exception {
        JSONObject sentences = new JSONObject(r.param("sentences", "{}"));
        JSONArray words = new JSONArray(BackendStandIn.data("badwords.json"));
        boolean whole = "1".equals(r.param("full_match"));
        JSONObject found = new JSONObject();
        for (java.util.Iterator<String> names = sentences.keys(); names.hasNext(); ) {
            String name = names.next();
            String text = sentences.optString(name).toLowerCase(Locale.US);
            JSONArray hits = new JSONArray();
            for (int w = 0; w < words.length(); w++) {
                String word = words.getString(w);
                for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
                    int end = at + word.length();
                    boolean bounded = (at == 0 || !Character.isLetter(text.charAt(at - 1)))
                            && (end == text.length() || !Character.isLetter(text.charAt(end)));
                    if (!whole || bounded) {
                        hits.put(new JSONObject().put("start_point", at).put("length", word.length()));
                    }
                }
            }
            found.put(name, hits);
        }
        return ApiRequest.ok().put("badwords", found);
    }

    /**
     * The account's own photos (albums.list): one album per order ("album_id" of the order), newest first, holding
     * the uploads its cart named; "from" and "limit" page the list.
     */
    static JSONObject albums(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        JSONArray albums = new JSONArray();
        for (int i = account.orders.size() - 1; i >= 0; i--) {
            JSONObject order = account.orders.get(i);
            JSONArray photos = photos(r.store(), order);
            if (photos.length() > 0) {
                albums.put(new JSONObject().put("id", id(order)).put("name", "Order " + id(order))
                        .put("count", photos.length()).put("cover_url", photos.getJSONObject(0).getString("url")));
            }
        }
        return ApiRequest.ok().put("albums", page(albums, r));
    }

    /** The photos of one of the account's albums (albums.album, "album_id"), paged by "from" and "limit". */
    static JSONObject album(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("album_id"));
        if (order == null) {
            return ApiRequest.error(1, "This album cannot be found.");
        }
        return ApiRequest.ok().put("photos", page(photos(r.store(), order), r));
    }

    /** The uploads an order's cart named, as album photos: "id", "url", "sizes" ("s", "ms"), "width", "height". */
    static JSONArray photos(Store store, JSONObject order) throws Exception {
        JSONArray photos = new JSONArray();
        JSONArray items = order.optJSONObject("cart") == null ? null : order.getJSONObject("cart").optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            for (JSONObject upload : store.kept("uploads")) {
                String url = upload.optString("url");
                if (!url.isEmpty() && upload.optString("guid").equals(items.getJSONObject(i).optString("guid"))) {
                    JSONObject size = new JSONObject().put("url", url);
                    photos.put(new JSONObject().put("id", upload.getString("guid")).put("url", url)
                            .put("sizes", new JSONObject().put("s", size).put("ms", size))
                            .put("width", upload.optInt("width")).put("height", upload.optInt("height")));
                    break;
                }
            }
        }
        return photos;
    }

    private static JSONArray page(JSONArray all, ApiRequest r) {
        int from = Integer.parseInt(r.param("from", "0"));
        int limit = Integer.parseInt(r.param("limit", "100"));
        JSONArray page = new JSONArray();
        for (int i = from; i < all.length() && i < from + limit; i++) {
            page.put(all.opt(i));
        }
        return page;
    }

    /** The order's invoice the app downloads from "invoice_link": a PDF document (type "pdf") or a page image (type "jpg"). */
    static JSONObject invoice(ApiRequest r) throws Exception {
        JSONObject order = find(r.account(), r.param("order_id"));
        if (order == null) {
            return ApiRequest.error(1, "This order cannot be found.");
        }
        String type = r.param("type", "pdf").toLowerCase(Locale.US);
        if (!type.equals("pdf") && !type.equals("jpg")) {
            return ApiRequest.error(1, "The invoice is available as PDF or JPG.");
        }
        JSONObject view = view(order, System.currentTimeMillis());
        List<String> lines = new ArrayList<>();
        lines.add("Invoice for order " + view.getString("id"));
        lines.add("Ordered " + view.getString("date_ordered"));
        JSONArray items = view.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            lines.add(items.getJSONObject(i).getInt("quantity") + " x " + items.getJSONObject(i).getString("title"));
        }
        String path = "/invoice/" + view.getString("id") + "." + type;
        BackendStandIn.serveFile(path, type.equals("pdf") ? pdf(lines) : jpg(lines));
        return ApiRequest.ok().put("invoice_link", r.baseUrl() + path);
    }

    /** A page image (JPEG) showing the lines of text. */
    static byte[] jpg(List<String> lines) throws java.io.IOException {
        java.awt.image.BufferedImage page = new java.awt.image.BufferedImage(595, 842, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = page.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 595, 842);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 50, 52 + 16 * i);
        }
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(page, "jpg", out);
        return out.toByteArray();
    }

    /** A one-page PDF document showing the lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
