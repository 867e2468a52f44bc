// Backend stand-in: account.* / customer session methods of the app's backend stand-in (register, login, auto-login, reset, logout).
package com.alnoro.backend;

import java.util.UUID;

import org.json.JSONObject;

final class AccountMethods {
    private AccountMethods() {
    }

    static void register() {
        BackendStandIn.on("account.create", AccountMethods::create);
        BackendStandIn.on("account.login", AccountMethods::login);
        BackendStandIn.on("site.generate_session_key", AccountMethods::autoLogin);
        BackendStandIn.on("account.forgot_password", AccountMethods::forgotPassword);
        BackendStandIn.on("customer.logout", r -> {
            r.store().closeSession(r.sessionKey());
            return ApiRequest.ok();
        });
        BackendStandIn.on("customer.get_info", r -> {
            Store.Account a = r.account();
            return a == null ? ApiRequest.error(3, "session expired") : signedIn(r, a, r.sessionKey());
        });
    }

    /** The account as the app keeps it, with "result":true and the session key. */
    static JSONObject signedIn(ApiRequest r, Store.Account account, String sessionKey) throws Exception {
        JSONObject json = account.toJson();
        json.put("result", true);
        json.put("sessionKey", sessionKey);
        return json;
    }

    /** E-mail sign-up, or Google / Facebook sign-in (google_token / facebook_id): creates or signs in. */
    static JSONObject create(ApiRequest r) throws Exception {
        String email = r.param("email", "").trim();
        String social = r.param("google_token", r.param("facebook_id", ""));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ApiRequest.error(1, "Please enter a valid e-mail address.");
        }
        Store.Account account = r.store().account(email);
        if (!social.isEmpty()) {
            if (account == null) {
                account = r.store().createAccount(email, UUID.randomUUID().toString(), r.param("first_name", ""), r.param("last_name", ""));
            }
        } else {
            String password = r.param("password", "");
            if (password.length() < 6) {
                return ApiRequest.error(1, "The password must have at least 6 characters.");
            }
            account = r.store().createAccount(email, password, r.param("first_name", ""), r.param("last_name", ""));
            if (account == null) {
                return ApiRequest.error(1, "An account with this e-mail already exists.");
            }
        }
        String invite = r.param("invite_code");
        if (invite != null && !invite.isEmpty() && account.referredBy == null && !invite.equals(account.inviteCode)) {
            account.referredBy = invite;
        }
        return signedIn(r, account, r.store().openSession(account));
    }

    static JSONObject login(ApiRequest r) throws Exception {
        Store.Account account = r.store().account(r.param("email"));
        if (account == null || !account.checkPassword(r.param("password", ""))) {
            return ApiRequest.error(1, "The e-mail or password is not correct.");
        }
        return signedIn(r, account, r.store().openSession(account));
    }

    /**
     * A new session from a login this install (or a sister app) already holds: "key" is a live session key,
     * or the password of the account named by "from" (customer id or e-mail).
     */
    static JSONObject autoLogin(ApiRequest r) throws Exception {
        String from = r.param("from", "");
        String key = r.param("key", "");
        Store.Account account = r.store().accountForSession(key);
        if (account == null) {
            Store.Account named = r.store().accountById(from);
            if (named == null) {
                named = r.store().account(from);
            }
            if (named != null && named.checkPassword(key)) {
                account = named;
            }
        }
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        return signedIn(r, account, r.store().openSession(account));
    }

    /** Keeps a reset mail (with a new one-time password) in "password_reset_mails". */
    static JSONObject forgotPassword(ApiRequest r) throws Exception {
        Store.Account account = r.store().account(r.param("email"));
        if (account == null) {
            return ApiRequest.error(1, "No account uses this e-mail address.");
        }
        String temporary = UUID.randomUUID().toString().substring(0, 8);
        account.setPassword(temporary);
        r.store().keep("password_reset_mails", new JSONObject().put("to", account.email).put("password", temporary));
        return ApiRequest.ok().put("message", "We sent an e-mail to " + account.email + ".");
    }
}
