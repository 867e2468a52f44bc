package com.zalrolix.fplib.workflow.MenuBar;

import android.graphics.Bitmap;

/**
 * One entry of a WDMenuView: its icons, its title and what a click does.
 */
public class MenuBarItem {

    public interface OnItemClickListener {
        void onItemClicked(MenuBarItem item);
    }

    public Object tag;
    public Bitmap normalIcon;
    public Bitmap pressedIcon;
    public String title;
    public OnItemClickListener listener;
}
