/*
 * Sets up the self-inking stamp cart screen: a missing or empty address list in the shared stamp
 * cart is filled from the account's address book, and the fragment shown is the one whose checkout
 * leads to payment or sign-in.
 */
package com.alnoro.jallator.workflow.pages.upsell.stamp.finalize;

import com.alnoro.jallator.info.Account;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

public class PTSelfInkStampShoppingCartActivity extends MDSelfInkShoppingCartActivity {
    @Override
    protected void setupCart() {
        // A non-empty list is kept, so addresses already in the cart are not replaced.
        if (MDSelfInkStampCart.getInstance().getAddressList() == null || MDSelfInkStampCart.getInstance().getAddressList().size() == 0) {
            MDSelfInkStampCart.getInstance().setAddressList(Account.getAddressBook().getAddresses());
        }
    }

    @Override
    protected MDSelfInkShoppingCartFragment createFragment() {
        return new PTSelfInkStampShoppingCartFragment();
    }
}
