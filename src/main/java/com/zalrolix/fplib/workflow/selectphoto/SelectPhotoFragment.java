/*
 * Shows the albums and photos of one gallery source in a grid hosted by a SelectPhotoMainFragment,
 * and turns taps, drag-range swipes, select-all, clear-all and long presses into selection calls
 * on that host. newInstance picks a subclass per Source, and onCreateView either enumerates the
 * current album through the source's BaseGalleryProvider or shows a login WebView. The provider
 * reports back through gotAlbum, gotPhoto and finishGotAlbum, which fill the adapter the host
 * keeps per source in albumAdapters. Selection state lives in the host as selected ids and border
 * statuses, so this class triggers changes and redraws rows. It also answers a full-screen browser
 * that addresses photos by preview URL.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.model.AppName;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.tools.ui.StatusBarUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.AppResources;
import com.alnoro.jallator.FBYBaseFragment;
import com.zalrolix.fplib.FPLibManager;
import com.zalrolix.fplib.Localizer;
import com.zalrolix.fplib.binding.SelectPhotoBinding;
import com.zalrolix.fplib.events.FullScreenEvent;
import com.zalrolix.fplib.events.LoginRequestEvent;
import com.zalrolix.fplib.tools.CameraUtils;
import com.zalrolix.fplib.tools.BusProvider;
import com.zalrolix.fplib.tools.FeatureFlags;
import com.zalrolix.fplib.tools.ToastUtils;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectItemResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker.SelectMode;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.CusGridLayoutManager;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.zalrolix.fplib.workflow.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.MyImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.common.SpacesItemDecoration;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropBoxSelectPhotoInternalFragment;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FaceBookSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.jallator.FreePrintSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.gdrive.GDriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.instagram.InstagramSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.local.LocalSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.onedrive.OneDriveSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.picasa.PicasaSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.recentvirtual.RecentSelectPhotoFragment;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishSelectPhotoFragment;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageScheme;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

/**
 * This is the fragment for selecting photos
 */
public class SelectPhotoFragment extends FBYBaseFragment implements IGalleryReceiver, ISelectPhotoInterface, MyImageView.IMyImageViewDelegate, SelectPhotoCallback {

    public static final boolean IS_NEW_SELECTPHOTO = false;
    /**
     * Local broadcast action. When it arrives, updateNotification re-enumerates the current album
     * with refresh. onCreateView registers it against the host's activity and onDestroyView
     * unregisters it.
     */
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";

    /**
     * The hosting main fragment, not an activity. newInstance sets it and onCreateView resolves it
     * again from the parent fragment. It owns the adapters, the providers and all selection state
     * used here.
     */
    public SelectPhotoMainFragment parentActivity;

    /**
     * Charset name passed to URLDecoder in decodeUrl.
     */
    protected static final String UTF8 = "UTF-8";
    protected static final int PHOTO_PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the CAMERA permission prompt. REQUEST_CODE_CAMERA below is the code for the
     * camera activity result.
     */
    protected static final int CAMERA_REQUEST_CODE = 156;
    public static final String[] PHOTO_PERMISSION = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * FeatureFlags key, set to true whenever any permission answer arrives.
     */
    protected static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";

    /**
     * Grid column count. It is static, so every instance shares it: 8 in landscape, 3 in portrait
     * when the host is in hosted mode, 4 otherwise. initRecyclerView and updateLayout rewrite it,
     * and the layout manager and the swipe listener's getRowCount read it.
     */
    protected static int cPreferredThumbCount = 3;
    protected static final int REQUEST_CODE_CAMERA = 868;

    /**
     * Passed to setupGridSourceOnResume. True makes each resume re-enumerate the album instead of
     * only redrawing it.
     */
    private static boolean refreshOnResume = true;
    /**
     * Passed as needRefresh to setupGridSource when an album item is opened.
     */
    private static boolean refreshOnClickAlbum = false;

    /**
     * Key into the host's albumAdapters and galleryProviders maps. It also decides which photos
     * gotPhoto accepts.
     */
    protected Source source;
    protected static final String TAG = "SelectPhotoFragment";

    /**
     * Snapshot of the host's selected count taken at view creation. Single mode compares against
     * it so that only one new selection is allowed per view.
     */
    protected int mPreviousPhotoCount;
    protected ViewGroup root;

    /**
     * Unknown, Login or PhotoList. It is set through changeViewStateTo, saved by ordinal, and
     * checked by the back and resume methods.
     */
    public ViewState state;

    /**
     * Album shown in the grid. isAInB and isMatchCurrentAlbum treat a null current album as the
     * root.
     */
    protected Album currentAlbum;

    protected boolean isSupportSquarePhoto;
    protected boolean noPNG;

    /**
     * Path returned by CameraUtils.openCamera, held until onActivityResult hands it to the host.
     */
    protected String mCameraResultPath = "";

    /**
     * Location recorded by setPreviousSourceLocation. transmitToOtherSource consumes it when it
     * names a different source.
     */
    protected Source mLatestSource;
    protected Album mLatestAlbum;

    protected SelectPhotoBinding mBinding;

    /**
     * Set by release(). Provider callbacks check it and stop.
     */
    public boolean released = false;
    protected Bundle mSavedInstanceState = null;
    /**
     * Adapter position of the last long-pressed photo, reset to -1 by a tap. It becomes the scroll
     * target after returning from the preview.
     */
    protected int longClickPos = -1;
    /**
     * Anchor of the current drag selection (-1 when none) and whether the anchor was selected when
     * the drag began. Both reset 500 ms after the drag ends.
     */
    protected int swipeBeginPosition = -1;
    protected boolean swipeBeginStatus = false;

    protected boolean haveShowedPermissionRequest = false;

    protected GridLayoutCustomRecyclerView mRecyclerView;
    protected CusGridLayoutManager mLayoutManager;
    protected int longScreenSlide = 0;
    protected int shortScreenSlide = 0;

    protected View mSelectPhotoBottomBar;
    protected RelativeLayout emptyFolderView;
    protected ImageView mFullScreenView;
    protected TextView mEmptyPhotoViewTxtTitle;
    protected TextView mEmptyInfoBottom;
    protected TextView mSelectAllPhotos;
    /**
     * Set while a single-mode tap is processed, so a second tap is dropped.
     */
    protected boolean mIsSingleSelecting;
    protected SelectPhotoSource pbHelper;

    protected ProgressBar progressIndicator;
    /**
     * Cooperative stop flag for the selection loops. The select-all, clear-all and unselect loops
     * reset it to false before they start, and canceling the select-all dialog sets it.
     */
    protected boolean stopSelectAll;

    protected WebView web;
    /**
     * Saved soft-input mode (-1 when none is saved) and whether this fragment replaced it for the
     * login page.
     */
    protected boolean hasSetSoftInputMode = false;
    protected int lastSoftInputMode = -1;

    /**
     * At most one of these tasks runs, because starting either one cancels both.
     */
    private AsyncTask<String, Void, Boolean> _asySelectAllTask = null;
    private AsyncTask<String, Void, Boolean> _asyClearAllTask = null;

    /**
     * One-shot listener: it unregisters itself before doing anything else. Only the first global
     * layout after initRecyclerView sizes the grid, using the display's width and height.
     * onDestroyView removes the listener again in case that layout never happened.
     */
    private ViewTreeObserver.OnGlobalLayoutListener recycleViewLayoutChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            updateLayout(metrics.widthPixels, metrics.heightPixels);
        }
    };

    /**
     * Select-all worker. doInBackground runs selectAllFromCurrentAlbum off the main thread, and
     * onPreExecute shows the host's progress dialog, which can be canceled here. onPostExecute
     * re-enables select-all and refreshes the host's title and options menu.
     */
    private class SelectAllTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean selectAllInBackground(String... strings) {
            selectAllFromCurrentAlbum();
            return true;
        }

        /**
         * Runs on the main thread after the loop ends. Any exception thrown by the host calls is
         * caught and dropped, which leaves the progress dialog as it was at that point.
         */
        protected void finishSelectAll(Boolean result) {
            try {
                setenableSelectAll(true);
                parentActivity.updateTitle();
                if (parentActivity.getActivity() != null) {
                    parentActivity.getActivity().invalidateOptionsMenu();
                }
                parentActivity.hideProgress();
                super.onPostExecute(result);
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            parentActivity.showProgress(getString(AppResources.StringKeys.selectingPhotos), getString(AppResources.StringKeys.pleaseWait));
            parentActivity.progressDialog.setCancelable(true);
            // Canceling the dialog only sets stopSelectAll, which the loop checks before each
            // photo. Photos selected before the cancel stay selected, and the task still reaches
            // onPostExecute.
            parentActivity.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stopSelectAll(true);
                    parentActivity.hideProgress();
                }
            });
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return selectAllInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishSelectAll(result);
        }
    }

    /**
     * Clear-all worker with the same shape as SelectAllTask. Its dialog cannot be canceled, and
     * when it finishes the host's select-all control is enabled and the bottom bar is recomputed.
     */
    private class ClearAllTask extends AsyncTask<String, Void, Boolean> {
        protected Boolean clearAllInBackground(String... strings) {
            System.currentTimeMillis();
            clearAllFromCurrentAlbum();
            parentActivity.setAllAlbumSelected(true);
            return true;
        }

        protected void finishClearAll(Boolean result) {
            parentActivity.updateTitle();
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            // Recomputes the select-all label from the cleared selection.
            setBottomBar2();
            parentActivity.hideProgress();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            parentActivity.showProgress(getString(AppResources.StringKeys.clearingPhotos), getString(AppResources.StringKeys.pleaseWait));
            parentActivity.progressDialog.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return clearAllInBackground(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            finishClearAll(result);
        }
    }

    /**
     * Factory keyed by Source. Each listed source gets its own subclass, DropboxListAll and
     * Dropbox share one, and any other value gets this base class. parentActivity, source, state
     * and pbHelper are assigned directly on the instance, so they are lost when the system
     * recreates the fragment. Only noPNG and isSupportSquarePhoto travel in the arguments, and
     * onCreateView rebuilds the rest from the parent fragment and the saved state.
     */
    public static SelectPhotoFragment newInstance(SelectPhotoMainFragment parentActivity, Source source, boolean noPNG, boolean isSupportSquarePhoto) {
        SelectPhotoFragment fragment;
        switch (source) {
            case Local:
                fragment = new LocalSelectPhotoFragment();
                break;
            case Instagram:
                fragment = new InstagramSelectPhotoFragment();
                break;
            case Facebook:
                fragment = new FaceBookSelectPhotoFragment();
                break;
            case Picasa:
                fragment = new PicasaSelectPhotoFragment();
                break;
            case OneDrive:
                fragment = new OneDriveSelectPhotoFragment();
                break;
            case GoogleDrive:
                fragment = new GDriveSelectPhotoFragment();
                break;
            case JallaTor:
                fragment = new FreePrintSelectPhotoFragment();
                break;
            case RecentPhotos:
                fragment = new RecentSelectPhotoFragment();
                break;
            case SnapFish:
                fragment = new SnapFishSelectPhotoFragment();
                break;
            case DropboxListAll:
            case Dropbox:
                fragment = new DropBoxSelectPhotoInternalFragment();
                break;
            default:
                fragment = new SelectPhotoFragment();
        }
        fragment.parentActivity = parentActivity;
        fragment.source = source;
        // Stays Unknown until the first changeViewStateTo call.
        fragment.state = ViewState.Unknown;
        // pbHelper exists for only one app name, and every later use checks it for null first.
        if (AppContext.getAppName().equals(AppName.PhotoBooks)) {
            fragment.pbHelper = SelectPhotoSource.Factory.create(source);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("noPNG", noPNG);
        bundle.putBoolean("isSupportSquarePhoto", isSupportSquarePhoto);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enums are stored by ordinal, so reordering Source or ViewState would restore the
        // wrong value from a bundle saved earlier. The album is stored as a Serializable and may
        // be null.
        if (source != null) {
            outState.putInt("source", source.ordinal());
        }
        if (state != null) {
            outState.putInt("state", state.ordinal());
        }
        outState.putSerializable("album", currentAlbum);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScreenLog.debug(TAG, "onCreateView: parentActivity = " + parentActivity + "  source = " + source + "this = " + this);

        // The host must be the parent fragment. A null parent finishes the activity. In the base
        // findMainFragment, a parent of another type throws ClassCastException, which is caught
        // here and leaves the fragment with no view.
        try {
            parentActivity = findMainFragment();
            if (parentActivity == null) {
                getActivity().finish();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        mSavedInstanceState = savedInstanceState;
        // Inflating through an inflater cloned onto this context gives the layout the select-photo
        // theme. The context is the activity's own themed context when the activity is a
        // SelectPhotoActivity, otherwise a theme wrapper around the activity.
        Context themedContext = (getActivity() instanceof SelectPhotoActivity)
                ? ((SelectPhotoActivity) getActivity()).getThemedContext()
                : new ContextThemeWrapper(getActivity(), AppResources.Themes.selectPhoto);

        mBinding = SelectPhotoBinding.inflate(inflater.cloneInContext(themedContext), container, false);
        root = mBinding.getRoot();

        if (pbHelper != null) pbHelper.bind(mBinding, parentActivity);

        if (AppContext.getLocaleManager() != null) {
            AppContext.getLocaleManager().initLocale();
        }

        // Size changes of the root view are posted to a Handler instead of being handled inline.
        // updateLayout therefore runs after the size-change callback has returned, and changes the
        // span count and thumbnail size outside it.
        mBinding.photoRootView.setSizeChangedObserver(new SelectPhotoRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        updateLayout(w, h);
                    }
                });
            }
        });

        // Missing keys default to noPNG false and isSupportSquarePhoto true. Without any
        // arguments, both fields keep their Java default of false.
        if (getArguments() != null) {
            noPNG = getArguments().getBoolean("noPNG", false);
            isSupportSquarePhoto = getArguments().getBoolean("isSupportSquarePhoto", true);
        }

        try {
            if (parentActivity == null) {
                parentActivity = (SelectPhotoMainFragment) getParentFragment();
            }

            // After the system recreates the fragment, newInstance's direct assignments are gone,
            // so source and state come from the saved ordinals. A missing key reads as 0, which is
            // the first enum constant.
            if (mSavedInstanceState != null) {
                if (source == null) {
                    int i = mSavedInstanceState.getInt("source");
                    source = Source.values()[i];
                }
                if (state == null) {
                    int i = mSavedInstanceState.getInt("state");
                    state = ViewState.values()[i];
                }
                // The saved album replaces currentAlbum only while the provider considers
                // currentAlbum a root album. An album already set, for example by
                // setPreviousSourceLocation, is kept.
                if (getProvider().isRootAlbum(currentAlbum)) {
                    Serializable serializable = mSavedInstanceState.getSerializable("album");
                    if (serializable != null) {
                        currentAlbum = (Album) serializable;
                    }
                }
            }

            // When nothing was restored, browsing starts at the provider's root album.
            if (currentAlbum == null) {
                currentAlbum = getProvider().getRootAlbum();
            }

            if (pbHelper != null) {
                pbHelper.updateBanner();
            }

            // The WebView hosts the provider's login page, with wide viewport and JavaScript
            // enabled and password saving turned off.
            web = mBinding.webContent;
            web.getSettings().setUseWideViewPort(true);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setSavePassword(false);

            progressIndicator = mBinding.spinner;

            // initRecyclerView needs parentActivity and the binding set above, because it reads
            // the host's modes and the adapter stored for this source.
            initRecyclerView(root);
            web.setWebViewClient(getWebViewClient());

            emptyFolderView = mBinding.toolbar;

            // The local source starts enumerating as soon as its view exists. Any other source
            // starts here only when it is the source the host restored.
            if (source == Source.Local) {
                onPageScrolled();
            }

            if (source != Source.Local && source == parentActivity.getRestoredSource()) {
                onPageScrolled();
            }

            mSelectAllPhotos = mBinding.messageText;
            // The label text decides the action: when it reads unselect-all the album is cleared,
            // otherwise it is selected. The label flips before the background task starts.
            // setEnabled(false) and setEnabled(true) only span this synchronous part, because both
            // task starters return at once.
            mSelectAllPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectAllPhotos.setEnabled(false);

                    String txt = mSelectAllPhotos.getText().toString();
                    if (getString(AppResources.StringKeys.unselectAll).equals(txt)) {
                        mSelectAllPhotos.setText(getString(AppResources.StringKeys.selectAll));
                        OnClearAllFromCurrentAlbum();
                    } else {
                        mSelectAllPhotos.setText(getString(AppResources.StringKeys.unselectAll));
                        OnSelectAllFromCurrentAlbum();
                    }

                    mSelectAllPhotos.setEnabled(true);
                }
            });

            mSelectPhotoBottomBar = mBinding.bottomBar;
            // Passing null still makes the bar clickable, because View.setOnClickListener sets
            // clickable. Taps on the bar are consumed instead of reaching the views underneath.
            mSelectPhotoBottomBar.setOnClickListener(null);

            mFullScreenView = mBinding.photoImage;
            mFullScreenView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GotoFullScreenPreview();
                }
            });

            mEmptyInfoBottom = mBinding.subtitleText;
            mEmptyPhotoViewTxtTitle = mBinding.hintText;

            mPreviousPhotoCount = parentActivity.getSelectedIds().size();

            // In hosted mode the bottom bar becomes a camera entry. Tapping countText asks for the
            // CAMERA permission when it is missing, with the answer arriving in
            // onRequestPermissionsResult, or otherwise opens the camera for REQUEST_CODE_CAMERA.
            if (parentActivity.isHostedMode()) {
                showBottomBarWithCamera();

                View countView = mBinding.countText;
                if (countView != null) {
                    countView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getContext() != null) {
                                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
                                } else {
                                    mCameraResultPath = CameraUtils.openCamera(SelectPhotoFragment.this, Localizer.getString(AppResources.StringKeys.cameraTitle), Localizer.getString(AppResources.StringKeys.cameraMessage), REQUEST_CODE_CAMERA);
                                    // openCamera may return null. Only a non-null path is passed
                                    // to the media scanner.
                                    if (mCameraResultPath != null) {
                                        CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // This call is inside the try, so if any earlier step throws, the receiver is never
            // registered for this view.
            LocalBroadcastManager.getInstance(parentActivity.getActivity()).registerReceiver(updateNotification, new IntentFilter(UPDATE_DATE_FROMCART));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Picks the column count from the display orientation, installs the layout manager, decoration
     * and the host's adapter for this source, then wires tap, long-press and swipe handling.
     * longScreenSlide and shortScreenSlide keep the longer and shorter display sides in pixels.
     */
    protected void initRecyclerView(View v) {
        mRecyclerView = mBinding.photoGrid;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels) {
            longScreenSlide = metrics.widthPixels;
            shortScreenSlide = metrics.heightPixels;
            cPreferredThumbCount = 8;
        } else {
            longScreenSlide = metrics.heightPixels;
            shortScreenSlide = metrics.widthPixels;
            if (parentActivity.isHostedMode()) {
                cPreferredThumbCount = 3;
            } else {
                cPreferredThumbCount = 4;
            }
        }

        if (mRecyclerView != null) {
            mLayoutManager = getLayoutManager(mRecyclerView);

            // Caps on recycled rows per view type: types 1, 3 and 4 keep up to 30, and types 0 and
            // 2 keep up to 20.
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
            mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);

            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
            mRecyclerView.setAdapter(getRecyclerViewAdapter());
        }

        // The binding's photo grid is used from here on without the null check above, so the
        // layout must contain it.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recycleViewLayoutChangeListener);
        initRecyclerViewListener();

        // Tap handling. Empty slots are ignored, and the rest runs through runOnUiThread. In
        // single mode a tap is dropped while mIsSingleSelecting is set. An album item opens, and a
        // photo goes to onClickPhoto. Afterwards the tapped position and source are recorded in
        // currentAlbum and with the provider, and the host refreshes its title, action button,
        // date header and menu.
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView parent, final int position, final View itemView) {
                ScreenLog.debug(TAG, "click on " + position);

                longClickPos = -1;

                if (getRecyclerViewAdapter().getItem(position) == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (itemView != null) {
                            Photo photo = getRecyclerViewAdapter().getItem(position);
                            if (photo == null) {
                                ScreenLog.error(TAG, "photo = null");
                                return;
                            }

                            if (parentActivity.isSingleMode() && mIsSingleSelecting) {
                                return;
                            }

                            // Single mode allows one new selection per view. With 2 photos
                            // selected at creation, the count is 3 after the first pick, and 3 - 2
                            // = 1 blocks every later tap.
                            if (parentActivity.isSingleMode() && parentActivity.getSelectedIds().size() - mPreviousPhotoCount >= 1) {
                                return;
                            }

                            if (parentActivity.isSingleMode()) {
                                mIsSingleSelecting = true;
                            }

                            // A cell whose border view reports canSelected() false is not acted
                            // on. The single-mode flag is cleared before returning so that later
                            // taps still work.
                            BorderImageView viewById = (BorderImageView) itemView.findViewById(AppResources.Ids.borderImage);
                            if (viewById != null) {
                                if (!viewById.canSelected()) {
                                    mIsSingleSelecting = false;
                                    return;
                                }
                            }

                            if (checkAlbum(photo, position)) {
                                onClickAlbum(photo);
                            } else {
                                onClickPhoto(photo, viewById);
                            }

                            // After onClickAlbum, currentAlbum is already the opened album, so the
                            // position and source are written to that album.
                            currentAlbum.latestPosition = position;
                            currentAlbum.from = getSource();

                            parentActivity.setCurrentAlbum(currentAlbum);
                            parentActivity.setAllAlbumSelected(true);
                            parentActivity.updateTitle();
                            parentActivity.updateActionButton();

                            if (photo != null) {
                                getRecyclerViewAdapter().invalidateDateTitle(photo.dateTitle);
                            }
                            parentActivity.getActivity().invalidateOptionsMenu();
                            getProvider().setOperatedPosition(currentAlbum, source, position);
                            if (parentActivity.isSingleMode()) {
                                mIsSingleSelecting = false;
                            }
                        }
                    }
                });
            }
        });

        // A long press opens the full-screen preview of the pressed photo. It is ignored while a
        // drag selection is active or a swipe anchor is still set, and it always returns false.
        ItemClickSupport.addTo(mRecyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {
                if (mRecyclerView.ismDragSelectActive() || swipeBeginPosition != -1) {
                    return false;
                }

                // A position of -1 is replaced by the first fully visible position whose item is
                // not an album.
                if (position == -1) {
                    int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
                    for (position = firstCompletelyVisibleItemPosition; ; position++) {
                        if (!getRecyclerViewAdapter().getItem(position).isAlbum()) {
                            break;
                        }
                    }
                }

                Photo photo = getRecyclerViewAdapter().getItem(position);
                if (photo != null && !photo.isAlbum()) {
                    longClickPos = position;
                    // The preview list holds photos only, so the adapter position is converted to
                    // an index among photos. longClickPos keeps the adapter position for the
                    // scroll after returning.
                    int previewPosition = reCorrectPositionFromPhoto(photo);
                    gotoFullScreenPreview(previewPosition);
                }

                return false;
            }
        });

        // Drag-range selection is off in single mode, when the host forces its menu, and when the
        // host stays open after a pick. In every other case it is on.
        if (parentActivity.isSingleMode() || parentActivity.isForceShowMenu()) {
            mRecyclerView.setEnableSwipeMove(false);
        } else if (parentActivity.shouldKeepOpen()) {
            mRecyclerView.setEnableSwipeMove(false);
        } else {
            mRecyclerView.setEnableSwipeMove(true);
        }
    }

    /**
     * Loads the thumbnail through ImageLoader, with display options chosen by whether lowResPath
     * is a file URI, then lets the host handle the tap with animation. In
     * single-choice-no-duplicate mode, or when the host stays open, _processSingleSelection then
     * redraws the photo previously selected on this page.
     */
    protected void onClickPhoto(Photo photo, BorderImageView view) {
        boolean isFile = ImageScheme.ofUri(photo.lowResPath) == ImageScheme.FILE;
        ImageLoader.getInstance().displayImageWithOptions(photo.lowResPath, FPLibManager.getInstance().getThumbnailDisplayOptions(isFile), null);
        parentActivity.onPhotoClicked(currentAlbum.name, photo, currentAlbum, view, true);
        if (parentActivity.getSelectMode() == SelectMode.MODE_SINGLECHOICE_NODUPLICATE || parentActivity.shouldKeepOpen()) {
            _processSingleSelection(photo);
        }
    }

    /**
     * Album items are Photo instances that are also Albums, so the tapped item becomes the new
     * current album. Its operated position restarts at 0, and the grid is re-enumerated with
     * refreshOnClickAlbum.
     */
    protected void onClickAlbum(Photo photo) {
        currentAlbum = (Album) photo;
        getProvider().setOperatedPosition(currentAlbum, source, 0);
        if (parentActivity != null) {
            parentActivity.setCurrentAlbum(currentAlbum);
        }
        setupGridSource(refreshOnClickAlbum);
    }

    /**
     * The swipe listener reports the column count as its row length and the album's latestPosition
     * (or -1 without an album) as the last position. It turns each drag step into setSelected
     * calls through onSelectRange.
     */
    private void initRecyclerViewListener() {
        mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener() {
            @Override
            public int getRowCount() {
                return cPreferredThumbCount;
            }

            @Override
            public int getLatestPosition() {
                if (currentAlbum != null) {
                    return currentAlbum.latestPosition;
                } else {
                    return -1;
                }
            }

            // oldPos is the anchor cell, curPos the cell under the finger, and minPos and maxPos
            // the lowest and highest cells the drag has covered (-1 when unknown). Cells between
            // the anchor and the finger get the opposite of the anchor's starting state, and
            // covered cells outside that span return to it. Example: anchor 5 unselected, drag to
            // 9, then back to 7 with maxPos 9 leaves cells 5 to 7 selected and 8 to 9 unselected
            // again.
            @Override
            public void onSelectRange(int oldPos, int curPos, int minPos, int maxPos) {
                ScreenLog.debug(TAG + "swipe", "from is: " + oldPos + " to is:" + curPos);

                int i;
                int pos;
                Photo photo;

                // The finger is back on the anchor. Every covered cell except the anchor returns
                // to the starting state, and the anchor keeps its current state.
                if (oldPos == curPos) {
                    for (pos = minPos; pos <= maxPos; pos++) {
                        if (pos != oldPos) {
                            setSelected(pos, swipeBeginStatus);
                        }
                    }
                    return;
                } else if (curPos < oldPos) {
                    // The starting state is read once per drag, when the anchor changes. It is
                    // only ever switched to true here, and cancelSelectRange resets it to false.
                    if (swipeBeginPosition != oldPos) {
                        photo = getRecyclerViewAdapter().getItem(oldPos);
                        i = oldPos;
                        // skip empty slots to find the item whose state decides the swipe direction
                        while (photo == null) {
                            ScreenLog.error(TAG, "photo = null");
                            i++;
                            photo = getRecyclerViewAdapter().getItem(i);
                        }

                        if (parentActivity.getBorderStatus(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            swipeBeginStatus = true;
                        }
                        ScreenLog.debug(TAG + "swipe", "begin is: " + oldPos + " select status is:" + swipeBeginStatus);

                        swipeBeginPosition = oldPos;
                    }
                    // Dragging backwards: the cells from the finger up to and including the anchor
                    // flip.
                    for (i = curPos; i <= oldPos; i++) {
                        setSelected(i, !swipeBeginStatus);
                    }

                    // Cells below the finger that an earlier, longer drag covered go back to the
                    // starting state, except the anchor.
                    if (minPos > -1 && minPos < curPos) {
                        for (i = minPos; i < curPos; i++) {
                            if (i != oldPos) {
                                setSelected(i, swipeBeginStatus);
                            }
                        }
                    }
                    // The finger is now before the anchor, so every cell after the anchor up to
                    // maxPos goes back to the starting state.
                    if (maxPos > -1) {
                        for (i = oldPos + 1; i <= maxPos; i++) {
                            setSelected(i, swipeBeginStatus);
                        }
                    }

                } else {
                    // Dragging forwards mirrors the backward case. The anchor's state is captured
                    // once, the cells from the anchor through the finger flip, and covered cells
                    // outside that span revert.
                    if (swipeBeginPosition != oldPos) {
                        photo = getRecyclerViewAdapter().getItem(oldPos);
                        i = oldPos;
                        while (photo == null) {
                            ScreenLog.error(TAG, "photo = null");
                            i++;
                            photo = getRecyclerViewAdapter().getItem(i);
                        }

                        if (parentActivity.getBorderStatus(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                            swipeBeginStatus = true;
                        }

                        ScreenLog.debug(TAG + "swipe", "begin is: " + oldPos + " select status is:" + swipeBeginStatus);

                        swipeBeginPosition = oldPos;
                    }

                    for (i = oldPos; i <= curPos; i++) {
                        setSelected(i, !swipeBeginStatus);
                    }

                    if (maxPos > -1 && maxPos > curPos) {
                        ScreenLog.debug(TAG + "swipe", "Unselect items: ");
                        for (i = curPos + 1; i <= maxPos; i++) {
                            if (i != oldPos) {
                                setSelected(i, swipeBeginStatus);
                            }
                        }
                    }

                    if (minPos > -1) {
                        ScreenLog.debug(TAG + "swipe", "min > -1: ");
                        for (int beforePos = minPos; beforePos < oldPos; beforePos++) {
                            setSelected(beforePos, swipeBeginStatus);
                        }
                    }
                }
            }

            // The anchor is cleared 500 ms after the drag ends. Until then the long-press handler
            // still sees swipeBeginPosition set and ignores long presses.
            @Override
            public void cancelSelectRange() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeBeginPosition = -1;
                        swipeBeginStatus = false;
                        ScreenLog.debug(TAG + "swipe", "_swipeBeginPosition set to -1");
                    }
                }, 500);
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    /**
     * Albums sit at the start of the adapter and each takes a full row, while photos take one
     * column each. Example: 2 albums and 4 columns put positions 0 and 1 on rows of their own, and
     * photos from position 2 fill rows of four. Any exception while asking the adapter yields a
     * span of 1.
     */
    protected CusGridLayoutManager getLayoutManager(RecyclerView recyclerView) {
        final CusGridLayoutManager layoutManager = new CusGridLayoutManager(recyclerView.getContext(), cPreferredThumbCount, GridLayoutManager.VERTICAL, false);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    if (position < getRecyclerViewAdapter().getAlbumCount()) {
                        return layoutManager.getSpanCount();
                    }
                } catch (Exception e) {
                }

                return 1;
            }
        });

        return layoutManager;
    }

    /**
     * Maps a border status to the check icon. Page-selected, other-page-selected and none-selected
     * each show their own drawable. NO_CHANGES leaves the view untouched, and any other status
     * hides it while keeping its space (INVISIBLE).
     */
    protected void setImageSelectStatus(ImageView imageView, BorderImageView.BORDER_IMAGE_STATUS status) {
        if (imageView != null) {
            if (BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED == status) {
                imageView.setImageResource(AppResources.Drawables.selectedIcon);
                imageView.setVisibility(View.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == status) {
                imageView.setImageResource(AppResources.Drawables.otherPageSelectedIcon);
                imageView.setVisibility(View.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED == status) {
                imageView.setImageResource(AppResources.Drawables.unselectedIcon);
                imageView.setVisibility(View.VISIBLE);
            } else if (BorderImageView.BORDER_IMAGE_STATUS.NO_CHANGES != status) {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does not change the selection. It only rebinds the row so that it redraws from the host's
     * current state. Albums and rows not on screen are skipped.
     */
    protected void setUnselected(final int position) {
        Photo item = getRecyclerViewAdapter().getItem(position);
        if (item == null) {
            ScreenLog.error(TAG, "photo = null");
            return;
        }

        View rowAt = mLayoutManager.findViewByPosition(position);
        if (rowAt == null) {
            return;
        }

        if (!checkAlbum(item, position)) {
            getRecyclerViewAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Sets one cell to selected or unselected during a drag, and returns at once when the host's
     * PAGE_SELECTED state already matches. Off-screen cells go straight through onSelectPhotoItem
     * or onClearSelectionPhotoItem and are rebound. On-screen cells pass through the host's
     * onPhotoClicked like a tap, without animation, and then have the position recorded with the
     * album and the provider and the date header invalidated.
     */
    protected void setSelected(final int position, boolean selected) {
        ScreenLog.debug(TAG, "position:" + position + "is selected:" + selected);
        if (currentAlbum != null) {
            Photo item = getRecyclerViewAdapter().getItem(position);
            if (item == null) {
                ScreenLog.error(TAG, "photo = null");
                return;
            }

            if ((parentActivity.getBorderStatus(item) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) == selected) {
                return;
            }

            View rowAt = mLayoutManager.findViewByPosition(position);
            if (rowAt == null) {
                ScreenLog.debug(TAG, "setSelected position:" + position + "is null\ufffd\ufffd");
                if (selected) {
                    // onSelectPhotoItem still applies the host's checkSelectable, so a cell that
                    // cannot be selected is only rebound, unchanged.
                    onSelectPhotoItem(position, parentActivity.getActivity(), currentAlbum, false);
                } else {
                    onClearSelectionPhotoItem(position);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getRecyclerViewAdapter().notifyItemChanged(position);
                    }
                });
                return;
            }

            BorderImageView viewById = (BorderImageView) rowAt.findViewById(AppResources.Ids.borderImage);
            if (viewById != null) {
                if (!viewById.canSelected()) {
                    // A cell whose view reports canSelected() false is re-enabled so that the drag
                    // can act on it.
                    viewById.setCanSelected(true);
                }

                // When selecting, a cell the view already shows as selected on this page or
                // another page is left as is. When clearing, a cell shown as unselected is left as
                // is.
                if ((viewById.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED || viewById.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) && selected) {
                    return;
                } else if (viewById.getSelectedStatus() == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED && !selected) {
                    return;
                }

                if (!checkAlbum(item, position)) {

                    boolean isFile = ImageScheme.ofUri(item.lowResPath) == ImageScheme.FILE;
                    ImageLoader.getInstance().displayImageWithOptions(item.lowResPath, FPLibManager.getInstance().getThumbnailDisplayOptions(isFile), null);

                    parentActivity.onPhotoClicked(currentAlbum.name, item, currentAlbum, viewById, false);

                    getProvider().setOperatedPosition(currentAlbum, source, position);
                    currentAlbum.latestPosition = position;
                    parentActivity.setCurrentAlbum(currentAlbum);

                    setBottomBar2();

                    getActivity().runOnUiThread(() -> getRecyclerViewAdapter().notifyItemChanged(position));
                }
                parentActivity.setAllAlbumSelected(true);
                parentActivity.updateTitle();
                parentActivity.getActivity().invalidateOptionsMenu();
            }

            currentAlbum.latestPosition = position;

            getProvider().setOperatedPosition(currentAlbum, source, position);
            getRecyclerViewAdapter().invalidateDateTitle(item.dateTitle);
        }
    }

    @Override
    public Album getCurrentAlbum() {
        return currentAlbum;
    }

    /**
     * Records where the user last was. needRestore() is true in this class, so currentAlbum
     * switches to that album at once. transmitToOtherSource later changes tabs when the recorded
     * source differs.
     */
    @Override
    public void setPreviousSourceLocation(Source source, Album album) {
        mLatestSource = source;
        mLatestAlbum = album;

        if (needRestore()) {
            currentAlbum = mLatestAlbum;
        }
    }

    /**
     * Parses a URL query string into a key-value bundle.
     */
    public static Bundle decodeUrl(String query) {
        // Splits on & and then on =. A part with no = maps to an empty value, and a part with more
        // than one = is dropped. Example: a=1&b&c=x=y gives a -> 1 and b -> empty, and c is
        // absent. A null query gives an empty bundle.
        Bundle params = new Bundle();
        if (query != null) {
            String array[] = query.split("&");
            for (String parameter : array) {
                String v[] = parameter.split("=");
                try {
                    if (v.length == 2) {
                        params.putString(URLDecoder.decode(v[0], UTF8), URLDecoder.decode(v[1], UTF8));
                    } else if (v.length == 1) {
                        params.putString(URLDecoder.decode(v[0], UTF8), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    /**
     * Overridable album test. A null item counts as not an album.
     */
    protected boolean checkAlbum(final Photo item, final int position) {
        if (item == null)
            return false;
        return item.isAlbum();
    }

    /**
     * Removes the one-shot layout listener in case the first layout never ran, unregisters the
     * cart broadcast, then drops the binding. Provider callbacks such as gotPhoto and
     * finishGotAlbum return early once mBinding is null.
     */
    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(recycleViewLayoutChangeListener);
        }
        if (parentActivity != null && parentActivity.getActivity() != null) {
            LocalBroadcastManager.getInstance(parentActivity.getActivity()).unregisterReceiver(updateNotification);
        }
        super.onDestroyView();
        mBinding = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ScreenLog.debug(TAG, "onAttach: source = " + source + " this = " + this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenLog.debug(TAG, "onCreate: source = " + source + " this = " + this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenLog.debug(TAG, "onPause: source = " + source + " this = " + this);
        // Leaving the screen restores the soft-input mode that was saved when the login page was
        // shown.
        updateParentActivitySoftInputMode(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenLog.debug(TAG, "onDestroy: source = " + source + " this = " + this);
        // Frees pbHelper's bitmaps and cancels any select-all or clear-all task still held, with
        // interruption.
        if (pbHelper != null) pbHelper.recycleBitmaps();
        try {
            if (_asyClearAllTask != null) {
                _asyClearAllTask.cancel(true);
            }
            if (_asySelectAllTask != null) {
                _asySelectAllTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ScreenLog.debug(TAG, "onDetach() called with:   source = " + source + " this = " + this);
    }

    /**
     * Only a successful result for REQUEST_CODE_CAMERA is handled. The photo is at the path saved
     * when the camera was opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                procCameraPhoto(mCameraResultPath);
            }
        }
    }

    // handle taken photos
    private void procCameraPhoto(String filePath) {
        // The host adds the captured photo as a local photo. Without a host, the photo is ignored.
        if (parentActivity != null) {
            parentActivity.addLocalPhoto(filePath);
        }
    }

    /**
     * Marks the fragment released so that later provider callbacks stop. It also drops the WebView
     * reference and detaches click handling and the adapter from the grid. The adapter itself
     * stays in the host's map.
     */
    @Override
    public void release() {
        ScreenLog.debug(TAG, "release() called with:   source = " + source + " this = " + this);
        web = null;
        released = true;
        if (mRecyclerView != null) {
            ItemClickSupport.removeFrom(mRecyclerView);
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * Starts showing this source. When the provider reports a login, it switches to the photo
     * list, enumerates the current album and returns true. Otherwise, if the WebView is still
     * held, it posts a LoginRequestEvent, resets to the root album, loads the login page and
     * returns false. It also returns false when the host has no providers map or the fragment is
     * not added.
     */
    @Override
    public boolean onPageScrolled() {
        if (parentActivity.galleryProviders == null) {
            ScreenLog.error(TAG, "onPageScrolled--->providers==null!");
            return false;
        }
        if (!isAdded()) {
            return false;
        }
        boolean result;
        // Assignment inside the condition: result keeps the login state for the return value.
        if (result = getProvider().didLogin()) {
            showProgress(getString(AppResources.StringKeys.loadingTitle), getString(AppResources.StringKeys.pleaseWait));
            changeViewStateTo(ViewState.PhotoList);
            setupGridSource(false);
        } else {
            if (web != null) {
                BusProvider.getDefault().post(new LoginRequestEvent());
                changeViewStateTo(ViewState.Login);
                showProgress(getString(AppResources.StringKeys.loadingTitle), getString(AppResources.StringKeys.pleaseWait));

                currentAlbum = getProvider().getRootAlbum();
                gotoLogin();
            }
        }

        return result;
    }

    /**
     * Loads the provider's login URL on the main thread. An empty or null URL leaves the WebView
     * as it is.
     */
    protected void gotoLogin() {
        web.requestFocus(View.FOCUS_DOWN);
        String loginURL = getProvider().getLoginURL();
        if (!TextUtils.isEmpty(loginURL)) {
            loadUrlInMainThread(loginURL);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        doOnResume();
    }

    /**
     * A return from the full-screen browser (flag set, host not in hosted mode) goes to
     * refreshBackFromFullScreen. Any other resume refreshes or redraws the grid, then scrolls back
     * to the saved position; positions 0 and -1 cause no scroll. Exceptions are printed and
     * dropped.
     */
    protected void doOnResume() {
        try {
            boolean warranted = false;
            if (!parentActivity.isHostedMode() && FullScreenPhotoBrowserActivity.backPressed) {
                warranted = true;
            }
            if (!warranted) {
                setupGridSourceOnResume(refreshOnResume);
                if (currentAlbum != null && currentAlbum.latestPosition != -1 && currentAlbum.latestPosition != 0) {
                    mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
                }
            } else {
                refreshBackFromFullScreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only acts while the photo list is showing. A refresh re-enumerates through the provider, and
     * otherwise the adapter just redraws its current items.
     */
    protected void setupGridSourceOnResume(boolean needRefresh) {
        if (state == ViewState.PhotoList) {
            if (needRefresh) {
                setupGridSource(needRefresh);
            } else {
                getRecyclerViewAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * backPressed and pageOffset are static fields of FullScreenPhotoBrowserActivity, so only the
     * fragment for the host's current source consumes the flag. The scroll target is the
     * long-pressed position, or else the album's last selected position, shifted by the page
     * offset: longClickPos 10 with pageOffset 3 scrolls to 13. Other fragments only re-attach or
     * re-enumerate their adapter.
     */
    protected void refreshBackFromFullScreen() {
        if (parentActivity.albumAdapters != null) {
            if (FullScreenPhotoBrowserActivity.backPressed && parentActivity.getCurrentSource() == this.source) {
                refreshGrid();
                FullScreenPhotoBrowserActivity.backPressed = false;
                if (longClickPos != -1) {
                    currentAlbum.latestPosition = longClickPos + FullScreenPhotoBrowserActivity.pageOffset;
                } else {
                    currentAlbum.latestPosition = currentAlbum.lastSelectedPhotoPosition + FullScreenPhotoBrowserActivity.pageOffset;
                }
                mRecyclerView.scrollToPosition(currentAlbum.latestPosition);
            } else {
                ScreenLog.debug(getClass().getSimpleName(), "onResume refreshGridSource()");
                refreshGridSource();
            }
        }
    }

    /**
     * Hook for setPreviousSourceLocation. A subclass returning false keeps its own current album.
     */
    protected boolean needRestore() {
        return true;
    }

    /**
     * Returns true only when the photo list is showing an album below the root. It then jumps to
     * the root, forgets the restored album and re-enumerates. In the Login or Unknown state, or at
     * the root, nothing changes and it returns false.
     */
    @Override
    public boolean goBackToRoot() {
        boolean result = false;
        if (!(state == ViewState.Login)) {
            if (state == ViewState.PhotoList) {
                if (getProvider().isRootAlbum(currentAlbum)) {
                    result = false;
                } else {
                    currentAlbum = getProvider().getRootAlbum();
                    mLatestAlbum = null;
                    refreshGrid();
                    setupGridSource(false);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Same rules as goBackToRoot, but it moves up one level to the album the provider names as the
     * parent.
     */
    @Override
    public boolean goBackIfNeeded() {
        boolean result = false;
        if (state != ViewState.Login) {
            if (state == ViewState.PhotoList) {
                if (getProvider().isRootAlbum(currentAlbum)) {
                    result = false;
                } else {
                    currentAlbum = getProvider().getParentAlbum(currentAlbum);
                    mLatestAlbum = null;
                    refreshGrid();
                    setupGridSource(false);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Shows the inline spinner. setupGridSource calls it before any early return, and gotAlbum,
     * gotPhoto, gotCover or a finished web page hide it.
     */
    public void showProgress() {
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressIndicator != null && progressIndicator.getVisibility() == View.VISIBLE) {
            progressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgress(String title, String progressText) {
        if (progressIndicator != null && progressIndicator.getVisibility() != View.VISIBLE) {
            progressIndicator.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Switches between login and the photo list. The WebView is visible only in Login, which also
     * turns off the host's select-all and focuses the page. In hosted mode, the window resizes for
     * the keyboard while logging in and restores its soft-input mode otherwise. The host's left
     * text is set only for the photo list. Exceptions are printed and dropped.
     */
    public void changeViewStateTo(ViewState vs) {
        try {
            if (web != null) {
                web.setVisibility(ViewState.Login == vs ? View.VISIBLE : View.INVISIBLE);
                if (ViewState.Login == vs) {
                    parentActivity.setAllAlbumSelected(false);
                    web.requestFocus(View.FOCUS_DOWN);
                }
            }
            state = vs;
            setBottomBar2();

            if (parentActivity.isHostedMode()) {
                if (vs == ViewState.Login) {
                    updateParentActivitySoftInputMode(true);
                } else {
                    updateParentActivitySoftInputMode(false);
                }

                if (ViewState.PhotoList == vs) {
                    parentActivity.setLeftText(Localizer.getString(AppResources.StringKeys.photoListLeftText));
                } else {
                    parentActivity.setLeftText(null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs the binding, so call it only while the view exists. The bar shows only when the album
     * has photos. Select-all is hidden in single, forced-menu and add-pages modes; otherwise it
     * reads unselect-all when IsCurAlbumAllSelected is true. Always returns true.
     */
    protected boolean setBottomBar2() {

        mSelectPhotoBottomBar = mBinding.bottomBar;

        if ((getRecyclerViewAdapter().getPhotoCount()) > 0) {
            mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
            if (parentActivity.isSingleMode() || parentActivity.isForceShowMenu() || parentActivity.isAddPagesMode()) {
                mSelectAllPhotos.setVisibility(View.GONE);
            } else {
                mSelectAllPhotos.setVisibility(View.VISIBLE);
                if (IsCurAlbumAllSelected()) {
                    mSelectAllPhotos.setText(getString(AppResources.StringKeys.unselectAll));
                } else {
                    mSelectAllPhotos.setText(getString(AppResources.StringKeys.selectAll));
                }
            }
        } else {
            mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Sets the label to unselect-all. It shows and enables the label in the highlight colour only
     * when some photo here is selected on the current page; otherwise the label is hidden,
     * disabled and drawn in the disabled colour.
     */
    public void updateDeleteAll() {
        mSelectAllPhotos.setText(getString(AppResources.StringKeys.unselectAll));
        if (IsCurAlbumExistSelectedPhoto()) {
            mSelectAllPhotos.setVisibility(View.VISIBLE);
            mSelectAllPhotos.setEnabled(true);
            mSelectAllPhotos.setTextColor(getResources().getColor(AppResources.Colors.highlight));
        } else {
            mSelectAllPhotos.setVisibility(View.INVISIBLE);
            mSelectAllPhotos.setEnabled(false);
            mSelectAllPhotos.setTextColor(getResources().getColor(AppResources.Colors.disabled));
        }
    }

    /**
     * The bar is hidden when the host needs a refresh or is not in hosted mode. Otherwise it takes
     * the highlight background and shows the camera entry (countText and container) instead of the
     * select-all text and preview image.
     */
    public void showBottomBarWithCamera() {
        if (mSelectPhotoBottomBar != null) {
            if (parentActivity != null && (parentActivity.isNeedsRefresh() || !parentActivity.isHostedMode())) {
                mSelectPhotoBottomBar.setVisibility(View.GONE);
            } else {
                mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                mSelectPhotoBottomBar.setBackgroundResource(AppResources.Colors.highlight);

                TextView messageText = mBinding.messageText;
                if (messageText != null) messageText.setVisibility(View.GONE);

                ImageView photoImage = mBinding.photoImage;
                if (photoImage != null) photoImage.setVisibility(View.GONE);

                View countText = mBinding.countText;
                if (countText != null) countText.setVisibility(View.VISIBLE);

                View container = mBinding.container;
                if (container != null) container.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * When the adapter already holds items, re-attaches and redraws it without a new enumeration.
     * An empty adapter is filled through setupGridSource.
     */
    public void refreshGridSource() {
        if (parentActivity == null) {
            ScreenLog.error(TAG, "refreshGridSource: parentActivity = null");
            return;
        }

        PhotoAlbumRecycleViewAdapter adapter = getRecyclerViewAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            mRecyclerView.setAdapter(getRecyclerViewAdapter());
            getRecyclerViewAdapter().notifyDataSetChanged();
        } else {
            setupGridSource(false);
        }
    }

    /**
     * Entry point for loading the current album. The spinner is shown first, even if the method
     * then returns early. It does nothing more when the grid or adapter is missing or when the
     * provider is already enumerating, so a running enumeration is not started a second time.
     */
    @Override
    public void setupGridSource(boolean needRefresh) {
        ScreenLog.debug("CloudDriveGalleryProvider", "setupGridSource--->" + state.toString() + ", " + (currentAlbum != null ? currentAlbum.id : null));
        showProgress();
        if (mRecyclerView == null) {
            return;
        }
        PhotoAlbumRecycleViewAdapter recyclerViewAdapter = getRecyclerViewAdapter();
        if (recyclerViewAdapter == null) {
            return;
        }
        if (getProvider().isEnumeratingPhotos()) {
            return;
        }
        setupPhotoListGridSource(needRefresh);
    }

    /**
     * Empties the adapter and the grid, passes the PNG and square-photo options to the provider,
     * then starts enumPhotos. The provider delivers results through gotAlbum, gotPhoto and
     * finishGotAlbum. Exceptions are logged and dropped.
     */
    protected void setupPhotoListGridSource(boolean needRefresh) {
        try {
            mRecyclerView.setVerticalScrollBarEnabled(true);
            mRecyclerView.setAdapter(getRecyclerViewAdapter());

            getRecyclerViewAdapter().clear();
            mRecyclerView.removeAllViews();
            mRecyclerView.setVisibility(View.VISIBLE);

            BaseGalleryProvider provider = getProvider();
            provider.setNoPNG(noPNG);
            provider.setSupportSquarePhoto(isSupportSquarePhoto);
            provider.enumPhotos(currentAlbum, needRefresh);
        } catch (Exception e) {
            e.printStackTrace();
            ScreenLog.error(TAG, "SelectPhotoFragment->setupGridSource->PhotoList:");
        }
    }

    /**
     * Any permission answer records in FeatureFlags that a request was shown. A granted camera
     * permission opens the camera the same way the tap in onCreateView does; a denial or an empty
     * result shows a long toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        FeatureFlags.instance().putBoolean(HAVE_SHOWED_PERMISSION_REQUEST, true);
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mCameraResultPath = CameraUtils.openCamera(SelectPhotoFragment.this, Localizer.getString(AppResources.StringKeys.cameraTitle), Localizer.getString(AppResources.StringKeys.cameraMessage), REQUEST_CODE_CAMERA);
                if (mCameraResultPath != null) {
                    CameraUtils.scanMedia(getActivity(), new File(mCameraResultPath));
                }
            } else {
                ToastUtils.showLong(getContext(), Localizer.getString(AppResources.StringKeys.cameraPermissionDenied));
            }
        }
    }

    /**
     * Ignored after release. The rest is posted to the host activity's UI thread: it posts a
     * FullScreenEvent, shows the spinner, switches to the photo list and hides the keyboard. It
     * then falls back to the root album when the current one has no path, and enumerates.
     */
    @Override
    public void loginSuccess() {
        if (released) {
            return;
        }

        parentActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BusProvider.getDefault().post(new FullScreenEvent());
                hideProgress();
                showProgress(getString(AppResources.StringKeys.loadingTitle), getString(AppResources.StringKeys.pleaseWait));
                changeViewStateTo(ViewState.PhotoList);
                StatusBarUtils.hideSoftKeyboard(getActivity(), web);

                if (currentAlbum == null || currentAlbum.path == null || currentAlbum.path.isEmpty()) {
                    currentAlbum = getProvider().getRootAlbum();
                }

                setupGridSource(false);
            }
        });
    }

    /**
     * The failure UI runs 200 ms later through FPLibManager.postDelayed. released is checked only
     * at this call, not when the runnable runs.
     */
    @Override
    public void loginFailed() {
        if (!released) {
            FPLibManager.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUIWhenLoginFailed();
                }
            }, 200);
        }
    }

    /**
     * Shows a network-unavailable toast when offline, then asks the host to switch to its default
     * tab.
     */
    protected void refreshUIWhenLoginFailed() {
        if (!DeviceUtils.isNetworkAvailable(getContext()) && getActivity() != null) {
            ToastMessage.makeText(getActivity(), AppResources.StringKeys.networkUnavailable, Toast.LENGTH_SHORT).show();
        }

        try {
            parentActivity.selectDefaultTab();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces the Login state, then runs onPageScrolled, which shows the login page when the
     * provider reports no login.
     */
    @Override
    public void relogin() {
        changeViewStateTo(ViewState.Login);
        onPageScrolled();
    }

    /**
     * Called by the provider for each album found; after release it only forwards a pending tab
     * switch. An album is added when its parent is the current album and its id is not already
     * among the adapter's albums. A null album only redraws the grid. The spinner is hidden and
     * transmitToOtherSource runs in both cases.
     */
    @Override
    public void gotAlbum(Album album) {
        if (released) {
            transmitToOtherSource();
            return;
        }

        boolean inAlbum = isAInB(album, currentAlbum);
        if (inAlbum && parentActivity.albumAdapters != null) {
            if (album != null) {
                boolean albumExists = false;
                for (int i = 0; i < getRecyclerViewAdapter().getAlbumCount(); i++) {
                    // This cast requires the first getAlbumCount() adapter positions to be Album
                    // instances.
                    Album a = (Album) getRecyclerViewAdapter().getItem(i);
                    if (album.id.equals(a.id)) {
                        albumExists = true;
                        break;
                    }
                }
                if (!albumExists)
                    getRecyclerViewAdapter().AddAlbum(album);
            } else {
                getRecyclerViewAdapter().notifyDataSetChanged();
            }
        }

        hideProgress();
        transmitToOtherSource();
    }

    /**
     * Fires only once. When a restored location names another source, the location is cleared and
     * the host switches to that source's tab.
     */
    protected void transmitToOtherSource() {
        if (mLatestSource != null && mLatestSource != source && parentActivity != null) {
            mLatestSource = null;
            mLatestAlbum = null;
            parentActivity.selectCurrentSourceTab();
        }
    }

    /**
     * Tells whether album a sits directly in album b. A null b stands for the root, so a's parent
     * must be the root. Otherwise the ids of b and of a's parent are compared, and an album
     * without a parent is in no album.
     */
    boolean isAInB(Album a, Album b) {
        if (b == null)
            return getProvider().isRootAlbum(getProvider().getParentAlbum(a));
        if (getProvider().getParentAlbum(a) != null) {
            return TextUtils.equals(b.id, getProvider().getParentAlbum(a).id);
        } else {
            return false;
        }
    }

    /**
     * A non-null cover redraws the grid. Unless the fragment is released, the spinner is hidden in
     * both cases.
     */
    @Override
    public void gotCover(Album album, Bitmap cover) {
        if (released) {
            return;
        }

        if (cover != null) {
            getRecyclerViewAdapter().notifyDataSetChanged();
        }

        hideProgress();
    }

    /**
     * Only shows the empty view, when the adapter holds no albums and no photos. gotPhoto and
     * refreshGrid are the methods that hide it again.
     */
    void changeEmptyState() {
        if (getRecyclerViewAdapter().getItemCount() <= 0) {
            showEmptyView();
        }
    }

    /**
     * Called by the provider for each item. The RecentPhotos source accepts photos from any
     * source, and other sources accept only their own. An item of the current album hides the
     * empty view and is added as an album or a photo; a photo takes its border state from the host
     * at that moment. An item of another album only redraws the grid. Select-all turns on once the
     * album has photos and the host's static updater is idle.
     */
    @Override
    public void gotPhoto(Album album, Photo photo) {
        if (photo == null && parentActivity == null) {
            return;
        }

        if (mBinding == null) {
            return;
        }

        try {
            ScreenLog.debug(TAG, "gotPhoto start ");
            ScreenLog.debug(TAG, "gotPhoto timestamp: " + photo.timestamp);

            if (released) {
                ScreenLog.debug(TAG, "gotPhoto end for released!");
                return;
            }

            if (source == Source.RecentPhotos || photo.from == source) {
                try {
                    if (isMatchCurrentAlbum(currentAlbum, album)) {
                        if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                            emptyFolderView.setVisibility(View.INVISIBLE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        if (photo.isAlbum()) {
                            getRecyclerViewAdapter().AddAlbum((Album) photo);
                        } else {
                            // Marks the current album as holding photos.
                            currentAlbum._hasPhotos = true;
                            photo.currentBorderState = parentActivity.getBorderStatus(photo);
                            getRecyclerViewAdapter().AddPhoto(photo);
                            setBottomBar2();
                        }

                    } else {
                        getRecyclerViewAdapter().notifyDataSetChanged();
                    }

                    if (isMatchCurrentAlbum(currentAlbum, album) && album._hasPhotos && SelectPhotoMainFragment.updater != null && !SelectPhotoMainFragment.updater.isUpdating()) {
                        parentActivity.setAllAlbumSelected(true);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                hideProgress();
                ScreenLog.debug(TAG, "gotPhoto end");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * A null on either side stands for the root album. Otherwise the ids are compared with a
     * null-safe check, so two albums with null ids match.
     */
    private boolean isMatchCurrentAlbum(Album currentAlbum, Album album) {
        if (currentAlbum == null) {
            return getProvider().isRootAlbum(album);
        } else if (album == null) {
            return getProvider().isRootAlbum(currentAlbum);
        } else {
            return TextUtils.equals(currentAlbum.id, album.id);
        }
    }

    /**
     * Fills the hint with getEmptyFolderInfoString(), shows the empty view and places its texts
     * for the grid's size. It then hides the grid and the spinner and turns off the host's
     * select-all.
     */
    protected void showEmptyView() {
        TextView viewById = mBinding.subtitleText;
        if (viewById != null) {
            viewById.setText(getEmptyFolderInfoString());
        }
        emptyFolderView.setVisibility(View.VISIBLE);
        this.updateEmptyPhotoView();

        mRecyclerView.setVisibility(View.INVISIBLE);

        hideProgress();
        parentActivity.setAllAlbumSelected(false);
    }

    /**
     * A thumbnail arriving adds the album, not the photo, to the adapter. A null bitmap is
     * ignored.
     */
    @Override
    public void gotThumb(Album album, Photo photo, Bitmap thumb) {
        if (released) {
            return;
        }

        if (thumb != null) {
            getRecyclerViewAdapter().AddAlbum(album);
        }
    }

    /**
     * Hides the empty view if it is showing, then redraws. Unlike setupGridSource, it does not ask
     * the provider again.
     */
    @Override
    public void refreshGrid() {
        try {
            if (emptyFolderView != null && emptyFolderView.getVisibility() == View.VISIBLE) {
                emptyFolderView.setVisibility(View.INVISIBLE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            getRecyclerViewAdapter().notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses override this to change the empty-folder message.
     */
    protected String getEmptyFolderInfoString() {
        return getString(AppResources.StringKeys.emptyFolderInfo);
    }

    @Override
    public void IMyImageViewScrollPosition(int top) {

    }

    @Override
    public boolean EnableImageView() {
        return false;
    }

    @Override
    public void processError() {
    }

    /**
     * Sets the flag read by the select-all, clear-all, unselect and all-selected loops. True makes
     * them stop at their next check.
     */
    @Override
    public void stopSelectAll(boolean b) {
        stopSelectAll = b;
    }

    /**
     * Rebinds each adapter position in pos on the calling thread, and callers post it to the UI
     * thread. Returns at once when the host or its adapter map is gone.
     */
    protected void rebindItems(ArrayList<Integer> pos, BorderImageView.BORDER_IMAGE_STATUS status, ArrayList<Integer> visibles) {

        if (parentActivity == null || parentActivity.albumAdapters == null) {
            ScreenLog.error(TAG, "AnimatorsTogether: parent activity is null");
            return;
        }

        mLayoutManager.findFirstVisibleItemPosition();
        mLayoutManager.findLastVisibleItemPosition();
        for (int i = 0; i < pos.size(); i++) {
            getRecyclerViewAdapter().notifyItemChanged(pos.get(i));
        }
    }

    /**
     * Clears every photo in the adapter's photo list that matches photoToRemove. A field that is
     * empty on either side matches anything, so with both ids empty only the paths, compared
     * ignoring case, decide. selectedCount starts at the host's total and drops with each real
     * deselection; at 0 nothing is selected anywhere and the scan stops. Rows, the bottom bar and
     * the menu are refreshed on the UI thread.
     */
    @Override
    public void unselectPhotoFromRootAlbum(Photo photoToRemove) {
        if (photoToRemove == null) {
            return;
        }

        stopSelectAll = false;
        final ArrayList<Integer> pos = new ArrayList<Integer>();
        final ArrayList<Integer> visibles = new ArrayList<Integer>();
        int selectedCount = parentActivity.getSelectedIds().size();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        ArrayList<Photo> photoList = getRecyclerViewAdapter().getPhotoList();
        Photo tempPhoto;
        // List index i sits at adapter position i + albumCount, because albums come first.
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            tempPhoto = photoList.get(i);
            if (tempPhoto == null) {
                continue;
            }
            if ((TextUtils.isEmpty(tempPhoto.id) || TextUtils.isEmpty(photoToRemove.id) || tempPhoto.id.equalsIgnoreCase(photoToRemove.id))
                    && (TextUtils.isEmpty(tempPhoto.path) || TextUtils.isEmpty(photoToRemove.path) || tempPhoto.path.equalsIgnoreCase(photoToRemove.path))) {
                if (onClearSelectionPhotoItem(i + albumCount)) {
                    selectedCount--;
                }
                pos.add(i + albumCount);
                if (selectedCount == 0) {
                    break;
                }
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebindItems(pos, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, visibles);
                    setBottomBar2();
                    parentActivity.getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Same matching and stop rules as unselectPhotoFromRootAlbum, but items are read by adapter
     * position instead of from the photo list.
     */
    @Override
    public void unselectPhotoFromCurrentAlbum(Photo photoToRemove) {
        if (photoToRemove == null) {
            return;
        }

        stopSelectAll = false;
        final ArrayList<Integer> pos = new ArrayList<Integer>();
        final ArrayList<Integer> visibles = new ArrayList<Integer>();
        int selectedCount = parentActivity.getSelectedIds().size();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        Photo tempPhoto;
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            tempPhoto = getRecyclerViewAdapter().getItem(i + albumCount);
            if (tempPhoto == null) {
                continue;
            }

            if ((TextUtils.isEmpty(tempPhoto.id) || TextUtils.isEmpty(photoToRemove.id) || tempPhoto.id.equalsIgnoreCase(photoToRemove.id))
                    && (TextUtils.isEmpty(tempPhoto.path) || TextUtils.isEmpty(photoToRemove.path) || tempPhoto.path.equalsIgnoreCase(photoToRemove.path))) {
                if (onClearSelectionPhotoItem(i + albumCount)) {
                    selectedCount--;
                }
                pos.add(i + albumCount);
                if (selectedCount == 0) {
                    break;
                }
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebindItems(pos, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, visibles);
                    setBottomBar2();
                    parentActivity.getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Host callback after a selection change, run on the UI thread. When needRefresh is set, it
     * redraws the bottom bar and one row, or every row when visibleIndex is -1. A photo of the
     * current album also records visibleIndex as the last selected position, even when it is -1.
     */
    @Override
    public void onPhotoSelectChanged(Photo aPhoto, boolean isCurrentAlbumPoto, final int visibleIndex, boolean needRefresh) {
        getActivity().runOnUiThread(() -> {
            if (needRefresh) {
                setBottomBar2();
                if (visibleIndex != -1) {
                    getRecyclerViewAdapter().notifyItemChanged(visibleIndex);
                } else {
                    getRecyclerViewAdapter().notifyDataSetChanged();
                }
            }
            if (isCurrentAlbumPoto) {
                currentAlbum.lastSelectedPhotoPosition = visibleIndex;
            }
        });
    }

    /**
     * Runs on ClearAllTask's background thread. Photo positions start after the albums, and each
     * one is deselected through the host. The scan stops when stopSelectAll is set or the selected
     * count reaches 0, and the rows are rebound on the UI thread.
     */
    public void clearAllFromCurrentAlbum() {
        stopSelectAll = false;
        final ArrayList<Integer> pos = new ArrayList<Integer>();
        final ArrayList<Integer> visibles = new ArrayList<Integer>();
        int selectedCount = parentActivity.getSelectedIds().size();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        Photo itemAtPosition;
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            itemAtPosition = getRecyclerViewAdapter().getItem(i);
            if (itemAtPosition == null) {
                continue;
            }

            if (onClearSelectionPhotoItem(i + albumCount)) {
                selectedCount--;
            }
            pos.add(i + albumCount);
            if (selectedCount == 0) {
                break;
            }
        }

        if (parentActivity != null) {
            parentActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rebindItems(pos, BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED, visibles);
                    parentActivity.getActivity().invalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public void OnClearAllFromCurrentAlbum() {
        startClearAllTask();
    }

    /**
     * Deselects the photo and album the host saved last, without animation, and refreshes the
     * title. Nothing happens when either is missing.
     */
    @Override
    public void OnClearLastSelectPhoto() {
        if (parentActivity == null) {
            return;
        }
        final Photo photo = parentActivity.getSavedPhoto();
        final Album album = parentActivity.getSavedAlbum();
        if (photo != null && album != null) {
            parentActivity.deselectIfSelected(album.name, photo, album, false);
            parentActivity.updateTitle();

        }
    }

    /**
     * Returns true only when the host actually deselected the item. A missing host, adapter map or
     * item, or any exception, gives false.
     */
    protected boolean onClearSelectionPhotoItem(int position) {
        boolean ret = false;
        try {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                return false;
            } else {
                Photo itemAtPosition = getRecyclerViewAdapter().getItem(position);
                if (itemAtPosition != null) {
                    ret = parentActivity.deselectIfSelected(currentAlbum.name, itemAtPosition, currentAlbum, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * True when any photo in this album was already selected when the picker opened, meaning its
     * id is in the host's initial ids.
     */
    boolean hasPreSelectedPhotoInCurrentAlbum() {
        ArrayList<Photo> photos = getRecyclerViewAdapter().getPhotoList();
        for (final Photo photo : photos) {
            if (CollectionsKt.firstOrNull(parentActivity.getInitialIds(), s1 -> photo.id.equals(s1)) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * When photos were selected before the picker opened, the host's exceed dialog is shown on the
     * UI thread, and the select-all task starts only from its button. Otherwise the task starts at
     * once.
     */
    @Override
    public void OnSelectAllFromCurrentAlbum() {
        if (hasPreSelectedPhotoInCurrentAlbum()) {
            getActivity().runOnUiThread(() -> {
                parentActivity.showExceedDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSelectAllTask();
                    }
                });
            });

        } else {
            startSelectAllTask();
        }
    }

    /**
     * Runs on SelectAllTask's background thread. Each photo position after the albums goes through
     * onSelectPhotoItem without animation, so the other-page confirmation never appears here.
     * Every selectable photo updates the album's latest position, the provider's operated position
     * and the host's current album, so these end at the last photo selected. The title and rows
     * update on the UI thread.
     */
    protected void selectAllFromCurrentAlbum() {
        stopSelectAll = false;
        final ArrayList<Integer> pos = new ArrayList<>();
        final ArrayList<Integer> visibles = new ArrayList<>();

        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();

        for (int i = 0; i < photoCount && !stopSelectAll; i++) {

            Photo photo = getRecyclerViewAdapter().getItem(i);
            if (photo == null) {
                continue;
            }

            final int position = i + albumCount;
            SelectItemResult ret = onSelectPhotoItem(position, parentActivity.getActivity(), currentAlbum, false);
            if (ret != null && ret.isSelectable()) {
                if (currentAlbum != null) {
                    pos.add(position);
                    currentAlbum.latestPosition = position;
                    currentAlbum.from = getSource();
                    getProvider().setOperatedPosition(currentAlbum, source, currentAlbum.latestPosition);
                    parentActivity.setCurrentAlbum(currentAlbum);
                }
            }
        }

        getActivity().runOnUiThread(() -> {
            parentActivity.updateTitle();
            rebindItems(pos, BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED, visibles);
        });
    }

    /**
     * Returns CANNOT_SELECT when the host, its adapters, the album or the item is missing, and on
     * any exception. Otherwise it returns the host's checkSelectable result and selects the photo
     * when that result allows it. With animation on, a photo already used on another page that is
     * not a cover needs confirmation in the exceed dialog: the method returns CANNOT_SELECT at
     * once, and the selection happens only from the dialog. In single mode outside hosted mode,
     * selecting finishes the activity.
     */
    protected SelectItemResult onSelectPhotoItem(int position, Activity activity, Album currentAlbum, boolean animated) {
        try {
            if (parentActivity == null || parentActivity.albumAdapters == null || currentAlbum == null) {
                return SelectItemResult.CANNOT_SELECT;
            } else {
                final Photo photo = getRecyclerViewAdapter().getItem(position);
                if (photo != null) {
                    final SelectItemResult selectableResult = parentActivity.checkSelectable(this.currentAlbum.name, photo, activity);
                    if (selectableResult.isSelectable()) {
                        if (selectableResult != SelectItemResult.COVER_CAN_SELECT && parentActivity.getBorderStatus(photo) == BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED && animated) {

                            parentActivity.showExceedDialog(activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    parentActivity.selectPhoto(currentAlbum.name, photo, currentAlbum, photo.id, null, animated);
                                    activity.invalidateOptionsMenu();
                                    if (parentActivity.isSingleMode() && !parentActivity.isHostedMode()) {
                                        activity.finish();
                                        onFinished();
                                    }
                                    try {
                                        // Keeps the full-screen browser's counter in step with a
                                        // selection confirmed there.
                                        if (activity instanceof FullScreenPhotoBrowserActivity) {
                                            FullScreenPhotoBrowserActivity activity3 = (FullScreenPhotoBrowserActivity) activity;
                                            activity3.incrementSelectedCount();
                                        }
                                    } catch (Exception e) {
                                        ScreenLog.error(TAG, e.toString());
                                    }
                                }
                            });
                            return SelectItemResult.CANNOT_SELECT;
                        }

                        parentActivity.selectPhoto(currentAlbum.name, photo, currentAlbum, photo.id, null, animated);
                        if (parentActivity.isSingleMode() && !parentActivity.isHostedMode()) {
                            activity.finish();
                            onFinished();
                        }
                    }
                    return selectableResult;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SelectItemResult.CANNOT_SELECT;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    /**
     * Forwards to the host's select-all enable flag.
     */
    @Override
    public void setenableSelectAll(boolean b) {
        this.parentActivity.setAllAlbumSelected(b);
    }

    /**
     * The provider's signal that enumeration is done; it always returns false. Without host
     * providers it only forwards a tab switch, and without a binding it stops. It updates
     * select-all, the bottom bar and the empty view, may copy saved positions from the host's
     * matching album, then scrolls. The provider's last position wins, then the album's
     * latestPosition, and -1 or 0 scroll to the top. Example: provider -1 and latestPosition 25
     * scroll to 25.
     */
    @Override
    public boolean finishGotAlbum(Album album) {
        if (!released && parentActivity != null) {
            if (parentActivity.galleryProviders == null) {
                transmitToOtherSource();
                return false;
            }

            if (mBinding == null) {
                return false;
            }
            if (isMatchCurrentAlbum(currentAlbum, album)) {
                parentActivity.setAllAlbumSelected(getRecyclerViewAdapter().getPhotoCount() > 0);
            }
            setBottomBar2();
            changeEmptyState();

            // Saved positions are copied from the host's album list when the host restores
            // positions, when the app name is not the one that creates pbHelper, or in add-pages
            // mode.
            if (parentActivity.shouldRestoreAlbumPosition() || AppContext.getAppName() != AppName.PhotoBooks || parentActivity.getSelectMode() == SelectMode.MODE_SELECTPHOTO_ADDPAGES) {
                for (Album a : parentActivity.getAlbums()) {
                    if (isMatchCurrentAlbum(currentAlbum, a)) {
                        currentAlbum.latestPosition = a.latestPosition;
                        currentAlbum.lastSelectedPhotoPosition = a.lastSelectedPhotoPosition;
                        break;
                    }
                }
            }

            int position = -1;
            position = getProvider().getLastPosition(currentAlbum, source);
            if (position == -1 && (currentAlbum == null || currentAlbum.latestPosition == -1 || currentAlbum.latestPosition == 0)) {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(0);
                }
                if (currentAlbum != null) {
                    currentAlbum.latestPosition = 0;
                }
            } else {
                if (mRecyclerView != null) {
                    mRecyclerView.scrollToPosition(position == -1 ? currentAlbum.latestPosition : position);
                }
            }
            if (parentActivity != null) {
                parentActivity.setCurrentAlbum(currentAlbum);
            }
            if (currentAlbum == null) {
                return false;
            }
            transmitToOtherSource();

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getRecyclerViewAdapter().notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else {
            transmitToOtherSource();
        }

        return false;
    }

    /**
     * Counts the ids selected now plus the ids selected before the picker opened. The result is
     * passed to the preview as SelectedItems.
     */
    protected int getAllSelectedCount() {
        return parentActivity.getSelectedIds().size() + parentActivity.getInitialIds().size();
    }

    /**
     * Returns false as soon as a photo whose date title equals title, ignoring case, is
     * unselected. Otherwise it returns true, including when no photo has that title or the scan
     * stops early.
     */
    @Override
    public boolean isSameTitleAllSelected(String title) {
        boolean ret = false;
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        Photo item;
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                break;
            }
            item = getRecyclerViewAdapter().getItem(i + albumCount);
            if (item != null && !TextUtils.isEmpty(item.dateTitle) && (item.dateTitle.equalsIgnoreCase(title))) {
                if (parentActivity.getBorderStatus(item) == BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
                    return ret;
                }
            }
        }
        return true;
    }

    protected void computeScrollBarPosition(int hv, int vv) {

    }

    /**
     * Converts the album's last selected adapter position into an index among photos, clamped at
     * 0, and -1 gives 0. Example: 3 albums and a last selected position of 7 give 4.
     */
    public int getLatestSelectedPhotoPosition() {
        int position = 0;
        if (currentAlbum.lastSelectedPhotoPosition != -1) {
            position = currentAlbum.lastSelectedPhotoPosition - getRecyclerViewAdapter().getAlbumCount();
            if (position < 0) {
                position = 0;
            }
        }
        return position;
    }

    /**
     * Finds the first other photo here that is neither unselected nor selected on another page.
     * When both that photo and the new one are PAGE_SELECTED, it rebinds the old photo's row so it
     * redraws from the host's state.
     */
    private void _processSingleSelection(Photo photo) {

        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();

        Photo item = null;
        int oldPosition = -1;
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                break;
            }

            item = getRecyclerViewAdapter().getItem(i + albumCount);
            if (item != null) {
                if (item.id != photo.id && (parentActivity.getBorderStatus(item) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED && parentActivity.getBorderStatus(item) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED)) {
                    oldPosition = getRecyclerViewAdapter().getPositionFromPhoto(item);
                    break;
                }
            }
        }

        if (oldPosition != -1) {
            if (parentActivity.getBorderStatus(item) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED && parentActivity.getBorderStatus(photo) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                setUnselected(oldPosition);
            }
        }
    }

    /**
     * True when every photo id here is among the host's selected ids, which includes an album with
     * no photos. It is also true once the global photo provider has reached its maximum count, so
     * the label then offers unselect-all.
     */
    @Override
    public boolean IsCurAlbumAllSelected() {
        boolean ret = true;
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                break;
            }

            Photo item = getRecyclerViewAdapter().getItem(i + albumCount);
            if (item != null) {
                boolean exists = CollectionsKt.firstOrNull(parentActivity.getSelectedIds(), s1 -> item.id.equals(s1)) != null;
                if (!exists) {
                    ret = false;
                    break;
                }
            }
        }
        if (FPLibManager.getInstance().getPhotoGalleryProvider() != null && FPLibManager.getInstance().getPhotoGalleryProvider().getSelectedCount() >= FPLibManager.getInstance().getPhotoGalleryProvider().getMaxCount()) {
            ret = true;
        }
        return ret;
    }

    /**
     * True when every photo here was selected before the picker opened, or when there are no
     * photos.
     */
    public boolean isCurAlbumAllPreviousSelected() {
        boolean ret = false;
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                break;
            }

            Photo item = getRecyclerViewAdapter().getItem(i + albumCount);
            if (item != null) {
                boolean exists = CollectionsKt.firstOrNull(parentActivity.getInitialIds(), s1 -> item.id.equals(s1)) != null;
                if (!exists) {
                    return ret;
                }
            }
        }
        return true;
    }

    /**
     * True at the first photo here that is selected on the current page, where the scan stops.
     */
    public boolean IsCurAlbumExistSelectedPhoto() {
        boolean ret = false;

        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        Photo item;
        for (int i = 0; i < photoCount && !stopSelectAll; i++) {
            if (parentActivity == null || parentActivity.albumAdapters == null) {
                break;
            }

            item = getRecyclerViewAdapter().getItem(i + getRecyclerViewAdapter().getAlbumCount());
            if (item != null) {
                ret = parentActivity.getBorderStatus(item) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED && parentActivity.getBorderStatus(item) != BorderImageView.BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
                if (ret) break;
            }
        }
        return ret;
    }

    /**
     * Opens the preview at the last selected photo. Always returns false.
     */
    public boolean GotoFullScreenPreview() {
        int position;
        try {
            position = getLatestSelectedPhotoPosition();
            gotoFullScreenPreview(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Does nothing in hosted mode or when the album has no photos. The URL list built here is kept
     * in fullScreenUrls and returned by getImageUrls. This fragment is registered as the browser's
     * select-status manager, so the browser calls isItemSelected, selectItem and deSelectItem by
     * URL. position is an index among photos, not an adapter position. Always returns false.
     */
    public boolean gotoFullScreenPreview(int position) {
        try {
            if (parentActivity.isHostedMode()) {
                return false;
            }

            fullScreenUrls = getPhotoUrls();
            if (fullScreenUrls == null || fullScreenUrls.size() <= 0)
                return false;
            boolean isFromHalfScrenSelectPhoto = parentActivity.isTitleLocked();
            Intent intent = new Intent(parentActivity.getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle bundle = new Bundle();

            bundle.putBoolean("isFromHalfScreenSelectPhoto", isFromHalfScrenSelectPhoto);
            bundle.putBoolean("isFromSingleModeSelectPhoto", parentActivity.isSingleMode());
            bundle.putInt("CurrentPosition", position);
            bundle.putInt("SelectedItems", getAllSelectedCount());
            bundle.putBoolean("singlemode", parentActivity.isSingleMode());
            bundle.putInt("mode", parentActivity.getSelectMode().ordinal());
            bundle.putBoolean("forceEnableSelectMode", parentActivity.isBackEnabled());
            bundle.putBoolean("IsLocalPhotoPreview", this.getSource() == Source.Local);

            intent.putExtras(bundle);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            parentActivity.getActivity().startActivity(intent);
            parentActivity.getActivity().overridePendingTransition(AppResources.Anims.enter, AppResources.Anims.exit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Preview URLs of the non-album items, in adapter order. A URL's index in this list matches
     * the photo index from reCorrectPositionFromPhoto.
     */
    protected ArrayList<String> getPhotoUrls() {
        ArrayList<String> photoIDs = new ArrayList<String>();
        if (getRecyclerViewAdapter() != null) {
            List<Photo> photoList = getRecyclerViewAdapter().getPhotoList();
            if (photoList != null) {
                for (Photo photo : photoList) {
                    if (photo.isAlbum()) {
                        continue;
                    }
                    String url = getFullScreenPreviewUrl(photo);
                    photoIDs.add(url);
                }
            }
        }
        return photoIDs;
    }

    /**
     * Override point for the preview URL. isUrlMatchPhoto uses the same method, so URLs sent to
     * the browser map back to their photos.
     */
    protected String getFullScreenPreviewUrl(Photo photo) {
        return photo != null ? photo.lowResPath : null;
    }

    protected void jumpToMyBooksJallatorBooks() {

    }

    /**
     * The list last handed to the browser; getImageUrls returns this same object.
     */
    protected ArrayList<String> fullScreenUrls = new ArrayList<>();

    /**
     * True for any status other than unselected, which includes photos selected on another page.
     * An unknown URL or a missing host gives false.
     */
    @Override
    public boolean isItemSelected(String imageUrl) {
        boolean isSelected = false;
        if (parentActivity == null || parentActivity.albumAdapters == null) {
            return isSelected;
        }

        int position = _getItemPositionFromUrl(imageUrl);
        if (position == -1) {
            return isSelected;
        }

        Photo item = getRecyclerViewAdapter().getItem(position);
        if (item != null && parentActivity.getBorderStatus(item) != BorderImageView.BORDER_IMAGE_STATUS.NONE_SELECTED) {
            isSelected = true;
        }
        return isSelected;
    }

    /**
     * True only for PAGE_SELECTED. A URL that matches no photo reports true, and a missing host
     * reports false.
     */
    @Override
    public boolean isCurrentPageSelected(String imageUrl) {
        boolean ret = false;

        if (parentActivity == null || parentActivity.albumAdapters == null) {
            return false;
        }

        int position = _getItemPositionFromUrl(imageUrl);
        if (position == -1) {
            return true;
        }

        Photo item = getRecyclerViewAdapter().getItem(position);
        if (item != null && parentActivity.getBorderStatus(item) == BorderImageView.BORDER_IMAGE_STATUS.PAGE_SELECTED) {
            ret = true;
        }
        return ret;
    }

    /**
     * Selects the photo behind a preview URL with animation, so the other-page confirmation can
     * appear, and records its position. An unknown URL gives CANNOT_SELECT.
     */
    @Override
    public SelectItemResult selectItem(String imageUrl, final Activity activity) {
        int position = _getItemPositionFromUrl(imageUrl);
        if (position != -1) {
            SelectItemResult ret = onSelectPhotoItem(position, activity, currentAlbum, true);
            ret.isSelectable();
            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = position;
                currentAlbum.from = getSource();
                try {
                    getProvider().setOperatedPosition(currentAlbum, source, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                parentActivity.setCurrentAlbum(currentAlbum);
            }
            return ret;
        } else {
            return SelectItemResult.CANNOT_SELECT;
        }
    }

    /**
     * Clears the photo behind a preview URL and records its position. Returns false in every case.
     */
    @Override
    public boolean deSelectItem(String imageUrl) {
        int position = _getItemPositionFromUrl(imageUrl);
        if (position != -1) {
            onClearSelectionPhotoItem(position);

            if (currentAlbum != null && parentActivity != null) {
                currentAlbum.latestPosition = position;
                getProvider().setOperatedPosition(currentAlbum, source, position);
                parentActivity.setCurrentAlbum(currentAlbum);
            }
        }
        return false;
    }

    /**
     * Ends the pick. Single mode finishes the selection unless pages are being added, a locked
     * title finishes the activity, and every other case goes to the host's back handling. Always
     * returns true.
     */
    @Override
    public boolean onFinished() {
        if (parentActivity.isSingleMode()) {
            if (parentActivity.getSelectMode() != SelectMode.MODE_SELECTPHOTO_ADDPAGES) {
                parentActivity.finishSelection();
            }
        } else if (parentActivity.isTitleLocked()) {
            parentActivity.getActivity().finish();
        } else {
            parentActivity.handleBack();
        }
        return true;
    }

    @Override
    public ArrayList<String> getImageUrls() {
        return fullScreenUrls;
    }

    /**
     * Returns the adapter position of the photo whose preview URL matches, or -1 for a null URL,
     * no match or an exception. It returns 0 when the host or its adapter map is missing.
     */
    protected int _getItemPositionFromUrl(String imageUrl) {
        if (parentActivity == null || parentActivity.albumAdapters == null) {
            return 0;
        }

        int position = -1;
        if (imageUrl == null) {
            return -1;
        }

        try {
            int albumCount = getRecyclerViewAdapter().getAlbumCount();
            int photoCount = getRecyclerViewAdapter().getPhotoCount();
            for (int i = 0; i < photoCount; i++) {
                Photo item = getRecyclerViewAdapter().getItem(i + albumCount);
                if (item != null && !item.isAlbum()) {
                    if (isUrlMatchPhoto(imageUrl, item)) {
                        position = i + albumCount;
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }
        return position;
    }

    /**
     * Case-insensitive match against getFullScreenPreviewUrl. An empty URL matches nothing.
     */
    protected boolean isUrlMatchPhoto(String imageUrl, Photo item) {
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        return imageUrl.equalsIgnoreCase(getFullScreenPreviewUrl(item));
    }

    /**
     * Returns the index of a photo among photos only. Example: 2 albums and photo-range items P0,
     * A, P1, P2, searching for P2: P0 counts as 0, A is subtracted again, P1 counts as 1, so P2
     * returns 2. With no match, the result is the number of non-album items scanned.
     */
    protected int reCorrectPositionFromPhoto(Photo photo) {
        int albumCount = getRecyclerViewAdapter().getAlbumCount();
        int photoCount = getRecyclerViewAdapter().getPhotoCount();
        Photo item;
        int position = 0;
        // albums in the photo range do not count towards the photo position
        for (int i = albumCount; i < photoCount + albumCount; i++, position++) {
            item = getRecyclerViewAdapter().getItem(i);
            if (item != null) {
                if (item.isAlbum()) {
                    position--;
                } else if (isPhotoMatch(item, photo)) {
                    return position;
                }
            }
        }
        return position;
    }

    /**
     * Matches on path first, then on lowResPath, both ignoring case. A field that is empty on
     * either side never matches.
     */
    protected boolean isPhotoMatch(Photo curItem, Photo photo) {
        if (curItem != null && photo != null) {
            if (!TextUtils.isEmpty(curItem.path) && !TextUtils.isEmpty(photo.path)) {
                if (curItem.path.equalsIgnoreCase(photo.path)) {
                    return true;
                }
            }

            if (!TextUtils.isEmpty(curItem.lowResPath) && !TextUtils.isEmpty(photo.lowResPath)) {
                if (curItem.lowResPath.equalsIgnoreCase(photo.lowResPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Landscape means the display is wider than it is tall, so a square display counts as
     * portrait.
     */
    public boolean isLandscape() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int x = metrics.widthPixels;
        int y = metrics.heightPixels;

        ScreenLog.debug("SelectPhotoFragment", "isLandscape--->metrics = (" + x + ", " + y + ")");

        return x > y;
    }

    public void setBottomBarVisible() {

    }

    /**
     * Forwards to pbHelper when it exists.
     */
    @Override
    public void setIsCreateNewBook(boolean isCreateNewBook) {
        if (pbHelper != null) pbHelper.setEnabled(isCreateNewBook);
    }

    /**
     * Recomputes the columns and the thumbnail size. Orientation comes from the display, while w
     * and h come from the caller. Landscape uses 8 columns across w; portrait uses 3 or 4 across
     * the short side minus one pixel per column. Example: portrait 1080 px, not hosted, gives 4
     * columns and (1080 - 4) / 4 = 269 px thumbnails; landscape 2340 px gives 2340 / 8 = 292.
     */
    private void updateLayout(int w, int h) {
        if (mRecyclerView == null || getActivity() == null) {
            return;
        }

        int horWidth = 0;
        if (isLandscape()) {
            longScreenSlide = w;
            shortScreenSlide = h;
            cPreferredThumbCount = 8;
            horWidth = w;
        } else {
            longScreenSlide = h;
            shortScreenSlide = w;
            if (parentActivity.isHostedMode()) {
                cPreferredThumbCount = 3;
            } else {
                cPreferredThumbCount = 4;
            }
            horWidth = shortScreenSlide - cPreferredThumbCount;
        }

        mLayoutManager.setSpanCount(cPreferredThumbCount);
        if (parentActivity != null) {
            int thumbSize = horWidth / cPreferredThumbCount;
            parentActivity.setupImageSize2(thumbSize, thumbSize);
        }
        updateEmptyPhotoView();
    }

    /**
     * Places the empty-view texts by height, with 120 dp as the limit. In landscape, when the grid
     * or the short screen side is under 120 dp, the bottom text hides and the title centres. In
     * every other case the title sits above the bottom text, which shows; an unmeasured grid
     * (height 0) also ends up here. addRule with 0 removes a rule.
     */
    private void updateEmptyPhotoView() {
        if (mRecyclerView.getHeight() > 0 &&
                (mRecyclerView.getHeight() < DeviceUtils.dipToPixels(getContext(), 120) || shortScreenSlide < DeviceUtils.dipToPixels(getContext(), 120))
                && isLandscape()) {
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.INVISIBLE);
            }
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rp.addRule(RelativeLayout.ABOVE, 0);
                rp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rp);
            }
        } else if (mRecyclerView.getHeight() >= DeviceUtils.dipToPixels(getContext(), 120) && !isLandscape()) {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rp.addRule(RelativeLayout.ABOVE, AppResources.Ids.emptyInfoBottom);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rp);
            }
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        } else {
            if (mEmptyPhotoViewTxtTitle != null) {
                RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mEmptyPhotoViewTxtTitle.getLayoutParams();
                rp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                rp.addRule(RelativeLayout.ABOVE, AppResources.Ids.emptyInfoBottom);
                mEmptyPhotoViewTxtTitle.setLayoutParams(rp);
            }
            if (mEmptyInfoBottom != null) {
                mEmptyInfoBottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Override point for locating the host. The base version requires the parent fragment to be a
     * SelectPhotoMainFragment.
     */
    protected SelectPhotoMainFragment findMainFragment() {
        return (SelectPhotoMainFragment) getParentFragment();
    }

    /**
     * Skipped when the activity is gone or finishing. web is read when the runnable runs on the
     * main thread.
     */
    protected void loadUrlInMainThread(final String url) {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    web.loadUrl(url);
                }
            });
        }
    }

    /**
     * Holds the fragment through a WeakReference, so the WebView's client does not keep it alive.
     * Returning false lets the WebView load every URL itself. A finished page hides the spinner
     * and is passed to the provider, unless the fragment is gone or released.
     */
    public static class WebViewClient extends android.webkit.WebViewClient {
        protected WeakReference<SelectPhotoFragment> outer;

        public WebViewClient() {

        }

        WebViewClient(SelectPhotoFragment outer) {
            if (outer != null) {
                this.outer = new WeakReference<SelectPhotoFragment>(outer);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            SelectPhotoFragment fragment = outer.get();
            if (fragment == null || fragment.released) {
                return;
            }
            super.onPageFinished(view, url);

            fragment.hideProgress();
            fragment.getProvider().pageFinished(url);
        }
    }

    /**
     * Subclasses may supply their own client. The base client keeps a weak reference to this
     * fragment.
     */
    protected WebViewClient getWebViewClient() {
        return new WebViewClient(this);
    }

    /**
     * The original mode is saved once, on the first switch to adjust-resize. It is restored only
     * if this fragment made that switch, after which both markers reset.
     */
    private void updateParentActivitySoftInputMode(boolean isInputNeeded) {
        if (isInputNeeded) {
            if (getActivity() != null) {
                if (lastSoftInputMode < 0) {
                    lastSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
                }
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                hasSetSoftInputMode = true;
            }
        } else if (getActivity() != null && hasSetSoftInputMode && lastSoftInputMode >= 0) {
            getActivity().getWindow().setSoftInputMode(lastSoftInputMode);
            hasSetSoftInputMode = false;
            lastSoftInputMode = -1;
        }
    }

    /**
     * Adapters belong to the host, one per source, and outlive this fragment's views. Their
     * positions hold the albums first, then the photos.
     */
    protected PhotoAlbumRecycleViewAdapter getRecyclerViewAdapter() {
        return parentActivity.albumAdapters.get(source);
    }

    /**
     * A missing provider finishes the host activity, and the method returns null.
     */
    protected BaseGalleryProvider getProvider() {
        BaseGalleryProvider ret = (BaseGalleryProvider) parentActivity.galleryProviders.get(source);
        if (ret == null) {
            try {
                getActivity().finish();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }

        return ret;
    }

    /**
     * Cart update broadcast: re-enumerates the current album with refresh and logs any error.
     */
    BroadcastReceiver updateNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                setupGridSource(true);
            } catch (Exception e) {
                ScreenLog.error(TAG, e.toString());
            }
        }
    };

    /**
     * Each start builds a new single-thread executor and cancels both held tasks with
     * interruption, so only one task runs. The executor is shut down right after submitting;
     * shutdown lets the queued task finish before the thread ends.
     */
    public void startSelectAllTask() {
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);

        if (_asySelectAllTask != null) {
            _asySelectAllTask.cancel(true);
            _asySelectAllTask = null;
        }

        if (_asyClearAllTask != null) {
            _asyClearAllTask.cancel(true);
            _asyClearAllTask = null;
        }

        _asySelectAllTask = new SelectPhotoFragment.SelectAllTask();
        _asySelectAllTask.executeOnExecutor(executor, new String[0]);
        executor.shutdown();
    }

    /**
     * Same steps as startSelectAllTask, but it starts ClearAllTask.
     */
    public void startClearAllTask() {
        final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);

        if (_asySelectAllTask != null) {
            _asySelectAllTask.cancel(true);
            _asySelectAllTask = null;
        }

        if (_asyClearAllTask != null) {
            _asyClearAllTask.cancel(true);
            _asyClearAllTask = null;
        }

        _asyClearAllTask = new SelectPhotoFragment.ClearAllTask();
        _asyClearAllTask.executeOnExecutor(executor, new String[0]);
        executor.shutdown();
    }
}
