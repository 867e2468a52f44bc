// Backend stand-in: the start-over and support methods (site.cart_start_over, site.create_feedback,
// livechat.get_group_detail) of the app's backend (stand-in for the app's backend, see BackendStandIn).
package com.alnoro.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

final class SupportMethods {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private SupportMethods() {
    }

    static void register() {
        // The saved cart is given up: it is no longer one of the account's carts.
        BackendStandIn.on("site.cart_start_over", r -> {
            String cartId = r.param("cart_id", "");
            if (cartId.isEmpty()) {
                return ApiRequest.error(1, "cart_id is required");
            }
            Store.Account account = r.account();
            if (account != null) {
                account.cartIds.remove(cartId);
            }
            r.store().keep("cart_start_over", new JSONObject().put("cart_id", cartId).put("device", r.device()));
            return ApiRequest.ok();
        });
        // A support ticket from the feedback form, with its attached screenshots.
        BackendStandIn.on("site.create_feedback", r -> {
            String email = r.param("email", "").trim();
            if (r.param("requester", "").trim().isEmpty() || r.param("desc", "").trim().isEmpty()) {
                return ApiRequest.error(1, "name and message are required");
            }
            if (!EMAIL.matcher(email).matches()) {
                return ApiRequest.error(2, "invalid e-mail address");
            }
            JSONArray attachments = new JSONArray();
            for (String name : r.files().keySet()) {
                attachments.put(name);
            }
            JSONObject ticket = new JSONObject(r.params()).put("attachments", attachments);
            r.store().keep("feedback", ticket);
            int number = r.store().kept("feedback").size();
            return ApiRequest.ok().put("ticket_id", number)
                    .put("title", "Thank you").put("message", "Your request #" + number + " was received.");
        });
        // No chat agents are reachable from this machine: every group is closed.
        BackendStandIn.on("livechat.get_group_detail", r -> ApiRequest.ok()
                .put("groupId", r.param("groupId", "")).put("accept", false));
    }
}
