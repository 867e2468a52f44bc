/*
 * Turns an order JSON object from the server into an OrderInfo model with its shipments, items and
 * reprints, and builds the localized status and date texts shown for each shipment. convertObject
 * is the single entry point and dispatches on a type string. Its "order" case calls it again for
 * each element of the "ship", "items" and "reprints" arrays. Integer order states and ship-state
 * strings are mapped to enums, and buildShipStatus picks the texts from the shipped and delivered
 * flags. getShipforAttempt later picks one shipment for an attempt and returns a copy whose status
 * text is adjusted for the product type.
 */
package com.alnoro.jallator.workflow.pages.account;

import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed order and also keeps the JSON it came from in rawJson, shipsJson and
 * reprintsJson.
 */
public class OrderInfo {


    //----------------------------------------------
    // MARK: - State type
    //----------------------------------------------
    public enum OrderState {
        auto_sending,
        printing,
        shipped,
        cancelled,
        error,
        on_hold
    }

    public enum ShipState {
        shipped_not_late,
        shipped_late,
        shipped_very_late,
        shipped_dormant,
        error
    }

    /**
     * Any code not listed maps to error, including 0 from a missing state field. Example: 13 gives
     * on_hold, and 7 gives error.
     */
    public static OrderState convertOrderStateType(int orderState) {
        switch (orderState) {
            case 16:
                return OrderState.auto_sending;
            case 8:
                return OrderState.printing;
            case 6:
                return OrderState.shipped;
            case 9:
                return OrderState.cancelled;
            case 13:
                return OrderState.on_hold;
            default:
                return OrderState.error;
        }
    }

    /**
     * Needs an exact, case-sensitive match on the server text; an empty or unmatched string gives
     * error.
     */
    public static ShipState convertShipStateType(String state) {
        switch (state) {
            case "Not Late":
                return ShipState.shipped_not_late;
            case "Late":
                return ShipState.shipped_late;
            case "Very Late":
                return ShipState.shipped_very_late;
            case "Dormant":
                return ShipState.shipped_dormant;
        }
        return ShipState.error;
    }

    /**
     * Neither flag set means the order is still printing (or reprinting when isReprinted), shown
     * with an arrive-by date. Shipped but not delivered shows ship-on with arrive-by, or
     * delivered-on when the state is Dormant. Delivered shows ship-on and delivered-on. Long texts
     * use shipped and delivered, and short ones use the _s strings. Example: isShipped true,
     * isDelivered false and state "Late" gives TXT_SHIP_ON with shipped and TXT_ARRIVE_BY with
     * delivered.
     */
    private static ShipStatusText buildShipStatus(String state, boolean isShipped, boolean isDelivered, boolean isReprinted, String shipped, String delivered, String shippedS, String deliveredS) {
        ShipStatusText status = new ShipStatusText();
        status.shipState = convertShipStateType(state);
        // In the printing branch the date is the expected delivery, and the shipped date is not
        // used.
        if (!(isShipped) && !(isDelivered)) {
            status.statusText = RegionHelper.getString((isReprinted) ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
            status.dateText = String.format(RegionHelper.getString(R.string.TXT_ARRIVE_BY), delivered);
            status.shortStatusText = RegionHelper.getString((isReprinted) ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
            status.shortDateText = String.format(RegionHelper.getString(R.string.TXT_ARRIVE_BY), deliveredS);
        } else if (isShipped && !(isDelivered)) {
            // Dormant shipments without a delivered flag still get the delivered-on wording
            // instead of arrive-by.
            if (status.shipState == ShipState.shipped_dormant) {
                status.statusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shipped);
                status.dateText = String.format(RegionHelper.getString(R.string.TXT_DELIVERED_ON), delivered);
                status.shortStatusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shippedS);
                status.shortDateText = String.format(RegionHelper.getString(R.string.TXT_DELIVERED_ON), deliveredS);
            } else {
                status.statusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shipped);
                status.dateText = String.format(RegionHelper.getString(R.string.TXT_ARRIVE_BY), delivered);
                status.shortStatusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shippedS);
                status.shortDateText = String.format(RegionHelper.getString(R.string.TXT_ARRIVE_BY), deliveredS);
            }
        } else if (isDelivered) {
            status.statusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shipped);
            status.dateText = String.format(RegionHelper.getString(R.string.TXT_DELIVERED_ON), delivered);
            status.shortStatusText = String.format(RegionHelper.getString(R.string.TXT_SHIP_ON), shippedS);
            status.shortDateText = String.format(RegionHelper.getString(R.string.TXT_DELIVERED_ON), deliveredS);
        }

        return status;
    }

    /**
     * Only the status texts are set, so the date texts stay null and shipState keeps its default
     * of shipped_not_late.
     */
    private static ShipStatusText cancelledStatus() {
        ShipStatusText status = new ShipStatusText();
        status.statusText = RegionHelper.getString(R.string.TXT_CANCELLED);
        status.shortStatusText = RegionHelper.getString(R.string.TXT_CANCELLED);
        return status;
    }

    /**
     * The short text is empty, so compact views show no status for on-hold orders, and the dates
     * stay null.
     */
    private static ShipStatusText onHoldStatus() {
        ShipStatusText status = new ShipStatusText();
        status.statusText = RegionHelper.getString(R.string.TXT_ON_HOLD);
        status.shortStatusText = "";
        return status;
    }

    /**
     * The long texts are for detailed views; the short ones are built from the _s date strings for
     * compact views.
     */
    public static class ShipStatusText {
        public String statusText;
        public String dateText;
        public String shortStatusText;
        public String shortDateText;
        public ShipState shipState;

        public ShipStatusText() {
            // This default stays on placeholder shipments from cancelledStatus, onHoldStatus and
            // empty ShipmentInfo objects, which never set a state.
            this.shipState = ShipState.shipped_not_late;
        }


    }

    //----------------------------------------------
    // MARK :  ItemInfo
    //----------------------------------------------
    public static class ItemInfo {
        /**
         * Filled by the "item" case of convertObject, where a missing number becomes 0 and a
         * missing string becomes empty.
         */
        public String id;
        public String title;
        public int productTypeId;
        public int productTypeId2;
        public int quantity;
        public int state;
        public int attempt;
    }

    //----------------------------------------------
    // MARK : ShipmentInfo
    //----------------------------------------------
    public static class ShipmentInfo {
        /**
         * Filled by the "ship" case; getShipforAttempt matches shipments on attempt.
         */
        public int attempt;
        public int productTypeId;
        public int productTypeId2;
        public String trackingNo;
        /**
         * Left empty rather than null when tracking_no_list is missing.
         */
        public ArrayList<String> trackingNoList = new ArrayList<>();

        public boolean isShipped;
        public boolean isDelivered;
        public String shipped;
        public String delivered;
        public String shippedS; //shipped_s
        public String deliveredS;
        /**
         * Held in milliseconds, because the server seconds are multiplied by 1000 on parsing, and
         * 0 when missing.
         */
        public long shippedTs;
        public long deliveredTs;
        /**
         * The "order" case replaces this with a status built using the order's isReprinted flag.
         */
        public ShipStatusText status = new ShipStatusText();
        public boolean canReprint;
        /**
         * Raw ship-state text such as "Late", which convertShipStateType maps to a ShipState.
         */
        public String state;
        public String reprintWarningTitle;
        public String reprintWarningMessage;
        public String shipmentAddress;
        public boolean contactEnabled;
        /**
         * Kept as the raw string here, unlike the boolean of the same name on OrderInfo.
         */
        public String printableReady;
        public long reprintCount;
        public long attemptCount;
    }

    //----------------------------------------------
    // MARK: -  Reprint
    //----------------------------------------------
    public static class Reprint {
        /**
         * Filled by the "reprint" case of convertObject.
         */
        public int attempt;
        public String dateShipped;
        public String optionId;
        public int quantity;
        public String title;
        public String abbr;
        public int productTypeId;
        public int productTypeId2;
        public String previewUrl;
    }

    public boolean canAddGiftMessage;
    public boolean showGiftMessageButton;
    public String giftRecipient;
    public String giftMessage;
    public String giftFrom;
    /**
     * Stays 0 when the server sends no limit.
     */
    public int giftMessageMaxLimit = 0;

    //----------------------------------------------
    // MARK: -  OrderInfo
    //----------------------------------------------
    public String orderId;
    /**
     * On-hold and cancelled orders hold exactly one status-only placeholder here; other orders get
     * one entry per object in the ship array.
     */
    public ArrayList<ShipmentInfo> ships = new ArrayList<>();

    public String dateOrdered;
    /**
     * Overwritten during parsing by convertOrderStateType applied to state.
     */
    public OrderState orderState = OrderState.auto_sending;
    public String shipStateType;
    public boolean ipsDone;
    public String addressId;
    public String albumId;
    public boolean canCancel;
    public boolean showCancelButton;
    public boolean canChangeAddress;
    public boolean showChangeAddressButton;
    public boolean showReorderButton;
    public int state;
    public ArrayList<ItemInfo> items = new ArrayList<>();
    public boolean isDesignatedVendor;
    public boolean isDesignatedProduct;
    public boolean isReprinted;
    public boolean printableReady;
    public boolean albumReady;
    public String previewUrl;
    public boolean photosRemoved;
    public String url;
    public ArrayList<Reprint> reprints = new ArrayList<>();
    public boolean contentBlock;
    public boolean showReprintMagicLevelButton;
    public boolean showReprintAdhesivesButton;
    public boolean canReprintAdhesives;
    public boolean canReprintMagicLevel;
    public String adhesivesOptionId;
    public int adhesivesQty;
    public String magicLevelOptionId;
    public long timestamp;
    public int pa;
    public int orderType;
    /**
     * The whole order JSON as received, kept by the "order" case.
     */
    public String rawJson;
    /**
     * Set only when the order is neither on hold nor cancelled and a ship array is present.
     */
    String shipsJson;
    String reprintsJson;

    //----------------------------------------------
    // Method for convert the native json to model
    //----------------------------------------------
    public static Object convertObject(JSONObject json, String objectType) {
        // An unknown type string also gives null, so callers must cast according to the type they
        // passed.
        if (json == null || objectType == null) {
            return null;
        }

        switch (objectType) {
            case "order": {
                OrderInfo ret = new OrderInfo();
                ret.orderId = json.optString("id");
                ret.dateOrdered = json.optString("date_ordered");
                ret.shipStateType = json.optString("shipStateType");
                ret.ipsDone = LegacyUtils.optBoolean(json, "is_ips_done", false);
                ret.addressId = json.optString("address_id");

                // isNull is true for a missing key and for JSON null, so in both cases albumId
                // ends up as an empty string.
                if (!json.isNull("album_id")) {
                    ret.albumId = json.optString("album_id", "");
                } else {
                    ret.albumId = "";
                }
                ret.canCancel = LegacyUtils.optBoolean(json, "can_cancel", false);
                ret.showCancelButton = LegacyUtils.optBoolean(json, "show_cancel_button", false);
                ret.canChangeAddress = LegacyUtils.optBoolean(json, "can_change_address", false);
                ret.showChangeAddressButton = LegacyUtils.optBoolean(json, "show_change_address_button", false);
                ret.showReorderButton = LegacyUtils.optBoolean(json, "show_reorder_button", false);
                ret.state = json.optInt("state");
                ret.isDesignatedVendor = LegacyUtils.optBoolean(json, "is_designated_vendor", false);
                ret.isDesignatedProduct = LegacyUtils.optBoolean(json, "is_designated_product", false);
                ret.isReprinted = LegacyUtils.optBoolean(json, "is_reprinted", false);
                ret.printableReady = (json.optBoolean("is_printable_ready"));
                ret.albumReady = (json.optBoolean("is_album_ready"));
                ret.addressId = json.optString("address_id");
                ret.previewUrl = json.optString("preview_url");
                ret.photosRemoved = LegacyUtils.optBoolean(json, "is_photos_removed", false);
                ret.showReprintMagicLevelButton = LegacyUtils.optBoolean(json, "show_reprint_magic_level_button", false);
                ret.showReprintAdhesivesButton = LegacyUtils.optBoolean(json, "show_reprint_adhesives_button", false);
                ret.canReprintMagicLevel = LegacyUtils.optBoolean(json, "can_reprint_magic_level", false);
                ret.canReprintAdhesives = LegacyUtils.optBoolean(json, "can_reprint_adhesives", false);
                ret.adhesivesOptionId = json.optString("adhesives_option_id");
                ret.adhesivesQty = json.optInt("adhesives_qty");
                ret.magicLevelOptionId = json.optString("magic_level_option_id");
                ret.contentBlock = LegacyUtils.optBoolean(json, "content_block", false);
                ret.pa = json.optInt("is_pa");
                ret.url = json.optString("url");
                ret.orderType = json.optInt("order_type");
                // Must run after state is read, because the shipment handling below branches on
                // the result.
                ret.orderState = convertOrderStateType(ret.state);
                ret.showGiftMessageButton = GsonModule.JsonHelper.optBoolean(json,"show_add_gift_message_button",false);
                ret.canAddGiftMessage=GsonModule.JsonHelper.optBoolean(json,"can_add_gift_message",false);
                ret.giftRecipient = json.optString("gift_recipient");
                ret.giftMessage = json.optString("gift_message");
                ret.giftFrom = json.optString("gift_from");

                ret.giftMessageMaxLimit=json.optInt("gift_message_max_limit");
                // On-hold and cancelled orders skip the ship array entirely and get a single
                // status-only shipment.
                if (ret.orderState == OrderState.on_hold) {
                    ShipmentInfo shipmentInfo = new ShipmentInfo();
                    shipmentInfo.status = onHoldStatus();
                    ret.ships.add(shipmentInfo);
                } else if (ret.orderState == OrderState.cancelled) {
                    ShipmentInfo shipmentInfo = new ShipmentInfo();
                    shipmentInfo.status = cancelledStatus();
                    ret.ships.add(shipmentInfo);
                } else {
                    if (!json.isNull("ship")) {
                        JSONArray ary = json.optJSONArray("ship");
                        JSONObject obj;
                        for (int i = 0; i < ary.length(); i++) {
                            obj = ary.optJSONObject(i);
                            if (obj != null) {
                                // The nested "ship" call already built a status with isReprinted
                                // false; the next line rebuilds it with the order's flag, so a
                                // reprinted order that is still printing shows TXT_REPRINTING.
                                ShipmentInfo shipmentInfo = (ShipmentInfo) convertObject(obj, "ship");
                                shipmentInfo.status = buildShipStatus(shipmentInfo.state, shipmentInfo.isShipped, shipmentInfo.isDelivered, ret.isReprinted, shipmentInfo.shipped, shipmentInfo.delivered, shipmentInfo.shippedS, shipmentInfo.deliveredS);
                                ret.ships.add(shipmentInfo);
                            }
                        }
                        // The serialized array is kept next to the parsed list, so the raw
                        // shipment data stays available.
                        ret.shipsJson = ary.toString();
                    }
                }

                // Items and reprints are parsed for every order state, on hold and cancelled
                // included.
                if (!json.isNull("items")) {
                    JSONArray ary = json.optJSONArray("items");
                    JSONObject obj;
                    for (int i = 0; i < ary.length(); i++) {
                        obj = ary.optJSONObject(i);
                        if (obj != null) {
                            ItemInfo item = (ItemInfo) convertObject(obj, "item");
                            ret.items.add(item);
                        }
                    }
                }

                if (!json.isNull("reprints")) {
                    JSONArray ary = json.optJSONArray("reprints");
                    JSONObject obj;
                    for (int i = 0; i < ary.length(); i++) {
                        obj = ary.optJSONObject(i);
                        if (obj != null) {
                            Reprint reprint = (Reprint) convertObject(obj, "reprint");
                            ret.reprints.add(reprint);
                        }
                    }
                    ret.reprintsJson = ary.toString();
                }
                ret.rawJson = json.toString();
                return ret;
            }
            case "reprint": {
                Reprint ret = new Reprint();
                ret.attempt = json.optInt("attempt");
                ret.dateShipped = json.optString("date_shipped");
                ret.optionId = json.optString("option_id");
                ret.quantity = json.optInt("quantity");

                ret.abbr = json.optString("abbr");
                ret.title = json.optString("title");
                ret.productTypeId = json.optInt("product_type_id");
                ret.productTypeId2 = json.optInt("product_type_id_2");
                ret.previewUrl = json.optString("preview_url");

                return ret;
            }
            case "item": {
                ItemInfo ret = new ItemInfo();
                ret.attempt = json.optInt("attempt");
                ret.id = json.optString("id");
                ret.title = json.optString("title");
                ret.productTypeId = json.optInt("product_type_id");
                ret.productTypeId2 = json.optInt("product_type_id_2");
                ret.quantity = json.optInt("quantity");
                ret.state = json.optInt("state");

                return ret;
            }
            case "ship": {
                ShipmentInfo ret = new ShipmentInfo();
                ret.attempt = json.optInt("attempt");
                ret.productTypeId = json.optInt("product_type_id");
                ret.productTypeId2 = json.optInt("product_type_id_2");
                ret.trackingNo = json.optString("tracking_no");
                JSONArray trackingNos = json.optJSONArray("tracking_no_list");
                if (trackingNos != null) {
                    for (int i = 0; i < trackingNos.length(); i++) {
                        ret.trackingNoList.add(trackingNos.optString(i));
                    }
                }
                ret.isShipped = LegacyUtils.optBoolean(json, "is_shipped", false);
                ret.isDelivered = LegacyUtils.optBoolean(json, "is_delivered", false);
                ret.shipped = json.optString("shipped");
                ret.delivered = json.optString("delivered");
                ret.shippedS = json.optString("shipped_s");
                ret.deliveredS = json.optString("delivered_s");
                // Example: 60 seconds from the server is stored as 60000 milliseconds.
                ret.shippedTs = json.optLong("shipped_ts") * 1000;
                ret.deliveredTs = json.optLong("delivered_ts") * 1000;
                ret.state = json.optString("state");
                ret.canReprint = LegacyUtils.optBoolean(json, "can_reprint", false);
                ret.reprintWarningTitle = json.optString("reprint_warning_title");
                ret.reprintWarningMessage = json.optString("reprint_warning_message");
                ret.shipmentAddress = json.optString("shipment_address");
                ret.contactEnabled = LegacyUtils.optBoolean(json, "contact_enabled", false);
                ret.printableReady = json.optString("is_printable_ready");
                ret.reprintCount = json.optLong("reprint_count");
                ret.attemptCount = json.optLong("attempt_count");
                // Built with isReprinted false; when this runs inside the "order" case, that
                // caller overwrites the status.
                ret.status = buildShipStatus(ret.state, ret.isShipped, ret.isDelivered, false, ret.shipped, ret.delivered, ret.shippedS, ret.deliveredS);

                return ret;
            }
        }

        // Reached for any type string other than the four handled cases.
        return null;
    }

    /**
     * orderState is the raw integer, where 9 is the code that convertOrderStateType maps to
     * cancelled.
     */
    public static ShipmentInfo getShipforAttempt(int productType, int attempt, int orderState, ArrayList<ShipmentInfo> ships) {
        // A cancelled order gets a fresh cancelled placeholder, whatever the ship list holds.
        if (orderState == 9) {
            ShipmentInfo ret = new ShipmentInfo();
            ret.status = cancelledStatus();
            return ret;
        }

        // With no shipments an empty ShipmentInfo is returned, with null texts and the default
        // shipped_not_late state.
        if (ships == null || ships.size() == 0) {
            return new ShipmentInfo();
        } else {
            ShipmentInfo ret = null;

            // The first match wins, and if no shipment has this attempt the first one is used.
            // Example: with attempts 1 and 2 listed, a request for attempt 3 gives the attempt-1
            // shipment.
            for (ShipmentInfo s : ships) {
                if (s.attempt == attempt) {
                    ret = s;
                    break;
                }
            }

            if (ret == null) {
                ret = ships.get(0);
            }

            ShipStatusText status = new ShipStatusText();

            // Printing is detected by comparing localized text, which only matches statuses built
            // with TXT_PRINTING; a reprinting status passes through unchanged.
            if (RegionHelper.getString(R.string.TXT_PRINTING).equals(ret.status.statusText)) {
                // The listed product types keep TXT_PRINTING, type 2 shows TXT_PRODUCING and every
                // other type shows TXT_MANUFACTURING. In this branch the short text gets the same
                // value as the long one.
                if (productType == -10 || productType == 5 || productType == 35
                        || productType == 41 || productType == 1) {
                    status.statusText = ret.status.statusText;
                    status.shortStatusText = ret.status.statusText;
                } else if (productType == 2) {
                    status.statusText = RegionHelper.getString(R.string.TXT_PRODUCING);
                    status.shortStatusText = RegionHelper.getString(R.string.TXT_PRODUCING);
                } else {
                    status.statusText = RegionHelper.getString(R.string.TXT_MANUFACTURING);
                    status.shortStatusText = RegionHelper.getString(R.string.TXT_MANUFACTURING);
                }

            } else {
                // Every status other than printing keeps both of its texts as they are.
                status.statusText = ret.status.statusText;
                status.shortStatusText = ret.status.shortStatusText;
            }


            // Dates and ship state always come from the chosen shipment, whatever the product
            // type.
            status.dateText = ret.status.dateText;
            status.shortDateText = ret.status.shortDateText;
            status.shipState = ret.status.shipState;

            // Return a copy so the shipment in the list keeps its own status
            ShipmentInfo copy = new ShipmentInfo();
            copy.deliveredTs = ret.deliveredTs;
            copy.attempt = ret.attempt;
            copy.canReprint = ret.canReprint;
            copy.delivered = ret.delivered;
            copy.deliveredS = ret.deliveredS;
            copy.isDelivered = ret.isDelivered;
            copy.isShipped = ret.isShipped;
            copy.productTypeId = ret.productTypeId;
            copy.shipped = ret.shipped;
            copy.shippedS = ret.shippedS;
            copy.shippedTs = ret.shippedTs;
            copy.state = ret.state;
            copy.status = status;
            copy.trackingNo = ret.trackingNo;
            // This is the same list object as in the chosen shipment, so a change to either one
            // shows in both.
            copy.trackingNoList = ret.trackingNoList;
            copy.reprintWarningMessage = ret.reprintWarningMessage;
            copy.reprintWarningTitle = ret.reprintWarningTitle;
            copy.shipmentAddress = ret.shipmentAddress;
            copy.contactEnabled = ret.contactEnabled;
            copy.printableReady = ret.printableReady;
            copy.reprintCount = ret.reprintCount;
            copy.attemptCount = ret.attemptCount;
            return copy;
        }

    }

    /**
     * Reports only the server's show flag; canAddGiftMessage is kept separately and is not checked
     * here.
     */
    public boolean shouldShowGiftMessageButton() {
        return showGiftMessageButton;
    }
}
