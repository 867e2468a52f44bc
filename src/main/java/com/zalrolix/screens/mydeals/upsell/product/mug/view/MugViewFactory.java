/*
 * Builds a MugView for a template and pairs it with the MugItem that MugItemManager keeps under
 * the template's key, creating and registering that item when none exists yet.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.view;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager;

public class MugViewFactory {
    private static final String TAG = "a";

    private static MugViewFactory instance;
    protected MugViewFactory() {

    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static MugViewFactory getInstance() {
        if (instance == null) {
            instance = new MugViewFactory();
        }
        return instance;
    }

    /**
     * Logs and returns null when the template or its key is null or empty. Otherwise each call
     * returns a new view, while every view built for one key shares the single MugItem stored for
     * it.
     */
    public MugView createMugView(Context context, MugTemplate mt, int width, int height, MugView.Callback callback, MugView.Listener listener) {
        if (mt == null || TextUtils.isEmpty(mt.getKey())) {
            ScreenLog.error(TAG, "template==null!");
            return null;
        } else {
            MugView view = new MugView(context);
            MugItem mi = MugItemManager.getInstance().get(mt.getKey());
            if (mi == null) {
                mi = new MugItem(mt.getKey());
                MugItemManager.getInstance().put(mt.getKey(), mi);
            }
            view.initialize(context, mi, mt, width, height, callback, listener);
            return view;
        }
    }

}
