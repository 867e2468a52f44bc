/*
 * Holiday card version of the manage-address screen. It reports its screen view and, in gotoNext,
 * acts only in duplicate or edit-address mode. The selected address from the account book is
 * copied into the holiday card cart. Edit-address mode then just closes the screen. Duplicate mode
 * moves the book's selection back to the default address and opens the holiday card shopping cart
 * with an action string naming the mode.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.addressbook;

import android.content.Intent;
import android.os.Bundle;

import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.workflow.pages.addressbook.ManageAddressActivity;
import com.alnoro.jallator.workflow.pages.holidaycard.finallize.PTHolidayCardShoppingCartActivity;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

public class HolidayCardManageAddressActivity extends ManageAddressActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void doTrack() {
        TrackerHelper.sendTaplyticsView(this, "HolidayCard Shipping Address - ManageAddress");

    }

    @Override
    public void gotoNext() {
        if (this.mode == Mode.ACTION_DUPLICATE || this.mode == Mode.ACTION_EDITADDRESS) {
            try {
                ShippingAddress current = Account.getAddressBook().getSelectedAddress();
                MDHolidayCardCart.getInstance().putShippingAddress(current);
                if (this.mode == Mode.ACTION_DUPLICATE) {
                    // The cart keeps the duplicated address while the book's selection returns to
                    // the default; a missing default throws and is logged below.
                    Account.getAddressBook().selectAddress(Account.getAddressBook().getDefaultAddress().id);
                } else if (this.mode == Mode.ACTION_EDITADDRESS) {
                    this.finish();
                    return;
                }

            } catch (Exception e) {
                // Errors are sent to analytics and the flow goes on to the cart screen, even in
                // edit-address mode.
                ErrorLog.sendExceptionToGA(e);
            }

            // It is Shopping cart page
            Intent i = new Intent();
            // Stays empty when no mode matches, in which case no action is set on the intent.
            String actionString = "";
            if (mode == Mode.ACTION_NORMAL) {
                actionString = actionNormal;
            } else if (mode == Mode.ACTION_DUPLICATE) {
                actionString = actionDuplicate;
            } else if (this.mode == Mode.ACTION_EDITADDRESS) {
                actionString = actionEditAddress;
            }
            if (!actionString.isEmpty()) {
                i.setAction(actionString);
            }
            i.setClass(this, PTHolidayCardShoppingCartActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }
}
