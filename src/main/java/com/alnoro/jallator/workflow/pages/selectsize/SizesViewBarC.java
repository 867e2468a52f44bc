/*
 * Builds a horizontally scrolling bar of size tabs from the catalog's filtered size names and
 * titles. Each tab is sized from the screen width, diagonal, tablet flag and system font scale.
 * The constructor does everything in order: inflate the layout, choose typefaces, load keys and
 * labels, wire the arrows and scroll listener, compute text size, visible count and tab width,
 * then add a divider followed by each tab and a divider after it. Scroll ends go to the listener
 * with the final scroll offset. Arrow clicks call scrollLeft and scrollRight, but the overridden
 * setArrowEnabled hides both arrows.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

public class SizesViewBarC extends SizesViewBar{
	public SizesViewBarC(Context context, SizeBarListener listener, boolean useFilter) {
		super(context,listener, useFilter);
		// A fractional count splits the width so four whole tabs and half of a fifth fit across;
		// tablets raise it below.
		visibleCount = 4.5f; //the visible count may differ per screen
		// With useFilter, index 0 is skipped as both the starting and the focused tab.
		startIndex =  useFilter?1:0;
		focusIndex = startIndex;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar_c, this, true);
		// Shared fonts held by SizeBarManager are reused when present; otherwise each font is
		// loaded from a raw resource.
		if(SizeBarManager.fontMedium != null){
    		boldTypeface = SizeBarManager.fontMedium;
    	}else{
    		boldTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
    	}
    	if(SizeBarManager.fontRegular != null){
    		regularTypeface = SizeBarManager.fontRegular;
    	}else{
    		regularTypeface = RawFontLoader.getInstance().getTypeface(R.raw.roboto_regular, true);
    	}
		this. listener = listener;
		// Keys and labels are parallel lists read by the same index.
		sizeTypeKeys = SizeCatalog.sharedController().getFilteredSizeNames(useFilter);
		sizeTypeLabels = SizeCatalog.sharedController().getFilteredSizeTitles(useFilter);
		leftArrow =(ImageButton)findViewById(R.id.leftArrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollLeft();
			}
		});
		rightArrow =(ImageButton)findViewById(R.id.rightArrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollRight();
			}
		});
		scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnScrollEndListener() {
			@Override
			public void onScrollEnd(FixedHorizontalScrollView scrollView,
					int scrollX) {
				if(SizesViewBarC.this.listener != null){
					ScreenLog.debug("test", "onEndScroll");
					SizesViewBarC.this.listener.onEndScroll(SizesViewBarC.this, scrollX);
				}
			}
			@Override
			public void onTouchReleased() {
				// Clears the scrolling flag when the finger lifts, separately from the scroll-end
				// callback.
				isScrolling = false;
			}
		});
		metrics = new DisplayMetrics();//display metrics for screen size
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		isLargeScreen = PurpleRainApp.getLastInstance().isTablet();
		// Despite its name, this holds the screen diagonal in inches, which the thresholds below
		// (4 and 6 to 9) compare against.
		screenWidthDp = PurpleRainApp.getLastInstance().getScreenDiagonalInches();
		// Both branches end the same way, because setArrowEnabled is overridden to hide the button
		// whatever the flag.
		if(useFilter){
			setArrowEnabled(leftArrow,true);
		}else{
			setArrowEnabled(leftArrow,false);
		}
		// Example: a 5-inch phone at font scale 1.15 gets 19 - 2 = 17, and a 3.5-inch phone 320
		// pixels wide at scale 1.0 gets 18 - 2 = 16.
		if(screenWidthDp < 4d) {
			textSize = 18;
			if(metrics.widthPixels<=320){
				textSize -= 2;
			}
		} else
			textSize = 19;
		fontScale = getSystemFontScale();
		if(fontScale >= 1.3f){
			textSize = textSize - 4; 
		}else if(fontScale >= 1.2f){
			textSize = textSize - 3; 
		}else if(fontScale >= (1.1f)){
			textSize = textSize - 2; 
		}
		// Larger tablets show more tabs per screen and lose 2 more points of text size; a 6-inch
		// tablet qualifies only when it is wider than 720 pixels.
		if(isLargeScreen){
			if(screenWidthDp >= 9d){
				visibleCount=8.5f;
				textSize -= 2;
			}else if(screenWidthDp >= 8d){
				visibleCount=7.5f;
				textSize -= 2;
			}else if(screenWidthDp >= 7d){
				visibleCount=6.5f;
				textSize -= 2;
			}else if(screenWidthDp >= 6d&&metrics.widthPixels>720){
				visibleCount=5.5f;
				textSize -= 2;
			}
		}
		//Don't show the right arrow if all size types fit in one screen
		if(sizeTypeKeys.size() <= visibleCount)
			setArrowEnabled(rightArrow,false);
		// Subtracts one rounded 1 dp divider for each of the visibleCount + 1 gaps before
		// dividing; e.g. 1080 px at density 3 with 4.5 visible gives (1080 - 3 * 5.5) / 4.5 ≈ 236
		// px.
		itemWidth = (int)((metrics.widthPixels - (int)((metrics.density) * 1 + 0.5)*(visibleCount+1))/visibleCount);
		itemHeight = (int)(metrics.density * 50);

		// There is one divider before the first tab and one after each tab, so dividers has one
		// more slot than there are tabs.
		sizeViews = new View[sizeTypeKeys.size()];
		sizesBarLayout =  (LinearLayout) findViewById( R.id.sizesBar_layout );
		dividers = new ImageView[sizeTypeKeys.size() + 1];
		dividers[0] = new ImageView(context);
		// Alpha 0 makes the dividers pure spacing with no visible line.
		dividers[0].setBackgroundColor(Color.argb(0, 255, 255, 255));
		dividers[0].setLayoutParams(new LinearLayout.LayoutParams((int)(metrics.density * 1 + 0.5),(int)(metrics.density * 30)));
		// add to view
		sizesBarLayout.addView( dividers[0] );
		// Only the bounds of the divider drawable are read; no bitmap is allocated.
		BitmapFactory.Options options = new BitmapFactory.Options();  
		// Just decode bounds  
		options.inJustDecodeBounds = true;  
		// Get the width and height of the picture  
		BitmapFactory.decodeResource(context.getResources(), R.drawable.divider,  options);
		int dividersWidth = options.outWidth;
		for(int i=0; i<sizeTypeKeys.size(); ++i) {
			sizeViews[i] = createSizeTab( i);
			// add to view
			sizesBarLayout.addView( sizeViews[i]);
			dividers[i+1] = new ImageView(context);
			dividers[i+1].setBackgroundColor(Color.argb(0, 255, 255, 255));
			dividers[i+1].setLayoutParams(new LinearLayout.LayoutParams((int)(metrics.density * 1 + 0.5),(int)(metrics.density * 30)));
			sizesBarLayout.addView( dividers[i+1] );
		}
		// Computed last, once every tab has been created and added.
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}

	@Override
	protected void setArrowEnabled(ImageButton arrowButton, Boolean enabled) {
		arrowButton.setVisibility(View.GONE);
	}
}
