/*
 * Builds a two-tab shape menu with a style tab and a colour tab and passes one ShapeChangeListener
 * to both content views. Instances come only from createInstance, which attaches a TabAdapter and
 * registers the view as its own tab-change listener, so that tab changes are forwarded to
 * OnMenuListener. Header and content heights are kept in dp in static fields chosen by
 * orientation, and onSizeChanged converts them to pixels in the superclass before calling
 * updateLayout. onConfigurationChanged keeps the configuration that this conversion reads.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.StorageUtils;
import com.zalrolix.mydeaslib.AppResources;
import com.alnoro.jallator.workflow.pages.edit.MenuTabItem;
import com.alnoro.jallator.workflow.pages.edit.WDMenuTabView;
import com.alnoro.jallator.workflow.pages.edit.WDMenuTabView.OnTabChangeListener;
import com.alnoro.jallator.workflow.pages.edit.WDMenuTabView.TabAdapter;
import com.alnoro.jallator.workflow.pages.edit.menuview.WDMenuViewBase;

import java.util.ArrayList;
import java.util.List;

public class MDShapeMenuTabView extends WDMenuTabView implements OnTabChangeListener {

    public static int headerHeightPortrait = 36;
    public static int contentHeightPortrait = 170;
    public static int headerHeightLandscape = 28;
    public static int contentHeightLandscape = 145;
    /**
     * Must match the number of tabs added in initTabs, because the adapter reports this count.
     */
    private static int menuTabCount = 2;

    private Configuration configuration;
    /**
     * These are static, so every instance shares them and the most recently constructed instance
     * sets them.
     */
    private static int contentHeight;
    private static int headerHeight;

    protected List<MenuTabItem> tabs = null;
    private MDShapeColorMenuSubView colorMenu;

    private OnMenuListener menuListener;

    private ShapeChangeListener shapeChangeListener;

    /**
     * The colour sub-view calls onShapeStyleChanged with a hex string; the same listener is also
     * handed to the style sub-view.
     */
    public interface ShapeChangeListener {
        void onShapeChanged(String shapeName, String color, String borderColor);

        /**
         * Notify when a color is picked.
         */
        void onShapeStyleChanged(String color);
    }

    void setOnMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    /**
     * A contentHeight of 0 stays 0, and any other value is replaced by the default for the current
     * orientation. For example, 200 in portrait becomes 170.
     */
    private MDShapeMenuTabView(@NonNull Context context, int contentHeight, ShapeChangeListener listener) {
        super(context);
        shapeChangeListener = listener;
        MDShapeMenuTabView.contentHeight = contentHeight;
        configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerHeight = headerHeightPortrait;
            if(contentHeight != 0){
                MDShapeMenuTabView.contentHeight = contentHeightPortrait;
            }
        } else {
            headerHeight = headerHeightLandscape;
            if(contentHeight != 0){
                MDShapeMenuTabView.contentHeight = contentHeightLandscape;
            }
        }
        initTabs(context);
    }

    /**
     * Inside the adapter, the contentHeight parameter shadows the static field, so
     * getContentHeight returns the argument as passed, while getHeaderHeight reads the static
     * field.
     */
    public static MDShapeMenuTabView createInstance(@NonNull Context context, int contentHeight, ShapeChangeListener listener) {
        final MDShapeMenuTabView tabView = new MDShapeMenuTabView(context, contentHeight,listener);
        tabView.setMenuTabViewAdapter(new TabAdapter() {
            @Override
            public int getHeaderHeight() {
                return headerHeight;
            }

            @Override
            public int getContentHeight() {
                return contentHeight;
            }

            @Override
            public int getTabCount() {
                return menuTabCount;
            }

            @Override
            public MenuTabItem getTab(int i) {
                return tabView.getTab(i);
            }
        });
        tabView.setOnTabChangeListener(tabView);
        return tabView;
    }

    /**
     * Returns null for an index outside the built tabs.
     */
    public MenuTabItem getTab(int position) {
        if (position >= 0 && position < tabs.size()) {
            return tabs.get(position);
        }
        return null;
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
    }

    /**
     * Always converts the portrait header height, whatever the orientation.
     */
    public int getMenuHeaderHeightInPixels() {
        return DeviceUtils.dipToPixels(AppContext.getApplication(), headerHeightPortrait);
    }

    /**
     * Uses the shared static content height after the constructor has adjusted it for orientation.
     */
    public int getMenuContentHeightInPixels() {
        return DeviceUtils.dipToPixels(AppContext.getApplication(), contentHeight);
    }

    /**
     * Order matters: setCurrentShapeStyle and setShapeList2 cast tab 0 to the style sub-view, and
     * the colour sub-view must be tab 1.
     */
    private void initTabs(Context context) {
        tabs = new ArrayList<>();

        MenuTabItem tab = new MenuTabItem();
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(AppResources.DrawableIds.ic_shape_style);
        tab.headerView = imageView;
        MDShapeStyleMenuSubView styleMenu = new MDShapeStyleMenuSubView(context);
        styleMenu.setOnShapeChangeListener(shapeChangeListener);
        tab.contentView = styleMenu;
        tabs.add(tab);

        tab = new MenuTabItem();
        colorMenu = new MDShapeColorMenuSubView(context);
        colorMenu.setOnShapeChangeListener(this.shapeChangeListener);
        tab.contentView = colorMenu;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(AppResources.DrawableIds.ic_shape_color);
        tab.headerView = imageView;
        tabs.add(tab);
    }

    /**
     * colorMenu is null only until initTabs has run.
     */
    public void setColorMenuColor(int color) {
        if (colorMenu!=null) {
            colorMenu.setSelectedColor(color);
        }
    }

    public void setCurrentShapeStyle(String styleName) {
        ((MDShapeStyleMenuSubView)tabs.get(0).contentView).setCurrentShape(styleName);
    }

    /**
     * A null or empty list is ignored, and the current shapes stay.
     */
    public void setShapeList2(List<MDShapeItem> shapeList) {
        if (shapeList != null && shapeList.size() > 0) {
            ((MDShapeStyleMenuSubView)tabs.get(0).contentView).setShapeList(shapeList);
        }
    }

    @Override
    public void onTabSelected(int position) {
        if (menuListener != null) {
            menuListener.onMenuSelected(this, position);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reads the configuration stored by onConfigurationChanged. A content height of 0 stays 0,
        // just as in the constructor.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.headerHeight = DeviceUtils.dipToPixels(AppContext.getApplication(), headerHeightPortrait);
            if(super.contentHeight != 0){
                super.contentHeight = StorageUtils.dipToPixels(contentHeightPortrait);
            }
        } else {
            super.headerHeight = DeviceUtils.dipToPixels(AppContext.getApplication(), headerHeightLandscape);
            if(super.contentHeight != 0){
                super.contentHeight = DeviceUtils.dipToPixels(AppContext.getApplication(), contentHeightLandscape);
            }
        }
        // Pixel heights must be set before updateLayout so the new layout uses them.
        updateLayout();
    }

    /**
     * Only records the new configuration; the pixel heights are recomputed on the next
     * onSizeChanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configuration = newConfig;
    }
    /* interfaces */
    public interface OnMenuListener {
        /**
         * Called from onTabSelected with this view and the index of the selected tab.
         */
        void onMenuSelected(WDMenuViewBase view, int position);
    }

}
