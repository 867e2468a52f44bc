/*
 * Builds a bottom menu bar from an adapter: setMenuViewAdapter creates one equal-width button per
 * item, show() attaches the bar to the activity and makes it visible, and dismiss() hides it. A
 * click goes from the button to its item's own listener. The adapter also gives the bar's height
 * in dp, so setMenuViewAdapter must come before show(), or the bar is added with height 0.
 */
package com.zalrolix.fplib.workflow.MenuBar;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar of WDMenuViewButtons at the bottom of an activity, one per item of its adapter (at most
 * getItemsPerPage of them, sharing the width).
 */
public class WDMenuView extends FrameLayout {

    public interface MenuViewAdapter {
        int getMenuHeightDp();

        int getItemsPerPage();

        MenuBarItem getItem(int pos);
    }

    protected MenuViewAdapter adapter;
    protected final LinearLayout buttonRow;
    /**
     * Kept beside buttonRow so that setEnabled can reach each button.
     */
    protected final List<WDMenuViewButton> buttons = new ArrayList<WDMenuViewButton>();

    public WDMenuView(Context context) {
        super(context);
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(buttonRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenuViewAdapter(MenuViewAdapter adapter) {
        this.adapter = adapter;
        buttonRow.removeAllViews();
        buttons.clear();
        // Stops at getItemsPerPage items or at the first null item, whichever comes first. For
        // example, 5 per page with only items 0 to 2 non-null gives 3 buttons.
        for (int i = 0; i < adapter.getItemsPerPage(); i++) {
            final MenuBarItem item = adapter.getItem(i);
            if (item == null) {
                break;
            }
            WDMenuViewButton button = new WDMenuViewButton(getContext());
            // The listener captures the item the button was built from and does nothing when that
            // item has no listener.
            button.setContent(item.normalIcon, item.pressedIcon, item.title, new WDMenuViewButton.OnButtonClickListener() {
                @Override
                public void onButtonClicked(WDMenuViewButton b) {
                    if (item.listener != null) {
                        item.listener.onItemClicked(item);
                    }
                }
            });
            buttons.add(button);
            // Width 0 with weight 1 splits the row evenly among the buttons.
            buttonRow.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public int getMenuTotalHeightInPixels() {
        return adapter == null ? 0 : DeviceUtils.dipToPixels(getContext(), adapter.getMenuHeightDp());
    }

    /** Puts the bar at the bottom of the activity's content and shows it. */
    public void show(Activity activity, boolean animated) {
        // The bar is added only the first time; later calls keep the existing parent and the
        // height it was added with.
        if (getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getMenuTotalHeightInPixels(), Gravity.BOTTOM);
            activity.addContentView(this, params);
        }
        setEnabled(true);
        setVisibility(View.VISIBLE);
    }

    /**
     * animated is ignored here and in show(); the bar stays attached and is only hidden, so show()
     * can bring it back.
     */
    public void dismiss(boolean animated) {
        setVisibility(View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passed on to each button, because the buttons keep their own enabled state.
        super.setEnabled(enabled);
        for (WDMenuViewButton button : buttons) {
            button.setEnable(enabled);
        }
    }
}
