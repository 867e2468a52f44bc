// Backend stand-in: rewards (perks) and invite & earn of the app's backend stand-in: perks earned from what the account did, redeemed once; credit for shares and for friends who sign up with the invite code.
package com.alnoro.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A perk (perks.json) is earned when the account's counts reach its "needs": placed orders that were not
 * cancelled, friends referred by its invite code, channels it shared on. An earned perk without a promo
 * code can be redeemed once; a perk with a promo code is used at checkout instead. Invite credit: the first
 * share on each channel earns SHARE_CREDIT, each referred friend REFERRAL_CREDIT.
 */
public final class PerksMethods {
    static final int SHARE_CREDIT = 1;
    static final int REFERRAL_CREDIT = 3;

    private PerksMethods() {
    }

    static void register() {
        BackendStandIn.on("perks.register_module", PerksMethods::rewards);
        BackendStandIn.on("perks.redeem_reward", PerksMethods::redeem);
        for (String kept : new String[] {"perks.customer_viewed", "perks.customer_viewed_ie", "perks.customer_tapped_invite_button"}) {
            BackendStandIn.on(kept, r -> {
                r.store().keep(kept, new JSONObject(r.params()));
                return ApiRequest.ok();
            });
        }
        BackendStandIn.on("customer.shared", PerksMethods::shared);
        BackendStandIn.on("customer.earn_history", PerksMethods::earnHistory);
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static int orders(Store.Account account) {
        int count = 0;
        for (JSONObject order : account.orders) {
            count += order.optBoolean("cancelled") ? 0 : 1;
        }
        return count;
    }

    static List<Store.Account> referred(Store store, Store.Account account) {
        List<Store.Account> friends = new ArrayList<>();
        for (Store.Account other : store.accounts()) {
            if (account.inviteCode.equals(other.referredBy)) {
                friends.add(other);
            }
        }
        return friends;
    }

    static List<JSONObject> keptFor(Store store, String name, Store.Account account) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject record : store.kept(name)) {
            if (account.email.equals(record.optString("email"))) {
                mine.add(record);
            }
        }
        return mine;
    }

    static Set<String> sharedChannels(Store store, Store.Account account) {
        Set<String> channels = new LinkedHashSet<>();
        for (JSONObject share : keptFor(store, "shares", account)) {
            channels.add(share.optString("target"));
        }
        return channels;
    }

    static JSONObject redemption(Store store, Store.Account account, int perkId) {
        for (JSONObject r : keptFor(store, "perk_redemptions", account)) {
            if (r.optInt("perk_id") == perkId) {
                return r;
            }
        }
        return null;
    }

    static boolean earned(Store store, Store.Account account, JSONObject perk) {
        JSONObject needs = perk.optJSONObject("needs");
        return orders(account) >= needs.optInt("orders")
                && referred(store, account).size() >= needs.optInt("referrals")
                && sharedChannels(store, account).size() >= needs.optInt("shares");
    }

    /** The perk as the app's Reward reads it, for this account. */
    static JSONObject view(Store store, Store.Account account, JSONObject perk) throws Exception {
        boolean earned = earned(store, account, perk);
        JSONObject redeemed = redemption(store, account, perk.getInt("perk_id"));
        JSONObject json = new JSONObject(perk.toString());
        json.remove("needs");
        json.put("is_locked", !earned).put("is_earned", earned).put("is_redeemed", redeemed != null)
                .put("button", redeemed != null ? 2 : earned ? 1 : 0)
                .put("date_accomplished", earned ? today() : "")
                .put("date_redeemed", redeemed == null ? "" : redeemed.optString("date"));
        return json;
    }

    static JSONArray perks() throws Exception {
        return new JSONArray(BackendStandIn.data("perks.json"));
    }

    /** The perks of the account in "available" (locked or earned) and "redeemed"; "from" names the screen entered. */
    static JSONObject rewards(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        if (!r.param("from", "").isEmpty()) {
            r.store().keep("perks.register_module", new JSONObject().put("email", account.email).put("from", r.param("from")));
        }
        JSONArray available = new JSONArray();
        JSONArray redeemed = new JSONArray();
        JSONArray perks = perks();
        for (int i = 0; i < perks.length(); i++) {
            JSONObject view = view(r.store(), account, perks.getJSONObject(i));
            (view.getBoolean("is_redeemed") ? redeemed : available).put(view);
        }
        return ApiRequest.ok().put("available", available).put("redeemed", redeemed);
    }

    static JSONObject redeem(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        int perkId = Integer.parseInt(r.param("perk_id", "-1"));
        JSONObject perk = null;
        JSONArray perks = perks();
        for (int i = 0; i < perks.length(); i++) {
            if (perks.getJSONObject(i).getInt("perk_id") == perkId) {
                perk = perks.getJSONObject(i);
            }
        }
        if (perk == null) {
            return ApiRequest.error(1, "This reward does not exist.");
        }
        if (!earned(r.store(), account, perk)) {
            return ApiRequest.error(1, "This reward is still locked.");
        }
        if (redemption(r.store(), account, perkId) != null) {
            return ApiRequest.error(1, "This reward was already redeemed.");
        }
        if (!perk.optString("promo_code").isEmpty()) {
            return ApiRequest.error(1, "Use the code " + perk.getString("promo_code") + " at checkout.");
        }
        r.store().keep("perk_redemptions", new JSONObject().put("email", account.email).put("perk_id", perkId).put("date", today()));
        return ApiRequest.ok().put("message", perk.getString("badge_name") + " is redeemed.");
    }

    static int credit(Store store, Store.Account account) {
        return sharedChannels(store, account).size() * SHARE_CREDIT + referred(store, account).size() * REFERRAL_CREDIT;
    }

    /** A share of the invite on a channel ("target"): the first one per channel earns credit. */
    static JSONObject shared(ApiRequest r) throws Exception {
        Store.Account account = r.account() != null ? r.account() : r.store().account(r.param("email"));
        String target = r.param("target", "").toUpperCase(Locale.US);
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        boolean first = !target.isEmpty() && !sharedChannels(r.store(), account).contains(target);
        if (first) {
            r.store().keep("shares", new JSONObject().put("email", account.email).put("target", target).put("date", today()));
        }
        JSONObject json = AccountMethods.signedIn(r, account, r.sessionKey());
        json.put("share_earn_num", first ? SHARE_CREDIT : 0).put("freeNum", credit(r.store(), account));
        if (!first) {
            json.put("message", "You already earned your credit for sharing on " + target + ".");
        }
        return json;
    }

    /** The credit the account earned: shares and referred friends. */
    static JSONObject earnHistory(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        JSONArray list = new JSONArray();
        for (JSONObject share : keptFor(r.store(), "shares", account)) {
            list.put(new JSONObject().put("date", share.getString("date"))
                    .put("description", "Shared on " + share.getString("target") + ": " + SHARE_CREDIT + " free print")
                    .put("raw", new JSONObject().put("type", "SHARE").put("target", share.getString("target"))
                            .put("number", String.valueOf(SHARE_CREDIT)).put("expired", false)));
        }
        for (Store.Account friend : referred(r.store(), account)) {
            list.put(new JSONObject().put("date", friend.dateCreated.substring(0, 10))
                    .put("description", friend.email + " signed up: " + REFERRAL_CREDIT + " free prints")
                    .put("raw", new JSONObject().put("type", "INVITE").put("number", String.valueOf(REFERRAL_CREDIT)).put("expired", false)));
        }
        return ApiRequest.ok().put("historyList", list);
    }
}
