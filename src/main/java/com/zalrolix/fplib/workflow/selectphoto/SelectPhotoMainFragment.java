package com.zalrolix.fplib.workflow.selectphoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.AppResources;
import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fplib.FPLibCallbacks;
import com.zalrolix.fplib.FPLibConfig;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.events.ActionLeftClickedEvent;
import com.zalrolix.fplib.events.ActionRightClickedEvent;
import com.zalrolix.fplib.events.AddLocalPhotoEvent;
import com.zalrolix.fplib.events.EnableFilterEvent;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.LaunchLoginViewWithinFlowEvent;
import com.zalrolix.fplib.events.LoggedInContinueFlowEvent;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.tools.BusProvider;
import com.alnoro.jallator.tools.NetConnectionChangedReceiver;
import com.zalrolix.fplib.tools.SimpleAsyncTask;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.jallator.FreePrintProvider;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GoogleDrivePhotoProvider;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.recentvirtual.RecentPhotosProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;
import com.viewpagerindicator.FPTabPageIndicator;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoader;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.IconTitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Fragment for selecting photos from several photo sources shown as tabs.
 */
public class SelectPhotoMainFragment extends FBYBaseFragment implements Observer {
    /**
     * Static, so one updater is shared by every instance of this fragment and survives fragment
     * re-creation. Selection rules, confirm type, title text and finish handling are delegated to
     * it, and the uses here test it for null; without one, taps add keys straight to selectedIds
     * with no callbacks.
     */
    static public SelectPhotoUpdater updater;
    /**
     * Set together with imageHeight by setupImageSize2 before that method forwards the size to
     * each album adapter.
     */
    public static int imageWidth;
    public static int imageHeight;
    private static final String TAG = "SelectPhotoMainFragment";
    /**
     * Its height is reset from the tab_bar_height dimension by updateTabHeight, and its layout
     * width sets the scroll target in the tab indicator's end-scroll listener.
     */
    private LinearLayout tabsContainer;
    /**
     * The pager adapter, provides the pages to the view pager widget.
     */
    PhotoSourcePagerAdapter pagerAdapter;
    /**
     * Kept in fields so showFileTooLargeDialog and showCannotSelectDialog can skip building a
     * second copy while one of the same kind is still showing.
     */
    AlertDialog fileTooLargeDialog, cannotSelectDialog;
    /**
     * Created in onCreateView; showProgress relies on it already existing, while hideProgress
     * tolerates null.
     */
    ProgressDialog progressDialog;
    /**
     * Passed as the view argument of the updater's select and deselect callbacks; addLocalPhoto
     * reports its id, or -1 when it is null.
     */
    private View contentView;
    /**
     * The root view of this fragment's layout.
     */
    private View rootView;

    /**
     * Tab order. Index i in this array, in tabIconIds, selectedTabIconIds and sourceFragments all
     * refer to the same tab. loadSourceList fills it only once, while it is still null or empty.
     */
    private Source[] sources;
    /**
     * Parallel to sources; for source types without an icon case the entry stays 0.
     */
    private int[] tabIconIds;//no matter if its selected
    private int[] selectedTabIconIds;// selected tab id
    /**
     * Index into sources of the tab shown as selected; getIconResId compares against it to choose
     * the selected icon variant.
     */
    private int currentTab;
    /**
     * Read from the activity's last custom non-configuration instance in onViewCreated;
     * getRestoredSource maps it back to a source.
     */
    private int restoredTab;
    /**
     * Written only when replace selection is on, together with savedPhoto and savedAlbum, so the
     * last pick can be found again.
     */
    private int savedTab;
    /**
     * Source of the album being restored; DropboxListAll is mapped to the Dropbox tab before any
     * tab lookup.
     */
    private Source currentSource;
    /**
     * Album of the most recent selection, stored under the "LatestAlbum" key whenever the fragment
     * saves its state.
     */
    private Album currentAlbum;

    /**
     * Photo keys (photo.id, see getPhotoKey) of the current selection. A copy-on-write list lets
     * callers iterate while taps add or remove keys. In MODE_SELECTPHOTO and MODE_SINGLECHOICE it
     * is replaced by a copy of the updater's ids in onViewCreated and again in onResume.
     */
    private List<String> selectedIds = new CopyOnWriteArrayList<>();
    /**
     * Keys matched directly against photo keys in getBorderStatus; a match marks a photo as used
     * elsewhere (OTHER_PAGE_SELECTED) rather than selected here.
     */
    private ArrayList<String> initialIds = new ArrayList<>();//initial selected ids to be shown such as book covers
    /**
     * Matched in getBorderStatus against a derived key, not the raw photo id: the part after the
     * last colon for JallaTor photos, otherwise the hashed item id plus ".jpg".
     */
    private ArrayList<String> otherPageIds = new ArrayList<>();
    /**
     * Ten slots, one per tab position. initProviders writes sourceFragments[kk] for each source,
     * so the source list may hold at most ten entries.
     */
    private ISelectPhotoInterface[] sourceFragments = new ISelectPhotoInterface[]{null, null, null, null, null, null, null, null, null, null};
    /**
     * Set to true by refreshAfterSelect after a selection confirmed from the already-used dialog.
     */
    private boolean allAlbumSelected = false;
    /**
     * Registered with the activity in onResume and unregistered in onPause. This fragment also
     * observes its connection observable, so update() is called on connectivity changes.
     */
    private NetConnectionChangedReceiver networkReceiver = new NetConnectionChangedReceiver();

    private int pageLimit = 5;

    private boolean confirmPending = false;

    private boolean dataLoaded = false;

    /**
     * One adapter per source type, built in initProviders even for sources with no tab, so
     * selectPhoto and deselectPhoto can look up any photo.from. release sets it to null.
     */
    public HashMap<Source, PhotoAlbumRecycleViewAdapter> albumAdapters;
    /**
     * All the photo source providers.
     */
    public HashMap<Source, IGalleryProvider> galleryProviders = new HashMap<>();
    /**
     * Map for the corresponding tab titles for each source.
     */
    public SparseArray<String> tabTitles = new SparseArray<>();
    public boolean isResumed = false;
    /**
     * Together with singleMode and persistSelection it decides which branch of onPhotoClicked
     * handles a tap and whether updater ids become the selection or initialIds.
     */
    private SelectMode selectMode = SelectMode.MODE_SELECTPHOTO;
    private FPTabPageIndicator tabIndicator;
    /**
     * Picked up from the "singlemode" intent extra only when it is still false, so an earlier
     * setSingleMode(true) is not undone by the intent.
     */
    private boolean singleMode = false;
    private boolean backEnabled = true;
    private boolean titleLocked = false;
    private boolean forceShowMenu = false;
    /**
     * When true, onCreate does not enable the options menu, updateTitle leaves PHOTOBOOKS titles
     * alone, and a tap selects without a face-detection pass unless single mode is also set.
     */
    private boolean persistSelection = false;
    private boolean specialFlag = false;
    /**
     * When true, each tap first clears the current album's selections and the last selected photo
     * in the current child fragment.
     */
    private boolean replaceSelection = false;
    /**
     * In persist mode a selection immediately calls finishSelection; in hosted mode
     * finishSelection then behaves as if the right action button was pressed.
     */
    private boolean autoConfirm = false;
    private TextView tipsView;
    /**
     * Stays -1, which matches no tab position, until the first global layout finds a tab whose
     * text is "google photos".
     */
    private int googlePhotosTabIndex = -1;
    /**
     * Must be set before onCreateView runs loadSourceList for the RecentPhotos tab to be added; it
     * also moves the default tab from 0 to 1.
     */
    private boolean recentEnabled = false;

    public View getContentView() { return contentView; }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setRecentEnabled(boolean recentEnabled) { this.recentEnabled = recentEnabled; }
    public boolean isRecentEnabled() { return recentEnabled; }

    /**
     * Reloads from the Local provider when the cached list is empty; it can still return an empty
     * list if no Local provider exists.
     */
    public ArrayList<Album> getAlbums() {
        if (albums.size() == 0)
            loadLatestAlbums();
        return albums;
    }

    /**
     * Builds sources and the two icon arrays. It returns at once once sources is set, so the
     * source list cannot change for the life of this fragment.
     */
    private void loadSourceList() {
        if (sources != null && sources.length > 0)
            return;
        ArrayList<Source> sourceList = new ArrayList<>();
        JSONArray jsonArray = FPLibManager.getInstance().getJsonArray();
        Source source;
        // A configured array of one entry is ignored and the defaults apply, because only arrays
        // longer than one are read. For ["Local","Dropbox"] the result is [Local, Dropbox], or
        // [RecentPhotos, Local, Dropbox] when recentEnabled is set.
        if (jsonArray != null && jsonArray.length() > 1) {
            for (int ii = 0; ii < jsonArray.length(); ii++) {
                try {
                    // Names are matched ignoring case, so "dropbox" gives Source.Dropbox; unknown
                    // names add nothing, and any exception skips only that entry. If no entry
                    // matches, sourceList stays empty and the defaults below apply.
                    String item = jsonArray.getString(ii);
                    if (item.compareToIgnoreCase("Local") == 0) {
                        source = Source.Local;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("Facebook") == 0) {
                        source = Source.Facebook;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("Instagram") == 0) {
                        source = Source.Instagram;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("Dropbox") == 0) {
                        source = Source.Dropbox;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("Picasa") == 0) {
                        source = Source.Picasa;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("OneDrive") == 0) {
                        source = Source.OneDrive;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("GoogleDrive") == 0) {
                        source = Source.GoogleDrive;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("JallaTor") == 0) {
                        source = Source.JallaTor;
                        sourceList.add(source);
                    } else if (item.compareToIgnoreCase("SnapFish") == 0) {
                        source = Source.SnapFish;
                        sourceList.add(source);
                    }

                } catch (Exception e) {
                }
            }
        }
        // In simple mode the defaults omit OneDrive, and also omit JallaTor for INK and
        // POSTGRAM. The full defaults put RecentPhotos first when recentEnabled is set.
        if (sourceList.size() < 1) {
            //no configured sources, use the defaults
            if(FPLibManager.getInstance().getConfig().isSimpleMode()) {
                // INK and POSTGRAM app types get the same simple-mode list minus Source.JallaTor.
                if (FPLibManager.getInstance().getConfig().getAppType() != FPLibConfig.AppType.INK && FPLibManager.getInstance().getConfig().getAppType() != FPLibConfig.AppType.POSTGRAM)
                    sources = new Source[]{Source.Local, Source.Facebook, Source.Instagram, Source.JallaTor, Source.Dropbox, Source.GoogleDrive};
                else
                    sources = new Source[]{Source.Local, Source.Facebook, Source.Instagram, Source.Dropbox, Source.GoogleDrive};


            }else {
                if (recentEnabled)
                    sources = new Source[]{Source.RecentPhotos, Source.Local, Source.Facebook, Source.Instagram,
                                           Source.Dropbox, Source.JallaTor, Source.GoogleDrive, Source.OneDrive};
                else
                    sources = new Source[]{Source.Local, Source.Facebook, Source.Instagram, Source.Dropbox, Source.JallaTor, Source.GoogleDrive,
                                           Source.OneDrive};
            }
        } else {
            // RecentPhotos goes in front, so it becomes tab 0 and selectDefaultTab opens tab 1,
            // the first configured source.
            if(recentEnabled)
                sourceList.add(0, Source.RecentPhotos);

            Source[] arrays = new Source[sourceList.size()];
            sources = sourceList.toArray(arrays);
        }

        // Drops any child fragments created before this point but keeps the ten-slot length.
        sourceFragments = new ISelectPhotoInterface[sourceFragments.length];

        // Sized to the source list; a source with no case below, such as DropboxListAll, keeps
        // icon id 0 in both arrays.
        this.tabIconIds = new int[sources.length];
        this.selectedTabIconIds = new int[sources.length];
        for (int ii = 0; ii < sources.length; ii++) {
            switch (sources[ii]) {
            case Local:
                this.tabIconIds[ii] = AppResources.drawable.tab_local;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_local_selected;
                break;
            case Instagram:
                this.tabIconIds[ii] = AppResources.drawable.tab_instagram;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_instagram_selected;
                break;
            case Facebook:
                this.tabIconIds[ii] = AppResources.drawable.tab_facebook;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_facebook_selected;
                break;
            case Picasa:
                this.tabIconIds[ii] = AppResources.drawable.tab_picasa;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_picasa_selected;
                break;
            case Dropbox:
                this.tabIconIds[ii] = AppResources.drawable.tab_dropbox;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_dropbox_selected;
                break;
            case OneDrive:
                this.tabIconIds[ii] = AppResources.drawable.tab_onedrive;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_onedrive_selected;
                break;
            case GoogleDrive:
                this.tabIconIds[ii] = AppResources.drawable.tab_google_drive;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_google_drive_selected;
                break;
            case JallaTor:
                this.tabIconIds[ii] = AppResources.drawable.tab_jallator;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_jallator_selected;
                break;
            case RecentPhotos:
                this.tabIconIds[ii] = AppResources.drawable.tab_recent;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_recent_selected;
                break;
            case SnapFish:
                this.tabIconIds[ii] = AppResources.drawable.tab_snapfish;
                this.selectedTabIconIds[ii] = AppResources.drawable.tab_snapfish_selected;
                break;
            default:
                // Do nothing.
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The separate eventSubscriber object carries the @Subscribe methods; it stays registered
        // until onDestroy.
        BusProvider.getDefault().register(eventSubscriber);
        // Use the options menu unless the selection is persisted.
        if (isPersistSelection() == false)
            setHasOptionsMenu(true);
        ScreenLog.debug(TAG, "onCreate: " + this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenLog.debug(TAG, "onCreateView: ");
        // The layout is inflated with a themed context: a SelectPhotoActivity host supplies its
        // own, while any other host is wrapped in SelectPhotoTheme so the layout's theme
        // attributes resolve.
        rootView = inflater
            .cloneInContext(getActivity() instanceof SelectPhotoActivity ? ((SelectPhotoActivity)getActivity()).getThemedContext() : new ContextThemeWrapper(getActivity(), AppResources.style.SelectPhotoTheme))
            .inflate(AppResources.layout.fragment_select_photo_main, container,
                false);
        if (AppContext.getLocaleManager() != null)
            AppContext.getLocaleManager().initLocale();
        if (rootView == null)
            return null;

        // Must precede initProviders, which loops over sources and reads tabIconIds.
        loadSourceList();
        bottomBar = rootView.findViewById(AppResources.id.bottom_bar);
        leftButton = (TextView) rootView.findViewById(AppResources.id.left_button);
        rightButton = (TextView) rootView.findViewById(AppResources.id.right_button);

        confirmButton = (TextView) rootView.findViewById(AppResources.id.action_button);
        // The bottom bar with left, right and action buttons appears only in hosted mode, and the
        // click listeners are bound only then.
        if (isHostedMode()) {
            bottomBar.setVisibility(View.VISIBLE);
            bindButtonListeners();
        }
        else
            bottomBar.setVisibility(View.GONE);


        progressDialog = new ProgressDialog(getActivity());

        // Providers are created before loadLatestAlbums because that method reads the Local
        // provider.
        initProviders(savedInstanceState);
        loadLatestAlbums();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager makes the per-source fragments children of this fragment.
        pagerAdapter = new PhotoSourcePagerAdapter(getChildFragmentManager());
        NonScrollViewPager viewPager = (NonScrollViewPager) rootView.findViewById(AppResources.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Only a page resting exactly at position 0 or 1 is opaque; any page part-way through a
        // swipe gets alpha 0, so switching tabs shows no sliding content.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                if (position < -1) { // [-Infinity,-1)
                    // This page is way off-screen to the left.
                    page.setAlpha(0f);
                } else if (position < 0) { // [-1,0)
                    page.setAlpha(0f);
                } else if (position == 0) { // 0
                    page.setAlpha(1f);
                } else if (position < 1) { // (0,1)
                    page.setAlpha(0f);
                } else if (position == 1) {
                    page.setAlpha(1f);
                } else { // (1,+Infinity]
                    // This page is way off-screen to the right.
                    page.setAlpha(0f);
                }
            }
        });
        tipsView = (TextView) rootView.findViewById(AppResources.id.tips_text);

        Intent intent;
        if (getActivity() != null)
            intent = this.getActivity().getIntent();
        else
            intent = null;
        if (intent != null) {
            // Launch options come from the host activity's intent: "noPNG" defaults to false,
            // "isSupportSquarePhoto" to true, and a null "tips" extra hides the tips text.
            noPng = intent.getBooleanExtra("noPNG", false);
            supportSquarePhoto = intent.getBooleanExtra("isSupportSquarePhoto", true);

            if (isSingleMode() == false) {
                setSingleMode(intent.getBooleanExtra("singlemode", false));
            }
            setTipsText(intent.getStringExtra("tips"));
            // setCreateNewBook forwards the flag to every child fragment, so it relies on
            // initProviders having filled sourceFragments for each source.
            setCreateNewBook(intent.getBooleanExtra("is_createnewbook", false));

        }

        tabsContainer = (LinearLayout)rootView.findViewById(AppResources.id.tabs_container);
        updateTabHeight();

        tabIndicator = (FPTabPageIndicator) rootView.findViewById(AppResources.id.tab_indicator);

        // Snaps the tab strip once a scroll ends. getCurrentLeftPos(1) is used as the width of one
        // tab, and offsetPixel is how far the view reaches past the last tab's left edge. Example:
        // view width 1080, scrollX 0, tab width 300, five tabs gives lastLeftPos 1200 and
        // offsetPixel -120, which is at most 150, so the last tab counts as hidden.
        tabIndicator.setOnEndScrollListener(new FPTabPageIndicator.OnEndScrollListener() {

            @Override
            public void onEndScroll(FPTabPageIndicator tabPageIndicater, int scrollX) {
                int subtabWidth = tabPageIndicater.getCurrentLeftPos(1);
                int lastLeftPos = tabPageIndicater.getCurrentLeftPos(tabIconIds.length - 1);
                int offsetPixel = tabPageIndicater.getWidth() + scrollX - lastLeftPos;
                if (offsetPixel <= subtabWidth / 2) {
                    // Actually there is a sub-tab totally covered by the right side.
                    for (int ii = 0; ii < tabIconIds.length; ii++) {
                        if (java.lang.Math.abs(tabPageIndicater.getCurrentLeftPos(ii) - scrollX) <= subtabWidth / 2) {

                            int newTabLeftPos = (tabIconIds.length - ii - 1) * subtabWidth +
                                                subtabWidth / 2;
                            DisplayMetrics metrics = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            if (newTabLeftPos - width >= 10) {
                                if (getActivity() != null) {
                                    final int finalII = ii;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tabIndicator
                                                .smoothScrollTo(tabIndicator.getCurrentLeftPos(finalII), 0);
                                        }
                                    });

                                }
                            }

                            break;
                        }
                    }
                } else {
                    // Otherwise the strip scrolls so the last tab's right edge lines up with the
                    // tabs container's layout width.
                    final int newTabLeftPos2 = (lastLeftPos + subtabWidth -
                        tabsContainer.getLayoutParams().width);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tabIndicator.smoothScrollTo(newTabLeftPos2, 0);
                            }
                        });

                    }

                }
            }
        });

        // Tapping the tab that is already current sends its child fragment back to its root view.
        tabIndicator.setOnTabReselectedListener(new IconTitlePageIndicator.OnTabReselectedListener() {
            @Override
            public void onTabReselected(int position) {
                if (position == currentTab) {
                    ISelectPhotoInterface iSelectPhotoInterface = sourceFragments[currentTab];
                    if (iSelectPhotoInterface != null) {
                        iSelectPhotoInterface.goBackToRoot();
                    }
                }
            }

        });
        tabIndicator.setViewPager(viewPager);
        // Reset after attaching the pager; selectDefaultTab or a restored album may move it again.
        currentTab = 0;

        // With a Recent tab and no source being restored, the first real source (tab 1) is opened
        // instead of Recent.
        if (recentEnabled && currentSource == null)
            selectDefaultTab();
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While paging, every app type except EASYTILES and PHOTOTILES recolors the Google
                // Photos tab label, if one was found.
                if(FPLibManager.getInstance().getConfig().getAppType() != FPLibConfig.AppType.EASYTILES && FPLibManager.getInstance().getConfig().getAppType() != FPLibConfig.AppType.PHOTOTILES) {
                    if (position == googlePhotosTabIndex) {
                        TextView textView = tabIndicator.getTextViewByIndex(position);
                        if (textView != null) {
                            textView.setTextColor(getResources().getColor(AppResources.color.google_photos_tab));
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                switchToTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Sizes the tabs once layout is known. The listener removes itself first, so this runs at
        // most once per view even when it returns early. Example: screen 1080, tab width 300 gives
        // 3 whole tabs and 180 px left over; 180 is not under 150, so each tab becomes 360.
        tabIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
            .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(tabIndicator == null)
                    return;
                tabIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int actual_width = metrics.widthPixels;
                for (int i = 0; i < tabIconIds.length; i++){
                    TextView tv = tabIndicator.getTextViewByIndex(i);
                    // The Google Photos label is shrunk and its index recorded for the color
                    // changes in onPageScrolled and switchToTab.
                    if(tv != null && tv.getText().toString().equalsIgnoreCase("google photos")){
                        tv.setTextSize(tv.getTextSize()-1);
                        googlePhotosTabIndex = i;
                        break;
                    }
                }
                int per_width = tabIndicator.getCurrentLeftPos(1);
                // Tabs are not laid out yet.
                if (per_width <= 0) {
                    return;
                }
                int visual_count = actual_width / per_width;
                int visual_width = actual_width % per_width;

                // With tab width 320 the screen holds 3 whole tabs plus 120 px, under half a tab,
                // so width = (int)(1080/3.5) = 308, and multiplying by 1.2 and truncating gives
                // 369.
                if (visual_count < tabIconIds.length
                    && visual_width < per_width / 2) {
                    int width = (int) (actual_width / (visual_count + 0.5));
                    width *= 1.2;
                    tabIndicator.SetSubTabWidth(width);//为每个tab设置宽度
                    tabIndicator.notifyDataSetChanged();
                }else{
                    int width = (int)(per_width * 1.2);
                    tabIndicator.SetSubTabWidth(width);
                    tabIndicator.notifyDataSetChanged();
                }
            }
        });

        // The activity is expected to hold an Integer tab index as its non-configuration instance.
        if(getActivity() != null && getActivity().getLastCustomNonConfigurationInstance() != null) {
            restoredTab = (Integer)getActivity().getLastCustomNonConfigurationInstance();
        }

        // Try to make the initial photo list ready.
        if (selectMode == SelectMode.MODE_SELECTPHOTO || selectMode == SelectMode.MODE_SINGLECHOICE) {
            if (   updater != null && updater.getSelectedIds() != null) {
                selectedIds = new CopyOnWriteArrayList<>(updater.getSelectedIds());
            }
        }
        // In these modes the updater's ids are not the current selection; they go into initialIds
        // so those photos show as already used.
        if (selectMode == SelectMode.MODE_SINGLECHOICE_NODUPLICATE
            || selectMode == SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE ||
            selectMode == SelectMode.MODE_SELECTPHOTO_ADDPAGES) {
            if(updater != null && updater.getSelectedIds() != null)
                initialIds = updater.getSelectedIds();
        }
        // For PHOTOBOOKS outside cover selection, the app's gallery provider overrides both lists:
        // selected paths become initialIds and selected ids become otherPageIds.
        if (FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.PHOTOBOOKS) {
            if (FPLibManager.getInstance().getPhotoGalleryProvider() != null
                && FPLibManager.getInstance().getPhotoGalleryProvider().isSelectingCover() == false) {
                initialIds = getInitialIds();
                otherPageIds = getOtherPageIds();
            }
        }

        // Starts from the album stored by BaseGalleryProvider as the latest.
        currentAlbum = BaseGalleryProvider.getLatestAlbum();
        // Posted to the view's queue so the pending album is applied after this setup returns,
        // once the tab indicator and pager are wired.
        rootView.post(() -> applyPendingAlbum());
    }

    /**
     * pendingAlbum is set by restoreSourceLocation; an album from DropboxListAll opens the Dropbox
     * tab.
     */
    private void applyPendingAlbum() {
        if(pendingAlbum != null) {
            currentSource = (pendingAlbum.from == Source.DropboxListAll) ? Source.Dropbox : pendingAlbum.from;
            restoreSourceLocation(currentSource, pendingAlbum);
            selectCurrentSourceTab();
        }
    }

    /**
     * Called from onPageSelected. The Google Photos color and the menu refresh at the end run even
     * when the tab has no child fragment.
     */
    private void switchToTab(int i) {
        if (getActivity() == null || getContext() == null)
            return;

        // With no network the tapped tab is highlighted briefly, then after 100 ms
        // selectDefaultTab moves back to tab 0, or tab 1 with Recent. Exceptions from that delayed
        // call are logged and dropped.
        if (!DeviceUtils.isNetworkAvailable(getContext())) {
            ToastMessage.makeText(getActivity(), AppResources.StringKeys.no_network, Toast.LENGTH_SHORT).show();
            if(currentTab != i) {
                currentTab = i;
                tabIndicator.notifyDataSetChanged();
            }
            final Handler localHandler = new Handler();
            localHandler.postDelayed(new Runnable() {
                @Override
                public void run () {
                    try {
                        selectDefaultTab();
                    } catch (Exception e) {
                        // We have to ignore here.
                        ScreenLog.error(TAG, e.toString());
                    }

                }
            }, 100);
            return;
        }
        // The soft keyboard is hidden only when the tab really changes.
        if (currentTab != i) {
            // When changing to a new tab, hide the current soft keyboard if exists.
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null)
                DeviceUtils.hideSoftKeyboard(getActivity(), currentFocus);
        }
        // A child that has no arguments yet receives noPNG and isSupportSquarePhoto; existing
        // arguments are left as they are. The Dropbox sources use a different fragment class,
        // hence the separate cast.
        ISelectPhotoInterface iSelectPhotoInterface = sourceFragments[i];
        if (iSelectPhotoInterface != null) {
            if (iSelectPhotoInterface.getSource() == Source.Dropbox || iSelectPhotoInterface.getSource() == Source.DropboxListAll) {
                DropBoxSelectPhotoFragment dropboxfragment = (DropBoxSelectPhotoFragment) iSelectPhotoInterface;
                if (dropboxfragment.getArguments() == null) {
                    // args
                    Bundle args = new Bundle();
                    args.putBoolean("noPNG", noPng);
                    args.putBoolean("isSupportSquarePhoto", supportSquarePhoto);
                    dropboxfragment.setArguments(args);
                }
            } else {
                SelectPhotoFragment fragment = ((SelectPhotoFragment)iSelectPhotoInterface);
                if (fragment.getArguments() == null) {
                    Bundle args = new Bundle();
                    args.putBoolean("noPNG", noPng);
                    args.putBoolean("isSupportSquarePhoto", supportSquarePhoto);
                    fragment.setArguments(args);
                }
            }

            // Non-local tabs are told they were scrolled to. The Local tab posts a FullScreenEvent
            // when the host half-screen activity is in FULLSCREEN mode, reloads its grid, and
            // shows the "albums" left button only while it is in the PhotoList state.
            if (sources[i] != Source.Local) {
                iSelectPhotoInterface.onPageScrolled();
            } else {
                if (getActivity() instanceof SelectPhotoHalfScreenActivity && ((SelectPhotoHalfScreenActivity)getActivity()).getScreenMode() == SelectPhotoHalfScreenActivity.ScreenMode.FULLSCREEN) {
                    FullScreenEvent event = new FullScreenEvent();
                    BusProvider.getDefault().post(event);
                }
                iSelectPhotoInterface.setupGridSource(false);
                setLeftText(iSelectPhotoInterface.getState() == ViewState.PhotoList ? Localizer.getString(AppResources.StringKeys.albums) : null);
            }

            //show selected tab image
            currentTab = i;
            tabIndicator.notifyDataSetChanged();
        }
        if (!(FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.EASYTILES || FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.PHOTOTILES)) {
            if (i == googlePhotosTabIndex) {
                TextView textView = tabIndicator.getTextViewByIndex(i);
                if (textView != null) {
                    textView.setTextColor(getResources().getColor(AppResources.color.google_photos_tab_selected));
                }
            }
        }
        // Rebuilds the options menu, whose items depend on the current tab's child fragment.
        if (getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Reads the dimension for the current configuration, which is why onConfigurationChanged calls
     * it again. Any exception, such as layout params of another type, leaves the height unchanged.
     */
    private void updateTabHeight() {
        try {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tabsContainer.getLayoutParams();
            lp.height = getResources().getDimensionPixelSize(AppResources.dimen.tab_bar_height);
            tabsContainer.setLayoutParams(lp);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is passed to the current tab's child fragment as a login success or
        // failure, depending on the result code.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                sourceFragments[currentTab].loginSuccess();
            } else {
                sourceFragments[currentTab].loginFailed();
            }
        }

        // Request code 3 is handed to the Google Drive provider when that source has one.
        if (requestCode == 3) {
            GoogleDrivePhotoProvider mGoogleDriveProvider = (GoogleDrivePhotoProvider)galleryProviders.get(Source.GoogleDrive);
            if (mGoogleDriveProvider != null) {
                mGoogleDriveProvider.handleLoginResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Tab 1 is the default when Recent is enabled because RecentPhotos sits at index 0.
     */
    public void selectDefaultTab() {
        NonScrollViewPager viewPager = (NonScrollViewPager) rootView.findViewById(AppResources.id.view_pager);
        if (recentEnabled) {
            currentTab = 1;
            tabIndicator.setCurrentItem(1);
            tabIndicator.notifyDataSetChanged();
        } else {
            currentTab = 0;
            tabIndicator.setCurrentItem(0);
            tabIndicator.notifyDataSetChanged();
        }
        if (getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }
    /**
     * Stores the album as pending and passes it to the matching tab's child fragment. A source
     * with no tab, DropboxListAll included, leaves only the pending album and currentSource set.
     * The matching child fragment must exist.
     */
    public void restoreSourceLocation(Source source, Album album) {
        pendingAlbum = album;
        currentSource = source;
        int i = 0;
        for (i = 0; i < sources.length; i++) {
            if(sources[i] == source)
                break;
        }
        if (i >= sources.length)
            return;
        sourceFragments[i].setPreviousSourceLocation(source, album);
    }

    /**
     * Selects the tab for currentSource; if no tab matches, currentTab is left unchanged.
     */
    public void selectCurrentSourceTab() {
        Source s = currentSource == Source.DropboxListAll ? Source.Dropbox : currentSource;
        int i = 0;
        for (i = 0; i < sources.length; i++) {
            if(sources[i] == s)
                break;
        }
        if (i >= sources.length)
            return;
        currentTab = i;
        tabIndicator.setCurrentItem(currentTab);
        tabIndicator.notifyDataSetChanged();
    }

    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    public void setCurrentAlbum(Album album) {
        currentAlbum = album;
    }

    /**
     * Failures to show, for example after the window is gone, are logged instead of thrown.
     */
    public void showProgress(String title, String message) {
        try {
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
    }
    /**
     * Update the title string on this activity according to the current selection items count.
     */

    public void updateTitle() {
        try {
            if (FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.PHOTOBOOKS) {
                if (this.persistSelection)
                    return;

            }
            int selCount = getSelectedIds().size();
            String title = "";
            if (FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.PHOTOBOOKS) {
                if (selCount == 0) {
                    // The unbraced ifs bind each else to the nearest if; both shouldKeepOpen
                    // outcomes set the same text, and the last case passes a string resource id to
                    // setTitle.
                    if (this.getActivity() != null)
                        if (singleMode)
                            if (shouldKeepOpen())
                                this.getActivity().setTitle(Localizer.getString(AppResources.StringKeys.select_photo));
                            else
                                this.getActivity().setTitle(Localizer.getString(AppResources.StringKeys.select_photo));
                        else if (this.isAddPagesMode()) {
                            this.getActivity().setTitle(Localizer.getString(AppResources.StringKeys.select_photo));
                        } else
                            this.getActivity().setTitle(AppResources.StringKeys.select_photos);
                } else {
                    // One selection uses the singular format and any other count the plural one;
                    // with 3 selected the plural string is formatted with 3.
                    if (selCount == 1)
                        title = String.format(getString(AppResources.StringKeys.photo_selected_count), selCount);
                    else
                        title = String.format(getString(AppResources.StringKeys.photos_selected_count), selCount);

                    if (this.getActivity() != null)
                        this.getActivity().setTitle(title);
                }
            } else {
                // For other apps the updater's count text wins; only when it is null or empty does
                // the default apply.
                if(updater != null)
                    title = updater.getSelectCountText(selectMode, selCount);
                if(TextUtils.isEmpty(title)){
                    // Zero selections, single mode and hosted mode all use the plain "select
                    // photos" text instead of a count.
                    if (selCount == 0 || singleMode || isHostedMode()) {
                        title = Localizer.getString(AppResources.StringKeys.select_photos);
                    } else {
                        if (selCount == 1)
                            title = String.format(getString(AppResources.StringKeys.photo_selected_count), selCount);
                        else
                            title = String.format(getString(AppResources.StringKeys.photos_selected_count), selCount);
                    }
                }
                // In hosted mode the title goes onto the action button rather than the activity
                // title.
                if (isHostedMode()) {
                    updateActionText(title);
                } else {
                    if (this.getActivity() != null) {
                        this.getActivity().setTitle(title);
                    }
                }
            }
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
    }

    /**
     * A null or empty path is ignored. The photo is built inside a runnable posted through
     * FPLibManager, with the hashed path as its id and the path wrapped in the file scheme.
     */
    public void addLocalPhoto(final String path) {
        if (TextUtils.isEmpty(path))
            return;


        FPLibManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Photo photo = new Photo();
                Source curSource = Source.Local;

                photo.from = curSource;
                photo.id = HashUtils.getStringHash(path);
                photo.path = ImageScheme.FILE.wrap(path);

                int viewId = getContentView() == null ? -1 : (getContentView().getId());

                // If it is in the specific add mode.
                if (updater != null && updater instanceof SelectPhotoAddUpdater) {
                    SelectPhotoAddUpdater addUpdater = (SelectPhotoAddUpdater)updater;
                    addUpdater.onLocalPhotoAdded(viewId, photo);
                }

                // Update the photo list accordingly.
                AddLocalPhotoEvent addEvent = new AddLocalPhotoEvent(photo, viewId);
                BusProvider.getDefault().post(addEvent);
            }
        });
    }

    /**
     * The left button notifies listeners only when handleBackPress returns true, that is when the
     * child fragment had no inner level to go back to. The right button notifies on every click.
     */
    public void bindButtonListeners() {
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handleBackPress()) {
                    if (updater != null && updater instanceof SelectPhotoAddUpdater) {
                        SelectPhotoAddUpdater actionUpdater = (SelectPhotoAddUpdater)updater;
                        actionUpdater.onActionLeftClicked();
                    }
                    BusProvider.getDefault().post(new ActionLeftClickedEvent());
                }
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (updater != null && updater instanceof SelectPhotoAddUpdater) {
                    SelectPhotoAddUpdater actionUpdater = (SelectPhotoAddUpdater)updater;
                    actionUpdater.onActionRightClicked();
                }

                BusProvider.getDefault().post(new ActionRightClickedEvent());
            }
        });
    }

    /**
     * Looks the action button up again on each call. In simple mode the count text is written only
     * while the button does not already show the confirm label, so after updateActionButton has
     * run, counts no longer replace it.
     */
    public void updateActionText(String title) {
        confirmButton = ((TextView) rootView.findViewById(AppResources.id.action_button));
        if(confirmButton == null)
            return;

        if(FPLibManager.getInstance().getConfig().isSimpleMode() == true) {
            if (!TextUtils.equals(confirmButton.getText().toString(), Localizer
                .getString(AppResources.StringKeys.action_confirm)))
                confirmButton.setText(title);

        } else {
            if (!TextUtils.isEmpty(title)) {
                confirmButton.setText(title);
                confirmButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the bar's layout when there is no title.
                confirmButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Only simple mode, and not the GIFTS app type, restyles the button as a confirm action.
     */
    public void updateActionButton() {
        confirmButton = ((TextView) rootView.findViewById(AppResources.id.action_button));
        if(confirmButton == null)
            return;

        if(FPLibManager.getInstance().getConfig().isSimpleMode() == false)
            return;

        if(FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.GIFTS)
            return;

        // Reuses the button's start drawable, falling back to ic_action_confirm when there is
        // none.
        Drawable tcdr = confirmButton.getCompoundDrawablesRelative()[0];
        if (tcdr == null) {
            tcdr = ResourcesCompat.getDrawable(getResources(), AppResources.drawable.ic_action_confirm,
                null);
        }

        Drawable dr = tcdr;
        boolean bHighlight = false;

        // One or more selected photos enable the button, attach the click handler and tint text
        // and icon with the highlight color; zero selections remove the handler and use the
        // disabled color.
        if(getSelectedIds().size() >= 1)
            bHighlight = true;

        confirmButton.setTypeface(Typeface.DEFAULT);
        confirmButton.setEnabled(bHighlight);
        confirmButton.setText(Localizer.getString(AppResources.StringKeys.action_confirm));

        if(bHighlight == true) {
            confirmButton.setOnClickListener(v -> {
                onActionButtonClick(v);
            });
            confirmButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
            confirmButton.setTextColor(getResources().getColor(AppResources.color.text_highlight));
            dr.setColorFilter(getResources().getColor(AppResources.color.text_highlight), PorterDuff.Mode.SRC_IN);
        } else{
            confirmButton.setOnClickListener(null);
            confirmButton.setTextColor(getResources().getColor(AppResources.color.text_disabled));
            confirmButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
            dr.setColorFilter(getResources().getColor(AppResources.color.text_disabled), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Static, so it reads the static updater; instanceof is false for null, so a click with no
     * full updater does nothing.
     */
    private static void onActionButtonClick(View v) {
        if( updater instanceof SelectPhotoFullUpdater)
            ((SelectPhotoFullUpdater)updater).onActionButtonClicked();
    }

    /**
     * An empty or null title hides the button without freeing its space.
     */
    public void setLeftText(String title) {
        leftButton = ((TextView) rootView.findViewById(AppResources.id.left_button));
        if(leftButton == null)
            return;

        if(!TextUtils.isEmpty(title)) {
            leftButton.setText(title);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * When press the back button, we confirm applying all selections to the calling Activity.
     */
    private void saveAndFinish() {
        // All selected albums are stored before anything else, so they are saved even on the paths
        // that return early below.
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        if(getSelectedIds().size() <= 0 && this.getActivity() != null)
            this.getActivity().invalidateOptionsMenu();

        // The updater's confirm type decides: ASK_CONFIRM_SELECT shows a dialog whose Continue
        // finishes through onConfirmDialogOk, and any non-selectable result stops here without
        // finishing. A null or selectable result falls through to finish.
        if(updater != null) {
            SelectItemResult result = updater.getConfirmType();
            if ( result == SelectItemResult.ASK_CONFIRM_SELECT)
            {
                showConfirmDialog( result, getActivity(),
                    (dialog, which) -> onConfirmDialogOk(dialog, which)
                    , null);
                return;
            } else if (result != null && result.isSelectable() == false)
                return;
        }
        if (updater != null)
            updater.onSelectionFinished( getActivity());

        if (getActivity() != null)
            getActivity().finish();

        // finish() does not stop this method, so the latest album is still stored afterwards; the
        // dialog path returns before reaching this line.
        BaseGalleryProvider.saveAlbumToPersitData(currentAlbum, "LatestAlbum", sources[currentTab]);
    }

    /**
     * Assumes the fragment is still attached when the dialog button is pressed.
     */
    private void onConfirmDialogOk(DialogInterface dialog, int which) {
        if(updater != null)
            updater.onSelectionFinished( getActivity());
        getActivity().finish();
    }

    public void saveSelectionState() {
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        BaseGalleryProvider.saveAlbumToPersitData(currentAlbum, "LatestAlbum", sources[currentTab]);
    }

    /**
     * Pairs with onPause: the network observer and receiver are added here and removed there.
     */
    @Override
    public void onResume() {
        super.onResume();
        ScreenLog.debug(TAG, "onResume: this = " + this);
        isResumed = true;
        hideProgress();

        // Try to make the initial photo list ready.
        if (selectMode == SelectMode.MODE_SELECTPHOTO || selectMode == SelectMode.MODE_SINGLECHOICE) {
            // Re-copies the updater's ids so a selection changed while paused shows up before the
            // title is recomputed.
            if (   updater != null && updater.getSelectedIds() != null) {
                selectedIds = new CopyOnWriteArrayList<>(updater.getSelectedIds());
            }
        }

        updateTitle();
        // Update the action bar and the title accordingly.
        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
        if (networkReceiver != null) {
            networkReceiver.getConnectionObservable().addObserver(this);
            if (this.getActivity() != null) {
                this.getActivity().registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }
    }

    public boolean isSingleMode() {
        return singleMode;
    }

    public void setSingleMode(boolean singleMode) {
        this.singleMode = singleMode;
    }

    public void setBackEnabled(boolean value) { backEnabled = value; }
    public boolean isBackEnabled() { return backEnabled; }

    /**
     * @return the persistSelection
     */
    public boolean isPersistSelection() {
        return persistSelection;
    }

    /**
     * @param persistSelection the persistSelection to set
     */
    public void setPersistSelection(boolean persistSelection) {
        this.persistSelection = persistSelection;
    }

    public boolean isReplaceSelection() {
        return replaceSelection;
    }

    public void setReplaceSelection(boolean replaceSelection) {
        this.replaceSelection = replaceSelection;
    }

    public void setSpecialFlag(boolean flag) {
        this.specialFlag = flag;
    }

    /** The special flag decides whether a source page restores its album position. */
    public boolean shouldRestoreAlbumPosition() { return specialFlag; }

    private boolean needsRefresh = false;
    public boolean isNeedsRefresh() { return needsRefresh; }
    public void setNeedsRefresh(boolean needsRefresh) { this.needsRefresh = needsRefresh; }

    public boolean isTitleLocked() {
        return titleLocked;
    }

    public void setTitleLocked(boolean titleLocked) {
        this.titleLocked = titleLocked;
    }

    public boolean isAutoConfirm() {
        return autoConfirm;
    }

    public void setAutoConfirm(boolean autoConfirm) {
        this.autoConfirm = autoConfirm;
    }

    public boolean isForceShowMenu() {
        return forceShowMenu;
    }

    public void setForceShowMenu(boolean forceShowMenu) {
        this.forceShowMenu = forceShowMenu;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate.
        BusProvider.getDefault().unregister(eventSubscriber);
        ScreenLog.debug(TAG, "onDestroy: this = " + this);

        // Clear to reduce the memory usage for image loading.
        ImageLoader.getInstance().clearMainMemory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ScreenLog.debug(TAG, "onAttach: this = " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ScreenLog.debug(TAG, "onDetach: this = " + this);
    }

    /**
     * Lifecycle hook of the base fragment that releases every provider and drops the map, child
     * fragments and album adapters. After it, initProviders can rebuild because the provider map
     * is null.
     */
    @Override
    protected void release() {
        ScreenLog.debug(TAG, "release: this = " + this);
        if (galleryProviders != null && !galleryProviders.isEmpty()) {
            Iterator iterator = galleryProviders.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Source, IGalleryProvider> entry = (Map.Entry<Source, IGalleryProvider>)iterator.next();
                final IGalleryProvider galleryProvider = galleryProviders.get(entry.getKey());
                if (galleryProvider != null) {
                    galleryProvider.release();
                }
            }

            galleryProviders.clear();
            galleryProviders = null;
        }
        ScreenLog.debug(TAG, "release() called with: " + "getActivity() " + getActivity());

        // Content observers of Local child fragments are unregistered only while an activity is
        // attached, since the content resolver comes from it.
        if (getActivity() != null)
        {
            for (int i =0; i< sourceFragments.length; i++) {
                if (sourceFragments[i] instanceof LocalSelectPhotoFragment) {
                    LocalSelectPhotoFragment localfragment  = (LocalSelectPhotoFragment)sourceFragments[i];
                    if (localfragment.getMediaObserver() != null)
                        getActivity().getContentResolver()
                            .unregisterContentObserver(localfragment.getMediaObserver());
                }
            }
        }

        // The slots are cleared but the array itself is kept.
        if (     sourceFragments != null) {

            for (int i =0; i< sourceFragments.length; i++) {
                if (sourceFragments[i] != null) {
                    sourceFragments[i] = null;
                }
            }
        }

        if (albumAdapters != null) {
            albumAdapters.clear();
            albumAdapters = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ScreenLog.debug(TAG, "onPause: this = " + this);
        // Removing the observer before unregistering means no update() call arrives after the
        // fragment is paused.
        if (networkReceiver != null) {
            networkReceiver.getConnectionObservable().deleteObserver(this);
            if (this.getActivity() != null) {
                this.getActivity().unregisterReceiver(networkReceiver);
            }
        }
        // Save all the selected images and albums.
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
    }

    //
    // Action bar related calls.
    //

    public void handleBack() {
        if (this.getSelectedIds().size() <= 0) {
            if (this.selectMode == SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE ||
                this.selectMode == SelectMode.MODE_SINGLECHOICE_NODUPLICATE ||
                this.selectMode == SelectMode.MODE_SELECTPHOTO_ADDPAGES) {
                if (shouldKeepOpen()) {
                    ToastMessage.makeText(getActivity(),
                        Localizer.getString(AppResources.StringKeys.select_photos_empty), 0).show();
                } else if (this.selectMode == SelectMode.MODE_SELECTPHOTO_ADDPAGES) {
                    if (updater != null)
                        updater.onActivityClosed();
                    //need save the current state
                    saveAndFinish();

                } else {
                    if (getActivity() != null) this.getActivity().onBackPressed();
                    if (updater != null)
                        updater.onActivityClosed();
                }
            }
            else if (AppContext.getAppName() == AppName.EasyTitle){
                ToastMessage.makeText(getActivity(),
                    Localizer.getString(AppResources.StringKeys.select_tiles_empty), 0).show();
            }
            else {
                ToastMessage.makeText(getActivity(),
                    Localizer.getString(AppResources.StringKeys.select_photos_empty), 0).show();
            }
        } else if((AppContext.getAppName() == AppName.PhotoBooks) && this.isAddPagesMode() == false)
        {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setTitle( AppResources.StringKeys.selection_dialog_title)
                    .setMessage( AppResources.StringKeys.selection_dialog_message)
                    .setPositiveButton( AppResources.StringKeys.selection_dialog_positive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            FPLibCallbacks.PhotoSelectionProvider selectionProvider = FPLibManager.getInstance().getPhotoGalleryProvider();
                            if (selectionProvider != null)
                                selectionProvider.setMaxCount(2);
                            DropboxThumbnailCacher.sharedController().ShutDown();
                            saveAndFinish();
                        }
                    })
                    .setNegativeButton( AppResources.StringKeys.selection_dialog_negative, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            FPLibCallbacks.PhotoSelectionProvider selectionProvider = FPLibManager.getInstance().getPhotoGalleryProvider();
                            if (selectionProvider != null)
                                selectionProvider.setMaxCount(1);
                            DropboxThumbnailCacher.sharedController().ShutDown();
                            saveAndFinish();
                        }
                    });

                // Create the AlertDialog object and show it
                AlertDialog md = builder.create();
                md.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            saveAndFinish();
        }

    }


    /**
     * The selection callbacks' onPreConfirm and onConfirm run first on every path, even when the
     * selection is empty.
     */
    public void confirmSelection() {
        if (FPLibManager.getInstance().getSelectionCallbacks() != null) {
            FPLibManager.getInstance().getSelectionCallbacks().onPreConfirm();
            FPLibManager.getInstance().getSelectionCallbacks().onConfirm();
        }
        if(AppContext.getAppName() == AppName.PhotoBooks)
            handleBack();// same as the back now.
        else {
            if (updater != null) {
                // The empty-selection toast does not stop the request; the updater still receives
                // onConfirmRequested and decides what to do.
                if (this.getSelectedIds().size() <= 0) {
                    ToastMessage.makeText(getActivity(),
                        Localizer.getString(AppResources.StringKeys.select_photos_empty), 0).show();
                }

                updater.onConfirmRequested( this);
            } else
                handleBack();
        }
    }

    /**
     * Runs only when the updater also implements OnCompleteListener2; the menu's skip item calls
     * it before confirming.
     */
    public void runCallbackAction() {
        if(updater != null && updater instanceof FPLibCallbacks.OnCompleteListener2){
            ((FPLibCallbacks.OnCompleteListener2)updater).onComplete();
        }
    }


    /**
     * Created at field initialization, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    /**
     * After 300 ms the progress is hidden, the Dropbox thumbnail cacher is shut down and
     * saveAndFinish runs.
     */
    public void finishDelayed() {
        try {
            final Runnable r = new Runnable() {
                public void run() {
                    hideProgress();
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    saveAndFinish();
                }
            };

            handler.postDelayed(r, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when back should go past the child fragment. With no child the activity's back
     * is triggered and the updater told it closed; a child that handled back internally gives
     * false. Any exception is printed and treated as true.
     */
    public boolean handleBackPress() {
        try {
            ISelectPhotoInterface test = sourceFragments[currentTab];
            if (test == null) {
                this.getActivity().onBackPressed();
                if (updater != null)
                    updater.onActivityClosed();

                return true;
            }

            boolean ret = sourceFragments[currentTab].goBackIfNeeded();
            if (!ret) {
                if (updater != null)
                    updater.onActivityClosed();
            }

            return !ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Menu item ids reuse string resource ids, so onOptionsItemSelected can compare against the
     * same constants.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(!(FPLibManager.getInstance().getConfig().isSimpleMode() || FPLibManager.getInstance().getConfig().getAppType() == FPLibConfig.AppType.JALLATOR)) {
            // The item with id 0x2711 is added except in simple mode and the JallaTor app;
            // onOptionsItemSelected matches the same id.
            menu.add(Menu.NONE, 0x2711, Menu.NONE, null).setIcon(AppResources.drawable.ic_menu_more)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        if(AppContext.getAppName() == AppName.PhotoBooks) {
                // In add-pages mode the single action reads skip while nothing is selected and
                // done otherwise; elsewhere next appears outside single and persist modes, or when
                // forceShowMenu is set.
                if (this.isAddPagesMode()) {
                    if (this.getSelectedIds().size() == 0)
                        menu.add(Menu.NONE, AppResources.StringKeys.menu_skip, Menu.NONE, AppResources.StringKeys.menu_skip).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    else
                        menu.add(Menu.NONE, AppResources.StringKeys.menu_done, Menu.NONE, AppResources.StringKeys.menu_done).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else if ((this.isSingleMode() == false && this.isPersistSelection() == false) || this.forceShowMenu)
                    menu.add(Menu.NONE, AppResources.StringKeys.menu_next, Menu.NONE, AppResources.StringKeys.menu_next).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                boolean bTitleTemplates = false;

                if (item.getItemId() == AppResources.StringKeys.menu_title_templates){
                    bTitleTemplates = true;
                }
            }

            // Without a child fragment for the current tab this returns before the superclass
            // call.
            if (this.sourceFragments[this.currentTab] == null)
                return;

            // Single, persist and single-choice-no-duplicate modes finish here; persist mode also
            // hides the next item.
            if (this.isSingleMode() || this.isPersistSelection() || isSingleChoiceNoDuplicate()) {
                if (this.isPersistSelection()) {
                    MenuItem actionItem = menu.findItem(AppResources.StringKeys.menu_next);
                    if (  actionItem != null)
                        actionItem.setVisible(false);
                }
                super.onCreateOptionsMenu(menu, inflater);
                return;
            }

            boolean bCurAlbumalladded = false;
            if (this.sourceFragments[this.currentTab] != null) {
                bCurAlbumalladded = sourceFragments[this.currentTab].IsCurAlbumAllSelected();
            }

        }
        else if((AppContext.getAppName() == AppName.PhotoTitles || AppContext.getAppName() == AppName.EasyTitle || AppContext.getAppName() == AppName.JallaTor) && this.isSingleMode() == false) {

                // Tiles and JallaTor apps outside single mode show done in pop no-duplicate mode
                // and next otherwise.
                if (this.getSelectMode() == SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE)
                    menu.add(Menu.NONE, AppResources.StringKeys.menu_done, Menu.NONE, AppResources.StringKeys.menu_done).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                else
                    menu.add(Menu.NONE, AppResources.StringKeys.menu_next, Menu.NONE, AppResources.StringKeys.menu_next).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void confirmAndClose()
    {
        confirmSelection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The latest album and all selected albums are stored before any menu item is handled.
        BaseGalleryProvider.saveAlbumToPersitData(currentAlbum, "LatestAlbum", sources[currentTab]);
        BaseGalleryProvider.saveAllSelectedAlbumsToPersitData();
        // Handle item selection
        if (item.getItemId() == AppResources.StringKeys.menu_next || item.getItemId() == AppResources.StringKeys.menu_skip || item.getItemId() == AppResources.StringKeys.menu_done) {
            // just like clicking the confirm button.
            if (item.getItemId() == AppResources.StringKeys.menu_skip) {
                // Skip also runs the completion callback, then confirms like next and done.
                this.runCallbackAction();
            }
            confirmAndClose();
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            // The home button closes only when the child had no inner level to go back to; the
            // result tells the framework whether it was consumed.
            boolean ret = handleBackPress();
            if (ret) {
                this.saveSelectionState();
                getActivity().onBackPressed();
            }

            return ret;
        } else if (item.getItemId() == 0x2711) {
            if (FPLibManager.getInstance().getActivityCallbacks() != null)
                FPLibManager.getInstance().getActivityCallbacks().showMoreOptions(getChildFragmentManager(), isSingleMode() ? true : false, isPersistSelection() ? true : false);
        }

        // Every other item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Tab bar height can differ per configuration, such as orientation.
            updateTabHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the source fragments, their gallery providers and the album adapters.
     *
     * @param savedInstanceState the saved state passed on to the Facebook provider.
     */

    public void initProviders(Bundle savedInstanceState) {
        if( galleryProviders!=null && galleryProviders.size()>0)
            return;
        galleryProviders = new HashMap<>();

        if (tabTitles == null)
            tabTitles = new SparseArray<>();


        for(int kk=0; kk<sources.length; kk++) {
            Source source = sources[kk];

            sourceFragments[kk] = (ISelectPhotoInterface)createSourceFragment(source);


            BaseGalleryProvider galleryProvider = null;
            switch (source) {
            case Local:
                galleryProvider =
                    new LocalGalleryProvider(((SelectPhotoFragment) sourceFragments[kk]));
                // Reads resources through getActivity(), so the fragment must be attached when
                // this runs.
                tabTitles.put(tabIconIds[kk], getActivity().getResources().getString(AppResources.StringKeys.tab_photos));
                break;
            case Instagram:
                galleryProvider = new InstagramGalleryProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "Instagram");
                break;
            case Facebook:
                galleryProvider = new FacebookGalleryProvider((SelectPhotoFragment) sourceFragments[kk]);
                ((FacebookGalleryProvider) galleryProvider).init(getActivity(), savedInstanceState);
                tabTitles.put(tabIconIds[kk], "Facebook");
                break;
            case Picasa:
                galleryProvider = new PicasaGalleryProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "Picasa");
                break;
            case Dropbox:
                galleryProvider = new DropboxGalleryProvider(((DropBoxSelectPhotoFragment) sourceFragments[kk]));
                tabTitles.put(tabIconIds[kk], "Dropbox");
                break;
            case OneDrive:
                galleryProvider = new OneDriveGalleryProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "OneDrive");
                break;
            case GoogleDrive:
                galleryProvider = new GoogleDrivePhotoProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "Google Drive");
                break;

            case JallaTor:
                galleryProvider = new FreePrintProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "JallaTor");
                break;
            case RecentPhotos:
                galleryProvider = new RecentPhotosProvider((SelectPhotoFragment)sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "Recent");
                break;
            case SnapFish:
                galleryProvider = new SnapFishGalleryProvider((SelectPhotoFragment) sourceFragments[kk]);
                tabTitles.put(tabIconIds[kk], "Snapfish");
                break;

            default:
                ;

            }

            // A source without a case stores a null provider under its key.
            galleryProviders.put(source, galleryProvider);

        }

        // All eleven source types get an adapter whether or not they have a tab; DropboxListAll's
        // adapter is built with Source.Dropbox.
        albumAdapters = new HashMap<Source,  PhotoAlbumRecycleViewAdapter>();
        PhotoAlbumRecycleViewAdapter adapter = new PhotoAlbumRecycleViewAdapter(this, Source.Local);
        albumAdapters.put( Source.Local, adapter);
        PhotoAlbumRecycleViewAdapter adapter2 = new PhotoAlbumRecycleViewAdapter(this, Source.Instagram);
        albumAdapters.put( Source.Instagram, adapter2);
        PhotoAlbumRecycleViewAdapter adapter3 = new PhotoAlbumRecycleViewAdapter(this, Source.Facebook);
        albumAdapters.put( Source.Facebook, adapter3);
        PhotoAlbumRecycleViewAdapter adapter4 = new PhotoAlbumRecycleViewAdapter(this, Source.Picasa);
        albumAdapters.put( Source.Picasa, adapter4);
        PhotoAlbumRecycleViewAdapter adapter5 = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        albumAdapters.put( Source.Dropbox, adapter5);
        PhotoAlbumRecycleViewAdapter adapter6 = new PhotoAlbumRecycleViewAdapter(this, Source.Dropbox);
        albumAdapters.put( Source.DropboxListAll, adapter6);
        PhotoAlbumRecycleViewAdapter adapter7 = new PhotoAlbumRecycleViewAdapter(this, Source.OneDrive);
        albumAdapters.put( Source.OneDrive, adapter7);
        PhotoAlbumRecycleViewAdapter adapter8 = new PhotoAlbumRecycleViewAdapter(this, Source.GoogleDrive);
        albumAdapters.put( Source.GoogleDrive, adapter8);
        PhotoAlbumRecycleViewAdapter adapter9 = new PhotoAlbumRecycleViewAdapter(this, Source.JallaTor);
        albumAdapters.put( Source.JallaTor, adapter9);
        PhotoAlbumRecycleViewAdapter adapter10 = new PhotoAlbumRecycleViewAdapter(this, Source.RecentPhotos);
        albumAdapters.put( Source.RecentPhotos, adapter10);
        PhotoAlbumRecycleViewAdapter adapter11 = new PhotoAlbumRecycleViewAdapter(this, Source.SnapFish);
        albumAdapters.put( Source.SnapFish, adapter11);
    }

    /**
     * The static sizes are stored first. A NullPointerException, for example when albumAdapters is
     * null, is printed and leaves the adapters after the failing one unchanged.
     */
    public void setupImageSize2(int width, int height)
    {
        try {
            imageWidth = width;
            imageHeight = height;

            albumAdapters.get(Source.Local).setupImageSize(width, height);
            albumAdapters.get(Source.Facebook).setupImageSize(width, height);
            albumAdapters.get(Source.Picasa).setupImageSize(width, height);
            albumAdapters.get(Source.Instagram).setupImageSize(width, height);
            albumAdapters.get(Source.Dropbox).setupImageSize(width, height);
            albumAdapters.get(Source.OneDrive).setupImageSize(width, height);
            albumAdapters.get(Source.GoogleDrive).setupImageSize(width, height);
            albumAdapters.get(Source.JallaTor).setupImageSize(width, height);
            albumAdapters.get(Source.RecentPhotos).setupImageSize(width, height);
            albumAdapters.get(Source.DropboxListAll).setupImageSize(width, height);
            albumAdapters.get(Source.SnapFish).setupImageSize(width, height);

        } catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * The method is to monitor the change of network state.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if(!DeviceUtils.isNetworkAvailable(getActivity())){
                ISelectPhotoInterface selectPhotoInterface = sourceFragments[currentTab];
                if(selectPhotoInterface == null)
                    return;
                // The current tab's progress is hidden on loss, but the Local tab gets no toast
                // since it needs no network.
                selectPhotoInterface.hideProgress();
                if(selectPhotoInterface.getSource() == Source.Local)
                    return;
                ToastMessage.makeText(getActivity(), AppResources.StringKeys.no_network, Toast.LENGTH_LONG).show();

            }
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
    }

    /**
     * PagerAdapter that provides the base data for the whole pager widget.
     *
     */
    class PhotoSourcePagerAdapter extends androidx.fragment.app.FragmentPagerAdapter implements com.viewpagerindicator.IconPagerAdapter {
        public PhotoSourcePagerAdapter(FragmentManager fm) {
            // 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
            // visible page is resumed.
            super(fm, 1);
        }

        /**
         * Returns the fragment of the source at the given position, creating it if needed.
         * @param position tab position
         * @return the source fragment
         */
        @Override
        public Fragment getItem(int position) {
            try {
                // Reuses the child made by initProviders and creates and stores one only if the
                // slot is empty. Any exception, such as a cast that does not match, yields an
                // empty Fragment so the pager still has a page.
                position = (position % sources.length);
                Source source = sources[position];
                ISelectPhotoInterface fragment = sourceFragments[position];
                if (fragment == null ) {
                    fragment = (ISelectPhotoInterface)createSourceFragment(source);
                    sourceFragments[position] = fragment;
                }

                if(source == Source.Dropbox)
                    return (DropBoxSelectPhotoFragment)fragment;
                else
                    return (SelectPhotoFragment)fragment;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return new androidx.fragment.app.Fragment();

        }

        @Override
        public int getCount() {
            if (sources != null)
                return sources.length;
            else
                return 0;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // Only the "Photos" and "Recent" titles are localized; every other source shows its
            // raw title.
            if(sources[position].getTitle().equalsIgnoreCase("Photos")){
                return getString(AppResources.StringKeys.tab_photos);
            }
            else if(sources[position].getTitle().equalsIgnoreCase("Recent")){
                return getString(AppResources.StringKeys.tab_recent);
            }
            return sources[position].getTitle();
        }

        // Icon of the tab, the selected variant for the current tab.
        @Override
        public int getIconResId(int position) {
            // The modulo keeps the index inside the icon arrays.
            if (currentTab == position)
                return selectedTabIconIds[position % tabIconIds.length];
            else
                return tabIconIds[position % tabIconIds.length];
        }

    }

    public void setAllAlbumSelected(boolean allAlbumSelected) {
        this.allAlbumSelected = allAlbumSelected;
    }

    private Album pendingAlbum = null;
    /**
     * Loads the latest selected albums from each source.
     */
    private void loadLatestAlbums() {
        IGalleryProvider localProvider = galleryProviders == null ? null : galleryProviders.get(Source.Local);
        if (localProvider != null)
            albums = localProvider.getLatestAlums();
    }

    /**
     * An out-of-range index is logged and null returned.
     */
    public Source getCurrentSource() {
        Source source = null;
        try {
            source = sources[currentTab];
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
        return source;
    }

    public Source getRestoredSource() {
        Source source = null;
        try {
            source = sources[restoredTab];
        } catch (Exception e) {
            ScreenLog.error(TAG, e.toString());
        }
        return source;
    }

    private ArrayList<Album> albums = new ArrayList<>();

    /**
     * CAN_SELECT when there is no updater. For CANNOT_SELECT_DIALOG and FILE_TOO_LARGE the
     * matching dialog is shown as a side effect, and the result is still returned for the caller
     * to act on.
     */
    public SelectItemResult checkSelectable(String id, Photo photo, Activity avt) {
        SelectItemResult result= SelectItemResult.CAN_SELECT;
        if (updater != null) {
            result = updater.canSelectPhoto(id, photo);
            if (result == SelectItemResult.CANNOT_SELECT_DIALOG) {
                showCannotSelectDialog(result, avt);
            }
            else if (result == SelectItemResult.FILE_TOO_LARGE) {
                showFileTooLargeDialog(result, avt);
            }
        }
        return result;
    }

    /**
     * Recreates an empty list if the field was ever set to null, so callers always get a list.
     */
    public List<String> getSelectedIds() {
        if (selectedIds == null) {
            selectedIds = new CopyOnWriteArrayList<>();
        }
        return selectedIds;
    }

    /**
     * Overwrites the field when a gallery provider exists; otherwise the current value is
     * returned.
     */
    public ArrayList<String> getInitialIds() {
        if (FPLibManager.getInstance().getPhotoGalleryProvider() != null) {
            initialIds = FPLibManager.getInstance().getPhotoGalleryProvider().getSelectedPaths();
        }
        return initialIds;
    }
    /**
     * @return the otherPageSelectedIds
     */
    public ArrayList<String> getOtherPageIds() {
        if (FPLibManager.getInstance().getPhotoGalleryProvider() != null) {
            otherPageIds = FPLibManager.getInstance().getPhotoGalleryProvider().getSelectedIds();
        }
        return otherPageIds;
    }


    /**
     * Returns null when there is no colon or nothing follows the last one, so "abc:" gives null.
     */
    private String getSuffixAfterColon(String path) {
        if (path != null && path.contains(":") && (path.length() > path.lastIndexOf(":") + 1)) {
            return path.substring(path.lastIndexOf(":") + 1);
        }
        return null;
    }
    /**
     * Checks in order: this selection, then initialIds with the same key, then otherPageIds with a
     * derived key. Example: a Local photo is looked up in otherPageIds as the hash of its path
     * plus ".jpg". Unmatched photos give NO_CHANGES in the single-choice modes and NONE_SELECTED
     * otherwise.
     */
    public BORDER_IMAGE_STATUS getBorderStatus(final Photo photo) {
        String key = getPhotoKey(photo);
        if (getSelectedIds().contains(key)) {
            return BORDER_IMAGE_STATUS.PAGE_SELECTED;
        } else if (initialIds.contains(key)) {
            return BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        }

        // Other-page ids use a different key. For JallaTor it is the part of the id after its
        // last colon, so "a:b:c" gives "c". For every other source it is the item id plus ".jpg".
        key = (photo.from == Source.JallaTor) ? getSuffixAfterColon(photo.id) : (getItemIDByPhoto(photo) + ".jpg");
        if (otherPageIds.contains(key)) {
            return BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        }

        if ((getSelectMode() == SelectMode.MODE_SINGLECHOICE_NODUPLICATE) || (getSelectMode() ==
                                                                                       SelectMode.MODE_SINGLECHOICE))
            return BORDER_IMAGE_STATUS.NO_CHANGES;
        else
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
    }

    /**
     * This is a method to unselect a single photo.
     * @param path
     * @param photo
     * @param album
     * @param bUpdateTitle
     * @return true if the photo was selected and is now removed
     */
    public boolean deselectIfSelected(String path, final Photo photo, Album album, boolean
        bUpdateTitle) {
        String key = getPhotoKey(photo);
        if (getSelectedIds().contains(key)) {
            deselectPhoto( path, photo, key,  bUpdateTitle);
            return true;
        }
        return false;
    }


    /**
     * When a photo is clicked to be selected/unselected.
     */

    public BORDER_IMAGE_STATUS onPhotoClicked(final String id,
        final Photo photo,
        final Album album,
        BorderImageView imageLayout,
    boolean bUpdateTitle) {
        BORDER_IMAGE_STATUS bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;

        // Replace mode clears before any branch runs.
        if (this.isReplaceSelection()) {
            this.sourceFragments[this.currentTab].OnClearAllFromCurrentAlbum();
            this.sourceFragments[this.currentTab].OnClearLastSelectPhoto();
        }

        if ((this.isSingleMode() == false && this.isPersistSelection() == false &&
             this.isSingleChoiceNoDuplicate() == false)) {
            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;
            if (photo == null) {
                return bBorderImgStatus_Ret;
            }

            String key = getPhotoKey(photo);
            // In hosted mode a selected photo is not toggled off but goes through the select path
            // again.
            if (getSelectedIds().contains(key) && !isHostedMode()) { //unselected if in hosted, it is in add mode
                // Remove the original photo from the list.
                deselectPhoto(id, photo, key, true);

                bBorderImgStatus_Ret = getBorderStatus(photo);
            } else {

                if (updater != null) {
                    SelectItemResult canSelect = checkSelectable(id, photo, getActivity());
                    if (canSelect.isSelectable()) {
                        // A photo used on another page (and not a cover) is selected only after
                        // Continue on the already-used dialog; the returned status still shows it
                        // as used elsewhere.
                        if (canSelect != SelectItemResult.COVER_CAN_SELECT && getBorderStatus(photo) == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED){

                            showAlbumLimitDialog(id, photo, album, imageLayout, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectPhoto(id, photo, album, key, null, bUpdateTitle);
                                    refreshAfterSelect();
                                }

                            });

                            bBorderImgStatus_Ret = getBorderStatus(photo);
                        } else {
                            // The status stays NONE_SELECTED here; selectPhoto updates the child
                            // fragment itself. When the updater locks the selection, the pick is
                            // confirmed at once.
                            selectPhoto( id, photo, album, key, null, bUpdateTitle);
                            if (shouldKeepOpen()) {
                                this.confirmSelection();
                            }
                        }
                    } else if (canSelect == SelectItemResult.ASK_CONFIRM_SELECT) {
                        // Continue selects the photo; No dismisses and confirms the existing
                        // selection.
                        showConfirmDialog( canSelect, getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectPhoto( id, photo, album, key, null, bUpdateTitle);
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    confirmSelection();
                                }
                            });
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NO_CHANGES;
                    } else {
                        //NOT ALLOW SELECT NO FURTHER ACTION
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NO_CHANGES;
                    }
                } else {
                    // Without an updater the key is added with no callbacks, child update or title
                    // change.
                    getSelectedIds().add(key);
                    bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.PAGE_SELECTED;
                }
            }
        } else if ((this.isSingleMode() == true && this.isPersistSelection() == true) || isSingleChoiceNoDuplicate()) {
            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;

            String key = getPhotoKey(photo);
            if (getSelectedIds().contains(key) && !isHostedMode()) {
                // Remove the original photo from the list.
                deselectPhoto(id, photo, key, true);

                bBorderImgStatus_Ret = getBorderStatus(photo);

            } else {

                if (updater != null) {
                    SelectItemResult canSelect = checkSelectable(id, photo, getActivity());
                    if (canSelect.isSelectable()) {
                        if (canSelect != SelectItemResult.COVER_CAN_SELECT && getBorderStatus(photo) == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED){
                            // A hint title and message from the updater replace the standard
                            // already-used text; both must be non-empty.
                            if (!TextUtils.isEmpty(canSelect.hintMessage) && !TextUtils.isEmpty(canSelect.hintTitle)) {
                                showSelectConfirmDialog(canSelect.hintTitle, canSelect.hintMessage, id, photo, album,
                                    imageLayout, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showSelectPhotoDialog(photo, album, id, updater, new SelectPhotoMainFragment.FaceDetectionCallback() {
                                                @Override
                                                public void onFaceDetected(WDFaceResult face) {
                                                    selectPhoto(id, photo, album, key, face, bUpdateTitle);
                                                    finishSelection();
                                                }
                                            });
                                        }

                                    });
                            } else {
                                showAlbumLimitDialog(id, photo, album, imageLayout, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showSelectPhotoDialog(photo, album, id, updater, new SelectPhotoMainFragment.FaceDetectionCallback() {
                                            @Override
                                            public void onFaceDetected(WDFaceResult face) {
                                                selectPhoto(id, photo, album, key, face, bUpdateTitle);
                                                finishSelection();
                                            }
                                        });
                                    }

                                });
                            }

                            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NO_CHANGES;
                        } else {
                            showSelectPhotoDialog(photo, album, id, updater, new SelectPhotoMainFragment.FaceDetectionCallback() {
                                @Override
                                public void onFaceDetected(WDFaceResult face) {
                                    selectPhoto(id, photo, album, key, face, bUpdateTitle);
                                    finishSelection();
                                }
                            });
                            // Returns before refreshGrid below, so the grid is redrawn by
                            // selectPhoto once detection finishes.
                            return BORDER_IMAGE_STATUS.PAGE_SELECTED;
                        }
                    } else if (canSelect == SelectItemResult.ASK_CONFIRM_SELECT) {
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NO_CHANGES;
                        showConfirmDialog( canSelect, getActivity(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showSelectPhotoDialog(photo, album, id, updater, new SelectPhotoMainFragment.FaceDetectionCallback() {
                                        @Override
                                        public void onFaceDetected(WDFaceResult face) {
                                            selectPhoto(id, photo, album, key, face, bUpdateTitle);
                                            dialog.dismiss();
                                        }
                                    });
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    confirmSelection();
                                }
                            });
                    }

                    // Refreshes the grid after any updater result, including the dialog cases
                    // whose selection is still pending.
                    sourceFragments[this.currentTab].refreshGrid();
                } else {
                    bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.PAGE_SELECTED;
                    getSelectedIds().add(key);
                }
            }
        } else if (isPopNoDuplicate()) {
            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;
            if (photo == null) {
                return bBorderImgStatus_Ret;
            }

            String key = getPhotoKey(photo);
            if (updater != null) {
                SelectItemResult canSelect = checkSelectable(id, photo, getActivity());
                if (canSelect.isSelectable()) {
                    // The already-used check comes before the toggle, so a used photo gets the
                    // dialog even when it is also selected here.
                    if (getBorderStatus(photo) == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        // Continue on the already-used dialog selects the photo through
                        // selectPhotoFromDialog, which calls selectPhoto.
                        showAlbumLimitDialog(id, photo, album, imageLayout,
                            (dialog, which) -> selectPhotoFromDialog(id, photo, album, key, bUpdateTitle, dialog, which));
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NO_CHANGES;
                    } else if (getSelectedIds().contains(key)) {
                        deselectPhoto(id, photo, key, true);
                        bBorderImgStatus_Ret = getBorderStatus(photo);
                    } else {
                        if (!getSelectedIds().contains(key)) {
                            getSelectedIds().add(key);
                        }
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.PAGE_SELECTED;
                        currentAlbum = album;
                        // Selecting here calls the updater directly with no face info and no child
                        // or title update.
                        updater.onPhotoSelected(contentView, id, photo, album, null);
                    }
                } else if (canSelect == SelectItemResult.ASK_CONFIRM_SELECT) {
                    // Continue adds the key and records the album through confirmWithAlbum without
                    // telling the updater; No dismisses and confirms.
                    showConfirmDialog(canSelect, getActivity(),
                        (dialog, which) -> confirmWithAlbum(key, album, dialog, which),
                        (dialog, which) -> onSelectDialogDismiss(dialog, which));
                } else if (canSelect == SelectItemResult.CANNOT_SELECT_DIALOG) {
                    bBorderImgStatus_Ret = getBorderStatus(photo);
                }
            }
        } else if (this.isSingleMode() == false && this.isPersistSelection() == true) {
            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;

            String key = getPhotoKey(photo);
            if (getSelectedIds().contains(key) && !isHostedMode()) {
                // Remove the original photo from the list.
                deselectPhoto(id, photo, key, true);
                bBorderImgStatus_Ret = getBorderStatus(photo);
            } else if (updater != null) {
                SelectItemResult canSelect = checkSelectable(id, photo, getActivity());
                if (canSelect.isSelectable()) {
                    // Persist multi-select: same dialog handling as the first branch, but a plain
                    // pick updates the list and the updater directly.
                    if (canSelect != SelectItemResult.COVER_CAN_SELECT && getBorderStatus(photo) == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                        showAlbumLimitDialog(id, photo, album, imageLayout, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectPhoto(id, photo, album, key, null, bUpdateTitle);
                                refreshAfterSelect();
                            }

                        });
                        bBorderImgStatus_Ret = getBorderStatus(photo);
                    } else {
                        getSelectedIds().add(key);
                        bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.PAGE_SELECTED;
                        currentAlbum = album;
                        updater.onPhotoSelected(contentView, id, photo, album, null);
                        // Remember the selection so it can be replaced later.
                        if (isReplaceSelection()) {
                            savedTab = currentTab;
                            savedPhoto = photo;
                            savedAlbum = album;
                        }
                        if (isAutoConfirm()) {
                            finishSelection();
                        }
                    }
                } else if (canSelect == SelectItemResult.ASK_CONFIRM_SELECT) {
                    showConfirmDialog( canSelect, getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectPhoto( id, photo, album, key, null, bUpdateTitle);
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                confirmSelection();
                            }
                        });
                    bBorderImgStatus_Ret = getBorderStatus(photo);
                } else if (canSelect == SelectItemResult.CANNOT_SELECT_DIALOG) {
                    return getBorderStatus(photo);
                }
            } else {
                getSelectedIds().add(key);
                bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.PAGE_SELECTED;
            }
        } else {
            // Single mode without persist and without an updater finishes right away with nothing
            // added.
            if (updater == null) {
                finishSelection();
                return BORDER_IMAGE_STATUS.PAGE_SELECTED;
            }

            String key = getPhotoKey(photo);
            // A selectable photo is selected after face detection and the screen is finished;
            // otherwise NONE_SELECTED is returned.
            if (checkSelectable(id, photo, getActivity()).isSelectable()) {
                showSelectPhotoDialog(photo, album, id, updater, new SelectPhotoMainFragment.FaceDetectionCallback() {
                    @Override
                    public void onFaceDetected(WDFaceResult face) {
                        selectPhoto(id, photo, album, key, face, bUpdateTitle);
                        finishSelection();
                    }
                });
                return BORDER_IMAGE_STATUS.PAGE_SELECTED;
            }
            bBorderImgStatus_Ret = BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        return bBorderImgStatus_Ret;
    }

    /**
     * Adapts selectPhoto to the dialog listener signature; the dialog and button are ignored.
     */
    private void selectPhotoFromDialog( String id, Photo photo, Album album, String key,
        boolean bUpdateTitle, DialogInterface dialog, int which) {
            selectPhoto(id, photo, album, key, null, bUpdateTitle);
    }

    /**
     * Adds the photo key to the selection and remembers its album.
     */
    private void confirmWithAlbum(final String id, final Album album,
                                  DialogInterface dialog, int which) {
        if (!getSelectedIds().contains(id)) {
            getSelectedIds().add(id);
        }
        currentAlbum = album;
    }

    private void onSelectDialogDismiss(DialogInterface dialog, int i) {
        dialog.dismiss();
        confirmSelection();
    }


    /**
     * The grid position is read before removal. albumAdapters must hold an adapter for photo.from,
     * which initProviders provides for every source type.
     */
    protected void deselectPhoto(final String id, final Photo photo, String key, final boolean bUpdateTitle) {
        int pos = albumAdapters.get( photo.from).getPositionFromPhoto( photo);
        getSelectedIds().remove(key);
        sourceFragments[this.currentTab].onPhotoSelectChanged(photo, false, pos, bUpdateTitle);
        if (bUpdateTitle) {
            updateTitle();
        }
        if (updater != null)
            updater.onPhotoDeselected(contentView, id, photo);
    }

    /**
     * A duplicate key returns with no callbacks at all. Otherwise the order is: add the key,
     * record the album, notify the updater with the face info, update the child fragment at the
     * photo's position, then the title.
     */
    public void selectPhoto(final String id, final Photo photo, final Album album, String key, WDFaceResult info, final boolean bUpdateTitle) {
        // Skip if already in the selected photos list.
        if (getSelectedIds().contains(key)) {
            return;
        }

        getSelectedIds().add(key);

        currentAlbum = album;
        if (updater != null) {
            Long time2 = System.currentTimeMillis();
            updater.onPhotoSelected(contentView, id, photo, album, info);
            Long time3 = System.currentTimeMillis();
        }
        int pos = albumAdapters.get( photo.from).getPositionFromPhoto( photo);
        sourceFragments[this.currentTab].onPhotoSelectChanged( photo, true, pos, bUpdateTitle);
        if (bUpdateTitle) {
            updateTitle();
        }



    }

    /**
     * A cached face result skips both the progress dialog and detection. Otherwise a
     * non-cancelable progress is shown while detect runs in doInBackground, and onPostExecute
     * dismisses it only if the activity is still alive before calling back; the callback may
     * receive null if detection finds nothing.
     */
    private void showSelectPhotoDialog(final Photo photo, final Album album, final String id, final SelectPhotoUpdater updater, final SelectPhotoMainFragment.FaceDetectionCallback callback) {
        new SimpleAsyncTask() {
            ProgressDialog progress;
            private WDFaceResult faceResultIns;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                faceResultIns = FaceDetector.getInstance().getCachedResult(photo);
                if(faceResultIns == null) {
                    progress = new ProgressDialog(getActivity());
                    progress.setMessage(getString(AppResources.StringKeys.detecting_faces));
                    progress.setCancelable( false);
                    progress.show();
                }
            }

            @Override
            protected void doInBackground() {
                if (faceResultIns == null) {
                    faceResultIns = FaceDetector.getInstance().detect(photo);
                }
            }

            @Override
            protected void onPostExecute() {
                if(getActivity() != null && !getActivity().isFinishing() && progress != null)
                    progress.dismiss();
                if(callback != null) {
                    callback.onFaceDetected(faceResultIns);
                }
            }
        }.execute();
    }

    /**
     * Not cancelable, so the user must choose; Cancel only dismisses and the photo stays
     * unselected.
     */
    private void showSelectConfirmDialog(String title, String msg, final String id, final Photo photo, final Album album, final BorderImageView imageLayout,
        DialogInterface.OnClickListener positiveClick ){
        if (getActivity() == null){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setCancelable( false);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(AppResources.StringKeys.dialog_continue, positiveClick)
            .setNegativeButton(AppResources.StringKeys.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog md = builder.create();
        md.show();
        // getButton returns the buttons only after show(), so they are colored afterwards.
        md.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
        md.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
    }

    /**
     * Shows the single-photo message when the updater locks the selection.
     */
    private void showAlbumLimitDialog(final String id, final Photo photo, final Album album, final BorderImageView imageLayout,
                                      DialogInterface.OnClickListener positiveClick ){
        if (getActivity() == null){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setCancelable( false);
        builder.setMessage(shouldKeepOpen() ? AppResources.StringKeys.already_used_message_single : AppResources.StringKeys.already_used_message);
        builder.setTitle(AppResources.StringKeys.already_used_title);
        builder.setPositiveButton(AppResources.StringKeys.dialog_continue, positiveClick)
            .setNegativeButton(AppResources.StringKeys.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog md = builder.create();
        md.show();
        md.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
        md.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
    }
    /**
     * Same dialog with the plain message, built from a caller-supplied context without the
     * attachment check.
     */
    public void showExceedDialog(Context context, DialogInterface.OnClickListener positiveClick ){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable( false);
        builder.setMessage(AppResources.StringKeys.already_used_message);
        builder.setTitle(AppResources.StringKeys.already_used_title);
        builder.setPositiveButton(AppResources.StringKeys.dialog_continue, positiveClick)
            .setNegativeButton(AppResources.StringKeys.dialog_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog md = builder.create();
        md.show();
        md.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
        md.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.color.text_highlight));
    }


    /**
     * Used after a pick confirmed from the already-used dialog, to refresh the title and menu.
     */
    private void refreshAfterSelect() {
        setAllAlbumSelected( true);
        updateTitle();
        if( getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The latest album is stored first. When both single and persist modes are set, the activity's
     * own intent is sent back as the result so its extras reach the caller.
     */
    public void finishSelection() {
        BaseGalleryProvider.saveAlbumToPersitData(currentAlbum, "LatestAlbum", sources[currentTab]);
        if (getActivity() != null)
        {
            if(isSingleMode() && isPersistSelection()){
                Intent intent =  getActivity().getIntent();
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
            else{
                getActivity().setResult(Activity.RESULT_OK);
            }

            // Outside hosted mode the updater finishes and the activity closes; in hosted mode
            // with auto-confirm, the right action button is simulated instead.
            if (isHostedMode() == false) {
                if(updater != null)
                    updater.onSelectionFinished(getActivity());
                getActivity().finish();
            }
            else if (isAutoConfirm()) {
                if (updater != null && updater instanceof SelectPhotoAddUpdater) {
                    SelectPhotoAddUpdater actionUpdater = (SelectPhotoAddUpdater)updater;
                    actionUpdater.onActionRightClicked();
                }
                BusProvider.getDefault().post(new ActionRightClickedEvent());
            }
        }

        // Hosted mode reports the finish even without an attached activity.
        if (isHostedMode()) {
            if(updater != null)
                updater.onSelectionFinished(getActivity());
        }



    }

    /**
     * Static and posted through FPLibManager, so it can be shown from any caller with an activity.
     * The title is set only when non-null; a null negative listener just dismisses, as
     * saveAndFinish relies on.
     */
    public static void showConfirmDialog(final SelectItemResult result, final Activity activity,
        final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative)
    {
        FPLibManager.getInstance().post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (result.hintTitle != null)
                    builder.setTitle(result.hintTitle);
                builder.setMessage(result.hintMessage);
                builder.setPositiveButton(activity.getString(AppResources.StringKeys.dialog_continue), positive);
                builder.setNegativeButton(activity.getString(AppResources.StringKeys.dialog_no), negative);
                AlertDialog md = builder.create();
                md.show();
                md.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getResources().getColor(AppResources.color.text_highlight));
                md.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getResources().getColor(AppResources.color.text_highlight));
            }
        });
    }

    /**
     * A dialog of this kind that is still showing is not replaced.
     */
    public void showFileTooLargeDialog(final SelectItemResult result, final Activity activity) {
        FPLibManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if(fileTooLargeDialog != null && fileTooLargeDialog.isShowing())
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (result.hintTitle != null)
                    builder.setTitle(result.hintTitle);
                builder.setMessage(result.hintMessage);
                builder.setNegativeButton(getString(AppResources.StringKeys.dialog_ok), null);
                fileTooLargeDialog = builder.create();
                fileTooLargeDialog.show();
            }
        });
    }

    /**
     * Same pattern as showFileTooLargeDialog, with a literal "OK" button.
     */
    public void showCannotSelectDialog(final SelectItemResult result, final Activity activity) {
        FPLibManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if(cannotSelectDialog != null && cannotSelectDialog.isShowing())
                    return;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (result.hintTitle != null)
                    builder.setTitle(result.hintTitle);
                builder.setMessage(result.hintMessage);
                builder.setNegativeButton("OK", null);
                cannotSelectDialog = builder.create();
                cannotSelectDialog.show();
            }
        });
    }
    /**
     * Every selection list here compares this key, so changing it changes matching in
     * getBorderStatus, selectPhoto and deselectPhoto together.
     */
    private String getPhotoKey(Photo photo) {
        return photo.id;
    }


    private TextView leftButton;
    private TextView rightButton;
    private TextView confirmButton;
    private View bottomBar;

    /**
     * Null hides the tips; an empty string shows an empty line. Before onViewCreated finds the
     * view this does nothing.
     */
    public void setTipsText(String vtext) {
        if (tipsView != null) {
            if (vtext != null) {
                tipsView.setText(vtext);
                tipsView.setVisibility(View.VISIBLE);
            } else {
                tipsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forwards to each tab's child fragment, so every slot up to sources.length must be filled.
     */
    public void setCreateNewBook(boolean val) {
        this.createNewBook = val;


        if(sources != null) {
            for (int i = 0; i < this.sources.length; i++) {
                sourceFragments[i].setIsCreateNewBook(val);

            }
        }
    }

    public HashMap<Source, IGalleryProvider> getGalleryProviders() { return galleryProviders; }

    public boolean isSameTitleSelected(String title) {

        // Only the Local, Picasa and Dropbox tabs are asked; every other source gives false.
        if (sourceFragments[currentTab].getSource() != Source.Local
            && sourceFragments[currentTab].getSource() != Source.Picasa
            && sourceFragments[currentTab].getSource() != Source.Dropbox)
            return false;

        return sourceFragments[currentTab].isSameTitleAllSelected(title);
    }

    /**
     * Compares the display's pixel size; a square display counts as portrait.
     */
    public boolean isLandscape() {
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        ScreenLog.debug("SelectPhotoActivity", "isLandscape--->metrics = ("
            + width + ", " + height
            + ")");
        return width > height;
    }

    public boolean isSingleChoiceNoDuplicate() {

        return selectMode == SelectMode.MODE_SINGLECHOICE_NODUPLICATE;
    }
    public boolean isPopNoDuplicate() {

        return selectMode == SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE;
    }
    public boolean isAddPagesMode() {
        return this.selectMode == SelectMode.MODE_SELECTPHOTO_ADDPAGES;
    }

    public SelectMode getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(SelectMode selectMode) {
        this.selectMode = selectMode;
    }

    public Photo getSavedPhoto() {
        return savedPhoto;
    }

    public Album getSavedAlbum() {
        return savedAlbum;
    }



    public boolean isHostedMode() {
        return FPLibManager.getInstance().isEnabled();
    }

    /**
     * False without an updater, so the selection is never locked then.
     */
    public boolean shouldKeepOpen() {
        return updater != null ? updater.isSelectionLocked() : false;
    }


    private Photo savedPhoto;
    private Album savedAlbum;
    private boolean createNewBook = false;
    private boolean noPng = false;
    private boolean supportSquarePhoto = true;

    public void setNoPng(boolean noPng) { this.noPng = noPng; }

    public void setSupportSquarePhoto(boolean supportSquarePhoto) { this.supportSquarePhoto = supportSquarePhoto; }

    /**
     * A null photo gives null. A Dropbox photo with a non-empty id hashes the id, so lowResPath is
     * hashed only when its id is empty.
     */
    public static String getItemIDByPhoto(Photo photo) {
        if (photo == null)
            return null;
        // Ids starting with JALLATOR are returned as they are, unhashed.
        if(photo.id != null && photo.id.startsWith("JALLATOR"))
            return photo.id;
        // Dropbox photos hash their low-res path. OneDrive, Dropbox, Google Drive and JallaTor
        // photos hash their id when it is non-empty. All others hash the path.
        String path = (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) ? photo.lowResPath : photo.path;
        String hashString = path;
        if (!TextUtils.isEmpty(photo.id) && ((photo.from == Source.OneDrive || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) || photo.from == Source.GoogleDrive || photo.from == Source.JallaTor))
            hashString = photo.id;
        return HashUtils.getStringHash(hashString);
    }

    private final Object eventSubscriber = new Object(){
        @Subscribe
        public void onLoggedInContinueFlowEvent(LoggedInContinueFlowEvent event) {
            if (sourceFragments[currentTab] != null)
                sourceFragments[currentTab].loginSuccess();
        }

        @Subscribe
        public void onLaunchLoginViewWithinFlowEvent(LaunchLoginViewWithinFlowEvent event) {
            // Forwards the login launch to the updater with the activity from the event's
            // reference and the event's source.
            if(updater != null && event.getActivityRef() !=null) {

                updater.onSourceOpened(
                    event.getActivityRef().get(),
                    event.getSource());

            }
        }

        @Subscribe
        public void onEnableFilterEvent(EnableFilterEvent event) {
            // Restyles the action button like updateActionButton but driven by the event's enabled
            // flag; it relies on onCreateView having found the button.
            Drawable tcdr = confirmButton.getCompoundDrawablesRelative()[0];
            if (tcdr == null) {
                tcdr = ResourcesCompat.getDrawable(getResources(), AppResources.drawable.ic_action_confirm,
                    null);
            }
            Drawable dr = tcdr;
            confirmButton.setText(Localizer.getString(AppResources.StringKeys.action_confirm));

            if(event.isEnabled() == false) {
                confirmButton.setEnabled(false);
                confirmButton.setOnClickListener(null);
                confirmButton.setTextColor(getResources().getColor(AppResources.color.text_disabled));
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                dr.setColorFilter(getResources().getColor(AppResources.color.text_disabled), PorterDuff.Mode.SRC_IN);
            } else{
                confirmButton.setEnabled(true);
                confirmButton.setOnClickListener(v -> {
                    onActionButtonClick(v);
                });
                confirmButton.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
                confirmButton.setTextColor(getResources().getColor(AppResources.color.text_highlight));
                dr.setColorFilter(getResources().getColor(AppResources.color.text_highlight), PorterDuff.Mode.SRC_IN);
            }

        }
    };

    /**
     * Dropbox gets its own fragment type with this fragment as parentFragment; all other sources,
     * Recent included, share SelectPhotoFragment.
     */
    private Fragment createSourceFragment(Source source) {
        Fragment fragment = null;
        switch (source) {
            case Dropbox:
                fragment = DropBoxSelectPhotoFragment.newDropboxInstance(this, source, noPng, supportSquarePhoto);
                ((DropBoxSelectPhotoFragment)fragment).parentFragment = this;
                break;
            default:
                fragment = SelectPhotoFragment.newInstance(this, source, noPng, supportSquarePhoto);
                break;
        }

        return fragment;
    }

    /**
     * Callbacks set through setInternalSelectPhotoUpdater. isSelectionLocked backs shouldKeepOpen,
     * a null or empty getSelectCountText falls back to the default title, and getConfirmType
     * decides whether saveAndFinish asks first.
     */
    public interface SelectPhotoUpdater {
        public boolean isSelectionLocked();
        public ArrayList<String> getSelectedIds();
        public SelectItemResult canSelectPhoto(String path, Photo photo);
        public void onSourceOpened(Activity act, Source source);
        public void onPhotoSelected(View v, String id, Photo photo, Album album, WDFaceResult info);
        public void onPhotoDeselected(View v, String id, Photo photo);
        public void onConfirmRequested( Fragment fragment);
        public void onSelectionFinished( Activity act);

        public void onActivityClosed();
        public void onSelectPhotoResumed(Activity act);
        public boolean isUpdating();
        public String getSelectCountText( SelectMode mode, int selCnt);
        public SelectItemResult getConfirmType();
    }

    /**
     * Extra hooks used in hosted mode for the left and right buttons, and by addLocalPhoto.
     */
    public interface SelectPhotoAddUpdater extends SelectPhotoUpdater {
        public void onActionLeftClicked();
        public void onActionRightClicked();
        public void onLocalPhotoAdded(int viewId, Photo photo);
    }


    /**
     * Only this type receives the simple-mode action button click.
     */
    public interface SelectPhotoFullUpdater extends SelectPhotoAddUpdater {
        public void onActionButtonClicked();
    }

    /**
     * Receives the face result, possibly null, once showSelectPhotoDialog's task completes.
     */
    private interface FaceDetectionCallback {
        public void onFaceDetected(WDFaceResult face);
    }
    /**
     * Replaces the updater for every instance at once; fragments read it on each use, and
     * onViewCreated and onResume copy its ids.
     */
    public static void setInternalSelectPhotoUpdater(SelectPhotoUpdater updater) {
        SelectPhotoMainFragment.updater = updater;
    }
}
