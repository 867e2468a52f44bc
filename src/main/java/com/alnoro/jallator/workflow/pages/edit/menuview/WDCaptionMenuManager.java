/*
 * Coordinates two caption tab views for the photo editor: a compact one with tab headers only and
 * an expanded one with font and color panels. Tab taps arrive through onMenuItemSelected, which
 * swaps between the views, then tells the layout listener. Tab 0 starts text editing and the other
 * tabs hide the keyboard. Color and font edits from either view come back through the
 * CaptionChangeListener methods, are written to the editor and then mirrored into both views.
 * attach syncs both views from the editor before opening the compact one.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.alnoro.jallator.workflow.pages.edit.PhotoEditCallback;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

public class WDCaptionMenuManager extends WDMenuViewBase implements WDCaptionMenuTabView.CaptionChangeListener, WDCaptionMenuTabView.MenuSelectionListener {
    Activity hostActivity = null;
    PhotoEditCallback editor = null;
    /**
     * Created with a content height of 0, so it shows only the tab headers.
     */
    WDCaptionMenuTabView compactTabView = null;
    /**
     * Created with a nonzero content height, so its font and color tabs carry panels.
     */
    WDCaptionMenuTabView expandedTabView = null;
    private LayoutChangeListener layoutListener = null;

    public interface LayoutChangeListener {
        void onLayoutChanged(int position);
    }

    public WDCaptionMenuManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WDCaptionMenuManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Both tab views share the color list and report caption edits to this manager. The manager
     * itself starts as View.GONE.
     */
    public WDCaptionMenuManager(Activity activity, int[] colors, PhotoEditCallback editor) {
        super(activity);
        this.hostActivity = activity;
        this.editor = editor;
        this.expandedTabView = WDCaptionMenuTabView.createInstance(activity, colors, WDCaptionMenuTabView.portraitContentDp, this);
        this.expandedTabView.setOnMenuListener(this);
        this.compactTabView = WDCaptionMenuTabView.createInstance(activity, colors, 0, this);
        this.compactTabView.setOnMenuListener(this);
        setVisibility(View.GONE);
    }

    public void setLayoutChangedListener(LayoutChangeListener listener) {
        this.layoutListener = listener;
    }

    @Override
    public void onMenuItemSelected(WDMenuViewBase menuView, int position) {
        // Tab 0 is the text tab: it returns to the compact view and starts text editing.
        if (position == 0) {
            if (this.compactTabView.isMenuOpen()) {
                this.editor.onEditStart();
                if (this.compactTabView.getSelectedIndex() != 0) {
                    this.compactTabView.setSelectedIndex(0);
                }
            } else if (this.expandedTabView.isMenuOpen()) {
                this.expandedTabView.hideMenu(true);
                // The compact view is attached on a later pass of the message loop, after the
                // expanded view's hide has started.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        WDCaptionMenuManager.this.compactTabView.attach(WDCaptionMenuManager.this.hostActivity, true);
                    }
                });
                if (this.compactTabView.getSelectedIndex() != 0) {
                    this.compactTabView.setSelectedIndex(0);
                }
                this.editor.onEditStart();
            }
            // Runs in every tab-0 case, even when neither view was open.
            this.expandedTabView.setVisibility(View.GONE);
        } else if (position == 1 || position == 2 || position == 3 || position == 4) {
            // Tabs 1 to 4 work through the expanded view's panels, so the keyboard is dismissed
            // first.
            this.editor.hideKeyboard();
            if (this.compactTabView.isMenuOpen()) {
                // The switch to the expanded view waits 240 ms, while the selected index below is
                // set at once, so the expanded view already shows the tapped tab when it attaches.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WDCaptionMenuManager.this.compactTabView.hideMenu(true);
                        WDCaptionMenuManager.this.expandedTabView.attach(WDCaptionMenuManager.this.hostActivity, true);
                    }
                }, 240);
                if (this.expandedTabView.getSelectedIndex() != position) {
                    this.expandedTabView.setSelectedIndex(position);
                }
            } else if (this.expandedTabView.isMenuOpen() && this.expandedTabView.getSelectedIndex() != position) {
                this.expandedTabView.setSelectedIndex(position);
            }
        }
        // Called for every position, including ones that no branch above handled.
        if (this.layoutListener != null) {
            this.layoutListener.onLayoutChanged(position);
        }
        // Tab 1 is the font tab; both views reload the editor's current template when it is
        // chosen.
        if (position == 1) {
            this.expandedTabView.setFontMenuFont(this.editor.getTemplate());
            this.compactTabView.setFontMenuFont(this.editor.getTemplate());
        }
    }

    @Override
    public void attach(Activity activity, boolean animated, MenuAnimator.MenuAnimationListener animationListener) {
        // Only the compact view is attached below, so an open expanded view is closed first.
        if (this.expandedTabView.isMenuOpen()) {
            this.expandedTabView.hideMenu(true);
        }
        // Each attach resets the compact menu to the text tab. The color and font menus are synced
        // from the editor before showing. The editor's text colour is parsed as the hex color.
        this.compactTabView.setSelectedIndex(0);
        this.expandedTabView.setColorMenuColor(DeviceUtils.colorWithHexString(this.editor.getTextColor()));
        this.compactTabView.setColorMenuColor(DeviceUtils.colorWithHexString(this.editor.getTextColor()));
        this.expandedTabView.setFontMenuFont(this.editor.getTemplate());
        this.compactTabView.setFontMenuFont(this.editor.getTemplate());
        // The animation listener goes to the compact view only.
        this.compactTabView.attach(activity, animated, animationListener);
    }

    @Override
    public void hideMenu(boolean animated, MenuAnimator.MenuAnimationListener animationListener) {
        // Both views are hidden unconditionally and share the one animation listener.
        this.expandedTabView.hideMenu(animated, animationListener);
        this.compactTabView.hideMenu(animated, animationListener);
    }

    @Override
    public void onColorChanged(String newColor) {
        // The editor keeps the color as the hex string; the views receive it parsed to an int.
        this.editor.setTextColor(newColor);
        this.expandedTabView.setColorMenuColor(DeviceUtils.colorWithHexString(newColor));
        this.compactTabView.setColorMenuColor(DeviceUtils.colorWithHexString(newColor));
    }

    @Override
    public void onFontChanged(FontStyle newFont, FontStyle oldFont) {
        // The editor gets both the new and the old font; the views need only the new one.
        this.editor.setTemplates(newFont, oldFont);
        this.expandedTabView.setFontMenuFont(newFont);
        this.compactTabView.setFontMenuFont(newFont);
    }

    public boolean isMenuShowing() {
        // Either tab view being visible counts as showing.
        return this.compactTabView.getVisibility() == View.VISIBLE || this.expandedTabView.getVisibility() == View.VISIBLE;
    }
}
