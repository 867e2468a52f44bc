/*
 * Builds a horizontally scrolling bar of size tabs, one tab per size key that SizeCatalog returns
 * for the square or non-square filter, with left and right arrow buttons and transparent 1dp
 * spacers between the tabs. The constructor works out the text size, the number of visible slots
 * and the tab width from the screen metrics and the system font scale, then creates each tab with
 * createSizeTab and stores a SizeTabHolder as its tag, so touch, focus and quantity updates can
 * reach its text views. Arrow clicks move curItemIndex one tab, or two when an easel tab is in
 * view, smooth-scroll to that tab and call updateArrowStates. Tab taps and scroll ends go to
 * SizeBarListener; the static useNewLayout switches both scrolling and tab sizing for every
 * instance.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SizesViewBar extends FrameLayout {

	/**
	 * Static, so it applies to every bar at once; when false, the arrows snap to the nearest
	 * divider and easel or wallet tabs get the standard width.
	 */
	public static boolean		useNewLayout		= true;

	protected int				pendingIndex		= 0;
	protected int				lastIndex			= 0;

	/**
	 * Index i here matches sizeTypeLabels[i], sizeViews[i] and dividers[i + 1].
	 */
	public List<String>			sizeTypeKeys		= null;
	protected List<String>		sizeTypeLabels		= null;
	/**
	 * Count of standard-width slots across the screen: 4 by default, 5 to 8 on tablets. An easel
	 * tab takes two slots in the index searches below.
	 */
	protected float				visibleCount		= 4;
	/**
	 * Example: a width of 1080 px at density 3 with 4 slots gives (1080 - 78*2 - 3*5) / 4 = 909 /
	 * 4, truncated to 227 px.
	 */
	public int					itemWidth;
	public int					itemHeight;

	protected int				textSize			= 18;
	protected int				qtySize				= 12;
	Typeface					boldTypeface		= null;
	Typeface					regularTypeface		= null;

	protected SizeBarListener	listener			= null;
	public FixedHorizontalScrollView		scrollView;

	protected Context context;
	protected LinearLayout layout, barLayout;
	protected LinearLayout contentLayout;
	public LinearLayout sizesBarLayout;
	
	protected ImageButton leftArrow, rightArrow;
	protected LayoutInflater inflater;
	/**
	 * startIndex is 1 for the square filter and 0 otherwise; focusIndex is the tab painted in the
	 * focused color.
	 */
	public int startIndex, focusIndex;
	/**
	 * Tab the new-layout arrows last scrolled to; its left edge is aligned with the start of the
	 * scroll view.
	 */
	protected int curItemIndex = 0;
	
	protected Rect visibleRect, tempRect, clipRect;
	
	protected DisplayMetrics metrics;
	protected boolean isLargeScreen;
	protected double screenWidthDp;
	protected float fontScale;
	protected Configuration config = new Configuration();
	
	public View[] sizeViews;
	public ImageView[] dividers;
	
	public interface SizeBarListener{
		public void onSizeSelected(String type);
		
		public void onEndScroll(SizesViewBar sizesBar, int scrollX);

		public void onTabPositionChanged(int index, int focusIndex);
	};
	/**
	 * First tab index when the bar is scrolled fully right; it is computed once, at the end of the
	 * constructor.
	 */
	protected int lastScreenFirstIndex = 0;
	/**
	 * Set when an arrow starts a smooth scroll and cleared when the scroll view reports that the
	 * touch was released.
	 */
	public boolean isScrolling = false;

	/**
	 * Attached to each tab view as its tag; position is the tab's index into sizeTypeKeys.
	 */
	static public class SizeTabHolder {
		int position;
		LinearLayout rootLayout;
		LinearLayout textLayout;
		TextView sizeText;
		TextView qtyText;
		boolean isEasel = false;
		boolean isWallet = false;
	}

	/**
	 * Only calls super, so sizeViews, scrollView and the arrows stay null unless a subclass
	 * assigns them.
	 */
	public SizesViewBar(Context context){
		super(context) ;
	    if (this instanceof SizesViewBarNew || this instanceof SizesViewBarC) {
	    	ScreenLog.debug("test-535", "this = SizesViewBarNew");
	    } 
	}
	public SizesViewBar(Context context, SizeBarListener listener, boolean squareType){
		super(context) ;
		this.context = context;
	    // SizesViewBarNew and SizesViewBarC leave here before any inflation and must build their
	    // own views; only other classes run the body below.
	    if (this instanceof SizesViewBarNew || this instanceof SizesViewBarC) {
	    	ScreenLog.debug("test-535", "this = SizesViewBarNew");
	    	return;
	    } 
		
		// The square filter starts at index 1, and its left arrow starts enabled.
		this.startIndex =(squareType) ? 1 : 0;
		this.focusIndex = startIndex;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		
		inflater.inflate(R.layout.selectsize_sizesbar,this) ;
		
		// Fonts already loaded in SizeBarManager take precedence; otherwise they are loaded from
		// raw resources.
		if (SizeBarManager.fontMedium != null)
			boldTypeface = SizeBarManager.fontMedium;
		else
			boldTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
		
		if (SizeBarManager.fontRegular != null)
			regularTypeface = SizeBarManager.fontRegular;
		else
			regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
		
		
		this.listener = listener;

		// Keys and titles are fetched separately with the same flag; createSizeTab reads both
		// lists at the same index, so they must match in order and length.
		sizeTypeKeys = SizeCatalog.sharedController().getFilteredSizeNames(squareType);
		sizeTypeLabels = SizeCatalog.sharedController().getFilteredSizeTitles(squareType);
		

		// Left arrow
		leftArrow = (ImageButton) findViewById(R.id.leftArrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// scroll
				scrollLeft();
			}
		});

		// Right arrow
		rightArrow = (ImageButton) findViewById(R.id.rightArrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollRight();
			}
		});

		scrollView = (FixedHorizontalScrollView) findViewById(R.id.s_layout);

		// Scroll end is forwarded to the listener with the final scrollX; touch release only
		// clears isScrolling.
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnScrollEndListener() {
			@Override
			public void onScrollEnd(FixedHorizontalScrollView view, int scrollX) {
				if(SizesViewBar.this.listener != null){
					ScreenLog.debug("test", "onEndScroll");
					SizesViewBar.this.listener.onEndScroll(SizesViewBar.this, scrollX );
				}
			}
			@Override
			public void onTouchReleased() {
				isScrolling = false;
			}
		});
		
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// Despite its name, screenWidthDp holds the diagonal in inches; the 4, 6, 7, 8 and 9
		// thresholds below compare against that.
		isLargeScreen = PurpleRainApp.getLastInstance().isTablet();

		// screen Dp
		screenWidthDp = PurpleRainApp.getLastInstance().getScreenDiagonalInches();
		
		// arrows
		if (squareType)
			this.setArrowEnabled(leftArrow, true);
		else
			this.setArrowEnabled(leftArrow, false);
			

		// font size
		if (screenWidthDp < 4.0){ // 下面的计算针对 非平板设备
			// Devices under 4 inches start at 18, or 16 when 320 px wide or narrower; larger ones
			// start at 19.
			textSize = 18;
			if (metrics.widthPixels <= 320){ // 如果宽度较小, 更新字号
				textSize -= 2;
			}
		} else { // 平板
			textSize = 19;
		}
		
		// 最大字号只有1.3
		fontScale = getSystemFontScale();
		// Example: a phone at 18 with font scale 1.15 drops to 16, and at scale 1.3 it drops to
		// 14.
		if(fontScale >= 1.3f){ // 超大 -
			textSize -= 4;
		}else if(fontScale >= 1.2f){ // 较大 -
			textSize -= 3;
		}else if(fontScale >= 1.1f){ // 大 -
			textSize -= 2;
		}
		
		
		// Example: an 8.5-inch tablet gets 7 slots and 2 fewer points of text. From 6 to 7 inches
		// the width must also exceed 720 px, and tablets under 6 inches keep 4 slots.
		if (isLargeScreen){
			if (screenWidthDp >= 9) {
				visibleCount = 8;
				textSize -= 2;
			} else if ( screenWidthDp >= 8) {
				visibleCount = 7;
				textSize -= 2;
			}else if ( screenWidthDp >= 7) {
				visibleCount = 6;
				textSize -= 2;
			}else  if ( (screenWidthDp >= 6) && (metrics.widthPixels > 720)) {
				visibleCount = 5;
				textSize -= 2;
			}
		}

    
		// Compares the key count only; a key count at or below the slot count starts the right
		// arrow disabled.
		if (sizeTypeKeys.size() <=  visibleCount) {
			this.setArrowEnabled(rightArrow, false);
		}
		
		// Size of each selection
		this.itemWidth = (int) ((metrics.widthPixels - (int) (26 * metrics.density) * 2
				- (int) (1 * metrics.density + 0.5) * (visibleCount + 1)) / visibleCount);

		// Calculate height base
		int EACH_ITEM_HEIGHT = (int) (50 * metrics.density); // 单位：px
		
		// Height is 50dp converted to pixels, e.g. 150 px at density 3.
		this.itemHeight = EACH_ITEM_HEIGHT;

		// content layout
		sizeViews = new View[sizeTypeKeys.size()];
		// Children are added as divider0, tab0, divider1, tab1 … dividerN, so there is one more
		// divider than tabs.
		sizesBarLayout = (LinearLayout) findViewById(R.id.sizesBar_layout);
		
		dividers = new ImageView[sizeTypeKeys.size() + 1];
		dividers[0] = new ImageView(context);
		// Fully transparent 1dp by 30dp spacers; itemWidth leaves room for visibleCount + 1 of
		// them.
		dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (1 * metrics.density + 0.5), (int) (30 * metrics.density));

		dividers[0].setLayoutParams(params);
		sizesBarLayout.addView(dividers[0]);
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), R.drawable.divider, opts);
		
		int dividerWidth = opts.outWidth;
		
		for (int i = 0; i < sizeTypeKeys.size(); i++) {
			sizeViews[i] = createSizeTab(i);
			sizesBarLayout.addView(sizeViews[i]);

			dividers[i+1] = new ImageView(context);
			dividers[i+1].setBackgroundColor(Color.argb(0, 255, 255, 255));
			params = new LinearLayout.LayoutParams(
					(int) (1 * metrics.density + 0.5), (int) (30 * metrics.density));

			dividers[i+1].setLayoutParams(params);
			sizesBarLayout.addView(dividers[i+1]);
		}
        // Must run after the loop, because it walks sizeViews and sizeTypeKeys from the end.
        lastScreenFirstIndex = getlastScreenFirstItemIndex();
		
	}
	/**
	 * Old layout: the target is scrollX - itemWidth, and the first divider whose left edge lies
	 * within itemWidth / 2 of it is chosen (scrollX 454 and width 227 give target 227, so a
	 * divider at 228 matches). New layout: the bar steps back one tab, or two when an easel tab
	 * lies in the window that starts at the new index.
	 */
	protected void scrollLeft()
	{
		if (!useNewLayout)
		{
			int scrollX = scrollView.getScrollX();
			int targetXPos = scrollX-itemWidth;

			for (int i=0; i<dividers.length; i++)
			{
				int xPos = dividers[i].getLeft();
				int distance = Math.abs(targetXPos - xPos);
				if (distance <= itemWidth / 2)
				{
					scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
					updateArrowStates(i);	
					break;
				}
			}
		}
		else
		{
			if (curItemIndex <= 0)
				return;
			
			curItemIndex--;
			
			// A result above 0 is the index of an easel in the window, -1 means the window has no
			// easel, and -2 means the window runs past the last key, so nothing scrolls.
			int ret = findBigItemInScreen(curItemIndex);
			if (ret > 0)
			{
				if (curItemIndex <= 0)
					return;
				
				curItemIndex--;
			}
			else if (ret == -2)
			{
				ScreenLog.error("test", "onClickLeftArrow--->error!");
				return;
			}
			
			isScrolling = true;
			scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);
			updateArrowStates(curItemIndex);
		}
		
	}
	
	
	protected void onIndexChanged(int index) {
	}

	/**
	 * Mirror of scrollLeft: old layout targets scrollX + itemWidth; new layout steps forward one
	 * tab, or two when an easel is in view, and never past the last tab.
	 */
	protected void scrollRight()
	{
		if (!useNewLayout)
		{
			int scrollX = scrollView.getScrollX();
			int targetXPos = scrollX+itemWidth;

			for (int i=0; i<dividers.length; i++)
			{
				int xPos = dividers[i].getLeft();
				int distance = Math.abs(targetXPos - xPos);
				if (distance <= itemWidth / 2)
				{
					scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
					updateArrowStates(i);	
					break;
				}
			}
		}
		else
		{
			int maxIndex = sizeViews.length - 1;
			if (curItemIndex >= maxIndex)
				return;
			
			curItemIndex++;
			
			int ret = findBigItemInScreen(curItemIndex);
			if (ret > 0)
			{
				if (curItemIndex >= maxIndex)
					return;
				
				curItemIndex++;
			}
			else if (ret == -2)
			{
				ScreenLog.error("test", "onClickRightArrow--->error!");
				return;
			}
			
			isScrolling = true;
			scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(), 0);
			updateArrowStates(curItemIndex);
		}
	}
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, 
	                         int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	/**
	 * Runs 100 ms later on a Handler bound to the calling thread's looper, so it must be called
	 * from a looper thread such as the UI thread. It jumps without animation and also moves
	 * curItemIndex, so the arrows continue from this tab.
	 */
	protected void scrollToItem(final int index)
	{
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				// 锁定index
				setcurItemIndex(index);
				scrollView.scrollTo(sizeViews[index].getLeft(), 0);
				updateArrowStates(index);
			}
		};
		// 获取一个Handler
		Handler handler = new Handler();
		// 推迟100毫秒运行
		handler.postDelayed(runnable, 100);
	}

	/**
	 * Disabled arrows are drawn at half opacity; before Honeycomb the integer alpha scale 0 to 255
	 * is used instead of 0 to 1.
	 */
	@SuppressLint("NewApi")
	protected void setArrowEnabled(ImageButton btn, Boolean enabled){
		if(enabled){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				btn.setAlpha(1.0f);
			}else{
				btn.setAlpha(255);
			}
			btn.setEnabled(true);
		}else{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btn.setAlpha(0.5f);
			} else {
				btn.setAlpha(125);
			}
			btn.setEnabled(false);
		}
	}

	/**
	 * Inflates one tab without attaching it; sizesBarLayout.addView is done by the caller.
	 * Standard tabs are itemWidth wide and easel tabs 1.5 times that, and the label comes from the
	 * catalog or a fallback.
	 */
	protected View createSizeTab(int index) {

		View convertView = inflater.inflate(R.layout.size_tab_item,
				null, true);
		
		// 调整界面的页面布局

		SizeTabHolder holder = new SizeTabHolder();
		holder.position = index;
		holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.root_size_tab_item);
		holder.textLayout = (LinearLayout) convertView.findViewById(R.id.layout_text);
		holder.sizeText = (TextView) convertView.findViewById(R.id.text_size);
		holder.qtyText = (TextView) convertView.findViewById(R.id.text_qty);
		holder.sizeText.setSingleLine();
		holder.sizeText.setTextSize(textSize);
		// The quantity text starts at 12 and drops by the same font-scale steps as textSize, e.g.
		// to 8 at scale 1.3.
		int qtyFontSize = qtySize;
		// QTY SIZE
		if(fontScale >= 1.3f){ // 超大 -
			qtyFontSize -= 4;
		}else if(fontScale >= 1.2f){ // 较大 -
			qtyFontSize -= 3;
		}else if(fontScale >= 1.1f){ // 大 -
			qtyFontSize -= 2;
		}
		
		holder.qtyText.setTextSize(qtyFontSize);

		if(boldTypeface != null) holder.sizeText.setTypeface(boldTypeface);
		if(regularTypeface != null) holder.qtyText.setTypeface(regularTypeface);
		
		String sizeTypeKey = sizeTypeKeys.get(index);
		
		// This standard branch also handles a null key, and every tab when useNewLayout is false.
		if (sizeTypeKey == null || !(SizeCatalog.sharedController().isEaselType(sizeTypeKey) || SizeCatalog.sharedController().isWalletType(sizeTypeKey)) || !useNewLayout)
		{
			holder.isEasel = false;
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);
			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			android.widget.LinearLayout.LayoutParams view_params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			 
			view_params.width = itemWidth;
			holder.rootLayout.setLayoutParams(view_params);
			
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.MATCH_PARENT);
			textLayoutParams.leftMargin = 0;
			// The margin is in raw pixels, not dp.
			textLayoutParams.rightMargin = 10;
			holder.textLayout.setLayoutParams(textLayoutParams);
		}
		// easel or wallet
		else {
			int width = itemWidth;
			// easel tabs are 1.5 times as wide
			if(SizeCatalog.sharedController().isEaselType(sizeTypeKey)) {
				holder.isEasel = true;
				// The compound assignment truncates, e.g. 227 * 1.5 = 340.5 becomes 340.
				width *= 1.5;
			}
			else if(SizeCatalog.sharedController().isWalletType(sizeTypeKey)){
				holder.isWallet = true;
			}
			SizeCatalog.sharedController().isEaselType(sizeTypeKey);
		
			holder.sizeText.setWidth(width);
			holder.sizeText.setHeight(itemHeight);
			holder.qtyText.setWidth(width);
			holder.qtyText.setHeight(itemHeight);
			android.widget.LinearLayout.LayoutParams view_params = new LinearLayout.LayoutParams(width, itemHeight);
			
			view_params.width = width;
			holder.rootLayout.setLayoutParams(view_params);
			LinearLayout.LayoutParams textLayoutParams;
			
			// 如果屏幕宽度太小，需要调整文本的布局
			if(screenWidthDp < 4.0){
				textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.MATCH_PARENT);
				textLayoutParams.leftMargin = 0;
				textLayoutParams.rightMargin = 0;
				holder.textLayout.setLayoutParams(textLayoutParams);
			} else {
			// Horizontal padding of 10dp for these regions applies only on screens of 4 inches or
			// more.
			if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isAT())
			{
				holder.rootLayout.setPadding((int) (10 * metrics.density), 0, (int) (10 * metrics.density), 0);
			}
			else if (RegionHelper.isDE())
			{
				holder.rootLayout.setPadding((int) (5 * metrics.density), 0, (int) (5 * metrics.density), 0);		
			}
			}
			
			textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.MATCH_PARENT);
			// Top margin in raw pixels by density bucket: 7 from 480 dpi, 5 from 360, 2 from 240,
			// else 0. These params are applied only on screens of 4 inches or more; smaller
			// screens keep the zero-margin params above.
			if (metrics.densityDpi >= 480) // 800x1280 (Micromraz), 1080x1920（HUALUE）
			{
				textLayoutParams.topMargin = 7;
			}
			else if (metrics.densityDpi >= 360) // 720*1080 (MI3)使用的是xxhdpi
			{
				textLayoutParams.topMargin = 5;
			}
			else if (metrics.densityDpi >= 240) // 720*1280
			{
				textLayoutParams.topMargin = 2;
			}
			else
			{
				textLayoutParams.topMargin = 0;
			}
			
			textLayoutParams.leftMargin = (int) (10 * metrics.density);//右边白色区域的竖线从第一条竖线开始
			if (screenWidthDp >= 4.0)
				holder.textLayout.setLayoutParams(textLayoutParams);
		}
	
		// updateTabColor, setSizeViewFocus, updateCartItem and the listeners below all read this
		// tag.
		convertView.setTag(holder);

		// size type
		String sizeTypeMainKey = sizeTypeKeys.get(index);
		String sizeTypeTitle = sizeTypeLabels.get(index);

		
		// Easel labels use the catalog label when it is non-empty, else a fallback built from its
		// dimensions and the localized easel name; any easel other than 8x10 and 5x5 falls back to
		// the 5×7 text.
		if(SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)){
			if (RegionHelper.isFR() || RegionHelper.isDE() || RegionHelper.isIT() || RegionHelper.isES() || RegionHelper.isAT())
			{
				
			}
			if(sizeTypeMainKey.equalsIgnoreCase("easel_8x10"))
			{
				SizeCatalog.SizeDescription sizeDesc = SizeCatalog
						.sharedController().findSize(sizeTypeMainKey);
				if(sizeDesc != null && !TextUtils.isEmpty(sizeDesc.label))
				{
					holder.sizeText.setText(sizeDesc.label);
				}
				else
				holder.sizeText.setText("8\u00D7" + "10" + " " + RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}
			else if(sizeTypeMainKey.equalsIgnoreCase("easel_5x5"))
			{
				SizeCatalog.SizeDescription sizeDesc = SizeCatalog
						.sharedController().findSize(sizeTypeMainKey);
				if(sizeDesc != null && !TextUtils.isEmpty(sizeDesc.label))
				{
					holder.sizeText.setText(sizeDesc.label);
				}
				else
				holder.sizeText.setText("5\u00D7" + "5" + " " + RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}
			else 
			{
				SizeCatalog.SizeDescription sizeDesc = SizeCatalog
						.sharedController().findSize(sizeTypeMainKey);
				if(sizeDesc != null && !TextUtils.isEmpty(sizeDesc.label))
				{
					holder.sizeText.setText(sizeDesc.label);
				}
				else
				holder.sizeText.setText("5\u00D7" + "7" + " " + RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}
		}else if(SizeCatalog.sharedController().isWalletType( sizeTypeMainKey)){
				// Wallet tabs ignore the catalog title and show a fixed localized string.
				holder.sizeText.setText(RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET));
		}else {

			// Every plain space in the title is replaced with the single character that
			// UnicodeToString builds from the given hex digits.
			sizeTypeTitle = sizeTypeTitle.replace(" ", UnicodeToString("2009"));
			
			holder.sizeText.setText(sizeTypeTitle);
		}
	
		holder.sizeText.setGravity(Gravity.CENTER);

		convertView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				SizeTabHolder holder = (SizeTabHolder) view.getTag();
				updateTabColor(holder.position, event);
				// Returning false lets the click listener still receive the tap.
				return false;
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (listener != null) {
					SizeTabHolder holder = (SizeTabHolder) view.getTag();
					// holder.position maps the tapped view back to its size key.
					listener.onSizeSelected(sizeTypeKeys.get(holder.position));
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Down and move paint the tab in the pressed color; any other action restores the focused or
	 * unfocused color, depending on focusIndex.
	 */
	protected void updateTabColor(int pos, MotionEvent event){
		
		if(event.getAction() == MotionEvent.ACTION_DOWN
				||  event.getAction() == MotionEvent.ACTION_MOVE){
			((SizeTabHolder)sizeViews[pos].getTag()).sizeText.setTextColor(0xFF5BD6D6);
			((SizeTabHolder)sizeViews[pos].getTag()).qtyText.setTextColor(0xFF5BD6D6);
		}else {
			if(focusIndex == pos){
				((SizeTabHolder)sizeViews[pos].getTag()).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)sizeViews[pos].getTag()).qtyText.setTextColor(0xFFFFFFFF);
			}else {
				((SizeTabHolder)sizeViews[pos].getTag()).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)sizeViews[pos].getTag()).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}
	
	/**
	 * If pos is out of range, every tab gets the unfocused color and focusIndex keeps its old
	 * value.
	 */
	public void setSizeViewFocus(int pos){
		for(int i = 0 ; i < sizeViews.length; i ++ ){
			if(i == pos){
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xFFFFFFFF);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xFFFFFFFF);
				focusIndex = i;
			}else {
				((SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(0xFFBFFFFF);
				((SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(0xFFBFFFFF);
			}
		}
	}
	
	
	/**
	 * In the new layout the state follows curItemIndex, and nearIndex is only compared with
	 * lastScreenFirstIndex; since the first branch wins, a bar with one tab leaves the right arrow
	 * enabled. In the old layout nearIndex is a divider index: with 10 keys and 4 slots the right
	 * arrow turns off from 6 on.
	 */
	public void updateArrowStates(int nearIndex) {
		if (useNewLayout)
		{
			if (curItemIndex == 0)
			{
				setArrowEnabled(leftArrow, false);
				setArrowEnabled(rightArrow, true);
			}
			else if (curItemIndex == sizeViews.length-1 || lastScreenFirstIndex == nearIndex)
			{
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, false);
			}
			else if(curItemIndex > 0 && curItemIndex < sizeViews.length-1){
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, true);
			}
		}
		else
		{
			// Float equality with the integer key count, so this branch only applies when the two
			// counts are equal.
			if  ( visibleCount == sizeTypeKeys.size()) {
				setArrowEnabled(leftArrow, false);
				setArrowEnabled(rightArrow, false);
			} else if (nearIndex == 0) {
				setArrowEnabled(leftArrow, false);
				setArrowEnabled(rightArrow, true);
			} else if (nearIndex >= sizeTypeKeys.size() - visibleCount) {
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, false);
			}
			else
			{
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, true);
			}
		}
	}

	public void showCartItem(CartItem cartItem) {
		updateCartItem(cartItem, true);
	}

	/**
	 * Matches the cart's last selected size against each key, ignoring case, and scrolls to it.
	 * With a null cartItem, every quantity text is set to null, which empties it.
	 */
	public void updateCartItem(CartItem cartItem, boolean isShowItem){
		for (int i = 0; i < sizeTypeKeys.size(); i++) {
			if (isShowItem && cartItem != null && cartItem.getLastSelectSize() != null && cartItem.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i)) == 0){
					scrollToItem(i);
			}
			String qtyInfoStr = buildQuantityText(cartItem,
					sizeTypeKeys.get(i));
			
			((SizeTabHolder)sizeViews[i].getTag()).qtyText
					.setText(qtyInfoStr);
		}
	}

	/**
	 * Builds the localized quantity label, a space and the count, e.g. the label followed by " 3".
	 */
	protected String buildQuantityText(CartItem cartItem,
			String sizeMainKey) {
		// 返回某size项目的关联的item数量
		if (cartItem == null) {
			return null;
		}
		int quantity = 0;
		quantity = cartItem.getSizeCount(sizeMainKey);
		String qtyTextKey = RegionHelper.getString(R.string.TXT_QTY);
		return qtyTextKey + " " + quantity;
	}
	
	/**
	 * Looks at keys index to index + visibleCount - 1 and returns the first easel found. Example:
	 * keys [a, b, easel, c, d] with 4 slots and index 1 returns 2; with index 3 the window runs
	 * past the end, so it returns -2.
	 */
	public int findBigItemInScreen(int index){
		for(int i = 0; i < visibleCount; i ++){
			if ((index + i )>= sizeTypeKeys.size())
			{
				ScreenLog.error("test", "IsBigItemInScreen--->error!");
				return -2;
			}
			String sizeTypeMainKey = sizeTypeKeys.get(i  + index);
			if (sizeTypeMainKey != null &&SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)) return (i  + index);
		}

		return -1;
	}
	
	/**
	 * Adds slots from startItemIndex (2 per easel, else 1) over at most visibleCount tabs. Once
	 * the total exceeds visibleCount, it returns start + 2 if the overshoot is exactly 2, else
	 * start + 1, and -1 if everything fits. Example with 4 slots: std, std, std, easel gives
	 * totals 1, 2, 3, 5, so it returns start + 1; std, std, easel, easel reaches 6, so it returns
	 * start + 2.
	 */
	public int findScreenEndIndex(int startItemIndex) {

		int skip = 0;
		int i = startItemIndex;
		int focusItemIndex = -1;
		for (; i < sizeViews.length && !(i - startItemIndex > (this.visibleCount - 1)); i++) {
			
			String sizeTypeMainKey = sizeTypeKeys.get(i);
			if (sizeTypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)) skip += 2;
			else skip += 1;
	
			if (skip > this.visibleCount ) {
				focusItemIndex = (skip == (this.visibleCount + 2)) ? (startItemIndex + 2) : (startItemIndex + 1) ;
				break;
				}
		}

		return focusItemIndex;
	}
	
	public boolean isEaselItem(int idx){
		if (idx < 0 || idx >= sizeTypeKeys.size())
		{
			ScreenLog.error("test", "IsEaselItem--->error! index is wrong");
			return false;
		}
		String sizeTypeMainKey = sizeTypeKeys.get(idx);
		if (sizeTypeMainKey == null)
		{
			ScreenLog.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
			return false;
		}
		return SizeCatalog.sharedController().isEaselType(sizeTypeMainKey);
	}
	public float getsizeCountInOneScreen(){
		return visibleCount;
	}
	
	/**
	 * There is no bounds check; the arrows index sizeViews with this value, so callers must keep
	 * it within 0 to sizeViews.length - 1.
	 */
	public void setcurItemIndex(int x){
		 curItemIndex = x;
	}
	
	public int getcurItemIndex(){
		return curItemIndex;
	}
	
	/**
	 * Returns the first tab whose left edge is at or right of the scroll offset, or 0 if none is.
	 */
	public int getFirstVisibleIndex(){
		for(int i = 0; i < sizeViews.length; i++){
			if (sizeViews[i] != null && scrollView != null){
				int x = sizeViews[i].getLeft() - scrollView.getScrollX();
				if (x >= 0) return i;
			}
		}
		return 0;
	}
	
	public int getfocusItemIndex(){
		return focusIndex;
	}
	
	
	
	/**
	 * Walks back from the last tab, adding 2 slots per easel and 1 per other tab. An exact fill
	 * returns that tab, and an overshoot returns the tab after it. Example with 4 slots and 9 tabs
	 * where tab 6 is an easel: totals 1, 2, 4 at tabs 8, 7, 6, so it returns 6. If tabs 6 and 7
	 * are both easels, the totals are 1, 3, 5, so it returns 7. It returns 0 if the total never
	 * reaches the slot count.
	 */
	public int getlastScreenFirstItemIndex(){
		
		int i = sizeViews.length - 1;
		int firstItemIndex = 0;
		int skip = 0;
		
		for (; i >= 0; i--) {
			
			String sizeTypeMainKey = sizeTypeKeys.get(i);
			if (sizeTypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)) skip += 2;
			else skip += 1;
	
			if (skip == this.visibleCount) {
				firstItemIndex = i;// at the beginning of the same line
				return firstItemIndex;
			}
			if (skip > this.visibleCount ) {
				firstItemIndex = i + 1;// at the last position of the previous line
				return firstItemIndex;
			}
				
		}

		return firstItemIndex;
	}
	
	/**
	 * Returns the index of the first easel key, or -1 when there is none.
	 */
	public int getFirstEaselIndex(){
		for (int i = 0; i < sizeViews.length; i++){
			String sizeTypeMainKey = sizeTypeKeys.get(i);
			if (sizeTypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)) return i;
		}
		return -1;
	}
	protected void setType(int type) {
	}
	
	/**
	 * Converts groups of four hex digits into the matching characters.
	 */
	public static String UnicodeToString(String unicode)
	{
		// Each complete group of four characters is parsed as hex and becomes one char. Trailing
		// characters short of a group are dropped, so 8 digits give two chars and 6 give one.
		// Empty input returns null, and non-hex digits throw NumberFormatException.
		String uni = null;
		String jie = null;

		for (int i = 0; i < unicode.length(); i++)
		{
			if (jie == null)
			{
				jie = String.valueOf(unicode.charAt(i));
			}
			else
			{
				jie += unicode.charAt(i);
			}

			if (i % 4 == 3)
			{
				if (jie != null)
				{
					if (uni == null)
					{
						uni = String.valueOf((char) Integer.valueOf(jie, 16).intValue());
					}
					else
					{
						uni += String.valueOf((char) Integer.valueOf(jie, 16).intValue());
					}
				}
				jie = null;
			}
		}

		return uni;
	}
	
	/**
	 * 获取系统字体缩放大小。
	 */
	@SuppressWarnings("rawtypes")
	protected float getSystemFontScale() {

		// Reads the current configuration through reflection on
		// ActivityManagerNative.getDefault().getConfiguration() and copies it into the config
		// field. If any caught reflection step fails, the scale stays at 1.
		float fontScale = 1;
		
		try {
			Class activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
			try {
				Method getDefaultMethod = activityManagerNativeClass.getMethod("getDefault",
						new Class[0]);
				Object activityManager = getDefaultMethod.invoke(activityManagerNativeClass, new Object[0]);
				assert activityManager != null;
				Method getConfigurationMethod = activityManager.getClass().getMethod("getConfiguration",
						new Class[0]);
				Configuration configuration = (Configuration) getConfigurationMethod.invoke(activityManager,
						new Object[0]);
				assert configuration != null;
				if (configuration != null) {
					config.updateFrom(configuration);
					fontScale = config.fontScale;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return fontScale;
	}
	
	public View[] getSizeViews(){
		return sizeViews;
	}
	
	/**
	 * Does nothing when scrollView is null, as it is after the one-argument constructor.
	 */
	public void stopScroll()
	{
		if (scrollView != null)
			scrollView.cancelEndCheck();
	}

	public ImageButton getLeftArrow() {
	    return leftArrow;
	}

	public ImageButton getRightArrow() {
	    return rightArrow;
	}
}
