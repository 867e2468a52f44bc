package com.alnoro.jallator.workflow.pages.edit;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Holds the header and content definitions of one tab item, as returned by
 * WDMenuTabView.TabAdapter.getTab().
 */
public class MenuTabItem {

    /** View or object to display as the tab's content. */
    public View contentView = null;

    /** View or object to display as the tab's header. */
    public View headerView = null;

    /** Image to display as the tab's header. */
    public Bitmap headerIcon = null;

    /** Text to display as the tab's header. */
    public String headerText = "";

}
