// Backend stand-in: the account details a signed-in customer changes (name, e-mail, phone, password, invite code, avatar) and the e-mail verification mail.
package com.alnoro.backend;

import java.security.MessageDigest;

import org.json.JSONObject;

final class ProfileMethods {
    private ProfileMethods() {
    }

    static void register() {
        BackendStandIn.on("customer.change_info", ProfileMethods::changeInfo);
        BackendStandIn.on("customer.resend_email_verification", ProfileMethods::resendVerification);
        BackendStandIn.on("perks.upload_avatar", ProfileMethods::uploadAvatar);
    }

    /**
     * Name and phone change alone; a new password or e-mail needs the current password ("oldPassword"),
     * "newPassword" (the current one when unchanged) 6 characters and a new e-mail must be free; an invite
     * code may be set once, to another account's.
     */
    static JSONObject changeInfo(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        String oldPassword = r.param("oldPassword", "");
        String password = r.param("newPassword", "");
        String email = r.param("email", account.email).trim();
        boolean profileOnly = oldPassword.isEmpty() && password.isEmpty() && email.equalsIgnoreCase(account.email);
        if (!profileOnly && !account.checkPassword(oldPassword)) {
            return ApiRequest.error(1, "The current password is not correct.");
        }
        if (!profileOnly && password.length() < 6) {
            return ApiRequest.error(1, "The password must have at least 6 characters.");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ApiRequest.error(1, "Please enter a valid e-mail address.");
        }
        String invite = r.param("invite_code", "").trim();
        Store.Account inviter = null;
        if (!invite.isEmpty() && !invite.equalsIgnoreCase(String.valueOf(account.referredBy))) {
            for (Store.Account other : r.store().accounts()) {
                if (other != account && other.inviteCode.equalsIgnoreCase(invite)) {
                    inviter = other;
                }
            }
            if (inviter == null || account.referredBy != null) {
                return ApiRequest.error(1, "This invite code cannot be used.");
            }
        }
        if (!r.store().changeEmail(account, email)) {
            return ApiRequest.error(1, "An account with this e-mail already exists.");
        }
        if (!profileOnly) {
            account.setPassword(password);
        }
        account.firstName = r.param("first_name", account.firstName);
        account.lastName = r.param("last_name", account.lastName);
        account.phone = r.param("phone", account.phone);
        if (inviter != null) {
            account.referredBy = inviter.inviteCode;
        }
        return AccountMethods.signedIn(r, account, r.sessionKey()).put("message", "Your account is updated.");
    }

    static JSONObject resendVerification(ApiRequest r) throws Exception {
        Store.Account account = r.store().account(r.param("email"));
        if (account == null) {
            return ApiRequest.error(1, "No account uses this e-mail address.");
        }
        r.store().keep("verification_mails", new JSONObject().put("to", account.email));
        return ApiRequest.ok().put("title", "E-mail sent").put("message", "We sent a verification e-mail to " + account.email + ".");
    }

    /** The picture ("fileData") is kept when its size and MD5 ("fileSize", "fileMD5") match what arrived. */
    static JSONObject uploadAvatar(ApiRequest r) throws Exception {
        Store.Account account = r.account();
        byte[] data = r.file("fileData");
        if (account == null) {
            return ApiRequest.error(3, "session expired");
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data == null ? new byte[0] : data)) {
            md5.append(String.format("%02x", b));
        }
        if (data == null || data.length != Integer.parseInt(r.param("fileSize", "-1"))
                || !md5.toString().equalsIgnoreCase(r.param("fileMD5", ""))) {
            return ApiRequest.error(1, "The picture did not arrive whole.");
        }
        r.store().keep("avatars", new JSONObject().put("email", account.email).put("name", r.fileName("fileData")).put("size", data.length));
        return ApiRequest.ok();
    }
}
