/*
 * Holds a serializable summary of a placed order and fills it from a pay response.
 * convertPayResponseToOrderInfo copies the response's orderInfo object field by field into an
 * existing instance. Its private getters return null, 0 or an empty string instead of throwing
 * when a key is missing, null or of the wrong type. Line items go into the single item field and
 * promo codes into a new list.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderInfo implements Serializable{
	private static final long serialVersionUID = 49954325988556L;
	private static final String TAG = "c";
	
	public float shipping;
	public float shippingWithoutCode;
	public String orderId;
	public float tax;
	public float total;
	public float subtotal;
	public int shippingServiceLevel;
	public int isTest;
	public String captionShipping;
	public String captionEstBusinessDays;
	public String thankYou;
	public int estDeliveryMaxDays;
	public int estDeliveryMinDays;
	public List<PromoInfo.PromoCode> promoInfo;
	/**
	 * One holder for all line items: each element of the items array overwrites it, so the last
	 * element's values remain.
	 */
	public OrderItem item = new OrderItem();
	
	/**
	 * Returns without touching outInfo when orderInfo is absent; a missing estDeliveryDays object
	 * leaves both day counts at 0.
	 */
	public static void convertPayResponseToOrderInfo(JSONObject response, OrderInfo outInfo) {
		JSONObject orderInfo = getJsonObject(response, "orderInfo");
		if(orderInfo == null) {
			ScreenLog.error(TAG, "convertPayResponseToOrderInfo--->orderInfo==null!");
			return;
		}
		
		outInfo.total = (float) getDouble(orderInfo, "total");
		outInfo.shipping = (float) getDouble(orderInfo, "shipping");
		outInfo.shippingWithoutCode = (float) getDouble(orderInfo, "shipping_without_code");
		outInfo.orderId = getString(orderInfo, "orderID");
		outInfo.tax = (float) getDouble(orderInfo, "tax");
		outInfo.subtotal = (float) getDouble(orderInfo, "subtotal");
		outInfo.shippingServiceLevel = getInt(orderInfo, "shipping_service_level");
		outInfo.isTest = getInt(orderInfo, "is_test");
		outInfo.captionShipping = getString(orderInfo, "caption_shipping");
		outInfo.captionEstBusinessDays = getString(orderInfo, "caption_est_business_days");
		outInfo.thankYou = getString(orderInfo, "thank_you");
		
		JSONObject estDeliveryDays = getJsonObject(orderInfo, "estDeliveryDays");
		outInfo.estDeliveryMinDays = getInt(estDeliveryDays, "min");
		outInfo.estDeliveryMaxDays = getInt(estDeliveryDays, "max");
		JSONArray items = getJsonArray(orderInfo, "items");
		// With items [{qty: 1}, {qty: 2}] the loop ends with quantity 2. An element that is not a
		// JSON object makes the cast throw, leaves item null and returns early, so promo_info is
		// never read.
		for(int i = 0; items != null && i < items.length(); ++i) {
			JSONObject item = null;
			try {
				item = (JSONObject)items.get(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(item == null) {
				ScreenLog.error(TAG, "convertPayResponseToOrderInfo--->items==null!");
				return;
			}
			
			outInfo.item.quantity = getInt(item, "qty");
			// Read from the order-level object, so this value is the same on every pass.
			outInfo.item.subtotalOrg = (float) getDouble(orderInfo, "subtotalorg");
			outInfo.item.amount = (float) getDouble(item, "amount");
			outInfo.item.retailPrice = (float) getDouble(item, "retail_price");
			outInfo.item.design = getString(item, "design");
			outInfo.item.description = getString(item, "description");
		}
		
		JSONArray promo_info = getJsonArray(orderInfo, "promo_info");
		if(promo_info != null) {
			outInfo.promoInfo = new ArrayList<PromoInfo.PromoCode>();
			
			for(int i = 0; i < promo_info.length(); ++i) {
				JSONObject code = null;
				try {
					code = (JSONObject)promo_info.get(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(code == null) {
					ScreenLog.error(TAG, "convertPayResponseToOrderInfo--->items==null!");
					return;
				}
				PromoInfo.PromoCode item = new PromoInfo.PromoCode();
				item.setCode(code.optString("code"));
				item.setType(code.optString("type"));
				// optDouble yields NaN when discount is missing or not numeric. A non-object
				// element ends parsing with the list holding only the codes before it.
				item.setDiscount(code.optDouble("discount"));
				outInfo.promoInfo.add(item);
			}
		}
	}
	
	private static JSONObject getJsonObject(JSONObject rtn, String name) {
		JSONObject result = null;
		// isNull is true for both an absent key and an explicit JSON null, so either gives null. A
		// value of another type makes getJSONObject throw, which also gives null.
		if(TextUtils.isEmpty(name) == false && rtn != null && rtn.isNull(name) == false) {
			try {
				result = rtn.getJSONObject(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private static JSONArray getJsonArray(JSONObject rtn, String name) {
		JSONArray result = null;
		if(TextUtils.isEmpty(name) == false && rtn != null && rtn.isNull(name) == false) {
			try {
				result = rtn.getJSONArray(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns 0 for a missing, null or non-numeric value; org.json converts numeric strings and
	 * truncates doubles, so "3.7" gives 3.
	 */
	private static int getInt(JSONObject rtn, String name) {
		int result = 0;
		if(TextUtils.isEmpty(name) == false && rtn != null && rtn.isNull(name) == false) {
			try {
				result = rtn.getInt(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static double getDouble(JSONObject rtn, String name) {
		double result = 0;
		if(TextUtils.isEmpty(name) == false && rtn != null && rtn.isNull(name) == false) {
			try {
				result = rtn.getDouble(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns an empty string rather than null for a missing value; numbers and other values come
	 * back in string form.
	 */
	private static String getString(JSONObject rtn, String name) {
		String result = "";
		if(TextUtils.isEmpty(name) == false && rtn != null && rtn.isNull(name) == false) {
			try {
				result = rtn.getString(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
