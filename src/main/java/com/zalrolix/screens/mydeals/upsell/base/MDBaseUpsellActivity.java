package com.zalrolix.screens.mydeals.upsell.base;

import android.content.Intent;
import android.os.Bundle;

import com.zalrolix.AppNavigator;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.upload.MDUploadingProgressActivity;

import java.util.Timer;

/**
 * Base of the deal product pages. The product fragments report through the host interfaces;
 * each report ends in one of three ways: the product is added and uploaded before checkout
 * (submitUpsell), the user goes on with what is already in the cart (proceedToCart), or leaves
 * without adding (exitUpsell).
 */
public abstract class MDBaseUpsellActivity extends BaseUpsellActivity implements MyDealsUpsellManager.UpsellCallback,
        UpsellCallback, UpsellHost, UpsellNavigator {

    protected ProductType productType;
    /** the deals group is a deeplink one */
    protected boolean deeplinkFlow;
    protected boolean fromDeeplink;
    /** opened again from the deals list */
    protected boolean fromMyDeals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        productType = MyDealsUpsellManager.getInstance().getProductType();
        deeplinkFlow = DeeplinkUtils.isFromDeeplink(MyDealsUpsellManager.getInstance().getGroup());
        fromDeeplink = deeplinkFlow;
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
    }

    /**
     * The current offer is taken: its items are uploaded, then the upload screen hands over to
     * checkout.
     */
    public void submitUpsell(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        Bundle jumpParam = new Bundle();
        jumpParam.putSerializable("INTENT_PARAM_PRODUCT", productType);
        jumpParam.putSerializable("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
        jumpParam.putSerializable("orderInfo", getIntent().getSerializableExtra("orderInfo"));
        jumpParam.putSerializable("OrderSummary", getIntent().getSerializableExtra("OrderSummary"));
        jumpParam.putSerializable("ShippingMethod", getIntent().getSerializableExtra("ShippingMethod"));
        jumpParam.putSerializable("PayMethod", getIntent().getSerializableExtra("PayMethod"));
        Intent intent = new Intent(this, MDUploadingProgressActivity.class);
        intent.putExtra("jumpParam", jumpParam);
        startActivity(intent);
        finish();
    }

    /**
     * Leaves the page without adding: a deeplink flow ends the upsell, otherwise the next deal
     * shows, or the host app gets the flow back when none is left.
     */
    public void exitUpsell(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
        if (deeplinkFlow) {
            MyDealsUpsellManager.getInstance().leaveUpsellMode();
            finish();
        } else if (MyDealsUpsellManager.getInstance().hasPendingUpsells()) {
            continueToNextUpsell();
        } else {
            AppNavigator.myDealsBack(AppNavigator.NavigationSource.PCU, null);
            finish();
        }
    }

    public void proceedToCart(Timer timer) {
        submitUpsell(timer);
    }

    public void proceedWithoutAdding(Timer timer) {
        exitUpsell(timer);
    }

    public void continueToNextUpsell() {
        MyDealsUpsellManager.getInstance().openNormalDeals(this);
        finish();
    }

    public void showNextUpsell() {
        continueToNextUpsell();
    }

    // MyDealsUpsellManager.UpsellCallback: the fragment's selection state enables the page's
    // continue button.
    @Override
    public void onStateChanged(boolean canChoose) {
        setContinueEnabled(canChoose);
    }

    public void setContinueEnabled(boolean enabled) {
        setNextButtonEnabled(enabled);
    }

    public void setNextButtonEnabled(boolean enabled) {
    }

    // UpsellHost
    @Override
    public void skipUpsell() {
        proceedToCart(null);
    }

    @Override
    public void onSkipUpsell() {
        proceedToCart(null);
    }

    @Override
    public void skipUpsellWithoutItem() {
        proceedWithoutAdding(null);
    }

    @Override
    public void onNoCartItem() {
        proceedWithoutAdding(null);
    }

    @Override
    public void onUpsellAdded() {
        submitUpsell(null);
    }

    @Override
    public void onUpsellConfirmed() {
        submitUpsell(null);
    }

    // UpsellNavigator
    @Override
    public void onActionWithCart() {
        proceedToCart(null);
    }

    @Override
    public void onActionWithoutCart() {
        proceedWithoutAdding(null);
    }

    @Override
    public void onNext() {
        submitUpsell(null);
    }

    // UpsellCallback
    @Override
    public void continueWithCartItem() {
        proceedToCart(null);
    }

    @Override
    public void continueWithoutCartItem() {
        proceedWithoutAdding(null);
    }

    @Override
    public void onItemAddedToCart() {
        submitUpsell(null);
    }

    @Override
    public void onBackToCart() {
        proceedToCart(null);
    }

    @Override
    public void onSkip() {
        proceedWithoutAdding(null);
    }

    @Override
    public void onConfirm() {
        submitUpsell(null);
    }

    @Override
    public void leaveToMyDeals() {
        proceedToCart(null);
    }

    @Override
    public void leaveToParagon() {
        proceedWithoutAdding(null);
    }

    @Override
    public void goToNextStep() {
        submitUpsell(null);
    }

    @Override
    public void onDeluxeSelected() {
        showDepthFragment();
    }

    @Override
    public void onMultiSelected() {
        showSizeFragment();
    }

    @Override
    public void onSingleSelected() {
        submitProduct();
    }
}
