/*
 * Lays out a bar of menu buttons at the bottom of the screen from a MenuViewAdapter, spread across
 * the screen width in one or more rows. setMenuViewAdapter copies the adapter's items into items.
 * layoutButtons then creates or reuses a WDMenuViewButton for each item, or adopts the item's own
 * anchorView, inside R.id.main_layout and places each one with left and top margins. The buttons
 * list is state shared by layoutButtons, relayoutButtons and getButtonWidth: entry i is the view
 * for item i. onSizeChanged calls relayoutButtons, which repeats the position math on the existing
 * views without creating new ones.
 */
package com.alnoro.jallator.workflow.pages.edit.menuview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import java.util.ArrayList;
import java.util.List;

public class WDMenuView extends WDMenuViewBase {
	/**
	 * Supplies the bar's content. getItem may return null, and such positions are dropped by
	 * loadItems.
	 */
	public static interface MenuViewAdapter {
		int getButtonHeight();
		int getItemCount();
		MenuItemInfo getItem(int position);
	}

	protected MenuViewAdapter adapter = null;
	/**
	 * Adapter-supplied row height in pixels; getMenuBarRect and getItemRect also use it as the
	 * height of each row of the bar.
	 */
	protected int buttonHeight = 0;
	/**
	 * The adapter's count, which can exceed items.size() when getItem returned null, so loops
	 * check both.
	 */
	protected int itemCount = 0;
	protected List<MenuItemInfo> items = null;
	/**
	 * Index-aligned with items: slot i holds the WDMenuViewButton or anchor view shown for item i.
	 */
	protected List<View> buttons = new ArrayList<View>();

	public WDMenuView(Context context) {
		super(context);

		// The base constructors leave context unset, so it must be stored here before initView
		// uses it to get the inflater.
		this.context = context;

		initView();
	}

	public void setMenuViewAdapter(MenuViewAdapter adapter) {
		this.adapter = adapter;

		// Loading must come first, since layoutButtons reads itemCount, buttonHeight and items.
		loadItems(adapter);

		layoutButtons();
	}

	private MenuViewAdapter getAdapter() {
		return adapter;
	}

	protected void initView() {
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the inflated layout to this view, which provides the main_layout frame that
		// buttons are added to.
		layoutInflater.inflate(R.layout.wd_menu_view, this, true);
	}

	protected void loadItems(MenuViewAdapter adapter) {
		// A null adapter leaves the previous items and counts in place.
		if (adapter == null) return;

		buttonHeight = adapter.getButtonHeight();
		itemCount = adapter.getItemCount();
		items = new ArrayList<MenuItemInfo>();

		for(int i = 0; i < itemCount; i++) {
			MenuItemInfo item = adapter.getItem(i);
			if (item != null)
				items.add(item);
		}
	}

	protected void layoutButtons() {
		// context must be an Activity here and in getMenuBarRect, or the cast throws.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidthInPixels = metrics.widthPixels;

		// Width of the first item's image or anchor view; every slot is spaced as if its item had
		// this width.
		double unitX = getIconOrViewWidth();
		int lines = getLines();
		// Length of a full row, the ceiling of itemCount / lines: 7 items on 2 lines give 7 / 2 +
		// 1 = 4.
		int firstLineItemCount = lines > 0 ? itemCount / lines + (itemCount % lines > 0 ? 1 : 0) : 0;

		// The side margin grows pixel by pixel until the gap between items gets too narrow
		double sideMargin = unitX * 0.5;

		double svgMargin;
		// Example: width 1080, unitX 100 and 5 items per row start at sideMargin 50 with gap 245;
		// the loop stops at sideMargin 109, the first value where the gap (215.5) is under twice
		// the margin.
		while(true) {
			double sx = screenWidthInPixels - sideMargin * 2;
			double unitSx = sx / (firstLineItemCount - 1);
			svgMargin = unitSx;

			// Stops when the gap is no wider than an item or drops below twice the side margin.
			if (unitSx <= unitX || unitSx * 1.0 / sideMargin < 2.0) break;
			sideMargin += 1.0;
		}

		Rect rcMenuBar = getMenuBarRect();

		int menuButtonHeight = getMenuButtonHeight();
		FrameLayout mainLayout = (FrameLayout)findViewById(R.id.main_layout);

		// Bounded by both counts because null items were dropped from items.
		for(int i = 0; i < itemCount && i < items.size(); i++) {
			MenuItemInfo item = items.get(i);

			// Items without an anchorView get a WDMenuViewButton; the one already in slot i is
			// reused, so repeated layouts do not pile up new views.
			if (item.anchorView == null) {
				WDMenuViewButton button;

				if (buttons.size() > i) {
					button = (WDMenuViewButton)buttons.get(i);
				} else {
					button = new WDMenuViewButton(context);
				}

				// The listener captures this item and passes it to the item's callback; content
				// and listener are reset on every layout.
				button.setContent(item.image, item.highlightImage, item.label, new WDMenuViewButton.ButtonClickListener() {
					@Override
					public void onButtonClick(WDMenuViewButton buttonObj) {
						if (item.callback != null) {
							item.callback.onItemSelected(item);
						}
					}
				});
				// setEnable after setContent is what installs the click and touch handlers.
				button.setEnable(item.enabled);
				button.refreshLayout();

				// Adds a newly created button once; a reused one is already in the list.
				boolean found = false;
				for (View view: buttons) {
					if (view.equals(button)) {
						found = true;
						break;
					}
				}
				if (!found) {
					buttons.add(button);
				}

				// The larger of the image width and the label's text width, read after the content
				// above is set.
				int buttonWidth = getButtonWidth(i);

				// The first line takes the leftover items, the rest fill whole lines
				int indexInLine = i % firstLineItemCount;
				if ((itemCount % firstLineItemCount > 0) && (i > itemCount % firstLineItemCount - 1)) {
					indexInLine = (i + firstLineItemCount * lines - itemCount) % firstLineItemCount;
				}

				int lineIndex = i / firstLineItemCount;
				if ((itemCount % firstLineItemCount > 0) && (i > itemCount % firstLineItemCount - 1)) {
					lineIndex = (i + firstLineItemCount * lines - itemCount) / firstLineItemCount;
				}

				// Margins set the left edge, so half the button width is subtracted to center the
				// button on its slot.
				double xOriginPos = indexInLine * svgMargin + sideMargin - buttonWidth * 0.5;
				// Shifts the short first row so its span is centered: a row of 3 spans 2 gaps, and
				// half the remaining width is added.
				if ((itemCount % firstLineItemCount > 0) && (lineIndex == 0)) {
					xOriginPos += (screenWidthInPixels - (itemCount % firstLineItemCount - 1) * svgMargin - sideMargin * 2) / 2;
				}

				Rect rcItem = getItemRect(i);

				// Centers the button vertically in its row, measured from the bar's top.
				double yOriginPos = rcItem.top - rcMenuBar.top + rcItem.height() * 0.5 - menuButtonHeight * 0.5;

				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT | Gravity.TOP;
				params.leftMargin = (int)xOriginPos;
				// A single item is pinned to the right: its left edge sits 1.5 button widths from
				// the screen's right side.
				if (itemCount == 1) {
					params.leftMargin = screenWidthInPixels - (int)(buttonWidth * 1.5);
				}

				params.topMargin = (int)yOriginPos;
				params.width = buttonWidth;
				params.height = menuButtonHeight;

				// New buttons are added; already attached ones only get the new params.
				if (button.getParent() == null) {
					mainLayout.addView(button, params);
				} else {
					mainLayout.updateViewLayout(button, params);
				}
				// Keeps the button above the other children of main_layout.
				mainLayout.bringChildToFront(button);
			} else {
				// An anchor view takes slot i, removing whatever view held it before.
				if (buttons.size() > i && buttons.get(i) != item.anchorView) {
					mainLayout.removeView(buttons.get(i));
				}
				// The anchor view keeps its own layout params; getItemWidth reads its width from
				// them as FrameLayout.LayoutParams.
				if (item.anchorView.getParent() == null) {
					mainLayout.addView(item.anchorView);
				}
				if (buttons.size() > i) {
					buttons.set(i, item.anchorView);
				} else {
					buttons.add(item.anchorView);
				}
			}
		}

		// Drops views left from an earlier, longer item list, removing from the end so indexes
		// stay aligned.
		while (buttons.size() > (items == null ? 0 : items.size())) {
			mainLayout.removeView(buttons.remove(buttons.size() - 1));
		}
	}

	/**
	 * Rereads the screen width so positions follow rotation; it only moves views already in
	 * buttons.
	 */
	protected void relayoutButtons() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidthInPixels = metrics.widthPixels;

		// With exactly two items it sizes this view to the bar, then gives each labelled button
		// new vertical params and hides it with GONE instead of moving it; the general path below
		// sets views back to VISIBLE.
		if (itemCount == 2) {
			Rect rcMenuBar = getMenuBarRect();

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
			layoutParams.height = rcMenuBar.height();
			setLayoutParams(layoutParams);

			int menuButtonHeight = getMenuButtonHeight();
			for(int i = 0; i < buttons.size(); i++) {
				int buttonWidth = getButtonWidth(i);
				View view = buttons.get(i);

				// Casts every entry to WDMenuViewButton to read its label.
				if (!TextUtils.isEmpty(((WDMenuViewButton)view).descText.getText().toString())) {
					Rect rcItem = getItemRect(i);

					double yOriginPos = rcItem.top - rcMenuBar.top + rcItem.height() * 0.5 - menuButtonHeight * 0.5;

					layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
					layoutParams.topMargin = (int)yOriginPos;
					layoutParams.width = buttonWidth;
					layoutParams.height = menuButtonHeight;

					view.setVisibility(View.GONE);
				}
			}

			return;
		}

		double unitX = getIconOrViewWidth();
		int lines = getLines();
		int firstLineItemCount = lines > 0 ? itemCount / lines + (itemCount % lines > 0 ? 1 : 0) : 0;

		// The side margin grows pixel by pixel until the gap between items gets too narrow
		double sideMargin = unitX * 0.5;

		double svgMargin;
		while(true) {
			double sx = screenWidthInPixels - sideMargin * 2;
			double unitSx = sx / (firstLineItemCount - 1);
			svgMargin = unitSx;

			if (unitSx <= unitX || unitSx * 1.0 / sideMargin < 2.0) break;
			sideMargin += 1.0;
		}

		Rect rcMenuBar = getMenuBarRect();

		// This view's height becomes the bar height, lines times buttonHeight.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
		layoutParams.height = rcMenuBar.height();
		setLayoutParams(layoutParams);

		int menuButtonHeight = getMenuButtonHeight();
		FrameLayout mainLayout = (FrameLayout)findViewById(R.id.main_layout);

		// Iterates over buttons, so anchor views are positioned here like the other buttons.
		for(int i = 0; i < buttons.size(); i++) {
			int buttonWidth = getButtonWidth(i);

			// The first line takes the leftover items, the rest fill whole lines
			int indexInLine = i % firstLineItemCount;
			if ((itemCount % firstLineItemCount > 0) && (i > itemCount % firstLineItemCount - 1)) {
				indexInLine = (i + firstLineItemCount * lines - itemCount) % firstLineItemCount;
			}

			int lineIndex = i / firstLineItemCount;
			if ((itemCount % firstLineItemCount > 0) && (i > itemCount % firstLineItemCount - 1)) {
				lineIndex = (i + firstLineItemCount * lines - itemCount) / firstLineItemCount;
			}

			double xOriginPos = indexInLine * svgMargin + sideMargin - buttonWidth * 0.5;
			if ((itemCount % firstLineItemCount > 0) && (lineIndex == 0)) {
				xOriginPos += (screenWidthInPixels - (itemCount % firstLineItemCount - 1) * svgMargin - sideMargin * 2) / 2;
			}

			Rect rcItem = getItemRect(i);

			double yOriginPos = rcItem.top - rcMenuBar.top + rcItem.height() * 0.5 - menuButtonHeight * 0.5;

            View view = buttons.get(i);
            if (view.getVisibility() != View.VISIBLE) {
            	view.setVisibility(View.VISIBLE);
            }
			layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.leftMargin = (int)xOriginPos;
			if (itemCount == 1) {
				layoutParams.leftMargin = screenWidthInPixels - (int)(buttonWidth * 1.5);
			}

			layoutParams.topMargin = (int)yOriginPos;
			layoutParams.width = buttonWidth;
			layoutParams.height = menuButtonHeight;

			mainLayout.updateViewLayout(view, layoutParams);
		}
	}

	/**
	 * Returns 1 past itemCount; anchor items use the shared icon width and others their measured
	 * horizontal space.
	 */
	protected int getButtonWidth(int index) {
		if (index >= itemCount) {
			return 1;
		}

		if (items.get(index).anchorView != null) {
			return getIconOrViewWidth();
		}

		return (int)(((WDMenuViewButton)buttons.get(index)).getButtonHorzontalSpace() * 1.0);
	}

	/**
	 * Returns 1 with no items; if the first item is an anchor view its width is used, otherwise
	 * the adapter's buttonHeight.
	 */
	protected int getMenuButtonHeight() {
		if (itemCount <= 0) {
			return 1;
		}
		if (items.get(0).anchorView != null) {
			return getIconOrViewWidth(); // Here we assume width equals to height for each button view.
		}

		return buttonHeight;
	}

	/**
	 * Returns the live list, not a copy; setViewItemButtons replaces it, and later layouts index
	 * into the new list.
	 */
	public List<View> getViewItemButtons() {
		return buttons;
	}

	public void setViewItemButtons(List<View> viewItemButtons) {
		this.buttons = viewItemButtons;
	}

	/**
	 * Returns 0 for an index outside itemCount or items; an anchor view's width comes from its
	 * layout params, otherwise from the item's image.
	 */
	int getItemWidth(int index) {
		if (index < 0 || index >= itemCount) return 0;
		if (items == null || index >= items.size()) return 0;

		MenuItemInfo item = items.get(index);
		if (item.anchorView != null) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)item.anchorView.getLayoutParams();
			return params.width;
		}
		return item.image.getWidth();
	}

	protected int getIconOrViewWidth() {
		return getItemWidth(0);
	}

	/**
	 * Row capacity: 10 in landscape, 5 in portrait; context must be a FragmentActivity.
	 */
	protected int getLimitCountEachLine() {
		if (DeviceUtils.isScreenLandScape((FragmentActivity)context)) {
			return 10;
		}
		return 5;
	}

	/**
	 * Adding 0.99 before truncating rounds up: 7 / 5 = 1.4 gives 2 lines, 5 / 5 gives 1.99 and 1
	 * line, 0 items give 0.
	 */
	public int getLines() {
		return (int)(itemCount * 1.0 / getLimitCountEachLine() + 0.99);
	}

	/**
	 * A full-width strip at the bottom of the screen, lines * buttonHeight tall: 2 lines of 150 px
	 * on a 2400 px screen give top 2100.
	 */
	protected Rect getMenuBarRect() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenWidthInPixels = metrics.widthPixels;
		int screenHeightInPixels = metrics.heightPixels;

		int lines = getLines();

		int rectMenuBarHeight = lines * buttonHeight;
        return new Rect(0, screenHeightInPixels - rectMenuBarHeight, screenWidthInPixels, screenHeightInPixels);
	}

	/**
	 * Only when items exceed one row's capacity is the bar split into rows of buttonHeight;
	 * otherwise the whole bar is returned.
	 */
	protected Rect getItemRect(int index) {
		int limitCountEachLine = getLimitCountEachLine();
        double singleItemHeight = buttonHeight;

        Rect rectMenuBar = getMenuBarRect();

        Rect resultRect = rectMenuBar;

        if (itemCount > limitCountEachLine) {
        	int lines = getLines();
        	int firstLineItemCount = itemCount / lines + (itemCount % lines > 0 ? 1 : 0);

            // Row index by the same short-first-row rule as layoutButtons: with 7 items, index 3
            // gives (3 + 1) / 4 = 1, one buttonHeight below the bar top.
            int indexInLine = index / firstLineItemCount;
            if ((itemCount % firstLineItemCount > 0) && (index > itemCount % firstLineItemCount - 1)) {
                indexInLine = (index + firstLineItemCount * lines - itemCount) / firstLineItemCount;
            }

            double y = rectMenuBar.top + indexInLine * singleItemHeight;
            resultRect = new Rect(rectMenuBar.left, (int)y, (int)(rectMenuBar.left + rectMenuBar.width()), (int)(y + singleItemHeight));
        }

        return resultRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Re-position buttons
		relayoutButtons();
	}
}
