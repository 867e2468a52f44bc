/*
 * Runs the self-service actions on a placed order: changing its address, cancelling, reprinting,
 * reordering, ordering adhesives and sending order requests, along with the dialogs and navigation
 * these need. Each server action opens the shared progress dialog and calls a ServerApi method.
 * Its callback closes the dialog and then either opens a confirm screen or hands the response JSON
 * to processErrorMessage. processErrorMessage picks a dialog from the JSON's error field and from
 * a from value set by the calling action. One shared instance also keeps state between screens:
 * the cart order id and tag set by openShoppingCart and cleared by clearCart, the selected order
 * passed on to the reprint confirm screen, and the ids of orders whose adhesives order succeeded.
 */
package com.alnoro.jallator.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.ShippingAddressActions;
import com.jallator.shippingaddress.ShippingAddressListener;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.ServerApi.ApiCallback;
import com.alnoro.jallator.workflow.pages.account.AlbumPhotoLoader;
import com.alnoro.jallator.workflow.pages.account.MyOrderDetailActivity;
import com.alnoro.jallator.workflow.pages.account.OrderInfo;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ItemInfo;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.OrderState;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ShipState;
import com.alnoro.jallator.workflow.pages.account.OrderInfo.ShipmentInfo;
import com.alnoro.jallator.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.FeedbackQuestionActivity;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.orderconfirm.SelfServiceReprintOrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.shoppingcart.CartOrderInfo;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private and the only instance is created here, so every caller shares the
 * same fields, including the progress dialog and the cart id.
 */
public class SelfServiceOrderHelper {
    private static final String TAG = "l";
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static SelfServiceOrderHelper instance = new SelfServiceOrderHelper();
    /**
     * Holds the order ids, as passed in and still carrying any FP prefix, whose adhesives order
     * with from equal to reprint_adhesives got result true. Only submitAdhesivesOrder adds to it,
     * and nothing in this class clears it.
     */
    private List<String> reprintAdhesiveIds;
    /**
     * Holds the order ids of every other adhesives order that got result true, kept separate from
     * the reprint_adhesives ones by the from argument.
     */
    private List<String> adhesiveIds;
    /**
     * Set together with cartTag by openShoppingCart and reset to null by clearCart; hasCartOrderId
     * reports whether it is set.
     */
    private String cartOrderId;
    private String cartTag;
    /**
     * At most one progress dialog is held at a time, because showProgressDialog closes the
     * previous one before it opens another.
     */
    private ProgressDialog progressDialog;
    /**
     * Set through setSelectedOrder. When it is non-null, submitReprintOrder forwards its raw JSON
     * to the reprint confirm screen.
     */
    private OrderInfo selectedOrder;

    private SelfServiceOrderHelper() {
        this.reprintAdhesiveIds = new ArrayList<>();
        this.adhesiveIds = new ArrayList<>();
    }

    public static SelfServiceOrderHelper getInstance() {
        return instance;
    }

    /**
     * Returns the field itself, not a copy, so callers see later additions and their own changes
     * affect the helper.
     */
    public List<String> getReprintAdhesiveIds() {
        return this.reprintAdhesiveIds;
    }

    public List<String> getAdhesiveIds() {
        return this.adhesiveIds;
    }

    public String getCartOrderId() {
        return this.cartOrderId;
    }

    public String getCartTag() {
        return this.cartTag;
    }

    /**
     * Closes any current dialog first, so a second request never leaves an earlier dialog open and
     * unreferenced. The new dialog is indeterminate and the user can cancel it. If show throws,
     * the exception is swallowed and the field stays null, because dismissProgressDialog already
     * cleared it.
     */
    private void showProgressDialog(Context context, String title, String msg) {
        dismissProgressDialog();
        try {
            this.progressDialog = ProgressDialog.show(context, title, msg, false, true);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when no dialog is held. The field is set to null even if dismiss throws, so a
     * later call does not try the same dialog again.
     */
    public void dismissProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e) {
            }
            this.progressDialog = null;
        }
    }

    /**
     * The message depends on from: 2 gives the cancel-order text, 3 gives the change-address text,
     * and any other value, such as 1 or 0, gives the edit-book text. All three action flags are
     * false, so OK only closes the dialog, which the user can also cancel.
     */
    public void showUnableToChangeError(Activity activity, JSONObject jsonObject, String orderId, int from) {
        String message = from == 2 ? RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER) : from == 3 ? RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS) : RegionHelper.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK);
        showAlertDialog(activity, RegionHelper.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE), message, true, jsonObject, orderId, false, false, false);
    }

    /**
     * Used for error 20. Back-home defaults to true, so OK returns to the home screen unless the
     * JSON sets is_need_back_home to false.
     */
    private void showErrorWithBackHome(Activity activity, JSONObject jsonObject, String orderId) {
        showErrorDialog(activity, false, jsonObject, orderId, false, false, true);
    }

    /**
     * For from 3 or 1 the default keeps the user on the current screen; for any other value, such
     * as 2 from cancelOrder, the default is to go home. A JSON is_need_back_home value overrides
     * either default.
     */
    private void showDeliveryError(Activity activity, JSONObject jsonObject, String orderId, int from) {
        if (from == 3 || from == 1) {
            showErrorDialog(activity, false, jsonObject, orderId, false, false, false);
        } else {
            showErrorDialog(activity, false, jsonObject, orderId, false, false, true);
        }
    }

    /**
     * Each flag is read from the response and falls back to the matching argument when its key is
     * absent. Title and message come from the JSON; a missing title reads as an empty string,
     * which showAlertDialog replaces with a default.
     */
    private void showErrorDialog(Activity activity, boolean cancelable, JSONObject jsonObject, String orderId, boolean needDeleteBookDefault, boolean needEmailDefault, boolean needBackHomeDefault) {
        boolean needDeleteBook = jsonObject.optBoolean("is_need_delete_inprogress", needDeleteBookDefault);
        boolean needBackHome = jsonObject.optBoolean("is_need_back_home", needBackHomeDefault);
        boolean needEmail = jsonObject.optBoolean("is_need_email_form", needEmailDefault);
        showAlertDialog(activity, jsonObject.optString("title"), jsonObject.optString("message"), cancelable, jsonObject, orderId, needDeleteBook, needEmail, needBackHome);
    }

    /**
     * Returns without a dialog when activity is null. When the SelfServiceErrorCodeOption
     * preference is on, the text is prefixed with the error field, or -100 if that is missing:
     * error 19 with text Try later becomes [Error 19] Try later. On OK, back-home takes priority
     * over email, so when both flags are true only navigateToHome runs.
     */
    private void showAlertDialog(final Activity activity, String title, String text, final boolean cancelable, JSONObject jsonObject, final String orderId, final boolean needDeleteBook, final boolean needEmail, final boolean needBackHome) {
        if (activity == null) {
            ScreenLog.error(TAG, "showAlertDialog--->activity = null");
            return;
        }
        String errorCode = "";
        if (AppPreferences.instance().getBoolean("SelfServiceErrorCodeOption", false)) {
            int error = jsonObject.optInt("error", -100);
            errorCode = String.format(Locale.getDefault(), "[Error %d] %s", new Object[]{Integer.valueOf(error), text});
        } else {
            errorCode = text;
        }
        // A null or empty title falls back to a fixed string resource.
        if (TextUtils.isEmpty(title)) {
            title = RegionHelper.getString(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(errorCode).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (needBackHome) {
                    SelfServiceOrderHelper.this.navigateToHome(activity);
                } else if (needEmail) {
                    SelfServiceOrderHelper.this.openOrderFeedback(activity, orderId);
                }
            }
        }).setCancelable(cancelable).create().show();
    }

    /**
     * A plain notice: OK only closes it, and the user can also cancel it.
     */
    public void showMessageDialog(Activity activity, String message, String title) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).create().show();
    }

    /**
     * The caller's listener runs on Yes and receives the dialog, so it is responsible for closing
     * it; No only closes it. The dialog has no title.
     */
    public void confirmAction(Activity activity, OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(R.string.TXT_ARE_YOU_SURE).setPositiveButton(R.string.TXT_YES, listener).setNegativeButton(R.string.TXT_NO, (dialog, which) -> dismissDialog(dialog, which)).setCancelable(true).create().show();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * cancelOrder uses this to send every failure, including a null response, through
     * processErrorMessage with the real order id.
     */
    private void handleErrorResponse(Activity activity, JSONObject jsonObject, String orderId, int from) {
        processErrorMessage(activity, jsonObject, false, orderId, from);
    }

    /**
     * Routes a server error by its error field. 20 shows the server text and defaults to going
     * home. 19 goes to showDeliveryError with from. 21 shows fixed unable-to-change text chosen by
     * from. 17 shows the server text and opens the feedback form on OK. 22 opens the feedback form
     * straight away with no dialog. A null JSON or a null activity only logs. Callers pass from 3
     * for an address change, 2 for a cancel, 1 for a reprint or adhesives, and 0 for an order
     * request.
     */
    public void processErrorMessage(Activity activity, JSONObject jsonObject, boolean cancelable, String orderId, int from) {
        if (jsonObject != null) {
            if (activity == null) {
                ScreenLog.error(TAG, "processErrorMessage: activity = null");
                return;
            } else if (jsonObject.optInt("error") == 20) {
                showErrorWithBackHome(activity, jsonObject, orderId);
                return;
            } else if (jsonObject.optInt("error") == 19) {
                showDeliveryError(activity, jsonObject, orderId, from);
                return;
            } else if (jsonObject.optInt("error") == 21) {
                showUnableToChangeError(activity, jsonObject, orderId, from);
                return;
            } else if (jsonObject.optInt("error") == 17) {
                showAlertDialog(activity, jsonObject.optString("title"), jsonObject.optString("message"), false, jsonObject, orderId, false, true, false);
                return;
            } else if (jsonObject.optInt("error") == 22) {
                openOrderFeedback(activity, orderId);
                return;
            } else {
                // optInt reads a missing or non-numeric error as 0, so such responses land here
                // and get the server text with flags taken from the JSON.
                showErrorDialog(activity, true, jsonObject, orderId, false, false, false);
                return;
            }
        }
        ScreenLog.error(TAG, "processErrorMessage: error json = null");
    }

    /**
     * Opens the feedback form with the subject Order Problem and asks for a screenshot.
     */
    public void openOrderFeedback(Activity activity, String orderId) {
        openOrderFeedbackWithScreenshot(activity, orderId, true);
    }

    /**
     * Started for a result with request code 1011, so the answer comes back to the calling
     * activity's onActivityResult under that code. Priority High and type Other are fixed. The
     * order id travels as current_order_id, and is_from_selfservice is always true.
     */
    public void startFeedbackQuestion(Activity activity, String orderId, boolean needScreenShot, String subject) {
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", subject);
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        intent.putExtra("current_order_id", orderId);
        intent.putExtra("need_screen_shot", needScreenShot);
        intent.addCategory("android.intent.category.DEFAULT");
        activity.startActivityForResult(intent, 1011);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * Sends the same extras as startFeedbackQuestion plus tag, so a change to the extras in one of
     * them must be copied to the other.
     */
    public void startFeedbackQuestionWithTag(Activity activity, String orderId, boolean needScreenShot, String subject, String tag) {
        Intent intent = new Intent(activity, FeedbackQuestionActivity.class);
        intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject", subject);
        intent.putExtra("type", "Other");
        intent.putExtra("is_from_selfservice", true);
        intent.putExtra("current_order_id", orderId);
        intent.putExtra("need_screen_shot", needScreenShot);
        intent.putExtra("tag", tag);
        intent.addCategory("android.intent.category.DEFAULT");
        activity.startActivityForResult(intent, 1011);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    /**
     * Fixes the subject to Order Problem; openOrderFeedback is this method with the screenshot
     * flag set to true.
     */
    public void openOrderFeedbackWithScreenshot(Activity activity, String orderId, boolean needScreenShot) {
        startFeedbackQuestion(activity, orderId, needScreenShot, "Order Problem");
    }

    /**
     * Opens StartActivity with JUMP_TO_PAGE 0, then finishes the calling activity, so the caller
     * must not use it after this returns.
     */
    public void navigateToHome(Activity activity) {
        Intent intentReturnHome = new Intent(activity, StartActivity.class);
        intentReturnHome.addCategory("android.intent.category.DEFAULT");
        // An existing StartActivity is brought forward and everything above it is closed.
        // setFlags replaces any flags set earlier.
        intentReturnHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentReturnHome.putExtra("JUMP_TO_PAGE", 0);
        activity.startActivity(intentReturnHome);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * First resets the app's back-navigation state and records a returning-user event, then runs
     * the same navigation as navigateToHome, which does neither of these.
     */
    public void returnToHome(Activity activity) {
        ((PurpleRainApp) activity.getApplication()).handleBackNavigation(PurpleRainApp.BackNavigationAction.BacktoHome_ResetUpsell);
        TrackerHelper.doGADimensionByEvent(TrackerHelper.DimensionValue.Returning, "Dimension", "Home Shown", "Returning", 1L);
        getInstance().navigateToHome(activity);
    }

    /**
     * ServerUrls builds the tracking URL from the tracking number and carrier. The URL is shown in
     * WebViewActivity, passed under WebData in a bundle together with the title and DoneActionBar
     * set to false.
     */
    public void openTrackShipment(Activity activity, String tracking, String carrier) {
        String url = ServerUrls.getTrackShipmentUrl(tracking, carrier);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.addCategory("android.intent.category.DEFAULT");
        Bundle bundle = new Bundle();
        bundle.putString("WebData", url);
        bundle.putString("Title", RegionHelper.getString(R.string.TXT_TRACK_SHIPMENT));
        bundle.putBoolean("DoneActionBar", false);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Opens the address picker. Once an address is chosen, the picker is closed and
     * confirmAddressChange sends that address for the order without asking again.
     */
    public void selectAddressForOrder(final Activity activity, final String orderId, final String beforeChangeAddressId) {
        AddressManager.getInstance().selectAddress(activity, true, new ShippingAddressListener() {
            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                AddressManager.getInstance().dismiss(activity);
                SelfServiceOrderHelper.this.confirmAddressChange(activity, orderId, shippingAddress.id);
            }

            @Override
            public ShippingAddressActions getActions() {
                return null;
            }

            @Override
            public void onAddressRemoved(ShippingAddress shippingAddress) {
            }
        });
    }

    /**
     * Submits a reprint with the chosen address unless it matches addressId, compared without
     * regard to case. In that case only a same-address notice is shown and nothing is sent, so A12
     * and a12 count as the same. If either id is empty the two are treated as different and the
     * reprint is submitted.
     */
    public void reprintWithAddressSelection(final Activity activity, final String orderId, final String addressId, final String[] book_option) {
        AddressManager.getInstance().selectAddress(activity, true, new ShippingAddressListener() {
            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                AddressManager.getInstance().dismiss(activity);
                if (TextUtils.isEmpty(addressId) || TextUtils.isEmpty(shippingAddress.id) || !addressId.equalsIgnoreCase(shippingAddress.id)) {
                    SelfServiceOrderHelper.this.submitReprintOrder(activity, orderId, book_option, shippingAddress.id, "reprint");
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                alert.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                alert.create().show();
            }

            @Override
            public ShippingAddressActions getActions() {
                return null;
            }

            @Override
            public void onAddressRemoved(ShippingAddress shippingAddress) {
            }
        });
    }

    /**
     * Sends the new address. On result true it marks the address as used in the account's address
     * book, converts the response into a CartOrderInfo, and opens SelfServiceOrderConfirmActivity
     * with from changeAddress. A false result goes to processErrorMessage with from 3 and a null
     * order id, so a feedback form opened from there carries no order id. A null response only
     * closes the progress dialog.
     */
    public void confirmAddressChange(final Activity activity, String orderId, final String addressId) {
        showProgressDialog(activity, "", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ServerApi.getsInstance().changeOrderAddress(orderId, addressId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                ScreenLog.debug(TAG, "onSuccess: " + jsonObject);
                if (jsonObject == null || !jsonObject.optBoolean("result")) {
                    if (jsonObject != null) {
                        SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 3);
                    }
                    return;
                }
                Account.getAddressBook().markAddressUsed(addressId);
                CartOrderInfo orderSummary = new CartOrderInfo();
                CartOrderInfo.selfServiceConvertResponseToOrderInfo(jsonObject, orderSummary);
                Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                // Concatenating with an empty string stores the response as its JSON text. The
                // response cannot be null at this point, because of the check above.
                intent.putExtra("orderInfo", "" + jsonObject);
                intent.putExtra("OrderSummary", orderSummary);
                intent.putExtra("ShippingMethod", "");
                intent.putExtra("PayMethod", "");
                intent.putExtra("addressId", addressId);
                intent.putExtra("from", "changeAddress");
                intent.addCategory("android.intent.category.DEFAULT");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 3);
            }
        });
    }

    /**
     * Sends the request type, reason and comment for the order. On result true it shows the server
     * message in a dialog the user cannot cancel, and its OK returns home and finishes the
     * activity. Errors, and false results that have a body, go to processErrorMessage with from 0,
     * so error 21 shows the edit-book text.
     */
    public void submitOrderRequest(final Activity activity, String orderId, String requestType, String reason, String comment) {
        showProgressDialog(activity, "", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ServerApi.getsInstance().addGiftMessage(orderId, requestType, reason, comment, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                ScreenLog.debug(TAG, "onSuccess: " + jsonObject);
                if (jsonObject != null && jsonObject.optBoolean("result")) {
                    new AlertDialog.Builder(activity).setMessage(jsonObject.optString("message")).setCancelable(false).setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissAndGoHome(activity, dialog, which)).create().show();
                } else if (jsonObject != null) {
                    SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 0);
                }
            }

            // The activity is passed in explicitly so the lambda above only has to forward the
            // activity it captured.
            private void dismissAndGoHome(Activity target, DialogInterface dialog, int which) {
                dialog.dismiss();
                SelfServiceOrderHelper.this.navigateToHome(target);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 0);
            }
        });
    }

    /**
     * Stores the order id and tag before starting ShoppingCartActivity, so the cart screen can
     * read them through getCartOrderId and getCartTag; they stay set until clearCart. Exceptions
     * are printed and swallowed, and the id and tag are already stored at that point.
     */
    public void openShoppingCart(Activity activity, String orderId, String tag) {
        try {
            this.cartOrderId = orderId;
            this.cartTag = tag;
            Intent intent = new Intent();
            intent.setClass(activity, ShoppingCartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the reorder cart from the server into Cart. When albumId is non-empty and the activity
     * is not finishing, the progress dialog is left open here while AlbumPhotoLoader loads the
     * album. In that case the activity must implement AlbumPhotoLoader.Callback2, or the cast
     * throws ClassCastException. A warning and a message in the response each get their own alert,
     * with the warning shown first.
     */
    public void reorder(final Activity activity, String orderId, final String albumId) {
        showProgressDialog(activity, RegionHelper.getString(R.string.TXT_REORDER_PRINTS), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ServerApi.getsInstance().reorder(orderId, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject reorderObject;
                if (jsonObject.has("warning") && !jsonObject.optString("warning").isEmpty()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(R.string.TXT_REORDER).setMessage(jsonObject.optString("warning")).setPositiveButton(R.string.TXT_OK, null);
                    alert.show();
                }
                // The cart change is recorded and back navigation is reset before Cart is replaced
                // from reorderCart. An exception skips the rest of this block, but the message
                // alert and the dialog handling below still run.
                try {
                    reorderObject = jsonObject.optJSONObject("reorderCart");
                    AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
                    PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
                    Cart.getInstance().reorderFromJson(reorderObject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (jsonObject.has("message") && !jsonObject.optString("message").isEmpty()) {
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(activity);
                    alert2.setTitle(R.string.TXT_REORDER).setMessage(jsonObject.optString("message")).setPositiveButton(R.string.TXT_OK, null);
                    alert2.show();
                }
                // For a finishing activity, only the progress dialog is closed and no photos are
                // loaded.
                if (activity.isFinishing()) {
                    SelfServiceOrderHelper.this.dismissProgressDialog();
                } else if (albumId != null && !albumId.isEmpty()) {
                    AlbumPhotoLoader.getInstance().setListener((AlbumPhotoLoader.Callback2) activity);
                    AlbumPhotoLoader.getInstance().loadPhotos(albumId);
                } else {
                    SelfServiceOrderHelper.this.dismissProgressDialog();
                }
            }

            @Override
            public void onError(JSONObject jsonObject) {
                // Runs only while the activity is not finishing. showServerError then finishes the
                // activity when the user presses OK.
                if (!activity.isFinishing()) {
                    ScreenLog.debug("self service reorder fail:", jsonObject.toString());
                    SelfServiceOrderHelper.this.dismissProgressDialog();
                    SelfServiceOrderHelper.this.showServerError(activity, jsonObject.optString("title"), jsonObject.optString("message"));
                }
            }
        });
    }

    /**
     * Every FP is removed from the order id before it is sent, so FP123 goes out as 123, while the
     * lists store the id unchanged. The result flag is read with getBoolean, so a missing or
     * non-boolean result throws and is printed. The progress dialog is closed after the try block
     * in every case.
     */
    public void submitAdhesivesOrder(final MyOrderDetailActivity activity, final String orderId, String publicationId, String attr, final String from, int qty) {
        showProgressDialog(activity, "", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ServerApi.getsInstance().reprintAccessory(orderId.replace("FP", ""), publicationId, attr, from, qty, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    if (jsonObject.getBoolean("result")) {
                        SelfServiceOrderHelper.this.showMessageDialog(activity, RegionHelper.getString(R.string.TXT_ADHESIVES_MAGIC_ORDER_SEND), "");
                        if (from.equals("reprint_adhesives")) {
                            SelfServiceOrderHelper.this.reprintAdhesiveIds.add(orderId);
                        } else {
                            SelfServiceOrderHelper.this.adhesiveIds.add(orderId);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                SelfServiceOrderHelper.this.dismissProgressDialog();
            }

            @Override
            public void onError(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                try {
                    // A body with result false shows a fixed self-service message. A body with no
                    // boolean result makes getBoolean throw, and only then is processErrorMessage
                    // called with from 1. A null body also throws and reaches processErrorMessage,
                    // which only logs it.
                    if (!jsonObject.getBoolean("result")) {
                        SelfServiceOrderHelper.getInstance().showMessageDialog(activity, RegionHelper.getString(R.string.TXT_SELF_SERVICE_MSG), RegionHelper.getString(R.string.TXT_ADHESIVES_MAGIC_TITLE));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 1);
                }
            }
        });
    }

    /**
     * Book options are sent only for type "reprint" with options; without them, and for other
     * types, an empty list is sent.
     */
    public void submitReprintOrder(final Activity activity, String orderId, String[] options, final String addressId, String type) {
        showProgressDialog(activity, "", RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ArrayList<String> book_option = new ArrayList<>();
        if (type.equals("reprint") && options != null) {
            book_option.addAll(Arrays.asList(options));
        }
        // As in submitAdhesivesOrder, every FP is removed from the order id. Any response without
        // a true result goes to processErrorMessage with from 1, except a null one, which only
        // closes the progress dialog.
        ServerApi.getsInstance().reprint(orderId.replace("FP", ""), book_option, addressId, type, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                ScreenLog.debug(TAG, "onSuccess: " + jsonObject);
                if (jsonObject == null || !jsonObject.optBoolean("result")) {
                    if (jsonObject != null) {
                        SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 1);
                    }
                    return;
                }
                // These two run only once the result flag is true.
                Account.decreaseRemainReprintCount();
                Account.getAddressBook().markAddressUsed(addressId);
                // newOrderId is null when order_id is missing, and the confirm screen then
                // receives a null orderid extra.
                String newOrderId = jsonObject.optString("order_id", null);
                ArrayList<String> book_option_new = new ArrayList<>();
                ArrayList<String> deliverdates_new = new ArrayList<>();
                ArrayList<String> deliverdates_s_new = new ArrayList<>();
                // Each entry in list fills the same index in all three lists, so they stay
                // aligned: entry 0 with option_id 7 and delivered d1 puts 7 at index 0 of the
                // option ids and d1 at index 0 of the dates. Missing fields become empty strings.
                // A malformed entry ends the loop and keeps the entries read before it.
                if (jsonObject.opt("list") != null) {
                    try {
                        JSONArray details = jsonObject.getJSONArray("list");
                        if (details != null) {
                            int i = 0;
                            while (true) {
                                if (i >= details.length()) {
                                    break;
                                }
                                JSONObject option = details.getJSONObject(i);
                                String option_id = option.optString("option_id", "");
                                String delivered = option.optString("delivered", "");
                                String delivered_s = option.optString("delivered_s", "");
                                book_option_new.add(i, option_id);
                                deliverdates_new.add(i, delivered);
                                deliverdates_s_new.add(i, delivered_s);
                                i++;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Both stay -1 when shipping_time is absent. When it is present, a missing min or
                // max reads as 0.
                JSONObject jsonObjectTime = jsonObject.optJSONObject("shipping_time");
                int minDate = -1;
                int maxDate = -1;
                if (jsonObjectTime != null) {
                    minDate = jsonObjectTime.optInt("min");
                    maxDate = jsonObjectTime.optInt("max");
                }
                String shippingMethod = jsonObject.optString("shippingMethod", "");
                Intent intent = new Intent(activity, SelfServiceReprintOrderConfirmActivity.class);
                intent.putExtra("orderid", newOrderId);
                intent.putExtra("addressId", addressId);
                intent.putExtra("optionIds", book_option_new);
                intent.putExtra("deliverdates", deliverdates_new);
                intent.putExtra("deliverdates_s", deliverdates_s_new);
                intent.putExtra("shippingMethod", shippingMethod);
                intent.putExtra("minDate", minDate);
                intent.putExtra("maxDate", maxDate);
                // The extra is only sent if setSelectedOrder was called before the server replied.
                // The field keeps its value from earlier calls.
                if (SelfServiceOrderHelper.this.selectedOrder != null) {
                    intent.putExtra("selected_order", SelfServiceOrderHelper.this.selectedOrder.rawJson);
                }
                intent.addCategory("android.intent.category.DEFAULT");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                SelfServiceOrderHelper.getInstance().processErrorMessage(activity, jsonObject, true, null, 1);
            }
        });
    }

    /**
     * This does not cancel the order: OK only opens FeedbackCancelOrderQuestionActivity with the
     * order id, and cancelOrder is the call that contacts the server.
     */
    public void confirmCancelOrder(final Activity activity, final String orderId) {
        new AlertDialog.Builder(activity).setTitle(R.string.TXT_ARE_YOU_SURE).setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(activity, FeedbackCancelOrderQuestionActivity.class);
                intent.putExtra("orderId", orderId);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }
        }).setNegativeButton(R.string.TXT_NO_THANKS, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Returns without a dialog when activity is null. OK opens the feedback form for this order,
     * and No thanks only closes the dialog.
     */
    public void showCannotCancelDialog(final Activity activity, final String orderId) {
        if (activity == null) {
            ScreenLog.error(TAG, "showCannotCancelDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.TXT_ARE_YOU_SURE).setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderId);
            }
        }).setNegativeButton(R.string.TXT_NO_THANKS, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true).create().show();
    }

    /**
     * The buttons are the reverse of showCannotCancelDialog: OK only closes the dialog, and
     * Contact us opens the feedback form for this order.
     */
    public void showCannotCancelContactDialog(final Activity activity, final String orderId) {
        if (activity == null) {
            ScreenLog.error(TAG, "showCannotCancelDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(R.string.SS_CANNOT_CANCEL).setMessage(R.string.SS_CANNOT_CANCEL_BODY).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.contact_us, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SelfServiceOrderHelper.getInstance().openOrderFeedback(activity, orderId);
            }
        }).setCancelable(true).create().show();
    }

    /**
     * Shows the caller's title and message; OK only closes the dialog, and a null activity only
     * logs.
     */
    public void showCannotReprintDialog(Activity activity, String title, String message) {
        if (activity == null) {
            ScreenLog.error(TAG, "showCannotReprintDialog: context == null");
            return;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * On result true it opens the confirm screen with from cancel, converting orderInfo with
     * convertResponseToOrderInfo rather than the self-service converter used by
     * confirmAddressChange. A missing or malformed orderInfo leaves the summary empty. Any other
     * response goes to handleErrorResponse with from 2 and the real order id, so a feedback form
     * opened from the error dialog is tied to this order.
     */
    public void cancelOrder(final Activity activity, final String orderId, String reasonCode, String comment) {
        showProgressDialog(activity, RegionHelper.getString(R.string.TXT_CANCEL_ORDER), RegionHelper.getString(R.string.TXT_GETTING_HISTORY_MSG));
        ServerApi.getsInstance().cancelOrder(orderId, reasonCode, comment, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                ScreenLog.debug(TAG, "cancel order onSuccess: " + jsonObject);
                if (jsonObject != null && jsonObject.optBoolean("result")) {
                    if (activity == null) {
                        ScreenLog.error(TAG, "onSuccess: activity == null");
                        return;
                    }
                    CartOrderInfo orderSummary = new CartOrderInfo();
                    if (jsonObject.opt("orderInfo") != null) {
                        try {
                            CartOrderInfo.convertResponseToOrderInfo(jsonObject.getJSONObject("orderInfo"), orderSummary);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(activity, SelfServiceOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", "" + jsonObject);
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("from", "cancel");
                    intent.addCategory("android.intent.category.DEFAULT");
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    return;
                }
                SelfServiceOrderHelper.this.handleErrorResponse(activity, jsonObject, orderId, 2);
            }

            @Override
            public void onError(JSONObject jsonObject) {
                SelfServiceOrderHelper.this.dismissProgressDialog();
                SelfServiceOrderHelper.this.handleErrorResponse(activity, jsonObject, orderId, 2);
                ScreenLog.debug(TAG, "cancel order onFailed: " + jsonObject);
            }
        });
    }

    /**
     * An item in state 9 is never reorderable; a null item skips that check, and a null order
     * gives false. An order that is auto_sending, printing or on_hold qualifies only while
     * showCancelButton is set. Otherwise, with no shipment given, the order must be shipped and
     * none of its shipments dormant. With a shipment given, the order must be shipped and that
     * shipment not dormant. So a shipped order with one dormant shipment gives false for a null
     * shipment but true for another shipment that is not dormant.
     */
    public boolean canReorderItem(OrderInfo orderInfo, ItemInfo itemInfo, ShipmentInfo shipmentInfo) {
        if (itemInfo != null && itemInfo.state == 9) {
            return false;
        }
        if (orderInfo == null) {
            return false;
        }
        if ((orderInfo.orderState == OrderState.auto_sending || orderInfo.orderState == OrderState.printing || orderInfo.orderState == OrderState.on_hold) && orderInfo.showCancelButton) {
            return true;
        } else if (shipmentInfo == null) {
            if (orderInfo.orderState != OrderState.shipped || hasDormantShippedItem(orderInfo)) {
                return false;
            }
            return true;
        } else if (orderInfo.orderState == OrderState.shipped && shipmentInfo.status.shipState != ShipState.shipped_dormant) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for an order in auto_sending or printing that has showCancelButton set; unlike in
     * canReorderItem, on_hold does not count.
     */
    public boolean isSendingInProgress(OrderInfo orderInfo) {
        if (orderInfo == null || ((orderInfo.orderState != OrderState.auto_sending && orderInfo.orderState != OrderState.printing) || !orderInfo.showCancelButton)) {
            return false;
        }
        return true;
    }

    /**
     * A null order counts as not shown; otherwise this is the order's own flag.
     */
    public boolean isReprintMagicLevelShown(OrderInfo orderInfo) {
        if (orderInfo == null || !orderInfo.showReprintMagicLevelButton) {
            return false;
        }
        return true;
    }

    /**
     * A null order counts as not shown; otherwise this is the order's own flag.
     */
    public boolean isReprintAdhesivesShown(OrderInfo orderInfo) {
        if (orderInfo == null || !orderInfo.showReprintAdhesivesButton) {
            return false;
        }
        return true;
    }

    /**
     * orderInfo and each shipment's status must be non-null. A null or empty ships list gives
     * false, and the first dormant shipment ends the search.
     */
    public boolean hasDormantShippedItem(OrderInfo orderInfo) {
        if (orderInfo.ships != null && !orderInfo.ships.isEmpty()) {
            for (ShipmentInfo shipmentInfo : orderInfo.ships) {
                if (ShipState.shipped_dormant == shipmentInfo.status.shipState) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEditAllowed(OrderInfo orderInfo, int statusCode) {
        // True only for statusCode 41 or 35 on an order with neither contentBlock nor
        // photosRemoved. orderInfo must be non-null whenever the status code matches.
        if ((statusCode == 41 || statusCode == 35) && !orderInfo.contentBlock && !orderInfo.photosRemoved) {
            return true;
        }
        return false;
    }

    /**
     * orderInfo must be non-null; the answer is the order's showReorderButton flag.
     */
    public boolean isReprintAllowed(OrderInfo orderInfo, int statusCode) {
        return orderInfo.showReorderButton;
    }

    /**
     * A null title or message is replaced with the default server-error string. OK closes the
     * dialog and also finishes the activity, so the user leaves the screen that made the request.
     */
    public void showServerError(final Activity activity, String serverTitle, String serverMessage) {
        new AlertDialog.Builder(activity).setTitle(serverTitle == null ? RegionHelper.getString(R.string.DLG_TITLE_JALLATOR_SERVER_ERROR) : serverTitle).setMessage(serverMessage == null ? RegionHelper.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR) : serverMessage).setPositiveButton(R.string.TXT_OK, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
            }
        }).create().show();
    }

    /**
     * The order is kept until it is replaced. submitReprintOrder reads it only when its server
     * call succeeds, so the value at reply time is what gets sent.
     */
    public void setSelectedOrder(OrderInfo selectedOrder) {
        this.selectedOrder = selectedOrder;
    }

    /**
     * An empty string counts as no order id, the same as null.
     */
    public boolean hasCartOrderId() {
        return !TextUtils.isEmpty(this.cartOrderId);
    }

    /**
     * The cart is reset only when Cart reports that it was imported, but the stored order id and
     * tag are always dropped, so hasCartOrderId becomes false.
     */
    public void clearCart() {
        if (Cart.getInstance().isImported()) {
            Cart.getInstance().resetCart();
        }
        this.cartOrderId = null;
        this.cartTag = null;
    }
}
