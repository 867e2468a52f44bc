/*
 * Declares the calls a deal product fragment can make on the page that holds it: leaving,
 * submitting, discarding, toggling continue, moving between steps and finishing.
 */
package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;

/**
 * Steps a deal product page offers its fragments.
 */
public interface UpsellPageCallback {
    void returnToMain();

    void submitProduct();

    void showDiscardDialog();

    void setContinueEnabled(boolean enabled);

    void showSizeFragment();

    void showDepthFragment();

    void setSize(SizeF info);

    void onUpsellComplete();
}
