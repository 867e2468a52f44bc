// Stand-in for the Flipboard bottomsheet commons MenuSheetView (served by no registry): a titled sheet listing the items of a menu resource, as a grid or a list; a tap hands the item to the listener.
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuSheetView extends FrameLayout {

    public enum MenuType {
        LIST, GRID
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final MenuType menuType;
    private final OnMenuItemClickListener listener;
    private final LinearLayout content;
    private final LinearLayout items;
    private final List<TextView> itemViews = new ArrayList<>();
    private Integer itemBackgroundColor;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title, OnMenuItemClickListener listener) {
        super(context);
        this.menuType = menuType;
        this.listener = listener;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setPadding(32, 24, 32, 24);
        titleView.setTextColor(Color.WHITE); // the app paints the sheet in its dark brand colours
        content.addView(titleView);
        items = new LinearLayout(context);
        items.setOrientation(menuType == MenuType.GRID ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.addView(items);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Adds a row (LIST) or a cell (GRID) for each visible item of the menu resource. */
    public void inflateMenu(int menuRes) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.inflate(menuRes);
        Menu menu = popup.getMenu();
        // Only top-level items become views, so the items inside a submenu get no row or cell
        // here; the library lists them under a header.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView view = new TextView(getContext());
            view.setText(item.getTitle());
            view.setGravity(Gravity.CENTER);
            view.setPadding(24, 24, 24, 24);
            view.setTextColor(Color.WHITE);
            if (item.getIcon() != null) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
            }
            if (itemBackgroundColor != null) {
                view.setBackgroundColor(itemBackgroundColor);
            }
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
            // Here GRID cells share one horizontal row with equal weights, so all items sit side
            // by side however many there are; the library's grid wraps them into rows of columns.
            LinearLayout.LayoutParams params = menuType == MenuType.GRID
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            items.addView(view, params);
            itemViews.add(view);
        }
    }

    public void setMenuItemBackgroundColor(int color) {
        itemBackgroundColor = color;
        for (TextView view : itemViews) {
            view.setBackgroundColor(color);
        }
    }
}
