/*
 * Lays out one equal-width text tab per label, in order, and reports a tap to a single listener
 * with the tab's view and position; setSelected repaints the highlight.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row of the caption menu: one tab per panel, the selected one highlighted.
 */
public class WDCaptionMenuTabView extends LinearLayout {
    /** Heights (dp) of the tab row and of the panel above it. */
    public static int tabHeight = 50;
    /**
     * Public and mutable: the menu reads both values when it is built, so a change applies only to
     * menus built afterwards.
     */
    public static int panelHeight = 200;

    public interface OnTabSelectedListener {
        void onTabSelected(View tab, int index);
    }

    private OnTabSelectedListener listener;

    public WDCaptionMenuTabView(Context context, String[] labels) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.parseColor("#303030"));
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView tab = new TextView(context);
            tab.setText(labels[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before a listener is set are ignored.
                    if (listener != null) {
                        listener.onTabSelected(v, index);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            // Only the matching child is highlighted; an index out of range, such as -1, clears
            // every tab.
            getChildAt(i).setBackgroundColor(i == index ? Color.parseColor("#3F51B5") : Color.TRANSPARENT);
        }
    }
}
