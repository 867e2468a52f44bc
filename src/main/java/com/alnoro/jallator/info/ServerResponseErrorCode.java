package com.alnoro.jallator.info;

/**
 * For storing server return value
 */
public interface ServerResponseErrorCode {

	/**
	 * no such method in the server side.
	 */
	int ERROR_NO_SUCH_METHOD = 1;

	/**
	 * The method you just called is disabled in the server side.
	 */
	int ERROR_METHOD_DISABLED = 2;

	/**
	 * Session key is invalid.
	 */
	int ERROR_SESSIONKEY_INVALID = 3;

	/**
	 * Server is down.
	 */
	int ERROR_SERVER_DOWN = 4;

	/**
	 * Invalid promotion code
	 */
	int ERROR_INVALID_PROMOCODE = 5;

	/**
	 * Email and password does not match
	 */
	int ERROR_EMAIL_PASSWORD_NOT_MATCH = 7;

	/**
	 * promo code items do not match
	 */
	int ERROR_PROMOCODE_ITEMS_NOT_MATCH = 8;

	/**
	 * promo overlay items do not match
	 */
	int ERROR_PROMOOVERLAY_ITEMS_NOT_MATCH = 9;

	/**
	 * price has changed
	 */
	int ERROR_PRICE_CHANGED = 10;

	int ERROR_MISSING_PHOTOS = 11;

	int ERROR_PAYMENT_FAILED = 12;

	int ERROR_INVALID_HOLIDAY_CART_ID = 15;
	
	int ERROR_EMAIL_EXIST = 16;

	int ERROR_PAYPAL_CHARGEBACK = 23;

	/**
	 * signup with facebook but didn't get email response 
	 */
	int ERROR_EMPTY_FACEBOOK_EMAIL = 25;
	
	int ERROR_IS_INVITECODE = 26;
	
	int ERROR_FACEBOOKACCOUNT_EXISTS = 30;
}
