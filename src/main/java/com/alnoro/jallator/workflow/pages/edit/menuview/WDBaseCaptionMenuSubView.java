/*
 * Base frame view for caption menu panels: the constructor keeps the context and a layout inflater
 * from the context's system service, and subclasses report caption edits through the listener set
 * afterwards.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class WDBaseCaptionMenuSubView extends FrameLayout {
    protected LayoutInflater inflater;
    protected Context context;
    protected WDCaptionMenuTabView.CaptionChangeListener changeListener;

    public WDBaseCaptionMenuSubView(Context context) {
        super(context);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the listener that subclasses call to report caption edits.
     */
    public void setOnCaptionChangeListener(WDCaptionMenuTabView.CaptionChangeListener listener) {
        this.changeListener = listener;
    }
}
