package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Base for caption menu content views; subclasses report color and font edits through
 * changeListener.
 */
public class WDBaseCaptionMenuSubView extends FrameLayout {
    protected LayoutInflater inflater;
    protected Context context;
    protected WDCaptionMenuTabView.CaptionChangeListener changeListener;

    public WDBaseCaptionMenuSubView(Context context2) {
        super(context2);
        this.context = context2;
        // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
        this.inflater = (LayoutInflater) context2.getSystemService("layout_inflater");
    }

    public void setOnCaptionChangeListener(WDCaptionMenuTabView.CaptionChangeListener listener) {
        this.changeListener = listener;
    }
}
