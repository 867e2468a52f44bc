/*
 * Runs the review step of a self-service reprint. onCreate reads the intent action to choose
 * between normal review and reprint mode, and keeps the order id, option ids and original address
 * id. onResume then hosts a fresh SelfServiceReviewAddressFragment, given the original address id
 * when there is one. Submission goes through SelfServiceOrderHelper.submitReprintOrder with the
 * type "reprint", either from gotoNext or from submitReprint, which can stop on a same-address
 * dialog first. changeAddress opens ManageAddressActivity in reprint mode. Results 101, 997 and
 * 998 lead back into submitReprint or a fragment refresh, and a progress dialog shown before
 * submission is dismissed in onDestroy.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;

/**
 * Review screen for a self-service reprint. The fragment shows the address, and this activity
 * submits the reprint through SelfServiceOrderHelper.
 */
@SuppressLint({"NewApi", "ParserError"})
public class SelfServiceReviewAddressActivity extends FBYActivity{

    // Intent action for the plain review path; when the incoming action matches it, onCreate
    // leaves the mode as ACTION_NORMAL.
    public static String normalReviewAction = "com.purplerain.shipingaddress.review.normal";
    private ActionBar actionBar;
    private SelfServiceReviewAddressFragment fragment = null;
    // Each onCreate starts this as ACTION_NORMAL; submitReprint only acts in the self-service
    // change-address or reprint modes and does nothing otherwise.
    private ManageAddressActivity.Mode addressMode;
    private Context context;
    private ProgressDialog progressDialog;

    // The order id, option ids and original address id are only filled from a reprint intent; with
    // any other action they stay null.
    private String orderId = null;
    private String addressId = null;
    // When null, submitReprint checks for the same address and shows the progress dialog first;
    // when set, both steps are skipped and the order is submitted at once.
    private String[] optionIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            this.context = this;
            setContentView(R.layout.address_review_activity);

            ActionBarHelper.CommonSetActionbarIcon(SelfServiceReviewAddressActivity.this);

            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.actionBar = getSupportActionBar();
            this.actionBar.setDisplayHomeAsUpEnabled(true);

            setTitle(AppResources.getString(R.string.TXT_TITLE_REVIEW_ADDRESS));

            try{

                // The defaults are set before the intent is read, so an unknown action, or an
                // exception while reading it, leaves normal mode with no original address.
                this.addressMode = ManageAddressActivity.Mode.ACTION_NORMAL;
                this.addressId = null;

                Intent intent = getIntent();
                if(intent != null) {
                    if (intent.getAction().equals(SelfServiceReviewAddressActivity.normalReviewAction)) {
                        this.addressMode = ManageAddressActivity.Mode.ACTION_NORMAL;
                    } else if (intent.getAction().equals(ManageAddressActivity.actionReprint)) {
                        // The reprint action carries the original address id. It is passed to the
                        // fragment and compared against the selected address in submitReprint.
                        this.addressId = intent.getStringExtra(ManageAddressActivity.selfserviceAddressIdOriginalKey);
                        this.addressMode = ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT;
                        // Extras are copied only when their key is present, so a reprint intent
                        // without them keeps orderId or optionIds null.
                        if (intent.getExtras().containsKey("orderId")) {
                            orderId = intent.getStringExtra("orderId");
                        }
                        if (intent.getExtras().containsKey("optionIds")) {
                            optionIds = intent.getStringArrayExtra("optionIds");
                        }
                    }
                }
            }catch(Exception e){
                // Failures while reading the intent are only printed, while the outer catch
                // reports to ErrorLog; either way the screen stays open with whatever fields were
                // already set.
                e.printStackTrace();
            }
        }catch(Exception e){
            ErrorLog.sendExceptionToGA(e);
        }
    }

    public String getSelfServiceOrderId() {
        return this.orderId;
    }
    @Override
    protected void onDestroy() {
        // The dialog is tied to this window, so it is dismissed before the activity is torn down.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Resets the stored page number and unregisters the promo receiver that onResume
        // registers, so each resume and pause stay paired.
        PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);
        unregisterPromoReceiver();
        super.onPause();
    }
    @Override
    protected void onResume() {

        TrackerHelper.sendTaplyticsView(this.context, "Shipping Address - ReviewAddress");
        try {
            // A new fragment is built on every resume, and replace swaps out the previous one, so
            // it always receives the current addressId.
            fragment = new SelfServiceReviewAddressFragment();

            if(this.addressId != null){
                Bundle args = new Bundle();
                args.putString(ManageAddressActivity.selfserviceAddressIdOriginalKey,
                        this.addressId);
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, fragment).commit();

        } catch (Exception ex) {
            ErrorLog.sendExceptionToGA(ex);
        }

        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoReceiver();
        super.onResume();
    }

    // Uses the original address when addressId is set, otherwise the address book's selected one,
    // and submits it straight away. Unlike submitReprint, there is no same-address check and no
    // progress dialog, and nothing happens without a fragment or an address.
    public void gotoNext(){
        if (fragment != null) {
            ShippingAddress selectedAddress = null;
            if (!TextUtils.isEmpty(addressId)) {
                selectedAddress = Account.getAddressBook().getAddressById(addressId);
            } else {
                selectedAddress = Account.getAddressBook().getSelectedAddress();
            }
            if (selectedAddress != null) {
                SelfServiceOrderHelper.getInstance().submitReprintOrder(SelfServiceReviewAddressActivity.this, orderId, optionIds, selectedAddress.id, "reprint");
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Locks the screen back to portrait whenever the configuration changes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch(Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        }catch(Exception e){
            ErrorLog.sendExceptionToGA(e);
        }
        // Every item is reported as handled, including items other than home.
        return true;
    }

    // Opens ManageAddressActivity with the reprint action and hands over the order id, the option
    // ids and the currently selected address as the original, so that screen keeps the same
    // reprint context.
    public void changeAddress() {
        Intent intent = new Intent();
        intent.setClass(this, ManageAddressActivity.class);
        intent.setAction(ManageAddressActivity.actionReprint);
        intent.putExtra("orderId", this.orderId);
        ShippingAddress shippingAddress = Account.getAddressBook().getSelectedAddress();
        if (shippingAddress != null) {
            intent.putExtra(ManageAddressActivity.selfserviceAddressIdOriginalKey,
                    shippingAddress.id);
        }
        intent.putExtra("optionIds", this.optionIds);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Result 101 carries the address chosen for submission. Only a non-empty id leads to
            // submitReprint.
            case 101:
                if (data != null) {
                    String forceAddressId = data.getStringExtra("addressid_tosubmit");
                    if (!TextUtils.isEmpty(forceAddressId)) {
                        // context is this activity, set in onCreate, so the cast calls
                        // submitReprint on the same instance.
                        if (context != null) {
                            ((SelfServiceReviewAddressActivity)context).submitReprint(forceAddressId);
                        }
                    }
                }
                break;

            // Results 997 and 998 only refresh the fragment's selected address; resultCode is not
            // checked.
            case 997:
            case 998:
                try {
                    if (fragment != null) {
                        fragment.refreshSelectedAddress();
                    }
                } catch (Exception ex) {
                    ErrorLog.sendExceptionToGA(ex);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // The address to submit is the forced id if it is non-empty, else the selected address id,
    // else null. For example, with addressId "A1" and optionIds null, a forced "a1" matches
    // ignoring case, so the same-address dialog shows and nothing is submitted; a forced "B2"
    // shows the progress dialog and submits B2.
    public void submitReprint(String forcedaddressId) {
        ShippingAddress shippingAddress = Account.getAddressBook().getSelectedAddress();
        String submitAddressId = !TextUtils.isEmpty(forcedaddressId) ? forcedaddressId
                : (shippingAddress != null ? shippingAddress.id : null);
        if (this.addressMode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS
            || this.addressMode == ManageAddressActivity.Mode.ACTION_SELF_SERVICE_REPRINT) {
            String originalAddressId = this.addressId;
            if (this.optionIds == null) {
                if (!TextUtils.isEmpty(originalAddressId) && !TextUtils.isEmpty(submitAddressId)
                        && originalAddressId.equalsIgnoreCase(submitAddressId)) {
                    // The OK button only closes the dialog; the return below leaves the order
                    // unsubmitted so another address can be picked.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                    builder.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    return;
                }
                showProgressDialog();
            }
            SelfServiceOrderHelper.getInstance().submitReprintOrder(SelfServiceReviewAddressActivity.this, this.orderId,
                    this.optionIds, submitAddressId, "reprint");
        }
    }

    // The dialog is created once and reused, and show is skipped when it is already visible, so
    // repeated submits do not stack dialogs.
    private void showProgressDialog() {
        if(this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(this.getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
        }
        if(!this.progressDialog.isShowing())
            this.progressDialog.show();
    }
}
