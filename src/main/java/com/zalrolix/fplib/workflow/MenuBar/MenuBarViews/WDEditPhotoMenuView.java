/*
 * Builds a four-entry photo-editing menu bar whose entries each pass a tap to one method of an
 * EditPhotoListener. The constructor fills the item list straight away, so getItem works before
 * any adapter exists. createInstance then attaches an anonymous adapter that reports the fixed
 * height and page size, reads items back through getItem, and stores the listener. Taps read the
 * listener field at the moment they happen, so setmListener may replace it at any time, and a null
 * listener makes taps do nothing.
 */
package com.zalrolix.fplib.workflow.MenuBar.MenuBarViews;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fplib.AppResources;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.workflow.MenuBar.WDMenuView;
import com.zalrolix.fplib.workflow.MenuBar.MenuBarItem;

import java.util.ArrayList;
import java.util.List;

public class WDEditPhotoMenuView extends WDMenuView {

    /**
     * Each option method matches one entry in list order: option 1 is the first entry initItems
     * builds and option 4 the last.
     */
    public interface EditPhotoListener {
        public void onOption1Selected();
        public void onOption2Selected();
        public void onOption3Selected();
        public void onOption4Selected();
    }

    /**
     * Height of the bar in dp; being public and static, a change affects every instance, both
     * through the adapter's getMenuHeightDp and through getMenuTotalHeightInPixels.
     */
    public static int menuHeightDp = 60;
    /**
     * Equals the number of entries initItems creates, so all four entries fit on one page.
     */
    private static int itemsPerPage = 4;
    /**
     * Filled once by initItems during construction and holds four items from then on.
     */
    protected List<MenuBarItem> items = null;
    private EditPhotoListener listener;

    public EditPhotoListener getmListener() {
        return listener;
    }

    public void setmListener(EditPhotoListener mListener) {
        this.listener = mListener;
    }

    public WDEditPhotoMenuView(Context context) {
        super(context);
        // The items must exist before createInstance attaches the adapter, because the adapter's
        // getItem reads this list.
        initItems(context);
    }

    public static WDEditPhotoMenuView createInstance(Context context, EditPhotoListener listener) {

        final WDEditPhotoMenuView menu = new WDEditPhotoMenuView(context);
        // The adapter reads the static fields on every call rather than copying them, so later
        // changes to menuHeightDp show through it.
        MenuViewAdapter adapter = new MenuViewAdapter() {
            @Override
            public int getMenuHeightDp() {
                return menuHeightDp;
            }

            @Override
            public int getItemsPerPage() {
                return itemsPerPage;
            }

            @Override
            public MenuBarItem getItem(int pos) {
                // Delegates to the menu's bounds-checked getItem, so an out-of-range position
                // yields null instead of an exception.
                return menu.getItem(pos);
            }
        };
        menu.setMenuViewAdapter(adapter);
        // Setting the field after construction is enough, because the item click handlers look the
        // listener up only when tapped.
        menu.listener = listener;
        return menu;
    }


    /**
     * Returns null for any position outside 0 to size-1; for example, position 4 with four items
     * gives null.
     */
    public MenuBarItem getItem(int pos) {
        if (pos < 0 || pos >= items.size())
            return null;
        else {
            return items.get(pos);
        }
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Converts through the library's global context rather than this view's own context; if
        // dipToPixels scales by screen density, 60 dp at a density of 2 comes to 120 px.
        return DeviceUtils.dipToPixels(FPLibManager.getInstance().getContext(), menuHeightDp);
    }

    private void initItems(Context context) {

        // Each block below decodes a normal and a pressed bitmap from this view's resources, reads
        // the title through the library's global context, and attaches a click handler for one
        // option.
        items = new ArrayList<MenuBarItem>();
        MenuBarItem item;

        item = new MenuBarItem();
        item.tag = null;
        item.normalIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item1);
        item.pressedIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item1_pressed);
        item.title = FPLibManager.getInstance().getContext().getResources().getString(AppResources.string.edit_menu_item1_title);
        item.listener = new MenuBarItem.OnItemClickListener() {
            @Override
            public void onItemClicked(MenuBarItem item) {
                // The null check lets the menu exist and be tapped before any listener has been
                // given.
                if (listener != null){
                    listener.onOption1Selected();
                }
            }
        };
        items.add(item);

        item = new MenuBarItem();
        item.tag = null;
        item.normalIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item2);
        item.pressedIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item2_pressed);
        item.title = FPLibManager.getInstance().getContext().getResources().getString(AppResources.string.edit_menu_item2_title);
        item.listener = new MenuBarItem.OnItemClickListener() {
            @Override
            public void onItemClicked(MenuBarItem item) {
                if (listener != null) {
                    listener.onOption2Selected();
                }
            }
        };
        items.add(item);

        item = new MenuBarItem();
        item.tag = null;
        item.normalIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item3);
        item.pressedIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item3_pressed);
        item.title = FPLibManager.getInstance().getContext().getResources().getString(AppResources.string.edit_menu_item3_title);
        item.listener = new MenuBarItem.OnItemClickListener() {
            @Override
            public void onItemClicked(MenuBarItem item) {
                if (listener != null) {
                    listener.onOption3Selected();
                }
            }
        };
        items.add(item);

        item = new MenuBarItem();
        item.tag = null;
        item.normalIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item4);
        item.pressedIcon = BitmapFactory.decodeResource(this.getResources(), AppResources.drawable.edit_menu_item4_pressed);
        item.title = FPLibManager.getInstance().getContext().getResources().getString(AppResources.string.edit_menu_item4_title);
        item.listener = new MenuBarItem.OnItemClickListener() {
            @Override
            public void onItemClicked(MenuBarItem item) {
                if (listener != null) {
                    listener.onOption4Selected();
                }
            }
        };
        items.add(item);

    }
}
