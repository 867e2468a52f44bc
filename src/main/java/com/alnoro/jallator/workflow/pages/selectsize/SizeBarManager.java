/*
 * Builds and drives the horizontal size-picker bars of SelectSizeActivity. setupBars reads barType
 * and builds one of four layouts: 0 makes two SizesViewBar rows, 1 makes a SizesTypeBar tab strip
 * plus one SizesViewBarNew, 2 makes two SizesViewBarC rows, and 3 makes two SizesViewBarD rows.
 * Each layout gets a listener whose onEndScroll snaps the bar to a nearby divider after scrolling
 * stops, and whose onSizeSelected forwards the choice to the activity. updateBarVisibility then
 * shows one row of each pair based on the current cart item's shape, and getActiveBar returns the
 * visible row. Both read the static barType, so setupBars must run before either of them.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.workflow.pages.selectsize.SizesViewBar.SizeBarListener;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.util.List;

public class SizeBarManager {
	/**
	 * Static, so it is shared by every manager: each setupBars call overwrites it for all
	 * instances, and getActiveBar, updateBarVisibility and focusSelectedSize all branch on it.
	 */
	private static int barType;
	/**
	 * Public static fonts, reassigned by every constructor call, so any code that reads them sees
	 * the fonts from the most recent manager built.
	 */
	public static Typeface fontMedium;
	public static Typeface fontRegular;
	private SizesViewBar secondaryBar;
	private SizesViewBar primaryBar;
	private SizesTypeBar typeBar;
	private SizesViewBarNew newBar;
	private SizesViewBarD firstDualBar;
	private SizesViewBarD secondDualBar;
	public SizeBarManager() {
		
		// Both typefaces are loaded from raw resources through the RawFontLoader singleton before
		// any bar exists.
		fontMedium = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
		fontRegular = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
	}
	
	/**
	 * Adds views to the container in a fixed order (type strip before its bar, primary row before
	 * secondary). For a barType outside 0 to 3, nothing is added and every bar field stays null.
	 */
	public void setupBars(final SelectSizeActivity activity, LinearLayout container, int barType) {
		// Writes the static field through this, so the value applies to every SizeBarManager.
		this.barType = barType;
		if(barType == 1) {
			final SizeBarListener listener = new SizeBarListener() {
				@Override
				public void onEndScroll(final SizesViewBar bar, final int scrollX) {
					// Newer snapping path, used when the static SizesViewBar.useNewLayout flag is
					// set. The loop below it is the older path.
					if (SizesViewBar.useNewLayout) {
						// If the bar flagged this scroll with isScrolling, the flag is cleared and
						// this one end-of-scroll is skipped without snapping, so the next one
						// snaps normally.
						if (bar.isScrolling) {
							ScreenLog.debug("test", "isArrowClick");
							bar.isScrolling = false;
							return;
						}
						ScreenLog.debug("test", "x: " + scrollX);
						for(int position = 0; position < bar.dividers.length; position++)
						{
							// Easel items are treated as double width, so their capture zone is a
							// full itemWidth instead of half.
							int width = bar.itemWidth;
							if (bar.isEaselItem(position)) {
								width = bar. itemWidth*2;
							}
							// Picks the first divider whose left edge is within half a slot of
							// scrollX but not exactly on it, or any divider when scrollX is 0.
							// Example: itemWidth 200, scrollX 450, divider left 400 gives a
							// distance of 50, which is at most 100, so it is chosen.
							if (((Math.abs(bar.dividers[position].getLeft() - scrollX) <= (width/2)) && (bar.dividers[position].getLeft() != scrollX)) || (scrollX == 0)) {
								//如果scrollX与bar中divider的位置差距在一个item的宽度之内，把bar滚到相应的position上
								ScreenLog.debug("test", "2---position = " + position + ", firstEaselIndex = " + bar.getFirstEaselIndex());
								final int oldposition = position;

								// The snap is posted to the UI thread because it moves views.
								// oldposition is copied into a final local so the Runnable can
								// capture it.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// When findScreenEndIndex returns an index of 0 or more,
										// the bar scrolls to that divider's right edge (left plus
										// width). Otherwise it falls back to the left edge of the
										// matched divider.
										int newposition = bar.findScreenEndIndex(oldposition);
										
										ScreenLog.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " +oldposition);
										if (newposition >= 0) {
											bar.setcurItemIndex(newposition);
											bar.scrollView.smoothScrollTo(bar.dividers[newposition].getLeft()+(bar.dividers[newposition].getRight() - bar.dividers[newposition].getLeft()), 0);
											bar.updateArrowStates(newposition);
										}
										else
										{
											bar.setcurItemIndex(oldposition);
											bar.scrollView.smoothScrollTo(bar.dividers[oldposition].getLeft(), 0);
											bar.updateArrowStates(oldposition);
										}
									}

								});
								// Stops after the first match, so at most one snap is posted per
								// scroll end. The return after the loop keeps the older path from
								// also running.
								return;
							}
						}
						return;
					}
					for(int i = 0; i < bar.dividers.length; i++)
					{
						// Older path: the first divider within half an itemWidth of scrollX wins.
						// It has no easel widening and does not track the current index.
						if(Math.abs(bar.dividers[i].getLeft() - scrollX) <= (bar.itemWidth/2))
						{
							final int oldPosition = i;
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bar.scrollView.smoothScrollTo(bar.dividers[oldPosition].getLeft(), 0);
									bar.updateArrowStates(oldPosition);
								}
							});

							break;
						}
					}
				}

				@Override
				public void onSizeSelected(String sizeType) {
					activity.selectSize(sizeType);		
				}

				@Override
				public void onTabPositionChanged(int oldSelectedIndex, int newSelectedIndex) {
					// Switches the type of newBar, refocuses the last chosen size, reloads the
					// current cart item and resets the scroll to the start.
					newBar.setType(newSelectedIndex);
					focusSelectedSize(activity, newSelectedIndex);
					int cartItemIndex = activity.getCartItemIndex();
					CartItem cartityItem = activity.getCartItem(cartItemIndex);
					
					newBar.showCartItem(cartityItem);
					newBar.scrollView.smoothScrollTo(0, 0);
				}

			};
			final SizesTypeBar.OnSizeTypeChangeListener sizesTupeListener = new SizesTypeBar.OnSizeTypeChangeListener() {
				
				@Override
				public void onSizeTypeChanged(int currentPosition, int gruopType) {				
					// The arrow moves with every type change. Group type 2 also opens the easel
					// help.
					newBar.animateArrowMove(currentPosition, gruopType);
					if(gruopType == 2) {
						activity.showEaselHelp();
					}
					
				}
			};
			typeBar = new SizesTypeBar(activity, sizesTupeListener);
			container.addView(typeBar);
			
			// Stays false when no cart item exists at the current index.
			boolean isLastItemSquare = false;
			CartItem currentItem = activity.getCartItem(activity.getCartItemIndex());
			if (currentItem != null) {
				isLastItemSquare = currentItem.isAlmostSquare();
			}
			newBar = new SizesViewBarNew(activity, listener, isLastItemSquare, typeBar.getGroupType());
			container.addView(newBar);
			// updateBarVisibility has no branch for barType 1, so this call changes nothing here.
			updateBarVisibility(activity, 0);
		}
		else if (barType == 0) {
			final SizeBarListener listener = new SizeBarListener() {
				@Override
				public void onEndScroll(final SizesViewBar bar, final int scrollX) {
					if (SizesViewBar.useNewLayout) {
						if (bar.isScrolling) {
							ScreenLog.debug("test", "isArrowClick");
							bar.isScrolling = false;
							return;
						}
						ScreenLog.debug("test", "x: " + scrollX);
						for(int position = 0; position < bar.dividers.length; position++)
						{
							int width = bar.itemWidth;
							if (bar.isEaselItem(position)) {
								width = bar. itemWidth*2;
							}
							// Unlike barType 1, exact alignment is not tested. Instead the divider
							// must be more than 5 px away, so tiny offsets do not trigger a snap.
							// Example: scrollX 403 and divider left 400 give a distance of 3, so
							// that divider is skipped.
							if (((Math.abs(bar.dividers[position].getLeft() - scrollX) <= (width/2)) && (Math.abs(bar.dividers[position].getLeft() - scrollX) > 5)) || (scrollX == 0)) {
								//如果scrollX与bar中divider的位置差距在一个item的宽度之内，把bar滚到相应的position上
								ScreenLog.debug("test", "2---position = " + position + ", firstEaselIndex = " + bar.getFirstEaselIndex());
								final int oldposition = position;

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int newposition = bar.findScreenEndIndex(oldposition);
										
										ScreenLog.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " +oldposition);
										if (newposition >= 0) {
											bar.setcurItemIndex(newposition);
											bar.scrollView.smoothScrollTo(bar.dividers[newposition].getLeft()+(bar.dividers[newposition].getRight() - bar.dividers[newposition].getLeft()), 0);
											bar.updateArrowStates(newposition);
										}
										else
										{
											bar.setcurItemIndex(oldposition);
											bar.scrollView.smoothScrollTo(bar.dividers[oldposition].getLeft(), 0);
											bar.updateArrowStates(oldposition);
										}
									}

								});
								return;
							}
						}
						return;
					}
					for(int i = 0; i < bar.dividers.length; i++)
					{
						// The older path here also ignores dividers within 5 px of scrollX.
						if((Math.abs(bar.dividers[i].getLeft() - scrollX) <= (bar.itemWidth/2)) && (Math.abs(bar.dividers[i].getLeft() - scrollX) > 5) )
						{
							final int oldPosition = i;
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bar.scrollView.smoothScrollTo(bar.dividers[oldPosition].getLeft(), 0);
									bar.updateArrowStates(oldPosition);
								}
							});

							break;
						}
					}
				}

				@Override
				public void onSizeSelected(String sizeType) {
					activity.selectSize(sizeType);		
				}

				@Override
				public void onTabPositionChanged(int oldSelectedIndex, int newSelectedIndex) {
				}

			};
			// Both rows share one listener. The boolean tells them apart, and
			// updateBarVisibility(…, 0) decides which row starts visible.
			primaryBar = new SizesViewBar(activity, listener, true);
			container.addView(primaryBar);
			
			secondaryBar = new SizesViewBar(activity, listener, false);
			container.addView(secondaryBar);
			updateBarVisibility(activity, 0);
		} else if (barType == 3) {
			final SizeBarListener listener = new SizeBarListener() {
				@Override
				public void onEndScroll(final SizesViewBar bar, final int scrollX) {
					if (SizesViewBar.useNewLayout) {
						if (bar.isScrolling) {
							ScreenLog.debug("test", "isArrowClick");
							bar.isScrolling = false;
							return;
						}
						ScreenLog.debug("test", "x: " + scrollX);
						for(int position = 0; position < bar.dividers.length; position++)
						{
							int width = bar.itemWidth;
							if (bar.isEaselItem(position)) {
								width = bar. itemWidth*2;
							}
							// Same rule as barType 0: half-slot capture, skipping dividers within
							// 5 px.
							if (((Math.abs(bar.dividers[position].getLeft() - scrollX) <= (width/2)) && (Math.abs(bar.dividers[position].getLeft() - scrollX) > 5)) || (scrollX == 0)) {
								//如果scrollX与bar中divider的位置差距在一个item的宽度之内，把bar滚到相应的position上
								ScreenLog.debug("test", "2---position = " + position + ", firstEaselIndex = " + bar.getFirstEaselIndex());
								final int oldposition = position;

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int newposition = bar.findScreenEndIndex(oldposition);
										
										ScreenLog.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " +oldposition);
										if (newposition >= 0) {
											bar.setcurItemIndex(newposition);
											bar.scrollView.smoothScrollTo(bar.dividers[newposition].getLeft()+(bar.dividers[newposition].getRight() - bar.dividers[newposition].getLeft()), 0);
											bar.updateArrowStates(newposition);
										}
										else
										{
											bar.setcurItemIndex(oldposition);
											bar.scrollView.smoothScrollTo(bar.dividers[oldposition].getLeft(), 0);
											bar.updateArrowStates(oldposition);
										}
									}

								});
								return;
							}
						}
						return;
					}
					for(int i = 0; i < bar.dividers.length; i++)
					{
						if((Math.abs(bar.dividers[i].getLeft() - scrollX) <= (bar.itemWidth/2)) && (Math.abs(bar.dividers[i].getLeft() - scrollX) > 5) )
						{
							final int oldPosition = i;
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bar.scrollView.smoothScrollTo(bar.dividers[oldPosition].getLeft(), 0);
									bar.updateArrowStates(oldPosition);
								}
							});

							break;
						}
					}
				}

				@Override
				public void onSizeSelected(String sizeType) {
					activity.selectSize(sizeType);		
				}

				@Override
				public void onTabPositionChanged(int oldSelectedIndex, int newSelectedIndex) {
				}

			};
			// Dual-bar rows are kept in their own fields, so getActiveBar and updateBarVisibility
			// handle them in separate barType 3 branches.
			firstDualBar = new SizesViewBarD(activity, listener, true);
			container.addView(firstDualBar);
			
			secondDualBar = new SizesViewBarD(activity, listener, false);
			container.addView(secondDualBar);
			updateBarVisibility(activity, 0);
		}
		else if (barType == 2) {
			final SizeBarListener listener = new SizeBarListener() {
				@Override
				public void onEndScroll(final SizesViewBar bar, final int scrollX) {
					if (SizesViewBar.useNewLayout) {
						if (bar.isScrolling) {
							ScreenLog.debug("test", "isArrowClick");
							bar.isScrolling = false;
							return;
						}
						ScreenLog.debug("test", "x: " + scrollX);
						for(int position = 0; position < bar.dividers.length; position++)
						{
							int width = bar.itemWidth;
							if (bar.isEaselItem(position)) {
								width = bar. itemWidth*2;
							}
							// Index from which the last screenful of sizes begins. Example: 10
							// dividers and 3.5 sizes per screen give 10 − 1 − ceil(3.5) = 5.
							int specialPosition = (int) (bar.dividers.length - 1 - Math.ceil(bar.getsizeCountInOneScreen()));
							ScreenLog.debug("SizesViewBarManager", "onEndSizesViewEndScroll: firstVisibleIndex = "+ specialPosition);
							//判断screen末端是否存在item，如果存在则找到最接近的item作为bar上的位置
							int firstDividerLeft = ( (bar.dividers[position].getLeft()-scrollX)<= 0) ? bar.dividers[position].getRight() : bar.dividers[position].getLeft();
							int tempXLength = firstDividerLeft - scrollX;
							// Because && binds tighter than ||, this is (near-rule and position <
							// specialPosition) or (position == specialPosition and the edge lies
							// right of scrollX within half a slot). Dividers past specialPosition
							// never match here.
							if ((((Math.abs(tempXLength) <= (width/2)) && (bar.dividers[position].getLeft() != scrollX)) || (scrollX == 0)) && (position < specialPosition) 
									|| ((position == specialPosition) && (tempXLength > 0 && tempXLength <= (width/2)))) {
								//如果scrollX与bar中divider的位置差距在一个item的宽度之内，把bar滚到相应的position上
								ScreenLog.debug("test", "onEndSizesViewEndScroll 2---position = " + position + ", firstEaselIndex = " + bar.getFirstEaselIndex());
								final int oldposition = position;

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										int newposition = bar.findScreenEndIndex(oldposition);
										
										ScreenLog.debug("test", "onEndSizesViewEndScroll newposition = " + newposition + ", oldposition = " +oldposition);
										if (newposition >= 0) {
											bar.setcurItemIndex(newposition);
											bar.scrollView.smoothScrollTo(bar.dividers[newposition].getLeft()+(bar.dividers[newposition].getRight() - bar.dividers[newposition].getLeft()), 0);
											bar.updateArrowStates(newposition);
										}
										else
										{
											bar.setcurItemIndex(oldposition);
											bar.scrollView.smoothScrollTo(bar.dividers[oldposition].getLeft(), 0);
											bar.updateArrowStates(oldposition);
										}
									}

								});
								return;
							}
							else {
								//特殊情况处理。滑动item至screen最末端，但是未自动移至相应位置则执行此功能，使其调整停留在最接近的位置
								if ( (tempXLength < 0) && (Math.abs(tempXLength) > bar.dividers[position].getWidth()) && (position == specialPosition) ) {
									bar.setcurItemIndex(position);
									// Snaps to the divider's left when the overshoot is under a
									// third of the slot, otherwise half a slot further. Example:
									// width 300 with tempXLength −80 snaps to left, while −150
									// snaps to left+150.
									if (Math.abs(tempXLength) < (float)width/3) {
										bar.scrollView.smoothScrollTo(bar.dividers[position].getLeft(), 0);
									} else {
										bar.scrollView.smoothScrollTo((int)(bar.dividers[position].getLeft() + (float) width/2f), 0);
									}
									bar.updateArrowStates(position);
									break;
								}
							}
						}
						return;
					}
					for(int i = 0; i < bar.dividers.length; i++)
					{
						// The older path for barType 2 has no 5 px exclusion.
						if(Math.abs(bar.dividers[i].getLeft() - scrollX) <= (bar.itemWidth/2))
						{
							final int oldPosition = i;
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									bar.scrollView.smoothScrollTo(bar.dividers[oldPosition].getLeft(), 0);
									bar.updateArrowStates(oldPosition);
								}
							});

							break;
						}
					}
				}

				@Override
				public void onSizeSelected(String sizeType) {
					activity.selectSize(sizeType);		
				}

				@Override
				public void onTabPositionChanged(int oldSelectedIndex, int newSelectedIndex) {
				}

			};
			// SizesViewBarC rows are stored in primaryBar and secondaryBar, so the row-picking
			// code treats them exactly like barType 0.
			primaryBar = new SizesViewBarC(activity, listener, true);
			container.addView(primaryBar);
			
			secondaryBar = new SizesViewBarC(activity, listener, false);
			container.addView(secondaryBar);
			updateBarVisibility(activity, 0);
		}
	}
	
	/**
	 * Returns whichever row of the pair is visible. For barType 1 or any other value it falls back
	 * to newBar.
	 */
	public SizesViewBar getActiveBar() {
		if(barType == 0)
		{
			if(primaryBar.getVisibility() == View.VISIBLE)
				return primaryBar;
			else
				return secondaryBar;
		}
		else if (barType == 2) 
		{
			if(primaryBar.getVisibility() == View.VISIBLE)
				return primaryBar;
			else
				return secondaryBar;
		}
		else if(barType == 1) {
			return newBar;
		}else if(barType == 3) {
			if(firstDualBar.getVisibility() == View.VISIBLE)
				return firstDualBar;
			else
				return secondDualBar;
		}
		return newBar;
	}
	
	/**
	 * For barTypes 0, 2 and 3, an almost-square item at cartItemIndex shows the primary or first
	 * row and hides the other. Any other item, including a null one, shows the secondary row.
	 */
	public void updateBarVisibility(SelectSizeActivity activity, int cartItemIndex) {

		if(barType == 0)
		{
			// Check whether to use primary or secondary row
			CartItem cartItem = activity.getCartItem(cartItemIndex);
			if(cartItem != null && cartItem.isAlmostSquare())
			{
				// Check if should upgrade row
				boolean upgrade = AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false);
				// The saved squareNeedUpgradeKey preference (default false) makes the primary row
				// begin at index 1 instead of 0.
				if(upgrade)
					primaryBar.startIndex = 1;
				else
					primaryBar.startIndex = 0;
				// It is almost square, upgrade sizes row
				primaryBar.setVisibility(View.VISIBLE);
				secondaryBar.setVisibility(View.GONE);
			}
			else
			{
				// It is not almost square, do not upgrade sizes row
				primaryBar.setVisibility(View.GONE);
				secondaryBar.setVisibility(View.VISIBLE);
			}			
		}
		// A plain if rather than else-if, but barType can match only one branch, so at most one
		// branch runs.
		if(barType == 3)
		{
			// Check whether to use primary or secondary row
			CartItem cartItem = activity.getCartItem(cartItemIndex);
			if(cartItem != null && cartItem.isAlmostSquare())
			{
				// Check if should upgrade row
				boolean upgrade = AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false);
				if(upgrade)
					firstDualBar.startIndex = 1;
				else
					firstDualBar.startIndex = 0;
				// It is almost square, upgrade sizes row
				firstDualBar.setVisibility(View.VISIBLE);
				secondDualBar.setVisibility(View.GONE);
			}
			else
			{
				// It is not almost square, do not upgrade sizes row
				firstDualBar.setVisibility(View.GONE);
				secondDualBar.setVisibility(View.VISIBLE);
			}			
		} else if (barType == 2) {
			// Check whether to use primary or secondary row
			CartItem cartItem = activity.getCartItem(cartItemIndex);
			if(cartItem != null && cartItem.isAlmostSquare())
			{
				// Check if should upgrade row
				boolean upgrade = AppPreferences.instance().getBoolean(Cart.squareNeedUpgradeKey, false);
				if(upgrade)
					primaryBar.startIndex = 1;
				else
					primaryBar.startIndex = 0;
				// It is almost square, upgrade sizes row
				primaryBar.setVisibility(View.VISIBLE);
				secondaryBar.setVisibility(View.GONE);
			}
			else
			{
				// It is not almost square, do not upgrade sizes row
				primaryBar.setVisibility(View.GONE);
				secondaryBar.setVisibility(View.VISIBLE);
			}			
		
		}
	}
	
	
	/** 
	 * Find and focus current selected size.
	 * @param activity
	 * @param newSelectedIndex
	 */
	private void focusSelectedSize(final SelectSizeActivity activity, int newSelectedIndex) {
		// Looks up the last size chosen for the current cart item and moves focus to its position
		// in the active bar.
		int cartItemIndex = activity.getCartItemIndex();
		List<CartItem> items = Cart.getInstance().getItems();
		// The index is bounds-checked against the cart before items.get, and an item with no saved
		// size falls through to focusing startIndex.
		if(cartItemIndex > -1 && cartItemIndex < Cart.getInstance().getItemCount() && items.get(cartItemIndex).getLastSelectSize() != null){
			String size = items.get(cartItemIndex).getLastSelectSize();
			int i = 0;
			// Linear search of the active bar's sizeTypeKeys. If no key matches, i ends equal to
			// the key count, and that value is what gets passed to setSizeViewFocus below.
			for(; i<getActiveBar().sizeTypeKeys.size(); ++i)
			{
				if(getActiveBar().sizeTypeKeys.get(i).equals(size))
				{
					break;
				}
			}
			SizesViewBar bar = getActiveBar();
			// When the match lands exactly on startIndex (0 or 1), startIndex itself is focused.
			// Any other match index is focused as found.
			if((i == 0 && bar.startIndex == 0) || (i == 1 && bar.startIndex == 1))
				bar.setSizeViewFocus(bar.startIndex);
			else
				bar.setSizeViewFocus(i);
		} else {
			SizesViewBar bar = getActiveBar();
			bar.setSizeViewFocus(bar.startIndex);
		}
	}
	
	/**
	 * Only the bars of the chosen barType were created, so each one is null-checked before its
	 * scrolling is stopped.
	 */
	public void destroy() {
		if (primaryBar != null) {
			primaryBar.stopScroll();
		}
		if (secondaryBar != null) {
			secondaryBar.stopScroll();
		}
		if (newBar != null) {
			newBar.stopScroll();		
		}
		if (firstDualBar != null) {
			firstDualBar.stopScroll();
		}
		if (secondDualBar != null) {
			secondDualBar.stopScroll();
		}
	}
}
