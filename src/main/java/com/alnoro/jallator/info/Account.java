/*
 * Holds the signed-in customer's account record as one static JSON object, keeps a copy in a
 * preference store, and runs sign-in, refresh and sign-out around it. Each sign-in path sends a
 * request through ServerApi. On success it stores the returned JSON in memory and on disk, syncs
 * the address book, and usually records an auto-login session key. On error it keeps the server's
 * message for getFailReason. Sign-out paths end in clearSession, which notifies the server, wipes
 * the record and resets many preferences and managers. Most getters read one field and fall back
 * to null, zero, false or an empty string; several first reload the stored record when memory
 * holds none.
 */
package com.alnoro.jallator.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.CurrentUser;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.google.api.client.util.Base64;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.RsaKeyUtils;
import com.alnoro.jallator.utilities.networking.MergeApiRequest;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.account.GoogleLoginHelper;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.home.SweepstakesDrawerHelper;
import com.alnoro.jallator.workflow.pages.rewards.RewardsManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.FPLibSession;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.ui.BrainTreeDeviceData;

import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {
    /**
     * Captured once when the class loads. saveAccountInfo does nothing and loadAccountInfo returns
     * null while it is null; toasts and local broadcasts also use it.
     */
    private static Context context = PurpleRainApp.getLastInstance();

	/**
	 * The in-memory account record; null means signed out. Successful sign-ins and updates replace
	 * it wholesale rather than merging fields, and saveAccountInfo reads it through the getters
	 * rather than reading its own argument.
	 */
	private static JSONObject accountInfo;
	public static String hasFreeMugKey = "has_free_mug";
	/**
	 * Set true by requestUpdate and cleared by broadcastResultOfUpdateAccountInfo, so it spans one
	 * refresh round trip.
	 */
	public static boolean isUpdating = false;
	/**
	 * Mode used every time the "pref_autologin" preference file is opened below.
	 */
	public static final int autoLoginMode = Context.MODE_PRIVATE;
	private static final int defaultMode = Context.MODE_PRIVATE;

	private static ShippingAddressHelper addressBook;

    /**
     * Whole error JSON from the last failure that went through setFailure; the password and
     * auto-login error paths set failReason only and leave this unchanged.
     */
    private static JSONObject failLoginJson;
	private static String failReason;

	/**
	 * Reset to empty by clearSession and filled from "ref_invite_code" by updateAccountInfo.
	 */
	private static String refInviteCode = new String();

	/**
	 * Loaded from "remain_reprint_count" on each successful update and lowered locally by
	 * decreaseRemainReprintCount between updates.
	 */
	private static int remainReprintCount = 0;
	/**
	 * Private, and set only to true, so checkDuplicatedCartID does its work at most once per class
	 * load.
	 */
	private static boolean duplicateChecked = false;

	/**
	 * Loaded lazily by encryptEmail and reused for later calls.
	 */
	private static PublicKey publicKey;


	// some keys for user account
	private static String resultKey = "result";// if error, result = false, else result = true
	private static String messageKey = "message";// to prompt user when error occurs
	private static String timeStampKey = "timeStamp";
	public static String defaultValuesKey = "defaultValues";// for default shipping address
	public static String emailKey = "email";
	public static String freeNumKey = "freeNum";// remaining free num
	public static String totalFreeNumKey = "totalFreeNum";
	public static String bonusFreeNumKey = "bonusFreeNum";
	public static String defaultNameKey = "defaultName";// default shipping address
	public static String defaultLastNameKey = "defaultLastName";
	public static String defaultAddress1Key = "defaultAddress1";
	public static String defaultAddress2Key = "defaultAddress2";
	public static String defaultCityKey = "defaultCity";
	public static String defaultCountyKey = "defaultCounty";
	public static String defaultStateKey = "defaultState";
	public static String defaultZipKey = "defaultZip";
	public static String defaultPhoneKey = "defaultPhone";
	public static String defaultReferIdKey = "defaultReferId";
	public static String lastOrderNoKey = "last_order_no";
	public static String lastCartIdsKey = "last_cart_ids";

    /**
     * Callers receive the server's JSON on success and the error JSON on failure; every caller in
     * this class checks for a null callback before invoking it.
     */
    public interface AccountCallback {
        void onSuccess(JSONObject data);
        void onFailure(JSONObject data);
    }

	/**
	 * Package-visible entry to syncShippingAddress, used right after a sign-in has stored the new
	 * record.
	 */
	static void refreshShippingAddress() {
		syncShippingAddress();
	}

	private static boolean isELVChargeback;
    /**
     * json must be non-null, because optString is called on it. optString yields an empty string
     * when the message key is absent, so failReason is never null after this runs.
     */
    private static void setFailure(JSONObject json) {
        failLoginJson = json;
        failReason = json.optString(messageKey);
    }

    /**
     * On success the static record is assigned before saveAccountInfo, because saveAccountInfo
     * takes the base id, session key, email and names from the static field. Saving first would
     * persist the new JSON but push the previous account's values to analytics and the deals
     * manager.
     */
    public static void tryCreateAccount(String email, String password, String firstName, String lastName, final String cellphone, String serialNum, final AccountCallback callback) {
        ServerApi.getsInstance().createAccount(firstName, lastName, email, password, cellphone, serialNum, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                // Drops the remembered payment method (-1) before saving, so a new account does
                // not inherit the previous one.
                AppPreferences.instance().putInt("payment_remeber_pay_method", -1);//clear last payment cache
                saveAccountInfo(data);
                // Runs after the record is stored, because syncShippingAddress reads email, names
                // and the shipping reference from it.
                refreshShippingAddress();
                // A record with a last order number marks a returning customer, and that resets
                // the photo-selection initial count to -1.
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                }
                ExperimentConfig.setUserAttributes();
                // Stores the new session key for auto-login; setAutoLoginSessionKey ignores an
                // empty or null key.
                setAutoLoginSessionKey(getSessionKey());
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(JSONObject result) {
                setFailure(result);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * Password sign-in. Success clears any earlier failure text before storing the record. On
     * error only the in-memory record is cleared, not the stored copy, so a later hasLogin call
     * can reload a record saved earlier.
     */
    public static void tryLogin(String email, String password, final AccountCallback callback) {
        ServerApi.getsInstance().verifyAccount(email, password, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                failReason = null;
                saveAccountInfo(data);
                refreshShippingAddress();
                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                    FPABTest.clearABTestJsonObjectFromRunExperiment();
                }
                ExperimentConfig.setUserAttributes();
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(JSONObject result) {
                accountInfo = null;
                failReason = result.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * Exchanges a customer id and password for a session through generateSessionKey. Unlike the
     * password path, it does not store an auto-login key. It also calls the callback before the
     * returning-customer check and user-attribute update, so the callback runs before those two
     * steps.
     */
    public static void tryAutoLogin(String customerIdFromInvite, String password,final AccountCallback callback) {
        ServerApi.getsInstance().generateSessionKey(customerIdFromInvite, password,new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                failReason = null;
                saveAccountInfo(data);
                refreshShippingAddress();
                if (callback != null) {
                    callback.onSuccess(data);
                }
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                }
                ExperimentConfig.setUserAttributes();
            }

            @Override
            public void onError(JSONObject result) {
                accountInfo = null;
                failReason = result.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }
    /**
     * Same request and the same steps, in the same order, as tryAutoLogin.
     */
    public static void tryAutoLoginWithFcInfo(String customerIdFromInvite, String password,final AccountCallback callback) {
        ServerApi.getsInstance().generateSessionKey(customerIdFromInvite, password,new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                failReason = null;
                saveAccountInfo(data);
                refreshShippingAddress();
                if (callback != null) {
                    callback.onSuccess(data);
                }
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                }
                ExperimentConfig.setUserAttributes();
            }

            @Override
            public void onError(JSONObject result) {
                accountInfo = null;
                failReason = result.optString(messageKey);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

    public static boolean isValidPassword(String password) {
        return true;
    }

    /**
     * Arguments are passed in the order createAccountWithGoogle expects, which differs from this
     * method's own parameter order. Success follows the same storing sequence as tryLogin, and
     * failure keeps both the error JSON and its message.
     */
    public static void tryLoginUsingGoogleSignToken(String email, String userFirstName, String token, String userLastName, String userPassword, String serialNum,final AccountCallback callback) {
        ServerApi.getsInstance().createAccountWithGoogle(userFirstName, token, email, userLastName, userPassword, serialNum,new ApiCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                saveAccountInfo(data);
                refreshShippingAddress();
                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                    FPABTest.clearABTestJsonObjectFromRunExperiment();
                }
                ExperimentConfig.setUserAttributes();
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(JSONObject result) {
                setFailure(result);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * Token sign-in through createAccountWithFacebook, with its own argument order. Success and
     * failure handling match the Google path.
     */
    public static void tryLoginUsingFacebookToken(String userId, String fbId, String token, String userFirstName, String userLastName, String serialNum,final AccountCallback callback) {
        ServerApi.getsInstance().createAccountWithFacebook(token, userFirstName, fbId, userId, userLastName, serialNum,new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                accountInfo = data;
                saveAccountInfo(data);
                refreshShippingAddress();
                setAutoLoginSessionKey(getSessionKey());
                if (!TextUtils.isEmpty(getLastOrderNo())) {
                    Cart.getInstance().setSelectPhotoInitialCount(-1);
                    FPABTest.clearABTestJsonObjectFromRunExperiment();
                }
                ExperimentConfig.setUserAttributes();
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onError(JSONObject result) {
                setFailure(result);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

	/**
	 * On success the response replaces the whole record. If it carries no session key, the current
	 * key is copied in first, so the replacement does not drop the session. A JSONException from
	 * the put skips both the save and the callback.
	 */
	public static void inviteAndEarnWithEmail(String email,String target, final AccountCallback callback) {
		ServerApi.getsInstance().inviteAndEarn(email,target, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				try {
					String sessionKey = data == null ? null : data.optString("sessionKey");
					if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(Account.getSessionKey())) {
						data.put("sessionKey", Account.getSessionKey());
					}

					accountInfo = data;
					saveAccountInfo(data);

					if (callback != null) {
						callback.onSuccess(data);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(JSONObject result) {
				setFailure(result);
				if (callback != null) {
					callback.onFailure(result);
				}
			}
		});
	}

	/**
	 * Blocking variant: it returns without changes when the response is null or its result flag is
	 * false. Otherwise it keeps the session key and stores the response the same way as the
	 * callback version.
	 */
	public static void inviteAndEarnWithEmailSync(String email, String target) {
		JSONObject responseObj = ServerApi.getsInstance().inviteAndEarnSync(email, target);
		if (responseObj == null) {
			return;
		}

		if (responseObj.optBoolean(HttpHelper.KEY_RESULT)) {
			try {
				String sessionKey = responseObj.optString("sessionKey");
				if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(Account.getSessionKey())) {
					responseObj.put("sessionKey", Account.getSessionKey());
				}

				accountInfo = responseObj;
				saveAccountInfo(responseObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the current key under "expired_sessionkey" and logs the cart change before clearing.
	 * The session is cleared even when no record is present.
	 */
	public static void logoutBySessionExpired() {
		if (!TextUtils.isEmpty(getSessionKey())) {
			AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
		}
		AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_SESSIONEXPIRED);

		clearSession();
	}

    /**
     * Saves the expired key like the session-expiry path, but clears only when hasLogin is true.
     * hasLogin may first reload a stored record, so a record still on disk is cleared too.
     */
    public static void logoutByUser() {
		if (!TextUtils.isEmpty(getSessionKey())) {
			AppPreferences.instance().putString("expired_sessionkey", getSessionKey());
		}

		AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT);

		if (hasLogin()) {
		    clearSession();
		}
	}

	/**
	 * Logs a locale-specific cart-change reason and does not save the expired session key.
	 */
	public static void logoutByUserByLocale() {
		AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_FP_LOGOUT_LOCALE);

		if (hasLogin()) {
			clearSession();
		}
	}

	/**
	 * Order matters here. sendLogoutToServer runs while the record still exists, because it needs
	 * getSessionKey; after accountInfo is nulled, no logout request would be sent.
	 * saveAccountInfo(null) then deletes the stored JSON and runs its side effects with no
	 * account.
	 */
	private static void clearSession() {
		FPLibSession.setHasLogin(false);

        UpsellManager.getInstance().leaveUpsellMode();
		sendLogoutToServer();
		accountInfo = null;
		refInviteCode = "";
		Account.saveAccountInfo(null);

		SweepstakesDrawerHelper.instance.updateFromJson(null);
		SweepstakesDrawerHelper.instance.setAutoDownload(true);

		// Resets the analytics user and blanks cached shipping and payment fields, then drops the
		// stored auto-login key and the device-data correlation id.
		com.alnoro.jallator.analytics.AnalyticsTracker.resetUser();
		clearLocalInstanceInfo();
		removeAutoLoginSessionKey();

		BrainTreeDeviceData.setBrainTreeCorrelationId("");

		if (!GoogleAPIProvider.getSignStatus()) {
			GoogleLoginHelper.logoutByUser(FBYActivity.getLastPossibleActivity());
		}

		// Wrapped so that a failure clearing the wallet account name does not stop the remaining
		// cleanup.
		try{
			PurpleRainApp.getLastInstance().clearWalletAccountName();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		AppPreferences.instance().remove("select_matte_finish");

        // Clears cart upsell and market-index state and the cached card items, so no per-account
        // selection carries over to the next sign-in.
        Cart.getInstance().clearAllUpsellings();
        Cart.getInstance().clearMarketCollectIndex();

        // my-deals clear card items
        MDCardCacheManager.clearCardItems();
        MDCardCacheManager.getInstance().clearLastClicked();

        AppPreferences appPreferences = AppPreferences.instance();
        if (appPreferences.getString("holidaycard_notice",null)!= null)
        {
            appPreferences.putBoolean("holidaycard_notice",false);
        }

        // rewards
        RewardsManager.getInstance().clear();

        // Removing these flags restores their defaults. shouldShowDrawerAccountNotice, for
        // example, reads "is_first_see_drawer_account" with a default of true, so the notice shows
        // again.
        AppPreferences.instance().remove("Sign_page_show_password");
        AppPreferences.instance().remove("CreateAccount_page_show_password");
        AppPreferences.instance().remove("is_first_see_drawer_mydeals");
        AppPreferences.instance().remove("is_drawer_mydeals_clicked");
        AppPreferences.instance().remove("is_drawer_reward_clicked");
        // remove drawer switch deals records
        AppPreferences.instance().remove("key_seen_in_drawer_pb");
        AppPreferences.instance().remove("key_seen_in_drawer_fp");
        AppPreferences.instance().remove("key_seen_in_drawer_ink");
        AppPreferences.instance().remove("key_seen_in_drawer_gift");
        AppPreferences.instance().remove("key_seen_in_drawer_fc");
        AppPreferences.instance().remove("is_first_see_drawer_account");

	}

	/**
	 * Blanks cached shipping and payment fields with empty strings, and with -1 for the address
	 * reference and remembered pay method, instead of removing the keys.
	 */
	public static void clearLocalInstanceInfo() {
		AppPreferences.instance().putString("shippingaddress_first_name", "");
		AppPreferences.instance().putString("shippingaddress_last_name", "");
		AppPreferences.instance().putString("shippingaddress_address_line1", "");
		AppPreferences.instance().putString("shippingaddress_address_line2", "");
		AppPreferences.instance().putString("shippingaddress_city", "");
		AppPreferences.instance().putString("shippingaddress_county", "");
		AppPreferences.instance().putString("shippingaddress_state", "");
		AppPreferences.instance().putInt("shippingaddress_reference", -1);
		AppPreferences.instance().putString("shippingaddress_zipcode", "");
		AppPreferences.instance().putString("shippingaddress_phone", "");
		AppPreferences.instance().putInt("payment_remeber_pay_method", -1);
		AppPreferences.instance().putString("payment_credit_number", "");
		AppPreferences.instance().putString("payment_credit_expiration_date", "");
		
		AppPreferences.instance().putString("referralOther", "");
        
        // Language id is removed only in the IE and AT regions.
        if (RegionHelper.isIE() || RegionHelper.isAT()) {
            AppPreferences.instance().remove("shippingaddress_language_id");
        }
        
		/* Remove crafty original selection data */
		AppPreferences.instance().remove(getEmail()+ "crafty_original_select_data");

		// Clears the cached banners for the order and contact pages.
		AppPreferences.instance().remove("banners_on_order_page");
		AppPreferences.instance().remove("banners_on_contact_page");
	}

	/**
	 * Persists the JSON text under "json", or removes it when json is null. Everything after the
	 * write reads the static record through the getters, not the argument, so callers assign
	 * accountInfo first.
	 */
	public static void saveAccountInfo(JSONObject json) {
		if(context == null)
			return;
		
		PreferenceStore prefs = new PreferenceStore("AccountInfo");
		if (json == null) {
			prefs.remove("json");
		} else {
			prefs.putString("json", json.toString());
		}
		
		// update analytics user id
		if (getBaseId() != null) {
			com.alnoro.jallator.analytics.AnalyticsTracker.setUserId(getBaseId());
		}
		AppContext.setSessionKey(getSessionKey());
		
		// Clears saved sign-in form values and the upgrade-shipping flag, and resets the accepted
		// upsell product.
		AppPreferences.instance().remove("Sign_page_name");
		AppPreferences.instance().remove("Sign_page_password");
		AppPreferences.instance().remove("pament_upgrade_shipping");
		UpsellManager.getInstance().addAcceptedProduct(null);
		DeveloperPreferences.requestUpdate(null, null);

		// Writes an encrypted email only when the auto-login file has none yet.
		// setAutoLoginSessionKey overwrites it on sign-in, and if encryption returns null the key
		// stays absent and is tried again next save.
		SharedPreferences sp1 = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginMode);
		if (!sp1.contains("email")) {
			SharedPreferences.Editor editor = sp1.edit();
			if (!TextUtils.isEmpty(Account.getEmail())) {
				String encryptedEmail = Account.encryptEmail(Account.getEmail());
				if (!TextUtils.isEmpty(encryptedEmail)) {
					editor.putString("email", encryptedEmail);
				}
			}

			editor.commit();
		}

		// Passes the current session key, names and email to the deals manager; after sign-out
		// these are all null.
		DealsManager.getInstance().login(getSessionKey(), null, getAccountFirstName(), getEmail(), getAccountLastName());

		// Copies each A/B entry into an analytics user property named "ABTest." plus its key.
		// String values are used as-is, object values supply "ab_result", and other types are
		// skipped. Example: {"x":"B","y":{"ab_result":"A"}} sets ABTest.x=B and ABTest.y=A.
		if (json != null) {
			JSONObject abTests = json.optJSONObject("ab_test");
			if (abTests != null) {
				Iterator<String> abTestKeys = abTests.keys();

				while (abTestKeys.hasNext()) {
					String key = abTestKeys.next();
					Object value = abTests.opt(key);
					if (value instanceof String) {
						com.alnoro.jallator.analytics.AnalyticsTracker.setUserProperty("ABTest." + key, (String) value);
					} else if (value instanceof JSONObject) {
						JSONObject obj = (JSONObject) value;
						com.alnoro.jallator.analytics.AnalyticsTracker.setUserProperty("ABTest." + key, obj.optString("ab_result"));
					}
				}
			}

		}

	}

	/**
	 * When nothing is stored, getString returns an empty string and new JSONObject("") throws. The
	 * catch turns that, or any corrupt text, into null, which callers treat as signed out.
	 */
	public static JSONObject loadAccountInfo() {
		if(context == null)
			return null;
		PreferenceStore prefs = new PreferenceStore("AccountInfo");
		try {
			JSONObject json = new JSONObject(prefs.getString("json", ""));
			return json;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Changes only the in-memory record; nothing is persisted until the next saveAccountInfo.
	 * hasLogin may reload the stored record first, so the change lands on that.
	 */
	public static void updateShippingAddress(JSONObject json) {
		if (hasLogin()) {
			try {
				accountInfo.put(defaultValuesKey, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * In-memory only; it does nothing when signed out and does not reload from disk.
	 */
	public static void updateFreeCount(int freeCount) {
		if (accountInfo == null) {
			return;
		}
		
		try {
			accountInfo.put(freeNumKey, freeCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Has side effects. When memory is empty it reloads the stored record and, if that carries a
	 * session key, writes the key back to the auto-login file. Returns true exactly when a record
	 * is now in memory.
	 */
	public static boolean hasLogin() {
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
			String sessionKey = Account.getSessionKey();
			if(!TextUtils.isEmpty(sessionKey)){
				Account.setAutoLoginSessionKey(Account.getSessionKey());
			}
		}
		return accountInfo != null;
	}

	public static String getFailReason() {
		return failReason;
	}

    public static JSONObject getFailLoginJson() {
        return failLoginJson;
    }

	/**
	 * getInt throws when the key is missing or not numeric, and that is reported as 0, the same as
	 * being signed out.
	 */
	public static int getFreeCount() {
		if (accountInfo != null) {
			try {
				return accountInfo.getInt(freeNumKey);
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	public static int getFreePhotoPrintedCount() {
		if (accountInfo != null) {
			try {
				return accountInfo.getInt("free_photo_printed");
			} catch (JSONException e) {
				e.printStackTrace();
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * False when signed out; otherwise the "mydeals_drawer_enable" flag, defaulting to false.
	 */
	public static boolean isMyDealsFromDrawerEnabled(){
		boolean enableMyDealsFromDrawer = false;
		if(accountInfo != null){
			enableMyDealsFromDrawer = LegacyUtils.optBoolean(accountInfo, "mydeals_drawer_enable", false);
		}
		return enableMyDealsFromDrawer;
	}


	/**
	 * Reloads the stored record if needed. A missing, null or unparsable count stays 0, so only a
	 * positive count gives true. Example: pb_purchase_count 3 gives true, 0 or absent gives false.
	 * The next four methods follow the same pattern with their own count key.
	 */
	public static boolean isUserBuyOnPB(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int pb_purchase_count = 0;
		if (accountInfo != null && !accountInfo.isNull("pb_purchase_count")) {
			try {
				pb_purchase_count = accountInfo.getInt("pb_purchase_count");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(pb_purchase_count > 0){
			return true;}
		else {
			return false;
		}
	}

	public static boolean isUserBuyOnFP(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int fp_purchase_count = 0;
		if (accountInfo != null && !accountInfo.isNull("fp_purchase_count")) {
			try {
				fp_purchase_count = accountInfo.getInt("fp_purchase_count");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(fp_purchase_count > 0){
			return true;}
		else {
			return false;
		}
	}

	public static boolean isUserBuyOnInk(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int ink_purchase_count = 0;
		if (accountInfo != null && !accountInfo.isNull("ink_purchase_count")) {
			try {
				ink_purchase_count = accountInfo.getInt("ink_purchase_count");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(ink_purchase_count > 0){
			return true;}
		else {
			return false;
		}
	}

	public static boolean isUserBuyOnGift(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int gift_purchase_count = 0;
		if (accountInfo != null && !accountInfo.isNull("gift_purchase_count")) {
			try {
				gift_purchase_count = accountInfo.getInt("gift_purchase_count");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(gift_purchase_count > 0){
			return true;}
		else {
			return false;
		}
	}

	public static boolean isUserBuyOnFcuk(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int fc_purchase_count = 0;
		if (accountInfo != null && !accountInfo.isNull("fc_purchase_count")) {
			try {
				fc_purchase_count = accountInfo.getInt("fc_purchase_count");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(fc_purchase_count > 0){
			return true;}
		else {
			return false;
		}
	}

	public static String getRefInviteCode() {
		return refInviteCode;
	}

	public static int getRemainReprintCount() {
		return remainReprintCount;
	}

	/**
	 * Lowers the local copy only; the next successful update overwrites it from the server value.
	 */
	public static void decreaseRemainReprintCount() {
		remainReprintCount--;
	}

	/**
	 * A missing or non-numeric "share_earn_num" leaves the result at 0.
	 */
	public static int getEarnedFreedCount() {
		int earnedCount = 0;
		if (accountInfo != null) {
			try {
				earnedCount = accountInfo.getInt("share_earn_num");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return earnedCount;
	}

	public static String getEmail() {
		String email = null;
		if (accountInfo != null && !accountInfo.isNull(emailKey)) {
			try {
				email = accountInfo.getString(emailKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return email;
	}

	public static String getAvatar() {
		String avatar = null;
		if (accountInfo != null && !accountInfo.isNull("customer_avatar")) {
			try {
				avatar = accountInfo.getString("customer_avatar");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return avatar;
	}

	/**
	 * Null when signed out or the key is absent or null. Sign-in paths and isReturningUser test it
	 * for emptiness.
	 */
	public static String getLastOrderNo() {
		String lastOrderNo = null;
		if (accountInfo != null && !accountInfo.isNull(lastOrderNoKey)) {
			try {
				lastOrderNo = accountInfo.getString(lastOrderNoKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lastOrderNo;
	}

	/**
	 * Builds a new list each call, so callers may change it. The list is empty when signed out or
	 * the key is absent.
	 */
	public static ArrayList<String> getLastCartIDs() {
		ArrayList<String> lastCartIDs = new ArrayList<String>();
		if (accountInfo != null && !accountInfo.isNull(lastCartIdsKey)) {
			try {
				JSONArray jsonArrayCartIDs = accountInfo.optJSONArray(lastCartIdsKey);
				for (int i = 0; i < jsonArrayCartIDs.length(); i++) {
					lastCartIDs.add(jsonArrayCartIDs.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return lastCartIDs;
	}

	/**
	 * Compares the cart's current guid to each stored id, ignoring case, and stops at the first
	 * match.
	 */
	public static boolean isDuplicatedCartID() {
		ArrayList<String> lastCartIDs = Account.getLastCartIDs();
		if (lastCartIDs != null && lastCartIDs.size() > 0) {
			String currentCartID = Cart.getInstance().getCartGuid();
			for (String cartID : lastCartIDs) {
				if (currentCartID.equalsIgnoreCase(cartID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The flag is set before the sign-in check, so a first call made while signed out uses up the
	 * one check. On a match it logs the cart change and triggers default back navigation. The
	 * checkout-clicked flag is reset in every case that reaches the try block.
	 */
	public static void checkDuplicatedCartID() {
		if (duplicateChecked)
			return;

		duplicateChecked = true;

		if (!Account.hasLogin())
			return;

		if (!Account.isDuplicatedCartID())
			return;

		try {
			AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_DUPLICATED);
			PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SavedOrderManager.setCheckoutClicked(false);
		}
	}

	/**
	 * True exactly when a non-empty last order number exists, the same test the sign-in paths use.
	 */
	public static boolean isReturningUser() {
		String lastOrderNo = getLastOrderNo();
		return !TextUtils.isEmpty(lastOrderNo);
	}

	public static String getCCNumber() {
		String num = null;
		if (accountInfo != null) {
			try {
				num = accountInfo.getString("cc_num");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return num;
	}

	/**
	 * Both "recharge_agreement_id" and "cc_num" must be present and non-empty. A missing one
	 * throws, the exception is logged, and the result stays false.
	 */
	public static boolean getRememberForUser() {
		boolean getRemember=false;
		if(accountInfo != null){
			try{
				String recharge_agreement_id = accountInfo.getString("recharge_agreement_id");
				String cc_num = accountInfo.getString("cc_num");
				if(!recharge_agreement_id.isEmpty() && !cc_num.isEmpty()) {
					getRemember = true;
				}
			}catch(Exception e){
				AppLogger.sendExceptionToGA(e);
			}
		}
		return getRemember;
	}

	public static boolean getRememberSwitchValue() {
		if (accountInfo != null) {
			return LegacyUtils.optBoolean(accountInfo, "remembered_for_user", false);
		}
		return false;
	}

	/**
	 * Returns an empty string rather than null when the id is missing, unlike the name getters.
	 */
	public static String getRechargeAgreementId() {
		if (accountInfo != null && !accountInfo.isNull("recharge_agreement_id")) {
			try {
				return accountInfo.getString("recharge_agreement_id");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return "";
	}

	public static boolean isTestCC(){
		if (accountInfo != null && !accountInfo.isNull("test_cc_num")) {
			try {
				return accountInfo.getBoolean("test_cc_num");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return false;
	}

	/**
	 * Used by saveAccountInfo as the analytics user id; null leaves the id unchanged there.
	 */
	public static String getBaseId() {
		String baseId = null;
		if (accountInfo != null && !accountInfo.isNull("customer_base_id")) {
			try {
				baseId = accountInfo.getString("customer_base_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return baseId;
	}

	/**
	 * Handed to AppContext as the auto-login customer id in setAutoLoginSessionKey.
	 */
	public static String getExtBaseId() {
		String extBaseId = null;
		if (accountInfo != null && !accountInfo.isNull("ext_base_id")) {
			extBaseId = accountInfo.optString("ext_base_id");
		}
		return extBaseId;
	}

	/**
	 * Reads defaultReferId inside the defaultValues object. A missing inner key is logged and
	 * yields an empty string; syncShippingAddress passes the result to AddressManager.init.
	 */
	public static String getShippingAccountRef() {
		String shippingRef = "";
		if (accountInfo != null && !accountInfo.isNull(defaultValuesKey)) {
			try {
				shippingRef = accountInfo.getJSONObject(defaultValuesKey).getString(defaultReferIdKey);
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return shippingRef;
	}

	public static String getAccountLastName() {
		String lastName = null;
		if (accountInfo != null && !accountInfo.isNull("last_name")) {
			try {
				lastName = accountInfo.getString("last_name");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return lastName;
	}

	public static String getDateCreated() {
		String dateCreated = null;
		if (accountInfo != null && !accountInfo.isNull("date_created")) {
			try {
				dateCreated = accountInfo.getString("date_created");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return dateCreated;
	}

	/**
	 * Only a nonzero "is_customer_pb" means not new; missing, null, zero or unparsable values all
	 * count as new. Example: 1 gives false, absent gives true. isNewToFP works the same way.
	 */
	public static boolean isNewToPB(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int is_customer_pb = 0;
		if (accountInfo != null && !accountInfo.isNull("is_customer_pb")) {
			try {
				is_customer_pb = accountInfo.getInt("is_customer_pb");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(is_customer_pb == 0){
			return true;}
		else {
			return false;
		}
	}

	public static boolean isNewToFP(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int is_customer_fp = 0;
		if (accountInfo != null && !accountInfo.isNull("is_customer_fp")) {
			try {
				is_customer_fp = accountInfo.getInt("is_customer_fp");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if(is_customer_fp == 0){
			return true;}
		else {
			return false;
		}
	}

	/**
	 * Flag-based variant: the result is the negation of the boolean flag read with a default of
	 * false, after reloading the record if needed. The next three methods do the same with their
	 * own keys.
	 */
	public static boolean isNewToFC(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		return !LegacyUtils.optBoolean(accountInfo, "is_customer_fc", false);
	}

	public static boolean isNewToInk(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		return !LegacyUtils.optBoolean(accountInfo, "is_customer_ink", false);
	}

	public static boolean isNewToInkMyOrders(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		return !LegacyUtils.optBoolean(accountInfo, "is_real_customer_ink", false);
	}

	public static boolean isNewToGift(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		return !LegacyUtils.optBoolean(accountInfo, "is_customer_fg", false);
	}

	public static boolean isPolicyAccepted(){
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		boolean acceptPolicy = false;
		if (accountInfo != null) {
			acceptPolicy = LegacyUtils.optBoolean(accountInfo, "policy_accepted", false);
		}
		return acceptPolicy;
	}

	/**
	 * Only the exact value 1 enables the card. Example: 1 gives true, while 2, 0 or absent give
	 * false.
	 */
	public static boolean shouldShowHolidayCard() {
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		int hc_enable = 0;
		if (accountInfo != null && !accountInfo.isNull("holiday_card_enable")) {
			try {
				hc_enable = accountInfo.getInt("holiday_card_enable");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		if (hc_enable == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Looks up appKey inside the "free_num_multy" object; a missing object or key yields 0.
	 */
	public static int getAppFreeCount(String appKey) {
		if (accountInfo != null) {
			try {
				return accountInfo.getJSONObject("free_num_multy").getInt(appKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public static String getAccountFirstName() {
		String firstName = null;
		if (accountInfo != null && !accountInfo.isNull("first_name")) {
			try {
				firstName = accountInfo.getString("first_name");
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return firstName;
	}

	public static String getAccountPhoneNumber() {
		String phoneNum = null;
		if (accountInfo != null && !accountInfo.isNull(defaultValuesKey)) {
			try {
				phoneNum = accountInfo.getJSONObject(defaultValuesKey).getString(defaultPhoneKey);
			} catch (Exception e) {
				AppLogger.sendExceptionToGA(e);
			}
		}
		return phoneNum;
	}

	/**
	 * Unlike most getters it does not check isNull first, so a missing key is caught as a
	 * JSONException and gives null.
	 */
	public static String getInviteCode() {
		String inviteCode = null;
		if (accountInfo != null) {
			try {
				inviteCode = accountInfo.getString("invite_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return inviteCode;
	}

	// 0 for unset, 1 for email_verify_needed, 2 for email_verify_sent
	public static int getEmailStatus() {
		// Any other non-empty status string also maps to 0.
		if(accountInfo != null && !accountInfo.isNull("email_verify_status")) {
			String status = accountInfo.optString("email_verify_status");
			if (!TextUtils.isEmpty(status)) {
				if ("email_verify_needed".equals(status)) {
					return 1;
				} else if ("email_verify_sent".equals(status)) {
					return 2;
				}
			}
		}
		return 0;
	}

	public static void requestUpdate() {
		requestUpdate(null);
	}

	/**
	 * With no record, onError(null) fires right away and no request is sent. Otherwise isUpdating
	 * is set and a merged request for "customer" goes out. If starting it throws, failure is
	 * broadcast, which also clears isUpdating.
	 */
	public static void requestUpdate(ApiCallback callback) {
		if (accountInfo == null) {
			if (callback != null) {
				callback.onError(null);
			}
			return;
		}

		try {
			ScreenLog.debug("remaincount", "Account.update()");
			isUpdating = true;
			List<String> mergeList = new ArrayList<String>();
			mergeList.add("customer");
			MergeApiRequest.getInstance().requestMerged(false, false, mergeList, callback);
		} catch (Exception e) {
			broadcastResultOfUpdateAccountInfo(false);
			AppLogger.error(e.toString());
			if (callback != null) {
				callback.onError(null);
			}
		}
	}

	public static void onUpdateSuccess(JSONObject response) {
		Account.updateAccountInfo(response);
	}

	/**
	 * Broadcasts failure, then toasts the server message; responseObj must be non-null.
	 */
	public static void onUpdateFailed(JSONObject responseObj) {
		broadcastResultOfUpdateAccountInfo(false);
		ToastMessage.makeText(context, responseObj.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Baseline is variant "A". A key absent from ab_test defaults to "A", and having no record or
	 * no ab_test also counts as baseline. Example: {"k":"B"} gives false for "k" and true for any
	 * other key. An object-valued entry reads back as its JSON text, so it is not baseline.
	 */
	public static boolean isVariationBaseline(String serverKey) {

		if (accountInfo != null) {
			JSONObject abTestObj = accountInfo.optJSONObject("ab_test");
			if (abTestObj != null) {
				String resultStr = abTestObj.optString(serverKey, "A");
				return resultStr.equals("A");
			}
		}

		return true;
	}
	
	/**
	 * Same test and defaults as isVariationBaseline.
	 */
	public static boolean isPopUpVariationBaseline(String serverKey) {
		
		if (accountInfo != null) {
			JSONObject abTestObj = accountInfo.optJSONObject("ab_test");
			if (abTestObj != null) {
				String resultStr = abTestObj.optString(serverKey, "A");
				return resultStr.equals("A");
			}
		}

		return true;
	}

	/**
	 * Replaces the record only when the new email matches the current one, ignoring case, and
	 * keeps the session key when the new JSON lacks it. If the current record has no email, the
	 * comparison throws, the exception is logged, and nothing changes.
	 */
	public static void updateDirectly(JSONObject newAccountInfo) {
		if (accountInfo != null && newAccountInfo != null) {
			try {
				String oldEmail = Account.getEmail();

				if (oldEmail.equalsIgnoreCase(newAccountInfo.getString(Account.emailKey))) {
					String sessionKey = newAccountInfo.optString("sessionKey");
					if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(Account.getSessionKey())) {
						newAccountInfo.put("sessionKey", Account.getSessionKey());
					}
					
					accountInfo = newAccountInfo;
					Account.saveAccountInfo(accountInfo);
					ScreenLog.error("Account", accountInfo.toString());
					ExperimentConfig.setUserAttributes();
				}
			} catch (Exception e) {
				AppLogger.error(e.toString());
			}
		}
	}

    /**
     * Leaves the account record untouched; only a failure is recorded, through setFailure.
     */
    public static void tryResetPassword(String email, final AccountCallback callback) {
        ServerApi.getsInstance().forgetPassword(email, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(JSONObject result) {
                setFailure(result);
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        });
    }

	/**
	 * Builds a new address-manager session when none exists or when the signed-in email differs
	 * from the manager's user. It then initialises the manager with the shipping reference and
	 * deep-link referral and loads that email's address list.
	 */
	private static void syncShippingAddress() {
		if (AddressManager.getInstance().getSession() == null || (Account.getEmail() != null && !Account.getEmail().equals(CurrentUser.getUserEmail()))) {
			CurrentUser.SessionBuilder builder = new CurrentUser.SessionBuilder();
			builder.setUserInfo(getAccountFirstName(), getAccountLastName(), getEmail());
			AddressManager.getInstance().setSession(builder.build());
		}

		String carrierCode = DeepLinkManager.sharedController().getReferral();
		String shippingRef = Account.getShippingAccountRef();

		AddressManager.getInstance().init(shippingRef, carrierCode).loadAddressList(Account.getEmail());
	}

	/**
	 * Created on first use and shared afterwards.
	 */
	public static ShippingAddressHelper getAddressBook() {
		if (addressBook == null) {
			addressBook = new ShippingAddressHelper();
		}
		return addressBook;
	}

	public static boolean hasAddress() {
		return AddressManager.getInstance().hasAddress(getEmail());
	}

	/**
	 * Any failure reading the current address is logged, and the cart's address is left as it was.
	 */
	public static void setPreSelectedAddress() {
		try {
			ShippingAddress currentAddress = getAddressBook().getCurrentAddress();
			Cart.getInstance().setShippingAddress(currentAddress);
		} catch (Exception e) {
			AppLogger.sendExceptionToGA(e);
		}
	}

	/**
	 * Flattens the "elv" object into a string map. It returns null when the key is absent or on
	 * any exception, including when no record is loaded.
	 */
	public static HashMap<String, String> getELVInforamtions() {
		try {
			if (accountInfo.has("elv")) {
				JSONObject jsonObject = accountInfo.getJSONObject("elv");
				HashMap<String, String> map = new HashMap<String, String>();

				JSONArray array = jsonObject.names();
				for (int i = 0; i < array.length(); i++) {
					String key = (String) array.get(i);
					map.put(key, jsonObject.getString(key));
				}
				return map;
			}
		} catch (Exception e) {
		}

		return null;
	}

	public static void setIsELVChargeback(boolean chargeback) {
		isELVChargeback = chargeback;
	}

	/**
	 * Null when signed out or when the record has no "sessionKey"; several methods copy this value
	 * into incoming JSON that lacks one.
	 */
	public static String getSessionKey() {
		try {
			if (accountInfo != null && accountInfo.has("sessionKey"))
				return accountInfo.getString("sessionKey");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Skipped when there is no session key. The server reply is only logged, and an error reply's
	 * message is shown as a toast.
	 */
	public static void sendLogoutToServer() {
		if (TextUtils.isEmpty(getSessionKey())) {
			return;
		}

		try {
			ServerApi.getsInstance().logout(new ApiCallback() {
				@Override
				public void onSuccess(JSONObject data) {
					ScreenLog.debug("Logout", data.toString());
				}

				@Override
				public void onError(JSONObject result) {
					ToastMessage.makeText(context, result.optString(HttpHelper.KEY_MESSAGE), Toast.LENGTH_SHORT).show();
					ScreenLog.debug("Logout", result.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.error(e.toString());
		}
	}

	/**
	 * Refresh result handler. A null response, a missing result flag, or a false result with any
	 * error code other than 3 ends in the catch, which broadcasts failure. Error 3 shows its
	 * message as a toast instead and sends no broadcast.
	 */
	public static void updateAccountInfo(JSONObject jsonObject) {
		try {
			if (jsonObject == null) {
				throw new Exception("Exception-getAccountInfo");
			} else if (jsonObject.getBoolean(resultKey)) {
				// Keeps the current session key when the refresh response omits it, so the
				// replacement record stays signed in.
				String sessionKey = jsonObject.optString("sessionKey");
				if (TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(Account.getSessionKey())) {
					jsonObject.put("sessionKey", Account.getSessionKey());
				}
				
				accountInfo = jsonObject;

				SweepstakesDrawerHelper.instance.updateFromJson(accountInfo);

				// Local reprint count and invite code are taken from the new record before it is
				// saved.
				remainReprintCount = accountInfo.optInt("remain_reprint_count", 0);
				refInviteCode = accountInfo.optString("ref_invite_code");

				Account.saveAccountInfo(accountInfo);

				Account.syncShippingAddress();
				ScreenLog.error("Account", accountInfo.toString());
				// The success broadcast is sent only after the record is saved and the address
				// sync has started, so receivers read the new values.
				broadcastResultOfUpdateAccountInfo(true);

				if (!TextUtils.isEmpty(Account.getLastOrderNo())) {
					Cart.getInstance().setSelectPhotoInitialCount(-1);
				}
				ExperimentConfig.setUserAttributes();
			} else {
				if (jsonObject.optInt("error") == 3) {
					if (jsonObject.optString(messageKey) != null && FBYActivity.getLastPossibleActivity() != null) {
						ToastMessage.makeText(FBYActivity.getLastPossibleActivity(), jsonObject.optString(messageKey), Toast.LENGTH_SHORT).show();
					}
				} else
					throw new Exception("Exception-getAccountInfo");
			}
		} catch (Exception e) {
			broadcastResultOfUpdateAccountInfo(false);
			e.printStackTrace();
			AppLogger.error(e.toString());
		}
	}

	/**
	 * Clears isUpdating and sends a local "refresh_remain_count" broadcast whose boolean extra
	 * reports whether the refresh succeeded.
	 */
	public static void broadcastResultOfUpdateAccountInfo(boolean isGetAccountInfoSuccessfully) {
		isUpdating = false;
		Intent intent = new Intent();
		intent.setAction("refresh_remain_count");
		intent.putExtra("isGetAccountInfoSuccessfully", isGetAccountInfoSuccessfully);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}


	/**
	 * Writes the install id only when it differs from the stored one, which avoids a needless
	 * commit.
	 */
	public static void setAutoLoginInstallId(String installID){
		SharedPreferences sp1 = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginMode);

		if (!installID.equals(sp1.getString("client_id", ""))) {
			SharedPreferences.Editor editor = sp1.edit();
			editor.putString("client_id", installID);
			editor.commit();
		}

	}


	/**
	 * Ignores empty keys. Otherwise it writes the session key, install id, country, current
	 * language if any, and the encrypted email if encryption succeeds, in one commit, then
	 * registers the external base id for auto-login.
	 */
	public static void setAutoLoginSessionKey(String key){
		if(!TextUtils.isEmpty(key)){
			SharedPreferences sp1 = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginMode);

			SharedPreferences.Editor editor = sp1.edit();
			editor.putString("autologin_sessionkey", key);
			editor.putString("client_id", ServerUrls.getInstallID());
			editor.putString("country", RegionHelper.getCountry());

			if(!TextUtils.isEmpty(LocaleManager.sharedManager().getCurrentLanguage())){
				editor.putString("launguage", LocaleManager.sharedManager().getCurrentLanguage());
			}
			
			if(!TextUtils.isEmpty(getEmail())){
				String encryptedEmail = Account.encryptEmail(getEmail());
				if(!TextUtils.isEmpty(encryptedEmail)){
					editor.putString("email", encryptedEmail);
				}
			}

			editor.commit();
			
			// Set customer base id for auto login
			AppContext.setAutoLoginCustomerId(Account.getExtBaseId());
		}
	}


	/**
	 * Loads the public key from a raw resource on first use; if loading fails the field stays null
	 * and the next call tries again. The email's default-charset bytes are encrypted with
	 * RsaKeyUtils.encryptData and Base64-encoded. Any failure returns null, and callers then skip
	 * the write.
	 */
	private static String encryptEmail(String email){
		if(publicKey == null){
			InputStream streamPub = PurpleRainApp.getLastInstance().getResources().openRawResource(R.raw.sec_key);
			try {
				publicKey = RsaKeyUtils.loadPublicKey(streamPub);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(publicKey != null){
			try {
				byte[] bytes = email.getBytes();
				byte[] encryptedBytes = RsaKeyUtils.encryptData(bytes, publicKey);
				return Base64.encodeBase64String(encryptedBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}	

	/**
	 * Country and language are each committed separately and only when changed; an empty language
	 * is ignored.
	 */
	public static void setAutoLoginCountry(String country, String lan){
		SharedPreferences sp1 = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginMode);

		if (!country.equals(sp1.getString("country", ""))) {
			SharedPreferences.Editor editor = sp1.edit();
			editor.putString("country", country);
	  		editor.commit();
		}

		if(!TextUtils.isEmpty(lan) && !lan.equals(sp1.getString("launguage", ""))){
			SharedPreferences.Editor editor = sp1.edit();
			editor.putString("launguage", lan);
	  		editor.commit();
		}

	}

	/**
	 * Removes only the session key. Email, country, language and client id stay in the auto-login
	 * file.
	 */
	public static void removeAutoLoginSessionKey(){
		SharedPreferences sp1 = PurpleRainApp.getLastInstance().getSharedPreferences("pref_autologin", autoLoginMode);
		SharedPreferences.Editor editor = sp1.edit();
		editor.remove("autologin_sessionkey");
		editor.commit();
		
		// Remove customer base id for auto login
		AppContext.removeAutoLoginCustomerId();
	}

	/**
	 * Reloads the stored record if needed; when none exists the helper receives null.
	 */
	public static void loadSweepstakesDrawerInfo() {
		if (accountInfo == null) {
			accountInfo = loadAccountInfo();
		}
		SweepstakesDrawerHelper.instance.updateFromJson(accountInfo);
	}

    public static boolean isDuplicateFreeFeature() {
        return false;
    }

	/**
	 * Acts only when signed out and given an activity. It opens the sign-in screen with request
	 * code 101, so the caller's onActivityResult sees 101 when that screen finishes.
	 */
	public static void LaunchLoginViewWithinFlowEvent(Activity activity,Source source){
		if(!hasLogin()){
			try {
				if(activity == null)
					return;
				Bundle extrasBundle = new Bundle();
				extrasBundle.putInt("SelectPage", 1);
				extrasBundle.putBoolean("DirectToLogin", false);

				Intent intent = new Intent(activity, SigninActivity.class);
				intent.putExtras(extrasBundle);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				activity.startActivityForResult(intent, 101);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
			} catch (Exception e){
				AppLogger.sendExceptionToGA(e);
			}
		}
	}

	public static void markDrawerAccountSeen(){
		AppPreferences.instance().putBoolean("is_first_see_drawer_account",false);
	}

	/**
	 * Defaults to true until markDrawerAccountSeen stores false; clearSession removes the key, so
	 * the notice returns after sign-out.
	 */
	public static boolean shouldShowDrawerAccountNotice(){
		return AppPreferences.instance().getBoolean("is_first_see_drawer_account",true);
	}

	/**
	 * False when signed out or when the key is absent or null.
	 */
	public static boolean hasPlacedHolidayCardOrderThisYear() {
		if (accountInfo != null && !accountInfo.isNull("is_holiday_card_ordered_this_year")) {
			return LegacyUtils.optBoolean(accountInfo, "is_holiday_card_ordered_this_year", false);
		}
		return false;
	}
}
