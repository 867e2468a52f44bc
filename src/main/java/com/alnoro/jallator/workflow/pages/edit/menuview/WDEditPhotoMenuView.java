/*
 * Builds the edit-photo action menu and sends each button tap to one MenuActionListener callback.
 * The constructor adds items to items2 in an order chosen by two EditorActivity flags.
 * createInstance computes the item count from the same flags for an adapter that serves items from
 * items2 by index. With neither flag the menu has 5 items, with custom text 6, and with the shape
 * flag as well 7. Total height is the button height times the number of lines laid out.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

public class WDEditPhotoMenuView extends WDMenuView {
    /**
     * Set after construction by createInstance or setListener; every callback checks it, so taps
     * before it is set are ignored.
     */
    private MenuActionListener listener;
    protected List<MenuItemInfo> items2 = null;

    public interface MenuActionListener {
        void onCaptionSelected();

        void onFilterSelected();

        void onHorizontalFlipSelected();

        void onReplaceSelected();

        void onRotateSelected();

        void onShapeSelected();

        void onVerticalFlipSelected();
    }

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public WDEditPhotoMenuView(Context context) {
        super(context);
        buildItems(context);
    }

    public static WDEditPhotoMenuView createInstance(Context context, MenuActionListener listener) {
        // Must match what buildItems adds: 5 base items (the flips count as two), plus caption
        // with custom text, plus shape when both flags hold.
        int count = 5;
        if (EditorActivity.isShowCustomTextWorkflow()) {
            if (EditorActivity.needShowShapeMenu()) {
                count = 7;
            } else {
                count = 6;
            }
        }
        final WDEditPhotoMenuView menuView = new WDEditPhotoMenuView(context);
        final int itemCount = count;
        menuView.setMenuViewAdapter(new WDMenuView.MenuViewAdapter() {
            @Override
            public int getButtonHeight() {
                // Every button gets the same dimen height, which getMenuTotalHeightInPixels also
                // uses.
                return PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.edit_photo_menu_height);
            }

            @Override
            public int getItemCount() {
                return itemCount;
            }

            @Override
            public MenuItemInfo getItem(int position) {
                return menuView.getItem(position);
            }
        });
        // Assigned after the constructor has built the items; the callbacks read it only when
        // tapped.
        menuView.listener = listener;
        return menuView;
    }

    public MenuItemInfo getItem(int index) {
        // Out-of-range positions give null.
        if (index < 0 || index >= this.items2.size()) {
            return null;
        }
        return this.items2.get(index);
    }

    @Override
    public int getMenuTotalHeightInPixels() {
        // Example: two lines of buttons give twice the edit_photo_menu_height in pixels.
        return PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.edit_photo_menu_height) * getLines();
    }

    private void buildItems(Context context) {
        this.items2 = new ArrayList();
        // The shape layout is used only when both flags are set. Otherwise replace comes first,
        // caption sits after rotate, and the menu has 5 or 6 items.
        if (!EditorActivity.isShowCustomTextWorkflow() || !EditorActivity.needShowShapeMenu()) {
            addReplaceItem();
            addRotateItem();
            if (EditorActivity.isShowCustomTextWorkflow()) {
                addCaptionItem();
            }
            addFlipItems();
            addFilterItem();
            return;
        }
        // Shape layout of 7 items: shape, filter, caption, vertical flip, horizontal flip, rotate,
        // replace.
        addShapeItem();
        addFilterItem();
        addCaptionItem();
        addFlipItems();
        addRotateItem();
        addReplaceItem();
    }

    private void addShapeItem() {
        MenuItemInfo info = new MenuItemInfo();
        info.anchorView = null;
        info.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shape);
        info.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_shape_pressed);
        info.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_MENU_SHAPE);
        info.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onShapeSelected();
                }
            }
        };
        this.items2.add(info);
    }

    private void addCaptionItem() {
        MenuItemInfo info = new MenuItemInfo();
        info.anchorView = null;
        // Unlike the other items, the caption item gets no highlight image.
        info.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_text);
        info.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.strCaption);
        info.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onCaptionSelected();
                }
            }
        };
        this.items2.add(info);
    }

    private void addReplaceItem() {
        MenuItemInfo info = new MenuItemInfo();
        info.anchorView = null;
        info.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_normal);
        info.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_replace_highlight);
        info.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_REPLACE);
        info.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onReplaceSelected();
                }
            }
        };
        this.items2.add(info);
    }

    private void addRotateItem() {
        MenuItemInfo info = new MenuItemInfo();
        info.anchorView = null;
        info.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate);
        info.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_rotate_h);
        info.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.strRotate);
        info.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onRotateSelected();
                }
            }
        };
        this.items2.add(info);
    }

    /**
     * Adds two items, vertical flip then horizontal flip, so it counts twice in the item count.
     */
    private void addFlipItems() {
        MenuItemInfo info = new MenuItemInfo();
        info.anchorView = null;
        info.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv);
        info.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_flipv_h);
        info.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_VERTICAL_FLIP);
        info.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onVerticalFlipSelected();
                }
            }
        };
        this.items2.add(info);
        MenuItemInfo horizontalFlipInfo = new MenuItemInfo();
        horizontalFlipInfo.anchorView = null;
        horizontalFlipInfo.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph);
        horizontalFlipInfo.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_fliph_h);
        horizontalFlipInfo.label = PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_HORIXONTAL_FLIP);
        horizontalFlipInfo.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onHorizontalFlipSelected();
                }
            }
        };
        this.items2.add(horizontalFlipInfo);
    }

    private void addFilterItem() {
        MenuItemInfo item = new MenuItemInfo();
        item.anchorView = null;
        item.image = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter);
        item.highlightImage = BitmapFactory.decodeResource(getResources(), R.drawable.menu_icon_filter_h);
        // This label comes from RegionHelper instead of the app resources.
        item.label = RegionHelper.getString(R.string.TXT_B_W);
        item.callback = new MenuItemInfo.MenuItemCallback() {
            @Override
            public void onItemSelected(MenuItemInfo menuItem) {
                if (WDEditPhotoMenuView.this.listener != null) {
                    WDEditPhotoMenuView.this.listener.onFilterSelected();
                }
            }
        };
        this.items2.add(item);
    }

    public View getChildView(int idx) {
        // Returns null until the buttons exist or when idx is past the end.
        if (this.buttons != null && this.buttons.size() > idx) {
            return this.buttons.get(idx);
        }
        return null;
    }
}
