/*
 * Holds one push notification's fields and converts it to and from a flat JSON string.
 * toJsonString writes text fields only when they are non-empty and always writes five flags.
 * fromJsonString reads the same keys into a fresh instance, so any key that is missing keeps the
 * constructor's default. isSameMessage and isMsgId identify messages by msgId, ignoring case.
 */
package com.alnoro.jallator;

import android.text.TextUtils;

import com.alnoro.jallator.tools.LegacyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public String message;
    public String msgId;
    public String customerId;
    public String type;
    public String orderId;
    public String notificationPromo;
    public String pushUri;
    public String updateAddressUrl;
    public boolean holidayCard = false;
    public String richImageUrl;
    public String timestamp;
    public String source;
    public String marketingCode;
    public String extraText;
    public String expireTime;
    public String messageShowActivity;
    public boolean applied = false;
    public boolean dlg = true;
    /**
     * processed is not written by toJsonString, so it is back to false after a round trip.
     */
    public boolean processed = false;

    public String taskId;
    public boolean fromLastPush = false;
    public boolean feedbackSucceeded = false;

    /**
     * message, msgId, customerId and taskId start as null and updateAddressUrl is set to null,
     * while the other text fields start empty; toJsonString skips all of them until they are
     * assigned.
     */
    public PushMessage() {
        type = "";
        orderId = "";
        holidayCard = false;
        notificationPromo = "";
        pushUri = "";
        updateAddressUrl = null;
        richImageUrl = "";
        timestamp = "";
        source = "";
        marketingCode = "";
        extraText = "";
        expireTime = "";
        messageShowActivity = "";
        applied = false;
        fromLastPush = false;
        feedbackSucceeded = false;
    }

    /**
     * Always yields false instead of throwing: a null argument or a null msgId on the argument
     * raises an exception that the catch turns into false, and a null msgId here makes
     * equalsIgnoreCase return false.
     */
    public boolean isSameMessage(PushMessage message) {
        try {
            if (message.msgId.equalsIgnoreCase(msgId)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Case-insensitive, so a stored ABC matches abc; a null stored msgId is caught and gives
     * false.
     */
    public boolean isMsgId(String msgId) {
        try {
            if (this.msgId.equalsIgnoreCase(msgId)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Even a default instance yields the five boolean keys: holidycard false, bApplied false, dlg
     * true, bFromLastPush false, bFeedbackServerSucceed false.
     */
    public String toJsonString() {
        JSONObject jObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(message) ) {
                jObj.put("message", message);
            }
            if (!TextUtils.isEmpty(msgId) ) {
                jObj.put("msg_id", msgId);
            }
            // Only null is tested here, so an empty taskId is still written; fromJsonString turns
            // a missing task_id into an empty string.
            if (taskId != null ) {
                jObj.put("task_id", taskId);
            }
            if (!TextUtils.isEmpty(customerId)) {
                jObj.put("customer_id", customerId);
            }
            if (!TextUtils.isEmpty(expireTime)) {
                jObj.put("expire_time", expireTime);
            }
            if (!TextUtils.isEmpty(type)) {
                jObj.put("type", type);
            }
            if (!TextUtils.isEmpty(orderId)) {
                jObj.put("order_id", orderId);
            }
            if (!TextUtils.isEmpty(notificationPromo)) {
                jObj.put("notificationPromo", notificationPromo);
            }
            if (!TextUtils.isEmpty(pushUri)) {
                jObj.put("push_uri", pushUri);
            }
            if (!TextUtils.isEmpty(updateAddressUrl)) {
                jObj.put("update_address_url", updateAddressUrl);
            }
            if (!TextUtils.isEmpty(richImageUrl)) {
                jObj.put("rich_image_url", richImageUrl);
            }
            if (!TextUtils.isEmpty(timestamp)) {
                jObj.put("ts", timestamp);
            }
            if (!TextUtils.isEmpty(marketingCode)) {
                jObj.put("mc", marketingCode);
            }
            if (!TextUtils.isEmpty(source)) {
                jObj.put("src", source);
            }
            if (!TextUtils.isEmpty(messageShowActivity)) {
                jObj.put("message_show_activity", messageShowActivity);
            }
            // fromJsonString looks up these exact spellings, such as holidycard and
            // bFeedbackServerSucceed, so a key must be renamed in both methods.
            jObj.put("holidycard", holidayCard);
            jObj.put("bApplied", applied);
            jObj.put("dlg", dlg);
            jObj.put("bFromLastPush", fromLastPush);
            jObj.put("bFeedbackServerSucceed", feedbackSucceeded);
        } catch (Exception e) {

        }
        return jObj.toString();
    }

    /**
     * Returns null when the text is not valid JSON.
     */
    public static PushMessage fromJsonString(String json) {
        try {
            PushMessage msg = new PushMessage();
            JSONObject jObj = new JSONObject(json);
            // optString returns an empty string for a missing key, never null, so message, msgId,
            // customerId and expireTime are at least empty after parsing. The has()-guarded fields
            // below keep their defaults instead, and updateAddressUrl stays null.
            if (jObj.optString("message") != null) {
                msg.message = jObj.optString("message");
            }
            if (jObj.optString("msg_id") != null) {
                msg.msgId = jObj.optString("msg_id");
            }
            msg.taskId = jObj.optString("task_id", "");
            if (jObj.optString("customer_id") != null) {
                msg.customerId = jObj.optString("customer_id");
            }
            if (jObj.optString("expire_time") != null) {
                msg.expireTime = jObj.optString("expire_time");
            }
            // getString is reached only after has() succeeds, so an absent key cannot throw here.
            if (jObj.has("type")) {
                msg.type = jObj.getString("type");
            }
            if (jObj.has("order_id")) {
                msg.orderId = jObj.getString("order_id");
            }
            if (jObj.has("notificationPromo")) {
                msg.notificationPromo = jObj.getString("notificationPromo");
            }
            if (jObj.has("push_uri")) {
                msg.pushUri = jObj.getString("push_uri");
            }
            if (jObj.has("update_address_url")) {
                msg.updateAddressUrl = jObj.getString("update_address_url");
            }
            if (jObj.has("rich_image_url")) {
                msg.richImageUrl = jObj.getString("rich_image_url");
            }
            if (jObj.has("ts")) {
                msg.timestamp = jObj.getString("ts");
            }
            if (jObj.has("mc")) {
                msg.marketingCode = jObj.getString("mc");
            }
            if (jObj.has("src")) {
                msg.source = jObj.getString("src");
            }
            if (jObj.has("message_show_activity")) {
                msg.messageShowActivity = jObj.getString("message_show_activity");
            }
            if (jObj.has("holidycard")) {
                msg.holidayCard = LegacyUtils.optBoolean(jObj, "holidycard", false);
            }
            if (jObj.has("bApplied")) {
                msg.applied = LegacyUtils.optBoolean(jObj, "bApplied", false);
            }
            if (jObj.has("bFromLastPush")) {
                msg.fromLastPush = LegacyUtils.optBoolean(jObj, "bFromLastPush", false);
            }
            if (jObj.has("bFeedbackServerSucceed")) {
                msg.feedbackSucceeded = LegacyUtils.optBoolean(jObj, "bFeedbackServerSucceed", false);
            }

            // Read without a has() check and falls back to true, so JSON without dlg yields true,
            // like the field default.
            msg.dlg = LegacyUtils.optBoolean(jObj,"dlg", true);
            return msg;
        } catch (JSONException e) {
            return null;
        }
    }
}
