/*
 * Hands out one shared factory that builds PillowView objects for a template at a given pixel
 * size. createPillowView passes options and listener straight to the constructor. create builds
 * the view with flags and no listener; given a callback, it calls onPrepared and then onReady on
 * the new view before returning it, so both run on the caller's thread.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

import android.content.Context;

import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

/**
 * Builds the PillowView of a design at the size the page gives it.
 */
public class PillowViewFactory {
    private static PillowViewFactory instance;

    public static PillowViewFactory getInstance() {
        if (instance == null) {
            instance = new PillowViewFactory();
        }
        return instance;
    }

    public PillowView createPillowView(Context context, PillowTemplate template, int width, int height,
                                       PillowView.Options options, PillowView.Listener listener) {
        return new PillowView(context, template, width, height, options, listener);
    }

    public PillowView create(Context context, PillowTemplate template, int width, int height,
                             PillowView.Flags flags, final PillowView.Callback callback) {
        PillowView view = new PillowView(context, template, width, height, flags, null);
        if (callback != null) {
            callback.onPrepared(view);
            callback.onReady(view);
        }
        return view;
    }
}
