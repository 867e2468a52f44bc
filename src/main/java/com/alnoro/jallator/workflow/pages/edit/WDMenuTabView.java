package com.alnoro.jallator.workflow.pages.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDMenuViewBase;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu view that implements simple tab switching.
 */
public class WDMenuTabView extends WDMenuViewBase {

    // Callback interface for the control's menu view
    public interface TabAdapter {
        /**
         * Return the desired height (in dp) of the header section of the control.
         *
         * @return The desired height (in dp) of the header section of the control.
         */
        int getHeaderHeight();

        /**
         * Return the desired height (in dp) of the content section of the control.
         *
         * @return The desired height (in dp) of the content section of the control.
         */
        int getContentHeight();

        /**
         * Return the number of tab items that the control supports.
         *
         * @return The number of tab items that the control supports.
         */
        int getTabCount();

        /**
         * Return the header view and content view (the actual objects, not clones) that should be
         * displayed for the requested tab item at the requested index.<br>
         * <br>
         * The index will be between 0 and TabCount-1 inclusive.<br>
         * <br>
         * The content view will be positioned and sized by the control -- you do
         * not need to size or position it directly.<br>
         * <br>
         * The header area will have a height of HeaderHeight and a width of Width/TabCount.<br>
         * Tab headers can be a View object, a text string or an image; the first one set, in that
         * order, is used.
         *
         * @param index The index of the requested tab item.  This index is used to retrieve all data for
         *        the specified tab, including content and header items.
         * @return A MenuTabItem instance with the necessary tab display objects.
         */
        MenuTabItem getTab(int index);
    }

    // Callback interface
    public interface OnTabChangeListener {
        /**
         * Notify the implementing class that the specified tab has been selected.
         *
         * @param index Index of the selected tab item. Will be between 0 and TabCount-1 inclusive.
         */
        void onTabSelected(int index);
    }

    /** Tab menu data source. */
    protected TabAdapter adapter = null;

    /** Tab change callback listener. */
    protected OnTabChangeListener tabChangeListener;

    /** The currently selected tab index. */
    public int selectedIndex = 0;

    /** Desired height of this control's HeaderLayout and ContentLayout sections. */
    protected int headerHeight = 0;
    protected int contentHeight = 0;

    /** Number of tabs supported by this control. */
    protected int tabCount = 0;

    /** List of this control's tab info items. */
    protected List<MenuTabItem> tabs = new ArrayList<MenuTabItem>();

    /** The tab header selection area. */
    protected FrameLayout headerLayout = null;

    /** The content area for the selected tab header. */
    protected FrameLayout contentLayout = null;

    /** The layout for each tab header (to handle the selected state) */
    protected List<View> tabLayouts = new ArrayList<View>();


    /**
     * Instantiate a new WDMenuTabView object.
     *
     * @param context The Context the view is running in, through which it can access the current theme,
     *            resources, etc.
     */
    public WDMenuTabView(Context context) {
        super(context);
        // Kept for creating the tab views. getMenuBarRect casts it to Activity, so it must be one.
        this.context = context;
        // Inflate the UI
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must provide FrameLayouts with these ids inside a LinearLayout, because
        // layoutTabs casts their params to LinearLayout.LayoutParams.
        layoutInflater.inflate(R.layout.wd_menu_tab_view, this, true);
        headerLayout = (FrameLayout) findViewById(R.id.header_layout);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
    }

    /**
     * Set this control's data source.
     *
     * @param tabAdapter An instance of a class implementing the Adapter interface.
     */
    public void setMenuTabViewAdapter(TabAdapter tabAdapter) {
        // Setting the adapter rebuilds everything. That resets the selection to 0 and notifies the
        // listener.
        adapter = tabAdapter;

        // Read the adapter settings
        applyAdapter(adapter);

        // Rebuild our tabs
        rebuildTabs();
    }

    /**
     * Set the callback listener for tab selection.
     *
     * @param listener A class that can respond to the OnTabChange callback method.
     */
    public void setOnTabChangeListener(OnTabChangeListener listener) {
        tabChangeListener = listener;
    }

    /**
     * Get this control's data source.
     *
     * @return An instance of a class implementing the Adapter interface.
     */
    private TabAdapter getAdapter() {
        return adapter;
    }

    /**
     * Get the currently selected tab index. Will be between 0 and TabCount-1 inclusive.
     *
     * @return The currently selected tab index.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set the currently selected tab index. Will be between 0 and TabCount-1 inclusive.
     *
     * @param value The desired tab index.
     */
    public void setSelectedIndex(int value) {
        // The value is stored and reported to the listener even when it is out of range. Only
        // in-range values change the tab visuals.
        selectedIndex = value;

        // Verify tab settings
        int tabCount = tabLayouts.size();
        // Reloads from the adapter when no headers have been built yet for stored items, or when
        // the header count no longer matches the stored items.
        if (((getAdapter() != null) && (tabCount < 1) && (tabs.size() > 0)) || (tabCount != tabs.size())) {
            refreshTabs();
        }

        // Apply the action to the new selection
        if ((value >= 0) && (value < tabCount)) {
            // If the selected tab has no content view, the visibility of the other tabs' content
            // is left unchanged.
            View contentView = tabs.get(value).contentView;
            for (int i = 0; i < tabLayouts.size(); i++) {
                View tabView = tabLayouts.get(i);
                View tabContentView = tabs.get(i).contentView;

                // Background
                if (i == value) { // Set the tab background
                    tabView.setBackgroundColor(getResources().getColor(R.color.clrBottomTabMenuSelectedColor));
                } else { // Set the non-selected tab background
                    tabView.setBackgroundColor(getResources().getColor(R.color.clr_bottom_tab_menu_header_color));
                }

                // Show only the selected tab's content
                if (contentView != null) {
                    if (i == value) {
                        if (tabContentView != null) {
                            tabContentView.setVisibility(VISIBLE);
                        }
                    } else {
                        if (tabContentView != null) {
                            tabContentView.setVisibility(GONE);
                        }
                    }
                }

            }
        }

        // Force relayout/redraw so we pick up the change
        requestLayout();
        // A selection change alters backgrounds and visibility, so both a new layout pass and a
        // redraw are requested.
        invalidate();

        // Notify the listener of the change
        if (tabChangeListener != null) {
            // Called on every set, including the reset to 0 during each rebuild and a repeat of
            // the current index.
            tabChangeListener.onTabSelected(value);
        }
    }

    /**
     * Refresh the menu tab data and layout from the adapter.
     */
    protected void refreshTabs() {
        if (getAdapter() != null) {
            applyAdapter(getAdapter());
            rebuildTabs();
        }
    }

    /**
     * Refresh this control's data from the specified adapter.  Must be called before laying out tabs.
     */
    protected void applyAdapter(TabAdapter adapter) {
        // A null adapter leaves the previous sizes and items in place.
        if (adapter == null) {
            return;
        }

        // Hold on to our basic layout parameters, converted from dp to pixels.
        headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                adapter.getHeaderHeight());
        // The adapter supplies heights in dp, and they are stored here in pixels.
        contentHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(),
                adapter.getContentHeight());

        // Get the tab count and data -- keep only the valid items.
        tabCount = adapter.getTabCount();
        // Null items are dropped, so tabs can end up with fewer entries than tabCount.
        tabs = new ArrayList<MenuTabItem>();
        for (int i = 0; i < tabCount; i++) {
            MenuTabItem item = adapter.getTab(i);
            if (item != null) {
                tabs.add(item);
            }
        }
    }

    /**
     * Requires applyAdapter to have run first. One header is built per stored item, and each header
     * reads tabs.get(i). Clearing contentLayout first detaches the adapter's own content views, so
     * they can be added again without already having a parent.
     */
    private void rebuildTabs() {
        headerLayout.removeAllViews();
        contentLayout.removeAllViews();
        tabLayouts = new ArrayList<View>();

        // Create the tab header layouts
        for (int i = 0; i < tabs.size(); i++) {
            // Create a new tab section layout
            FrameLayout newTabView = new FrameLayout(context);
            // The tag carries the tab index, which onTabClicked and layoutTabs read back.
            newTabView.setTag(i);
            newTabView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onTabClicked(v);

                }
            });
            headerLayout.addView(newTabView);
            tabLayouts.add(newTabView);

            // Add the header content to each tab
            MenuTabItem tab = tabs.get(i);
            if (tab.headerView != null) {
                // Configure the layout to center its children completely (just once)
                FrameLayout.LayoutParams tabLayoutParams = (FrameLayout.LayoutParams) newTabView.getLayoutParams();
                // Tab headers sit in a FrameLayout and are positioned by leftMargin in layoutTabs,
                // not by a linear container.
                tabLayoutParams.gravity = Gravity.CENTER;
                newTabView.setLayoutParams(tabLayoutParams);

                // Try to apply existing sizes
                ViewGroup.LayoutParams viewLayoutParams = tab.headerView.getLayoutParams();
                FrameLayout.LayoutParams newTabLayoutParams;
                if (viewLayoutParams != null) {
                    // Only the header view's width and height are copied; any margins it had are
                    // not kept.
                    newTabLayoutParams = new FrameLayout.LayoutParams(viewLayoutParams.width, viewLayoutParams.height);
                } else { // Use sensible defaults
                    newTabLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                newTabLayoutParams.gravity = Gravity.CENTER;

                // Add the header view with centered layout params
                newTabView.addView(tab.headerView, newTabLayoutParams);
            } else if ((tab.headerText != null) && (tab.headerText.length() > 0)) {
                // Add a TextView with the tab text as the tab header
                TextView newTabTextView = new TextView(context);
                newTabTextView.setText(tab.headerText);
                newTabTextView.setTextColor(Color.WHITE);
                newTabView.addView(newTabTextView);
                newTabTextView.setGravity(Gravity.CENTER);

            } else if (tab.headerIcon != null) {
                // Add an ImageButton with the tab image as the header
                ImageButton newTabButton = new ImageButton(context);
                newTabButton.setImageBitmap(tab.headerIcon);
                newTabView.addView(newTabButton);

                // Center the button in the tab
                FrameLayout.LayoutParams tabLayoutParams = (FrameLayout.LayoutParams) newTabButton.getLayoutParams();
                // The params are a FrameLayout type because addView has just given the button to a
                // FrameLayout.
                tabLayoutParams.gravity = Gravity.CENTER;
                newTabButton.setLayoutParams(tabLayoutParams);

            }
        }

        // Add the tab content to our content area layouts -- just once
        for (int i = 0; i < tabs.size(); i++) {
            MenuTabItem tab = tabs.get(i);
            if (tab.contentView != null) {
                contentLayout.addView(tab.contentView);
            }
        }

        // Every rebuild selects the first tab again.
        setSelectedIndex(0);

    }

    // Tab header click handler
    private void onTabClicked(View clickedView) {
        // The tag is always the Integer set in rebuildTabs, so this cast and the >= 0 check hold
        // for header views.
        int index = (Integer) clickedView.getTag();
        if (index >= 0) {
            setSelectedIndex(index);
        }

    }

    /**
     * Redo the layout for all of the tab items. Should be called if your layout changes size.
     */
    public void updateLayout() {
        layoutTabs();
    }

    /**
     * Sizes this view and its sections to the bottom menu bar. tabCount must be above 0, because
     * the width is divided by it with integer division. For example, 1080 px over 7 tabs gives 154
     * px each and leaves 2 px unused.
     */
    private void layoutTabs() {
        // Resize the view to the menu bar bounds
        Rect menuBarRect = getMenuBarRect();
        // The cast means this view's parent must be a FrameLayout.
        FrameLayout.LayoutParams parentLayoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        FrameLayout.LayoutParams layoutParams;
        parentLayoutParams.width = menuBarRect.width();
        parentLayoutParams.height = menuBarRect.height();
        setLayoutParams(parentLayoutParams);

        // Now our children
        LinearLayout.LayoutParams sectionLayoutParams = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        sectionLayoutParams.width = menuBarRect.width();
        sectionLayoutParams.height = headerHeight;
        headerLayout.setLayoutParams(sectionLayoutParams);
        sectionLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        sectionLayoutParams.width = menuBarRect.width();
        sectionLayoutParams.height = contentHeight;
        contentLayout.setLayoutParams(sectionLayoutParams);

        // Resize our subviews as well - header
        int tabWidth = menuBarRect.width() / tabCount;
        int tabHeight = headerHeight;
        for (int i = 0; i < tabLayouts.size(); i++) {
            FrameLayout tabLayout = (FrameLayout) tabLayouts.get(i);
            int tabIndex = (Integer) tabLayout.getTag();
            layoutParams = (FrameLayout.LayoutParams) tabLayout.getLayoutParams();
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.width = tabWidth;
            layoutParams.height = tabHeight;
            // Tabs sit side by side by index. For example, 3 tabs of 360 px start at 0, 360 and
            // 720.
            layoutParams.leftMargin = tabIndex * tabWidth;
            tabLayout.setLayoutParams(layoutParams);
        }

        // Resize all content items
        for (int i = 0; i < tabs.size(); i++) {
            View contentView = tabs.get(i).contentView;
            if (contentView != null) {
                layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.width = menuBarRect.width();
                layoutParams.height = contentHeight;
                contentView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Get the bounds of the menu bar at the bottom of the screen.
     */
    Rect getMenuBarRect() {
        // Uses the full display size. The bar is anchored to the bottom, e.g. a 1920 px tall
        // screen with 150 + 300 px of header and content gives a top of 1470.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int barHeight = headerHeight + contentHeight;
        return new Rect(0, screenHeight - barHeight, screenWidth, screenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only when the bounds changed. layoutTabs sets layout params, which requests another
        // layout pass, so running it every time could repeat the pass without end.
        if (changed) {
            layoutTabs();
        }
    }
}
