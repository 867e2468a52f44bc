/*
 * Hosts an address list fragment and runs in one of five modes, chosen in onCreate from the
 * launching Intent's action string. For the self-service modes it also reads the order id, the
 * option ids and the id of the address used before. The fragment's results arrive through
 * onActivityResult, which can call gotoNext. gotoNext and submitAddressChange then either store
 * the selected address in the Cart and open the shopping cart, finish with a result, or pass the
 * order to SelfServiceOrderHelper after refusing an unchanged address. Back navigation stores the
 * selected address, when there is one, in the Cart and reports RESULT_CANCELED.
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
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.SelfServiceOrderHelper;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.fptiles.ww.R;

@SuppressLint({"NewApi", "ParserError"})
public class ManageAddressActivity extends FBYActivity {
    // Each value is chosen by one action string below; ACTION_SELF_SERVICE_REPRINT comes from
    // actionReprint.
    public enum Mode {
         ACTION_NORMAL
        ,ACTION_DUPLICATE
        ,ACTION_EDITADDRESS
        ,ACTION_SELF_SERVICE_CHANGE_ADDRESS
        ,ACTION_SELF_SERVICE_REPRINT
     }

    // Callers set one of these as the Intent action. onCreate compares them with equals, so
    // unknown text leaves the mode at ACTION_NORMAL, and so does a missing action, because it
    // throws inside the inner try.
    public static String actionNormal = "com.purplerain.shipingaddress.manage.normal";
    public static String actionDuplicate = "com.purplerain.shipingaddress.manage.duplicate";
    public static String actionEditAddress = "com.purplerain.shipingaddress.manage.editaddress";
    public static String actionSelfServiceChangeAddress = "com.purplerain.shipingaddress.manage.selfservicechangeaddress";
    public static String actionReprint = "com.purplerain.shipingaddress.manage.reprint";
    // Extra key for the id of the address the order used before; it is compared case-insensitively
    // with the newly chosen id.
    public static String selfserviceAddressIdOriginalKey = "selfservice_addressid_original";

    private Context activityContext;
    private AddressListFragment addressFragment = null;
    protected Mode mode = Mode.ACTION_NORMAL;
    // Read from the "isReorder" extra; when true, onDestroy records a reorder cart change and
    // clears the cart items.
    protected boolean isReorder = false;
    private ProgressDialog progressDialog = null;
    // Filled only in the two self-service modes, and only when the extras contain "orderId";
    // optionIds is read only in reprint mode.
    private String orderId = null;
    private String selfserviceAddressIdOriginal = null;
    private String[] optionIds = null;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            activityContext = ManageAddressActivity.this;
            setContentView(R.layout.address_manage_activity);
            ActionBarHelper.CommonSetActionbarIcon(this);
            // If reading the intent fails, the fields keep what was set up to that point and the
            // screen is still built.
            try {
                mode = Mode.ACTION_NORMAL;
                selfserviceAddressIdOriginal = null;
                Intent intetn = getIntent();
                isReorder = intetn.getBooleanExtra("isReorder", false);
                if (null != intetn) {
                    if (intetn.getAction().equals(actionNormal)) {
                        mode = Mode.ACTION_NORMAL;
                    }
                    else if (intetn.getAction().equals(actionDuplicate)) {
                        mode = Mode.ACTION_DUPLICATE;
                    }
                    else if (intetn.getAction().equals(actionEditAddress))
                        mode = Mode.ACTION_EDITADDRESS;
                    else if (intetn.getAction().equals(actionSelfServiceChangeAddress)) {
                        // For both self-service modes the mode is assigned before getExtras is
                        // used, so a failure on the extras still leaves the self-service mode in
                        // place.
                        mode = Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS;
                        if (intetn.getExtras().containsKey("orderId"))
                            orderId = intetn.getStringExtra("orderId");
                        selfserviceAddressIdOriginal = intetn.getStringExtra(selfserviceAddressIdOriginalKey);
                    }
                    else if (intetn.getAction().equals(actionReprint)) {
                        selfserviceAddressIdOriginal = intetn.getStringExtra(selfserviceAddressIdOriginalKey);
                        mode = Mode.ACTION_SELF_SERVICE_REPRINT;
                        if (intetn.getExtras().containsKey("orderId"))
                            orderId = intetn.getStringExtra("orderId");
                        // When optionIds is present, gotoNext skips the same-address check and the
                        // progress dialog.
                        if (intetn.getExtras().containsKey("optionIds"))
                            optionIds = intetn.getStringArrayExtra("optionIds");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);


            // Every branch sets the same address book title, so the mode does not change the
            // title.
            if (mode == Mode.ACTION_DUPLICATE) {
                setTitle(AppResources.getString(R.string.TXT_ADDRESS_BOOK));
            }
            else if (mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
                setTitle(AppResources.getString(R.string.TXT_ADDRESS_BOOK));
            }
            else {
                setTitle(AppResources.getString(R.string.TXT_ADDRESS_BOOK));
            }
            // Each onCreate puts a new fragment into R.id.frag, and onActivityResult forwards
            // results to this instance.
            addressFragment = new AddressListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, addressFragment).commit();
        }
        catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }

    public Mode getMode() {
        return mode;
    }

    @Override
	protected void onDestroy() {
        // The dialog is dismissed before the window goes away, so a submission still showing
        // progress does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
		super.onDestroy();
        // A reorder session logs the cart change under the cart's guid, then clears the cart items
        // with the default scope.
        if (isReorder) {
            AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
            PurpleRainApp.getLastInstance().ClearCartItems(PurpleRainApp.ClearScope.Default);
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        doTrack();
    }

    protected void doTrack() {
        TrackerHelper.sendTaplyticsView(activityContext, "Shipping Address - ManageAddress");
    }

    /**
     * return the addressid of previous(original) selected address
     * null while not found
     */
    public String getSelfserviceAddressIDOriginal() {
        return selfserviceAddressIdOriginal;
    }

    // Branches by mode. Duplicate and edit copy the selected address into the Cart. Reprint checks
    // the address and submits. Normal returns RESULT_OK. ACTION_SELF_SERVICE_CHANGE_ADDRESS does
    // nothing here and uses submitAddressChange instead.
    public void gotoNext() {
        if (mode == Mode.ACTION_DUPLICATE || mode == Mode.ACTION_EDITADDRESS) {
            try {
                ShippingAddress address = Account.getAddressBook().getSelectedAddress();
                Cart.getInstance().putShippingAddress(address);
                // The cart keeps the chosen address while the address book's selection goes back
                // to its default address.
                if (mode == Mode.ACTION_DUPLICATE) {
                    Account.getAddressBook().selectAddress(Account.getAddressBook().getDefaultAddress().id);
                }
                else if (mode == Mode.ACTION_EDITADDRESS) {
                    ManageAddressActivity.this.finish();
                    return;
                }
            }
            catch (Exception e) {
                ErrorLog.sendExceptionToGA(e);
            }

            Intent intent = new Intent();

            // The mode is passed on to ShoppingCartActivity as the Intent action; an empty string
            // leaves the action unset.
            String strAction = "";
            if (this.mode == Mode.ACTION_NORMAL)
                strAction = ManageAddressActivity.actionNormal;
            else if (this.mode == Mode.ACTION_DUPLICATE)
                strAction = ManageAddressActivity.actionDuplicate;
            else if (this.mode == Mode.ACTION_EDITADDRESS)
                strAction = ManageAddressActivity.actionEditAddress;


            if (!strAction.isEmpty())
                intent.setAction(strAction);
            intent.setClass(this, ShoppingCartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
        else if (mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
            // 1. check if selected address the original address

            ShippingAddress address = Account.getAddressBook().getSelectedAddress();

            // Without optionIds, the selected id is compared case-insensitively with the original
            // one. For example, "A12" against "a12" counts as the same address: a dialog is shown
            // and nothing is submitted.
            if (optionIds == null) {
                String oriAddressId = getSelfserviceAddressIDOriginal();
                if (!TextUtils.isEmpty(oriAddressId) && !TextUtils.isEmpty(address.id) && oriAddressId.equalsIgnoreCase(address.id)) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                    adb.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS)
                            .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    AlertDialog ad = adb.create();
                    ad.show();
                    return;
                }

                showProgressDialog();
            }
            // optionIds may be null here; the helper receives the order id, the option ids, the
            // selected address id and the fixed kind "reprint".
            SelfServiceOrderHelper.getInstance().submitReprintOrder(this, this.orderId, this.optionIds, address.id, "reprint");
        }
        else if (mode == Mode.ACTION_NORMAL) {
            // ReviewAddressActivity.changeAddress waits for this with request code 998 and moves
            // to its next step on RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            super.onConfigurationChanged(config);

            // Portrait is requested again after every configuration change.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            setRequestedOrientation(orientation);
        }
        catch (Exception e) {
            ErrorLog.error(e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // The home arrow goes through onBackPressed, so it also updates the cart. True is
            // returned for every item.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
        }
        catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The selection is stored even when leaving, and RESULT_CANCELED tells callers such as
        // ReviewAddressActivity not to move forward.
        ShippingAddress address = Account.getAddressBook().getSelectedAddress();
        if (null != address)
        {
            Cart.getInstance().putShippingAddress(address);
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failure in the fragment is only printed, so the request-code check below still runs.
        try {
            if (addressFragment != null)
                addressFragment.onActivityResult(requestCode, resultCode, data);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Codes 101 and 102 advance with any result except RESULT_CANCELED. For example, RESULT_OK
        // on 102 calls gotoNext, while a cancel on 101 keeps the user here.
        if ((requestCode == 101 || requestCode == 102) && resultCode != RESULT_CANCELED) {
            gotoNext();
        }
    }

    public void submitAddressChange(String addressId) {
        // Modes other than the two self-service ones ignore this call.
        if (this.mode == Mode.ACTION_SELF_SERVICE_CHANGE_ADDRESS || this.mode == Mode.ACTION_SELF_SERVICE_REPRINT) {
            String oriAddressId = getSelfserviceAddressIDOriginal();
            // This is the same case-insensitive same-address refusal as in gotoNext, but it runs
            // no matter what optionIds holds and shows no progress dialog.
            if (!TextUtils.isEmpty(oriAddressId) && !TextUtils.isEmpty(addressId) && oriAddressId.equalsIgnoreCase(addressId)) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.CHANGE_ADDRESS_TITLE_SAME_ADDRESS);
                adb.setMessage(R.string.CHANGE_ADDRESS_TEXT_SAME_ADDRESS)
                        .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                AlertDialog ad = adb.create();
                ad.show();
                return;
            }

            SelfServiceOrderHelper.getInstance().confirmAddressChange(this, this.orderId, addressId);
        }
    }

    private void showProgressDialog() {
        // One dialog is created lazily and reused; isShowing prevents showing it twice on repeated
        // submits.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityContext);
            progressDialog.setMessage(getResources().getString(R.string.TXT_GETTING_HISTORY_MSG));
        }
        if (!progressDialog.isShowing())
            progressDialog.show();

    }

}
