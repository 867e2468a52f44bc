/*
 * Shows the style-selection screen: a looping ViewPager of icon pages sits beside a column of
 * style cards built from the Price material keys. Tapping a card or a pager page records a
 * CartTier, which the Next menu item writes to the current tile project before moving on. onCreate
 * either redirects to photo selection and skips view setup, or builds everything once through
 * setUpViews, guarded by viewCreated. onResume starts a self-reposting Handler runnable that steps
 * the pager using a reflectively installed 400 ms scroller; a touch or onStop cancels it and
 * resets its counter. Root-view size changes rerun resizeLayouts and rebuild the adapter.
 */
package com.alnoro.jallator.workflow.pages.selectstyle;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.Cart.CartTier;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ExperimentConfig;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectsize.DeskRootView;
import com.alnoro.wrenda.commonlibrary.tools.DurationScroller;
import com.alnoro.wrenda.commonlibrary.tools.LoopViewPager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class PTSelectStyleActivity extends FBYActivity
{
	public static final String TAG9 = PTSelectStyleActivity.class.getSimpleName();

	/**
	 * Number of styles: the size of the material-key list, or 2 when that list is empty. It sizes
	 * pageIndicators, styleItemViews and the three icon arrays, and stays -1 until setUpViews
	 * runs.
	 */
	private int itemCount = -1;
	private int pageCount = 3;
	private LinearLayout indicatorLayout;
	private LoopViewPager viewPager;
	private FrameLayout viewPagerLayout;
	private CirclePageIndicator[] pageIndicators;
	private ArrayList<StyleItem> styleItems = new ArrayList<StyleItem>();
	private StylePagerAdapter pagerAdapter = null;
	/**
	 * Step counter for the auto-scroll runnable; it starts at 2, grows by one per step, and a
	 * touch or onStop puts it back to 2.
	 */
	private int autoScrollPosition = 2;
	private Handler autoScrollHandler;
	private Runnable autoScrollRunnable;

	/**
	 * The pager's own scroller is read by reflection before the swap so a touch can put it back
	 * for manual swipes; the replacement uses an accelerate interpolator and a 400 ms duration.
	 */
	private Scroller originalScroller;
	private DurationScroller fixedSpeedScroller;
	private Field scrollerField;

	private boolean bootFlag = false;

	private ArrayList<String> styleKeys = new ArrayList<String>();
	/**
	 * Drawables per style index; indexes 0 and 1 have their own images, and every index from 2 on
	 * shares the large-hard ones.
	 */
	private int[] normalStyleIcons;
	private int[] activeStyleIcons;
	private int[] selectedStyleIcons;

	private LinearLayout contentLayout;

	private DeskRootView rootView;

	private SelectStyleItemView[] styleItemViews;

	/**
	 * Chosen tile type: null until it is restored from the project, defaulted in the ET edition or
	 * set by a tap; Next needs it non-null, otherwise a dialog is shown.
	 */
	private CartTier selectedPrintType;

	private boolean viewCreated = false;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (PTPreviewTilesActivity.needGotoSelectStyle())
		{
			Intent intent = getIntent();
			// A missing extra reads as false, so only an explicit true skips recording last_screen
			// and takes the redirect below.
			if (intent != null && !intent.getBooleanExtra("need_add_to_stack", false))
			{
				String lastScreen = AppPreferences.instance().getString("last_screen", null);
				// A null last_screen counts as neither preview screen; names are compared
				// case-insensitively with the preview classes' simple names.
				if (lastScreen == null || (!lastScreen.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) && !lastScreen.equalsIgnoreCase(PTPreviewTilesStripActivity.class.getSimpleName())))
				{
					// The previous screen is neither of the preview screens, so remember this one.
					AppPreferences.instance().putString("last_screen", PTSelectStyleActivity.class.getSimpleName());
				}
			}

			// Returning here skips setUpViews, so no views exist; every onResume then returns before
			// it touches the pager.
			if (intent != null && intent.getBooleanExtra("need_add_to_stack", false))
			{
				HomeBaseFragment.startSelectPhotoLayout(this);
				return;
			}
		}

		ServerApi.getsInstance().trackPreviewStrip(PTPreviewTilesStripActivity.TrackingEvent.SELECT_STYLE.getEventName(), new ServerApi.ApiCallback()
		{

			@Override public void onSuccess(JSONObject responseObject)
			{
				ScreenLog.info(TAG9, "success - select_style");
			}

			@Override public void onError(JSONObject errorObject)
			{
				ScreenLog.info(TAG9, "failed - select_style");
			}
		});

		this.setUpViews();
	}

	private void setUpViews()
	{
		// Make sure not recreate the views layout while the activity
		// was started and resumed more than once.
		if (this.viewCreated) return;

		this.setContentView(R.layout.activity_choose_your_style);

		// Any size change of the root recomputes the split widths and rebuilds the pager pages, so
		// the layout follows the root's measured size.
		rootView = (DeskRootView) findViewById(R.id.root);
		rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver()
		{

			@Override public void onSizeChanged(int w, int h, int oldw, int oldh)
			{
				refreshAdapter();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The cast requires getMaterialKeys to return an ArrayList at runtime; otherwise it throws
		// ClassCastException.
		styleKeys = (ArrayList<String>) Price.getInstance().getMaterialKeys();
		if (styleKeys.isEmpty())
		{
			itemCount = 2;
		}
		else
		{
			itemCount = styleKeys.size();
		}

		pageIndicators = new CirclePageIndicator[itemCount];
		styleItemViews = new SelectStyleItemView[itemCount];

		normalStyleIcons = new int[itemCount];
		// When needGotoSelectStyle is true, the normal set takes the 2 images and the active set
		// the 1 images; when it is false they swap. For example, three keys with the flag false
		// give normal {smallsoft1, smallhard1, largehard1} and active {smallsoft2, smallhard2,
		// largehard2}.
		for (int idx = 0; idx < itemCount; ++idx)
		{
			if (idx == 0)
			{
				normalStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.smallsoft2 : R.drawable.smallsoft1;
			}
			else if (idx == 1)
			{
				normalStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.smallhard2 : R.drawable.smallhard1;
			}
			else
			{
				normalStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.largehard2 : R.drawable.largehard1;
			}
		}
		activeStyleIcons = new int[itemCount];
		for (int idx = 0; idx < itemCount; ++idx)
		{
			if (idx == 0)
			{
				activeStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.smallsoft1 : R.drawable.smallsoft2;
			}
			else if (idx == 1)
			{
				activeStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.smallhard1 : R.drawable.smallhard2;
			}
			else
			{
				activeStyleIcons[idx] = PTPreviewTilesActivity.needGotoSelectStyle() ? R.drawable.largehard1 : R.drawable.largehard2;
			}
		}
		selectedStyleIcons = new int[itemCount];
		for (int idx = 0; idx < itemCount; ++idx)
		{
			if (idx == 0)
			{
				selectedStyleIcons[idx] = R.drawable.smallsoft3;
			}
			else if (idx == 1)
			{
				selectedStyleIcons[idx] = R.drawable.smallhard3;
			}
			else
			{
				selectedStyleIcons[idx] = R.drawable.largehard3;
			}
		}

		setTitle(R.string.TXT_TITLE_SELECTSTYLE);

		ExperimentConfig.getInstance().reset();

		viewPager = (LoopViewPager) findViewById(R.id.viewpager);
		indicatorLayout = (LinearLayout) findViewById(R.id.indicator_layout);
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
		viewPagerLayout = (FrameLayout) findViewById(R.id.viewpager_layout);

		pagerAdapter = new StylePagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		// Swaps ViewPager's private mScroller field for the DurationScroller so animated
		// setCurrentItem calls use its 400 ms timing; if reflection fails, the exception is
		// swallowed and the pager keeps its own scroller.
		try
		{
			scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			fixedSpeedScroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
			originalScroller = (Scroller) scrollerField.get(viewPager);
			scrollerField.set(viewPager, fixedSpeedScroller);
			fixedSpeedScroller.setDuration(400);
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
		// One pager drives one CirclePageIndicator per style, so each event is forwarded to all of
		// them; slots that are still null are skipped.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if (pageIndicators[i] != null)
					{
						pageIndicators[i].onPageScrolled(position, positionOffset, positionOffsetPixels);
					}
				}
			}

			@Override public void onPageSelected(int position)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if (pageIndicators[i] != null)
					{
						pageIndicators[i].onPageSelected(position);
					}
				}
			}

			@Override public void onPageScrollStateChanged(int state)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if (pageIndicators[i] != null)
					{
						pageIndicators[i].onPageScrollStateChanged(state);
					}
				}
			}
		});
		fillStyleItems();

		// The stored print type must match a CartTier constant name exactly, or valueOf throws
		// IllegalArgumentException; an empty or null string leaves the selection unset.
		if (!TextUtils.isEmpty(TileProjectManager.getInstance().getCurrentProject().getPrintType()))
		{
			this.selectedPrintType = CartTier.valueOf(TileProjectManager.getInstance().getCurrentProject().getPrintType());
		}
		if (this.selectedPrintType == null && AppEdition.isET())
		{
			this.selectedPrintType = CartTier.GLASS;
		}

		// Order matters: selectedPrintType must be set before the cards are created so the
		// matching card can start checked, and refreshAdapter needs rootView and both layouts
		// already found.
		addStyleItemViews();

		refreshAdapter();

		this.viewCreated = true;
	}

	private void fillStyleItems()
	{
		// Each key's caption is split on | into a first line, a second line and price text, each
		// trimmed; A | B | C gives A, B, C, and A | B gives A, B and an empty price. With zero or
		// more than three parts the entries stay null; outside the ET edition the price replace
		// then throws, the catch prints the exception, and the item is built with null lines.
		for (int idx = 0; idx < styleKeys.size(); ++idx)
		{
			String key = styleKeys.get(idx);

			String nameString = Price.getInstance().getCaption2(key);

			// The card shows originPrice and strikes dropPrice through when they differ: the tile price
			// without and with the promo code, both for the same quantity tier.
			float dropPrice = Price.getInstance().getUnitPriceNoCode(key);
			float originPrice = Price.getInstance().getUnitPrice(key);
			float ETPrice = Price.getInstance().getOriginPrice(key);

			String sizeString = Price.getInstance().getPriceTitle(key);

			StringTokenizer tokenizer = new StringTokenizer(nameString, "|");
			String firstLineString = null;
			String secondLineString = null;
			String priceString = null;
			int count = tokenizer.countTokens();
			String[] nameStringList = new String[3];
			SpannableStringBuilder commandSTR = new SpannableStringBuilder();
			try
			{
				switch (count)
				{
				case 1:
					firstLineString = trimValue(tokenizer.nextToken());
					secondLineString = "";
					priceString = "";
					nameStringList[0] = firstLineString;
					nameStringList[1] = secondLineString;
					nameStringList[2] = priceString;
					break;
				case 2:
					firstLineString = trimValue(tokenizer.nextToken());
					secondLineString = trimValue(tokenizer.nextToken());
					priceString = "";
					nameStringList[0] = firstLineString;
					nameStringList[1] = secondLineString;
					nameStringList[2] = priceString;
					break;
				case 3:
					firstLineString = trimValue(tokenizer.nextToken());
					secondLineString = trimValue(tokenizer.nextToken());
					priceString = trimValue(tokenizer.nextToken());
					nameStringList[0] = firstLineString;
					nameStringList[1] = secondLineString;
					nameStringList[2] = priceString;
					break;
				}

				// In the ET edition with ETPrice > 0, both prices are cut to int and formatted by
				// RegionHelper: 12.9 and 9.5 become getRegionPrice(12), struck through, then a
				// space and getRegionPrice(9). With ETPrice <= 0, the raw floats dropPrice and
				// originPrice are printed instead, with the first struck through.
				if (AppEdition.isET())
				{
					float tempDiscount = ETPrice;

					if (tempDiscount > 0)
					{
						String regionETPrice = RegionHelper.getRegionPrice((int) tempDiscount);
						String dropPriceStr = " " + RegionHelper.getRegionPrice((int) Price.getInstance().getUnitPrice(key));
						StrikethroughSpan span = new StrikethroughSpan();
						commandSTR.append(regionETPrice).append(dropPriceStr);
						commandSTR.setSpan(span, 0, regionETPrice.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					else
					{
						String dropPriceStr = dropPrice + "";
						String originPriceStr = " " + originPrice;
						StrikethroughSpan span = new StrikethroughSpan();
						commandSTR.append(dropPriceStr).append(originPriceStr);
						commandSTR.setSpan(span, 0, dropPriceStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
				}
				else
				{
					// Other editions show the caption's third part, turning the literal
					// two-character sequences \n and \r into a real newline and carriage return.
					commandSTR.append(nameStringList[2].replace("\\n", "\n").replace("\\r", "\r"));
				}
				// When the size title is non-empty, it follows the price text after one space in
				// every edition.
				if (!TextUtils.isEmpty(sizeString))
				{
					commandSTR.append(" ").append(sizeString);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Items are appended in key order, so index i here matches pageIndicators[i] and
			// styleItemViews[i].
			StyleItem styleItem = new StyleItem(nameStringList[0], nameStringList[1], originPrice, commandSTR, dropPrice, originPrice, "", Price.getInstance().getProductType(key));

			styleItems.add(styleItem);
		}
	}

	private String trimValue(String temp)
	{
		if (TextUtils.isEmpty(temp))
		{
			return temp;
		}
		return temp.trim();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		this.viewCreated = false;
	}

	@Override protected void onResume()
	{
		super.onResume();

		if (!viewCreated)
		{
			return;
		}

		invalidateOptionsMenu();

		// The first resume creates the handler and runnable and starts them at once; later resumes
		// remove any pending post first, so only one repost chain runs.
		if (autoScrollHandler == null)
		{
			autoScrollHandler = new Handler();
			if (autoScrollRunnable == null)
			{
				autoScrollRunnable = new Runnable()
				{
					@Override public void run()
					{
						// Each step reposts itself before moving. The delay is normally 3000 ms,
						// but it is zero when the counter has left 2 and toRealPosition maps it to
						// 0. The pager then animates to the mapped position, and the counter is
						// incremented.
						if (autoScrollPosition != 2 && LoopViewPager.toRealPosition(autoScrollPosition, 4) == 0)
						{
							autoScrollHandler.postDelayed(this, 0);
						}
						else
						{
							autoScrollHandler.postDelayed(this, 3000);
						}
						viewPager.setCurrentItem(LoopViewPager.toRealPosition(autoScrollPosition++, 4), true);
					}
				};
			}
			autoScrollHandler.post(autoScrollRunnable);
		}
		else
		{
			autoScrollHandler.removeCallbacks(autoScrollRunnable);
			autoScrollHandler.post(autoScrollRunnable);
		}

		// The first touch puts back the original scroller for normal swipe speed, cancels pending
		// steps and resets the counter; returning false lets the pager still handle the touch.
		// Auto-scroll starts again only on the next onResume.
		viewPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override public boolean onTouch(View v, MotionEvent event)
			{
				if (autoScrollHandler != null && viewPager != null)
				{
					try
					{
						scrollerField.set(viewPager, originalScroller);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					autoScrollHandler.removeCallbacks(autoScrollRunnable);
					autoScrollPosition = 2;
				}
				return false;
			}
		});
		TrackerHelper.sendTaplyticsView(this, "ChooseYourPhotoBook");
		TrackerHelper.sendView(PTSelectStyleActivity.this, "and_select_style");
		TrackerHelper.sendView(PTSelectStyleActivity.this, "com_select_style");
	}

	@Override protected void onStart()
	{
		super.onStart();

		AnalyticsTracker.styleSelectionScreenDisplayed(AnalyticsTracker.getSource());
	}

	@Override protected void onStop()
	{
		super.onStop();

		AnalyticsTracker.styleSelectionScreenHidden();

		// removeCallbacksAndMessages(null) clears everything still pending on this handler before
		// the counter and the pager item are reset.
		if (autoScrollHandler != null)
		{
			autoScrollHandler.removeCallbacks(autoScrollRunnable);
			autoScrollHandler.removeCallbacksAndMessages(null);
			autoScrollPosition = 2;
			viewPager.setCurrentItem(0);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		super.addHelpMenuItem(menu);

		// The Next item uses its string resource id as its item id, which onOptionsItemSelected
		// matches; it always shows in the action bar.
		menu.add(0, R.string.navigate_next, 0, getResources().getString(R.string.navigate_next)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			this.onBackPressed();
		}
		else if (item.getItemId() == R.string.navigate_next)
		{
			AnalyticsTracker.styleSelectionScreenNextButtonTapped();

			// Next proceeds only when a style has been chosen; otherwise only the dialog is shown.
			if (selectedPrintType != null)
			{
				proceedWithSelectedStyle();
			}
			else
			{
				showSelectStyleDialog();
			}
		}
		else if (item.getItemId() == 10001)
		{
			super.showDefaultHelpSheet();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();

		AnalyticsTracker.styleSelectionScreenBackButtonTapped();
	}

	/**
	 * Keeps the current page, installs a fresh adapter so every page view is created again after
	 * the resize, then restores that page.
	 */
	private void refreshAdapter()
	{
		resizeLayouts(false);

		int index = 0;
		if (viewPager != null)
		{
			index = viewPager.getCurrentItem();
		}
		pagerAdapter = new StylePagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		viewPager.setCurrentItem(index);
	}

	private class StylePagerAdapter extends PagerAdapter
	{
		SparseArray<int[]> itemStyles = new SparseArray<int[]>();

		public StylePagerAdapter()
		{
			for (int i = 0; i < pageCount; ++i)
			{
				if (i == 0)
				{
					itemStyles.put(i, normalStyleIcons);
				}
				else if (i == 1)
				{
					itemStyles.put(i, activeStyleIcons);
				}
				else
				{
					itemStyles.put(i, selectedStyleIcons);
				}
			}

			// previewWidth and previewHeight are static, so the first normal icon is decoded only
			// while previewWidth is still 0; the bitmap is recycled right after its size is read.
			if (SelectStyleItemView.ScaleParams.previewWidth == 0 && normalStyleIcons != null && normalStyleIcons.length != 0)
			{
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), normalStyleIcons[0]);
				SelectStyleItemView.ScaleParams.previewWidth = bitmap.getWidth();
				SelectStyleItemView.ScaleParams.previewHeight = bitmap.getHeight();
				bitmap.recycle();
				System.gc();
			}
		}

		@Override public int getCount()
		{
			return pageCount;
		}

		@Override public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View) object);
		}

		@Override public Object instantiateItem(ViewGroup container, int position)
		{
			HashMap styleItemMap = new HashMap();
			// valueAt works as a key lookup because keys 0 to pageCount-1 were put in order. Pages
			// pass their icon set under key 1, while addStyleItemViews passes StyleItems under
			// keys 2 and 3 for the other two kinds of view.
			styleItemMap.put(1, itemStyles.valueAt(position));
			SelectStyleItemView mle = SelectStyleItemView.newInstance(PTSelectStyleActivity.this, styleItemMap, null, position);
			mle.setViewPagerListener(new SelectStyleItemView.OnStyleSelectedListener()
			{

				// A choice made on a pager page checks exactly the cards whose print type equals
				// it, unchecks the rest, and stores it.
				@Override public void onPrintTypeSelected(CartTier printType)
				{
					AnalyticsTracker.styleSelectionScreenTileTypeSelected(printType.name());

					for (SelectStyleItemView itemView : styleItemViews)
					{
						if (itemView != null)
						{
							itemView.setChecked(itemView.getPrintType() == printType);
						}
					}

					selectedPrintType = printType;
				}
			});
			container.addView(mle);
			return mle;
		}

	}

	private void showSelectStyleDialog()
	{
		try
		{
			new AlertDialog.Builder(this).setTitle(R.string.TXT_TITLE_SELECTSTYLE).setMessage(R.string.select_style_dialog_body).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For each style, an indicator view is added now and bound to viewPager, and its card is added
	 * 80 ms later through addStyleItemView. Any exception, such as fewer StyleItems than
	 * itemCount, ends the loop and is printed.
	 */
	private void addStyleItemViews()
	{
		try
		{
			for (int i = 0; i < itemCount; i++)
			{
				HashMap bundle = new HashMap();
				bundle.put(2, styleItems.get(i));

				// The indicator and the card use the same weight-1 params, so each style gets an
				// equal share of its column.
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

				SelectStyleItemView sView = SelectStyleItemView.newInstance(this, bundle, "", -1);

				indicatorLayout.addView(sView, lParams);
				CirclePageIndicator indicator = sView.bindViewPager(viewPager);
				pageIndicators[i] = indicator;

				final int index = i;

				new Handler().postDelayed(new Runnable()
				{
					@Override public void run()
					{
						HashMap bundle = new HashMap();
						bundle.put(3, styleItems.get(index));
						addStyleItemView(bundle, index, lParams);
					}
				}, 80);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A tap checks this card, unchecks every other slot of styleItemViews, and stores the card's
	 * print type.
	 */
	private void addStyleItemView(HashMap bundle, final int index, LinearLayout.LayoutParams lParams)
	{
		SelectStyleItemView styleItemView = SelectStyleItemView.newInstance(this, bundle, "", -1);

		styleItemView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				SelectStyleItemView styleItemView = (SelectStyleItemView) v;
				styleItemView.setChecked(true);
				for (int idx = 0; idx < styleItemViews.length; ++idx)
				{
					if(idx != index)
					{
						styleItemViews[idx].setChecked(false);
					}
				}
				
				PTSelectStyleActivity.this.selectedPrintType = styleItemView.getPrintType();
			}
		});
		contentLayout.addView(styleItemView, lParams);
		styleItemViews[index] = styleItemView;
		// Each time a card arrives, every already-created card that matches the current selection
		// is checked, so a restored or defaulted choice shows once its card exists.
		if (selectedPrintType != null)
		{
			for (int i = 0; i < styleItems.size(); ++i)
			{
				if (selectedPrintType == styleItems.get(i).printType)
				{
					if (styleItemViews[i] != null)
					{
						styleItemViews[i].setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Splits the root width between the pager frame and the card column. With enlarge false, as
	 * refreshAdapter calls it: available = height minus the action bar, card height = available /
	 * min(itemCount, 3), and pager width = available / 3 × 935 / 875. For example, height 1200,
	 * bar 120, width 1920 and three styles give card height 360, pager width about 384.7 (stored
	 * as 384), and content width 1535.
	 */
	public void resizeLayouts(boolean enlarge)
	{
		int width = rootView.getWidth();
		int height = rootView.getHeight();

		float viewPagerWidth = 0f;
		float styleItemViewHeight = 0f;

		if (enlarge)
		{
			// When enlarged, the card height splits the available height over all styles, and the
			// pager width keeps PAD_SIZE's width-to-height ratio.
			float scaledWidth = SelectStyleItemView.PAD_SIZE.x;
			float scaledHeight = SelectStyleItemView.PAD_SIZE.y;
			styleItemViewHeight = (height - PTSelectStyleActivity.this.getResources().getDimension(R.dimen.actionBarHeight)) / itemCount;
			viewPagerWidth = styleItemViewHeight * scaledWidth / scaledHeight;
		}
		else
		{
			viewPagerWidth = height - PTSelectStyleActivity.this.getResources().getDimension(R.dimen.actionBarHeight);
			styleItemViewHeight = viewPagerWidth / (itemCount > 3 ? 3 : itemCount);
			viewPagerWidth = (height - PTSelectStyleActivity.this.getResources().getDimension(R.dimen.actionBarHeight)) / 3f * 935f / 875f;
		}

		LinearLayout.LayoutParams viewPagerLayoutLayoutParams = (LinearLayout.LayoutParams) viewPagerLayout.getLayoutParams();
		viewPagerLayoutLayoutParams.width = (int) viewPagerWidth;
		LinearLayout.LayoutParams contentLayoutLayoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
		contentLayoutLayoutParams.width = (int) (width - viewPagerWidth);

		SelectStyleItemView.ScaleParams.printWidth = viewPagerWidth;
		SelectStyleItemView.ScaleParams.printHeight = styleItemViewHeight;
	}

	/**
	 * Writes the chosen tier's name to the current project. When needGotoSelectStyle is true, it
	 * hands over to HomeBaseFragment.nextOperationFromSelectPhoto. Otherwise, since
	 * hasShippingAddress returns false, a logged-in user always gets the shipping-address screen,
	 * and anyone else goes to sign-in with ShippingAddressActivity as the forward page.
	 * Exceptions, including a null selection, are sent to AppLogger.
	 */
	public void proceedWithSelectedStyle()
	{
		try
		{
			TileProjectManager.getInstance().getCurrentProject().setPrintType(this.selectedPrintType.name());

			if (PTPreviewTilesActivity.needGotoSelectStyle())
			{
				HomeBaseFragment.nextOperationFromSelectPhoto(this);
			}
			else
			{
				if (Account.hasLogin())
				{
					if (!hasShippingAddress())
					{
						Account.getAddressBook().showShippingAddress(this);
					}
				}
				else
				{
					Intent i = new Intent(this, SigninActivity.class);
					i.putExtra("ForwardPage", "ShippingAddressActivity");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
				}
			}
		}
		catch (Exception ex)
		{
			AppLogger.sendExceptionToGA(ex);
		}
	}

	private boolean hasShippingAddress()
	{
		return false;
	}

	/**
	 * With the handler and runnable cleared, a later onResume builds a fresh pair.
	 */
	@Override protected void onCleanup()
	{
		autoScrollHandler = null;
		autoScrollRunnable = null;

		pagerAdapter = null;
	}
}
