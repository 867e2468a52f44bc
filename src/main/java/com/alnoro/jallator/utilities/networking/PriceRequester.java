/*
 * Fetches a price quote for the cart and reports the outcome through a PriceCallback. requestPrice
 * notifies the callback, lets its PromoManager apply promo codes, exports the cart to a JSON file
 * and passes that path to ServerApi.getPrice. Both the success and the error handler delete that
 * file before driving the callback. On error, the server's error code, promoType and message
 * choose which callback methods run and in what order, so one failure can produce several
 * onErrorCode calls.
 */
package com.alnoro.jallator.utilities.networking;

import android.text.TextUtils;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.fptiles.ww.R;

import java.io.File;

import org.json.JSONObject;

/**
 * A class that provide a common and re-usable function: fetch price request.
 */

public class PriceRequester {
    private static final String TAG = "a";
    /**
     * Optional: with none set, requests still run and their results are dropped.
     */
    private PriceCallback callback = null;
    private CheckoutFactory.CartType paymentOption = null;

    /**
     * Return price response
     */
    public interface PriceCallback {
        /**
         * Called before fetch price request started
         */
        void onRequestStart();
        void onFinish();
        void onResponse(JSONObject obj);
        void onResult(boolean success, int errorCode, String title, String message, boolean isNeedRetry);
        void onErrorCode(int errCode);
        void setLoading(boolean isLoading);
        void setRetryable(boolean isRetryable);
        void onDismiss();
        PromoManager getPromptHandler();
    }

    public PriceRequester() {

    }

    public PriceRequester(CheckoutFactory.CartType cartType) {
        paymentOption = cartType;
    }

    public void setCallback(PriceCallback callback) {
        this.callback = callback;
    }

    /**
     * Start fetch price
     * @param isFirstAttempt passed on as the last argument of {@link PriceCallback#onResult}
     */
    public void requestPrice(final boolean isFirstAttempt)
    {
        if (callback != null) {
            callback.onRequestStart();
            if (callback.getPromptHandler() != null) {
                callback.getPromptHandler().applyPromoCodes();
            }
        }

        String email = Account.getEmail();
        String filePath;
        // With a cart type, the order file is that type's export; otherwise the whole cart is
        // exported.
        if (paymentOption != null)
        {
            filePath = Cart.getInstance().exportJsonToFile(paymentOption);
        }
        else
        {
            filePath = Cart.getInstance().exportJsonToFile();
        }

        // Final copy of the export path, captured by both handlers so they can delete the file.
        final String capturedPath = filePath;

        ServerApi.ApiCallback apiCallback = new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The exported cart file is deleted once the request completes. A failed delete
                // is just logged.
                try {
                    File cartJsonFile = new File(capturedPath);
                    if (cartJsonFile.exists()) {
                        cartJsonFile.delete();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // optString gives an empty string when the response has no message.
                String message = obj.optString("message");
                try {
                    // The chargeback flag is reset to false whenever the response omits it, so an
                    // earlier true does not carry over.
                    if (obj.has("elv_chargeback")) {
                        Account.setIsELVChargeback(obj.getBoolean("elv_chargeback"));
                    } else {
                        Account.setIsELVChargeback(false);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (callback != null)
                {
                    callback.onResponse(obj);
                    // onResponse and onFinish come before onResult, and only onResult is guarded
                    // against exceptions thrown by the callback.
                    callback.onFinish();
                }
                try {
                    if (callback != null)
                    {
                        // Success always reports errorCode -1 and a null title.
                        callback.onResult(true, -1, null, message, isFirstAttempt);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject obj) {
                File cartJsonFile = new File(capturedPath);
                if (cartJsonFile.exists()) {
                    cartJsonFile.delete();
                }
                if (callback == null) {
                    return;
                }

                // Missing fields default to 0 and empty strings through optInt and optString.
                int errorCode = obj != null ? obj.optInt("error") : 0;
                String source = obj != null ? obj.optString("promoType") : "";
                String message = obj != null ? obj.optString("message") : "";
                String title = obj != null ? obj.optString("title") : "";

                // With no body at all, the generic price-error string from resources replaces the
                // message, the title passed is empty and the code is 0.
                if (obj == null)
                {
                    callback.setLoading(true);
                    callback.onResult(false, errorCode, title, PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody), isFirstAttempt);
                    callback.onErrorCode(-1);
                } else {
                    if (errorCode == 26 && callback != null)
                    {
                        callback.onErrorCode(errorCode);
                    }
                    // A promoType of user ends handling here: extra promo codes are cleared, retry
                    // is turned off and onDismiss follows onResult, so neither the promo handler
                    // nor the message checks below run.
                    if (source.equalsIgnoreCase("user")) {
                        if (callback != null) {
                            if (callback.getPromptHandler() != null)
                            {
                                callback.getPromptHandler().clearExtraPromoCode();
                            }
                            callback.setRetryable(false);
                            callback.onErrorCode(-1);
                            callback.onResult(false, errorCode, title, message, isFirstAttempt);
                            callback.onDismiss();
                            return;
                        }
                    }
                    else if (callback != null && callback.getPromptHandler() != null)
                    {
                        // the promo handler decides how the error is followed up
                        int action = callback.getPromptHandler().updatePromoStatus(errorCode, source);
                        // Action 0 disables retry, 3 forwards the error code and 1 sets loading;
                        // other values change nothing before the message handling below.
                        switch (action)
                        {
                            case 0:
                                callback.setRetryable(false);
                                break;

                            case 3:
                                callback.onErrorCode(errorCode);
                                break;

                            case 1:
                                callback.setLoading(true);
                                break;

                            default:
                                break;
                        }
                    }

                    // An empty server message falls back to the generic error text and ends with
                    // onErrorCode(-1). For example, code 26 with no message calls onErrorCode(26)
                    // and later onErrorCode(-1).
                    if (TextUtils.isEmpty(message))
                    {
                        callback.setLoading(true);
                        callback.onResult(false, errorCode, title, PurpleRainApp.getLastInstance().getResources().getString(R.string.strGetPriceErrorBody), isFirstAttempt);
                        callback.onErrorCode(-1);
                    }
                    else
                    {
                        // Code 11 is forwarded before onResult. For instance, error 11 with
                        // message x and no promo handler yields onErrorCode(11), then
                        // onResult(false, 11, title, x, isFirstAttempt).
                        if (errorCode == 11 && callback != null)
                        {
                            callback.onErrorCode(errorCode);
                        }
                        try {
                            if (callback != null)
                            {
                                callback.onResult(false, errorCode, title, message, isFirstAttempt);
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };

        // The request is only handed to ServerApi here; the handlers above run when ServerApi
        // reports the result.
        ServerApi.getsInstance().getPrice(email, filePath, apiCallback);
    }
}
