/*
 * Turns each kind of payment input into a request object and sends it through the inherited
 * checkout or preCheckout. The request's buildParams supplies the payment fields. BaseCheckout
 * then adds the cart id, the upsell flags and the square-photo flag, uploads the cart file for the
 * request's cartType under the key Filedata, and reports the server's reply to the
 * PaymentCallback. SavedOrderManager is marked as checkout-clicked before each upload. That mark
 * is cleared, and the uploaded file deleted, only on success. Card, ELV, nonce and payment-id
 * inputs each have their own subclass.
 */
package com.alnoro.jallator.workflow.pages.payment.checkout;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.api.models.SamsungPayNonce;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.payment.PaymentCallback;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.CartType;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory.PaymentMethod;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checkout flow that uploads the cart file with payment fields. execute posts to the checkout
 * endpoint and executePreCheckout posts to the preCheckout endpoint; each public method hands a
 * request object to the inherited checkout or preCheckout.
 */
class PreCheckoutFlow extends CheckoutBase {
    /**
     * Shared send logic: subclasses only supply buildParams. Both send paths put the fixed keys
     * after it, so those keys overwrite any same-named keys a subclass returns.
     */
    private static abstract class BaseCheckout implements CheckoutCallback {
        /**
         * The constructor always replaces this default with the value it receives, null included.
         * That value then selects the cart file path.
         */
        CartType cartType = CartType.NORMAL_CART;

        public BaseCheckout(CartType cartType) {
            this.cartType = cartType;
        }

        /**
         * May return null. Both callers then start from an empty map instead.
         */
        public abstract HashMap<String, String> buildParams();

        @Override
        public void execute(final PaymentCallback callback) {
            // Any exception thrown here, including one from buildParams or the Cart lookups, is
            // only logged, and the callback is never called.
            try {
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String cartGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", cartGuid);
                params.put("support_post_upsell", "0");
                params.put("pretend_post_upsell", "1");
                // Sends "1" only when areAllCountedItemsSquare() is true, otherwise "0".
                params.put("is_all_square_photos", Cart.getInstance().areAllCountedItemsSquare() ? "1" : "0");
                // The file path depends on cartType. If no file exists at that path, no request is
                // sent and the callback is told the payment finished with an error.
                final File file = new File(Cart.getInstance().getCartFilePath(cartType));
                if (file.exists()) {
                    // The name sent is the cart GUID plus .json. For example, a GUID abc gives
                    // abc.json, whatever the local file is called.
                    params.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);
                    // Set before the request starts and cleared only in onSuccess, so after an
                    // error it stays set.
                    SavedOrderManager.setCheckoutClicked(true);
                    ServerApi.getsInstance().checkout(params, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            // The cart file is removed only once the server accepts it. On error
                            // it stays on disk, and a later call finds it again through
                            // file.exists.
                            file.delete();
                            if (callback != null) {
                                // Passes null as the payment method, whereas executePreCheckout
                                // hands back the caller's method.
                                callback.onPaymentCompleted(response, null);
                            }
                            SavedOrderManager.setCheckoutClicked(false);
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (callback != null) {
                                // Loading is hidden before the error is reported. The
                                // executePreCheckout error path calls only onPaymentError.
                                callback.onPaymentFinished();
                                callback.onPaymentError(error);
                            }
                        }
                    });
                } else if (callback != null) {
                    // No server call is made here. The error is reported as an empty JSONObject.
                    callback.onPaymentFinished();
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }

        @Override
        public void executePreCheckout(final PaymentCallback callback, final PaymentMethod paymentMethod) {
            // As in execute, an exception raised anywhere in this block is only logged.
            try {
                HashMap<String, String> params = buildParams();
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                String cartGuid = Cart.getInstance().getCartGuid();
                params.put("cartID", cartGuid);
                params.put("support_post_upsell", "0");
                params.put("pretend_post_upsell", "1");
                params.put("is_all_square_photos", Cart.getInstance().areAllCountedItemsSquare() ? "1" : "0");
                final File file = new File(Cart.getInstance().getCartFilePath(cartType));
                if (file.exists()) {
                    params.put("fileName", cartGuid + ".json");
                    HashMap<String, File> files = new HashMap<String, File>();
                    files.put("Filedata", file);
                    SavedOrderManager.setCheckoutClicked(true);
                    // Same payload as submit, but sent to preCheckout. The chosen payment method
                    // is passed through to onPaymentCompleted.
                    ServerApi.getsInstance().preCheckout(params, files, new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            file.delete();
                            if (callback != null) {
                                callback.onPaymentCompleted(response, paymentMethod);
                            }
                            // Cleared after the callback has run, so code inside
                            // onPaymentCompleted still sees the checkout-clicked mark set.
                            SavedOrderManager.setCheckoutClicked(false);
                        }

                        @Override
                        public void onError(JSONObject error) {
                            if (callback != null) {
                                callback.onPaymentError(error);
                            }
                        }
                    });
                } else if (callback != null) {
                    // A missing cart file reports an empty JSONObject through onPaymentError
                    // alone, with no onPaymentFinished before it.
                    callback.onPaymentError(new JSONObject());
                }
            } catch (Exception e) {
                AppLogger.error(e.toString());
            }
        }
    }

    /**
     * Class for Credit Card Checkout operation
     */
    private static class CreditCardCheckout extends BaseCheckout {
        /**
         * Card fields are kept as given until buildParams passes them to the shared card-parameter
         * helper.
         */
        String cardNumber;
        String expiryMonth;
        String expiryYear;
        String cvv;
        boolean isPrimary;
        boolean rememberCard;
        boolean useSavedCard;
        boolean saveCard;

        public CreditCardCheckout(String cardNumber, String expiryMonth, String expiryYear, String cvv,
                                  boolean isPrimary, boolean rememberCard,
                                  boolean useSavedCard, CartType cartType, boolean saveCard) {
            super(cartType);
            this.cardNumber = cardNumber;
            this.expiryMonth = expiryMonth;
            this.expiryYear = expiryYear;
            this.cvv = cvv;
            this.isPrimary = isPrimary;
            this.rememberCard = rememberCard;
            this.useSavedCard = useSavedCard;
            this.saveCard = saveCard;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // The helper's map is returned unchanged, and BaseCheckout puts the fixed keys into
            // it, so that map must accept put calls. If it throws there, the error is only logged.
            return getBaseCCParamters(cardNumber, cvv, rememberCard,
                    expiryMonth, expiryYear, isPrimary, useSavedCard, saveCard);
        }
    }
    /**
     * Class for ELV checkout operation
     */
    private static class ElvCheckout extends BaseCheckout {
        /**
         * Always elv. It is passed to the ELV helper as the payment type.
         */
        String paymentType = "elv";
        String accountHolder;
        String bankCode;
        String accountNumber;
        String bankName;
        String city;
        String rechargeAgreementId;
        boolean saveForUser;

        public ElvCheckout(String accountHolder, String bankCode, String accountNumber, String bankName,
                           String city, String rechargeAgreementId, boolean saveForUser, CartType cartType) {
            super(cartType);
            this.accountHolder = accountHolder;
            this.bankCode = bankCode;
            this.accountNumber = accountNumber;
            this.bankName = bankName;
            this.city = city;
            this.rechargeAgreementId = rechargeAgreementId;
            // A null agreement id is stored as an empty string, so the helper never receives null
            // for it.
            if (rechargeAgreementId == null) {
                this.rechargeAgreementId = "";
            }
            this.saveForUser = saveForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            return getBaseELVParamters(paymentType, accountHolder, bankCode, accountNumber,
                    bankName, city, rechargeAgreementId, saveForUser);
        }
    }

    /**
     * Class for Payment Nonce Checkout operation
     */
    private static class NonceCheckout extends BaseCheckout {
        boolean payAgain;
        String rechargeAgreementId;
        String origOrder;
        PaymentMethodNonce paymentNonce;
        boolean useSavedNonce;
        PaymentMethod paymentMethod;
        boolean rememberForUser;

        public NonceCheckout(boolean payAgain, String rechargeAgreementId, String origOrder,
                             PaymentMethodNonce paymentNonce, boolean useSavedNonce, CartType cartType,
                             PaymentMethod paymentMethod, boolean rememberForUser) {
            super(cartType);
            this.payAgain = payAgain;
            this.rechargeAgreementId = rechargeAgreementId;
            this.origOrder = origOrder;
            this.paymentNonce = paymentNonce;
            this.useSavedNonce = useSavedNonce;
            this.paymentMethod = paymentMethod;
            this.rememberForUser = rememberForUser;
        }

        @Override
        public HashMap<String, String> buildParams() {
            // Every request carries rdoPaymentOption set to bt. With a null nonce, that is the
            // only key this method adds.
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams.put("rdoPaymentOption", "bt"); // brain tree
                String nonceOption = null;
                if (paymentNonce != null) {
                    postParams.put("payment_nonce", paymentNonce.getNonce());

                    // The nonce's class decides nonceOption, and the first matching branch wins.
                    // For example, a PayPalAccountNonce gives OTCH, while a nonce of no listed
                    // class leaves nonceOption null.
                    if (paymentNonce instanceof GooglePaymentCardNonce) {
                        nonceOption = "GPAY";
                    } else if (paymentNonce instanceof SamsungPayNonce) {
                        nonceOption = "SAMS";
                    } else if (paymentNonce instanceof PayPalAccountNonce) {
                        nonceOption = "OTCH";
                    } else if (paymentNonce instanceof LocalPaymentResult) {
                        // For local payments the caller's PaymentMethod picks the code, for
                        // example P24 gives P24. Any other method, such as SOFORT, leaves it null.
                        if (paymentMethod == PaymentMethod.IDEAL) {
                            nonceOption = "IDEL";
                        } else if (paymentMethod == PaymentMethod.BANCONTACT) {
                            nonceOption = "BNCT";
                        } else if (paymentMethod == PaymentMethod.P24) {
                            nonceOption = "P24";
                        } else if (paymentMethod == PaymentMethod.SOFORT_BRAIN_TREE) {
                            nonceOption = "KPNS";
                        }
                    } else if (paymentNonce instanceof CardNonce) {
                        // Only card nonces add the last four digits, the agreement id when
                        // present, and remembered_for_user, which is always sent as 1 or 0.
                        nonceOption = "CC";
                        CardNonce cardNonce = (CardNonce) paymentNonce;
                        postParams.put("cc_num_last4", cardNonce.getLastFour());
                        // TextUtils.isEmpty is true for both null and empty text, so either kind
                        // of agreement id is left out.
                        if (!TextUtils.isEmpty(rechargeAgreementId)) {
                            postParams.put("recharge_agreement_id", rechargeAgreementId);
                        }
                        if (rememberForUser) {
                            postParams.put("remembered_for_user", "1");
                        } else {
                            postParams.put("remembered_for_user", "0");
                        }
                    }

                }

                // The nonceOption key is omitted entirely when no branch set a code, rather than
                // being sent as an empty value.
                if (!TextUtils.isEmpty(nonceOption)) {
                    postParams.put("nonceOption", nonceOption);
                }
            } catch (Exception e) {
                // If a step fails part way, the keys already put stay in the map, and that partly
                // filled map is still returned.
                AppLogger.sendExceptionToGA(e);
            }

            return postParams;
        }

    }

    /**
     * Class for Payment ID Checkout operation
     */
    private static class PaymentIdCheckout extends BaseCheckout {
        /**
         * Sent as paymentID. It is the only key this request adds before BaseCheckout adds its
         * fixed keys.
         */
        private String paymentId;

        public PaymentIdCheckout(CartType cartType, String paymentId) {
            super(cartType);
            this.paymentId = paymentId;
        }

        @Override
        public HashMap<String, String> buildParams() {
            HashMap<String, String> postParams = new HashMap<>();
            try {
                postParams.put("paymentID", paymentId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return postParams;
        }
    }

    /**
     * Wraps the card arguments in a CreditCardCheckout and hands it, with the callback, to the
     * inherited checkout.
     */
    @Override
    public void checkoutWithCard(PaymentCallback callback, String cardNumber, String expiryMonth,
                                   String expiryYear, String cvv, boolean isPrimary, boolean rememberCard, String origOrder,
                                   boolean payAgain, boolean useSavedCard, CartType cartType, boolean saveCard) {

        CreditCardCheckout creditCardCheckout = new CreditCardCheckout(cardNumber, expiryMonth, expiryYear, cvv, isPrimary,
                rememberCard, useSavedCard, cartType, saveCard);
        checkout(callback, creditCardCheckout);

    }

    /**
     * The chosen PaymentMethod travels with the nonce into NonceCheckout, where it selects the
     * code for local-payment nonces.
     */
    @Override
    public void checkoutWithNonce(PaymentCallback callback,
                              String rechargeAgreementId, boolean payAgain, String origOrder, PaymentMethodNonce nonce,
                              boolean useSavedNonce, CartType cartType, PaymentMethod paymentMethod,
                              boolean rememberForUser) {
        NonceCheckout nonceCheckout = new NonceCheckout(payAgain, rechargeAgreementId, origOrder, nonce, useSavedNonce, cartType,
                paymentMethod, rememberForUser);
        checkout(callback, nonceCheckout);
    }

    /**
     * The ELV details go to ElvCheckout, which turns a null agreement id into an empty string
     * before anything is sent.
     */
    @Override
    public void checkoutWithElv(PaymentCallback callback, String accountHolder,
                            String bankCode, String accountNumber, String bankName, String city, String rechargeAgreementId,
                            String origOrder, boolean payAgain, boolean saveForUser, CartType cartType) {
        ElvCheckout elvCheckout = new ElvCheckout(accountHolder, bankCode, accountNumber, bankName, city, rechargeAgreementId,
                saveForUser, cartType);
        checkout(callback, elvCheckout);
    }

    /**
     * Goes through preCheckout rather than checkout. The paymentMethod is given separately so that
     * it can be handed back in onPaymentCompleted.
     */
    @Override
    public void preCheckoutWithPaymentId(PaymentCallback callback, CartType cartType, String paymentId,
                                 PaymentMethod paymentMethod) {
        preCheckout(callback, new PaymentIdCheckout(cartType, paymentId), paymentMethod);
    }

}
