/*
 * Hosts two Dropbox photo-browsing pages in a pager that does not slide between pages: page 0 is a
 * child built for the DropboxListAll source and page 1 a child built for the Dropbox source,
 * chosen through a bottom navigation bar. Most gallery, selection and login callbacks are
 * forwarded to whichever child sits at the pager's current index. newDropboxInstance presets the
 * activity, source and display metrics; onCreateView then creates the children, the pager and the
 * button handlers. Each child reports the end of its loading through subViewDidLoaded, which uses
 * the remembered source and album and the stored page index to pick a tab. onResume checks the
 * Dropbox sign-in state and either reports a failed login or loads the current grid.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dropbox.core.android.Auth;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.jallator.tools.PreferenceStore;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.alnoro.jallator.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.NonScrollViewPager;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;

public class DropBoxSelectPhotoFragment extends FBYBaseFragment
        implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface
{
    protected static final String TAG = DropBoxSelectPhotoFragment.class.getSimpleName();
    /**
     * Preference key for the last page chosen in the bottom navigation (0 photos, 1 files);
     * onCreateView reads it with a default of 1 and each tab selection writes it.
     */
    public static final String DROPBOXSELECTPOSITION = "DropboxSelectPhotoPosition";
    DropBoxPhotoServicesAdapter mPhotoServicesAdapter;
    NonScrollViewPager mViewpager;
    /**
     * Slot 0 holds the DropboxListAll child and slot 1 the child for this.source. Pager positions
     * index straight into this array, and getCount returns its length, so the pager always has two
     * pages.
     */
    private SelectPhotoFragmentBase[] fragmentList =
        new SelectPhotoFragmentBase[] {null, null};
    protected Source source;
    public ViewState state;
    public SelectPhotoActivity parentActivity;
    protected Album currentAlbum;
    private DisplayMetrics dmDefault;
    protected boolean isCreateNewBook = true;
    protected Bundle m_savedInstanceState = null;
    /**
     * The DidLoaded flags are set by subViewDidLoaded when a child finishes loading; the
     * Initialized flags are public and set from outside. The tab listener loads a child's grid
     * only while its loaded flag is true and its initialized flag is false.
     */
    private boolean subViewDidLoaded = false;
    public boolean subViewInitialized = false;
    private boolean subView2DidLoaded = false;
    public boolean subView2Initialized = false;

    protected ImageView mFullScreenView;
    protected TextView mDeleteAllPhotos;

    protected View mSelectPhotoBottomBar;

    protected BottomNavigationView mBottomNavigationBar;

    /**
     * Page index restored from preferences and updated on each tab selection. subViewDidLoaded
     * falls back to it when the remembered source is neither Dropbox source.
     */
    private int mPreviousLocation = 0;

    /**
     * Location to restore, written by setPreviousSourceLocation and handed to the child whose
     * source matches, either when that child is created or when it finishes loading.
     */
    public Album mLatestAlbum;
    public Source mLatestSource;

    /**
     * Fills fields directly rather than through an arguments bundle. A fragment rebuilt by the
     * system through the no-argument constructor starts with these fields unset, so onCreateView
     * takes parentActivity from getActivity() when it is null.
     */
    public static DropBoxSelectPhotoFragment
    newDropboxInstance(SelectPhotoActivity parentActivity,
                       Source in_source,
                       DisplayMetrics dmDefault) {
        DropBoxSelectPhotoFragment fragment = new DropBoxSelectPhotoFragment();

        fragment.parentActivity = parentActivity;
        fragment.source         = in_source;
        // Stays Unknown until onCreateView sets it to PhotoList.
        fragment.state          = ViewState.Unknown;
        fragment.currentAlbum   = null;
        fragment.dmDefault      = dmDefault;

        return fragment;
    }
    /**
     * The framework needs a public no-argument constructor to re-instantiate the fragment.
     */
    public DropBoxSelectPhotoFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d(TAG, "onCreate: source = " + this.source + " this = " + this);
    }

    /**
     * Creates only the children whose slots are empty, so a second onCreateView reuses the
     * existing ones. Both get this fragment as mDropboxParentFragment. A remembered location goes
     * only to the child whose source equals mLatestSource: with mLatestSource Dropbox and an
     * album, child 1 receives it and child 0 receives nothing.
     */
    private void
    initFragments() {
        if (fragmentList[0] == null) {
            SelectPhotoFragmentBase vrt_inputbase = SelectPhotoFragmentBase.newInstance(parentActivity, Source.DropboxListAll,
                                                                                        dmDefault);
            vrt_inputbase.mDropboxParentFragment = this;
            if(mLatestAlbum != null || mLatestSource != null) {
                if (mLatestSource == Source.DropboxListAll) {
                    vrt_inputbase.setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                }
            }
            // Marks child 0 as the list-all page, in addition to its DropboxListAll source.
            vrt_inputbase.mDropboxListAll = true;
            fragmentList[0] = vrt_inputbase;
        }

        if (fragmentList[1] == null) {
            // this.source has just been set to Dropbox by onCreateView, so this child is the
            // folder page.
            SelectPhotoFragmentBase vrt_inputbase = SelectPhotoFragmentBase.newInstance(parentActivity, this.source,
                                                                                        dmDefault);
            vrt_inputbase.mDropboxParentFragment = this;
            if(mLatestAlbum != null || mLatestSource != null) {
                if (mLatestSource == Source.Dropbox) {
                    vrt_inputbase.setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                }
            }
            fragmentList[1] = vrt_inputbase;
        }
    }

    /**
     * Returns the current page to its photo list, forwards the scroll, then makes the pager query
     * its pages again through notifyDataSetChanged.
     */
    @Override
    public void
    onPageScrolled() {
        if(mViewpager != null) {
            // Guards against an index of -1 before it is used to index fragmentList.
            if(mViewpager.getCurrentItem() != -1) {
                if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                    fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
                    fragmentList[mViewpager.getCurrentItem()].onPageScrolled();

                    mPhotoServicesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The enableloadmore argument is not passed on; the current child is always asked with false,
     * after being returned to its photo list.
     */
    @Override
    public void
    setupGridSource(boolean enableloadmore) {
        if(mViewpager != null) {
            if(mViewpager.getCurrentItem() != -1) {
                if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                    fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
                    fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
                }
            }
        }
    }

    /**
     * Gives -1 when there is no pager or child to ask, instead of a real count.
     */
    public int
    getItemCountSameDateTitle(String title, int sourceint) {
        if(mViewpager != null) {
            if(mViewpager.getCurrentItem() != -1) {
                if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                    return fragmentList[mViewpager.getCurrentItem()].getItemCountSameDateTitle(title, sourceint);
                }
            }
        }

        return -1;
    }

    public void
    OnClearAllSameDateTileFromCurrentAlbum(String title, int sourceint) {

        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].OnClearAllSameDateTileFromCurrentAlbum(title, sourceint);
            }
        }
    }

    /**
     * The bar is shown when the selection adapter of the current page holds at least one photo and
     * hidden otherwise. Page 0 maps to the DropboxListAll adapter and page 1 to the adapter for
     * this.source. In single no-duplicate select mode the bar is left unchanged.
     */
    public void
    setBottomBarVisibleOnFlag(boolean showSync) {
        if (mSelectPhotoBottomBar != null) {
            if (!((SelectPhotoActivity) getActivity()).isSingleNoDuplicateSelectMode() ) {
                int selectPhotoCount = parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount();
                if (selectPhotoCount > 0) {
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                } else {
                    setBottomBarHide();
                }
            }
        }
    }

    /**
     * In both single choice modes the navigation bar is pinned to the parent's bottom and shown
     * only when the source is Dropbox. In other modes it is pinned only when nothing is selected;
     * with selections the bottom rule is cleared.
     */
    public void
    setBottomNavigationVisible() {
        if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE ||
            parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE) {
            if (mBottomNavigationBar != null) {
                RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mBottomNavigationBar
                    .getLayoutParams();
                // addRule with a value of 1 turns ALIGN_PARENT_BOTTOM on, and 0 further down turns
                // it off.
                layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                mBottomNavigationBar.setLayoutParams(layoutparams);

                if (source == Source.Dropbox) {
                    mBottomNavigationBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            int selectPhotoCount = parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount();
            if (selectPhotoCount > 0) {
                if (mBottomNavigationBar != null && source == Source.Dropbox) {
                    RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mBottomNavigationBar
                        .getLayoutParams();
                    // Below JELLY_BEAN_MR1 the existing alignment rule is kept, and only the
                    // layout params and visibility are reapplied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    }
                    mBottomNavigationBar.setLayoutParams(layoutparams);
                    mBottomNavigationBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (mBottomNavigationBar != null) {
                    RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams) mBottomNavigationBar
                        .getLayoutParams();
                    layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    mBottomNavigationBar.setLayoutParams(layoutparams);

                    if (source == Source.Dropbox) {
                        mBottomNavigationBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Uses the same selection-count test as setBottomBarVisibleOnFlag, then hides the bar again in
     * either single choice mode, so those modes never end with it visible from this call.
     */
    @Override
    public void
    setBottomBarVisible() {
        if (mSelectPhotoBottomBar != null) {
            if (!((SelectPhotoActivity) getActivity()).isSingleNoDuplicateSelectMode() ) {
                int selectPhotoCount = parentActivity.mixRecycleAdapters.get(mViewpager.getCurrentItem() == 0 ? Source.DropboxListAll : source).getPhotoCount();
                if (selectPhotoCount > 0) {
                    mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                } else {
                    if (mSelectPhotoBottomBar != null) {
                        mSelectPhotoBottomBar.setVisibility(View.GONE);
                    }
                }
                // single choice modes hide the bottom bar
                if (parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE ||
                    parentActivity.getPickerMode() == SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE_NODUPLICATE) {
                    this.setBottomBarHide();
                }

            }
        }
    }

    @Override
    public void
    setBottomBarHide() {
        if (mSelectPhotoBottomBar != null) {
            mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
    }

    public void
    setBottomNavigationBarHide() {
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.setVisibility(View.GONE);
        }
    }

    /**
     * Reports the album of the current child, not this fragment's own currentAlbum field, and
     * returns null when no pager or child exists.
     */
    public Album getCurrentAlbum() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                return fragmentList[mViewpager.getCurrentItem()].getCurrentAlbum();
            }
        }

        return null;
    }

    /**
     * Returns false when there is no child to ask, which leaves the back press unhandled here.
     */
    public boolean
    goBackIfNeeded() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                return fragmentList[mViewpager.getCurrentItem()].goBackIfNeeded();
            }
        }

        return false;
    }

    /**
     * Reads mViewpager without a null check, so it expects onCreateView to have built the pager.
     */
    public boolean
    goBackToRoot() {

        if(mViewpager.getCurrentItem() != -1 && fragmentList[mViewpager.getCurrentItem()] != null) {
            return fragmentList[mViewpager.getCurrentItem()].goBackToRoot();
        }

        return false;
    }

    @Override
    public boolean
    isSameTitleAllSelected(String sourceTitle) {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                return fragmentList[mViewpager.getCurrentItem()].isSameTitleAllSelected(sourceTitle);
            }
        }

        return false;
    }

    /**
     * Login results reach only the visible child; the other page is not told.
     */
    @Override
    public void
    loginSuccess() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].loginSuccess();
            }
        }
    }

    @Override
    public void
    loginFailed() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].loginFailed();
            }
        }
    }

    /**
     * Returns true when no child can answer, while IsCurAlbumAllSelected returns false in the same
     * case.
     */
    public boolean
    IsCurAlbumExistPhotos() {

        if(mViewpager != null) {
            if(mViewpager.getCurrentItem() != -1) {
                if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                    return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumExistPhotos();
                }
            }
        }

        return true;
    }

    public boolean
    IsCurAlbumAllSelected() {

        if(mViewpager != null) {
            if(mViewpager.getCurrentItem() != -1) {
                if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                    return fragmentList[mViewpager.getCurrentItem()].IsCurAlbumAllSelected();
                }
            }
        }

        return false;
    }

    @Override
    public void
    OnClearAllFromCurrentAlbum() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].OnClearAllFromCurrentAlbum();
            }
        }
    }

    @Override
    public void
    refreshGrid() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].refreshGrid();
            }
        }
    }

    @Override
    public void
    OnSelectAllFromCurrentAlbum() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].OnSelectAllFromCurrentAlbum();
            }
        }
    }

    /**
     * Reaches both children rather than only the current one, so select-all also stops on the
     * hidden page. Both slots must already be filled by initFragments.
     */
    @Override
    public void
    stopSelectAll(boolean sourceClear) {
        fragmentList[0].stopSelectAll(sourceClear);
        fragmentList[1].stopSelectAll(sourceClear);
    }
    @Override
    public void
    OnSelectAllSameDateTitleFromCurrentAlbum(String title) {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].OnSelectAllSameDateTitleFromCurrentAlbum(title);
            }
        }
    }

    /**
     * Returns null without a pager; otherwise it indexes fragmentList without a null check on the
     * slot.
     */
    @Override
    public SelectPhotoFragmentBase.LocalContentObserver
    getContentObserver() {
        if(mViewpager != null) {
            if(mViewpager.getCurrentItem() != -1) {
                return fragmentList[mViewpager.getCurrentItem()].getContentObserver();
            }
        }
        return null;
    }

    public void
    setIsCreateNewBook(boolean flag) {
        isCreateNewBook = flag;
    }

    /**
     * An album's own from field overrides the given source, so mLatestSource and mLatestAlbum
     * always describe the same place. Example: (Dropbox, an album whose from is DropboxListAll)
     * stores DropboxListAll and forwards to child 0. When both children exist, the location is
     * forwarded at once. Otherwise it is only stored for initFragments and subViewDidLoaded to
     * apply later.
     */
    public void
    setPreviousSourceLocation(Source latestSource, Album latestAlbum) {

        if(fragmentList[0] != null && fragmentList[1] != null) {
            if (latestAlbum != null) {
                // This branch updates mLatestSource and mLatestAlbum together.
                latestSource = latestAlbum.from;
            }
            mLatestSource = latestSource;
            mLatestAlbum = latestAlbum;
            if (mLatestSource == Source.DropboxListAll) {
                fragmentList[0].setPreviousSourceLocation(mLatestSource, latestAlbum);
            } else if (mLatestSource == Source.Dropbox) {
                fragmentList[1].setPreviousSourceLocation(mLatestSource, latestAlbum);
            }
        }else {
            // Same derivation as the branch above, without forwarding because a child is missing.
            mLatestSource = (latestAlbum != null) ? (latestAlbum.from) : (latestSource);
            mLatestAlbum = latestAlbum;
        }

    }

    @Override
    public void
    hideProgress() {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].hideProgress();
            }
        }
    }

    /**
     * Gallery callbacks go to whichever page is current when they arrive, so a result that arrives
     * after a tab switch reaches the newly shown page.
     */
    @Override
    public void
    gotPhoto(Album album, Photo photo) {

        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].gotPhoto(album, photo);
            }
        }

    }

    @Override
    public void
    gotCover(Album album, Bitmap bitmap) {

        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].gotCover(album, bitmap);
            }
        }

    }


    @Override
    public void
    gotThumb(Album album, Photo photo, Bitmap bitmap) {

        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].gotThumb(album, photo, bitmap);
            }
        }

    }

    /**
     * Returns false when no child can take the album.
     */
    @Override
    public boolean
    finishGotAlbum(Album a) {
        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                return fragmentList[mViewpager.getCurrentItem()].finishGotAlbum(a);
            }
        }

        return false;
    }


    @Override
    public void
    gotAlbum(Album album) {

        if(mViewpager != null) {
            if(fragmentList != null && fragmentList[mViewpager.getCurrentItem()] != null) {
                fragmentList[mViewpager.getCurrentItem()].gotAlbum(album);
            }
        }
    }

    /**
     * Returns Dropbox once onCreateView has run, whatever the factory was given.
     */
    @Override
    public Source
    getSource() {
        return source;
    }

    @Override
    public ViewState
    getState() {
        return this.state;
    }

    /**
     * Goes to the activity rather than to a child, so the select-all control is shared by both
     * pages.
     */
    @Override
    public void
    setenableSelectAll(boolean enable) {
        parentActivity.setenableSelectAll(enable);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public View
    onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        DebugLog.d(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " + source + "this = " + this);
        // Forced here, before initFragments, so child 1 is created for the Dropbox source.
        source = Source.Dropbox;
        state  = ViewState.PhotoList;

        this.m_savedInstanceState = savedInstanceState;

        // Must run before the adapter is attached and before updateDeleteAll, because both read
        // fragmentList by the pager index.
        initFragments();

        // Clones the inflater with selectPhotoTheme, so views in this layout take that theme
        // rather than the activity's.
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.selectPhotoTheme));
        View v = localInflater.inflate(R.layout.fragment_dropbox_selectphoto, container, false);
        // Applies only on API 18; the logged text describes the step as turning off hardware
        // acceleration.
        if(android.os.Build.VERSION.SDK_INT==android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                v.setLayerType(View.LAYER_TYPE_NONE, null);
            } catch (Exception e) {
                DebugLog.e(SelectPhotoFragmentBase.class.getSimpleName(), "turn off hardware acceleration failed!");
            }
        }
        // A failure in the setup below is printed, and the partly wired view is still returned.
        try {

            if (parentActivity == null) {
                parentActivity = (SelectPhotoActivity)getActivity();
            }

            if (this.m_savedInstanceState != null) {
                if (source == null) {
                    // Enums are saved by ordinal; a missing key reads as 0, which selects the
                    // first constant.
                    int temp = this.m_savedInstanceState.getInt("source");
                    source = Source.values()[temp];
                }

                if (state == null) {
                    int temp = this.m_savedInstanceState.getInt("state");
                    state = ViewState.values()[temp];
                }

                if (currentAlbum == null) {
                    Serializable savedAlbum = this.m_savedInstanceState.getSerializable("album");
                    if (savedAlbum != null) {
                        currentAlbum = (Album) savedAlbum;
                    }
                }
            }


            // The child fragment manager nests both pages under this fragment, so they follow its
            // lifecycle.
            mPhotoServicesAdapter = new DropBoxPhotoServicesAdapter(getChildFragmentManager());
            //NonScrollViewPager
            mViewpager = (NonScrollViewPager) v.findViewById(R.id.dropbox_pager);
            mViewpager.setAdapter(mPhotoServicesAdapter);
            // Only positions exactly 0 and 1 are opaque, and every position in between has alpha
            // 0. Example: halfway through a change a page sits at position -0.5 or 0.5 and is
            // invisible, so a page appears only once it has settled.
            mViewpager.setPageTransformer(false, new ViewPager.PageTransformer() {
                @Override
                public void transformPage(View view, float position) {
                    if (position < -1) { // [-Infinity,-1)
                        view.setAlpha(0.0f);

                    } else if (position < 0) { // [-1,0)
                        view.setAlpha(0.0f);

                    } else if (position == 0) { // 0
                        view.setAlpha(1.0f);

                    } else if (position < 1) { // (0,1)
                        view.setAlpha(0.0f);

                    } else if (position == 1){ // 1
                        view.setAlpha(1.0f);

                    } else {
                        view.setAlpha(0.0f);
                    }
                }
            });
            // A limit of 2 covers both pages, so the pager keeps both children instead of
            // destroying the hidden one.
            mViewpager.setOffscreenPageLimit(2);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mViewpager.setNestedScrollingEnabled(false);
            }

            mDeleteAllPhotos = (TextView) v.findViewById(R.id.photos_delete_all);
            mDeleteAllPhotos.setText(AppResources.getString(R.string.TXT_DELETE_ALL));
            // Asks the activity to clear the selection, then disables and greys the button at
            // once; updateDeleteAll sets its state again later.
            mDeleteAllPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    parentActivity.setClearAllPhotos();
                    mDeleteAllPhotos.setEnabled(false);
                    mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.bg_gray));
                }
            });

            // The first state of the button comes from whether the current page's album has newly
            // selected photos.
            updateDeleteAll();

            mSelectPhotoBottomBar = v.findViewById(R.id.select_photo_bottom_bar);
            mBottomNavigationBar = (BottomNavigationView) v.findViewById(R.id.bottom_navigation);
            mBottomNavigationBar.setItemBackgroundResource(R.color.clr_white_smoke);
            // Without a stored value the position is 1, the files page.
            mPreviousLocation = PreferenceStore.instance().getInt(DROPBOXSELECTPOSITION,1);
            // Each tab switches the pager page and sets the static S_LISTALLPHOTOS (true for
            // photos, false for files). It returns the child to its photo list and gives it the
            // root album of this.source's provider if it has no album. It loads the grid once its
            // child has loaded but has not been initialized, saves the position and refreshes that
            // page's selection adapter.
            mBottomNavigationBar.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean
                    onNavigationItemSelected(MenuItem item) {
                        if (item.getItemId() == R.id.navigation_photos) {
                            mViewpager.setCurrentItem(0);
                            DropboxGalleryProvider.S_LISTALLPHOTOS = true;
                            fragmentList[0].changeViewStateTo(ViewState.PhotoList);
                            if(fragmentList[0].getCurrentAlbum() == null) {
                                fragmentList[0].currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                            }
                            // Mirrors the list-all child's album into this fragment's field; the
                            // files tab does not update this field.
                            currentAlbum = fragmentList[0].getCurrentAlbum();
                            if(subViewDidLoaded && !subViewInitialized) {
                                fragmentList[0].setupGridSource(false);
                            }
                            mPreviousLocation = 0;
                            PreferenceStore.instance().putInt(DROPBOXSELECTPOSITION,mPreviousLocation);
                            parentActivity.mixRecycleAdapters.get(Source.DropboxListAll).notifyDataSetChanged();
                        }else if (item.getItemId() == R.id.navigation_files) {
                            // The files tab gives its child a root album before switching pages,
                            // while the photos tab does it after switching.
                            if(fragmentList[1].getCurrentAlbum() == null) {
                                fragmentList[1].currentAlbum = parentActivity.providers.get(source).getRootAlbum();
                            }
                            mViewpager.setCurrentItem(1);
                            DropboxGalleryProvider.S_LISTALLPHOTOS = false;
                            fragmentList[1].changeViewStateTo(ViewState.PhotoList);
                            if(subView2DidLoaded && !subView2Initialized && source == Source.Dropbox) {
                                fragmentList[1].setupGridSource(false);
                            }
                            mPreviousLocation = 1;
                            PreferenceStore.instance().putInt(DROPBOXSELECTPOSITION,mPreviousLocation);
                            parentActivity.mixRecycleAdapters.get(Source.Dropbox).notifyDataSetChanged();
                        }
                        // Returning true lets BottomNavigationView show the tapped item as
                        // selected.
                        return true;
                    }
                });

            // Assigning a null listener still makes the bar clickable, so taps on it are consumed
            // and do nothing.
            mSelectPhotoBottomBar.setOnClickListener(null);


            mFullScreenView = (ImageView)v.findViewById(R.id.full_screen_view);
            // Opens the full-screen preview of the current page's child.
            mFullScreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewpager != null) {
                        if (mViewpager.getCurrentItem() != -1) {
                            fragmentList[mViewpager.getCurrentItem()].GotoFullScreenPreview();
                        }
                    }
                }
            });

            mPhotoServicesAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Called by a child when its loading ends, with that child's source. The list-all branch runs
     * once, posted to the UI thread: it hands the remembered location to the matching child. It
     * then selects the photos tab if mLatestSource is DropboxListAll, or if it is neither Dropbox
     * source (null included) and the stored position is 0. Selecting a tab runs the listener
     * above, which now loads the grid because the loaded flag is set.
     */
    public void
    subViewDidLoaded(Source fromSource) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (fromSource == Source.DropboxListAll) {
            if (!subViewDidLoaded) {
                subViewDidLoaded = true;

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if(fragmentList[0] != null && fragmentList[1] != null) {
                            if (mLatestSource == Source.DropboxListAll) {
                                fragmentList[0].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                            } else if (mLatestSource == Source.Dropbox) {
                                fragmentList[1].setPreviousSourceLocation(mLatestSource, mLatestAlbum);
                            }
                        }
                        if (mLatestSource == Source.DropboxListAll) {
                            mBottomNavigationBar.setSelectedItemId(R.id.navigation_photos);
                        } else if(mLatestSource != Source.Dropbox && mLatestSource != Source.DropboxListAll) {
                            if(mPreviousLocation == 0) {
                                mBottomNavigationBar.setSelectedItemId(R.id.navigation_photos);
                            }
                        }
                    }
                });
            }
        } else if (fromSource == Source.Dropbox) {
            // Unlike the list-all branch, the tab choice below runs on every call from the files
            // child, and on the calling thread. Example: no remembered source and a stored
            // position of 1 selects the files tab here and nothing in the list-all branch.
            if (!subView2DidLoaded) {
                subView2DidLoaded = true;
            }
            if (mLatestSource == Source.Dropbox) {
                mBottomNavigationBar.setSelectedItemId(R.id.navigation_files);
            } else if(mLatestSource != Source.Dropbox && mLatestSource != Source.DropboxListAll) {
                if(mPreviousLocation == 1) {
                    mBottomNavigationBar.setSelectedItemId(R.id.navigation_files);
                }
            }
        }
    }

    /**
     * Returns -1 before onCreateView has built the pager.
     */
    public int
    getCurrentPageIndex() {
        if(mViewpager != null) {
            return mViewpager.getCurrentItem();
        }
        return -1;
    }

    /**
     * Serves the two children from fragmentList. An empty slot is refilled with a new child,
     * DropboxListAll for position 0 and Dropbox otherwise, linked to this fragment. Only the slot
     * is refilled; no saved location is applied to the new child.
     */
    class DropBoxPhotoServicesAdapter extends FragmentStatePagerAdapter {
        public DropBoxPhotoServicesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment
        getItem(int position) {
            try {
                SelectPhotoFragmentBase currentFragment = fragmentList[position];
                if (currentFragment == null) {
                    currentFragment = SelectPhotoFragmentBase.newInstance(parentActivity, position==0?Source.DropboxListAll:Source.Dropbox,
                                                                          dmDefault);
                    currentFragment.mDropboxParentFragment = DropBoxSelectPhotoFragment.this;
                    fragmentList[position] = currentFragment;
                }
                return currentFragment;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return new Fragment();
        }

        @Override
        public int
        getCount() {
            return fragmentList.length;
        }
    }

    /**
     * Refreshes the delete-all button, then checks sign-in. With no OAuth2 token and the provider
     * not signed in, it reports a failed login only when the activity is on a Dropbox source, and
     * clears isLogining. Otherwise it stores the keys and, unless the static logged-in flag is
     * already set, loads the current page from its album (or the provider's root album). It then
     * sets that flag, so later resumes skip the load.
     */
    @Override
    public void
    onResume() {
        DebugLog.d(TAG, "onResume:  this = " + this);
        try {
            super.onResume();
            updateDeleteAll();

            if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
                if (parentActivity.getCurrentSource() == Source.Dropbox
                    || parentActivity.getCurrentSource() == Source.DropboxListAll) {
                    loginFailed();
                }
                DropboxGalleryProvider.isLogining = false;
            } else {
                try {
                    ((DropboxGalleryProvider)parentActivity.providers.get(Source.Dropbox)).storeKeys();

                    if(mViewpager != null) {
                        if(mViewpager.getCurrentItem() != -1) {
                            // The static flag limits this first load to once, as long as the flag
                            // is not cleared elsewhere.
                            if (!DropboxGalleryProvider.GetLoggedIn()) {
                                fragmentList[mViewpager.getCurrentItem()].changeViewStateTo(ViewState.PhotoList);
                                if (fragmentList[mViewpager.getCurrentItem()].currentAlbum == null || fragmentList[mViewpager.getCurrentItem()].currentAlbum.path == null) {
                                    // A list-all source is looked up under the Dropbox provider,
                                    // so both pages fetch their root album from the same provider.
                                    fragmentList[mViewpager.getCurrentItem()].currentAlbum = parentActivity.providers.get(source == Source.DropboxListAll ? Source.Dropbox : source).getRootAlbum();
                                }

                                fragmentList[mViewpager.getCurrentItem()].setupGridSource(false);
                            }
                        }
                    }
                    // Set even when the pager does not exist, which also skips the load on later
                    // resumes.
                    DropboxGalleryProvider.setLoggedIn(true);
                } catch(Exception ex) {
                   // Failures are sent through ErrorLog.sendExceptionToGA instead of ending the
                   // resume.
                   ErrorLog.sendExceptionToGA(ex);
                }
            }
        } catch(Exception ex) {
            ErrorLog.sendExceptionToGA(ex);
        }
    }

    /**
     * No null checks, so the pager and the current child must exist.
     */
    @Override
    public BorderImageView.BORDER_IMAGE_STATUS isItemSelected(String title) {
        return fragmentList[mViewpager.getCurrentItem()].isItemSelected(title);
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType selectItem(String title, Activity activity) {
        return fragmentList[mViewpager.getCurrentItem()].selectItem(title, activity);
    }

    /**
     * Always false; removing a selection is not handled at this level.
     */
    @Override
    public boolean deSelectItem(String title) {
        return false;
    }

    /**
     * Enables the button and colours it white when the current page's album has newly selected
     * photos, otherwise disables and greys it. Colours come from the application instance's
     * resources. It indexes fragmentList by the pager page, so it needs the pager and
     * initFragments to have run first.
     */
    public void updateDeleteAll(){
        if(fragmentList[mViewpager.getCurrentItem()].IsCurrentAlbumExistNewSelected()) {
            mDeleteAllPhotos.setEnabled(true);
            mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
        }else{
            mDeleteAllPhotos.setEnabled(false);
            mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.bg_gray));
        }
    }

    /**
     * Supplies no URL list and gives callers null; release, gotoAlbum, processError and relogin
     * below do nothing here.
     */
    @Override
    public ArrayList<String> getImageUrls() {
        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public void gotoAlbum(Album album) {

    }

    @Override
    public void processError() {

    }

    /**
     * Always false.
     */
    @Override
    public boolean onFinished() {
        return false;
    }

    @Override
    public void relogin() {

    }
}
