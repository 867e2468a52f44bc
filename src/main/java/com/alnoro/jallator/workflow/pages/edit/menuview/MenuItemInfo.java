/*
 * Mutable record for one menu entry: its two images, label, enabled flag, owning menu, anchor view
 * and a callback that receives this record.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.graphics.Bitmap;
import android.view.View;

public class MenuItemInfo {
    public Bitmap image = null;
    public Bitmap highlightImage = null;
    public String label = "";
    public boolean enabled = true;
    public MenuItemCallback callback = null;
    public WDMenuView menuView = null;
    public View anchorView = null;
    public interface MenuItemCallback {
        void onItemSelected(MenuItemInfo infoIn);
    }
}
