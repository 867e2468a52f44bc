package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;

import com.alnoro.jallator.workflow.pages.upsell.view.LiveBannerView;

import org.json.JSONObject;

/**
 * The live (text) banner over a deal designer: the app's LiveBannerView filled from the banner
 * JSON of the offer.
 */
public class MaskLiveBannerView extends LiveBannerView {

    public MaskLiveBannerView(Context context) {
        super(context);
    }

    public void setData(JSONObject json) {
        bindLayout(json);
    }

    public void loadConfig(JSONObject json) {
        bindLayout(json);
    }

    public void applyConfig(JSONObject json) {
        bindLayout(json);
    }
}
