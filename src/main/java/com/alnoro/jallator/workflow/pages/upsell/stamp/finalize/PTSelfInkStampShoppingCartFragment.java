/*
 * Adapts the self-inking stamp cart fragment to this app. The customer info is the shipping
 * address item held in the shared stamp cart. Checkout opens payment for a signed-in account, and
 * otherwise opens sign-in with payment named as the forward page. The info-click and title
 * long-press hooks do nothing here.
 */
package com.alnoro.jallator.workflow.pages.upsell.stamp.finalize;

import android.content.Intent;
import android.os.Bundle;

import com.jallator.shippingaddress.entity.ShippingAddress;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.payment.PaymentActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize.MDSelfInkShoppingCartFragment;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

public class PTSelfInkStampShoppingCartFragment extends MDSelfInkShoppingCartFragment {
    @Override
    protected BaseAddress getCustomerInfo() {
        return MDSelfInkStampCart.getInstance().getItem(ShippingAddress.class);
    }

    @Override
    protected void performCheckout() {
        if (Account.hasLogin()) {
            // Payment receives the cart type, the checkout way and the current stamp price under
            // these keys.
            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            intent.putExtra("INTENT_PARAM_PRODUCT", CheckoutFactory.CartType.UPSELL_STAMP);
            intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutFactory.CheckoutType.SELF_INK_STAMP);
            intent.putExtra("INTENT_PARAM_SELF_INK_STAMP_PRICE", PriceHelper.getInstance().getSelfInkStampPrice());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            // With no login, sign-in is opened with SelectPage set to 1 and the payment page as
            // the forward page.
            Bundle b = new Bundle();
            b.putInt("SelectPage", 1);
            Intent signinIntent = new Intent(getActivity(), SigninActivity.class);
            signinIntent.putExtras(b);
            // The forward page is the class name relative to the com.alnoro.jallator.
            // package, giving "workflow.pages.payment.PaymentActivity".
            signinIntent.putExtra("ForwardPage", PaymentActivity.class.getName().replace("com.alnoro.jallator.", ""));
            signinIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(signinIntent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    @Override
    protected void onInfoClicked() {
    }

    @Override
    protected void onTitleLongPressed() {
    }
}
