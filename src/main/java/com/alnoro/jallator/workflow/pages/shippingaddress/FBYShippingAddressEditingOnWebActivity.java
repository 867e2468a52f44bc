package com.alnoro.jallator.workflow.pages.shippingaddress;

import android.os.Bundle;

import com.alnoro.jallator.workflow.pages.home.WebViewActivity;

/**
 * Shows the page of the "update_address_url" extra (a push asking to correct the shipping address of an
 * order), in the app's web view screen.
 */
public class FBYShippingAddressEditingOnWebActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("WebData", getIntent().getStringExtra("update_address_url"));
        super.onCreate(savedInstanceState);
    }
}
