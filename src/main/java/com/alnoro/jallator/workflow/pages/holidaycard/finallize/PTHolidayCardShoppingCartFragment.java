/*
 * Adapts the holiday card cart fragment to this app. Closing either backs out or opens an address
 * picker whose choice is stored in the shared holiday card cart. Customer info is read back from
 * that same cart, so a picked address shows up there. Checkout goes to payment for signed-in users
 * and to sign-in otherwise.
 */
package com.alnoro.jallator.workflow.pages.holidaycard.finallize;

import android.content.Intent;
import android.os.Bundle;

import com.jallator.shippingaddress.AddressManager;
import com.jallator.shippingaddress.ShippingAddressActions;
import com.jallator.shippingaddress.ShippingAddressListener;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.holidaycard.finallize.MDHolidayCardShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;

public class PTHolidayCardShoppingCartFragment extends MDHolidayCardShoppingCartFragment {

    @Override
    public void onToolbarLongClick() {
    }

    @Override
    protected void onCloseClicked() {
        // Users who are not returning users just go back, and the address picker is never offered
        // to them.
        if (!Account.isReturningUser()) {
            getActivity().onBackPressed();
            return;
        }

        AddressManager.getInstance().openAddressPicker(getActivity(), new ShippingAddressListener() {
            @Override
            public void onAddressSelected(ShippingAddress shippingAddress) {
                MDHolidayCardCart.getInstance().putShippingAddress(shippingAddress);
                // The picker is closed only after the choice is written to the cart, so
                // getCustomerInfo already sees the new address.
                AddressManager.getInstance().finishAddressPicker(getActivity());
            }

            @Override
            public ShippingAddressActions getActions() {
                return null;
            }

            @Override
            public void onAddressUpdated(ShippingAddress shippingAddress) {

            }
        });
    }

    @Override
    protected BaseAddress getCustomerInfo() {
        return MDHolidayCardCart.getInstance().getAddressObj(ShippingAddress.class);
    }

    @Override
    protected void proceedToCheckout() {
        if (Account.hasLogin()) {
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", CheckoutFactory.CartType.UPSELL_HOLIDAY_CARD);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.HOLIDAY_CARD);
            // The payment screen gets the cart type, the checkout type and the total price taken
            // from orderInfo's prices.
            intent.putExtra("INTENT_PARAM_HOLIDAY_CARD_PRICE", orderInfo.getPrices().getTotal());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);


        } else {
            Bundle bundleData = new Bundle();
            // This branch sends no checkout extras. The forward page is the payment class name
            // with the app prefix cut off, so
            // "com.alnoro.jallator.workflow.pages.payment.PaymentActivity" becomes
            // "workflow.pages.payment.PaymentActivity".
            bundleData.putInt("SelectPage", 1);
            Intent intent = new Intent(getActivity(), SigninActivity.class);
            intent.putExtra("ForwardPage",
                    PaymentActivity.class.getName().replace("com.alnoro.jallator.", ""));
            intent.putExtras(bundleData);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

}
