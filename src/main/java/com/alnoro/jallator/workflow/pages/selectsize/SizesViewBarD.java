/*
 * Builds a variant of the size-tab bar with its own tab layout, colored dividers and 56 dp tabs,
 * and overrides most of the bar's navigation queries. The constructor must compute text size,
 * visible count and tab width before creating tabs, because createSizeTab reads textSize,
 * itemWidth, itemHeight, fontScale, metrics and screenWidthDp. Each tab carries a SizeTabHolder in
 * its tag, and its position indexes sizeTypeKeys, which sizeViews mirrors one to one. Cart updates
 * write per-size quantities into the holders. The screen-math methods count easel tabs, and in
 * findScreenEndIndex wallet tabs too, as two slots against visibleCount.
 */
package com.alnoro.jallator.workflow.pages.selectsize;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SizeCatalog;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;

import java.lang.reflect.InvocationTargetException;

public class SizesViewBarD extends SizesViewBar{
	/**
	 * Scratch configuration filled by getSystemFontScale; field initializers run after super(c)
	 * returns, so it exists before the constructor body calls that method.
	 */
	protected Configuration displayConfiguration = new Configuration();
	public SizesViewBarD(Context c, SizeBarListener listener, boolean useFilter) {
		// Only the context goes to the superclass; context and listener are stored below instead.
		super(c);
		visibleCount = 4.5f; //the visible count may differ per screen
		LinearLayout.LayoutParams params;
		this.context = c;
		startIndex =  useFilter?1:0;
		focusIndex = startIndex;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.selectsize_sizesbar_d, this, true);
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
		sizeTypeKeys = SizeCatalog.sharedController().getFilteredSizeNames(useFilter);
		sizeTypeLabels = SizeCatalog.sharedController().getFilteredSizeTitles(useFilter);
		scrollView = (FixedHorizontalScrollView)findViewById(R.id.s_layout);
		scrollView.setOnEndScrollListener(new FixedHorizontalScrollView.OnScrollEndListener() {
			@Override
			public void onScrollEnd(FixedHorizontalScrollView scrollView,
					int scrollX) {
				if(SizesViewBarD.this.listener != null){
					ScreenLog.debug("test", "onEndScroll");
					SizesViewBarD.this.listener.onEndScroll(SizesViewBarD.this, scrollX);
				}
			}
			@Override
			public void onTouchReleased() {
				isScrolling = false;
			}
		});
		metrics = new DisplayMetrics();//display metrics for screen size
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		isLargeScreen = PurpleRainApp.getLastInstance().isTablet();
		screenWidthDp = PurpleRainApp.getLastInstance().getScreenDiagonalInches();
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
		if(isLargeScreen){
			if(screenWidthDp >= 9d){
				// Tablet counts here are whole numbers, unlike the phone's 4.5, so the tabs fill
				// the width with no half tab showing.
				visibleCount=8f;
				textSize -= 2;
			}else if(screenWidthDp >= 8d){
				visibleCount=7f;
				textSize -= 2;
			}else if(screenWidthDp >= 7d){
				visibleCount=6f;
				textSize -= 2;
			}else if(screenWidthDp >= 6d&&metrics.widthPixels>720){
				visibleCount=5f;
				textSize -= 2;
			}
		}
		// Example: a tablet 1600 px wide at density 2 with visibleCount 7 gives (1600 - 2 * 8) / 7
		// ≈ 226 px per tab.
		itemWidth = (int)((metrics.widthPixels - (int)((metrics.density) * 1 + 0.5)*(visibleCount+1))/visibleCount);
		itemHeight = (int)(metrics.density * 56);

		sizeViews = new View[sizeTypeKeys.size()];
		sizesBarLayout =  (LinearLayout) findViewById( R.id.sizesBar_layout );
		dividers = new ImageView[sizeTypeKeys.size() + 1];
		dividers[0] = new ImageView(context);
		// The first divider is 1 dp wide and 38 dp tall and takes its color from a resource, so it
		// draws as a visible line.
		params = new LinearLayout.LayoutParams((int)(metrics.density + 0.5),(int)(metrics.density * 38));
		dividers[0].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
		dividers[0].setLayoutParams(params);
		// add to view
		sizesBarLayout.addView( dividers[0] );
		BitmapFactory.Options options = new BitmapFactory.Options();  
		// Just decode bounds  
		options.inJustDecodeBounds = true;  
		// Get the width and height of the picture  
		BitmapFactory.decodeResource(context.getResources(), R.drawable.divider,  options);
		int dividersWidth = options.outWidth;
		// Tabs and dividers alternate in the layout: divider, tab 0, divider, tab 1, and so on,
		// ending with a divider.
		for(int i=0; i<sizeTypeKeys.size(); ++i) {
			sizeViews[i] = createSizeTab( i );
			LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams)sizeViews[i].getLayoutParams();
			params.setMargins(0,0,0,0);
			sizesBarLayout.addView( sizeViews[i], tabParams);
			dividers[i+1] = new ImageView(context);
			dividers[i+1].setBackgroundColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.circle_avitar_icon_back));
			dividers[i+1].setLayoutParams(new LinearLayout.LayoutParams(LegacyUtils.dipToPixels(1),(int)(metrics.density * 38)));
			sizesBarLayout.addView( dividers[i+1] );
		}
		lastScreenFirstIndex = getlastScreenFirstItemIndex();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void scrollToItem( final int index) {
		// The scroll happens 100 ms later on a Handler bound to the calling thread's looper, so
		// this must be called from a looper thread such as the UI thread. Before layout getLeft()
		// returns 0. The runnable records the index as current, scrolls so the tab's left edge
		// sits at the view's start, then calls updateArrowStates, which is empty here.
		Runnable r = new Runnable() {

			@Override
			public void run() {
					setcurItemIndex(index);
					scrollView.scrollTo( sizeViews[index].getLeft(), 0);
					updateArrowStates(index);
			}
		};
		Handler initHandler = new Handler();
		initHandler.postDelayed(r, 100);

	}
	/**
	 * Builds one tab with its fonts and sizes, a layout chosen by the kind of size, its label, and
	 * touch and click handlers. The holder stored in the tag lets the handlers and the focus and
	 * cart updates find the tab's index and text views.
	 */
	@Override
	protected View createSizeTab(int index) {
		View v = inflater.inflate(R.layout.size_tab_item_d, null, true);
		SizeTabHolder holder = new SizeTabHolder();
		holder.position = index;
		holder.rootLayout = (LinearLayout)v.findViewById(R.id.root_size_tab_item);
		holder.textLayout = (LinearLayout)v.findViewById(R.id.layout_text);
		holder.sizeText = (TextView)v.findViewById(R.id.text_size);
		holder.qtyText = (TextView)v.findViewById(R.id.text_qty);
		holder.sizeText.setSingleLine();
		holder.sizeText.setTextSize(textSize);
		// The quantity size drops by the same font-scale steps as textSize; e.g. scale 1.25 gives
		// qtySize - 3.
		int qtysize = qtySize;
		if(fontScale >= 1.3f){
			qtysize = qtySize - 4; 
		}else if(fontScale >= 1.2f){
			qtysize = qtySize - 3; 
		}else if(fontScale >= (1.1f)){
			qtysize = qtySize - 2; 
		}
		holder.qtyText.setTextSize(qtysize);
		if(boldTypeface!=null){
			holder.sizeText.setTypeface(boldTypeface);
		}
		if(regularTypeface !=null){
			holder.qtyText.setTypeface(regularTypeface);
		}
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams text_params;
		String sizeTypeKey = sizeTypeKeys.get(index);
		// The alternate layout applies only when useNewLayout is set and the key is an easel or
		// wallet size; a null key always takes the else branch.
		if(sizeTypeKey !=null&&(SizeCatalog.sharedController().isEaselType(sizeTypeKey)||SizeCatalog.sharedController().isWalletType(sizeTypeKey))&&useNewLayout){//easel and wallet sizes use a different layout
			if(SizeCatalog.sharedController().isEaselType(sizeTypeKey))
				holder.isEasel = true;
			else if(SizeCatalog.sharedController().isWalletType(sizeTypeKey))
				holder.isWallet =true;
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);

			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			params = new LinearLayout.LayoutParams(itemWidth,itemHeight);
			params.width = itemWidth;
			holder.rootLayout.setLayoutParams(params);
			// Screens under 4 inches keep zero side margins; larger ones get the density-based top
			// margin and the 10 dp left margin set below.
			if(screenWidthDp < 4d) {
				text_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
				text_params.leftMargin = 0;
				text_params.rightMargin = 0;
				holder.textLayout.setLayoutParams(text_params);
			}else if(RegionHelper.isFR() || RegionHelper.isDE()){
			}else if(RegionHelper.isDE()){
				
			}
			text_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			// Top margins are raw pixels picked by densityDpi (480 dpi gives 7 px), while the left
			// margin scales with density, so 10 dp is 30 px at density 3.
			if(metrics.densityDpi>=480){
				text_params.topMargin = 7;
			}else if(metrics.densityDpi>=360){
				text_params.topMargin = 5;
			}else if(metrics.densityDpi>=240){
				text_params.topMargin = 2;
			}else{
				text_params.topMargin = 0;
			}
			text_params.leftMargin =(int)(metrics.density * 10);
			if(screenWidthDp >= 4d)
				holder.textLayout.setLayoutParams(text_params);
		}else{
			// Only isEasel is set here; isWallet keeps whatever value the new holder starts with.
			holder.isEasel = false;
			holder.sizeText.setWidth(itemWidth);
			holder.sizeText.setHeight(itemHeight);

			holder.qtyText.setWidth(itemWidth);
			holder.qtyText.setHeight(itemHeight);
			params = new LinearLayout.LayoutParams(itemWidth,itemHeight);
			params.width = itemWidth;
			holder.rootLayout.setLayoutParams(params);
			
			text_params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT);
				text_params.leftMargin = 0;
				text_params.rightMargin = 0;
				holder.textLayout.setLayoutParams(text_params);
		}
		v.setTag(holder);
		String sizeTypeMainKey = sizeTypeKeys.get(index);
		String sizeTypeText = sizeTypeLabels.get(index);
		// Easel and wallet tabs show fixed localized names instead of the catalog label.
		if(SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)){
			if(RegionHelper.isFR() ||RegionHelper.isDE()|| RegionHelper.isIT()||RegionHelper.isES()||RegionHelper.isAT()){
				holder.sizeText.setText(RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}else{
				holder.sizeText.setText(RegionHelper.getString(R.string.TXT_EASEL_SIZE_MINI_NAME));
			}
		}else if(SizeCatalog.sharedController().isWalletType(sizeTypeMainKey)){
			holder.sizeText.setText(RegionHelper.getString(R.string.TXT_SIZETYPE_WALLET));
		}else{
			// Every ordinary space in the label is replaced by the single character that
			// UnicodeToString builds from that hex code.
			sizeTypeText = sizeTypeText.replace(" ",UnicodeToString("2009"));
			holder.sizeText.setText(sizeTypeText);
		}
		holder.sizeText.setGravity(Gravity.CENTER);

		// Returning false leaves the touch unconsumed, so the click listener still fires after
		// updateTabColor, which is empty in this bar.
		v.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, MotionEvent event) {
				SizesViewBarD.SizeTabHolder holder = (SizeTabHolder) v.getTag();
				updateTabColor(holder.position,event);
				return false;
			}
		});
		v.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) {
					SizesViewBarD.SizeTabHolder holder = (SizeTabHolder) v.getTag();
					// The key is found through the holder's position, so the tab reports its own
					// size.
					listener.onSizeSelected(sizeTypeKeys.get(holder.position));
				}
			}
		});
		return v;
	}

	/**
	 * Gives the highlight color and bold style to the tab at index and resets every other tab to
	 * plain. An out-of-range index leaves all tabs plain and focusIndex unchanged.
	 */
	@Override
	public void setSizeViewFocus(int index) {
		for(int i=0; i<sizeViews.length; i++) {
			if (i == index) {
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).sizeText.setTypeface(boldTypeface, Typeface.BOLD);
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_highlight));
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).qtyText.setTypeface(regularTypeface, Typeface.BOLD);
				focusIndex = i;
			} else{
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).sizeText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).sizeText.setTypeface(boldTypeface, Typeface.NORMAL);
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).qtyText.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.photo_size_bar_text));
				((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).qtyText.setTypeface(regularTypeface, Typeface.NORMAL);
			}
		}
	}
	@Override
	public void showCartItem(CartItem cartItem){
		updateCartItem(cartItem,true);
	}
	/**
	 * For each size, writes that size's quantity text into its tab. On first load it also scrolls
	 * to the tab whose key matches the cart item's last selected size, ignoring case. A null
	 * cartItem leaves every quantity blank.
	 */
	@Override
	public void updateCartItem(CartItem cartItem,boolean firstLoad){
		String size = null;
		for(int i=0; i<sizeTypeKeys.size(); ++i) {
			if(firstLoad&&cartItem!=null&&cartItem.getLastSelectSize()!=null&&cartItem.getLastSelectSize().compareToIgnoreCase(sizeTypeKeys.get(i))==0){
				scrollToItem(i);
			}
			size = buildQuantityText(cartItem, sizeTypeKeys.get(i));
			((SizesViewBar.SizeTabHolder)sizeViews[i].getTag()).qtyText.setText(size);
		}
	}
	@Override
	protected void updateTabColor(int index,MotionEvent event){
	}
	@Override
	protected String buildQuantityText(CartItem cartItem,String sizeTypeMainKey) {
		// Returns null when there is no cart item; otherwise the localized quantity label, a space
		// and the count, e.g. the label followed by " 3".
		if(cartItem == null)
			return null;
		int count = 0;
		count += cartItem.getSizeCount(sizeTypeMainKey);
		return RegionHelper.getString(R.string.TXT_QTY)+" "+count;
	}
	/**
	 * Get the index of the first easel size in the screen starting at firstIndex
	 * @param firstIndex
	 * @return the easel index, -2 if the screen runs past the last size, -1 if there is none
	 */
	@Override
	public int findBigItemInScreen(int firstIndex){
		// With visibleCount 4.5 the loop checks offsets 0 to 4 (five tabs); with 7 it checks 0 to
		// 6.
		for(int i = 0; i < visibleCount; i++){
			int index = firstIndex+i;
			if(index >= sizeTypeKeys.size()){
				ScreenLog.error("test", "IsBigItemInScreen--->error!");
				return -2;
			}
			String sizeTypeMainKey = sizeTypeKeys.get(index);
			if(sizeTypeMainKey!=null&&SizeCatalog.sharedController().isEaselType(sizeTypeMainKey))
				return index;
		}
		return -1;
	}
	// easel and wallet sizes take two slots; returns -1 if the screen is not overfilled
	@Override
	public int findScreenEndIndex(int firstIndex){
		int index = firstIndex;
		int currentCount = 0;
		// Stops after visibleCount positions even when the slot count has not overflowed, and then
		// returns -1.
		while(index < sizeViews.length){
			if(index-firstIndex > visibleCount-1)
				break;
			String sizeTypeMainKey = sizeTypeKeys.get(index);
			if(sizeTypeMainKey!=null&&(SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)||SizeCatalog.sharedController().isWalletType(sizeTypeMainKey))){
				currentCount+=2;
			}else{
				currentCount++;
			}
			// Example: with visibleCount 5 from index 0 and sizes normal, normal, normal, easel,
			// normal, the counts run 1, 2, 3, 5, 6. Since 6 is not 7, firstIndex + 1 is returned.
			// With a fractional count such as 4.5, the equality never holds.
			if(currentCount>visibleCount){
				return currentCount == visibleCount+2 ? firstIndex+2 : firstIndex+1;
			}else{
				index++;
			}
		}
		return -1;
	}
	@Override
	public boolean isEaselItem(int index){
		if(index<0||index>=sizeTypeKeys.size()){
			ScreenLog.error("test", "IsEaselItem--->error! index is wrong");
			return false;
		}
		String sizeTypeMainKey = sizeTypeKeys.get(index);
		if(sizeTypeMainKey==null){
			ScreenLog.error("test", "IsEaselItem--->error! sizetypeMainKey==null");
			return false;
		}
		if(SizeCatalog.sharedController().isEaselType(sizeTypeMainKey))
			return true;
		return false;
	}
	@Override
	public float getsizeCountInOneScreen(){
		return this.visibleCount;
	}
	@Override
	public void setcurItemIndex(int index){
		curItemIndex = index;
	}
	@Override
	public int getcurItemIndex(){
		return curItemIndex;
	}
	//Get the current left visible tab index;
	@Override
	public int getFirstVisibleIndex(){
		// Returns the first tab whose left edge is at or right of the scroll offset, so a tab cut
		// off on the left is skipped; falls back to 0 when none qualify or the views are missing.
		for(int i = 0; i<sizeViews.length; i++){
			if(sizeViews[i] != null&&scrollView!=null){
				if(sizeViews[i].getLeft() - scrollView.getScrollX()>=0)
					return i;
			}
		}
		return 0;
	}
	@Override
	public int getfocusItemIndex(){
		return this.focusIndex;
	}
	/**
	 * Compute the first tab index in last screen
	 * @return index
	 */
	@Override
	public int getlastScreenFirstItemIndex(){
		// Walks back from the last tab, counting easels as two slots. An exact fill returns that
		// index and an overflow returns the next one. Example: ten ordinary tabs with visibleCount
		// 4.5 reach 5 at index 5, which exceeds 4.5, so 6 is returned. If all tabs fit, the result
		// stays 0.
		int index=sizeViews.length-1,smallCount = 0,result = 0;
		for(; index>=0; index--){
			String sizeTypeMainKey = sizeTypeKeys.get(index);
			if(sizeTypeMainKey!=null&&(SizeCatalog.sharedController().isEaselType(sizeTypeMainKey))){//easel sizes take two slots
				smallCount += 2;
			}else{
				smallCount ++;
			}
			if(smallCount == visibleCount) {
				result = index;
				break;
			} else if(smallCount > visibleCount ) {
				result = index + 1;
				break;
			}
		}
		return result;
	}
	@Override
	public int getFirstEaselIndex(){
		// Returns -1 when no easel size exists.
		for(int i=0; i<sizeViews.length; i++){
			String sizeTypeMainKey = sizeTypeKeys.get(i);
			if(sizeTypeMainKey!=null&&SizeCatalog.sharedController().isEaselType(sizeTypeMainKey)){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Reads the string as groups of four hex digits and turns each group into one char. Leftover
	 * digits short of four are dropped, empty input returns null, and a non-hex group throws
	 * NumberFormatException.
	 */
	public static String  UnicodeToString(String str){   
		String res = null;
		String hex = null;
		for (int i = 0; i < str.length(); i++) {
			if (hex == null)
			hex = String.valueOf(str.charAt(i));
			else
			hex = hex + str.charAt(i);

			if (i % 4 == 3) {// parse every four hex digits into one char
				if (hex != null) {
					if (null == res) {
						res = String.valueOf((char) (Integer.valueOf(hex,16).intValue()));
					} else {
						res = res + String.valueOf((char) (Integer.valueOf(hex,16).intValue()));
					}
				}
				hex = null;
			}
		}
		return res;
	}  
	@Override
	protected float getSystemFontScale() {
			// Reads the system font scale by reflection on a hidden framework class and copies
			// that configuration into displayConfiguration. Each caught exception is printed and
			// the scale falls back to 1.0.
			try {
		        Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");
		        Object am = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);
		            Object config = null;
	                // Assert statements run only when assertions are enabled, so the if below is
	                // the check that always runs.
	                assert am != null;
	                config = am.getClass().getMethod("getConfiguration").invoke(am);
	            assert config != null;
	            if (config != null) {
	                displayConfiguration.updateFrom((Configuration) config);
	                return displayConfiguration.fontScale;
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
		        } catch (ClassNotFoundException e) {
		            e.printStackTrace();
		        }
		return 1.0f;
	}
	@Override
	public View[] getSizeViews(){
		return this.sizeViews;
	}
	@Override
	public void stopScroll(){
		if(scrollView != null)
			scrollView.cancelEndCheck();
	}
	@Override
	public ImageButton getLeftArrow(){
		return leftArrow;
	}
	@Override
	public ImageButton getRightArrow(){
		return rightArrow;
	}
	/**
	 * This method, setType and onIndexChanged are left empty in this bar, so index changes and
	 * arrow refreshes have no effect here.
	 */
	@Override
	public void updateArrowStates(final int index) {
	}

    @Override
    protected void setType(int type) {
		
	}

    @Override
    protected void onIndexChanged(int curItemIndex) {

    }
}
