/*
 * Sets up the holiday card shopping cart screen, giving the shared cart the account's default
 * address when it has none, and supplies this app's own cart fragment.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import com.alnoro.jallator.info.Account;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

public class PTHolidayCardShoppingCartActivity extends MDHolidayCardShoppingCartActivity {
    @Override
    protected void initShippingAddress() {
        // A null or empty address is replaced, while an address that was already set is kept.
        if(MDHolidayCardCart.getInstance().getShippingAddress() == null
                || MDHolidayCardCart.getInstance().getShippingAddress().size() == 0) {
            MDHolidayCardCart.getInstance().putShippingAddress(Account.getAddressBook().getDefaultAddress());
        }
    }

    @Override
    protected MDHolidayCardShoppingCartFragment createFragment() {
        return new PTHolidayCardShoppingCartFragment();
    }
}
