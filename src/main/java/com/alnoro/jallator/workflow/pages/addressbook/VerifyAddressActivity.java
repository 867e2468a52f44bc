/*
 * Hosts the address verification step of checkout. The VerifyAddressMode extra picks
 * VerifyAddressFragment for VERIFY_ADDRESS and UpdateAddressFragment for anything else, along with
 * a matching title. The action-bar next item forwards to that fragment's NavigateNext.
 * changeAddress and gotoNext are the exits: the first returns, optionally with the
 * suggested-address result. The second goes to the upload progress screen while uploads are
 * unfinished, otherwise to the upsell or regular shopping cart depending on the upsell source, and
 * then finishes. A new intent recreates the activity so the mode is read again.
 */
package com.alnoro.jallator.workflow.pages.addressbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.helper.SmartyStreetsAPIHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellShoppingCartActivity;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.zalrolix.fptiles.ww.R;

public class VerifyAddressActivity extends FBYActivity {
    /**
     * VERIFY_ADDRESS selects the verify fragment and title; every other value, or a missing one,
     * gets the update fragment and the error title. navigateNext forwards only for VERIFY_ADDRESS,
     * UPDATE_ADDRESS and UPDATE_ADDRESS_MISSING, so CORRECT_ADDRESS gets no forwarding.
     */
    public enum VerifyMode {
        VERIFY_ADDRESS,
        UPDATE_ADDRESS,
        UPDATE_ADDRESS_MISSING,
        CORRECT_ADDRESS
    }

    public enum Address2Mode {
        NEED_ADDRESS2,
        NEED_ADDRESS2_NO_OTHER_ERROR,
        NORMAL_ADDRESS2
    }
    private ActionBar actionBar;
    private Context context;
    private VerifyAddressFragment verifyFragment = null;
    private UpdateAddressFragment updateFragment = null;
    /**
     * This default is kept only when the intent has no extras. With extras but no
     * "VerifyAddressMode" key, onCreate stores null, which takes the update-fragment branches.
     */
    private VerifyMode mode = VerifyMode.UPDATE_ADDRESS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);
            BrowserInfo.hideSoftKeyboard(this, getCurrentFocus());
            this.context = this;
            setContentView(R.layout.activity_verify_address);

            ActionBarHelper.CommonSetActionbarIcon(VerifyAddressActivity.this);

            getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            this.actionBar = getSupportActionBar();
            this.actionBar.setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            Bundle args = intent.getExtras();
            if (args != null) {
                this.mode = (VerifyMode)args.getSerializable("VerifyAddressMode");
            }
            if (this.mode == VerifyMode.VERIFY_ADDRESS) {
                setTitle(AppResources.getString(R.string.VERIFY_ADDRESS_VERIFY_TITLE));
            } else {
                setTitle(AppResources.getString(R.string.VERIFY_ADDRESS_ERROR_TITLE));
            }

        }catch(Exception e){
            ErrorLog.sendExceptionToGA(e);
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before recreate so the rebuilt activity's onCreate reads the mode
        // from the new intent rather than the old one.
        setIntent(intent);
        recreate();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Resets the stored page number and unregisters the promo receiver registered in onResume.
        PreferenceStore.instance().putInt("ShippingAddress_page_number", 0);
        unregisterPromoReceiver();
        super.onPause();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The next item is labelled continue for French and next otherwise; choosing it reaches
        // navigateNext through onOptionsItemSelected.
        ActionBarHelper.CommonMenuCreation(menu, (AppResources.isFR()) ? R.string.commmon_continue : R.string.TXT_NEXT, -1);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Back and next both set the verify_address_active preference to 1 before leaving
                // or advancing.
                PreferenceStore.instance().putInt("verify_address_active", 1);
                onBackPressed();
            }
            else if (item.getItemId() == R.id.navigate_next) {  //next
                PreferenceStore.instance().putInt("verify_address_active", 1);
                navigateNext();
            }
        }catch(Exception e){
            ErrorLog.sendExceptionToGA(e);
        }
        return true;
    }
    @Override
    protected void onResume() {
        SmartyStreetsAPIHelper.getsInstance().showDebugDialog(this);
        TrackerHelper.sendTaplyticsView(this.context, "Shipping Address - ReviewAddress");
        try {
            if (this.mode == VerifyMode.VERIFY_ADDRESS) {
                // Each fragment is created once per instance and reused on later resumes; replace
                // reattaches whichever one the mode selects.
                if (this.verifyFragment == null){
                    this.verifyFragment = new VerifyAddressFragment();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.frag, this.verifyFragment).commit();
            } else {
                if (this.updateFragment == null){
                    this.updateFragment = new UpdateAddressFragment();
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.frag, this.updateFragment).commit();
            }
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
        }
        PromoOverlayController.getInstance().showPromoOverlayDialog(this);
        registerPromoReceiver();
        super.onResume();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only result 998 is handled here, refreshing the selected address of whichever
            // fragment the mode uses.
            case 998:
                try {
                    if (this.mode == VerifyMode.VERIFY_ADDRESS) {
                        if (this.verifyFragment != null) {
                            this.verifyFragment.refreshSelectedAddress();
                        }
                    } else {
                        if (this.updateFragment != null) {
                            this.updateFragment.refreshSelectedAddress();
                        }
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
    /**
     * Result code 10 tells the caller to use the suggested address. It must be set before the
     * activity finishes to be delivered.
     */
    public void changeAddress(boolean useSuggested) {
        if (useSuggested) {
            setResult(10);
        }
        onBackPressed();
        finish();
    }
    public void gotoNext(ShippingAddress shipping_address) {
        BrowserInfo.hideSoftKeyboard(this, getCurrentFocus());
        // While the cart's uploads are unfinished, the user goes to FBYUploadingProgressActivity,
        // and the jumpParam bundle is passed through unchanged only for a new order.
        if (!Cart.getInstance().isUploadAllDone()) {
            Intent intent = new Intent();
            if (UpsellManager.getInstance().getOrderType() == UpsellManager.OrderType.NEW_ORDER) {
                //set payload
                Bundle intentBundle = this.getIntent().getBundleExtra("jumpParam");
                if (intentBundle != null) {
                    intent.putExtra("jumpParam", intentBundle);
                }
            }
            intent.setClass(this, FBYUploadingProgressActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } else {
            Intent intent = new Intent();
            // The "deeplink" and "drawer" sources go to the upsell cart with request 997, carrying
            // four values unpacked from jumpParam; any other source goes to ShoppingCartActivity
            // flagged as a new user.
            switch (UpsellManager.getInstance().getUpsellSource().getSourceName()) {
                case "deeplink":
                case "drawer":
                    //set payload
                    Bundle intentBundle = this.getIntent().getBundleExtra("jumpParam");
                    if (intentBundle != null) {
                        intent.putExtra("INTENT_PARAM_PRODUCT", intentBundle.getSerializable("INTENT_PARAM_PRODUCT"));
                        intent.putExtra("INTENT_PARAM_ORDER_ID", intentBundle.getSerializable("INTENT_PARAM_ORDER_ID"));
                        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", intentBundle.getSerializable("INTENT_PARAM_CHECKOUT_WAY"));
                        intent.putExtra("PayMethod", intentBundle.getSerializable("PayMethod"));
                    }
                    intent.setClass(this, UpsellShoppingCartActivity.class);
                    startActivityForResult(intent, 997);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    break;

                default:
                    intent.putExtra("isNewUser", true);
                    intent.setClass(this, ShoppingCartActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    break;
            }
        }

        // Reached on every path, so this screen closes once the next one has been launched.
        finish();
    }
    /**
     * Relays the next action to the fragment that matches the mode; nothing happens if that
     * fragment has not yet been created by onResume.
     */
    private void navigateNext() {
        if (mode == VerifyMode.VERIFY_ADDRESS) {
            if (verifyFragment != null) {
                verifyFragment.NavigateNext();
            }
        } else if (mode == VerifyMode.UPDATE_ADDRESS || mode == VerifyMode.UPDATE_ADDRESS_MISSING) {
            if (updateFragment != null) {
                updateFragment.NavigateNext();
            }
        }
    }
}
