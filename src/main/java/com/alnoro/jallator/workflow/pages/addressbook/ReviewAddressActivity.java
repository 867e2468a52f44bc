/*
 * Shows the shipping address for review in ReviewAddressFragment and moves checkout forward.
 * onResume rebuilds the fragment and registers promo overlay handling; onPause unregisters it and
 * resets a stored page number. gotoNext sends the user to the upload progress screen while uploads
 * are unfinished, otherwise to an upsell or standard shopping cart depending on the upsell source.
 * changeAddress opens ManageAddressActivity in normal mode, and onActivityResult refreshes the
 * fragment and continues only when an address was confirmed.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.zalrolix.fptiles.ww.R;

@SuppressLint({ "NewApi", "ParserError" })
public class ReviewAddressActivity extends FBYActivity {
    public static String actionReviewNormal = "com.purplerain.shipingaddress.review.normal";

    private Context context;
    // Stays null until the first onResume, so gotoNext and goToNextStep do nothing before then.
    private ReviewAddressFragment addressFragment = null;
    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            context = ReviewAddressActivity.this;
            setContentView(R.layout.address_review_activity);
            ActionBarHelper.CommonSetActionbarIcon(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            setTitle(AppResources.getString(R.string.TXT_TITLE_REVIEW_ADDRESS));

            // An entry is added to the cart's address log each time the screen is created.
            Cart.getInstance().addAdditionaAddressLog("Returning Address View");
        }
        catch (Exception ex) {
            ErrorLog.sendExceptionToGA(ex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        //clear page number
        PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);

        // Unregistering here pairs with registerPromoReceiver in onResume, so the receiver is
        // active only while the screen is in front.
        unregisterPromoReceiver();

        super.onPause();
    }

    @Override
    protected void onResume() {

        // All three view events are sent on every resume, not just on first display.
        TrackerHelper.sendTaplyticsView(context, "Shipping Address - ReviewAddress");
        TrackerHelper.sendView(this, "and_create_address");
        TrackerHelper.sendView(this, "com_create_address");

        try {
            // A new fragment replaces the previous one on each resume, so returning to this screen
            // shows a freshly built review.
            addressFragment = new ReviewAddressFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.frag, addressFragment).commit();
        }
        catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }

        // The promo overlay is shown and its receiver registered before super.onResume.
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoReceiver();
        super.onResume();
    }

    public void gotoNext() {
        if (addressFragment != null) {
                // uploading
                boolean bAllDone = Cart.getInstance().isUploadAllDone();
                // While uploads are unfinished, the upload progress screen opens without waiting
                // for a result; only a NEW_ORDER forwards the "jumpParam" bundle, unchanged.
                if (!bAllDone) {
                    Intent intent = new Intent();
                    if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
                        Bundle upsellParam = getIntent().getBundleExtra("jumpParam");
                        if (upsellParam != null) {
                            intent.putExtra("jumpParam", upsellParam);
                        }
                    }
                    intent.setClass(this, FBYUploadingProgressActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
                else
                {
                    Intent intent = new Intent();

                        // A source name of "deeplink" or "drawer" opens UpsellShoppingCartActivity
                        // with four values copied from "jumpParam"; any other name opens
                        // ShoppingCartActivity. Both use code 997, so the review refreshes on
                        // return.
                        String mode = UpsellManager.getInstance().getUpsellSource().getSourceName();
                        switch (mode) {
                            case "deeplink":
                            case "drawer":
                                Bundle upsellParam = getIntent().getBundleExtra("jumpParam");
                                if (upsellParam != null) {
                                    intent.putExtra("INTENT_PARAM_PRODUCT", upsellParam.getSerializable("INTENT_PARAM_PRODUCT"));
                                    intent.putExtra("INTENT_PARAM_ORDER_ID", upsellParam.getSerializable("INTENT_PARAM_ORDER_ID"));
                                    intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", upsellParam.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                                    intent.putExtra("PayMethod", upsellParam.getSerializable("PayMethod"));
                                }
                                intent.setClass(this, UpsellShoppingCartActivity.class);
                                startActivityForResult(intent, 997);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                break;
                            default:
                                intent.setClass(this, ShoppingCartActivity.class);
                                startActivityForResult(intent, 997);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                break;
                        }
                }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            super.onConfigurationChanged(config);

            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            // Portrait is requested again after every configuration change.
            setRequestedOrientation(orientation);
        }
        catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The label is commmon_continue when AppResources.isFR() is true, otherwise TXT_NEXT;
        // onOptionsItemSelected reacts to R.id.navigate_next.
        ActionBarHelper.CommonMenuCreation(menu, AppResources.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT, -1);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Home goes through onBackPressed, and true is returned for every item.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
            }
            else if (item.getItemId() == R.id.navigate_next) {
                goToNextStep();
            }
        }
        catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The upsell manager's selected cart item is cleared before the screen closes.
        UpsellManager.getInstance().clearSelectedCartItem();
        super.onBackPressed();
    }

    public void changeAddress() {
        // go to manage address
        Intent intent = new Intent();
        // Normal mode makes ManageAddressActivity return RESULT_OK on confirm and RESULT_CANCELED
        // on back, which code 998 below distinguishes.
        intent.setClass(this, ManageAddressActivity.class);
        intent.setAction(ManageAddressActivity.actionNormal);
        startActivityForResult(intent, 998);
        overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 997 only refreshes the address, whatever the result. Code 998 refreshes and
        // continues only on RESULT_OK, so a cancelled address change leaves the user here. Other
        // codes go to the superclass.
        switch (requestCode) {
            case 997:
                try {
                    if (addressFragment != null)
                        addressFragment.refreshSelectedAddress();
                }
                catch (Exception ex) {
                    ErrorLog.sendExceptionToGA(ex);
                }
                break;

            case 998:
                try {
                    if (addressFragment != null)
                        addressFragment.refreshSelectedAddress();
                    if (resultCode == RESULT_OK) {
                        goToNextStep();
                    }
                }
                catch (Exception ex) {
                    ErrorLog.sendExceptionToGA(ex);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void goToNextStep() {
        // Nothing happens if no fragment has been created yet by onResume.
        if (addressFragment != null) {
            addressFragment.NavigateNext();
        }
    }
}
