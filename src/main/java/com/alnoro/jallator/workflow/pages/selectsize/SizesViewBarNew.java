/*
 * Builds a horizontal strip of tappable print-size tabs, each showing a size title and an ordered
 * quantity, with arrow buttons that page the strip left and right. The constructor picks fonts and
 * a base text size from screen diagonal, density and the system font scale, then calls
 * onIndexChanged, which loads the size keys for the page index, works out how many tabs fit on one
 * screen, sizes each tab and rebuilds the strip. Arrow clicks scroll by about one tab width and
 * snap to the transparent dividers placed between tabs, then updateArrowStates enables or disables
 * each arrow from the first visible index. Taps and ends of scrolling go to the SizeBarListener. A
 * separate animation path slides contentLayout between three bounds captured in onLayout.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.zalrolix.fptiles.ww.R;

import java.lang.reflect.InvocationTargetException;

public class SizesViewBarNew extends SizesViewBar{

    /**
     * Base text size worked out once in the constructor; onIndexChanged starts again from it on
     * each rebuild, so the per-screen reductions it applies never pile up across calls.
     */
    protected int defaultTextSize = 18;
	/**
	 * Reused holder that getSystemFontScale fills from the system configuration before reading
	 * fontScale.
	 */
	protected Configuration configuration = new Configuration();
	/**
	 * Set when the slide animation starts and cleared when it ends; animateArrowMove ignores calls
	 * while it is true.
	 */
	boolean isAnimating = false;//是否有正在进行的动画
	/**
	 * Its bounds from the first layout pass become target position 2 for the slide animation.
	 */
	protected LinearLayout innerLayout;


	
	public SizesViewBarNew(Context context, SizeBarListener listener, boolean isSecond, int index) {
		super(context);
		// With this false, scrollLeft, scrollRight, updateArrowStates and createSizeTab take their
		// divider-based, equal-width branches.
		useNewLayout = false;
		this.context = context;
		
		// A second bar starts its focus at item 1 instead of item 0.
		startIndex = isSecond ? 1 : 0;
		focusIndex = startIndex;

		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar, this, true);

		// Typefaces already loaded into SizeBarManager are reused; otherwise each is loaded from a
		// raw font resource.
		if (SizeBarManager.fontMedium != null) {
			boldTypeface = SizeBarManager.fontMedium;
		} else {
			boldTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
		}
		if (SizeBarManager.fontRegular != null) {
			regularTypeface = SizeBarManager.fontRegular;
		} else {
			regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
		}

		this.listener = listener;
		
        contentLayout = (LinearLayout) findViewById(R.id.layout_arrow_left);
        contentLayout.setVisibility(View.VISIBLE);
        
        barLayout = (LinearLayout) findViewById(R.id.layout_arrow_middle);
        innerLayout = (LinearLayout) findViewById(R.id.layout_arrow_right);

		leftArrow = (ImageButton)findViewById(R.id.leftArrow);
		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				scrollLeft();
			}
		});
		rightArrow = (ImageButton)findViewById(R.id.rightArrow);
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollRight();
			}
		});
		
		scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
		// Scroll ends are passed to the listener with the final scrollX; releasing a touch clears
		// isScrolling, which the scroll methods set when useNewLayout is true.
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnScrollEndListener() {
			@Override
			public void onScrollEnd(FixedHorizontalScrollView view, int scrollX) {
				if (SizesViewBarNew.this.listener != null) {
                    ScreenLog.debug("test","onEndScroll");
					SizesViewBarNew.this.listener.onEndScroll(SizesViewBarNew.this, scrollX);
				}
			}

			@Override
			public void onTouchReleased() {
				isScrolling = false;
			}
		});
		
		metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		isLargeScreen = PurpleRainApp.getLastInstance().isTablet();
		// Despite its name, screenWidthDp holds the screen diagonal in inches, and the thresholds
		// below (4, 6 to 9) are compared against it.
		screenWidthDp = PurpleRainApp.getLastInstance().getScreenDiagonalInches();
		// Base text size: 18 below 4 inches (16 if at most 320 px wide), 18 at 480 dpi or more
		// (which also sets qtySize to 12), else 19.
		if(screenWidthDp < 4){ //4英寸以下
			textSize = 18;
			if(metrics.widthPixels <= 320){
				textSize -= 2;
			}
		}else if(metrics.densityDpi >= 480){ // dpi>=480
			textSize = 18;
			qtySize = 12;
		}else{ //default
			textSize = 19;
		}
		
		fontScale = getSystemFontScale();
		// Larger system font scales shrink the text so titles still fit one line, e.g. a 5-inch
		// 420 dpi phone at scale 1.15 gets 19 - 2 = 17.
		if(fontScale >= 1.3f){ // 特别大
			textSize -= 4;
		}else if(fontScale >= 1.2f){ 
			textSize -= 3;
		}else if(fontScale >= 1.1f){ 
			textSize -= 2;
		}
		defaultTextSize = textSize;
		
		onIndexChanged(index);
	}
	
	@Override
	protected void onIndexChanged(int index) {
		// Restart from the constructor's size so the reductions below apply only once per rebuild.
		textSize = defaultTextSize;
		// Page index 2 marks the half-width mode (pendingIndex 1), in which visibleCount is halved
		// further down.
		if(index == 2){
			pendingIndex=1;
		} else {
			pendingIndex=0;
		}
		CartItem cartItem = ((SelectSizeActivity)context).getCartItem(((SelectSizeActivity)context).getCartItemIndex());
		boolean isAlmostSquare = false;
		if(cartItem != null) {
			isAlmostSquare = cartItem.isAlmostSquare();
		}
		
		sizeTypeKeys = SizeCatalog.sharedController().getPageSizeNames(index,isAlmostSquare);
		sizeTypeLabels = SizeCatalog.sharedController().getPageSizeTitles(index, isAlmostSquare);
		visibleCount = 4.0f;

		// determine size number in one screen according to screen size 
		if(isLargeScreen){
			if(screenWidthDp >= 9){
				visibleCount = 8.0f;
				textSize -= 2;
			}else if(screenWidthDp >= 8){
				visibleCount = 7.0f;
				textSize -= 2;
			}else if(screenWidthDp >= 7){
				visibleCount = 6.0f; 
				textSize -= 2;
			}else if(screenWidthDp >= 6 && metrics.widthPixels > 720){
				visibleCount = 5.0f; 
				textSize -= 2;
			}
		}else{ // phone
			if(!RegionHelper.isUS()){
				visibleCount = 4.0f; 
				textSize -= 3;
			}
		}
		
		// Never plan for more slots than there are sizes, so with few sizes each tab widens to
		// fill the screen.
		if(pendingIndex==0 && visibleCount > sizeTypeKeys.size()){
			visibleCount = sizeTypeKeys.size();
		}
		
		if(pendingIndex==1){
			// Halving can leave a fraction, e.g. 7 becomes 3.5, so the comparisons against
			// visibleCount below and in other methods are float comparisons.
			visibleCount = visibleCount/2.0f;
		}
		if(pendingIndex==1 && visibleCount > sizeTypeKeys.size()){
			visibleCount = sizeTypeKeys.size();
		}
		
		// If every size fits, both arrows are off; otherwise the strip starts at the left end, so
		// only the right arrow is on.
		if(sizeTypeKeys.size() <= visibleCount){
			setArrowEnabled(leftArrow, false);
			setArrowEnabled(rightArrow, false);
		}else{
			setArrowEnabled(leftArrow, false);
			setArrowEnabled(rightArrow, true);
		}
		
		if(sizeTypeKeys.size() <= visibleCount){
		 // All tabs fit: screen width minus one 1dp divider per gap, split evenly. For example, 3
		 // sizes at 1080 px and density 3 give (1080 - 3*4)/3 = 356 px.
		 itemWidth = (int)((metrics.widthPixels - (int)(1.0f * metrics.density + 0.5)*(visibleCount+1.0f))/visibleCount);
		}else{
		 // Scrolling case: 26dp per side is also reserved for the arrows, which stay laid out
		 // (INVISIBLE, not GONE, in setArrowEnabled). For example, 1200 px, density 2 and 3.5
		 // visible give (1200 - 104 - 9)/3.5, which truncates to 310 px.
		 itemWidth = (int)((metrics.widthPixels - (int)(26 * metrics.density)*2 - (int)(1.0f * metrics.density + 0.5)*(visibleCount+1.0f))/visibleCount);
		}
		itemHeight = (int)(50*metrics.density);
		sizeViews = new View[sizeTypeKeys.size()];
        // The first call only looks up the container; later calls clear the old tabs, and on low
        // memory below API 11 also detach background drawable callbacks.
        if(sizesBarLayout == null){
            sizesBarLayout = (LinearLayout) findViewById(R.id.sizesBar_layout);
        }else if((StatusBarUtils.isLowMemory(context)||PurpleRainApp.lowMemory) && Build.VERSION.SDK_INT < 11) {
            recycleViews(sizesBarLayout);
        } else {
            sizesBarLayout.removeAllViews();
        }
		// There is one transparent 1dp divider before each tab plus one after the last, so divider
		// i sits at the left edge of tab i and the old-layout scroll methods can snap to it.
		dividers = new ImageView[sizeTypeKeys.size()+1];
		dividers[0] = new ImageView(context);
		dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
		dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int) (1.0f*metrics.density+0.5), (int)(30 * metrics.density)));
		sizesBarLayout.addView(dividers[0]);
		for (int i = 0; i < sizeTypeKeys.size(); i++) {
			sizeViews[i] = createSizeTab(i);
			sizesBarLayout.addView(sizeViews[i]);
			dividers[i+1] = new ImageView(context);
			dividers[i+1].setBackgroundColor(Color.argb(0, 255, 255, 255));
			dividers[i+1].setLayoutParams(new LinearLayout.LayoutParams((int) (1.0f*metrics.density+0.5), (int)(30 * metrics.density)));
			sizesBarLayout.addView(dividers[i+1]);
		}
		
		// Computed after sizeViews exists, because getlastScreenFirstItemIndex iterates over its
		// length.
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}
	
	@Override
	protected void scrollLeft(){
		if(useNewLayout){
			// Steps back one item; if an easel tab (two slots wide) falls in the screen starting
			// there, it steps back once more. A result of -2 means the window runs past the list
			// end, and nothing scrolls.
			if(curItemIndex <= 0)
                return;
	        curItemIndex--;
	        int findBigItemResult = findBigItemInScreen(curItemIndex); // 找到大块，scroll到大块左边
	        if(findBigItemResult > 0){ // 找到大块
	        	if(curItemIndex <= 0)
	        		return;
	        	curItemIndex--;
	        }else if(findBigItemResult == -2){
	        	ScreenLog.error("test", "onClickLeftArrow--->error!");
	    		return;
	    	}
			isScrolling = true;
			scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(),0);
			updateArrowStates(curItemIndex);
		}else{
			//目标scroll位置
	 		int scrollto = scrollView.getScrollX() - this.itemWidth;
	 		//scroll到左边一个控件处
	 		for (int i = 0; i < dividers.length; i++) {
	 			if (Math.abs(scrollto - dividers[i].getLeft()) <= this.itemWidth / 2) {
	 				scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
	 				// The divider index equals the number of tabs to its left, so it is the index
	 				// of the first visible tab.
	 				updateArrowStates(i);
	 				return;
	 			}
	 		}
		}

	}
	
	@Override
	protected void scrollRight() {
		if(useNewLayout){
			// Mirror of scrollLeft: one item forward, one more if an easel tab is in the new
			// screen, then scroll to that tab's left edge.
			if(curItemIndex >= sizeViews.length - 1)
	            return;
	        curItemIndex++;
	        int findBigItemResult = findBigItemInScreen(curItemIndex); // 找到大块，scroll到大块左边
	        if(findBigItemResult > 0){ // 找到大块
	        	if(curItemIndex >= sizeViews.length -1)
	        		return;
	        	curItemIndex++;
	        }else if(findBigItemResult == -2){
	    		ScreenLog.error("test", "onClickRightArrow--->error!");
	    		return;
	    	}
			isScrolling = true;
			scrollView.smoothScrollTo(sizeViews[curItemIndex].getLeft(),0);// 滑动到控件的起点
			updateArrowStates(curItemIndex);
		}else{
		 	// One tab width to the right, snapped to the nearest divider within half a tab; past
		 	// the last reachable divider the call does nothing.
		 	int scrollto = scrollView.getScrollX() + this.itemWidth;
		 	for (int i = 0; i < dividers.length; i++) {
		 		if (Math.abs(scrollto - dividers[i].getLeft()) <= this.itemWidth / 2) {
		 			scrollView.smoothScrollTo(dividers[i].getLeft(), 0);
		 			updateArrowStates(i);
		 			return;
		 		}
		 	}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		ScreenLog.error("test-535", "onLayout");
		
		// Each rect is captured only on the first layout pass, keeping the original bounds of the
		// three layouts as fixed targets 0, 1 and 2 for animationHandler even after contentLayout
		// is moved.
		if(visibleRect == null) {
			visibleRect = new Rect(contentLayout.getLeft(), contentLayout.getTop(), contentLayout.getRight(), contentLayout.getBottom());
			ScreenLog.error("test-535", "onLayout--->arrowInitPos_Left: " + visibleRect.left +" "+ visibleRect.top +" "+ visibleRect.right +" "+ visibleRect.bottom);
		}
	    
	    if(tempRect == null) {
	    	tempRect = new Rect(barLayout.getLeft(), barLayout.getTop(), barLayout.getRight(), barLayout.getBottom());
	    	ScreenLog.error("test-535", "onLayout--->arrowInitPos_Middle: " + tempRect.left +" "+ tempRect.top +" "+ tempRect.right +" "+ tempRect.bottom);
	    }
	    
	    if(clipRect == null) {
	    	clipRect = new Rect(innerLayout.getLeft(), innerLayout.getTop(), innerLayout.getRight(), innerLayout.getBottom());
	    	ScreenLog.error("test-535", "onLayout--->arrowInitPos_Right: " + clipRect.left +" "+ clipRect.top +" "+ clipRect.right +" "+ clipRect.bottom);
	    }
	}

	@Override
	protected void scrollToItem(final int position) {
		// Posted to a Handler on the calling thread's looper so it runs after pending layout, when
		// the tabs' getLeft values are set; the jump is instant, not smooth.
		Runnable runnable = new Runnable() {
    		public void run() {
	    		scrollView.scrollTo(sizeViews[position].getLeft(), 0);
	    		updateArrowStates(position);
    		}
    	};
    	
    	Handler handler = new Handler();
    	handler.post(runnable);
	}
	
	@Override
	protected void setArrowEnabled(ImageButton arrowButton, Boolean isEnabled) {
		if (isEnabled) {
			// View.setAlpha(float) exists only from Honeycomb; older versions use ImageView's
			// 0-255 setAlpha, where 125 is roughly half.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				arrowButton.setAlpha(1.0f);
			} else {
				arrowButton.setAlpha(255);
			}
			arrowButton.setEnabled(true);
			arrowButton.setVisibility(View.VISIBLE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				arrowButton.setAlpha(0.5f);
			} else {
				arrowButton.setAlpha(125);
			}
			arrowButton.setEnabled(false);
			// A disabled arrow stays INVISIBLE (keeping its space) while the strip scrolls, and
			// becomes GONE when all sizes fit, matching the two itemWidth formulas in
			// onIndexChanged.
			if (sizeTypeKeys != null && visibleCount < sizeTypeKeys.size()) {
				arrowButton.setVisibility(View.INVISIBLE);
			} else {
				arrowButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected View createSizeTab(int pos) {
		// Inflated without a parent, so the layout params set below are the only ones the tab
		// gets.
		View view = inflater.inflate(R.layout.size_tab_item, null, true);

		SizeTabHolder holder = new SizeTabHolder();
		holder.position = pos;
		holder.rootLayout = (LinearLayout) view.findViewById(R.id.root_size_tab_item);
		holder.textLayout = (LinearLayout) view.findViewById(R.id.layout_text);
		holder.sizeText = (TextView) view.findViewById(R.id.text_size);
		holder.qtyText = (TextView) view.findViewById(R.id.text_qty);
		holder.sizeText.setSingleLine();
		holder.sizeText.setTextSize(textSize);
        // The quantity text shrinks by the same font-scale steps as textSize did in the
        // constructor, starting from qtySize.
        int adjustedSize = qtySize;
		if(fontScale >= 1.3f){ // 特别大
            adjustedSize = qtySize - 4;
		}else if(fontScale >= 1.2f){ 
            adjustedSize = qtySize - 3;
		}else if(fontScale >= 1.1f){ 
            adjustedSize = qtySize - 2;
		}
		holder.qtyText.setTextSize(adjustedSize);
		if(boldTypeface != null) {
			holder.sizeText.setTypeface(boldTypeface);
		}
		if(regularTypeface != null) {
			holder.qtyText.setTypeface(regularTypeface);
		}
		
		// set size tab item width
		holder.isEasel = false;
		String sizetypeMainKey = sizeTypeKeys.get(pos);
		// Easel tabs get double width only in the new layout; otherwise every tab is itemWidth
		// wide.
		if(sizetypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizetypeMainKey) && useNewLayout){ // easel类型
			holder.isEasel = true;
			holder.sizeText.setWidth(itemWidth * 2);
			holder.sizeText.setHeight(itemHeight);
			holder.qtyText.setWidth(itemWidth * 2);
			holder.qtyText.setHeight(itemHeight);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth * 2, itemHeight);
			params.width = itemWidth * 2;
			holder.rootLayout.setLayoutParams(params);
			if(screenWidthDp < 4){ //4英寸以下
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.leftMargin = 0;
				params.rightMargin = 0;
				holder.textLayout.setLayoutParams(params);
			}
		}else{ // 普通类型
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);
			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, itemHeight);
			params.width = itemWidth;
			holder.rootLayout.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			
			// The text block's right margin grows with density in raw pixels; below 120 dpi it
			// keeps the default 0.
			if(metrics.densityDpi >= 480){ // dpi>=480
				params.rightMargin = 16;
			}else if(metrics.densityDpi >= 360){ // dpi>=360
				params.rightMargin = 13;
			}else if(metrics.densityDpi >= 240){ // dpi>=240 
				params.rightMargin = 10;
			}else if(metrics.densityDpi >= 120){ // dpi>=120 
				params.rightMargin = 7;	
			}
			holder.textLayout.setLayoutParams(params);
		}
		view.setTag(holder);
	
		String sizeText = sizeTypeLabels.get(pos);
		// Easel tabs show the catalog title for their key; other tabs show their label with each
		// space replaced by the character that UnicodeToString builds from the hex code "2009".
		if(SizeCatalog.sharedController().isEaselType(sizetypeMainKey)){
            holder.sizeText.setText(SizeCatalog.sharedController().getSizeTitleFromName(sizetypeMainKey));
		}else{
			sizeText = sizeText.replace(" ", UnicodeToString("2009"));
			holder.sizeText.setText(sizeText);
		}
		holder.sizeText.setGravity(Gravity.CENTER);
		
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				SizeTabHolder holder = (SizeTabHolder) view.getTag();
				updateTabColor(holder.position, event);
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires after the press coloring.
				return false;
			}
		});
		
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SizeTabHolder holder = (SizeTabHolder) v.getTag();
				if (listener != null) {
					// The holder's position maps the tapped view back to its size key.
					listener.onSizeSelected(sizeTypeKeys.get(holder.position));
				}
			}
		});
        
		return view;
	}

	@Override
	protected void updateTabColor(int position, MotionEvent event) {
		// Down and move show the pressed color; any other action restores white for the focused
		// tab or the unfocused color. Errors such as a bad position are caught and printed.
		try {
			// Any other action restores the focused or unfocused color.
			if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)){
				((SizeTabHolder)this.sizeViews[position].getTag()).sizeText.setTextColor(0xff5bd6d6);
				((SizeTabHolder)this.sizeViews[position].getTag()).qtyText.setTextColor(0xff5bd6d6);
			} else {
				if (this.focusIndex == position){
					((SizeTabHolder)this.sizeViews[position].getTag()).sizeText.setTextColor(0xffffffff);
					((SizeTabHolder)this.sizeViews[position].getTag()).qtyText.setTextColor(0xffffffff);
				} else {
					((SizeTabHolder)this.sizeViews[position].getTag()).sizeText.setTextColor(0xffbfffff);
					((SizeTabHolder)this.sizeViews[position].getTag()).qtyText.setTextColor(0xffbfffff);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSizeViewFocus(int position) {
		// focusIndex changes only when position is in range; otherwise every tab gets the
		// unfocused color and focusIndex keeps its old value.
		for(int i = 0; i < sizeViews.length; i++){
			if(i != position){
				((SizeTabHolder)this.sizeViews[i].getTag()).sizeText.setTextColor(0xffbfffff);
				((SizeTabHolder)this.sizeViews[i].getTag()).qtyText.setTextColor(0xffbfffff);
			} else{
				((SizeTabHolder)this.sizeViews[i].getTag()).sizeText.setTextColor(0xffffffff);
				((SizeTabHolder)this.sizeViews[i].getTag()).qtyText.setTextColor(0xffffffff);
				this.focusIndex=i;
			}
		}
	}

	@Override
	public void updateArrowStates(int selectScreenHeadIndex) {
		if(useNewLayout){
			if(curItemIndex == 0){ // 第一屏第一项
				setArrowEnabled(leftArrow, false);
				setArrowEnabled(rightArrow, true);
			}else if(curItemIndex == sizeViews.length-1 || lastScreenFirstIndex == selectScreenHeadIndex){ // 最后一屏第一项
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, false);
			}else if(curItemIndex > 0 && curItemIndex < sizeViews.length-1){
				setArrowEnabled(leftArrow, true);
				setArrowEnabled(rightArrow, true);
			}
		}else{
			// Old layout: arrows follow the first visible index. For example, with 10 sizes and
			// 3.5 visible, the right arrow turns off once the head index reaches 6.5, that is, at
			// 7.
			if(visibleCount == sizeTypeKeys.size()){ // 一次显示所有项
				setArrowEnabled(leftArrow, false);
				setArrowEnabled(rightArrow, false);
			}else{
				if (selectScreenHeadIndex == 0) { // 第一项
					setArrowEnabled(leftArrow, false);
					setArrowEnabled(rightArrow, true);
				} else if (selectScreenHeadIndex >= sizeTypeKeys.size() - visibleCount) { // 最后一项
					setArrowEnabled(leftArrow, true);
					setArrowEnabled(rightArrow, false);
				} else {
					setArrowEnabled(leftArrow, true);
					setArrowEnabled(rightArrow, true);
				}
			}
		}
	}

	@Override
	public void showCartItem(CartItem cartItem) {
		// The quantity line is rebuilt for every size key from the given cart item, in tab order.
		for (int i = 0; i < sizeTypeKeys.size(); i++) {
			String txt = buildQuantityText(cartItem, sizeTypeKeys.get(i));
			((SizeTabHolder) sizeViews[i].getTag()).qtyText.setText(txt);
		}
	}

	/**
	 * build quantity text
	 * 
	 * @param cartitem
	 *            cart item
	 * @param mainkey
	 *            main key for size
	 * @return quantity text
	 */
	@Override
	protected String buildQuantityText(CartItem cartitem, String mainkey) {
		// With no cart item there is no quantity text; otherwise the text is the localized
		// quantity label, a space, and the count for this key.
		if(cartitem == null)
			return null;
		int q = 0;
		q = q + cartitem.getSizeCount(mainkey);
		return RegionHelper.getString(R.string.TXT_QTY) + " " + q;
	}

	@Override
	public int findBigItemInScreen(int firstItemIndex) {
		// Scans the visibleCount positions from firstItemIndex (with 3.5 visible, i runs 0 to 3).
		// It returns the first easel index, -1 if there is none, and -2 if the window runs past
		// the list; for example, 10 sizes, start 8, 4 visible reach index 10 and return -2.
		for(int i = 0; i < visibleCount; i++ ){
			int index = i + firstItemIndex;
			if(index >= sizeTypeKeys.size()){ // 换算错误
				ScreenLog.error("test", "IsBigItemInScreen--->error!");
				return -2;
			}
			String sizetypeMainKey = sizeTypeKeys.get(index);
			if(sizetypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizetypeMainKey)){
				return index;
			}
		}
		return -1;
	}

	@Override
	public int findScreenEndIndex(int firstItemIndex) {
		// Counts slots (easel 2, other 1) over at most visibleCount items. If they overflow, it
		// returns first + 2 when the total is exactly visibleCount + 2, else first + 1, and -1 if
		// everything fits. For example, with 4 visible, normal, normal, normal, easel sums to 5
		// and returns first + 1.
		int itemAccount = 0;
		for(int i = firstItemIndex; i < sizeViews.length; i++ ){
			if(i - firstItemIndex > (visibleCount - 1.0f))
				break;
			String sizetypeMainKey = sizeTypeKeys.get(i);
			if(sizetypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizetypeMainKey)){
				itemAccount += 2;
			}else
				itemAccount += 1;
			if(itemAccount > visibleCount) // 存在easel项
				return itemAccount == (visibleCount + 2) ? firstItemIndex + 2 : firstItemIndex + 1; // 如果布局正好能放下easel项，end再往后挪一项
		}
		return -1;
	}

	@Override
	public boolean isEaselItem(int index) {
		// Out-of-range indexes and null keys are logged and treated as not easel.
		if(index >= 0 && index < sizeTypeKeys.size()){
			String sizetypeMainKey = sizeTypeKeys.get(index);
			if(sizetypeMainKey == null){
				ScreenLog.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
	    		return false;	
			}
			return SizeCatalog.sharedController().isEaselType(sizetypeMainKey);
		}
    	ScreenLog.error("test", "IsEaselItem--->error! index is wrong");
		return false;
	}

	@Override
	public float getsizeCountInOneScreen() {
		return visibleCount;
	}
	
	@Override
	public void setcurItemIndex(int index) {
        curItemIndex = index;
	}
	
	@Override
	public int getcurItemIndex() {
		return curItemIndex;
	}
	
	@Override
	public int getfocusItemIndex() {
		return focusIndex;
	}
	
	@Override
	public int getlastScreenFirstItemIndex(){
		// Walks back from the end adding slots until the screen is full: an exact fill returns
		// that item, an overflow returns the next one, and 0 comes back if all items fit. For
		// example, with 3.5 visible and all normal tabs the sums 1, 2, 3, 4 overflow at i = n - 4,
		// giving n - 3.
		int firstItemPosition = 0;
		int itemAccount = 0;
		for(int i = sizeViews.length - 1; i >= 0; i-- ){
			String sizetypeMainKey = sizeTypeKeys.get(i);
			if(sizetypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizetypeMainKey)){
				itemAccount += 2;
			}else
				itemAccount += 1;
			if(itemAccount == visibleCount){
				firstItemPosition = i;
				break;
			}
			else if(itemAccount > visibleCount){
				firstItemPosition = i + 1;
				break;
			}
		}
		return firstItemPosition;
	}

	
	@Override
	public int getFirstEaselIndex() {
		for(int i = 0; i < sizeViews.length ; i++){
			String sizetypeMainKey = sizeTypeKeys.get(i);
			if(sizetypeMainKey != null && SizeCatalog.sharedController().isEaselType(sizetypeMainKey)){
				return i;
			}
		}
		return -1;
	}
	
	// 将每4位十六进制Unicode编码转换为对应字符
	public static String UnicodeToString(String hexString) {
	    // Reads the input in groups of four hex digits, one char per group; leftover digits after
	    // the last full group are dropped, and empty input returns null.
	    String dataStr = null;
	    String c32Str = null;
        for (int i = 0; i < hexString.length(); i++) {
            if(c32Str == null)
            	c32Str = String.valueOf(hexString.charAt(i));
            else
            	c32Str += hexString.charAt(i);
            if(i%4 == 3){
            	if(c32Str != null){
            		if(dataStr == null)
            			dataStr = String.valueOf((char)(Integer.valueOf(c32Str, 16).intValue()));
            		else
            			dataStr += String.valueOf((char)(Integer.valueOf(c32Str, 16).intValue()));
            	}
            	c32Str = null;
            }
        }
        return dataStr;
	}


	@Override
	protected float getSystemFontScale() {
		float fontScale = 1.0f;
		try {
		    // Reads the font scale by reflection through the hidden ActivityManagerNative; if a
		    // caught reflective call fails, the default 1.0 is kept and no text is shrunk.
		    Class<?> amn = Class.forName("android.app.ActivityManagerNative");
		    try {
			    Object amn2 = amn.getMethod("getDefault").invoke(amn);
			    assert amn2 != null;

			    Configuration configuration = (Configuration)amn2.getClass().getMethod("getConfiguration").invoke(amn2);
			    assert configuration != null;

			    if (configuration != null) {
			        this.configuration.updateFrom(configuration);
			        fontScale = this.configuration.fontScale;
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

	@Override
	protected void setType(int position) {
		// Remembers the chosen page and rebuilds all tabs for it.
		lastIndex = position;
		onIndexChanged(lastIndex);
	}
	
	// 递归解除背景回调并移除所有子视图
		private void recycleViews(View view) {

			// Drops each background's callback so the drawable no longer refers to the view,
			// recursing into children before removing them.
			if(view.getBackground() != null){
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

					recycleViews(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	
	private Handler animationHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// A TranslateAnimation moves only the drawing. After it ends, the animation is cleared
			// and contentLayout is laid out again at the captured rect for arg1 0, 1 or 2 so the
			// move sticks; other values just clear the animation.
			if(msg.what == 1000){
				contentLayout.clearAnimation();
				int newLeftMargin = msg.arg1;
				if(newLeftMargin == 0)
					contentLayout.layout( 
							visibleRect.left,
							visibleRect.top,
							visibleRect.right,
							visibleRect.bottom);
				else if(newLeftMargin == 1)
					contentLayout.layout( 
							tempRect.left,
							tempRect.top,
							tempRect.right,
							tempRect.bottom);
				else if(newLeftMargin == 2)
					contentLayout.layout( 
							clipRect.left,
							clipRect.top,
							clipRect.right,
							clipRect.bottom);
			}
			super.handleMessage(msg);
		}
	};
	public void animateArrowMove(final int old, final int newLeftMargin){
		if(this.isAnimating){
			ScreenLog.error("test-535", "bIsAnimation");
			return;
		}
		// The X delta is relative to the view's own width, so moving from 0 to 2 slides it two of
		// its widths right over 100 ms.
		TranslateAnimation translateAnim = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,newLeftMargin - old,
				Animation.RELATIVE_TO_SELF,0,
				Animation.RELATIVE_TO_SELF,0);

		translateAnim.setDuration(100);
		translateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		contentLayout.startAnimation(translateAnim);
		
		translateAnim.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationStart(Animation animation) {
            	//单位是像素
            	ScreenLog.debug("test-535", "start: " + contentLayout.getLeft() +" "+ contentLayout.getTop() +" "+ contentLayout.getRight() +" "+ contentLayout.getBottom());
            	isAnimating = true;
            }  
  
            @Override  
            public void onAnimationRepeat(Animation animation) {  
                  
            }  
  
            @Override  
            public void onAnimationEnd(Animation animation) {
            	ScreenLog.debug("test-535", "onAnimationEnd");
            	// The relayout goes through animationHandler instead of running inline here; the
            	// listener then learns the old and new positions, and the flag is cleared.
            	Message msg = Message.obtain(animationHandler, 1000, newLeftMargin, 0);
                animationHandler.sendMessage(msg);
                ScreenLog.debug("test-535", "end: " + contentLayout.getLeft() +" "+ contentLayout.getTop() +" "+ contentLayout.getRight() +" "+ contentLayout.getBottom());
                if(listener != null){
                	listener.onTabPositionChanged(old,newLeftMargin);
                }
                isAnimating = false;
            }
        });
	}
	
	/**
	 * Stored as each tab's tag so the touch and click listeners and the focus and quantity updates
	 * can reach the tab's views and its index in sizeTypeKeys.
	 */
	public static class SizeTabHolder {
		int position;
		LinearLayout rootLayout;
		LinearLayout textLayout;
		TextView sizeText;
		TextView qtyText;
		boolean isEasel;
	}
}
