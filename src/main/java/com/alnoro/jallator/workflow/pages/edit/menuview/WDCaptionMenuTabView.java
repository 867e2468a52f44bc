/*
 * Builds a three-tab caption menu with text, font and color tabs. Instances come from
 * createInstance, which installs an adapter reporting header height, content height and tab count.
 * It also makes the view its own tab listener, so tab picks are forwarded to the
 * MenuSelectionListener. A requested height of 0 yields header icons only; a nonzero one adds a
 * font panel and a color panel, and color picks reach the CaptionChangeListener. Pixel heights are
 * computed from the orientation captured at construction.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.workflow.pages.edit.MenuTabItem;
import com.alnoro.jallator.workflow.pages.edit.WDMenuTabView;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.screens.mydeals.upsell.menu.shapemenu.MDShapeColorMenuSubView;
import com.zalrolix.screens.mydeals.upsell.menu.shapemenu.MDShapeMenuTabView;

import java.util.ArrayList;
import java.util.List;

public class WDCaptionMenuTabView extends WDMenuTabView implements WDMenuTabView.OnTabChangeListener {
    /**
     * Used as the adapter's tab count and matches the three tabs initTabs builds.
     */
    private static int columnCount = 3;
    public static int landscapeContentDp = 120;
    public static int landscapeHeaderDp = 28;
    public static int portraitContentDp = 170;
    public static int portraitHeaderDp = 36;
    /**
     * Static, so shared by every instance: each constructor overwrites both values. Every adapter
     * reads the header value from here, so the header dp of the most recently built view applies
     * to all of them.
     */
    private static int contentDp;
    private static int headerDp;
    private CaptionChangeListener captionListener;
    private MDShapeColorMenuSubView colorSubView;
    private Configuration configuration;
    private MenuSelectionListener menuListener;
    protected List<MenuTabItem> captionTabs = null;

    public interface CaptionChangeListener {
        void onColorChanged(String color);

        void onFontChanged(FontStyle newFont, FontStyle oldFont);
    }

    public interface MenuSelectionListener {
        void onMenuItemSelected(WDMenuViewBase menuView, int index);
    }

    /**
     * Private; createInstance wraps it to add the adapter and the tab listener.
     */
    private WDCaptionMenuTabView(Context context, int[] colors, int height, CaptionChangeListener listener) {
        super(context);
        this.captionListener = listener;
        contentDp = height;
        this.configuration = context.getResources().getConfiguration();
        // A nonzero height is replaced by that orientation's content
        // dp, so 170 in landscape becomes 120. A height of 0 stays 0.
        if (this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            headerDp = portraitHeaderDp;
            int requestedDp = contentDp;
            if (requestedDp != 0) {
                contentDp = portraitContentDp;
            } else {
                contentDp = requestedDp;
            }
        } else {
            headerDp = landscapeHeaderDp;
            int requestedDp = contentDp;
            if (requestedDp != 0) {
                contentDp = landscapeContentDp;
            } else {
                contentDp = requestedDp;
            }
        }
        // initTabs reads the static contentDp set just above, so it must stay after the
        // orientation branch.
        initTabs(context, colors);
    }

    void setOnMenuListener(MenuSelectionListener menuListener) {
        this.menuListener = menuListener;
    }

    public static WDCaptionMenuTabView createInstance(Context context, int[] colors, int height, CaptionChangeListener listener) {
        // The adapter reports this raw request as the content height (170 or 0 as the manager
        // passes it), not the orientation-adjusted contentDp; in landscape, 170 stays 170 here.
        final int menuType = height;
        final WDCaptionMenuTabView tabView = new WDCaptionMenuTabView(context, colors, height, listener);
        tabView.setMenuTabViewAdapter(new WDMenuTabView.TabAdapter() {
            @Override
            public int getHeaderHeight() {
                return WDCaptionMenuTabView.headerDp;
            }

            @Override
            public int getContentHeight() {
                return menuType;
            }

            @Override
            public int getTabCount() {
                return WDCaptionMenuTabView.columnCount;
            }

            @Override
            public MenuTabItem getTab(int i) {
                return tabView.getTab(i);
            }
        });
        tabView.setOnTabChangeListener(tabView);
        return tabView;
    }

    public MenuTabItem getTab(int index) {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        if (index < 0 || index >= this.captionTabs.size()) {
            return null;
        }
        return this.captionTabs.get(index);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Header plus content. For a header-only view the content part is 0, so the total equals
        // the header height.
        return getMenuHeaderHeightInPixels() + getMenuContentHeightInPixels();
    }

    public int getMenuHeaderHeightInPixels() {
        // The header height is computed from the dp of the orientation captured at construction.
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? portraitHeaderDp : landscapeHeaderDp);
    }

    public int getMenuContentHeightInPixels() {
        // A view without a color panel, that is one built with contentDp 0, reports 0 content
        // pixels; otherwise the orientation's dp is converted, e.g. 120 dp in landscape.
        int dp = this.colorSubView == null ? 0 : (this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? portraitContentDp : landscapeContentDp);
        return DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), dp);
    }

    /**
     * Tabs go in a fixed order: 0 text, 1 font, 2 color; setFontMenuFont depends on index 1. The
     * text tab never has a panel.
     */
    private void initTabs(Context context, int[] colors) {
        this.captionTabs = new ArrayList();
        MenuTabItem wdTextIcon = new MenuTabItem();
        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setImageResource(R.drawable.menu_icon_text);
        wdTextIcon.headerView = iconView;
        wdTextIcon.contentView = null;
        this.captionTabs.add(wdTextIcon);
        MenuTabItem wdTextFont = new MenuTabItem();
        // Reads the static contentDp from the constructor that is still running.
        if (contentDp == 0) {
            wdTextFont.contentView = null;
        } else {
            WDTextFontMenuSubView fontView = new WDTextFontMenuSubView(context);
            fontView.setOnCaptionChangeListener(this.captionListener);
            wdTextFont.contentView = fontView;
        }
        ImageView fontIconView = new ImageView(context);
        fontIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fontIconView.setImageResource(R.drawable.menu_icon_fontname);
        wdTextFont.headerView = fontIconView;
        this.captionTabs.add(wdTextFont);
        MenuTabItem wdPaintBucket = new MenuTabItem();
        if (contentDp == 0) {
            wdPaintBucket.contentView = null;
        } else {
            this.colorSubView = new MDShapeColorMenuSubView(context);
            // Only style changes matter: each one is forwarded as a caption color change, and
            // shape changes are ignored.
            this.colorSubView.setOnShapeChangeListener(new MDShapeMenuTabView.ShapeChangeListener() {
                @Override
                public void onShapeChanged(String key, String assetName, String assetType) {
                }

                @Override
                public void onShapeStyleChanged(String colorHex) {
                    if (WDCaptionMenuTabView.this.captionListener != null) {
                        WDCaptionMenuTabView.this.captionListener.onColorChanged(colorHex);
                    }
                }
            });
            wdPaintBucket.contentView = this.colorSubView;
        }
        ImageView paintBucketIconView = new ImageView(context);
        paintBucketIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        paintBucketIconView.setImageResource(R.drawable.menu_icon_paint_bucket);
        wdPaintBucket.headerView = paintBucketIconView;
        this.captionTabs.add(wdPaintBucket);
    }

    /**
     * Does nothing on a header-only view, which has no color panel.
     */
    public void setColorMenuColor(int hexColor) {
        if (this.colorSubView != null) {
            this.colorSubView.setSelectedColor(hexColor);
        }
    }

    public void setFontMenuFont(FontStyle font) {
        // Any exception from the cast or the call is swallowed, so on a view without a font panel
        // nothing changes.
        try {
            ((WDTextFontMenuSubView) this.captionTabs.get(1).contentView).setCurrentFont(font);
        } catch (Exception e) {
        }
    }

    @Override
    public void onTabSelected(int index) {
        if (this.menuListener != null) {
            // Passes this view as the source along with the tab index.
            this.menuListener.onMenuItemSelected(this, index);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the inherited pixel heights from the orientation captured at construction. A
        // content height of 0 stays 0, so a header-only view never gains a content area.
        if (this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), portraitHeaderDp);
            int oldHeight = this.contentHeight;
            if (oldHeight != 0) {
                this.contentHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), portraitContentDp);
            } else {
                this.contentHeight = oldHeight;
            }
        } else {
            this.headerHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), landscapeHeaderDp);
            int oldHeight = this.contentHeight;
            if (oldHeight != 0) {
                this.contentHeight = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), landscapeContentDp);
            } else {
                this.contentHeight = oldHeight;
            }
        }
        updateLayout();
    }
}
