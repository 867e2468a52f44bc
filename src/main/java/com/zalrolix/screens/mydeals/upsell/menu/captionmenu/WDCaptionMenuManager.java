/*
 * Builds the caption menu from its flags as a list of tab kinds, then lays out a panel above a tab
 * row. Selecting a tab either brings up the keyboard through the callbacks or, after
 * tabAnimDelayMillis, fills the panel for that kind; font and size reuse their sub-views, while
 * the alignment and colour panels are rebuilt on each show. Every choice goes to
 * CaptionMenuCallbacks, and panels read the editor's current values from those callbacks when
 * built. showMenu attaches the menu to the activity's content view and hideMenu detaches it.
 */
package com.zalrolix.screens.mydeals.upsell.menu.captionmenu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnoro.jallator.workflow.pages.edit.menuview.MenuAnimator;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.menu.CaptionMenuCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The caption menu of the designers' text editors, at the bottom of the screen: a tab row (keyboard,
 * font, colour, and alignment / text size when asked for) and the panel of the selected tab above it.
 * The keyboard tab shows no panel: the editor's keyboard takes its place.
 */
public class WDCaptionMenuManager extends LinearLayout {

    public interface LayoutChangedListener {
        void onLayoutChanged(int newMenuIndex);
    }

    /**
     * Tab kinds; each one also indexes the constructor's names array, so these values and that
     * array's order must stay aligned.
     */
    private static final int TAB_KEYBOARD = 0;
    private static final int TAB_FONT = 1;
    private static final int TAB_COLOR = 2;
    private static final int TAB_ALIGN = 3;
    private static final int TAB_SIZE = 4;

    private final CaptionMenuCallbacks callbacks;
    private final int[] colors;
    /**
     * Tab kinds in row order; a row index maps to its kind through this list, e.g. with only the
     * size tab as an extra the list is [1, 2, 4], so index 2 is TAB_SIZE.
     */
    private final List<Integer> tabs = new ArrayList<>();
    private final FrameLayout panel;
    private final WDCaptionMenuTabView tabView;
    private final WDTextFontMenuSubView fontView;
    private final WDTextSizeMenuSubView sizeView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LayoutChangedListener layoutChangedListener;
    private int tabAnimDelayMillis;
    /**
     * Row index of the selected tab, -1 before any selection; delayed panel shows compare against
     * it.
     */
    private int selectedIndex = -1;
    /**
     * Colour picked in the colour panel; while it is null the panel asks the callbacks for the
     * editor's colour.
     */
    private String selectedColor;

    /**
     * @param keyboardTab whether the first tab brings the keyboard up
     * @param alignTab    whether an alignment tab is shown
     * @param sizeTab     whether a text size tab is shown
     * @param onTop       whether the menu sits at the top of the screen instead of the bottom
     */
    public WDCaptionMenuManager(Activity activity, int[] colors, CaptionMenuCallbacks callbacks, boolean keyboardTab,
                                boolean alignTab, boolean sizeTab, boolean onTop) {
        super(activity);
        this.callbacks = callbacks;
        this.colors = colors != null ? colors : new int[0];
        setOrientation(VERTICAL);
        // The onTop flag is kept as the view's tag; showMenu reads it to choose top or bottom
        // gravity.
        setTag(onTop);
        if (keyboardTab) {
            tabs.add(TAB_KEYBOARD);
        }
        tabs.add(TAB_FONT);
        tabs.add(TAB_COLOR);
        if (alignTab) {
            tabs.add(TAB_ALIGN);
        }
        if (sizeTab) {
            tabs.add(TAB_SIZE);
        }
        // Labels follow the tabs' kinds, e.g. no keyboard tab and no extras gives only Font and
        // Color.
        String[] labels = new String[tabs.size()];
        String[] names = {"Aa", "Font", "Color", "Align", "Size"};
        for (int i = 0; i < labels.length; i++) {
            labels[i] = names[tabs.get(i)];
        }

        panel = new FrameLayout(activity);
        panel.setBackgroundColor(Color.parseColor("#424242"));
        panel.setVisibility(GONE);
        // Added before the tab row in this vertical layout, so the panel sits above the tabs; its
        // height is read from WDCaptionMenuTabView.panelHeight when the menu is built.
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dipToPixels(activity, WDCaptionMenuTabView.panelHeight)));
        tabView = new WDCaptionMenuTabView(activity, labels);
        tabView.setOnTabSelectedListener(new WDCaptionMenuTabView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(View tab, int index) {
                selectTab(tab, index);
            }
        });
        addView(tabView, new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dipToPixels(activity, WDCaptionMenuTabView.tabHeight)));

        fontView = new WDTextFontMenuSubView(activity);
        sizeView = new WDTextSizeMenuSubView(activity);
        // One listener serves both sub-views: it first marks the choice in the sub-view, then
        // forwards it, the size going to onEffectChanged.
        WDBaseCaptionMenuSubView.CaptionMenuListener listener = new WDBaseCaptionMenuSubView.CaptionMenuListener() {
            @Override
            public void onFontSelected(FontStyle selectedFont, FontStyle lastSelectedFont) {
                fontView.setCurrentFont(selectedFont);
                WDCaptionMenuManager.this.callbacks.onFontChanged(selectedFont, lastSelectedFont);
            }

            @Override
            public void onSizeSelected(MDBaseCaption.TextSize size) {
                sizeView.setCurrentSize(size);
                WDCaptionMenuManager.this.callbacks.onEffectChanged(size);
            }
        };
        fontView.setListener(listener);
        sizeView.setListener(listener);
    }

    public void setTabAnimDelayMillis(int delayMillis) {
        this.tabAnimDelayMillis = delayMillis;
    }

    public void setFonts(FontStyle[] fonts) {
        if (fonts != null) {
            fontView.setFonts(fonts);
        }
    }

    public void setLayoutChangedListener(LayoutChangedListener listener) {
        this.layoutChangedListener = listener;
    }

    /** The colour the colour panel shows as chosen. */
    public void setSelectedColor(String color) {
        selectedColor = color;
        // Rebuilds only while the colour panel is the one showing; otherwise the colour is used at
        // the next show.
        if (selectedIndex >= 0 && tabs.get(selectedIndex) == TAB_COLOR && panel.getVisibility() == VISIBLE) {
            showPanel(TAB_COLOR);
        }
    }

    /** Puts the menu over the bottom (or top) of the activity's content, first tab selected. */
    public void showMenu(Activity activity, boolean animated, MenuAnimator.MenuAnimationListener animationListener) {
        // Attaches only when detached; after hideMenu has removed it, the next call attaches it
        // again.
        if (getParent() == null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Boolean.TRUE.equals(getTag()) ? Gravity.TOP : Gravity.BOTTOM);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this, lp);
        }
        setVisibility(VISIBLE);
        // Always reopens on the first tab: the keyboard when that tab exists, else the font panel.
        selectTab(null, 0);
    }

    public void hideMenu(boolean animated) {
        // Hiding detaches the view rather than making it gone, so isMenuShowing turns false and
        // selectedIndex stays as it was.
        callbacks.hideKeyboard();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public boolean isMenuShowing() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    /** Selects a tab by its index in the tab row. */
    public void selectTab(View tab, final int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }
        selectedIndex = index;
        tabView.setSelected(index);
        final int kind = tabs.get(index);
        // The keyboard tab hides the panel at once; the other tabs hide the keyboard at once but
        // show their panel only after the delay.
        if (kind == TAB_KEYBOARD) {
            panel.setVisibility(GONE);
            callbacks.showKeyboard();
        } else {
            callbacks.hideKeyboard();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A later selection changes selectedIndex, so a panel post still pending for
                    // an earlier tab does nothing.
                    if (selectedIndex == index) {
                        showPanel(kind);
                    }
                }
            }, tabAnimDelayMillis);
        }
        // The listener hears of every valid selection, the keyboard tab included, before any panel
        // appears.
        if (layoutChangedListener != null) {
            layoutChangedListener.onLayoutChanged(index);
        }
    }

    private void showPanel(int kind) {
        // The panel holds a single content view; the old one is removed before the new one is
        // added.
        panel.removeAllViews();
        View content;
        if (kind == TAB_FONT) {
            fontView.setCurrentFont(callbacks.getFont());
            content = fontView;
        } else if (kind == TAB_SIZE) {
            sizeView.setCurrentSize(callbacks.getEffect());
            content = sizeView;
        } else if (kind == TAB_ALIGN) {
            // The current alignment's ordinal picks the highlighted label, and a tapped label's
            // position is turned back into a TextAlign by ordinal; a null alignment highlights
            // nothing.
            content = choices(new String[] {"Left", "Center", "Right"}, callbacks.getAlignment() == null ? -1 : callbacks.getAlignment().ordinal(),
                    new Chooser() {
                        @Override
                        public void choose(int i) {
                            callbacks.onAlignChanged(MDBaseCaption.TextAlign.values()[i]);
                        }
                    });
        } else {
            content = colorSwatches();
        }
        // The reused font and size views may still have a parent, and Android refuses to add a
        // view that already has one.
        ViewGroup parent = (ViewGroup) content.getParent();
        if (parent != null) {
            parent.removeView(content);
        }
        content.setTag(kind);
        panel.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        panel.setVisibility(VISIBLE);
    }

    private interface Chooser {
        void choose(int index);
    }

    private View choices(String[] labels, int selected, final Chooser chooser) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            android.widget.TextView choice = new android.widget.TextView(getContext());
            choice.setText(labels[i]);
            choice.setGravity(Gravity.CENTER);
            choice.setTextColor(i == selected ? Color.parseColor("#FFEB3B") : Color.WHITE);
            choice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooser.choose(index);
                    // Rebuilding the panel rereads the alignment from the callbacks, which moves
                    // the highlight to the new choice.
                    showPanel(TAB_ALIGN);
                }
            });
            row.addView(choice, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        return row;
    }

    private View colorSwatches() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        String current = selectedColor != null ? selectedColor : callbacks.getCurrentColor();
        int size = DeviceUtils.dipToPixels(getContext(), 36);
        int gap = DeviceUtils.dipToPixels(getContext(), 6);
        for (final int color : colors) {
            View swatch = new View(getContext());
            swatch.setBackgroundColor(color);
            String hex = DeviceUtils.hexStringForColor(color);
            // Matches by hex string ignoring case; with no known colour every swatch is fully
            // opaque, otherwise the unmatched ones are dimmed to 0.6.
            swatch.setAlpha(current == null || hex.equalsIgnoreCase(current) ? 1f : 0.6f);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before notifying, so the rebuilt panel marks this swatch even if the
                    // editor has not yet updated its own colour.
                    selectedColor = DeviceUtils.hexStringForColor(color);
                    callbacks.onColorChanged(selectedColor);
                    showPanel(TAB_COLOR);
                }
            });
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(gap, gap, gap, gap);
            row.addView(swatch, lp);
        }
        return row;
    }
}
