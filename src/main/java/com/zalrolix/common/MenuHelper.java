/*
 * Adds one shared menu item, with id menu_common_item, to an options menu, with an optional title
 * resource, icon and show-as-action mode.
 */
package com.zalrolix.common;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolix.mydeaslib.R;

public class MenuHelper {

	public static void CommonSetActionbarIcon(AppCompatActivity act) {
		// Intentionally left empty.
	}

	/**
	 * true adds an item titled menu_back, false one with a blank title; neither gets an icon.
	 */
	public static MenuItem CommonMenuCreation(Menu menu, boolean is_back) {
		if (is_back) {
			return  CommonMenuCreation(menu, R.string.menu_back, -1);
		} else {
			return CommonMenuCreation(menu, -1, -1);
		}
	}

	/**
	 * Uses SHOW_AS_ACTION_IF_ROOM as the show-as-action mode.
	 */
	public static MenuItem CommonMenuCreation(Menu menu, int text_id, int res_id) {
		return CommonMenuCreation(menu, text_id, res_id, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	/**
	 * Adds the common menu item. An empty title is used if text_id is not positive.
	 */
	public static MenuItem CommonMenuCreation(Menu menu, int text_id, int res_id, int SHOW_AS_ACTION_constant) {
		MenuItem menu_item = null;
		// Any exception is printed, and the method then returns null or the item created before
		// the failure.
		try {
			if (text_id > 0) {
				menu_item = menu.add(0, 
						R.id.menu_common_item, 0, text_id);
				if (menu_item != null) {
					// res_id of -1 means the item gets no icon.
					if (res_id != -1) {
						menu_item.setIcon(res_id);
					}
					menu_item.setShowAsAction(SHOW_AS_ACTION_constant);
				}
			} else {
				menu_item = menu.add(0, 
						R.id.menu_common_item, 0, "");
				if (menu_item != null) {
					if (res_id != -1) {
						menu_item.setIcon(res_id);
					}
					menu_item.setShowAsAction(SHOW_AS_ACTION_constant);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return menu_item;
	}
	
    
}
