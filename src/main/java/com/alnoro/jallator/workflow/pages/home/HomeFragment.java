/*
 * Drives the home screen, which shows either an onboarding video or a looping pager of welcome
 * images. onCreateView and refreshWelcome choose between them from the app's version check and an
 * A/B flag. The static path sizes the get-started area and builds an adapter holding the first
 * image. It then decodes the rest on a worker thread and swaps in a full adapter, with a timed
 * auto-scroll posted on a shared Handler. The video path picks a raw resource by device type and
 * region, shows a captured frame until playback renders, and saves the playback position in the
 * application object so playback can resume. onResume, onPause and onDestroy start, stop and tear
 * down the shared Handler, the scroller swap and the video state.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.info.PTSliderText;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppLogger;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.DeveloperActions;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.view.MutedVideoView;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.entry.WelcomeResources;
import com.alnoro.jallator.workflow.pages.entry.WelcomeSource;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.DurationScroller;
import com.alnoro.wrenda.commonlibrary.tools.LoopViewPager;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.fptiles.ww.R;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends HomeBaseFragment implements PTSliderText.SlideUpdateObserver
{
	private static final String		TAG					= "HomeFragment";
	/**
	 * Static, so it is shared by every instance in the process; onPause clears it, and after that
	 * a finished video is no longer reported as an onboarding completion.
	 */
	private static boolean			onboardingActive	= true;
	/**
	 * Set only on the video path; pauseVideo and savePlaybackPosition do nothing while it is null,
	 * so the static path never touches the video.
	 */
	private Uri						videoUri;
	/**
	 * Raw resource currently loaded; the error listener compares it with the three 720x1016
	 * resources to decide whether another attempt is still possible.
	 */
	private int						videoRawResId;
	private View					rootView;
	private TextView				getStartedText;
	private LiveText				bannerView;
	protected RelativeLayout		debugLogLayout;
	protected TextView				debugLogView;
	protected Button				debugLogClearButton;
	protected LoopViewPager			viewPager;
	protected WelcomePagerAdapter	adapter;
	protected PageIndicator			pageIndicator;
	protected WelcomeSource			welcomeResource;
	protected Bitmap				previewBitmap;
	/**
	 * Runs the auto-scroll steps on the main thread; onDestroy sets it to null, and the UI step in
	 * loadBitmaps recreates it if needed.
	 */
	protected Handler				handler				= new Handler();
	/**
	 * Created by loadBitmaps only when there is more than one page; it reposts itself, so it stops
	 * only when callbacks are removed from handler.
	 */
	protected Runnable				autoScrollRunnable;
	/**
	 * Counter fed to the auto-scroll step and incremented on each step; every touch, pause and
	 * destroy resets it to 2, the value that always gets the full 7-second delay.
	 */
	protected int					currentPage			= 2;
	/**
	 * Last index reported by the page indicator listener.
	 */
	protected int					selectedPage		= 1;
	/**
	 * Decoded welcome images keyed by page index; the worker thread in loadBitmaps and
	 * setupAdapter write it, and each new adapter copies it.
	 */
	SparseArray<Bitmap>				bitmapCache			= new SparseArray<Bitmap>();
	WelcomeSource.WelcomePage[]		welcomeResources	= null;
	/**
	 * Handed to each adapter, which allocates its own array when this is null.
	 */
	WelcomeImageView[]				welcomeImageViews;
	private MutedVideoView			videoView;
	private ImageView				screenshotView;
	protected InviteEarnDialog		loadingDialog;
	private RelativeLayout			videoLayout;

	/**
	 * Factor that stretches a captured video frame to the screen width; kept so pauseVideo can
	 * scale later frames the same way.
	 */
	private float					screenshotScale		= 1.f;
	//this is for developer, do not show to other people
	private long					lastTapTime			= 0;
	/**
	 * Taps counted in the current 30-second window of the developer hook in onGetStartedClicked.
	 */
	private long					tapCount			= 0;

	/**
	 * ViewPager's own scroller, saved so a touch can put it back and user swipes keep the default
	 * speed.
	 */
	protected Scroller				scroller;
	/**
	 * Reflected handle on ViewPager's private mScroller field, used to swap scrollers at run time.
	 */
	protected Field					scrollerField;
	/**
	 * Scroller installed for automatic page changes; onCreateView sets its duration to 500 ms.
	 */
	protected DurationScroller		fixedSpeedScroller;
	protected RelativeLayout		rootLayout;
	List<PTSliderText.Slide>		slides = new ArrayList<>();
	/**
	 * Decodes every welcome image on a new thread, then on the UI thread replaces the adapter,
	 * wires the indicator and starts auto-scroll. skipLoad skips only the decode; the UI step
	 * still runs when the cache is already full.
	 */
	private void loadBitmaps(boolean skipLoad) {
		// Read here, on the calling thread, so the rebuilt adapter can restore the page the user
		// was on.
		final int currentItem = viewPager.getCurrentItem();
		new Thread(new Runnable() {
			public void run() {
				try {
					if (welcomeResource == null) {
						ScreenLog.e(TAG, "run: m_welcomeResource == null");
						// Returning here also skips the UI step, so nothing is rebuilt without a
						// page source.
						return;
					}

					// Decoding runs only when pages were never loaded or the cache holds fewer
					// bitmaps than pages, such as the single image left by setupAdapter. It never
					// runs when skipLoad is true.
					if ((welcomeResources == null || (bitmapCache != null 
							&& welcomeResources != null
							&& bitmapCache.size() < welcomeResources.length)) && !skipLoad){
						// The cache is rebuilt from scratch, so the first image is decoded again
						// along with the rest.
						bitmapCache.clear();
						welcomeResources = welcomeResource.getPages();
						for (int i = 0; welcomeResources != null && i < welcomeResources.length; i++) {
							if (bitmapCache.get(i) == null) {
								Bitmap bitmap = getBitmapForResource(welcomeResources[i].resourceId);
								// A failed decode is left out; the cache then stays shorter than
								// the page list, and the UI step below builds no adapter.
								if (bitmap != null) {
									bitmapCache.put(i, bitmap);
								}

							}
						}
					}

				} catch (Exception e) {
					// The error is reported and logged, and the UI step below still runs.
					AppLogger.sendExceptionToGA(e);
					ScreenLog.e(TAG, "run: " + e.getMessage());
				}
				// getActivity() is null once the fragment is detached, and the UI step is then
				// dropped.
				if (getActivity() != null) {

					getActivity().runOnUiThread(new Runnable() {
						public void run() {

							// The full adapter is built only when every page has a bitmap.
							if (bitmapCache != null && welcomeResources != null&& bitmapCache.size() >= welcomeResources.length) {
								// The adapter copies the cache into its own SparseArray, so later
								// clears of bitmapCache do not empty it.
								adapter = new WelcomePagerAdapter(welcomeImageViews,welcomeResources,  bitmapCache, slides, getActivity(), HomeFragment.this);
								if(viewPager != null && adapter != null) {
									viewPager.setAdapter(adapter);
								}
								if(pageIndicator != null) {
	 								pageIndicator.setViewPager(viewPager);
								
									pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										
										@Override
										public void onPageSelected(int index) {
											if(selectedPage != index){
												selectedPage = index;
									 		}
											 
										}
										
										@Override
										public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
											
										}
										
										@Override
										public void onPageScrollStateChanged(int state) {
										}
									});
								}
								
			 					
								adapter.notifyDataSetChanged();
			 					try {
			 						// Restores the index captured before the thread started.
			 						viewPager.setCurrentItem(currentItem);
			 						if(handler == null){
			 							handler = new Handler();
			 						}
			 						// Auto-scroll starts only once: an existing runnable is kept,
			 						// and a single-page source cancels every pending post instead.
			 						if (autoScrollRunnable == null && welcomeResource.getPageCount() > 1) {
										autoScrollRunnable = new Runnable() {
			 								public void run() {
			 									
												// Each step reposts itself before moving the page.
												// With currentPage 2 the next step waits 7000 ms;
												// after that, a step whose
												// toRealPosition(currentPage, 4) is 0 posts the next
												// one with no delay.
												if(currentPage == 2 || LoopViewPager.toRealPosition(currentPage, 4)!=0){
													handler.postDelayed(this, 7000);
												}else{
													handler.postDelayed(this, 0);
												}
												// Post-increment: the page is chosen from the old
												// counter, so the first step uses 2 and the next
												// step sees 3.
												viewPager.setCurrentItem(LoopViewPager.toRealPosition(currentPage++, 4), true);
 		 									}
			 							};
			 							handler.post(autoScrollRunnable);
									}else if(welcomeResource.getPageCount() <= 1){
										if(handler != null){
											handler.removeCallbacksAndMessages(null);
	
										}
										autoScrollRunnable = null;
									}
			 					} catch (Exception e) {
			 						e.printStackTrace();
			 					}
							}
						}
					});

				}
			}
		}).start();
 	}

	/**
	 * Shows the first welcome image at once. The cache is cut to that one bitmap, so the adapter
	 * reports one page until loadBitmaps installs the full set. A cache of three or more bitmaps
	 * is kept as it is.
	 */
	private void setupAdapter() {
		if(bitmapCache.size() >= 3){
			
			return;
		}
		bitmapCache.clear();
		
		// Only page 0 is decoded here, on the calling thread.
		Bitmap bitmap = getBitmapForResource(welcomeResource.getPages()[0].resourceId);
		bitmapCache.put(0, bitmap);
		welcomeResources = welcomeResource.getPages();
		adapter = new WelcomePagerAdapter(welcomeImageViews, welcomeResources, bitmapCache, slides, getActivity(), this);
		adapter.notifyDataSetChanged();
		viewPager.setAdapter(adapter);
 	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		welcomeResource = WelcomeResources.createWelcomeResource();
		handler = new Handler();
		slides = PTSliderText.getSlideList(this);
		rootView = inflater.inflate(R.layout.welcome_home_fragment, container, false);
		
		debugLogLayout = (RelativeLayout) rootView.findViewById(R.id.debuglogLayout);
		if(debugLogLayout!=null){	
			debugLogView = (TextView) rootView.findViewById(R.id.debuglogView);
			debugLogClearButton = (Button) rootView.findViewById(R.id.debuglogClearBtn);
			debugLogClearButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ScreenLog.clearScreenLog();
					debugLogView.setText(ScreenLog.getScreenLog());
				}
			});
		}	
		
		updateDebugLog();
		bannerView = (LiveText) rootView.findViewById(R.id.homeBannerView);
 
		viewPager = (LoopViewPager) rootView.findViewById(R.id.welcome_fragment_viewpager);
		// Swiping is allowed only when there is more than one page.
		viewPager.setSwipeEnabled(welcomeResource.getPageCount() > 1);

 		if (pageIndicator != null && pageIndicator instanceof View) {
 			( (View) pageIndicator).setVisibility(welcomeResource.getPageCount() > 1? View.VISIBLE: View.INVISIBLE);
 		}

		// Swaps ViewPager's private scroller for a DurationScroller by reflection and keeps the
		// original. Any failure is ignored, and the pager then keeps its default scroller.
		try {
			scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			fixedSpeedScroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
			scroller = (Scroller) scrollerField.get(viewPager);
			scrollerField.set(viewPager, fixedSpeedScroller);
			// Automatic page changes then take 500 ms.
			fixedSpeedScroller.setDuration(500);
		} catch (Exception e) {
	}
		pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		videoLayout =(RelativeLayout) rootView.findViewById(R.id.video_layout) ;
		videoView = (MutedVideoView) rootView.findViewById(R.id.video_view) ;
		screenshotView = (ImageView) rootView.findViewById(R.id.screenshots_view);
		rootLayout  = (RelativeLayout) rootView.findViewById(R.id.root_layout) ;
		
		getStartedText = (TextView) rootView.findViewById(R.id.homegetstart);
		getStartedText.setText(RegionHelper.getString(R.string.TXT_GET_STARTED));
		applyGetStartedColor();
		
		ServerApi.getsInstance().trackPoStatus("enter_screen", "home", null);
		
		// refreshWelcome repeats this test; both branches size the get-started area and wire its
		// click.
		if (PurpleRainApp.getLastInstance().versionChecked && FPABTestHelper.isHomeVideoBaseline()) {
			showVideoWelcome(rootView);
		}
		else {
			showStaticWelcome(rootView);
		}
		

		return rootView;
	}
	
	/**
	 * Does nothing until onCreateView has inflated rootView.
	 */
	public void applyGetStartedColor() {
		if(rootView != null) {
			rootView.findViewById(R.id.layout_getstart).setBackgroundColor(getResources().getColor(FBYActivity.getThemeColor()));
		}
	}
	
	/**
	 * adapter must already exist, since its slides are replaced before the welcome path runs
	 * again.
	 */
	public void refreshWelcome() {
		if (viewPager != null) {
			viewPager.removeAllViews();
		}
 		slides = PTSliderText.getSlideList(this);
		adapter.setSlides(slides);
		welcomeResource = WelcomeResources.createWelcomeResource();
 		if (PurpleRainApp.getLastInstance().versionChecked && FPABTestHelper.isHomeVideoBaseline()) {
			showVideoWelcome(rootView);
		}
		else {
			showStaticWelcome(rootView);
		}
 	}
	private void showStaticWelcome(View view) {
		videoLayout.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		((CirclePageIndicator) pageIndicator).setVisibility(View.VISIBLE);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the first image's size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(),
						welcomeResource.getPages()[0].resourceId, options);
		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;
		SizeF scrSize = LegacyUtils.getRealScreenSize();
		int adjustedHeight = (int) scrSize.height;
		int adjustedWidth = (int) scrSize.width;
		// Height of the first image when scaled to the screen width, in integer arithmetic: a
		// 1080x1440 image on a 1440-wide screen gives 1440*1440/1080 = 1920.
		int a = originalHeight * adjustedWidth;
        double newHeight = a / originalWidth;
 		sizeGetStartLayout(view, adjustedHeight, (int) newHeight);
		// setupAdapter shows the first image at once, and loadBitmaps then fills in the rest in
		// the background.
		setupAdapter();
		loadBitmaps(false);
 	}

	/**
	 * Grows the get-started layout to fill the space left below the content, then sets its click
	 * handler.
	 */
	private void sizeGetStartLayout(View rootView, int adjustedHeight, int newHeight) {
 		int actionbarHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.actionBarHeight);
 		// Space reserved for the status bar, the action bar and 60 dp; for example, 96 + 168 + 210
 		// px on a 3.5-density screen gives 474.
 		int extraspace = LegacyUtils.getStatusHeight(getActivity()) + actionbarHeight + LegacyUtils.dipToPixels(60);
		int maxHeight = adjustedHeight - extraspace;

		View v = rootView.findViewById(R.id.layout_getstart);
		// The layout only ever grows, and content at least maxHeight tall leaves it alone. For
		// example, 2560 - 474 = 2086 against content 1920 adds 166 px.
		if (maxHeight > newHeight && v != null) {

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// The first height seen is stored in a tag, so repeated calls add to that base instead
			// of to an already grown height.
			if (v.getTag(R.id.layout_getstart) == null) {
				v.setTag(R.id.layout_getstart, lp.height);
			}
			lp.height = (Integer) v.getTag(R.id.layout_getstart) + maxHeight - newHeight;
			v.setLayoutParams(lp);

		}
		
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScreenLog.d("=================", "layout_getstart :" + (System.currentTimeMillis() - PurpleRainApp.startTimeMillis));
				
				AnalyticsTracker.homeScreenButtonTapped("GetStarted");
				TrackerHelper.trackFacebookEvent(getActivity(), "Got Started");
				// Under StartActivity, navigation is handed to its start-over listener, which
				// calls goToPhotoSelection; under any other activity it happens at once.
				if(getActivity() instanceof StartActivity) {
					((StartActivity)getActivity()).setStartOverListener(new ContinueOrderDialog.StartOverListener() {
						
						@Override
						public void onStartOvered() {
							goToPhotoSelection();
						}
					});
				}else{
					goToPhotoSelection();
				}

			}

		});
		 	}

	private void showVideoWelcome(View view) {
		videoLayout.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		((CirclePageIndicator) pageIndicator).setVisibility(View.GONE);
		// Base of an android.resource URI; the raw resource id is appended as the path.
		String src = "android.resource://" + getContext().getPackageName() + "/";
		DeviceUtils.DeviceType devType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
 		float width = LegacyUtils.getScreenWidth(getActivity());
		float varW;
		// PHONE_1x2 devices get the 1440x2432 video and every other type gets the 720x1016 one,
		// each with UK and FR variants.
		switch (devType) {
 			case PHONE_1x2:
				if (RegionHelper.isUK()) {
					src += R.raw.tiles_onboarding_1440x2432_uk;
					videoRawResId = R.raw.tiles_onboarding_1440x2432_uk;
				} else if (RegionHelper.isFR()) {
					src += R.raw.tiles_onboarding_1440x2432_fr;
					videoRawResId = R.raw.tiles_onboarding_1440x2432_fr;
				}
				else{
					src += R.raw.tiles_onboarding_1440x2432;
					videoRawResId = R.raw.tiles_onboarding_1440x2432;
				}
				// varW is the height-to-width factor for the video view.
				varW = 1.6888889f;
 				break;
			case PHONE_3_5:
			case DEFAULT:
			default:
				if (RegionHelper.isUK()) {
					src += R.raw.tiles_onboarding_720x1016_uk; 
					videoRawResId = R.raw.tiles_onboarding_720x1016_uk;
				} else if (RegionHelper.isFR()) {
					src += R.raw.tiles_onboarding_720x1016_fr;
					videoRawResId = R.raw.tiles_onboarding_720x1016_fr;
				}
				else{
					src += R.raw.tiles_onboarding_720x1016;
					videoRawResId = R.raw.tiles_onboarding_720x1016;
				}
				// NL language or the IT region uses 1.25; other cases use 1.4111111.
				if (RegionHelper.isLaunguageNL() || RegionHelper.isIT()) {
					varW = 1.25f;
 				} else {
					varW = 1.4111111f;
 				}
				break;
		}
		// The view height comes from the screen width; for example, 1080 px wide at 1.25 gives
		// 1350.
		float varH = varW * width;
		int adjustedHeight = LegacyUtils.getScreenHeight(getActivity());
		sizeGetStartLayout(view, adjustedHeight, (int) varH);
 		videoUri = Uri.parse(src);
		// Frame at the saved position, shown in screenshotView until the video starts rendering.
		Bitmap bm				= extractVideoFrame();
		if (bm != null) {
			// For example, a 720 px frame on a 1080 px screen gives 1.5.
			screenshotScale				= width / ((float)bm.getWidth());
			Matrix matrix = new Matrix();
			matrix.postScale(screenshotScale, screenshotScale);
			screenshotView.setImageMatrix(matrix);
			screenshotView.setImageBitmap(bm);
		}
		videoView.setLayoutParams(new RelativeLayout.LayoutParams((int) width, (int) varH));
		videoView.setVideoPath(src);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				// The placeholder frame is hidden only when the first video frame renders, so no
				// blank view shows during preparation.
				mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
							screenshotView.setVisibility(View.INVISIBLE);
						}
						return true;
					}
				});
				startVideo();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer mp) {
				// Saving the duration makes isVideoAtEnd true, so startVideo later shows the last
				// frame instead of replaying.
				PurpleRainApp.getLastInstance().saveVideoPosition(videoView.getDuration());
				// videoShown lets updateBanner show the banner once version checking is done.
				AppPreferences.instance().putBoolean("videoShown", true);
				updateBanner();
				
				// Reported only while versionChecked is set and onboardingActive is still true,
				// that is, before any onPause in this process.
				if (PurpleRainApp.getLastInstance().versionChecked && onboardingActive) {
					TrackerHelper.sendView(getActivity(), "onboarding_video_finished");
					ServerApi.getsInstance().trackMarketEvent("onboarding_video_finished", null, new ServerApi.ApiCallback() {
						
						@Override
						public void onSuccess(JSONObject data) {
 						}
						
						@Override
						public void onError(JSONObject error) {
 						}
					});
				}
 			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override public boolean onError(MediaPlayer mp,  int what,  int extra) {
				// Retries once: a failing 1440x2432 resource is replaced by the regional 720x1016
				// one. An error on a 720x1016 resource returns false, leaving the player to handle
				// it.
				if (videoRawResId != R.raw.tiles_onboarding_720x1016_uk && videoRawResId != R.raw.tiles_onboarding_720x1016 && videoRawResId != R.raw.tiles_onboarding_720x1016_fr) {
					
					String src = "android.resource://" + getContext().getPackageName() + "/";
					videoRawResId = 0;
					if (RegionHelper.isUK()) {
						src += R.raw.tiles_onboarding_720x1016_uk;
						videoRawResId = R.raw.tiles_onboarding_720x1016_uk;
					} else if (RegionHelper.isFR()){
						src += R.raw.tiles_onboarding_720x1016_fr;
						videoRawResId = R.raw.tiles_onboarding_720x1016_fr;
					}
					else{
						src += R.raw.tiles_onboarding_720x1016;
						videoRawResId = R.raw.tiles_onboarding_720x1016;
					}
					videoUri                        = Uri.parse(src);
					Bitmap bm                       = extractVideoFrame();
					if (bm != null) {
						screenshotScale             = width / ((float)bm.getWidth());
						Matrix matrix = new Matrix();
						matrix.postScale(screenshotScale, screenshotScale);
						screenshotView.setImageMatrix(matrix);
						screenshotView.setImageBitmap(bm);
					}
					float fallbackWidth = LegacyUtils.getScreenWidth(getActivity());
					DeviceUtils.DeviceType fallbackType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
					// Here the height factor is 1.4111111, or 1.25 for NL language on PHONE_3_5 or
					// DEFAULT devices.
					float varH = 1.4111111f * fallbackWidth;
					if ((fallbackType == DeviceUtils.DeviceType.PHONE_3_5 || fallbackType == DeviceUtils.DeviceType.DEFAULT) && RegionHelper.isLaunguageNL()) {
    					varH = 1.25f * fallbackWidth;
    				} 
					int adjustedHeight = LegacyUtils.getScreenHeight(getActivity());
					sizeGetStartLayout(view, adjustedHeight, (int) varH);
					videoView.setLayoutParams(new RelativeLayout.LayoutParams((int) fallbackWidth, (int) varH));
					videoView.setVideoPath(src);
					// true marks the error as handled while the replacement video loads.
					return true;
				}
				return false;
			}
		});

		rootLayout.setOnClickListener(v -> onGetStartedClicked(v));
	}

	/**
	 * In the ET edition, taps on the root layout start photo selection; otherwise they only feed
	 * the developer tap counter.
	 */
	private void onGetStartedClicked(View v) {
		if (AppEdition.isET()) {
			TrackerHelper.trackFacebookEvent((Activity)getContext(), "Got Started");
			if (getContext() instanceof StartActivity) {
				((StartActivity)getContext()).setStartOverListener(() -> onStartOver());
			} else {
				goToPhotoSelection();
			}
		} else {
			//secret hook for developer. not show to customers.
			Date date = new Date();
			// The first tap opens a 30-second window.
			if (lastTapTime == 0){
				lastTapTime = date.getTime();
			}

			// Fifteen taps within 30 s of the window start (the first at 0 s, the fifteenth at 20
			// s) run the storage permission check and reset the counter. A tap after 30 s opens a
			// new window and is not counted.
			if ((date.getTime() - lastTapTime) < 30000){
				tapCount ++;
				if (tapCount >= 15) {
					// The check runs only under FBYActivity, but the counter is reset either way.
					if (getActivity() instanceof FBYActivity) {
						new DeveloperActions(getActivity()).checkStoragePermission();
					}
					lastTapTime = 0;
					tapCount= 0;
				}
			}else{
				lastTapTime = date.getTime();
				tapCount = 0;
			}
		}
	}

	private void onStartOver() {
		goToPhotoSelection();
	}

	/**
	 * Shows the homeBanner JSON from preferences when versionChecked is false or the video has
	 * been shown; a missing value or a JSON parse error hides the banner.
	 */
	public void updateBanner() {
		if (bannerView == null) return;
		if (!PurpleRainApp.getLastInstance().versionChecked || AppPreferences.instance().getBoolean("videoShown", false)) {
			String json	= AppPreferences.instance().getString("homeBanner", (String)null);
			if (json != null) {
				try {
					bannerView.setVisibility(View.VISIBLE);
					bannerView.setContent(new JSONObject(json), "emergency_banner");
 					// Returning here skips the hide below.
 					return;
				} catch (JSONException e) {
					e.printStackTrace();
 				}
			}
		}
		bannerView.setVisibility(View.GONE);
	}

	public boolean isVideoAtEnd() {
		if (videoView == null) return false;
		// The video counts as at its end only when getVideoPosition() equals the video duration
		// exactly.
		return PurpleRainApp.getLastInstance().getVideoPosition() == videoView.getDuration();
	}

	/**
	 * Pauses and saves the position, then after 500 ms covers the video with the frame at that
	 * position.
	 */
	private void pauseVideo() {
		if (videoView != null && videoUri != null) {
			videoView.pause();
			// An end position is not overwritten, so the duration saved by the completion listener
			// survives.
			if (!isVideoAtEnd()) {
				PurpleRainApp.getLastInstance().saveVideoPosition(videoView.getCurrentPosition());
			}
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					Bitmap bm  = null;
					try {
						bm = extractVideoFrame();
						if (bm != null) {
							Matrix matrix = new Matrix();
							matrix.postScale(screenshotScale, screenshotScale);
							screenshotView.setImageMatrix(matrix);
							screenshotView.setImageBitmap(bm);
						}
						// The screenshot is shown even when no frame was captured, and it then
						// keeps its earlier image.
						screenshotView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 500);
		}
	}

	/**
	 * Like pauseVideo but without the screenshot; stopAutoScroll calls it.
	 */
	private void savePlaybackPosition() {
		if (videoView != null && videoUri != null) {
			videoView.pause();
			if (!isVideoAtEnd()) {
				PurpleRainApp.getLastInstance().saveVideoPosition(videoView.getCurrentPosition());
			}
		}
	}

	/**
	 * Reads one frame of videoUri at the saved position. Any failure is rethrown unchecked through
	 * sneakyRethrow, and the retriever is released in every case.
	 */
	private Bitmap extractVideoFrame() {
		MediaMetadataRetriever mediaMetadataRetriever       = new MediaMetadataRetriever();
		try {
			mediaMetadataRetriever.setDataSource(getContext(), videoUri);
			// getFrameAtTime takes microseconds, so the millisecond value from getVideoPosition is
			// multiplied by 1000. OPTION_CLOSEST_SYNC returns the nearest sync frame, not the
			// exact one.
			Bitmap bm = mediaMetadataRetriever.getFrameAtTime(1000 * PurpleRainApp.getLastInstance().getVideoPosition(),
					MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			return bm;
		} catch (Throwable t) {
			// The throw keyword lets the compiler treat this path as ending.
			throw sneakyRethrow(t);
		} finally {
			try {
				mediaMetadataRetriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Seeks to the saved position and plays only while no promo overlay is shown on the activity;
	 * a finished video shows the last frame instead.
	 */
	private void startVideo() {
		AnalyticsTracker.onboardingVideoDisplayed();
		if (videoView != null) {
			videoView.seekTo(PurpleRainApp.getLastInstance().getVideoPosition());
			if (getActivity() != null && !PromoOverlayManager.getInstance().isOverlayShownOn(getActivity())) {
				if (isVideoAtEnd()) {
					screenshotView.setVisibility(View.VISIBLE);
				}
				else {
					videoView.start();
				}
				try {
					AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
					// Audio focus is abandoned on every play, and exceptions here are only
					// printed.
					audioManager.abandonAudioFocus(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Seeks to the saved position, hides the screenshot and starts playback without the overlay
	 * and end checks of startVideo; restartAutoScroll calls it.
	 */
	private void playVideoFromStart() {
		AnalyticsTracker.onboardingVideoDisplayed();
		if (videoView != null) {
			videoView.seekTo(PurpleRainApp.getLastInstance().getVideoPosition());
			screenshotView.setVisibility(View.INVISIBLE);
			videoView.start();
			try {
				AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
				audioManager.abandonAudioFocus(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes sure a tile project exists and clears the is_continue preference before opening photo
	 * selection.
	 */
	private void goToPhotoSelection() {
		if(!TileProjectManager.getInstance().hasProjects()){
			TileProjectManager.getInstance().createProject();
		}
		AppPreferences.instance().remove("is_continue");
		startSelectPhotoLayout(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		
		updateDebugLog();
 		trackHomeEvents();
		updateBanner();

 		//Promotion.
		try {
			// The promo is offered only after a country code has been saved.
			if (!TextUtils.isEmpty(LocaleManager.sharedManager().getSavedCountryCode())) {
				PromoOverlayManager.getInstance().maybeShowPromo(getActivity());

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(PurpleRainApp.needsMergeApi) { 
			StartActivity sa = (StartActivity)getActivity();
			StartActivity.requestMultiData(true); 
		}

		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception e){
			e.printStackTrace();
		}
		try {
			// The flag is cleared before refreshDrawer, so the drawer refreshes once per sign-in
			// notification.
			if (SigninActivity.notificationFlag) {
				SigninActivity.notificationFlag = false;
				((StartActivity)getActivity()).refreshDrawer();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
 		// Any touch gives the pager back its own scroller and cancels auto-scroll; returning false
 		// keeps the touch going to the pager for swiping.
 		viewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if(handler != null && viewPager != null) {
 					try {
						scrollerField.set(viewPager, scroller);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					handler.removeCallbacks(autoScrollRunnable);
					// Resets the counter so that a restart begins with the 7-second delay.
					currentPage = 2;
 				}
				return false;
			}
		});

	}

	/**
	 * Stops auto-scroll, pauses the video and clears onboardingActive for the rest of the process.
	 */
	@Override
	public void onPause() {
		if(handler != null ){
			handler.removeCallbacks(autoScrollRunnable);
			// Clears every pending post on handler, not only the auto-scroll step.
			handler.removeCallbacksAndMessages(null);
			currentPage = 2;
 
		}
 		super.onPause();
		pauseVideo();
		onboardingActive = false;
	}
	
	/**
	 * Shows the screen log when ScreenLog.debugEnabled is set and registers an observer that
	 * copies new log text on the main thread; otherwise hides the log layout.
	 */
	public void updateDebugLog(){
		if(debugLogLayout != null){	
			if(ScreenLog.debugEnabled){
				debugLogLayout.setVisibility(View.VISIBLE);
				debugLogView.setText(ScreenLog.getScreenLog());
				ScreenLog.addScreenLogObserver(new ScreenLog.ScreenLogObserver() {
					
					@Override
					public void onScreenLogChanged() {
						PurpleRainApp.getLastInstance().runOnMainThread(new Runnable() {
							
							@Override
							public void run() {
								debugLogView.setText(ScreenLog.getScreenLog());
							}
						});
					}
				});
			}	else
				debugLogLayout.setVisibility(View.GONE);
		}	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
	}

 	
	/**
	 * Stops the handler, detaches the indicator listener, drops references to pages, views, pager
	 * and adapter, and unregisters from slide updates before the base class runs.
	 */
	@Override
	public void onDestroy() {
		if(loadingDialog!=null && loadingDialog.isShowing())
			loadingDialog.dismiss();

		if (handler != null) {
			handler.removeCallbacks(autoScrollRunnable);
			handler.removeCallbacksAndMessages(null);
			currentPage = 2;
 		}
		if(pageIndicator != null) {
			pageIndicator.setOnPageChangeListener(null);
			pageIndicator = null;
		}
		handler = null;
		autoScrollRunnable = null;
		if (welcomeResources != null && welcomeResources.length > 0) {
			for (int i = 0; i < welcomeResources.length; i++) {
				welcomeResources[i] = null;
			}
		}
		welcomeResources = null;
		if (welcomeImageViews != null && welcomeImageViews.length > 0) {
			for (int i = 0; i < welcomeImageViews.length; i++) {
				welcomeImageViews[i] = null;
			}
		}
		welcomeImageViews = null;
		viewPager = null;
		adapter = null;

		PTSliderText.unRegisterSlideUpdate(this);

		super.onDestroy();

	}

	@Override
	protected void release() {
		if (previewBitmap != null){

			previewBitmap = null;
		}
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
 		}
	}

	/**
	 * Resumes after stopAutoScroll: it reposts auto-scroll after 7000 ms with the fixed-speed
	 * scroller in place, then resumes the video. The video part runs even when there is no
	 * auto-scroll.
	 */
	public void restartAutoScroll() {
		if (handler != null && autoScrollRunnable != null) {
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(autoScrollRunnable, 7000);
			try {
			 
				scrollerField.set(viewPager, fixedSpeedScroller);
 			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		playVideoFromStart();
	}

	/**
	 * Cancels all posts on handler and pauses the video, saving its position for
	 * restartAutoScroll.
	 */
	public void stopAutoScroll() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		savePlaybackPosition();
	}

	/**
	 * Slide updates that arrive before an adapter exists are dropped; onCreateView and
	 * refreshWelcome load the slide list themselves.
	 */
	@Override
	public void slideUpdated(List<PTSliderText.Slide> slides) {
		try{
			if(adapter != null ){
				this.slides = slides; 
				adapter.setSlides(slides);
				adapter.notifyDataSetChanged();
			}
		}catch(Exception e){
 			AppLogger.error(e.toString());
		}
	}

	/**
	 * One page per cached bitmap; positions map onto pages modulo the page count.
	 */
	private static class WelcomePagerAdapter extends PagerAdapter {
		private WelcomeImageView[]						views		= null;
		private WelcomeSource.WelcomePage[]				resources	= null;
		private List<PTSliderText.Slide>				slides		= null;
		private SparseArray<Bitmap>						bitmaps		= new SparseArray<Bitmap>();
		private Activity								activity	= null;
		private HomeFragment					fragment	= null;

		/**
		 * Copies bitmaps by index 0 to size-1 into its own SparseArray, which relies on keys
		 * starting at 0 with no gaps, the way the fragment fills its cache.
		 */
		public WelcomePagerAdapter(WelcomeImageView[] views, WelcomeSource.WelcomePage[] resources, SparseArray<Bitmap> bitmaps, List<PTSliderText.Slide> slides, Activity activity, HomeFragment hf) {
			this.views = views;
			this.resources = resources;
			if (bitmaps != null) {
				this.bitmaps.clear();
				for (int i = 0; i < bitmaps.size(); i++) {
					this.bitmaps.put(i, bitmaps.get(i));
				}
			}
			this.activity = activity;
			this.fragment = hf;
			if(views == null){
				this.views = new WelcomeImageView[resources.length];
			}
			// this.slides is still null here, so the passed list is always taken.
			if(this.slides == null){
				this.slides = slides;
			}
		}

		public void setSlides(List<PTSliderText.Slide> slides) {
			// A null list leaves the current slides in place.
			if(slides != null){
				this.slides = slides;
			}
		}

		@Override
		public int getCount() {
			// The page count follows the bitmap count, so the one-bitmap adapter from setupAdapter
			// shows a single page.
			return bitmaps != null ? bitmaps.size() : 0;
		}

 
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A position without a bitmap yields null, and no view is added.
			if (this.activity == null || bitmaps == null || bitmaps.get(position) == null) {
				return null;
			}
			int realPos = position % resources.length;
			PTSliderText.Slide slide = null;
			// Pages beyond the slide list reuse the last slide; for example, page 3 with three
			// slides gets slide 2.
			if(realPos >= slides.size()){
				slide = slides.get(slides.size() -1);
			}else{
				slide = slides.get(realPos);
			}
			WelcomeImageView wiv = WelcomeImageView.newInstacne(this.activity, resources[realPos],
					bitmaps.get(realPos), fragment.welcomeResource,slide);
			container.addView(wiv);
 			return wiv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object != null && object instanceof View) {
				container.removeView((View) object);
			}
		}

		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
	/**
	 * Decodes a drawable resource, sampled down toward the screen width.
	 */
	public Bitmap getBitmapForResource(int resId){

		int widthPixels = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics().widthPixels;
		int heightPixels = PurpleRainApp.getLastInstance().getResources().getDisplayMetrics().heightPixels;
 
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(PurpleRainApp.getLastInstance().getResources(), resId, options);
		int originalHeight = options.outHeight;
		int originalWidth = options.outWidth;
        // Integer ratio of image width to screen width: 2160 px on 1080 gives 2, halving both
        // sides. An image narrower than the screen gives 0, which BitmapFactory treats as 1.
        int ratio = originalWidth / widthPixels;
 
        options.inSampleSize = ratio;
		options.inJustDecodeBounds = false;
		return this.decodeScaledBitmap(PurpleRainApp.getLastInstance(), resId, options, false);
	}
	
	/**
	 * Tries once with the given sample size and, after an exception or OutOfMemoryError, once more
	 * with it doubled; a second failure returns null.
	 */
	private Bitmap decodeScaledBitmap(Context ctx, int resId, BitmapFactory.Options o, boolean doubleSample)
	{
		try {
			// This changes the caller's options, so the retry doubles the value already set; for
			// example, 2 becomes 4.
			o.inSampleSize = (doubleSample ? 2 : 1) * o.inSampleSize;
			return BitmapFactory.decodeResource(this.getResources(), resId, o);
		} catch (Exception e) {
 			e.printStackTrace();
			if (!doubleSample)
				return decodeScaledBitmap(ctx, resId, o, true);
		} catch (OutOfMemoryError e) {
 			e.printStackTrace();
			// Requests a collection before retrying with the smaller bitmap.
			System.gc();
			if (!doubleSample)
				return decodeScaledBitmap(ctx, resId, o, true);
		}
		return null;
	}
	
	/***
	 * Track events when fragment load
	 */
	public void trackHomeEvents(){
		
		//entry count
		ServerApi.getsInstance().trackPoStatus("enter_screen", "home", new ServerApi.ApiCallback() {
			
			@Override
			public void onSuccess(JSONObject response) {
				// Both responses are only logged; neither call changes the screen.
				ScreenLog.d("trackEvent", "home" + response.toString());
			}
			
			@Override
			public void onError(JSONObject response) {
 				ScreenLog.d("trackEvent", "home" + response.toString());
			}
		});
		
		//track experiment testing check count
		ServerApi.getsInstance().trackCraftyClicksExperiment("home", "", new ServerApi.ApiCallback() {
			
			@Override
			public void onSuccess(JSONObject response) {
				AppLogger.log("trackCraftyClickExperiment", "home" + response);
			}
			
			@Override
			public void onError(JSONObject response) {
 				AppLogger.log("trackCraftyClickExperiment", "home" + response);
				}
		});
	}

	// Rethrows any throwable, including undeclared checked exceptions
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased at run time, so the original throwable escapes
		// unchanged; the RuntimeException return type only lets callers write throw
		// sneakyRethrow(t).
		throw (T) thrown;
	}
}
