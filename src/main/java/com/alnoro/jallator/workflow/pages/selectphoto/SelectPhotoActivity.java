/*
 * Activity that lets the user pick photos from a row of source tabs, such as the device gallery,
 * Facebook, Dropbox or Google Drive, each tab backed by a fragment and a gallery provider. Every
 * pick is reported through the static InternalSelectPhotoUpdater, which must be set before launch;
 * onCreate finishes at once without it. The picker UI is built lazily on the first onResume by
 * initUI, which runs initSource, initPhotoSource and the pager and tab-strip setup in that order.
 * Picks are kept as photo-id keys in photoDataSource, and keys chosen elsewhere sit in
 * bookPhotoDataSource; onPhotoIsClicked applies the current PickerMode's rules before telling the
 * updater. Bulk select and clear run on one-off AsyncTasks against the current tab's fragment. The
 * user leaves through onNextPressed, which may first wait for DeveloperPreferences prices, or
 * through onBackPressed, which reports cancelled().
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.alnoro.jallator.ActionBarHelper;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.variant.AppVariant;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.IPriceListener;
import com.alnoro.jallator.info.Preference;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.zalrolix.fplib.tools.SimpleAsyncTask;
import com.alnoro.jallator.tools.NetConnectionChangedReceiver;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.StagePayConfig;
import com.alnoro.jallator.utilities.networking.JallaTorAPI;
import com.alnoro.jallator.utilities.networking.CartSyncManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.home.SavedOrderManager;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PickerMode;
import com.alnoro.jallator.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.alnoro.jallator.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.jallator.FreePrintProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.picasa.PicasaGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;
import com.viewpagerindicator.FPTabPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressLint({"NewApi", "ShowToast"})
public class SelectPhotoActivity extends FBYActivity implements IPriceListener, Observer {
	
	// Bulk date-group actions show a progress dialog only when the group holds at least this many
	// photos. For example, a group of 39 photos is processed with no dialog, while a group of 40
	// shows one.
	public static final int THRESHOLD_SHOW_SELECTALL_DIALOG = 40;
    // Callback channel to whoever launched the picker. Each selection, unselection, cancel and
    // exit is reported through it. It also supplies the preview list, the title override, a fake
    // album for the JallaTor tab, and the willDismissed() verdict that decides whether the picker
    // may close.
    public interface InternalSelectPhotoUpdater {
    	public void internalPhotoSelected(String dateTitle, Photo photo, WDFaceResult faceResult);
    	public void internalPhotoUnselected(String dateTitle, Photo photo, Album album);
    	public PhotoWillSelectReturnType internalPhotoWillSelect(String dateTitle, Photo photo);
    	public void dismissed(Activity activity, WDFaceResult faceResult);
    	public PhotoWillSelectReturnType willDismissed();
    	public void cancelled();
    	public String getCustomTitle();
    	public Album getFakeAlbum();
    	public ArrayList<Photo> getFakePhotos();
    	public ArrayList<String> getPreviewList();
    }
    // Called by doFaceDetect from its post-execute step, once a face result is known, whether it
    // came from the cache or from a new detection.
    private interface FaceDetectListener {
    	void onPostFaceDetect(WDFaceResult faceResult);
    }
    // Static, so it outlives any single activity instance and must be set with
    // setInternalSelectPhotoUpdater before the activity is started. onCreate finishes immediately
    // when it is null.
    static InternalSelectPhotoUpdater internalSelectPhotoUpdater;
    public static void setInternalSelectPhotoUpdater(InternalSelectPhotoUpdater _in) {
    	internalSelectPhotoUpdater = _in;
    }
    
    // PreferenceStore flag that makes the Instagram info dialog in onPhotoIsClicked appear only
    // once per install.
    private static final String INSTARAM_WARN_DIALOG_SHOWED = "instagram_warn_dialog_showed";
    private ProgressDialog dlgProgress;
    // Photo-id keys selected in this session. onResume may replace it with the updater's preview
    // list, so adding and removing here then acts on that same list object.
    private ArrayList<String> photoDataSource = new ArrayList<String>();
    // Current tab index into sourceList and fragmentList. The tab listeners, the async tasks, the
    // menu code and onActivityResult all read it to find the active fragment.
    private int selectedIndex;
    // Restored in initUI from getLastCustomNonConfigurationInstance; getLastSource maps it back to
    // a Source.
    private int lastSelectedIndex;
    // Tab order. ICONS, ICONS_SEL and fragmentList are indexed in parallel with it, which is why
    // initSource and initPhotoSource rebuild them together.
    private Source[] sourceList;
    private FPTabPageIndicator mIndicator;

    private DisplayMetrics dmDefault;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The "last_screen" preference is set to this class name only when the intent does not ask
        // to be added to the stack, and only when the stored value does not already name
        // PTPreviewTilesActivity.
        Intent launcherIntent = getIntent();
        if (launcherIntent != null) {
            boolean need_add_to_stack = launcherIntent.getBooleanExtra("need_add_to_stack", false);
            if (need_add_to_stack == false) {
                String backToTile = PreferenceStore.instance().getString("last_screen", null);
                if (backToTile == null || !backToTile.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName())) {
                	PreferenceStore.instance().putString("last_screen", SelectPhotoActivity.class.getSimpleName());
                }
            }
        }

    	// With no updater nothing could receive the picks, so the activity closes before any UI is
    	// built or stored.
    	if (internalSelectPhotoUpdater == null) {
    		this.finish();
    		return;
    	}
        // Kept for initUI, which runs later from onResume and hands it to the Facebook provider's
        // init.
        savedInstanceState_ = savedInstanceState;
    	
    	// When need_add_to_stack is set and DeveloperPreferences is ready, the activity moves
    	// straight on to the layout page. needFilterOnResume_ makes the next onResume return
    	// before initUI, so the picker UI is not built for that pass. With no network only a toast
    	// is shown, and the normal flow builds the UI on resume.
    	if (launcherIntent != null && launcherIntent.getBooleanExtra("need_add_to_stack", false) && DeveloperPreferences.isReady()) {
    		boolean _isNetworkAvailable =  BrowserInfo.isNetworkAvailable(this);
    		if (!_isNetworkAvailable) {
    			CommonToast.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
    		} else {
    			DropboxThumbnailCacher.sharedController().ShutDown();
    			HomeBaseFragment.startSelectPhotoLayout(this);
    			needFilterOnResume_ = true;
    		}
    	}
    }
    
    // Builds the whole picker once; isInited_ stops repeat calls from onResume. Intent extras are
    // read first because initSource needs preOrderSource. initSource must also run before
    // initPhotoSource, which indexes ICONS.
    private void initUI() {
    	if(isInited_){
    		return;
    	}
    	Intent intent = getIntent();
    	if(intent != null){    
    		setPickerMode(PickerMode.valueOf(intent.getIntExtra("mode", PickerMode.MODE_SELECTPHOTO.ordinal())));
    		setTips(intent.getStringExtra("tips"));
    		noPNG = intent.getBooleanExtra("noPNG", false);
    		preOrderSource = intent.getIntArrayExtra("preOrderSource");
    	}
    	if (TileProjectManager.getInstance().getProject() != null) {
    		// Stored so updateTitleText can format the title against this layout's tile count.
    		seletecLayoutId = TileProjectManager.getInstance().getProject().getLayoutId();
    	}
    	
    	initSource();
    	
        setContentView(R.layout.activity_selectphoto);
        ActionBarHelper.CommonSetActionbarIcon(this);
        CartSyncManager.sharedInstance().startTimer();
    	
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        dlgProgress = new ProgressDialog(this);
        
        // One fragment and one provider are created per tab before the adapter is attached, so
        // getItem normally finds each slot already filled.
        initPhotoSource(savedInstanceState_);
        
        PhotoServicesAdapter adapter = new PhotoServicesAdapter(getSupportFragmentManager());
        final NonScrollViewPager pager = (NonScrollViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Only pages resting exactly at offset 0 or 1 are opaque. Any page in between is hidden,
        // so a tab change appears as a cut rather than a visible slide.
        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
               @Override
               public void transformPage(View page, float position) {
                   if (position < -1){    // [-Infinity,-1)
                       // This page is way off-screen to the left.
                       page.setAlpha(0);
                   } else if (position < 0){    // [-1,0)
                       page.setAlpha(0);
                   } else if (position == 0){    // [0,0]
                       page.setAlpha(1);
                   } else if (position < 1){    // (0,1)
                       page.setAlpha(0);
                   } else if (position == 1){    // [1,1]
                       page.setAlpha(1);
                   } else { // (1,+Infinity]
                       // This page is way off-screen to the right.
                       page.setAlpha(0);
                   }
               }});
        
        mIndicator = (FPTabPageIndicator)findViewById(R.id.indicator);
        final Activity activity = this;
        // After the strip stops scrolling, the left edge of tab 1 is used as the width of one tab.
        // The loop finds the tab whose left edge lies within half a tab of the scroll position and
        // snaps the strip to it.
        mIndicator.setOnEndScrollListener((viewpagerIndicator, xScrollPos) -> {
				int width = viewpagerIndicator.getCurrentLeftPos(1);
				int len = ICONS.length;
				for (int i=0; i<len; i++) {
					int tmp = Math.abs(viewpagerIndicator.getCurrentLeftPos(i) - xScrollPos);
					if (tmp <= width/2) {
						_scrolledPos = i;
						final int _finalIndex = i;
						// Strip width from this tab's centre to the end. For example, with 10
						// tabs, a width of 200 and tab 3 found: 6*200+100 = 1300.
						int totalWidth = (ICONS.length - _scrolledPos - 1)*width + width/2;
						
						DisplayMetrics displayMetrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
						int x = displayMetrics.widthPixels;
						if (isLandscape()){
							x = displayMetrics.heightPixels;
						}
						
						// If the strip remaining past the screen is less than 10 px wider than the
						// screen, the strip stays put. Otherwise it smooth-scrolls to the found
						// tab. With 1300 against a 1080 px screen the gap is 220, so it snaps; for
						// tab 6, 3*200+100 = 700, so it stays.
						if (totalWidth - x < 10)
							;
						else
							runOnUiThread(new Runnable() {
						        public void run() {
					        		mIndicator.smoothScrollTo(mIndicator.getCurrentLeftPos(_finalIndex), 0);
						        }
							});
						
						return;
					}
				}
        });
        
        // Tapping the tab that is already current asks its fragment to return to its root view.
        mIndicator.setOnTabReselectedListener(position -> {
				if (position == selectedIndex) {
					if (fragmentList[selectedIndex] != null)
						fragmentList[selectedIndex].goBackToRoot();
				}
        });
        
        mIndicator.setViewPager(pager);
        
		// The pager starts on its first page, so the tracked index starts at 0 to match.
		selectedIndex = 0;
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
           @Override
           public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   			// When StagePayConfig.isET() holds, the Google Photos tab label is kept black while
   			// the pager moves over it. mIndexOfGooglePhoto stays -1 when no tab carries that
   			// label, so no index matches then.
   			if (StagePayConfig.isET() && position == mIndexOfGooglePhoto) {
				 TextView _view = mIndicator.getTextViewByIndex(position);
				 if (_view != null)
				 _view.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
			 }
           }

           @Override
           public void onPageSelected(int index) {
               // Any tab except tab 0 needs a network connection. When offline, a toast is shown
               // and the index and tracking are still updated, then the pager is sent back to tab
               // 0.
               if (index != 0 && BrowserInfo.isNetworkAvailable(SelectPhotoActivity.this) == false) {
                   CommonToast.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                   if (selectedIndex != index) {
                       selectedIndex = index;
                       try {
                           TrackerHelper.sendView(SelectPhotoActivity.this, "Select " + fragmentList[selectedIndex].getSource().name() + " Photos");
                       } catch (Exception e) {
                           ErrorLog.log(TAG, e.toString());
                       }
                       mIndicator.notifyDataSetChanged();
                   }

                   // The jump back to tab 0 is posted 100 ms later rather than made inside this
                   // callback. It re-enters onPageSelected with index 0, which skips the network
                   // check.
                   Handler handler = new Handler();
                   handler.postDelayed(new Runnable() {
                       public void run() {
                           try {
                               gotoLocalGallery();
                           } catch (Exception e) {
                               ErrorLog.error(e.toString());
                           }
                       }
                   }, 100);
                   return;
               }
               // On a real tab change, the soft keyboard is hidden if any view holds focus.
               if (selectedIndex != index) {
                   InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                   View v = getCurrentFocus();
                   if (v != null) {
                       IBinder mbinder = v.getWindowToken();
                       if (mbinder != null && imm != null) {
                           imm.hideSoftInputFromWindow(mbinder, InputMethodManager.HIDE_NOT_ALWAYS);
                       }
                   }
               }
               // Fragments with no arguments get a Bundle carrying noPNG before use. Dropbox tabs
               // hold DropBoxSelectPhotoFragment and all other tabs hold SelectPhotoFragmentBase,
               // matching how initPhotoSource and getItem create them; any other pairing would
               // throw ClassCastException here.
               ISelectPhotoInterface _vi = fragmentList[index];
               if (_vi != null) {
                   if (_vi.getSource() == Source.Dropbox || _vi.getSource() == Source.DropboxListAll) {
                       DropBoxSelectPhotoFragment _pi = (DropBoxSelectPhotoFragment) _vi;
                       if (_pi.getArguments() == null) {
                           Bundle data = new Bundle();
                           data.putBoolean("noPNG", noPNG);
                           _pi.setArguments(data);
                       }
                   } else {
                       SelectPhotoFragmentBase _pi = (SelectPhotoFragmentBase) _vi;
                       if (_pi.getArguments() == null) {
                           Bundle data = new Bundle();
                           data.putBoolean("noPNG", noPNG);
                           _pi.setArguments(data);
                       }
                   }
                   // The Local tab rebuilds its grid source instead of receiving onPageScrolled
                   // like the other tabs.
                   if (sourceList[index] != Source.Local) {
                       _vi.onPageScrolled();
                   } else {
                       _vi.setupGridSource(false);
                   }


                   // selectedIndex moves only when the slot has a fragment; with a null slot the
                   // previous index stays.
                   selectedIndex = index;

                   try {
                       TrackerHelper.sendView(SelectPhotoActivity.this, "Select " + _vi.getSource().name() + " Photos");
                   } catch (Exception e) {
                       ErrorLog.log(TAG, e.toString());
                   }
                   mIndicator.notifyDataSetChanged();
               }
       		if (StagePayConfig.isET() && index == mIndexOfGooglePhoto) {
				 TextView _view = mIndicator.getTextViewByIndex(index);
				 if (_view != null)
				 _view.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
			 }
               // Picks the first tab of the visible window so that the selected tab sits near its
               // middle. With 10 tabs and _displayCount 5: index 3 gives 3-2 = 1; index 8 gives
               // 8+2 >= 9, so 10-5 = 5; index 1 gives 1-2 < 0, so 0.
               if (index == 0) {
                   _scrolledPos = 0;
               } else if (index + _displayCount / 2 >= ICONS.length - 1) {
                   _scrolledPos = ICONS.length - _displayCount;
               } else if (index + _displayCount / 2 < ICONS.length - 1) {
                   if (index - _displayCount / 2 >= 0) {
                       _scrolledPos = index - _displayCount / 2;
                   } else {
                       _scrolledPos = 0;
                   }
               }

               // The menu is rebuilt because the Next and Done items depend on the current tab and
               // the selection count.
               invalidateOptionsMenu();
               runOnUiThread(new Runnable() {
                   public void run() {
                       mIndicator.smoothScrollTo(mIndicator.getCurrentLeftPos(_scrolledPos), 0);
                   }
               });
           }

           @Override
           public void onPageScrollStateChanged(int state) {

           }
       });
		
        // Adjust the tab width of the indicator once it is laid out
        mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			// Runs once, after the tab strip is first laid out. It records the Google Photos tab
			// index and then sets a common tab width from the screen width. In landscape the
			// height is used instead, because onConfigurationChanged forces portrait.
			public void onGlobalLayout() {
				if (mIndicator == null) {
					return;
				}
				
				// Get current orientation
				boolean isOrientationLandscape = isLandscape();
				
				// Get metrics
		        DisplayMetrics displayMetrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		        int x = displayMetrics.widthPixels;
		        
		        if (isOrientationLandscape)
		        	x = displayMetrics.heightPixels;
				
				// Removed on the first call, so the width is adjusted once and later layout passes
				// leave it alone.
				mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int len = ICONS.length;
				for (int index=0; index<len; index++) {
					TextView _view = mIndicator.getTextViewByIndex(index);
					// The label is matched without regard to case; its index drives the black text
					// rule in the page listener.
					if ((_view != null) && _view.getText().toString().equalsIgnoreCase("google photos")) {
						_view.setTextSize(_view.getTextSize()-1);
						mIndexOfGooglePhoto = index;
						break;
					}
				}

				// The left edge of tab 1 gives the width of one tab; a zero value means the strip
				// has no measured tabs yet, so nothing is changed.
				int width = mIndicator.getCurrentLeftPos(1);
				
				if (width != 0){
					int colCount = x/width;
					int remainder = x%width;
					// When a partial tab would show less than half, the width is stretched so the
					// tabs fill the screen. For example, with x=1080, width=200 and 10 tabs:
					// colCount=5 and remainder=80, which is under 100, so the width becomes
					// (int)(1080/5.5)=196 and 196*1.2 gives 235. Otherwise the measured width is
					// simply scaled by 1.2.
					if (colCount < len && remainder < width/2){
						mIndicator.SetSubTabWidth((int)((int) (x / (colCount + 0.5)) * 1.2));
						mIndicator.notifyDataSetChanged();
					} else {
						width = (int) (width * 1.2);
						mIndicator.SetSubTabWidth(width);
						mIndicator.notifyDataSetChanged();
					}
				}
			}
        	
        });
        // The overflow button is wired only when there are more tabs than _displayCount and
        // overflow display is on; otherwise it is removed.
        if((ICONS.length - _displayCount) > 0 && _displayOverflow){
	    	findViewById(R.id.indicator_overflow).setOnClickListener(new View.OnClickListener() {
	    		public void onClick(final View v) {
	    			try
	    			{	
	        	    	// Disabled while the popup is being built so that a double tap cannot open
	        	    	// two popups; it is enabled again after show().
	        	    	v.setEnabled(false);
	        	    	int size =ICONS.length;
		    			ArrayList<Integer> listContent=new ArrayList<Integer>() ;
		    			// Lists the tabs outside the visible window. For example, with 10 tabs,
		    			// _scrolledPos 2 and _displayCount 5, tabs 2..6 are visible and the popup
		    			// lists 0, 1, 7, 8 and 9.
		    			if(_scrolledPos+_displayCount-1 > size){
		    				for(Integer i=0; i<size-_displayCount; i++){
		    					listContent.add(ICONS[i]);
		    				}
		    			}else{
		    				for(Integer i=0; i<_scrolledPos; i++){
		    					listContent.add(ICONS[i]);
		    				}
		        			for(Integer i=_scrolledPos+_displayCount; i<size; i++){
		        				listContent.add(ICONS[i]);
		        			}
		    			}
		    			final PopupMenu popup = new PopupMenu(SelectPhotoActivity.this, v);
		    			Menu menu = popup.getMenu();
		    			menu.clear();
		    			for(int i=0; i<listContent.size(); i++){
		    				// The drawable resource id serves as the item id, the order and the
		    				// icon, and _sourceIconTitleMap supplies its label.
		    				MenuItem item = menu.add(Menu.NONE, listContent.get(i), Menu.NONE, listContent.get(i));
		    	            item.setIcon(listContent.get(i)); 
		    	            item.setTitle(_sourceIconTitleMap.get(listContent.get(i))); 
		    	    		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    			}
		    			
		    			// PopupMenu hides icons by default, so reflection reaches its internal
		    			// mPopup helper and calls setForceShowIcon(true). If that fails, the
		    			// exception is printed and the popup shows text only.
		    			try {
		    		        Field[] fields = popup.getClass().getDeclaredFields();
		    		        for (Field field : fields) {
		    		            if ("mPopup".equals(field.getName())) {
		    		                field.setAccessible(true);
		    		                Object menuPopupHelper = field.get(popup);
		    		                Class<?> classPopupHelper = Class.forName(menuPopupHelper
		    		                        .getClass().getName());
		    		                Method setForceIcons = classPopupHelper.getMethod(
		    		                        "setForceShowIcon", boolean.class);
		    		                setForceIcons.invoke(menuPopupHelper, true);
		    		                break;
		    		            }
		    		        }
		    		    } catch (Exception e) {
		    		        e.printStackTrace();
		    		    }
		    			
		    			
		    			popup.show();
		    			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

		    				@Override
		    				public boolean onMenuItemClick(MenuItem item) {
		    					// Maps the clicked item's icon id back to its tab index, selects
		    					// that tab, and recomputes _scrolledPos in the same way as
		    					// onPageSelected.
		    					for(int i=0; i<ICONS.length; i++){
		    						if(ICONS[i] == item.getItemId()){
		    							FPTabPageIndicator mIndicator = (FPTabPageIndicator)findViewById(R.id.indicator);
		    			                if (mIndicator != null) {
		    			                	mIndicator.setCurrentItem(i);
		    			                }
		    							if (i == 0) {
		    			        			_scrolledPos = 0;
		    			        		} else if (i + _displayCount/2 >= ICONS.length - 1){
		    			        			_scrolledPos = ICONS.length - _displayCount;
		    			        		} else if(i + _displayCount/2 < ICONS.length-1){
		    			        			if (i - _displayCount/2 > 0) {
		    			        				_scrolledPos = i - _displayCount/2;
		    			        			} else {
		    			        				_scrolledPos = 0;
		    			        			}
		    			        		}
		    			        		break;
		    						}
		    					}
		    					popup.dismiss();
		    					return false;
		    				}
		    			});
		    			v.setEnabled(true);
	    			}catch(Exception e){
	    				ErrorLog.error(e.toString());
	    			}
	    		}
	    	});
        }else{
        	// With every tab fitting in the window, the overflow button is hidden.
        	findViewById(R.id.indicator_overflow).setVisibility(View.GONE);
        }
        
        // A retained index from a configuration change is kept as the last source; it does not
        // change the current tab.
        if(getLastCustomNonConfigurationInstance()!=null){
        	lastSelectedIndex = ((Integer)getLastCustomNonConfigurationInstance()).intValue();
        }
        // When the first tab is the JallaTor source and the updater supplies a fake album, that
        // album is opened immediately.
        if (getCurrentSource() == Source.JallaTor && internalSelectPhotoUpdater != null && internalSelectPhotoUpdater.getFakeAlbum() != null) {
        	Album album = internalSelectPhotoUpdater.getFakeAlbum();
        	fragmentList[selectedIndex].gotoAlbum(album);
        }
        // Recent mode stays on only while the cart holds items; an empty or null cart list
        // switches it off.
        if (isRecentMode()) {
            List<CartItem> item = Cart.getInstance().getItems();
            if (item==null||item.size() ==0) {
                setRecentMode(false);
            } else {
                setRecentMode(true);
            }
        }
        // Both modes restore the latest stored album the same way. An album from DropboxListAll is
        // mapped to the Dropbox tab, since only Dropbox appears in sourceList.
        if (!isSingleSelectMode()) {
        	mLatestAlbum = BaseGalleryProvider.getLatestAlbum();
			if ( mLatestAlbum != null) {
				mLatestSource = mLatestAlbum.from == Source.DropboxListAll ? Source.Dropbox : mLatestAlbum.from;
				setPreviousSourceLocation( mLatestSource,  mLatestAlbum);
			}
			
        }
		else {
        	mLatestAlbum = BaseGalleryProvider.getLatestAlbum();
			if ( mLatestAlbum != null) {
				mLatestSource = mLatestAlbum.from == Source.DropboxListAll ? Source.Dropbox : mLatestAlbum.from;
				setPreviousSourceLocation( mLatestSource,  mLatestAlbum);
			}
        }
		// In the no-duplicate modes, the updater's preview list becomes the list of photos picked
		// elsewhere, which isSelectedPhoto reports as OTHER_PAGE_SELECTED.
		if( (pickerMode == PickerMode.MODE_SINGLECHOICE_NODUPLICATE || pickerMode == PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE)){
			 bookPhotoDataSource = internalSelectPhotoUpdater.getPreviewList(); 
		}
        isInited_ = true;
    }
    
	// First tab of the visible strip window. The overflow popup lists the tabs outside
	// _scrolledPos.._scrolledPos+_displayCount-1.
	private int _scrolledPos = 0;
	private boolean bEnableSelectAll = false;
	
	public void setSelectAllPhotos(){
		onSelectAllClicked();
	}
	
	// Each bulk action gets its own single-thread executor. shutdown() lets the queued task finish
	// and then lets the thread end, so no executor outlives its task.
	public void clearAllSameDateTitlePhotos(String dateTile, int pos){
		LinkedBlockingQueue<Runnable> objQueue = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executorThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, objQueue);
        int itemCount = fragmentList[selectedIndex].getItemCountSameDateTitle(dateTile, pos);
        // The dialog appears only for groups of at least THRESHOLD_SHOW_SELECTALL_DIALOG photos.
        boolean shouldShowProcessDialog = itemCount >= THRESHOLD_SHOW_SELECTALL_DIALOG;
        _asyClearAllSameDateTitleTask = new ClearAllDateTitleTask(shouldShowProcessDialog, pos);
        _asyClearAllSameDateTitleTask.executeOnExecutor(executorThread, dateTile, String.valueOf(pos));
        executorThread.shutdown();
	}
	
	// Clears every selection in the current album on a background thread behind a progress dialog
	// that cannot be cancelled.
	public void setClearAllPhotos(){		
		LinkedBlockingQueue<Runnable> objQueue = new LinkedBlockingQueue<Runnable>();
        ThreadPoolExecutor executorThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, objQueue);
        _asyClearAllTask = new ClearAllTask();
        _asyClearAllTask.executeOnExecutor(executorThread);
        executorThread.shutdown();
	}
	
	// Counts the date group first, so that small groups are selected without a progress dialog.
	public void onSelectAllSameDateTitle(String dateTile, int pos) {
		LinkedBlockingQueue<Runnable> objQueue = new LinkedBlockingQueue<Runnable>();
		ThreadPoolExecutor executorThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, objQueue);
		int itemCount = fragmentList[selectedIndex].getItemCountSameDateTitle(dateTile, pos);
		boolean shouldShowProcessDialog = itemCount >= THRESHOLD_SHOW_SELECTALL_DIALOG;
		_asySelectAllSameDateTitleTask = new SelectAllSameDateTitleTask(shouldShowProcessDialog);
		_asySelectAllSameDateTitleTask.executeOnExecutor(executorThread, dateTile);
		executorThread.shutdown();
	}
	
	// Selects every photo of the current album on a background thread; the progress dialog can be
	// cancelled.
	public void onSelectAllClicked() {
		LinkedBlockingQueue<Runnable> objQueue = new LinkedBlockingQueue<Runnable>();
		ThreadPoolExecutor executorThread = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, objQueue);
		_asySelectAllTask = new SelectAllTask();
		_asySelectAllTask.executeOnExecutor(executorThread);
		executorThread.shutdown();
	}
	
    // Reports connectivity changes to update() through its observable; it is registered in
    // onResume and unregistered in onPause.
    private NetConnectionChangedReceiver m_connectReceiver = new NetConnectionChangedReceiver();
    private Bundle savedInstanceState_ = null;
    // An exception from the superclass save is logged instead of being allowed to crash the
    // activity.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	try {
    		super.onSaveInstanceState(outState);
    	}catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 291) {
    		ISelectPhotoInterface _vi = fragmentList[selectedIndex];
    		if (_vi != null) {
    			_vi.onActivityResult(requestCode, resultCode, data);
    		}
    		return;
    	}
    	FacebookGalleryProvider facebookProvider = (FacebookGalleryProvider) providers.get(Source.Facebook);
    	if (facebookProvider != null) {
    		facebookProvider.callbackManager.onActivityResult(requestCode, resultCode, data);
    	}
    	if (101 == requestCode) {
    		if (RESULT_OK == resultCode) {
    			fragmentList[selectedIndex].loginSuccess();
    		} else {
    			fragmentList[selectedIndex].loginFailed();
    		}
    	}
    }
    
    // Tab 0 is the Local source in both default orders built by initSource. With preOrderSource,
    // tab 0 is whatever source comes first in that order.
    public void gotoLocalGallery() {
    	NonScrollViewPager pager = (NonScrollViewPager) findViewById(R.id.pager);
    	try {
    		pager.setCurrentItem(0);
    	} catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    	invalidateOptionsMenu();
    }
    
    // Kept so that onDestroy can cancel whichever bulk tasks are still running.
    private AsyncTask<String, Void, Boolean> _asySelectAllTask = null;
    private AsyncTask<String, Void, Boolean> _asySelectAllSameDateTitleTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllSameDateTitleTask = null;
	// Number of tabs treated as the visible window in the scroll and overflow arithmetic.
	private int _displayCount = 5;
	boolean _displayOverflow = true;
    // Maps each tab's icon resource id to its label for the overflow popup; it is filled by
    // initPhotoSource.
    public SparseArray<String> _sourceIconTitleMap=new SparseArray<String>();
    
    private PickerMode pickerMode = PickerMode.MODE_SELECTPHOTO;
    
    public PickerMode getPickerMode(){
		return pickerMode;
	}
	public void setPickerMode(PickerMode _m){
		pickerMode = _m;
	}
	// Optional tab order given as Source ordinals through the intent. Each value must be a valid
	// ordinal, or Source.values() throws.
	public int[] preOrderSource;
	
    // Builds sourceList, then the parallel icon arrays. An explicit order is used as given, apart
    // from the filters below; duplicates are kept as separate tabs. Otherwise the default order
    // depends on AppVariant and region checks.
    private void initSource() {
    	if(preOrderSource != null && preOrderSource.length > 0) {
    		ArrayList<Source> srcs = new ArrayList<Source>();
    		for(int i=0; i<preOrderSource.length; i++) {
    			// Even an explicit order drops Amazon outside the US and UK, and drops JallaTor
    			// when no account is logged in.
    			if (preOrderSource[i] == Source.Amazon.ordinal() && !(AppResources.isUS() || AppResources.isUK())) {
    				continue;
    			} else if (preOrderSource[i] == Source.JallaTor.ordinal() && !Account.hasLogin()) {
    				continue;
    			} 
    			srcs.add(Source.values()[preOrderSource[i]]);
    		}
    		sourceList = new Source[srcs.size()];
    		srcs.toArray(sourceList);
    	}else {
	    	// Local always comes first here, which gotoLocalGallery and the offline fallback
	    	// depend on. The non-variant list can reach 11 entries, within fragmentList's 12
	    	// slots.
	    	ArrayList<Source> srcs = new ArrayList<>();
	    	if(AppVariant.ISAMAZON()) {
		    	srcs.add(Source.Local);
		    	srcs.add(Source.Picasa);

                if(AppResources.isIE() || AppResources.isBE() || AppResources.isFI() || AppResources.isNL()) {
                    srcs.add(Source.Instagram);
                    srcs.add(Source.Facebook);
                }else {
                    srcs.add(Source.Facebook);
                    srcs.add(Source.Instagram);
                }

                if (AppResources.isUS() || AppResources.isUK()) {
                    srcs.add(Source.Amazon);
                }

                if (Account.hasLogin()) {
                    srcs.add(Source.JallaTor);
                }

                srcs.add(Source.GoogleDrive);
                if (AppResources.isUS()) {
                	srcs.add(Source.Verizon);
                }
                srcs.add(Source.OneDrive);
                srcs.add(Source.Flickr);
	    	} else {
	    		srcs.add(Source.Local);
		        srcs.add(Source.Picasa);

                if (StagePayConfig.isET()) {
                    srcs.add(Source.Facebook);
                } else if(AppResources.isIE()) {
                    srcs.add(Source.Instagram);
                    srcs.add(Source.Facebook);
                } else {
                    srcs.add(Source.Facebook);
                    srcs.add(Source.Instagram);
                }

                if (AppResources.isDE() || AppResources.isFR() || AppResources.isIT()) {
                	srcs.add(Source.SnapFish);
                }
                srcs.add(Source.Dropbox);

                if(!StagePayConfig.isET()) {
                    srcs.add(Source.JallaTor);
                }

                 srcs.add(Source.GoogleDrive);

                 if (AppResources.isUS() && !StagePayConfig.isET()){
                     srcs.add(Source.Verizon);
                 }

                 srcs.add(Source.OneDrive);
                 srcs.add(Source.Flickr);
	    	}
	        sourceList = new Source[srcs.size()];
	        srcs.toArray(sourceList);
    	}

        // Each tab gets a normal and a selected icon at the same index. A source with no case here
        // keeps 0 in both arrays.
        ICONS = new int[sourceList.length];
        ICONS_SEL = new int[sourceList.length];

        for (int i=0; i<sourceList.length; i++) {
            switch(sourceList[i]) {
            case Local:
                ICONS[i] = R.drawable.ic_photos;
                ICONS_SEL[i] = R.drawable.ic_photos_selected;
                break;
            case Facebook:
                ICONS[i] = R.drawable.ic_facebook;
                ICONS_SEL[i] = R.drawable.ic_facebook_selected;
                break;
            case Picasa:
                ICONS[i] = R.drawable.ic_picasa;
                if (StagePayConfig.isET()) {
                ICONS_SEL[i] = R.drawable.ic_picasa_selected;
				} else {
                ICONS_SEL[i] = R.drawable.ic_picasa_selected_pt;
				}
                break;
            case Instagram:
                ICONS[i] = R.drawable.ic_instagram;
                ICONS_SEL[i] = R.drawable.ic_instagram_selected;
                break;
            case Flickr:
                ICONS[i] = R.drawable.ic_flickr;
                ICONS_SEL[i] = R.drawable.ic_flickr_selected;
                break;
            case Dropbox:
                ICONS[i] = R.drawable.ic_dropbox;
                ICONS_SEL[i] = R.drawable.ic_dropbox_selected;
                break;
            case Amazon:
                ICONS[i] = R.drawable.ic_clouddrive;
                ICONS_SEL[i] = R.drawable.ic_clouddrive_selected;
                break;
            case JallaTor:
                ICONS[i] = R.drawable.ic_jallator;
                ICONS_SEL[i] = R.drawable.ic_jallator_selected;
                break;
            case OneDrive:
                ICONS[i] = R.drawable.ic_onedrive;
                ICONS_SEL[i] = R.drawable.ic_onedrive_selected;
                break;
            case GoogleDrive:
                ICONS[i] = R.drawable.ic_google_drive;
                ICONS_SEL[i] = R.drawable.ic_google_drive_selected;
                break;
            case SnapFish:
            	ICONS[i] = R.drawable.ic_snapfish;
            	ICONS_SEL[i] = R.drawable.ic_snapfish_selected;
            	break;
            case Verizon:
            	ICONS[i] = R.drawable.ic_verizon;
            	ICONS_SEL[i] = R.drawable.ic_verizon_selected;
            	break;
            default:
            	break;
            }
        }
    }
    
    // Serves the tabs' fragments to the pager. It reuses the slots filled by initPhotoSource and
    // creates a fragment only for an empty slot.
    class PhotoServicesAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    	PhotoServicesAdapter(FragmentManager fm) {
    		super(fm);
    	}

    	@Override
    	public Fragment getItem(int position) {
            try {
        		// The modulo keeps the index inside sourceList even if the pager asks for a larger
        		// position; with 10 tabs, position 12 maps to tab 2.
        		int pos = position % sourceList.length;
                Source _s = sourceList[pos];
                ISelectPhotoInterface _vi = fragmentList[pos];
                if (_vi == null) {
                	if (_s == Source.Dropbox) {
                		_vi = DropBoxSelectPhotoFragment.newDropboxInstance(SelectPhotoActivity.this, _s, dmDefault);
                	} else {
                		_vi = SelectPhotoFragmentBase.newInstance(SelectPhotoActivity.this, _s, dmDefault);
                	}
    				fragmentList[pos] = _vi;
                }
                // Arguments and parentActivity are set only while the fragment has no arguments,
                // so a fragment already set up keeps its Bundle.
                if (_vi != null) {
                    if(_s == Source.Dropbox) {
    	        		if (((DropBoxSelectPhotoFragment)_vi).getArguments() == null) {
    	            		Bundle data = new Bundle();
    	            		data.putBoolean("noPNG", noPNG);
    	            		((DropBoxSelectPhotoFragment)_vi).setArguments(data);
    	            		((DropBoxSelectPhotoFragment)_vi).parentActivity = SelectPhotoActivity.this;
    	        		}
                    } else {
                        if (((SelectPhotoFragmentBase)_vi).getArguments() == null) {
                            Bundle data = new Bundle();
                            data.putBoolean("noPNG", noPNG);
                            ((SelectPhotoFragmentBase) _vi).setArguments(data);
                            ((SelectPhotoFragmentBase) _vi).parentActivity = SelectPhotoActivity.this;
                        }
                    }
                }
                if(_s == Source.Dropbox) {
                    return ((DropBoxSelectPhotoFragment)_vi);
                } else {
                    return ((SelectPhotoFragmentBase)_vi);
                }
            } catch (Exception e2) {
                return new Fragment();
            }
    	}

    	@Override
    	public int getCount() {
    		if(sourceList != null) {
    			return sourceList.length;
    		} else {
    			return 0;
    		}
    	}
    	
        @Override
        public CharSequence getPageTitle(int position) {
            return sourceList[position].getTitle();
        }

		/**
		 * The current tab shows its selected icon. The modulo mirrors getItem's wrapping.
		 */
		@Override
		public int getIconResId(int index) {
			if (selectedIndex == index) {
				return ICONS_SEL[index % ICONS.length];
			} else {
				return ICONS[index % ICONS.length];
			}
		}
    }

    // Creates a fragment and a gallery provider for each tab and fills the icon-to-label map. It
    // then creates one recycler adapter for each Source, whether or not that source has a tab.
    public void initPhotoSource(Bundle savedInstanceState) {
    	providers = new HashMap<Source, IGalleryProvider>();
    	if(_sourceIconTitleMap==null){
    		_sourceIconTitleMap= new SparseArray<String>();
    	}
        IGalleryProvider imgsrc = null;
        
        for (int i=0;i<sourceList.length; i++) {
        	Source _s = sourceList[i];
        	if (_s == Source.Dropbox) {
        		fragmentList[i] = DropBoxSelectPhotoFragment.newDropboxInstance(this, _s, dmDefault);
        	} else {
        		fragmentList[i] = SelectPhotoFragmentBase.newInstance(this, _s, dmDefault);
        	}
            imgsrc = null;
            
            switch(_s) {
            case Local:
                imgsrc = new LocalGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i], getResources().getString(R.string.TXT_PHOTOS));
                break;
            case Facebook:
                imgsrc = new FacebookGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                ((FacebookGalleryProvider)imgsrc).init(this, savedInstanceState);
                _sourceIconTitleMap.put(ICONS[i],"Facebook");
                break;
            case Picasa:
                imgsrc = new PicasaGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i],"Picasa");
                break;
            case Instagram:
                imgsrc = new InstagramGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i],"Instagram");
                break;
            case Flickr:
                imgsrc = new FlickrGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
            	_sourceIconTitleMap.put(ICONS[i],"Flickr");
                break;
            case Dropbox:
                imgsrc = new DropboxGalleryProvider((DropBoxSelectPhotoFragment) fragmentList[i]);
            	_sourceIconTitleMap.put(ICONS[i],"Dropbox");
                break;
            case OneDrive:
                imgsrc = new OneDriveGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i],"OneDrive");
                break;
            case Amazon:
                imgsrc = new CloudDriveGalleryProvider(this, (SelectPhotoFragmentBase) fragmentList[i]);
            	_sourceIconTitleMap.put(ICONS[i],"Cloud Drive");
                break;
            case JallaTor:
                imgsrc = new FreePrintProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i],"JallaTor");
                break;
            case GoogleDrive:
                imgsrc = new GoogleDriveGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
                _sourceIconTitleMap.put(ICONS[i],"Google Drive");
                break;
            case Verizon:
            	imgsrc = new VerizonGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
            	_sourceIconTitleMap.put(ICONS[i], "Verizon");
            	break;
            case SnapFish:
            	imgsrc = new SnapFishGalleryProvider((SelectPhotoFragmentBase) fragmentList[i]);
            	_sourceIconTitleMap.put(ICONS[i], "Snapfish");
            	break;
            default:
            	break;
            }
            // A source without a case puts null into providers; a duplicated source keeps only its
            // last provider, since the map is keyed by Source.
            providers.put(_s, imgsrc);
        }
        mixRecycleAdapters = new HashMap<Source, PhotoAlbumRecycleViewAdapter>();
        
    	PhotoAlbumRecycleViewAdapter adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Local);
    	mixRecycleAdapters.put(Source.Local, adapter);
    	
    	adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Instagram);
    	mixRecycleAdapters.put(Source.Instagram, adapter);
    	
    	adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Flickr);
    	mixRecycleAdapters.put(Source.Flickr, adapter);
    	
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Facebook);
        mixRecycleAdapters.put(Source.Facebook, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Picasa);
        mixRecycleAdapters.put(Source.Picasa, adapter);

        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        mixRecycleAdapters.put(Source.Dropbox, adapter);
        
        // DropboxListAll gets its own adapter instance, but that adapter is built for
        // Source.Dropbox.
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        mixRecycleAdapters.put(Source.DropboxListAll, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.OneDrive);
        mixRecycleAdapters.put(Source.OneDrive, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.GoogleDrive);
        mixRecycleAdapters.put(Source.GoogleDrive, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Amazon);
        mixRecycleAdapters.put(Source.Amazon, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.JallaTor);
        mixRecycleAdapters.put(Source.JallaTor, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Verizon);
        mixRecycleAdapters.put(Source.Verizon, adapter);
        
        adapter = new PhotoAlbumRecycleViewAdapter(this, Source.SnapFish);
        mixRecycleAdapters.put(Source.SnapFish, adapter);
        
    }

    // Pushes the thumbnail width and row height to every source adapter. A missing adapter throws
    // NullPointerException, which is logged, and the adapters after it are skipped.
    public void setPhotoSourceSize(int mImageTotalWidth, int gSelectPhotoHeightOfRow) {
    	try {
    		mixRecycleAdapters.get(Source.Local).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
        	mixRecycleAdapters.get(Source.Facebook).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Picasa).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Instagram).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Flickr).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Dropbox).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.DropboxListAll).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.OneDrive).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.GoogleDrive).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Amazon).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.JallaTor).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.Verizon).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    		mixRecycleAdapters.get(Source.SnapFish).setupImageSize(mImageTotalWidth, gSelectPhotoHeightOfRow);
    	}
    	catch (NullPointerException e) {
    		ErrorLog.log(TAG, e.toString());
    	}
    }

    @Override
    protected void onResume() {
        // needFilterOnResume_ swallows exactly one resume after onCreate has launched the layout
        // page. The UI is built on the first resume after that.
        super.onResume();

        if (needFilterOnResume_) {
        	needFilterOnResume_ = false;
        	return;
        }
        if (!isInited_){
        	initUI();
        }

    	// This class only ever sets this to true; other code reads the public field.
    	needorceRefresh = true;
    	
		if (DeveloperPreferences.isReady()) {
			hideProgress();
		}
        // In these two modes the updater's preview list becomes the selection list itself, so the
        // updater and this screen share one list object.
        if((pickerMode == PickerMode.MODE_SELECTPHOTO || pickerMode == PickerMode.MODE_SINGLECHOICE) 
        		&& internalSelectPhotoUpdater.getPreviewList()!=null){
        	photoDataSource = internalSelectPhotoUpdater.getPreviewList();
        }
        updateTitleText();
        invalidateOptionsMenu();
        TrackerHelper.sendTaplyticsView(this, "CreatePrint-SelectPhoto");
        TrackerHelper.sendView(this, "and_select_photos");
        TrackerHelper.sendView(this, "com_select_photos");
        
        // Registration here is paired with the unregister in onPause, so connectivity updates
        // arrive only while the activity is in the foreground.
        if (m_connectReceiver != null) {
        	m_connectReceiver.getConnectionObservable().addObserver(this);
            registerReceiver(m_connectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

		StartActivity.skipStartRedirect = false;
		
		PromoOverlayController.getInstance().showPromoOverlayDialog(this);
		registerPromoReceiver();
		
		// When a saved order is still loading, a blocking progress dialog waits for the
		// save_order_load_finished broadcast.
		if (SavedOrderManager.getInstance().isLoading()) {
			startWaitResotre();
		}
    }
    
    public boolean isSingleSelectMode(){
    	return (pickerMode==PickerMode.MODE_SINGLECHOICE);
    }
    public boolean isSingleNoDuplicateSelectMode(){
    	return (pickerMode==PickerMode.MODE_SINGLECHOICE_NODUPLICATE); 
    }
    public boolean isMultipleNoDuplicateMode(){
    	return (pickerMode==PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE); 
    }
	// The Local tab's fragment always receives the last location, and so does the first fragment
	// whose source matches. When the source is Local, that same fragment is called twice.
	public void setPreviousSourceLocation(Source source, Album album) {
		mLatestAlbum = album;
		mLatestSource = source;
		int _len = sourceList.length;
		for (int j = 0; j < _len; j++) {
			if (sourceList[j] == Source.Local) {
				fragmentList[j].setPreviousSourceLocation(source, album);	
			}
		}
		
		for (int i = 0; i < _len; i++) {
			if (sourceList[i] == source) {
				fragmentList[i].setPreviousSourceLocation(source, album);
				break;
			}
		}
	}
	
	// Moves the strip to the tab of mLatestSource. If no tab has that source, nothing changes.
	public void _setPreviousSourceLocation() {
		int _len = sourceList.length;
		for (int i = 0; i < _len; i++) {
			if (sourceList[i] == mLatestSource) {
				selectedIndex = i;
				mIndicator.setCurrentItem(i);
				mIndicator.notifyDataSetChanged();
				break;
			}
		}
	}
	
	// Remembered so that leaving the screen can persist it as the LatestAlbum.
	public void setLatestPosition(Album album) {
		mLastAlbumPosition = album;
	}
    
    private boolean isInited_ = false;
	
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();

		// Clears SelectPhotoPicker's shown flag whenever this screen stops.
		if (SelectPhotoPicker.isShown()){
			SelectPhotoPicker.resetIsShown();
		}
    }
    
    @Override
    protected void onDestroy() {
    	// Cancels any running bulk tasks and drops the save-order receiver. Unless in single
    	// choice, it persists the last album position, then releases every fragment.
    	super.onDestroy();
    	try {
    		if (_asyClearAllTask != null)
    		_asyClearAllTask.cancel(true);
        	if (_asySelectAllTask != null)
        	_asySelectAllTask.cancel(true);
        	if (_asyClearAllSameDateTitleTask != null)
        	_asyClearAllSameDateTitleTask.cancel(true);
        	if (_asySelectAllSameDateTitleTask != null)
        	_asySelectAllSameDateTitleTask.cancel(true);
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(mSaveOrderLoadFinishedReceiver);
        	ImageLoader.getInstance().clearMemoryCache();
    	    
    	    if (!isSingleSelectMode() && mLastAlbumPosition != null) {
    	    	BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", mLastAlbumPosition.from);
    	    	BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
    	    }
    	} catch (Exception e) {
    		ErrorLog.log(TAG, e.toString());
    	}
    	for(ISelectPhotoInterface vi: fragmentList){
    		if(vi!=null){
    			vi.release();
    		}
    	}
    	hideProgress();
    	// The fragment array is dropped here, which is why onCreateOptionsMenu checks fragmentList
    	// for null.
    	fragmentList = null;
    	
    	System.gc();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the call is wrapped and the exception only printed.
		if (m_connectReceiver != null) {
        	m_connectReceiver.getConnectionObservable().deleteObserver(this);
        	try {
        		unregisterReceiver(m_connectReceiver);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
		unregisterPromoReceiver();
	}
	
    public void showProgress(String title, String message) {
    	// Returns when the activity is finishing, since showing a dialog on a finishing window can
    	// throw; any other failure is logged.
    	if (isFinishing()){
    		return;
    	}
    	try {
            dlgProgress.setTitle(title);
            dlgProgress.setMessage(message);
            dlgProgress.show();
    	} catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    }
    public void hideProgress() {
    	try {
    		if (dlgProgress != null) {
    			dlgProgress.dismiss();
    		}
    	} catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    }
	
    // A non-empty custom title from the updater wins over everything. Otherwise the title shows
    // the cart count, in a per-layout form when a layout id is known and with singular and plural
    // forms.
    public void updateTitleText() {
    	try {
	    	if (internalSelectPhotoUpdater != null) {
	    		String customTitle = internalSelectPhotoUpdater.getCustomTitle();
	    		if (!TextUtils.isEmpty(customTitle)) {
	        		setTitle(customTitle);
	        		if (customTitle.equalsIgnoreCase(AppResources.getString(R.string.TXT_REPLACEPHOTO))){
	        			PreferenceStore.instance().putString("livechat_track_param", "ReplacePhotoScreen");
	        		}
	        		return;
	    		}
	    	}
	    	
			// With no picks, or in single choice, the plain "select photos" title is used.
			if (getPhotoDataSource().size() == 0 || (pickerMode == PickerMode.MODE_SINGLECHOICE)) {
				setTitle(AppResources.getString(R.string.TXT_SELECT_PHOTOS_TITLE));
			} else {
				// The count shown is the cart's, not photoDataSource's. For example, with a 4-tile
				// layout and 3 items the title uses TXT_SELECT_COUNT_TITLE_3 with 3 and 4; with 6
				// items, 6 > 4 switches it to TXT_SELECT_COUNT_TITLE_4 with 6.
				int count = Cart.getInstance().getCount();
				if (!TextUtils.isEmpty(seletecLayoutId)) {
					LayoutTemplate lt = LayoutManager.getInstance().getTemplateById(seletecLayoutId);
					String title = String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_3), count
							, lt.getTilePoints().size());
					if(count > lt.getTilePoints().size()) {
						int newCount = Cart.getInstance().getCount();
						// newCount is the larger of the two cart reads, so the title never shows
						// fewer items than the first read.
						if (newCount <= count) {
							newCount = count;
						}
						title = newCount == 1 ? String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_5), newCount) : String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_4), newCount);
					}
					setTitle(title);
				} else {
					setTitle(count == 1 ? String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_5), count) : String.format(AppResources.getString(R.string.TXT_SELECT_COUNT_TITLE_4), count));
				}
			}
    	} catch(Exception e){
    		ErrorLog.error(e.toString());
    	}
	}
    
    // Hands over to the next step first, then, unless in single choice, persists the last album
    // position and clears it so it is saved only once.
    private void goNextActivity() {
    	doGotoSelectLayoutPage();
    	if (!isSingleSelectMode()) {
    		if (mLastAlbumPosition != null) {
    			BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", mLastAlbumPosition.from);
    			BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
    			mLastAlbumPosition = null;
    		}
    	}
    }
    
    private void doGotoSelectLayoutPage() {
    	if (getPhotoDataSource().size() <= 0) {
    		invalidateOptionsMenu();    
    	}
    	if (internalSelectPhotoUpdater != null) {
			PhotoWillSelectReturnType ret = internalSelectPhotoUpdater.willDismissed();
			// ASK_CONFIRM_SELECT asks the user first, and only Yes finishes and calls dismissed.
			// Any other verdict that is not selectable keeps the picker open without a message.
			if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
				showConfirmDialog(ret, this, new DialogInterface.OnClickListener() {
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						if (internalSelectPhotoUpdater != null) {
				    		internalSelectPhotoUpdater.dismissed(SelectPhotoActivity.this, null);
				    	}
					}
					
				}, null);
				return;
			} else if (!ret.isSelectable()) {
				return;
			}
    	}
    	if (internalSelectPhotoUpdater != null) {
    		internalSelectPhotoUpdater.dismissed(this, null);
    	} else {
    		HomeBaseFragment.startSelectPhotoLayout(this);
    	}
    }
    
    private boolean needFilterOnResume_ = false;

    public void setTips(String tips) {
        // Does nothing while textViewTip is null; a null tip hides the view.
        if (textViewTip!=null) {
        if (tips != null) {
            textViewTip.setText(tips);
            textViewTip.setVisibility(View.VISIBLE);
        }
        else {
            textViewTip.setVisibility(View.GONE);
        }
        }
    }
    
	private boolean noPNG = false;
	private String seletecLayoutId ;
	private TextView textViewTip;

    // Tab index of the label matched as Google Photos in onGlobalLayout, or -1 when no tab has it.
    private int mIndexOfGooglePhoto = -1;
    
    // Runs the current fragment's select-all off the main thread. Its progress dialog can be
    // cancelled, and cancelling asks the fragment to stop selecting.
    private class SelectAllTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {			
			fragmentList[selectedIndex].OnSelectAllFromCurrentAlbum();
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(AppResources.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
			dlgProgress.setCancelable(true);
			dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The bounds check guards against a selectedIndex beyond the array before
					// stopSelectAll is called.
					if (selectedIndex < fragmentList.length &&
							fragmentList[selectedIndex] != null) {
						fragmentList[selectedIndex].stopSelectAll(true);
					}
					hideProgress();
				}
			});
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// After a select-all, the bottom bar is shown on a photo list and hidden
				// elsewhere; single choice always hides it. Exceptions are logged so that a
				// finished task cannot crash the screen.
				setenableSelectAll(true);
				if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
					fragmentList[selectedIndex].setBottomBarVisibleOnFlag(true);
				}else {
					fragmentList[selectedIndex].setBottomBarHide();
				}
				if (getPickerMode() == PickerMode.MODE_SINGLECHOICE){
					fragmentList[selectedIndex].setBottomBarHide();
				}
				updateTitleText();
				invalidateOptionsMenu();
				hideProgress();
				super.onPostExecute(result);
			}
			catch (Exception e) {
				ErrorLog.log(TAG, e.toString());
			}
		}
    }

    // Same flow as SelectAllTask, but the dialog cannot be cancelled, and on a photo list the
    // bottom bar is passed false afterwards.
    private class ClearAllTask extends AsyncTask<String, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(String... params) {
			final long currentTime = System.currentTimeMillis();
			fragmentList[selectedIndex].OnClearAllFromCurrentAlbum();
			setenableSelectAll(true);
			long maxtime = System.currentTimeMillis() - currentTime;
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(AppResources.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
			dlgProgress.setCancelable(false);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			hideProgress();
			updateTitleText();
			invalidateOptionsMenu();
			if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
				fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
			}else {
				fragmentList[selectedIndex].setBottomBarHide();
			}
			super.onPostExecute(result);
		}
    }

    // Clears one date group of the current album. The dialog appears only when the constructor
    // flag is set; the fragment receives the position given to the constructor.
    private class ClearAllDateTitleTask extends AsyncTask<String, Void, Boolean> {
		
		private boolean mIsShowProcessingDialog;
		private int mPosition;
		public ClearAllDateTitleTask(boolean show, int pos){
			mIsShowProcessingDialog = show;
			mPosition = pos;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			final long currentTime = System.currentTimeMillis();
			String dateTile = params[0];
			int position = Integer.valueOf(params[1]);
		
			fragmentList[selectedIndex].OnClearAllSameDateTileFromCurrentAlbum(dateTile, mPosition);
			setenableSelectAll(true);
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			if (mIsShowProcessingDialog) {
				showProgress(AppResources.getString(R.string.TXT_TITLE_CLEAR_ALL_WAITING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
				dlgProgress.setCancelable(false);
			}			
			super.onPreExecute();			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mIsShowProcessingDialog) {
				hideProgress();
			}
			if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
				fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
			}else {
				fragmentList[selectedIndex].setBottomBarHide();
			}
			updateTitleText();
	        // Below Honeycomb the support-library menu invalidation is used.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        	supportInvalidateOptionsMenu();
	        } else {
	        	invalidateOptionsMenu();
	        }
			
			super.onPostExecute(result);
		}
    }
    
    // Selects one date group. The cancellable dialog appears only when the constructor flag is
    // set; on a photo list the bottom bar is passed false afterwards.
    private class SelectAllSameDateTitleTask extends AsyncTask<String, Void, Boolean> {
		private boolean mIsShowProcessingDialog;

		public SelectAllSameDateTitleTask(boolean show){
			mIsShowProcessingDialog = show;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String dateTile = params[0];
			fragmentList[selectedIndex].OnSelectAllSameDateTitleFromCurrentAlbum(dateTile);
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			if (mIsShowProcessingDialog) {
				showProgress(AppResources.getString(R.string.TXT_TITLE_SELECT_ALL_WAITING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
				dlgProgress.setCancelable(true);
				dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (selectedIndex < fragmentList.length &&
								fragmentList[selectedIndex] != null) {
							fragmentList[selectedIndex].stopSelectAll(true);
						}
						hideProgress();
					}
				});
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (mIsShowProcessingDialog) {
					hideProgress();
				}
				setenableSelectAll(true);
				if (fragmentList[selectedIndex].getState() == ViewState.PhotoList) {
					fragmentList[selectedIndex].setBottomBarVisibleOnFlag(false);
				}else {
					fragmentList[selectedIndex].setBottomBarHide();
				}
				if (getPickerMode() == PickerMode.MODE_SINGLECHOICE){
					fragmentList[selectedIndex].setBottomBarHide();
				}
				updateTitleText();
				invalidateOptionsMenu();
				super.onPostExecute(result);
			}
			catch (Exception e) {
				ErrorLog.log(TAG, e.toString());
			}
		}
    }
    
    AlertDialog common_alert_dialog;
    // Shows a cancellable alert with a single OK button that runs the given listener.
    private void _showCommonAlertDialog(String message, String title, DialogInterface.OnClickListener buttonPressListener) {
    	if (common_alert_dialog != null && common_alert_dialog.isShowing())
    		return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setPositiveButton(R.string.TXT_OK, buttonPressListener);
        alertDialogBuilder.create().show();
    }
    
    // Created with the activity, so the delayed price retries posted to it run on the thread that
    // constructed the activity.
    Handler handler = new Handler(); 

    // mLatestAlbum and mLatestSource hold the album restored at start-up and the tab it belongs
    // to; _setPreviousSourceLocation reads mLatestSource.
    private Album mLatestAlbum;
    private Source mLatestSource;
    // The album to persist as LatestAlbum when the user leaves; it is set by selections and by
    // setLatestPosition.
    private Album mLastAlbumPosition;

    // Compares the default display's pixel width and height; equal sides count as portrait.
    public boolean isLandscape() {
        
        // Get screen orientation
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int x = metrics.widthPixels;
        int y = metrics.heightPixels;

		DebugLog.d("SelectPhotoActivity", "isLandscape--->metrics = (" + x + ", " + y + ")");
    	return x > y;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
    	try {
    		super.onConfigurationChanged(newConfig);
            // Every configuration change forces the screen back to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
	@Override
	public void update(Observable observable, Object data) {
		try {
			if (!BrowserInfo.isNetworkAvailable(this)) {
				ISelectPhotoInterface _vi = fragmentList[selectedIndex];
				if (_vi == null) {
					return;
				}
				_vi.hideProgress();
				if (_vi.getSource() != Source.Local) {
					CommonToast.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_LONG).show();
				}
			}
		}catch(Exception e){
			ErrorLog.error(e.toString());
		}
	}

    // Posts a Yes/No dialog to the main thread through the app instance. The title is used only
    // when the verdict has one; the caller's listeners handle both buttons.
    public static void showConfirmDialog(final PhotoWillSelectReturnType r, final Activity activity, final DialogInterface.OnClickListener yes, final DialogInterface.OnClickListener cancel) {
    	PurpleRainApp.getLastInstance().postInMainQuery( new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				if (r.dialogTitle != null) {
					b.setTitle(r.dialogTitle);
				}
				b.setMessage(r.dialogMessage);
				b.setPositiveButton(activity.getString(R.string.TXT_YES), yes);
				b.setNegativeButton(activity.getString(R.string.TXT_NO), cancel);
				AlertDialog dialog = b.create();
				dialog.show();
			}
    	});
    }
    AlertDialog cannotselectDialog;
    public void showCannotSelectDialog(final PhotoWillSelectReturnType r, final Activity activity){
    	PurpleRainApp.getLastInstance().postInMainQuery( new Runnable() {
			@Override
			public void run() {
				
				// At most one such dialog is shown at a time. The button reads Done instead of OK
				// only when the message equals MAXIMUN_PHOTO_ABSTRACTLAYOUT_MSG.
				if (cannotselectDialog != null && cannotselectDialog.isShowing())
					return;
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				if (r.dialogTitle != null) {
					b.setTitle(r.dialogTitle);
				}
				boolean isDismiss = false;
				b.setMessage(r.dialogMessage);
				if (!TextUtils.isEmpty(r.dialogMessage)) {
					if (r.dialogMessage.equalsIgnoreCase(AppResources.getString(R.string.MAXIMUN_PHOTO_ABSTRACTLAYOUT_MSG)))
						isDismiss = true;
				}
				b.setNegativeButton(AppResources.getString(isDismiss ? R.string.TXT_DONE : R.string.TXT_OK), null);
				cannotselectDialog = b.create();
				cannotselectDialog.show();
			}
    	});
    }
    
	AlertDialog fileTooLargeDialog;
    public void showFileTooLargeDialog(final PhotoWillSelectReturnType r, final Activity activity){
    	PurpleRainApp.getLastInstance().postInMainQuery( new Runnable() {
			@Override
			public void run() {
				// Ignored while an earlier file-too-large dialog is still showing.
				if (fileTooLargeDialog != null && fileTooLargeDialog.isShowing())
					return;
				
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				if (r.dialogTitle != null) {
					b.setTitle(r.dialogTitle);
				}
				
				b.setMessage(r.dialogMessage);				
				b.setNegativeButton(AppResources.getString(R.string.TXT_OK), null);
				fileTooLargeDialog = b.create();
				fileTooLargeDialog.show();
			}
    	});
    }
    
	// Shows a progress dialog that cannot be cancelled and waits for the local broadcast;
	// unregistering first stops the receiver from being registered twice.
	public void startWaitResotre() {
		try {
			showProgress(AppResources.getString(R.string.TXT_LOADING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
			dlgProgress.setCancelable(false);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mSaveOrderLoadFinishedReceiver);
			LocalBroadcastManager.getInstance(this).registerReceiver(mSaveOrderLoadFinishedReceiver,
					new IntentFilter("save_order_load_finished"));
		}catch (Exception e) {
			ErrorLog.error(e.toString());
		}
    }
    
    // Fires when the saved order has loaded: it hides the wait dialog and refreshes the title and
    // menu.
    private final BroadcastReceiver mSaveOrderLoadFinishedReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
    		try {
    			hideProgress();
    			updateTitleText();
    	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    	        	supportInvalidateOptionsMenu();
    	        } else {
    	        	invalidateOptionsMenu();
    	        }
    		}catch(Exception e) {
    			ErrorLog.error(e.toString());
    		}
        }
    };

    private int[] ICONS;
    // Static, so every instance shares it, and each call to initSource overwrites it.
    private static int[] ICONS_SEL;
    
    // Fixed at 12 slots, one for each tab index, so sourceList must not exceed 12 entries.
    private ISelectPhotoInterface[] fragmentList = new ISelectPhotoInterface[]{
    null,null,null,null,null,null,null,null,null,null,null,null
    };

    public boolean isbEnableSelectAll() {
        return bEnableSelectAll;
    }

    public void setenableSelectAll(boolean bEnable) {
        this.bEnableSelectAll = bEnable;
    }


	private ArrayList<Album> mSelectedAlbums = new ArrayList<Album>();
	private boolean mIsRecentMode = true;

	// Asks the Local provider for its latest albums; the Local source must have a provider.
	private void loadSelectedAlbums() {
		IGalleryProvider _iLocal = providers.get(Source.Local);
    	mSelectedAlbums = _iLocal.getLatestAlums();
	}
	
	public ArrayList<Album> getSelectedAlbums(){
		// An empty list is reloaded on every call until the provider returns albums.
		if (mSelectedAlbums.size() == 0) {
			loadSelectedAlbums();
		}
    	return mSelectedAlbums;
	}
	
    public HashMap<Source, PhotoAlbumRecycleViewAdapter> mixRecycleAdapters;
    public HashMap<Source, IGalleryProvider> providers;
    
    public boolean needorceRefresh = false;
    
    public Source getCurrentSource() {
    	Source _s = Source.Local;
    	// Falls back to Local when selectedIndex is outside sourceList.
    	try {
    		_s = sourceList[selectedIndex];
    	}catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    	return _s;
    }
    
    public Source getLastSource() {
    	Source _s = null;
    	// Returns null instead of failing when the retained index is invalid.
    	try {
    		_s = sourceList[lastSelectedIndex];
    	}catch (Exception e) {
    		ErrorLog.error(e.toString());
    	}
    	return _s;
    }
    
    // Asks the updater whether the photo may be added and shows the dialog for
    // CANNOT_SELECT_DIALOG or FILE_TOO_LARGE itself. With no updater every photo is allowed.
    public PhotoWillSelectReturnType checkPhotoAddValid(String dateTile, Photo photo, Activity ac) {
    	if(internalSelectPhotoUpdater!=null){
    		PhotoWillSelectReturnType ret = internalSelectPhotoUpdater.internalPhotoWillSelect(dateTile, photo);
    		if (ret == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
    			showCannotSelectDialog(ret, ac);
    		} else if (ret == PhotoWillSelectReturnType.FILE_TOO_LARGE) {
    			showFileTooLargeDialog(ret, ac);
    		} 
    		return ret;
    	}
    	return PhotoWillSelectReturnType.CAN_SELECT;
    }
    
    public ArrayList<String> getPhotoDataSource() {
    	// make sure DataSource is not null.
    	if (photoDataSource == null) {
    		photoDataSource = new ArrayList<String>();
    	}
    	return photoDataSource;
    }
    
    public void clearPhotoDataSource(){
    	if(photoDataSource!=null){
    		photoDataSource.clear();
    	}
    }
    
    // A pick made on this screen takes priority over one made elsewhere. Keys are photo ids alone,
    // so two photos with the same id count as one pick whatever their source.
    public BorderImageView.BORDER_IMAGE_STATUS isSelectedPhoto(Photo photo) {
    	if (photo == null) {
    		return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    	}
    	String dataSourceKey = getDataSourceKeyBySourceType(photo);
    	if (getPhotoDataSource().contains(dataSourceKey)) {
    		return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
    	} else if(bookPhotoDataSource.contains(dataSourceKey)){
    		return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
    	}
    	return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    }
    
    public void onPhotoSelected(String dateTile, Photo photo) {
    	if (photo == null) {
    		return;
    	}
    	String dataSourceKey = getDataSourceKeyBySourceType(photo);
		// The contains check keeps each key in the list at most once.
		if (!getPhotoDataSource().contains(dataSourceKey)) {
			getPhotoDataSource().add(dataSourceKey);
		}
    	if (internalSelectPhotoUpdater != null) {
    		internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
    	}
    }

    public boolean onPhotoIsUnselected(String dateTile, Photo photo, Album album) {
    	if (photo == null) {
    		return false;
    	}
    	String dataSourceKey = getDataSourceKeyBySourceType(photo);
    	// Photos picked elsewhere cannot be unselected here, and false is returned for them.
    	if(getBookPhotoDataSource().contains(dataSourceKey)){
    		return false;
    	}
    	if (getPhotoDataSource().contains(dataSourceKey)) {
    		getPhotoDataSource().remove(dataSourceKey);
    		if (internalSelectPhotoUpdater != null) {
    			internalSelectPhotoUpdater.internalPhotoUnselected(dateTile, photo, album);
    		}
    		if(getBookPhotoDataSource().contains(dataSourceKey))
    			getBookPhotoDataSource().remove(dataSourceKey);
    		return true;
    	}
    	return false;
    }
    
    // Handles a tap on a thumbnail and returns the border state the grid should draw. The first
    // Instagram photo tapped shows a one-time info dialog. The rest depends on pickerMode, and any
    // mode not handled returns NONE_SELECTED.
    public BorderImageView.BORDER_IMAGE_STATUS onPhotoIsClicked(final String dateTile, final Photo photo, final Album latestPosition) {
    	if (photo != null){
    		if (photo.from == Source.Instagram) {
    			if(PreferenceStore.instance().getBoolean(INSTARAM_WARN_DIALOG_SHOWED, false) == false) {
    			_showCommonAlertDialog(AppResources.getString(R.string.TXT_INSTAGRAM_INFO_MESSAGE)
    									, AppResources.getString(R.string.TXT_INSTAGRAM_INFO_TITLE), new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {	
    				}
    			});
    			PreferenceStore.instance().putBoolean(INSTARAM_WARN_DIALOG_SHOWED, true);
    			}
    		}
    	}
    	
    	// Multi-select toggle. A second tap unselects; the returned state can still be
    	// OTHER_PAGE_SELECTED if the photo was picked elsewhere too.
    	if (pickerMode == PickerMode.MODE_SELECTPHOTO) {
        	BorderImageView.BORDER_IMAGE_STATUS	ret = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        	if (photo == null) {
        		return ret;
        	}
    		
        	final String dataSourceKey = getDataSourceKeyBySourceType(photo);
    		if (getPhotoDataSource().contains(dataSourceKey)) {
    			getPhotoDataSource().remove(dataSourceKey);
        		if (internalSelectPhotoUpdater != null) {
        			internalSelectPhotoUpdater.internalPhotoUnselected(dateTile, photo, latestPosition);
        		}
        		ret = isSelectedPhoto(photo);
    		} else {
    			// With a confirm verdict, this call returns NONE_SELECTED; Yes later adds the
    			// photo and refreshes the adapter for its source, while No moves on through
    			// onNextPressed.
    			if (internalSelectPhotoUpdater != null) {
    				PhotoWillSelectReturnType r = checkPhotoAddValid(dateTile, photo, this);
    				if (r.isSelectable()) {
    					if (!getPhotoDataSource().contains(dataSourceKey)) {
    						getPhotoDataSource().add(dataSourceKey);
    					}
    					ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
                		internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
    				}
    				else if (r == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
    					showConfirmDialog(r, this, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!getPhotoDataSource().contains(dataSourceKey)) {
									getPhotoDataSource().add(dataSourceKey);
								}
								internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
								mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
								updateTitleText();
								dialog.dismiss();
							}
    					}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								onNextPressed();
							}
    						
    					});
    				}
    			} else {
					if (!getPhotoDataSource().contains(dataSourceKey)) {
						getPhotoDataSource().add(dataSourceKey);
					}
    				ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
    			}
    		}
    		return ret;
    	} else if (pickerMode == PickerMode.MODE_SINGLECHOICE_NODUPLICATE) {
        	BorderImageView.BORDER_IMAGE_STATUS	ret = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        	if (photo == null) {
        		return ret;
        	}
    		
        	final String dataSourceKey = getDataSourceKeyBySourceType(photo);
				if (internalSelectPhotoUpdater != null) {
					PhotoWillSelectReturnType r = checkPhotoAddValid(dateTile, photo, this);
					if (r.isSelectable()) {
						// A confirmed duplicate is added and closes the screen with no face
						// result; the tap itself returns OTHER_PAGE_SELECTED.
						if(isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED){
							alertAlreadySelectMessage(dateTile, photo, latestPosition, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									getPhotoDataSource().add(dataSourceKey);
									internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
									mLastAlbumPosition = latestPosition;
									
									int _pos = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
									if (_pos != -1) {
										mixRecycleAdapters.get(photo.from).notifyItemChanged(_pos);
									} else {
										mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
									}
									
	        				        if (photo.from != sourceList[selectedIndex]) {
	        				        	mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
	        				        }
	        				        
	        				    	updateTitleText();

	        				        dismiss(null);
								}
								
							});
							return BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
						}
						// A new pick runs face detection, and only its callback notifies the
						// updater and closes the screen; PAGE_SELECTED is returned at once.
						if (!getPhotoDataSource().contains(dataSourceKey)) {
							getPhotoDataSource().add(dataSourceKey);
    						doFaceDetect(photo, new FaceDetectListener(){
        						public void onPostFaceDetect(WDFaceResult faceResult) {
        							internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, faceResult);
        						    dismiss(faceResult);
        						}
    						});
							
    						ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
						} else {
							getPhotoDataSource().remove(dataSourceKey);
    						if (internalSelectPhotoUpdater != null) {
    							internalSelectPhotoUpdater.internalPhotoUnselected(dateTile, photo, latestPosition);
    						}
    						ret = isSelectedPhoto(photo);
						}
					}
				} 
				return ret;
    	}
    	else if (pickerMode == PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE){
        	BorderImageView.BORDER_IMAGE_STATUS	ret = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        	if (photo == null) {
        		return ret;
        	}
    		
        	final String dataSourceKey = getDataSourceKeyBySourceType(photo);
			if (internalSelectPhotoUpdater != null) {
				PhotoWillSelectReturnType r = checkPhotoAddValid(dateTile, photo, this);
				if (r.isSelectable()) {
					if(isSelectedPhoto(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED){
						alertAlreadySelectMessage(dateTile, photo, latestPosition, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								getPhotoDataSource().add(dataSourceKey);
								internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
								mLastAlbumPosition = latestPosition;
								
								int _pos = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
								if (_pos != -1) {
									mixRecycleAdapters.get(photo.from).notifyItemChanged(_pos);
								} else {
									mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
								}
								
        				        if (photo.from != sourceList[selectedIndex]) {
        				        	mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
        				        }
        				        
        				    	updateTitleText();
							}
							
						});
						// Returns the state before the user answers the dialog; the positive
						// button refreshes the grid afterwards.
						return isSelectedPhoto(photo);
					}
					else if (!getPhotoDataSource().contains(dataSourceKey)) {
						getPhotoDataSource().add(dataSourceKey);
						ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
						mLastAlbumPosition = latestPosition;
						internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, null);
					}  else {
						getPhotoDataSource().remove(dataSourceKey);
    					if (internalSelectPhotoUpdater != null) {
    						internalSelectPhotoUpdater.internalPhotoUnselected(dateTile, photo, latestPosition);
    					}
    					ret = isSelectedPhoto(photo);
					}
				}
				else if (r == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
					showConfirmDialog(r, this, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							if (!getPhotoDataSource().contains(dataSourceKey)) {
								getPhotoDataSource().add(dataSourceKey);
							}
							mLastAlbumPosition = latestPosition;
							doFaceDetect(photo, new FaceDetectListener(){
    							public void onPostFaceDetect(WDFaceResult faceResult) {
    								if (internalSelectPhotoUpdater != null) {
    									internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, faceResult);
    								}
	        						
	        						int _pos = mixRecycleAdapters.get(photo.from).getPositionFromPhoto(photo);
	        				    	if (_pos != -1) {
	        				    		mixRecycleAdapters.get(photo.from).notifyItemChanged(_pos);
	        				    	} else {
	        				    		mixRecycleAdapters.get(photo.from).notifyDataSetChanged();
	        				    	}
	        				        if (photo.from != sourceList[selectedIndex]) {
	        				        	mixRecycleAdapters.get(sourceList[selectedIndex]).notifyDataSetChanged();
	        				        }
	        				        
	        				    	updateTitleText();
	        				    	
	        				    	dialog.dismiss();
	        						
    							}
							});
						}
						
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							onNextPressed();
						}
						
					});
					ret = isSelectedPhoto(photo);
				} 
				else if (r == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG){
					return isSelectedPhoto(photo);
				}
			} else {
				if (!getPhotoDataSource().contains(dataSourceKey)) {
					getPhotoDataSource().add(dataSourceKey);
				}
				ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
			}
			return ret;
    	}
    	else if (pickerMode == PickerMode.MODE_SINGLECHOICE) {
        	BorderImageView.BORDER_IMAGE_STATUS	ret = BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
        	if (photo == null) {
        		return ret;
        	}
        	// With no updater the photo is shown as selected but not recorded, and the screen
        	// stays open.
        	if (internalSelectPhotoUpdater == null) {
    			return BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
    		}
        	
			PhotoWillSelectReturnType r = checkPhotoAddValid(dateTile, photo, this);
			if (r.isSelectable()) {
				// Single choice keeps at most one entry. The list is cleared, then the new photo's
				// key is added. Face detection runs and the picker closes once it finishes.
				clearPhotoDataSource();
				if (!getPhotoDataSource().contains(getDataSourceKeyBySourceType(photo))) {
					getPhotoDataSource().add(getDataSourceKeyBySourceType(photo));
				}
				
				ret = BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED;
				doFaceDetect(photo, new FaceDetectListener(){
					public void onPostFaceDetect(WDFaceResult faceResult) {
						internalSelectPhotoUpdater.internalPhotoSelected(dateTile, photo, faceResult);
					    dismiss(faceResult);
					}
				});
			}
			return ret;
    	}
    	return BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED;
    }
    
    // The result is set and the activity finished before the updater is told, so the updater sees
    // the picker already closing.
    public void dismiss(WDFaceResult faceResult) {
    	setResult(RESULT_OK);
    	finish();
    	
    	if (internalSelectPhotoUpdater != null) {
    		internalSelectPhotoUpdater.dismissed(SelectPhotoActivity.this, faceResult);
    	}
    }
    
    // Loads the cached face result, or detects it in the background, while showing a progress dialog
    private void doFaceDetect(final Photo photo, final FaceDetectListener listener) {
    	// Reads the cached face result and shows a loading dialog that cannot be cancelled before
    	// work starts. Detection runs in the background only on a cache miss, and the listener
    	// always receives the final result, which may be null.
    	new SimpleAsyncTask() {
    		private WDFaceResult mResult;
    		ProgressDialog pb;

    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			// On a finishing activity no dialog is shown and no cache is read, so detection
    			// still runs and the listener is still called.
    			if (SelectPhotoActivity.this.isFinishing()) {
    				return;
    			}
    			mResult = FaceDetector.getInstance().getCachedResult(photo);
    			pb = new ProgressDialog(SelectPhotoActivity.this);
    			pb.setMessage(AppResources.getString(R.string.TXT_LOADING));
    			pb.setCancelable(false);
    			pb.setCanceledOnTouchOutside(false);
    			pb.show();
    		}

    		@Override
    		protected void doInBackground() {
    			if (mResult == null) {
    				mResult = FaceDetector.getInstance().detect(photo);
    			}
    		}

    		@Override
    		protected void onPostExecute() {
    			if (!SelectPhotoActivity.this.isFinishing()) {
    				if (pb != null) {
    					pb.dismiss();
    				}
    			}
    			if (listener != null) {
    				listener.onPostFaceDetect(mResult);
    			}
    		}
    	}.execute();
    }
    
    // Keys of photos picked elsewhere; initUI replaces it with the updater's preview list in the
    // no-duplicate modes.
    private ArrayList<String> bookPhotoDataSource = new ArrayList<String>();
    public ArrayList<String> getBookPhotoDataSource(){
    	return bookPhotoDataSource;
    }
    
    // Continues from the selection. An empty selection either cancels, in the no-duplicate modes,
    // or shows a toast. Otherwise it may show a one-time promo overlay, then moves on once prices
    // are ready and the network is up.
    public void onNextPressed() {
        int photoSize = getPhotoDataSource().size();
		if (photoSize <= 0) {  
			// In the no-duplicate modes, leaving with nothing picked counts as a cancel.
			if((pickerMode == PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE) 
					|| pickerMode == PickerMode.MODE_SINGLECHOICE_NODUPLICATE ){
				super.onBackPressed();
				if(internalSelectPhotoUpdater != null) {
					internalSelectPhotoUpdater.cancelled();
				}
			}else if (StagePayConfig.isET() && !FPABTest.isVariationBaseline("et_bundle_any_15") && TextUtils.isEmpty(Account.getLastOrderNo())) {
				CommonToast.makeText(this, AppResources.getString(R.string.select_photos_to_continue_ET), Toast.LENGTH_SHORT).show();
			} else {
				CommonToast.makeText(this, AppResources.getString(R.string.select_photos_to_continue), Toast.LENGTH_SHORT).show();
			}
        } else {
        	// Plain single choice is not handled here, because it closes from onPhotoIsClicked.
        	if (pickerMode == PickerMode.MODE_SELECTPHOTO || pickerMode == PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE || pickerMode == PickerMode.MODE_SINGLECHOICE_NODUPLICATE) {

				boolean shouldShowSelectPhotoEditPrintOverlay = (DeveloperPreferences.getRemind10PhotosDeeplink() || DeveloperPreferences.getRemind10PhotosServer());
				// The first non-empty selection count is stored once; a value at or below 0 counts
				// as not yet set.
				if(Cart.getInstance().getInitialSelectPhotoCount() <= 0) {
					Cart.getInstance().setInitialSelectPhotoCount(photoSize);
				}
				// The overlay replaces moving on, so the user must press Next again. For example,
				// 8 photos with no previous order show it once; 11 photos skip it.
				if(shouldShowSelectPhotoEditPrintOverlay && TextUtils.isEmpty(Account.getLastOrderNo())
						&& !Cart.getInstance().isSelectPhotoOverlayShown() && photoSize <= 10) {
					PromoOverlayDialog dialog = new PromoOverlayDialog(this) {
						@Override
						protected String getUrl() {
							return Preference.urlSelectPhotoOverlay();
						}
					};
					dialog.show();
					Cart.getInstance().setSelectPhotoOverlayShown(true);
					JallaTorAPI.getsInstance().trackGetSelectPhotoNumbers(photoSize,
							"select_photo", new JallaTorAPI.APICallBack() {
								@Override
								public void onSuccess(JSONObject errorObject) {
									DebugLog.d("trackGetSelectPhotoNumbers-onSuccess", errorObject != null ? errorObject.toString() : "");
								}

								@Override
								public void onFailed(JSONObject errorObject) {
									DebugLog.d("trackGetSelectPhotoNumbers-onFailed", errorObject != null ? errorObject.toString() : "");
								}
							});
					TrackerHelper.trackingMixpanelPhotoSelected(photoSize);
					return;
				}
				
				// Without prices the user waits on a progress dialog while DeveloperPreferences
				// updates; priceReadyNow then continues or offers a retry.
				if (DeveloperPreferences.isReady()) {
		    		boolean _isNetworkAvailable =  BrowserInfo.isNetworkAvailable(this);
		    		if (!_isNetworkAvailable) {
		    			CommonToast.makeText(SelectPhotoActivity.this, R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
		    		} else {
		    			DropboxThumbnailCacher.sharedController().ShutDown();
		    			goNextActivity();
		    			TrackerHelper.trackFacebookEvent(this, "Selected Photos", photoSize);
		    			TrackerHelper.trackingMixpanelPhotoSelected(photoSize);
		    		}
				} else {
					showProgress(AppResources.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
					DeveloperPreferences.requestUpdate(this::priceReadyNow, null);
				}
        	}
        }
    }
    
    @Override
    public void onBackPressed() {
    	// With no fragment for the current tab, the activity closes and reports cancelled().
    	try {
    		ISelectPhotoInterface _vi = fragmentList[selectedIndex];
    		if(_vi==null){
    			super.onBackPressed();
    			if(internalSelectPhotoUpdater != null) {
    				internalSelectPhotoUpdater.cancelled();
    			}
    		} else if (!_vi.goBackIfNeeded()) {

    			// Reached only when the fragment did not handle back itself. The project is synced
    			// with the cart, the last album is persisted unless in single choice, and the
    			// updater is told the picker was cancelled.
    			if(TileProjectManager.getInstance().getProject()!=null){
    				TileProjectManager.getInstance().getProject().syncWithCart();
    			}
                super.onBackPressed();
                if (!isSingleSelectMode()) {
    		    	if (mLastAlbumPosition != null) {
    		    		BaseGalleryProvider.saveAlbumToPersitData(mLastAlbumPosition, "LatestAlbum", mLastAlbumPosition.from);
    		    		BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
    		    		mLastAlbumPosition = null;
    		    	}
    			}
    			if(internalSelectPhotoUpdater != null) {
    				internalSelectPhotoUpdater.cancelled();
    			}
            }
    	}
    	catch (Exception e) {
    		// Any failure is reported through ErrorLog.sendExceptionToGA instead of crashing the
    		// back press.
    		ErrorLog.sendExceptionToGA(e);
    	}
    }

    // The message depends on the network: with no connection it shows the network error, otherwise
    // the server error. Later does nothing, and Again retries the price request after 300 ms.
    private void onGetPriceFailed() {
    	try {
	    	boolean _isNetworkAvailable = BrowserInfo.isNetworkAvailable(PurpleRainApp.getLastInstance());
			String err2show = "";
	    	if (!_isNetworkAvailable) {
	    		err2show = AppResources.getString(R.string.DLG_TEXT_PAYPAL_NETWORK_ERROR);
	    	} else {
	    		err2show = AppResources.getString(R.string.DLG_TEXT_JALLATOR_SERVER_ERROR);
	    	}
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	        alertDialogBuilder.setTitle(R.string.strGetPriceErrorTitle).setMessage(err2show)
	       .setNegativeButton(R.string.strGetPriceErrorLater, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
	        	
	        }).setPositiveButton(R.string.strGetPriceErrorAgain, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Runnable r = new Runnable() {
				        @Override
				        public void run() {
				    		showProgress(AppResources.getString(R.string.DLG_TITLE_CONNTECTING_TO_SERVER), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
				        	DeveloperPreferences.requestUpdate(SelectPhotoActivity.this::priceReadyNow, null);
				        }
				    };
				    handler.postDelayed(r, 300);
				}
	        	
	        }); 
	        AlertDialog alertDialog = alertDialogBuilder.create();

	        alertDialog.show();
		    	    }catch (Exception e) {
		    	    	ErrorLog.log(TAG, e.toString());
		    	    }
    }

	// Callback from DeveloperPreferences.requestUpdate. After 300 ms it hides the wait dialog and
	// either moves on or shows the retry dialog.
	@Override
	public void priceReadyNow() {
		try {
			Runnable r = new Runnable() {
		        @Override
		        public void run() {
		        	hideProgress();
					if (DeveloperPreferences.isReady()) {
						DropboxThumbnailCacher.sharedController().ShutDown();
						goNextActivity();
					} else {
						onGetPriceFailed();
					}
		        }
		    };
		    handler.postDelayed(r, 300);
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

    // The help item is always added. Every mode except single choice gets Done for the pop
    // no-duplicate mode and Next or continue otherwise, with continue used when
    // AppResources.isFR() holds.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	int count = getPhotoDataSource().size();
        addHelpMenuItem(menu);

    	if (!isSingleSelectMode()) {
    		if (getPickerMode() == PickerMode.MODE_SELECTPHOTO_POP_NODUPLOICATE)
    			ActionBarHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
    		else 
    			ActionBarHelper.CommonMenuCreation(menu, AppResources.isFR() ? R.string.commmon_continue : R.string.TXT_NEXT, -1);
    	}
    	for (int i = 0; i < menu.size(); i++) {
    		menu.getItem(i).getItemId();    		
    	}
        // fragmentList is null after onDestroy, hence the check before indexing it.
        if (fragmentList != null && fragmentList[selectedIndex] == null) {
    		return true;
        }
        if (isSingleSelectMode()) {
            return super.onCreateOptionsMenu(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }    
    
    // Every item counts as handled: Next continues, home acts as back, 10001 opens the help sheet,
    // and anything else goes to ActionBarHelper.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            onNextPressed();
        }
        else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == 10001) {
			showDefaultHelpSheet();
		} else {    
	    	ActionBarHelper.CommangMenuOperation(this, this, 0, item);
        }
        return true;
    }
    
	// Only the Local and Picasa tabs can report a whole date group as selected; every other source
	// answers false.
	public boolean isAllSameDateTileSelected(String mDateTakenTitle) {
        if (fragmentList[selectedIndex].getSource() == Source.Local
                || fragmentList[selectedIndex].getSource()== Source.Picasa) { 
        } 
        else {
            return false;
        }
        
        return fragmentList[selectedIndex].isSameTitleAllSelected(mDateTakenTitle);
	}
	
	// Info dialog that the back key cannot dismiss; OK only closes it.
	private void alertETBundleAny15() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setMessage(R.string.TXT_DLG_MESSAGE_ET_BUNDLEANY15_SELECTPHOTO);
		alertDialogBuilder.setTitle(R.string.TXT_SELECT_PHOTOS_TITLE);
		alertDialogBuilder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog,int which) {
			} 
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	// Yes runs the given listener; Cancel, or the back key being blocked, leaves the selection
	// unchanged.
	private void alertAlreadySelectMessage(String dateTile, Photo photo, Album latestPosition,
			DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setMessage(R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED);
		alertDialogBuilder.setTitle(R.string.TXT_DLG_TITLE_ALREADY_SELECTED);
		alertDialogBuilder.setPositiveButton(R.string.TXT_YES, clickListener).setNegativeButton(R.string.TXT_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	// Same dialog built on any context, so that callers outside this activity can show it.
	public void alertAlreadySelectMessageByContext(Context context, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setCancelable(false);

		alertDialogBuilder.setMessage(R.string.TXT_DLG_MESSAGE_ALREADY_SELECTED);
		alertDialogBuilder.setTitle(R.string.TXT_DLG_TITLE_ALREADY_SELECTED);
		alertDialogBuilder.setPositiveButton(R.string.TXT_YES, clickListener).setNegativeButton(R.string.TXT_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}

				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	public void setRecentMode(boolean isRecentMode) {
		mIsRecentMode = isRecentMode;
		
	}

	public boolean isRecentMode () {
		return mIsRecentMode;
	}
    
    // The selection key is the photo id alone; every lookup in both selection lists goes through
    // this method.
    private String getDataSourceKeyBySourceType(Photo photo) {
    	return photo.id;
    }

}
