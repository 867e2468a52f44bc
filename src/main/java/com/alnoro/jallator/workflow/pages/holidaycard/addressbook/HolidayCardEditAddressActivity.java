/*
 * Holiday card version of the address editing screen. It reports a screen view by user mode. After
 * an address is entered, it either stores the address in the holiday card cart and moves on, or
 * sends an edit whose JSON result is applied to the account address book. For new users, gotoNext
 * picks the next screen by whether the photo upload for the last edited template is done: the
 * upload screen if it is not, otherwise the shopping cart. getCurrentPhotoBookUploadAllDone makes
 * the same choice after closing its progress dialog. Both paths share state through the
 * MDHolidayCardCart singleton and the Account address book.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.addressbook;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.workflow.pages.addressbook.EditAddressActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayCardEditAddressActivity extends EditAddressActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void doTrack() {
        // New-user mode is tracked under its own name; every other mode is reported as a returning
        // user.
        if(this.mode == EditAddressActivity.EditMode.ACTION_NEW_USER) {
            TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - New User");
        }
        else {
            TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - Returning User");
        }
    }

    @Override
    public void gotoNext(boolean isResetAccountInfo, String addressID, ShippingAddress shippingAddress) {
        // With no address book fragment the call does nothing in either mode.
        if (this.addressBookFragment != null) {
            if (this.mode == EditAddressActivity.EditMode.ACTION_NEW_USER) {
                try {
                    this.addressBookFragment.saveToCart(shippingAddress);

                    // When account info must be reset, resetAccountInformation takes over and no
                    // next screen is opened here.
                    if (isResetAccountInfo) {
                        resetAccountInformation(addressID);
                    } else {
                        // Routing depends on the upload state of the template last edited in the
                        // cart: not done opens the upload screen with a fade, done opens the cart
                        // with isNewUser set to true.
                        if (!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(MDHolidayCardCart.getInstance().getLastEditTemplateId())) {
                            Intent intent = new Intent();
                            intent.setClass(this, MDHolidayCardUploadActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.no_animation);

                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("isNewUser", true);
                            intent.setClass(this, PTHolidayCardShoppingCartActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                        }
                    }

                } catch (Exception e) {
                    // A failure, for example in saveToCart, is only printed and no navigation
                    // happens.
                    e.printStackTrace();
                }
            } else {
                // Other modes send the edit instead; the cart receives the address later, in
                // onEditAddressSuccess.
                asyncEditAddresses(shippingAddress);
            }

        }
    }

    @Override
    protected void onEditAddressSuccess(ShippingAddress shippingAddress, JSONObject json)
    {
        // The cart gets the address before the shared result handling closes the screen.
        MDHolidayCardCart.getInstance().putShippingAddress(shippingAddress);
        onPostResult(json);
    }

    @Override
    protected void onPostResult(JSONObject result) {
        // Errors while dismissing the dialog are swallowed so they cannot stop the result from
        // being handled.
        try {
            if (processingDialog != null && processingDialog.isShowing()) {
                processingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null) {
            try {
                // getBoolean throws if "result" is missing; the empty catch below then falls
                // through to showErrorMsg(null).
                if (result.getBoolean("result")) {
                    if (result.has("addresses")) {
                        JSONArray addrs = result.getJSONArray("addresses");

                        // A returned address list is loaded into the book before the updated ID is
                        // selected in it.
                        Account.getAddressBook().loadByJSONArray(addrs);
                    }
                    String id = null;
                    try {
                        if (result.has("updatedID")) {
                            // A bad updatedID is only printed; the screen still finishes with
                            // RESULT_OK.
                            id = result.getString("updatedID");
                            Account.getAddressBook().selectAddress(id);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (this.addressBookFragment != null) {
                        this.addressBookFragment.cleanSoftKeyboard();
                    }

                    this.setResult(RESULT_OK);
                    this.finish();

                } else {
                    showErrorMsg(result.getString("message"));
                }

                // Skips the generic error, both on success and after the server message was shown.
                return;
            } catch (Exception e) {
            }
        }

        // Reached for a null result or any JSON exception above, including a missing "message".
        showErrorMsg(null);
    }

    @Override
    protected void getCurrentPhotoBookUploadAllDone(){
        // Closes and drops the progress dialog, then routes like gotoNext, but with a slide for
        // both screens and no isNewUser extra.
        this.progressDialog.dismiss();
        this.progressDialog = null;

        if (!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(MDHolidayCardCart.getInstance().getLastEditTemplateId())) {
            Intent intent = new Intent();
            intent.setClass(this, MDHolidayCardUploadActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

        } else {
            Intent intent = new Intent();
            intent.setClass(this, PTHolidayCardShoppingCartActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }
}
