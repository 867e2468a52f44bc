/*
 * Turns order and price JSON from the server into a serializable CartOrderInfo holding totals,
 * promo texts, shipping details, line items and upselling offers. The static converters fill an
 * instance the caller passes in. Each one reads order fields from a nested "orderInfo" object when
 * the response has one, and otherwise from the top-level object. Each rebuilds the items list,
 * typing every item with the current tile type from the Price singleton, and then refills
 * upsellings through parseUpsellings. The self-service and general converters also push subtotal
 * and total into the Cart singleton. getUpsellingsByGroup and findUpselling read the upsellings
 * list after parsing.
 */
package com.alnoro.jallator.workflow.pages.shoppingcart;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.wrenda.commonlibrary.tools.GsonModule.JsonHelper;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.ui.BrainTreeDeviceData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder whose public fields are overwritten in place by the converters. The general and
 * self-service converters only overwrite a numeric field when its key is present and non-null, so
 * a reused instance keeps earlier values for keys a later response leaves out.
 */
public class CartOrderInfo implements Serializable {
    /**
     * Fixed version id, so an instance serialized by one build can still be read back while the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = 8789459233169093191L;
    public String promoCode;
    public String promoOverlayDescription;
    public String promoDeeplinkDescription;
    public String promoUserDescription;
    public int productTypes = 0;// bit flags: 2 for easel items, 1 for others
    /**
     * Cleared and refilled on every conversion, in the same order as the response's items array.
     */
    public List<CartOrderItem> items = new ArrayList<CartOrderItem>();
    /**
     * Offers parsed from the "upsellings" object, kept sorted by CartItem2.order after each parse.
     */
    public ArrayList<CartItem2> upsellings = new ArrayList<CartItem2>();
    public float voucher = 0;
    public float subtotalWithoutCode = 0;
    public float subtotal = 0;
    public float shippingWithoutCode = 0;
    public float shipping = 0;
    public float taxWithoutCode = 0;
    public float tax = 0;
    /**
     * Derived rather than read: subtotalWithoutCode plus shippingWithoutCode plus tax, recomputed
     * by every converter once those fields are set.
     */
    public float totalWithoutCode = 0;
    public float total = 0;
    /**
     * Pushed to Cart as the price total instead of total when SelfServiceOrderHelper reports an
     * existing cart order id.
     */
    public float newTotal = 0;
    public float pssCustomerPaid = 0;
    public float adjustment = 0;
    public float adjustmentTwo = 0;
    public String shippingText;
    /**
     * Read from the "freeExceeded" key, 0 when absent.
     */
    public int freeExceededCount = 0;
    /**
     * Created with the instance. Converters update name and days in place and never replace it.
     */
    public ShippingInfo shippingInfo = new ShippingInfo();
    public String orderCompleteTitle;
    public String orderCompleteMessage;
    public boolean enabled = false;
    public float refundAmount = 0;
    public String orderId;

    /**
     * Builds one CartOrderItem from an item's JSON and appends it to itemsArray. The discount price
     * and amount fall back to price and amount when the discount keys are missing. price, amount
     * and voucher are required: getDouble throws JSONException and the caller stops parsing.
     */
    private static void addItem(String productType, String productCaption2,
                                List<CartOrderItem> itemsArray, JSONObject itemJo) throws JSONException {
        // optDouble yields NaN for a key that is present but not numeric. NaN compares greater
        // than 0 in Float.compare, so such an item takes the paid branch below.
        float discountPrice = 0;
        if (itemJo.has("discount_price")) {
            discountPrice = (float) itemJo.optDouble("discount_price");
        } else {
            discountPrice = (float) itemJo.optDouble("price");
        }
        float discountAmount = 0;
        if (itemJo.has("discount_amount")) {
            discountAmount = (float) itemJo.optDouble("discount_amount");
        } else {
            discountAmount = (float) itemJo.optDouble("amount");
        }
        // A discount price of zero or less marks the line as free. For example, price 9.99 with
        // discount_price 0 gives a free item that still carries 9.99 as its price.
        if (Float.compare(discountPrice, 0) <= 0) {
            CartOrderItem oitem = new CartOrderItem();
            oitem.qty = itemJo.optInt("qty");
            oitem.isFree = true;
            // Free lines drop every "Free" substring from the type, so a type such as "Free20x30"
            // is stored as "20x30".
            oitem.productType = productType.replace("Free", "");
            oitem.price = (float) itemJo.getDouble("price");
            oitem.discountPrice = discountPrice;
            oitem.amount = (float) itemJo.getDouble("amount");
            oitem.discountAmount = discountAmount;
            oitem.voucher = (float) itemJo.getDouble("voucher");
            // Defaults to 0 when the key is missing, unlike price, amount and voucher, which are
            // required.
            oitem.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
            oitem.upsold = itemJo.optBoolean("upsold");
            oitem.caption = itemJo.optString("caption");
            oitem.isCancelled = LegacyUtils.optBoolean(itemJo, "is_cancelled", false);
            oitem.hideRealPrice = LegacyUtils.optBoolean(itemJo, "hide_real_price", false);
            itemsArray.add(oitem);
        } else {
            CartOrderItem oitem = new CartOrderItem();
            oitem.qty = itemJo.optInt("qty");
            oitem.productType = productType;
            oitem.price = (float) itemJo.getDouble("price");
            oitem.discountPrice = discountPrice;
            oitem.amount = (float) itemJo.getDouble("amount");
            oitem.discountAmount = discountAmount;
            oitem.voucher = (float) itemJo.getDouble("voucher");
            oitem.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
            oitem.upsold = itemJo.optBoolean("upsold");
            oitem.caption = itemJo.optString("caption");
            oitem.isCancelled = LegacyUtils.optBoolean(itemJo, "is_cancelled", false);
            oitem.hideRealPrice = LegacyUtils.optBoolean(itemJo, "hide_real_price", false);
            itemsArray.add(oitem);
        }

    }

    /**
     * Parses a payment response into result and returns true, or returns false after logging if
     * anything throws. subtotal, shipping, total, subtotal_without_code and shipping_without_code
     * are read with getDouble and are therefore required; a missing one ends parsing with fields
     * set so far kept. Upsellings are read from the top-level response rather than from orderInfo.
     * The Cart singleton is left untouched.
     */
    public static boolean convertPayResponseToOrderInfo(
            JSONObject responseObject, CartOrderInfo result) {
        try {
            result.orderCompleteTitle = responseObject
                    .optString("order_complete_title");
            result.orderCompleteMessage = responseObject
                    .optString("order_complete_message");
            // Starts as the response itself and switches to its "orderInfo" child when present, so
            // both flat and nested layouts are read.
            JSONObject orderObj = responseObject;
            if (responseObject.has("orderInfo")) {
                orderObj = responseObject.getJSONObject("orderInfo");
            }
            // optString returns "" for a missing name, and that empty value is left without the
            // trailing colon.
            result.shippingInfo.name = orderObj.optString("shipping_name");
            if (!TextUtils.isEmpty(result.shippingInfo.name)) {
                result.shippingInfo.name = result.shippingInfo.name + ":";
            }

            // When shipping_time is absent, minDays and maxDays keep their previous values.
            JSONObject shippingTime = orderObj.optJSONObject("shipping_time");
            if (shippingTime != null) {
                result.shippingInfo.minDays = shippingTime.optInt("min");
                result.shippingInfo.maxDays = shippingTime.optInt("max");
            }
            result.orderId = orderObj.optString("orderID");
            // The optional fields in this group (tax, voucher, new_total, pss_customer_paid) use
            // optDouble, which gives NaN when the key is missing.
            result.subtotal = (float) orderObj.getDouble("subtotal");
            result.tax = (float) orderObj.optDouble("tax");
            result.shipping = (float) orderObj.getDouble("shipping");
            result.voucher = (float) orderObj.optDouble("voucher");
            result.total = (float) orderObj.getDouble("total");
            result.newTotal = (float) orderObj.optDouble("new_total");
            result.pssCustomerPaid = (float) orderObj
                    .optDouble("pss_customer_paid");

            result.subtotalWithoutCode = (float) orderObj
                    .getDouble("subtotal_without_code");
            result.taxWithoutCode = (float) orderObj
                    .optDouble("tax_without_code");
            result.shippingWithoutCode = (float) orderObj
                    .getDouble("shipping_without_code");
            // tax is added here, not taxWithoutCode. For example, 40 + 5 + 3.2 gives 48.2.
            result.totalWithoutCode = result.subtotalWithoutCode
                    + result.shippingWithoutCode + result.tax;

            result.shippingText = orderObj.optString("shipping_text");
            // productTypes and items are reset before the loop, so repeated calls do not
            // accumulate bits or lines.
            JSONArray array = orderObj.optJSONArray("items");
            result.productTypes = 0;
            result.items.clear();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    // The type comes from the Price singleton, not from the item JSON, so every
                    // line in one response gets the same type.
                    String productType = Price.getInstance()
                            .getCurrentTileType();
                    JSONObject itemJo = array.optJSONObject(i);

                    // Only this converter maps the tile type through
                    // SizeCatalog.convertFromResponseSizeKey before the easel check. The other
                    // converters test the raw tile type.
                    String convertedType = SizeCatalog
                            .convertFromResponseSizeKey(productType);
                    if (SizeCatalog.isEaselType(convertedType)) {
                        result.productTypes |= 2;
                    } else {
                        result.productTypes |= 1;
                    }
                    // The raw tile type is passed as productCaption2, while the converted type is
                    // stored on the item.
                    addItem(convertedType, productType, result.items, itemJo);
                }
            }

            // upsellings
            result.parseUpsellings(responseObject);

        } catch (Exception e) {
            // Any failure, including a required field missing from an item inside addItem, ends
            // here and makes the method return false.
            e.printStackTrace();
            AppLogger.sendExceptionToGA(e);
            return false;
        }

        return true;
    }

    /**
     * Parses a self-service order response into result, then pushes subtotal and total to the Cart
     * singleton. Any exception is logged and otherwise swallowed: result keeps whatever was set before
     * it, and the Cart update is skipped.
     */
    public static void selfServiceConvertResponseToOrderInfo(
            JSONObject jsonObj, CartOrderInfo result) {
        // Unlike the general converter, this one touches neither the banner preference nor the
        // device-data flag, and it does not read refund_amount or shipping_text.
        try {
            result.orderCompleteTitle = jsonObj.optString("order_complete_title");
            result.orderCompleteMessage = jsonObj.optString("order_complete_message");
            // Starts as the response itself and switches to its "orderInfo" child when present.
            JSONObject orderObj = jsonObj;
            if (jsonObj.has("orderInfo")) {
                orderObj = jsonObj.getJSONObject("orderInfo");
            }

            result.orderId = orderObj.optString("orderID");
            // Stays "" when promoType is missing or JSON null, so none of the isOverlay,
            // isDeeplink or isUser flags is set.
            String promoType = "";
            if (!orderObj.isNull("promoType")) {
                promoType = orderObj.getString("promoType");
            }
            
            result.shippingInfo.name = orderObj.optString("shipping_name");
            if (!TextUtils.isEmpty(result.shippingInfo.name)) {
                result.shippingInfo.name = result.shippingInfo.name + ":";
            }
            
            JSONObject shippingTime = orderObj.optJSONObject("shipping_time");
            if (shippingTime != null) {
                result.shippingInfo.minDays = shippingTime.optInt("min");
                result.shippingInfo.maxDays = shippingTime.optInt("max");
            }
            

            // Matching ignores case, so "Overlay" and "OVERLAY" both count as overlay.
            boolean isOverlay = promoType.equalsIgnoreCase("overlay");
            boolean isDeeplink = promoType.equalsIgnoreCase("deeplink");
            boolean isUser = promoType.equalsIgnoreCase("user");
            result.freeExceededCount = orderObj.optInt("freeExceeded");

            // Only the description field matching promoType receives the trimmed
            // promo_description. The other two are reset to "". With promoType "user",
            // promoUserDescription is set and the overlay and deeplink descriptions become "".
            if (!orderObj.isNull("promo_description") && isOverlay) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoOverlayDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoOverlayDescription = overlayDesc.trim();
                }
            } else {
                result.promoOverlayDescription = "";
            }

            // The deeplink description is also blanked whenever AppEdition.isET() is true.
            if (!orderObj.isNull("promo_description") && isDeeplink && !AppEdition.isET()) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoDeeplinkDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoDeeplinkDescription = overlayDesc.trim();
                }
            } else {
                result.promoDeeplinkDescription = "";
            }
            
            if (!orderObj.isNull("promo_description") && isUser) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoUserDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoUserDescription = overlayDesc.trim();
                }
            } else {
                result.promoUserDescription = "";
            }
            
            // promoCode is only replaced for non-overlay, non-deeplink promos that send a non-null
            // code. In every other case it keeps its earlier value rather than being cleared.
            if (!isOverlay && !isDeeplink) {
                if (!orderObj.isNull("promoCode")) {
                    String promocode = orderObj.getString("promoCode");
                    result.promoCode = promocode;
                    if (promocode != null) {
                        result.promoCode = promocode.trim();
                    }
                }
            }

            // isNull is true both for a missing key and for JSON null, so each amount below keeps
            // its previous value unless the response carries it.
            if (!orderObj.isNull("voucher"))
                result.voucher = (float) orderObj.getDouble("voucher");
            if (!orderObj.isNull("subtotal"))
                result.subtotal = (float) orderObj.getDouble("subtotal");
            if (!orderObj.isNull("subtotal_without_code"))
            	result.subtotalWithoutCode = (float) orderObj.getDouble("subtotal_without_code");
            
            if (!orderObj.isNull("tax"))
            	result.tax = (float) orderObj.getDouble("tax");
            if (!orderObj.isNull("tax_without_code"))
            	result.taxWithoutCode = (float) orderObj.getDouble("tax_without_code");
            
            if (!orderObj.isNull("shipping"))
                result.shipping = (float) orderObj.getDouble("shipping");
            if (!orderObj.isNull("shipping_without_code"))
                result.shippingWithoutCode = (float) orderObj.getDouble("shipping_without_code");
            
            if (!orderObj.isNull("total"))
                result.total = (float) orderObj.getDouble("total");
            if (!orderObj.isNull("new_total"))
                result.newTotal = (float) orderObj.getDouble("new_total");
            if (!orderObj.isNull("pss_customer_paid")) {
                result.pssCustomerPaid = (float) orderObj.getDouble("pss_customer_paid");
            }

            // Computed after the optional reads, so it may mix fresh values with ones kept from an
            // earlier response.
            result.totalWithoutCode = result.subtotalWithoutCode + result.shippingWithoutCode
                    + result.tax;

            // Cleared even when the response has no "items" key, leaving an empty list and
            // productTypes 0.
            result.productTypes = 0;
            result.items.clear();
            if (orderObj.has("items")) {
                // Item parsing has its own catch, so a bad item stops only the item loop. Lines
                // added before it stay, and upsellings and the Cart update still run.
                try {
                    JSONArray itemsJsonArray = orderObj.optJSONArray("items");
                    if (itemsJsonArray.length() > 0) {
                        float discountPrice = 0;
                        float discountAmount = 0;
                        for (int i = 0; i < itemsJsonArray.length(); i++) {
                            // The type comes from the Price singleton, not from the item JSON, so
                            // every line in one response gets the same type.
                            String productType = Price.getInstance()
                                    .getCurrentTileType();
                            JSONObject itemJo = itemsJsonArray.optJSONObject(i);
                            if (itemJo.has("discount_price")) {
                                discountPrice = (float) itemJo.optDouble("discount_price");
                            } else {
                                discountPrice = (float) itemJo.optDouble("price");
                            }

                            if (itemJo.has("discount_amount")) {
                                discountAmount = (float) itemJo.optDouble("discount_amount");
                            } else {
                                discountAmount = (float) itemJo.optDouble("amount");
                            }

                            // Easel lines are never marked free, whatever their discount price.
                            // They set bit 2 of productTypes, and all other lines set bit 1.
                            if (SizeCatalog.isEaselType(productType)) {
                                result.productTypes |= 2;
                                CartOrderItem item = new CartOrderItem();
                                item.qty = itemJo.optInt("qty");
                                item.price = (float) itemJo.getDouble("price");
                                item.discountPrice = discountPrice;
                                item.amount = (float) itemJo.getDouble("amount");
                                item.discountAmount = discountAmount;
                                item.voucher = (float) itemJo.getDouble("voucher");
                                item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                item.upsold = itemJo.optBoolean("upsold");
                                item.caption = itemJo.optString("caption");
                                item.productType = productType;
                                result.items.add(item);
                            } else {
                                result.productTypes |= 1;
                                // Non-easel lines with a discount price of zero or less become
                                // free lines, and "Free" is stripped from their type.
                                if (Float.compare(discountPrice, 0) <= 0) {
                                    CartOrderItem item = new CartOrderItem();
                                    item.qty = itemJo.optInt("qty");
                                    item.isFree = true;
                                    item.productType = productType.replace("Free", "");
                                    item.caption = itemJo.optString("caption");
                                    item.price = (float) itemJo.getDouble("price");
                                    item.discountPrice = discountPrice;
                                    item.amount = (float) itemJo.getDouble("amount");
                                    item.discountAmount = discountAmount;
                                    item.voucher = (float) itemJo.getDouble("voucher");
                                    item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                    item.upsold = itemJo.optBoolean("upsold");
                                    result.items.add(item);

                                } else {
                                    CartOrderItem item = new CartOrderItem();
                                    item.qty = itemJo.optInt("qty");
                                    item.price = (float) itemJo.getDouble("price");
                                    item.discountPrice = discountPrice;
                                    item.amount = (float) itemJo.getDouble("amount");
                                    item.discountAmount = discountAmount;
                                    item.voucher = (float) itemJo.getDouble("voucher");
                                    item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                    item.upsold = itemJo.optBoolean("upsold");
                                    item.productType = productType;
                                    item.caption = itemJo.optString("caption");
                                    result.items.add(item);
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Reported but not rethrown, so the converter continues with upsellings and
                    // the Cart update.
                    AppLogger.sendExceptionToGA(e);
                }
            }

            // upsellings
            result.parseUpsellings(orderObj);

            // set cart price from the raw subtotal
            Cart.getInstance().setLastPrice(result.subtotal);
            // set cart total price
            Cart.getInstance().setPriceTotal(SelfServiceOrderHelper.getInstance().hasCartOrderId() ? result.newTotal : result.total);
        } catch (Exception e) {
            // Reached when a non-item field fails, for example promo_description is present but
            // getString cannot read it.
            e.printStackTrace();
            AppLogger.sendExceptionToGA(e);
        }

    }

    /**
     * Convenience overload that always updates the Cart singleton afterwards.
     */
    public static void convertResponseToOrderInfo(JSONObject jsonObj,
                                                  CartOrderInfo result) {
        convertResponseToOrderInfo(jsonObj, result, false);
    }
    
    /**
     * General price-response parser. Beyond what the self-service converter does, it stores or
     * clears the shopping-cart banner JSON in AppPreferences, passes the device-data flag to
     * BrainTreeDeviceData, and reads refund_amount and shipping_text. Missing numeric item fields
     * default to 0 instead of throwing. Pass skipUpdateCart true to fill result without changing
     * Cart's prices.
     */
    public static void convertResponseToOrderInfo(JSONObject jsonObj,
            CartOrderInfo result, boolean skipUpdateCart) {
        try {
            
            // The banner preference is rewritten on every call. A response without banners removes
            // "banners_live_text" instead of leaving a stale value.
            JSONObject bannersOnShoppingCartObj = jsonObj.optJSONObject("banners_on_shopping_cart");
            if (bannersOnShoppingCartObj != null) {
                AppPreferences.instance().putString("banners_live_text", bannersOnShoppingCartObj.toString());
            } else {
                AppPreferences.instance().remove("banners_live_text");
            }
            
            result.orderCompleteTitle = jsonObj.optString("order_complete_title");
            result.orderCompleteMessage = jsonObj
                    .optString("order_complete_message");
            JSONObject orderObj = jsonObj;
            if (jsonObj.has("orderInfo")) {
                orderObj = jsonObj.getJSONObject("orderInfo");
            }

            result.orderId = orderObj.optString("orderID");

            // BrainTreeDeviceData is changed only when the response carries a non-null value, so
            // earlier settings survive responses that omit it.
            if (!orderObj.isNull("is_collect_devicedata")) {
                BrainTreeDeviceData.setEnableCollectDeviceData(LegacyUtils.optBoolean(orderObj, "is_collect_devicedata", false));
            }
            
            
            // Stays "" when promoType is missing or JSON null, so none of the three promo flags is
            // set.
            String promoType = "";
            if (!orderObj.isNull("promoType")) {
                promoType = orderObj.getString("promoType");
            }

            boolean isOverlay = promoType.equalsIgnoreCase("overlay");
            boolean isDeeplink = promoType.equalsIgnoreCase("deeplink");
            boolean isUser = promoType.equalsIgnoreCase("user");
            result.freeExceededCount = orderObj.optInt("freeExceeded");
            result.shippingInfo.name = orderObj.optString("shipping_name");
            if (!TextUtils.isEmpty(result.shippingInfo.name)) {
                result.shippingInfo.name = result.shippingInfo.name + ":";
            }
            
            JSONObject shippingTime = orderObj.optJSONObject("shipping_time");
            if (shippingTime != null) {
                result.shippingInfo.minDays = shippingTime.optInt("min");
                result.shippingInfo.maxDays = shippingTime.optInt("max");
            }
            

            if (!orderObj.isNull("promo_description") && isOverlay) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoOverlayDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoOverlayDescription = overlayDesc.trim();
                }
            } else {
                result.promoOverlayDescription = "";
            }

            if (!orderObj.isNull("promo_description") && isDeeplink && !AppEdition.isET()) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoDeeplinkDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoDeeplinkDescription = overlayDesc.trim();
                }
            } else {
                result.promoDeeplinkDescription = "";
            }
            
            if (!orderObj.isNull("promo_description") && isUser) {
                String overlayDesc = orderObj.getString("promo_description");
                result.promoUserDescription = overlayDesc;
                if (overlayDesc != null) {
                    result.promoUserDescription = overlayDesc.trim();
                }
            } else {
                result.promoUserDescription = "";
            }
            
            // promoCode keeps its earlier value for overlay and deeplink promos or when the
            // response has no code.
            if (!isOverlay && !isDeeplink) {
                if (!orderObj.isNull("promoCode")) {
                    String promocode = orderObj.getString("promoCode");
                    result.promoCode = promocode;
                    if (promocode != null) {
                        result.promoCode = promocode.trim();
                    }
                }
            }

            // isNull also covers missing keys, so each amount below is kept from before unless
            // present in this response.
            if (!orderObj.isNull("voucher"))
                result.voucher = (float) orderObj.getDouble("voucher");

            if (!orderObj.isNull("subtotal"))
                result.subtotal = (float) orderObj.getDouble("subtotal");
            if (!orderObj.isNull("subtotal_without_code"))
            	result.subtotalWithoutCode = (float) orderObj.getDouble("subtotal_without_code");
            
            if (!orderObj.isNull("tax"))
            	result.tax = (float) orderObj.getDouble("tax");
            if (!orderObj.isNull("tax_without_code"))
            	result.taxWithoutCode = (float) orderObj.getDouble("tax_without_code");
            
            if (!orderObj.isNull("shipping"))
                result.shipping = (float) orderObj.getDouble("shipping");
            if (!orderObj.isNull("shipping_without_code"))
                result.shippingWithoutCode = (float) orderObj.getDouble("shipping_without_code");
            
            if (!orderObj.isNull("total"))
                result.total = (float) orderObj.getDouble("total");
            if (!orderObj.isNull("new_total"))
                result.newTotal = (float) orderObj.getDouble("new_total");
            if (!orderObj.isNull("pss_customer_paid"))
                result.pssCustomerPaid = (float) orderObj.getDouble("pss_customer_paid");

            // Only this converter sets refundAmount and shippingText. Both keep their previous
            // values when absent.
            if (!orderObj.isNull("refund_amount")) {
                result.refundAmount = (float) orderObj.getDouble("refund_amount");
            }

            if (!orderObj.isNull("shipping_text")) {
                result.shippingText = orderObj.getString("shipping_text");
            }

            // tax is added, not taxWithoutCode. For example, subtotalWithoutCode 30,
            // shippingWithoutCode 6 and tax 2.4 give 38.4.
            result.totalWithoutCode = result.subtotalWithoutCode + result.shippingWithoutCode
                    + result.tax;

            result.productTypes = 0;
            result.items.clear();
            // Item failures are caught by the inner catch, which keeps lines already added and
            // lets upsellings and the Cart update still run.
            if (orderObj.has("items")) {
                JSONArray itemsJsonArray = orderObj.optJSONArray("items");
                try {
                    if (itemsJsonArray.length() > 0) {
                        float discountPrice = 0;
                        float discountAmount = 0;
                        for (int i = 0; i < itemsJsonArray.length(); i++) {
                            String productType = Price.getInstance()
                                    .getCurrentTileType();
                            JSONObject itemJo = itemsJsonArray.optJSONObject(i);
                            // A missing discount_price falls back to price, and a missing price
                            // gives 0.
                            if (itemJo.has("discount_price")) {
                                discountPrice = (float) itemJo.optDouble("discount_price");
                            } else {
                                discountPrice = (float) itemJo.optDouble("price", 0.0);
                            }
                            
                            // optDouble gives NaN when discount_price exists but is not numeric.
                            // For example, "n/a" becomes NaN, which is replaced by price 12.5, so
                            // the free check below sees a real number.
                            if (Float.isNaN(discountPrice)) {
                                discountPrice = (float) itemJo.optDouble("price", 0.0);
                            }

                            if (itemJo.has("discount_amount")) {
                                discountAmount = (float) itemJo.optDouble("discount_amount");
                            } else {
                                discountAmount = (float) itemJo.optDouble("amount", 0.0);
                            }
                            
                            if (Float.isNaN(discountAmount)) {
                                discountAmount = (float) itemJo.optDouble("amount", 0.0);
                            }

                            // Easel lines set bit 2 and are never marked free. Their voucher uses
                            // optDouble, so a missing voucher becomes NaN rather than throwing.
                            if (SizeCatalog.isEaselType(productType)) {
                                result.productTypes |= 2;
                                CartOrderItem item = new CartOrderItem();
                                item.qty = itemJo.optInt("qty");
                                // Defaults of 0.0 let items without price or amount parse instead
                                // of aborting the loop.
                                item.price = (float) itemJo.optDouble("price", 0.0);
                                item.discountPrice = discountPrice;
                                item.amount = (float) itemJo.optDouble("amount", 0.0);
                                item.discountAmount = discountAmount;
                                item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                item.voucher = (float) itemJo.optDouble("voucher");
                                item.upsold = itemJo.optBoolean("upsold");
                                item.caption = itemJo.optString("caption");
                                item.isCancelled = LegacyUtils.optBoolean(itemJo, "is_cancelled", false);
                                item.hideRealPrice = LegacyUtils.optBoolean(itemJo, "hide_real_price", false);
                                item.productType = productType;
                                result.items.add(item);
                            } else {
                                result.productTypes |= 1;
                                // Non-easel lines with a discount price of zero or less become
                                // free lines, and "Free" is stripped from their type.
                                if (Float.compare(discountPrice, 0) <= 0) {
                                    CartOrderItem item = new CartOrderItem();
                                    item.qty = itemJo.optInt("qty");
                                    item.isFree = true;
                                    item.productType = productType.replace("Free", "");
                                    item.caption = itemJo.optString("caption");
                                    item.price = (float) itemJo.optDouble("price", 0.0);
                                    item.discountPrice = discountPrice;
                                    item.amount = (float) itemJo.optDouble("amount", 0.0);
                                    item.discountAmount = discountAmount;
                                    // voucher is read with getDouble on non-easel lines, so an
                                    // item without it throws and the inner catch stops the loop at
                                    // that item.
                                    item.voucher = (float) itemJo.getDouble("voucher");
                                    item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                    item.upsold = itemJo.optBoolean("upsold");
                                    item.isCancelled = LegacyUtils.optBoolean(itemJo, "is_cancelled", false);
                                    item.hideRealPrice = LegacyUtils.optBoolean(itemJo, "hide_real_price", false);
                                    result.items.add(item);

                                } else {
                                    CartOrderItem item = new CartOrderItem();
                                    item.qty = itemJo.optInt("qty");
                                    item.price = (float) itemJo.optDouble("price", 0.0);
                                    item.discountPrice = discountPrice;
                                    item.amount = (float) itemJo.optDouble("amount", 0.0);
                                    item.discountAmount = discountAmount;
                                    item.voucher = (float) itemJo.getDouble("voucher");
                                    item.priceWithoutCode = (float) itemJo.optDouble("price_without_code", 0);
                                    item.upsold = itemJo.optBoolean("upsold");
                                    item.productType = productType;
                                    item.caption = itemJo.optString("caption");
                                    item.isCancelled = LegacyUtils.optBoolean(itemJo, "is_cancelled", false);
                                    item.hideRealPrice = LegacyUtils.optBoolean(itemJo, "hide_real_price", false);
                                    result.items.add(item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Printed and reported, after which parsing continues with upsellings.
                    e.printStackTrace();
                    AppLogger.sendExceptionToGA(e);
                }
            }

            // upsellings
            result.parseUpsellings(orderObj);

            // When true, result is filled but Cart's last price and total are left unchanged.
            if (!skipUpdateCart) {
                // set cart price from the raw subtotal
                Cart.getInstance().setLastPrice(result.subtotal);
                // set cart total price
                Cart.getInstance().setPriceTotal(SelfServiceOrderHelper.getInstance().hasCartOrderId() ? result.newTotal : result.total);
            }

        } catch (Exception e) {
            // Only printed. Nothing is reported to AppLogger, and the Cart update is skipped
            // because it comes after the failing step.
            e.printStackTrace();
        }

    }

    /**
     * Returns the savings other than shipping: the pre-code total minus the charged total, less
     * the shipping reduction. It reads only fields a converter has already filled.
     */
    public static float getDisocunt(CartOrderInfo orderInfo) {
        float original = 0;
        original = orderInfo.subtotalWithoutCode + orderInfo.shippingWithoutCode
                + orderInfo.tax;
        // Shipping savings from the code. For example, shippingWithoutCode 10 and shipping 4 give
        // 6.
        float shipping_d = orderInfo.shippingWithoutCode - orderInfo.shipping;
        // For example, subtotalWithoutCode 50, shippingWithoutCode 10 and tax 5 give original 65.
        // With total 49 and shipping savings 6, this is |65 - 49 - 6| = 10. The absolute value
        // keeps the result non-negative.
        return Math.abs(original - orderInfo.total - shipping_d);
    }

    /**
     * Rebuilds upsellings from obj's "upsellings" object, keyed by upselling id. A JSONException,
     * for example an entry without "title", stops the loop with earlier entries kept and skips the
     * sort.
     */
    private void parseUpsellings(JSONObject obj) {
        try {
            // clear it first.
            if (upsellings != null) {
                upsellings.clear();
            } else {
                upsellings = new ArrayList<CartItem2>();
            }

            // Without the key, the list stays empty after the clear above.
            if (obj.has("upsellings")) {
                ScreenLog.info("Asking Price Receive", obj.toString());
                JSONObject upsellingsJson = obj.optJSONObject("upsellings");

                if (upsellingsJson != null && upsellingsJson.length() > 0) {
                    // names() returns the keys in no guaranteed order, which is why entries are
                    // placed by their "order" value and sorted afterwards.
                    JSONArray keys = upsellingsJson.names();
                    for (int i = 0; i < keys.length(); i++) {
                        String key = keys.getString(i);
                        CartItem2 cartItem = new CartItem2(key);
                        JSONObject item2 = upsellingsJson.getJSONObject(key);
                        // title is required: getString throws when it is missing. The other fields
                        // use opt reads with defaults.
                        cartItem.title = item2.getString("title");
                        cartItem.discount = item2.optString("discount");
                        cartItem.link = item2.optString("link");
                        // A missing, null or empty amount becomes NaN, so callers can tell "no
                        // amount" apart from an amount of 0.
                        if (item2.isNull("amount")) {
                            cartItem.amount = Float.NaN;
                        } else if (TextUtils.isEmpty(item2.optString(
                                "amount"))) {
                            cartItem.amount = Float.NaN;
                        } else {
                            cartItem.amount = (float) item2.getDouble("amount");
                        }
                        cartItem.selected = item2.optBoolean("selected");
                        cartItem.selectable = item2.optBoolean("selectable");
                        // The server sends "disabled", so enabled is its negation and defaults to
                        // true.
                        cartItem.enabled = !item2.optBoolean("disabled", false);
                        cartItem.order = item2.optInt("order");
                        cartItem.color = item2.optString("color");
                        cartItem.amountColor = item2.optString("amount_color");
                        cartItem.noRecalculate = LegacyUtils.optBoolean(item2, "no_recalculate", false);
                        cartItem.amountDescription = item2.optString("amount_description");
                        cartItem.amountText = item2.optString("amount_txt");
                        cartItem.upsellingGroup = item2.optString("upselling_group");
                        cartItem.isNew = LegacyUtils.optBoolean(item2, "is_new", false);
                        cartItem.upsellingGroupName = item2.optString("upselling_group_name");
                        cartItem.alert = item2.optString("alert");
                        cartItem.alertTitle = item2.optString("alert_title");
                        cartItem.maxLimit = item2.optInt("max_limit");
                        cartItem.showEditPanel = JsonHelper.optBoolean(item2, "is_show_edit_panel", false);
                        cartItem.ignoreGetPrice = JsonHelper.optBoolean(item2, "ignore_get_price", false);
                        cartItem.parseMeta(item2.optJSONObject("meta"));
                        // Inserts at the entry's order index when that index is within the list,
                        // and appends otherwise. For example, orders 2, 0, 1 arriving in that
                        // sequence give [2], then [0,2], then [0,1,2].
                        if (cartItem.order <= upsellings.size()) {
                            upsellings.add(cartItem.order, cartItem);
                        } else {
                            upsellings.add(cartItem);
                        }
                    }
                }
                // Runs even when the object is empty. Because Collections.sort is stable, entries
                // with equal order keep their insertion order.
                sortUpsellings();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void sortUpsellings() {
        // sort it
        if (upsellings != null && upsellings.size() > 0) {
            // Raw Comparator, cast to CartItem2. Entries are ordered ascending by their order
            // field.
            Collections.sort(upsellings, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByOrder((CartItem2) o1, (CartItem2) o2);
                }

                public int compareByOrder(CartItem2 c1, CartItem2 c2) {
                    return c1.order - c2.order;
                }
            });
        }
    }

    /**
     * One upselling offer built by parseUpsellings. upsellingId is the key it was listed under in
     * the response's "upsellings" object.
     */
    public static class CartItem2 implements Serializable {
        public String upsellingId;
        public String title;
        public String discount;
        public String link;
        public float amount;
        public boolean selected;
        public boolean selectable;
        public boolean enabled;
        public int order;
        public String alert;
        public String alertTitle; // alert title
        public String color;
        public String amountColor;
        public HashMap<String, Integer> metaFlags; // meta key -> 0 if true, 1 otherwise
        public boolean noRecalculate;
        public String amountDescription;
        public String amountText; // from the amount_txt param
        public String upsellingGroup;
        public boolean isNew;
        public String upsellingGroupName; // group name
        public int maxLimit;
        public boolean showEditPanel;
        public boolean ignoreGetPrice;

        /**
         * Only the id is set here. Every other field is filled by parseUpsellings.
         */
        public CartItem2(String id) {
            this.upsellingId = id;
        }

        /**
         * Fills metaFlags from a meta object, replacing earlier entries.
         */
        public void parseMeta(JSONObject meta) {
            // A null meta returns early and leaves any earlier metaFlags untouched.
            if (meta == null)
                return;
            // The map is created on first use and cleared on reuse, so an empty meta object leaves
            // an empty map.
            if (metaFlags == null) {
                metaFlags = new HashMap<String, Integer>();
            } else {
                metaFlags.clear();
            }

            // names() gives null for an object with no keys, so the return keeps the cleared map
            // empty.
            JSONArray keys = meta.names();
            if (keys == null) {
                return;
            }
            try {
                for (int i = 0; i < keys.length(); i++) {
                    int value = 0;
                    try {
                        String key = keys.getString(i);
                        // For example, {"a": true, "b": false, "c": 5} gives a to 0 and b to 1. c
                        // is skipped because getBoolean throws for it.
                        value = meta.getBoolean(key) ? 0 : 1;
                        metaFlags.put(key, value);
                    } catch (JSONException e) {
                        // skip values that are not booleans
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its enclosing CartOrderInfo
     * and is serialized along with it.
     */
    public class ShippingInfo implements Serializable{
        private static final long serialVersionUID = 378475286499671121L;
        public String name;
        /**
         * Both stay 0 until a response carries shipping_time, and later responses without it leave
         * them unchanged.
         */
        public int minDays = 0;
        public int maxDays = 0;
    }

    /**
     * Returns a new list of the offers whose group equals the argument, in upsellings order.
     * Entries with a null group never match, so a null argument returns an empty list.
     */
    public ArrayList<CartItem2> getUpsellingsByGroup(String group) {
        ArrayList<CartItem2> result = new ArrayList<CartItem2>();
        if (upsellings == null)
            return result;
        for (int i = 0; i < upsellings.size(); i++) {
            CartItem2 cartItem2 = upsellings.get(i);
            if (cartItem2.upsellingGroup != null && cartItem2.upsellingGroup.equals(group)) {
                result.add(cartItem2);
            }
        }
        return result;
    }
    
    /**
     * Linear search by id that returns the first match, or null when upsellings is null or nothing
     * matches.
     */
    public CartItem2 findUpselling(String upselling) {
        if (upsellings == null)
            return null;
        for (int i = 0; i < upsellings.size(); i++) {
            CartItem2 cartItem2 = upsellings.get(i);
            // Ids come from the upsellings JSON keys, so they are non-null for parsed entries.
            if (cartItem2.upsellingId.equals(upselling)) {
                return cartItem2;
            }
        }
        return null;
    }
    
}
