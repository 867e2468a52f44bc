/*
 * Shows one photo source (the local gallery or a remote service) as a grid of albums and photos,
 * and turns taps, long presses and drag gestures into selections held by the parent
 * SelectPhotoActivity. The activity owns the per-source adapters in mixRecycleAdapters and the
 * providers in providers. This fragment asks a provider to enumerate, and the provider answers
 * through gotAlbum, gotPhoto, gotThumb, gotCover and finishGotAlbum, which fill the shared
 * adapter. The state field drives all of it: Login shows the WebView or a sign-in prompt,
 * AlbumList lists albums, and PhotoList lists the contents of currentAlbum. Because
 * setupGridSource branches on state, callers switch state with changeViewStateTo before reloading.
 * The fragment also registers itself with FullScreenPhotoBrowserActivity, which then reads URLs
 * and selects or deselects photos through getImageUrls, selectItem and deSelectItem.
 */
package com.alnoro.jallator.workflow.pages.selectphoto;

import com.zalrolix.fplib.workflow.selectphoto.ViewState;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.Auth;
import com.alnoro.jallator.AppResources;
import com.alnoro.jallator.AppSettings;
import com.alnoro.jallator.FBYBaseFragment;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.zalrolix.fplib.workflow.selectphoto.LocalImageManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.helper.AorBTestHelper;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.tools.BrowserInfo;
import com.alnoro.jallator.tools.DebugLog;
import com.alnoro.jallator.tools.ErrorLog;
import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;
import com.alnoro.jallator.tools.PermissionHelper;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.utilities.networking.PromoOverlayController;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PhotoWillSelectReturnType;
import com.alnoro.jallator.workflow.pages.selectphoto.SelectPhotoPicker.PickerMode;
import com.alnoro.jallator.workflow.pages.selectphoto.Verizon.VerizonGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.clouddrive.CloudDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.BaseGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView;
import com.zalrolix.fplib.workflow.selectphoto.common.BorderImageView.BORDER_IMAGE_STATUS;
import com.alnoro.jallator.workflow.pages.selectphoto.common.DateTitleViewHolder;
import com.alnoro.jallator.workflow.pages.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.fplib.workflow.selectphoto.common.GridLayoutCustomRecyclerView;
import com.zalrolix.fplib.workflow.selectphoto.common.IGalleryReceiver;
import com.alnoro.jallator.workflow.pages.selectphoto.common.ISelectPhotoInterface;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.alnoro.jallator.workflow.pages.selectphoto.common.PhotoAlbumRecycleViewAdapter;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.alnoro.jallator.workflow.pages.selectphoto.common.SpacesItemDecoration;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.dropbox.DropboxThumbnailCacher;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.flickr.FlickrGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.jallator.FreePrintProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.gdrive.GoogleDriveGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.local.LocalGalleryProvider;
import com.alnoro.jallator.workflow.pages.selectphoto.onedrive.OneDriveGalleryProvider;
import com.zalrolix.fplib.workflow.selectphoto.snapfish.SnapFishGalleryProvider;
import com.alnoro.wrenda.commonlibrary.view.CommonToast;
import com.zalrolix.fptiles.ww.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Turns off lint's NewApi check for the whole class. Several methods compare Build.VERSION.SDK_INT
 * themselves, for example the pre-Lollipop branches of the Instagram login and the Amazon re-check
 * delay.
 */
@SuppressLint({"NewApi"})
public class SelectPhotoFragmentBase extends FBYBaseFragment implements ISelectStatusUpdate, IGalleryReceiver, ISelectPhotoInterface {
    // Preference key that onRequestPermissionsResult sets to true after any permission answer.
    // setupGridSource shows the in-page permission prompt only once this is true, so a first-time
    // user gets the system dialog rather than the prompt. onResume also reads it when deciding
    // whether to ask again.
    private static final String HAVE_SHOWED_PERMISSION_REQUEST = "have_showed_permission_request";
    // Request code for the storage permission. The literal 1 passed to requestPermissions
    // elsewhere has the same value, and onRequestPermissionsResult ignores every other code.
    private static final int PHOTO_PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = SelectPhotoFragmentBase.class.getSimpleName();
    public static final String UPDATE_DATE_FROMCART = "cart_date_updated";
    // Grid column count, static and so shared by every instance of this fragment. onCreateView
    // sets it to 4 and updateLayout to 4 in portrait or 8 in landscape. It is the span count, the
    // row count reported to the swipe listener, and half the scroll threshold in finishGotAlbum.
    private static int cPreferredThumbCount = 3;
    // Both storage permissions are checked and requested together. hasPermissions must report all
    // of them before the local gallery is enumerated.
    public static final String[] EXTERNAL_STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    // Stop flag for the loops that walk the adapter. The bulk select and clear methods reset it to
    // false on entry, and every walking loop checks it on each step. A stopSelectAll(true)
    // arriving mid-loop therefore ends the loop early.
    private boolean _stopSelectAll;
    // Media-store observer that reloads the local source on change. onPause registers it and
    // onResume and onDestroyView unregister it, so it only reacts to changes made while the
    // fragment is paused.
    private LocalContentObserver contentObserver;
    // Album whose contents PhotoList shows. It is null in AlbumList for gallery-style sources,
    // while folder sources keep a root album here. It is saved across recreation, and its
    // latestPosition remembers the last grid position the user operated on.
    public Album currentAlbum;
    private RelativeLayout emptyFolderView;
    private Button googlePhotoLoginBtn;
    private LinearLayout googlePhotoLoginContainer;
    protected TextView mDeleteAllPhotos;
    // Set by the Dropbox host fragment. When it is present and the source is Dropbox or
    // DropboxListAll, bottom-bar visibility, delete-all state and the loaded notifications are
    // handed to it instead of handled here.
    public DropBoxSelectPhotoFragment mDropboxParentFragment;
    protected TextView mEmptyInfoBottom;
    protected TextView mEmptyPhotoViewTxtTitle;
    private ImageView mFullScreenView;
    // Re-entry guard for single-select modes. The tap handler sets it while one tap is processed
    // and clears it at the end, so a second tap in between returns without selecting.
    protected boolean mIsSingleSelecting;
    // Previous location handed in by setPreviousSourceLocation. setupGridSource (Local) or
    // finishGotAlbum (recent mode) reopens it, and transmitToOtherSource clears it.
    private Album mLatestAlbum;
    // Source half of the previous location. transmitToOtherSource compares it with this fragment's
    // source to decide whether the activity must move to another source.
    private Source mLatestSource;
    private GridLayoutManager mLayoutManager;
    private GridLayoutCustomRecyclerView mRecyclerView;
    private View mSelectPhotoBottomBar;
    // One-shot timer that asks the Amazon provider to re-check its login a few seconds after
    // onResume. Any earlier timer is cancelled before a new one is scheduled.
    private Timer m_timer_cloudDrive_check;
    // Read from the "noPNG" argument and passed to each provider through setNoPNG right before
    // every enumeration.
    private boolean noPNG;
    public SelectPhotoActivity parentActivity;
    private ProgressBar progressIndicator;
    private Source source;
    // Current view state. newInstance sets it to Unknown, and onCreateView restores it from its
    // saved ordinal after recreation.
    public ViewState state;
    private WebView web;
    // When true, setupGridSource binds the DropboxListAll adapter in PhotoList and does not clear
    // it before enumerating, so the existing list stays on screen.
    public boolean mDropboxListAll = false;
    // Set by release(). The WebView client and the provider callbacks test it first and return
    // early, because release() has already dropped parentActivity and the WebView.
    private boolean released = false;
    // In-page storage-permission prompt. It starts invisible, setupGridSource shows or hides it,
    // and setPermissionLocation positions its text.
    private ViewGroup vgPermissionPrompt = null;
    // Bundle passed to onCreateView, kept so source, state and album can be read back from it.
    Bundle m_savedInstanceState = null;
    // Adapter position of the last long-pressed item. On return from the browser it is added to
    // FullScreenPhotoBrowserActivity._offsetPos to scroll back to the photo the user ended on.
    private int _longClickPos = 0;
    // Adapter position where the current drag began. It is -2 before any drag, -1 once a drag has
    // been cancelled, and otherwise the begin position. Long presses are honoured only at -1 or
    // -2, so a drag never opens the preview.
    private int _swipeBeginPosition = -2;
    // Whether the photo at the drag's start was already selected. Cells swept by the drag get the
    // opposite state, and cells the drag moves back over get this state again. It is reset to
    // false 500 ms after the drag is cancelled.
    private boolean _swipeBeginStatus = false;
    // Per-instance guard so onResume shows the storage-permission request at most once for this
    // fragment.
    private boolean haveShowedPermissionRequest = false;
    // Longer display side in pixels, recorded by updateLayout for subclasses.
    protected int longScreenSlide = 0;
    // Shorter display side in pixels. In portrait, updateLayout derives the thumbnail width from
    // it.
    protected int shortScreenSlide = 0;
    // Set by relogin for Google Drive and Picasa. It makes onPageScrolled start Google sign-in
    // directly, keeps the Picasa login container hidden, and makes gotPhoto ignore the
    // empty-folder signal. gotPhoto clears it on its next non-empty callback.
    private boolean googleDriveReLogin = false;
    // Receives the local broadcast UPDATE_DATE_FROMCART, registered in onCreateView and
    // unregistered in onDestroyView. It redraws this source's adapter so check marks follow cart
    // changes made elsewhere. Any exception, such as a missing adapter, is only logged.
    BroadcastReceiver updateNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLog.error(e.toString());
            }
        }
    };
    // URLs given to the full-screen browser through getImageUrls. _getPhotoUrls rebuilds the list
    // on each preview, so its order matches the photo order at that moment.
    private ArrayList<String> fullScreenUrls = new ArrayList<>();

    // Orientation as measured in the one-shot layout pass.
    protected boolean isLandscape = false;

    // One-shot layout listener. The first layout after onCreateView measures the default display
    // and sizes the grid, then removes itself so later layouts do not resize again. onDestroyView
    // removes it too, in case that pass never ran.
    private ViewTreeObserver.OnGlobalLayoutListener recyclerViewOnGlobalLayoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (mRecyclerView == null) {
                return;
            }
            mRecyclerView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            isLandscape = isLandscape();
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics
                    (metrics);
            // The display size is used here, not the RecyclerView size. updateLayout reads the
            // view height only to arrange the empty-folder texts.
            updateLayout(metrics.widthPixels, metrics.heightPixels);

        }
    };

    // Creates a fragment for one source. The activity, source and initial state are stored in
    // fields, not in arguments. After system recreation these fields are null, so onCreateView
    // rebuilds them from the saved bundle and getActivity().
    public static SelectPhotoFragmentBase newInstance(SelectPhotoActivity
                                                              parentActivity, Source
                                                              Source, DisplayMetrics
                                                              mDisplayMetrics) {
        SelectPhotoFragmentBase instance = new SelectPhotoFragmentBase();
        instance.parentActivity = parentActivity;
        instance.source = Source;
        instance.state = ViewState.Unknown;
        instance.currentAlbum = null;
        return instance;
    }

    // Saves source and state as enum ordinals and the album as a Serializable. onCreateView
    // reverses this by indexing values(), so reordering Source or ViewState changes what an
    // already saved ordinal restores to.
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("source", this.source.ordinal());
        outState.putInt("state", this.state.ordinal());
        if (this.currentAlbum != null) {
            outState.putSerializable("album", this.currentAlbum);
        }
        super.onSaveInstanceState(outState);
    }

    // Inflates the grid, WebView, permission prompt and bottom bar, then wires the click,
    // long-press and drag-select listeners. It also registers the cart broadcast receiver. Most of
    // the wiring runs inside one try block, so an exception leaves the view partly wired but still
    // returned.
    @SuppressLint({"SetJavaScriptEnabled"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.m_savedInstanceState = savedInstanceState;
        View v = inflater.inflate(R.layout.fragment_selectphoto, container, false);
        AppSettings.sharedManager().RetainCurrentAppLanguage();
        if (getArguments() != null) {
            this.noPNG = getArguments().getBoolean("noPNG", false);
        }
        try {
            if (this.parentActivity == null) {
                this.parentActivity = (SelectPhotoActivity) getActivity();
            }
            // Values set by newInstance win. Only fields that are still null, as after recreation
            // through the default constructor, are read from the bundle.
            if (this.m_savedInstanceState != null) {
                if (this.source == null) {
                    this.source = Source.values()[this.m_savedInstanceState.getInt("source")];
                }
                if (this.state == null) {
                    this.state = ViewState.values()[this.m_savedInstanceState.getInt("state")];
                }
                if (this.currentAlbum == null) {
                    Serializable s = this.m_savedInstanceState.getSerializable("album");
                    if (s != null) {
                        this.currentAlbum = (Album)s;
                    }
                }
            }
            this.mRecyclerView  = (GridLayoutCustomRecyclerView) v.findViewById(R.id.recycleview);
            this.web = (WebView) v.findViewById(R.id.web);

            // Wide-viewport mode and JavaScript are switched on because the WebView shows the web
            // login pages of the remote sources. Saving passwords is switched off.
            this.web.getSettings().setUseWideViewPort(true);
            this.web.getSettings().setJavaScriptEnabled(true);
            this.web.getSettings().setSavePassword(false);

            this.progressIndicator = (ProgressBar) v.findViewById(R.id.progressIndicator);
            // Resets the shared column count to 4 before the layout listener picks 4 or 8 for the
            // actual orientation.
            cPreferredThumbCount = 4;
            if (this.mRecyclerView != null) {
                this.mLayoutManager = new GridLayoutManager(this.mRecyclerView.getContext(), cPreferredThumbCount, LinearLayoutManager.VERTICAL, false);
                // Album rows and date tiles take a whole row; photos take one cell. With 4
                // columns, 2 albums, one date tile and 5 photos, the rows are: album, album, tile,
                // four photos, one photo. Any exception, such as a missing adapter, falls back to
                // one cell.
                this.mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    public int getSpanSize(int position) {
                        try {
                            if (position < SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).getAlbumCount()) {
                                return SelectPhotoFragmentBase.this.mLayoutManager.getSpanCount();
                            }

                            // Only the Local and Picasa sources insert date tiles, so only they
                            // need the lookup by item.
                            if (SelectPhotoFragmentBase.this.source == Source.Local || SelectPhotoFragmentBase.this.source == Source.Picasa) {
                                Photo p = SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).getItem(position);
                                if (p != null && p.isDateTile) {
                                    return SelectPhotoFragmentBase.this.mLayoutManager.getSpanCount();
                                }
                            }
                        } catch (Exception e) {
                        }
                        return 1;
                    }
                });
                // Caps the number of recycled views kept per view type. Types 4, 1 and 3 keep up
                // to 30 and types 0 and 2 up to 20.
                this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(4, 30);
                this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 30);
                this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(3, 30);
                this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 20);
                this.mRecyclerView.getRecycledViewPool().setMaxRecycledViews(2, 20);
                this.mRecyclerView.setLayoutManager(this.mLayoutManager);
                this.mRecyclerView.addItemDecoration(new SpacesItemDecoration(0));
                // The adapter belongs to the activity and is shared by every fragment instance for
                // this source, so its contents outlive this view.
                this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
            }
            this.mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener
                    (this.recyclerViewOnGlobalLayoutListener);

            // In AlbumList a tap opens the album. In PhotoList a tap on a date tile toggles its
            // whole date group, and a tap on any other item toggles that item's selection. Other
            // states ignore taps.
            ItemClickSupport.addTo(this.mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                    switch (SelectPhotoFragmentBase.this.state) {
                        case AlbumList:
                            // The state is switched before currentAlbum is set, so the
                            // setupGridSource call below runs its PhotoList branch. If the item is
                            // not an Album, the cast throws and the state is left at PhotoList.
                            SelectPhotoFragmentBase.this.changeViewStateTo(ViewState.PhotoList);
                            try {
                                SelectPhotoFragmentBase.this.currentAlbum = (Album) SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).getItem(position);
                                SelectPhotoFragmentBase.this.setupGridSource(false);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                        case PhotoList:
                            final Photo p = SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).getItem(position);
                            // A date tile carries the shared dateTitle of the photos under it.
                            // Tiles with an empty title, or in single-select mode, do nothing.
                            if (p != null && p.isDateTile) {
                                ImageView selectStatus = (ImageView) v.findViewById(R.id.date_select_status);
                                if (!(TextUtils.isEmpty(p.dateTitle) || SelectPhotoFragmentBase.this.parentActivity.isSingleSelectMode())) {
                                    // If every photo with this title is already selected, the
                                    // tile's icon goes back to a gray circle and the activity
                                    // clears the group. Otherwise the icon turns red and the
                                    // activity selects the group.
                                    if (SelectPhotoFragmentBase.this.isSameTitleAllSelected(p.dateTitle)) {
                                        selectStatus.setBackgroundResource(0);
                                        selectStatus.setImageResource(R.drawable.ic_checkbox_circle_white);
                                        selectStatus.setImageDrawable(DateTitleViewHolder.tintDrawable(selectStatus.getDrawable(), SelectPhotoFragmentBase.this.getResources().getColorStateList(R.color.clrGray)));
                                        SelectPhotoFragmentBase.this.parentActivity.clearAllSameDateTitlePhotos(p.dateTitle, position);
                                    } else {
                                        selectStatus.setImageResource(R.drawable.ic_checkbox_marked_red);
                                        SelectPhotoFragmentBase.this.parentActivity.onSelectAllSameDateTitle(p.dateTitle, position);
                                    }
                                    return;
                                }
                                return;
                            } else if ((SelectPhotoFragmentBase.this.parentActivity.isSingleSelectMode() || SelectPhotoFragmentBase.this.parentActivity.isSingleNoDuplicateSelectMode()) && SelectPhotoFragmentBase.this.mIsSingleSelecting) {
                                return;
                            } else {
                                // Single-select mode accepts a tap only while nothing is selected
                                // yet. Multi-select and single-no-duplicate modes always continue.
                                if (!SelectPhotoFragmentBase.this.parentActivity.isSingleSelectMode() || SelectPhotoFragmentBase.this.parentActivity.getPhotoDataSource().size() < 1) {
                                    if (SelectPhotoFragmentBase.this.parentActivity.isSingleSelectMode() || SelectPhotoFragmentBase.this.parentActivity.isSingleNoDuplicateSelectMode()) {
                                        SelectPhotoFragmentBase.this.mIsSingleSelecting = true;
                                    }
                                    BorderImageView imgView = (BorderImageView) v.findViewById(R.id.photoThumb);
                                    // A thumbnail that reports canSelected() false is ignored, and
                                    // the single-select guard is released.
                                    if (imgView == null || imgView.canSelected()) {
                                        BORDER_IMAGE_STATUS selectedStatus;
                                        // checkAlbum returns true when the tapped item is a folder
                                        // from a folder source and has already navigated into it.
                                        // Only non-folder taps become selection toggles.
                                        if (!SelectPhotoFragmentBase.this.checkAlbum(p, position)) {
                                            // onPhotoIsClicked toggles the photo's selection in
                                            // the activity and returns the new status. The status
                                            // is then animated on the border and drawn on the
                                            // check icon.
                                            selectedStatus = SelectPhotoFragmentBase.this.parentActivity.onPhotoIsClicked(SelectPhotoFragmentBase.this.currentAlbum.name, p, SelectPhotoFragmentBase.this.currentAlbum);
                                            if (selectedStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                                                AorBTestHelper.trackPhotoSelected();
                                            }
                                            if (imgView != null) {
                                                imgView.setSelection(selectedStatus, true, SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).mImageWidth);
                                                SelectPhotoFragmentBase.this.setImageSelectStatus((ImageView) ((ViewGroup) imgView.getParent()).findViewById(R.id.select_status), selectedStatus);
                                            }
                                            // Records the tapped position on the album. For
                                            // DropboxListAll the album's from is rewritten, so the
                                            // position the activity stores refers to the list-all
                                            // view. The shared Dropbox provider serves both
                                            // Dropbox views.
                                            SelectPhotoFragmentBase.this.currentAlbum.latestPosition = position;
                                            Album album = SelectPhotoFragmentBase.this.currentAlbum;
                                            if (SelectPhotoFragmentBase.this.source == Source.DropboxListAll) {
                                                album.from = Source.DropboxListAll;
                                            }
                                            SelectPhotoFragmentBase.this.parentActivity.providers.get(SelectPhotoFragmentBase.this.source == Source.DropboxListAll ? Source.Dropbox : SelectPhotoFragmentBase.this.source).setOperatedPosition(SelectPhotoFragmentBase.this.source == Source.DropboxListAll ? album : SelectPhotoFragmentBase.this.currentAlbum);
                                            if (SelectPhotoFragmentBase.this.source == Source.DropboxListAll) {
                                                SelectPhotoFragmentBase.this.parentActivity.setLatestPosition(album);
                                            } else {
                                                SelectPhotoFragmentBase.this.parentActivity.setLatestPosition(SelectPhotoFragmentBase.this.currentAlbum);
                                            }
                                        }
                                        // These run after every accepted tap, folder or photo:
                                        // enable select-all, refresh the bottom bar, title and
                                        // delete-all button, redraw the tap's date header, and
                                        // rebuild the options menu.
                                        SelectPhotoFragmentBase.this.parentActivity.setenableSelectAll(true);
                                        SelectPhotoFragmentBase.this.setBottomBar();
                                        SelectPhotoFragmentBase.this.parentActivity.updateTitleText();
                                        SelectPhotoFragmentBase.this.updateDeleteAll();
                                        if (p != null) {
                                            SelectPhotoFragmentBase.this.parentActivity.mixRecycleAdapters.get(SelectPhotoFragmentBase.this.source).invalidateDateTitle(p.dateTitle);
                                        }
                                        SelectPhotoFragmentBase.this.parentActivity.invalidateOptionsMenu();
                                        if (SelectPhotoFragmentBase.this.parentActivity.isSingleSelectMode() || SelectPhotoFragmentBase.this.parentActivity.isSingleNoDuplicateSelectMode()) {
                                            SelectPhotoFragmentBase.this.mIsSingleSelecting = false;
                                            return;
                                        } else {
                                            return;
                                        }
                                    }
                                    SelectPhotoFragmentBase.this.mIsSingleSelecting = false;
                                    return;
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            });
            // Drag selection and the long-press preview exist only in multi-select modes.
            // Single-select modes turn swipe moving off.
            if (this.parentActivity.isSingleSelectMode() || this.parentActivity.isSingleNoDuplicateSelectMode()) {
                this.mRecyclerView.setEnableSwipeMove(false);
            } else {
                this.mRecyclerView.setEnableSwipeMove(true);
                ItemClickSupport.addTo(this.mRecyclerView).setOnItemLongClickListener((recyclerView, position, itemView) -> {
                    // Ignores a long press while drag-select is active or a drag has recorded a
                    // begin position (0 or more). The listener returns false so the press is not
                    // consumed.
                    if (SelectPhotoFragmentBase.this.mRecyclerView.ismDragSelectActive() || !(SelectPhotoFragmentBase.this._swipeBeginPosition == -1 || SelectPhotoFragmentBase.this._swipeBeginPosition == -2)) {
                        return false;
                    }
                    SelectPhotoFragmentBase.this.GotoFullScreenPreview(position);
                    return false;
                });
            }
            this.mRecyclerView.setSwipeMoveListener(new GridLayoutCustomRecyclerView.OnSwipeMoveListener() {

                // Called when a drag ends. The reset is delayed 500 ms so a long press fired by
                // the same gesture still sees a begin position and is ignored.
                @Override
                public void cancelSelectRange() {
                    Handler delayHandler = new Handler();
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _swipeBeginPosition = -1;
                            _swipeBeginStatus = false;
                            ErrorLog.log(TAG + "swipe","_swipeBeginPosition set to -1");
                        }
                    },500);

                }

                @Override
                public int getLatestPosition() {
                    if (currentAlbum != null){
                        return currentAlbum.latestPosition;
                    }
                    return -1;
                }

                // Tells the drag logic how many cells form one row, so the view can map a vertical
                // move to whole rows.
                @Override
                public int getRowCount() {
                    return cPreferredThumbCount;
                }

                @Override
                public void onSelectRange(int begin, int end, int latestPosition, int wantSelectPosition) {
                    // The drag is back on its start cell. Every reported cell from latestPosition
                    // to wantSelectPosition except the start cell returns to the start state.
                    if (begin == end){
                        if (_swipeBeginStatus == false){
                            AorBTestHelper.trackPhotoSelected();
                        }
                        for(int i = latestPosition;i <= wantSelectPosition;i++){
                            if (i != begin) {
                                setSelected(i, _swipeBeginStatus);
                            }
                        }
                    }else if (end < begin) {
                        // The first call for a new begin records the start state. It reads the
                        // first non-null item at or after begin, and stores begin so later calls
                        // of the same drag skip this step.
                        if (_swipeBeginPosition != begin){
                            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
                            int next = begin;
                            while (p == null){
                                DebugLog.e(TAG, "photo = null");
                                next++;
                                p = parentActivity.mixRecycleAdapters.get(source).getItem(next);
                            }
                            if (parentActivity.isSelectedPhoto(p) == BORDER_IMAGE_STATUS.PAGE_SELECTED ){
                                _swipeBeginStatus =  true;
                            }
                            ErrorLog.log(TAG + "swipe","begin is: " + begin +" select status is:"+_swipeBeginStatus);
                            _swipeBeginPosition = begin;
                        }


                        if (_swipeBeginStatus == false){
                            AorBTestHelper.trackPhotoSelected();
                        }
                        // Sweeps end up to begin inclusive. setSelected returns early for cells
                        // already in the target state, so repeated calls are cheap.
                        for (int i = end;i <= begin;i++){
                            setSelected(i, !_swipeBeginStatus);
                        }

                        // A latestPosition below end marks cells swept earlier that are now
                        // outside the range. Example: begin 10, drag back to 6, then forward to 8:
                        // latestPosition 6 and end 8 put cells 6 and 7 back.
                        if (latestPosition > -1){//clear old selection
                            if (latestPosition < end){
                                for(int i = latestPosition; i < end;i++){
                                    if (i != begin) {
                                        setSelected(i, _swipeBeginStatus);
                                    }
                                }
                            }
                        }

                        // A wantSelectPosition above begin means the drag had crossed forward past
                        // its start. Cells begin+1 up to that position return to the start state.
                        if (wantSelectPosition > -1) {//reverse selection
                            if (_swipeBeginStatus == true){
                                AorBTestHelper.trackPhotoSelected();
                            }
                            for (int i = begin + 1;i <= wantSelectPosition;i++){
                                setSelected(i, _swipeBeginStatus);
                            }
                        }
                    }else {
                        if (_swipeBeginPosition != begin){
                            Photo p = parentActivity.mixRecycleAdapters.get(source).getItem(begin);
                            int next = begin;
                            while (p == null){
                                DebugLog.e(TAG, "photo = null");
                                next++;
                                p = parentActivity.mixRecycleAdapters.get(source).getItem(next);
                            }
                            if (BORDER_IMAGE_STATUS.PAGE_SELECTED == parentActivity.isSelectedPhoto(p)){
                                _swipeBeginStatus =  true;
                            }
                            ErrorLog.log(TAG + "swipe","begin is: " + begin +" select status is:"+_swipeBeginStatus);
                            _swipeBeginPosition = begin;
                        }

                        if (_swipeBeginStatus == false){
                            AorBTestHelper.trackPhotoSelected();
                        }

                        for (int i = begin;i <= end;i++){
                            setSelected(i, !_swipeBeginStatus);
                        }

                        // Cells after end up to wantSelectPosition were swept earlier by a longer
                        // drag. Example: begin 5, end 8, wantSelectPosition 10 puts cells 9 and 10
                        // back.
                        if (wantSelectPosition > -1){//clear old selection
                            if (wantSelectPosition > end){
                                for (int i = end + 1;i <= wantSelectPosition;i++){
                                    if (i != begin) {
                                        setSelected(i, _swipeBeginStatus);
                                    }
                                }
                            }
                        }

                        // Cells from latestPosition up to begin-1 lie on the other side of the
                        // start and are put back.
                        if (latestPosition > -1){//reverse selection
                            if (_swipeBeginStatus == true){
                                AorBTestHelper.trackPhotoSelected();
                            }
                            for (int i = latestPosition;i < begin;i++){
                                setSelected(i, _swipeBeginStatus);
                            }
                        }
                    }
                }
            });

            this.mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                }

                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });

            // Drives the web login pages. It intercepts redirects that mean login is done and
            // reports every finished page to the current provider.
            this.web.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // After release() the fragment has no activity, so the WebView handles every
                    // URL itself.
                    if (SelectPhotoFragmentBase.this.released) {
                        return false;
                    }
                    // Landing on the bare Instagram home page is treated as a finished login.
                    // onPageScrolled re-checks didLogin and, if it is true, loads albums; the load
                    // itself is suppressed.
                    if (url.equalsIgnoreCase("https://www.instagram.com/")) {
                        SelectPhotoFragmentBase.this.onPageScrolled();
                        return true;
                    } else if (url.startsWith("exampleapp://callback")) {
                        ((FlickrGalleryProvider) SelectPhotoFragmentBase.this.parentActivity.providers.get(SelectPhotoFragmentBase.this.source)).getInfoAfterOAuth(url.substring(url.indexOf(63) + 1));
                        return true;
                    } else {
                        // Hides the spinner when navigating to one of these login hosts so the
                        // form can be used. Returning false lets the WebView load the page.
                        if (url.startsWith("https://instagram.com/oauth") || url.startsWith("https://accounts.google.com") || url.startsWith("https://www.flickr.com")) {
                            SelectPhotoFragmentBase.this.hideProgress();
                        }
                        return false;
                    }
                }

                // Each finished page hides the spinner and is passed to the current provider's
                // pageFinished with its URL.
                public void onPageFinished(WebView view, String url) {
                    if (!SelectPhotoFragmentBase.this.released) {
                        super.onPageFinished(view, url);
                        SelectPhotoFragmentBase.this.hideProgress();
                        SelectPhotoFragmentBase.this.parentActivity.providers.get(SelectPhotoFragmentBase.this.source).pageFinished(url);
                        // Before Lollipop, reaching the Instagram one-tap page is also treated as
                        // a finished login.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url.startsWith("https://www.instagram.com/accounts/onetap/")) {
                            SelectPhotoFragmentBase.this.onPageScrolled();
                        }
                    }
                }
            });
            this.emptyFolderView = (RelativeLayout) v.findViewById(R.id.emptyPhotoView);
            this.vgPermissionPrompt = (ViewGroup) v.findViewById(R.id.vg_permission_prompt);
            Button gotoSettings = (Button) v.findViewById(R.id.btn_settings);
            // Adds a layout listener that places the prompt's text once the prompt spans the full
            // display width.
            setPermissionLocation();
            this.vgPermissionPrompt.setVisibility(View.INVISIBLE);
            // The settings button reloads the grid if permission is now granted, for example from
            // system settings. Otherwise it asks again with request code 1.
            gotoSettings.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (PermissionHelper.getInstance().hasPermissions(SelectPhotoFragmentBase.this.getContext(), SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS)) {
                        SelectPhotoFragmentBase.this.setupGridSource(false);
                    } else {
                        PermissionHelper.getInstance().requestPermissions(SelectPhotoFragmentBase.this, SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS, 1, true);
                    }
                }
            });
            // Local loads as soon as the view exists. Another source loads here only when it was
            // the activity's last source; otherwise it waits until onPageScrolled is called later.
            if (Source.Local == this.source) {
                onPageScrolled();
            }
            if (Source.Local != this.source && this.source == ((SelectPhotoActivity) getActivity()).getLastSource()) {
                onPageScrolled();
            }
            // Created here but registered only in onPause.
            this.contentObserver = new LocalContentObserver(new Handler());
            this.mDeleteAllPhotos = (TextView) v.findViewById(R.id.photos_delete_all);
            this.mDeleteAllPhotos.setText(AppResources.getString(R.string.TXT_DELETE_ALL));
            // Delete-all asks the activity to clear everything, then disables and grays the button
            // until updateDeleteAll finds a new selection.
            this.mDeleteAllPhotos.setOnClickListener(clickedView -> {
                SelectPhotoFragmentBase.this.parentActivity.setClearAllPhotos();
                SelectPhotoFragmentBase.this.mDeleteAllPhotos.setEnabled(false);
                SelectPhotoFragmentBase.this.mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.bg_gray));
            });
            updateDeleteAll();
            this.mSelectPhotoBottomBar = v.findViewById(R.id.select_photo_bottom_bar);
            this.mSelectPhotoBottomBar.setBackgroundResource(FBYActivity.getThemeColor());
            this.mDeleteAllPhotos.setBackgroundResource(FBYActivity.getThemeColor());
            // Setting even a null listener makes the bar clickable, so taps on it are consumed
            // instead of reaching the grid beneath.
            this.mSelectPhotoBottomBar.setOnClickListener(null);
            this.mFullScreenView = (ImageView) v.findViewById(R.id.full_screen_view);
            this.mFullScreenView.setBackgroundResource(FBYActivity.getThemeColor());
            // The full-screen button opens the preview at the most recently selected photo of the
            // album.
            this.mFullScreenView.setOnClickListener(clickedView -> SelectPhotoFragmentBase.this.GotoFullScreenPreview());
            // Tells the Dropbox host fragment that this Dropbox sub-view has finished building its
            // view.
            if (!(this.mDropboxParentFragment == null || (this.source != Source.Dropbox && this.source != Source.DropboxListAll))) {
                this.mDropboxParentFragment.subViewDidLoaded(this.source);
            }
            this.mEmptyInfoBottom = (TextView) v.findViewById(R.id.emptyPhotoViewTxtInfo);
            this.mEmptyPhotoViewTxtTitle = (TextView) v.findViewById(R.id.emptyPhotoViewTxtTitle);
            this.googlePhotoLoginContainer = (LinearLayout) v.findViewById(R.id.google_photo_container);
            this.googlePhotoLoginBtn = (Button) v.findViewById(R.id.btn_login_google_photo);
            if (this.googlePhotoLoginBtn != null) {
                // When AppResources.isFR() is true, the Google Photos login button gets 20 dp side
                // margins.
                if (AppResources.isFR()) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.googlePhotoLoginBtn.getLayoutParams();
                    if (lp != null) {
                        lp.leftMargin = BrowserInfo.dipToPixels(20);
                        lp.rightMargin = lp.leftMargin;
                        this.googlePhotoLoginBtn.setLayoutParams(lp);
                    }
                }
                // Starts Google sign-in. The activity result comes back through onActivityResult
                // to GoogleAPIProvider.handleGoogleSignInResult.
                this.googlePhotoLoginBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SelectPhotoFragmentBase.this.showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        GoogleAPIProvider.getInstance().startGoogleSignIn(SelectPhotoFragmentBase.this.getActivity());
                    }
                });
            }
        } catch (Exception e2) {
            ErrorLog.log(TAG, e2.toString());
        }
        // Registered against parentActivity, and onDestroyView unregisters it against the same
        // activity.
        LocalBroadcastManager.getInstance(this.parentActivity)
                .registerReceiver(this.updateNotification, 
                new IntentFilter(UPDATE_DATE_FROMCART));
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setPermissionLocation();
    }

    // Maps a selection status to the small check icon: PAGE_SELECTED gives a red mark,
    // OTHER_PAGE_SELECTED a gray mark, and NONE_SELECTED a white circle. NO_CHANGES leaves the
    // icon as it is, and any other status hides it. A null view is ignored.
    private void setImageSelectStatus(ImageView selectImgView,BORDER_IMAGE_STATUS selectedStatus) {
        if (null != selectImgView) {
            if (BORDER_IMAGE_STATUS.PAGE_SELECTED == selectedStatus) {
                selectImgView.setImageResource(R.drawable.ic_checkbox_marked_red);
                selectImgView.setVisibility(View.VISIBLE);
            } else if (BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED == selectedStatus) {
                selectImgView.setImageResource(R.drawable.ic_checkbox_marked_grey);
                selectImgView.setVisibility(View.VISIBLE);
            } else if (BORDER_IMAGE_STATUS.NONE_SELECTED == selectedStatus) {
                selectImgView.setImageResource(R.drawable.ic_checkbox_circle_white);
                selectImgView.setVisibility(View.VISIBLE);
            } else if (BORDER_IMAGE_STATUS.NO_CHANGES != selectedStatus) {
                selectImgView.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Brings the item at position to the checked state for the drag logic. Off-screen items change
    // only in the activity and are redrawn by notifyItemChanged. Visible items go through the same
    // toggle path as a tap, so their border and icon update at once. Null items and date tiles are
    // skipped.
    private void setSelected(int position,boolean checked) {
        ErrorLog.log(TAG,"position:"+position + "is selected:" + checked);
        if (this.currentAlbum != null) {
            final Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(position);
            if (p == null) {
                DebugLog.e(TAG, "photo = null");
                return;
            }
            if (p.isDateTile) {
                return;
            }
            // Returns when the item already matches. OTHER_PAGE_SELECTED counts as not selected
            // here, so checked=false still continues for such a photo.
            if ((this.parentActivity.isSelectedPhoto(p) == BORDER_IMAGE_STATUS.PAGE_SELECTED) == checked) {
                return;
            }
            // findViewByPosition returns null for items scrolled out of view. Such items are
            // selected or cleared directly, and the adapter redraw is posted to the UI thread.
            View view = this.mLayoutManager.findViewByPosition(position);
            if (view == null) {
                ErrorLog.log(TAG,"setSelected position:"+position +"is null！");
                if (checked == true){
                    OnSelectPhotoItem(position,this.parentActivity);
                }else {
                    OnClearSelectionPhotoItem(position);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(position);
                    }
                });
                return;
            }
            BorderImageView imgView = (BorderImageView) view.findViewById(R.id.photoThumb);
            if (null != imgView) {
                // A thumbnail that refuses selection is re-enabled, because a drag overrides that
                // block.
                if (!imgView.canSelected()){
                    imgView.setCanSelected(true);
                }
                // The border status must differ from the request. A photo bordered as selected (on
                // this or another page) is not toggled when checked is true, and an unselected one
                // is not toggled when checked is false.
                if (imgView.getSelectedStatus() == BORDER_IMAGE_STATUS.PAGE_SELECTED || imgView.getSelectedStatus() == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                    if (checked){
                        return;
                    }
                }

                if (imgView.getSelectedStatus() == BORDER_IMAGE_STATUS.NONE_SELECTED){
                    if (!checked){
                        return;
                    }
                }

                // Uses the same toggle as a tap, onPhotoIsClicked, so the drag and the tap keep
                // one selection path. The returned status is drawn with animation.
                if (!checkAlbum(p, position)) {
                    BORDER_IMAGE_STATUS selectedStatus = this.parentActivity.onPhotoIsClicked(this.currentAlbum.name, p, this.currentAlbum);
                    if (selectedStatus == BORDER_IMAGE_STATUS.PAGE_SELECTED) {
                        AorBTestHelper.trackPhotoSelected();
                    }
                    if (imgView != null) {
                        imgView.setSelection(selectedStatus, true, this.parentActivity.mixRecycleAdapters.get(this.source).mImageWidth);
                        setImageSelectStatus((ImageView) ((ViewGroup) imgView.getParent()).findViewById(R.id.select_status), selectedStatus);
                    }
                    // The Dropbox provider serves both Dropbox views, so DropboxListAll positions
                    // are reported to it.
                    Source providerSource = this.source;
                    if (this.source == Source.DropboxListAll) {
                        providerSource = Source.Dropbox;
                    }
                    this.parentActivity.providers.get(providerSource).setOperatedPosition(this.currentAlbum);
                    this.currentAlbum.latestPosition = position;
                    this.parentActivity.setLatestPosition(this.currentAlbum);
                }
                this.parentActivity.setenableSelectAll(true);
                setBottomBar();
                this.parentActivity.updateTitleText();
                updateDeleteAll();
                this.parentActivity.invalidateOptionsMenu();
            }
            // Runs for every visible item that got past the checks above. It records the position,
            // reports it to the provider, and redraws the item's date header so its tile reflects
            // the group.
            this.currentAlbum.latestPosition = position;
            Source providerSource = this.source;
            if (this.source == Source.DropboxListAll) {
                providerSource = Source.Dropbox;
            }
            this.parentActivity.providers.get(providerSource).setOperatedPosition(this.currentAlbum);
            checkAlbum(p, position);
            this.parentActivity.mixRecycleAdapters.get(this.source).invalidateDateTitle(p.dateTitle);
        }
    }

    // The Dropbox host handles its own button. Otherwise the button is enabled in white only while
    // IsCurrentAlbumExistNewSelected finds a selected photo not yet in the book data source, and
    // shown disabled in gray when none is found.
    private void updateDeleteAll() {
        if ((this.source == Source.Dropbox || this.source == Source.DropboxListAll) && this.mDropboxParentFragment != null) {
            this.mDropboxParentFragment.updateDeleteAll();
        } else {
            this.parentActivity.getPhotoDataSource().size();
            this.parentActivity.getBookPhotoDataSource().size();
            if (IsCurrentAlbumExistNewSelected()) {
                this.mDeleteAllPhotos.setEnabled(true);
                this.mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrWhite));
                return;
            }
            this.mDeleteAllPhotos.setEnabled(false);
            this.mDeleteAllPhotos.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.bg_gray));
        }
    }

    // Centers the permission text in the prompt's free space. The listener waits until the prompt
    // is as wide as the display, then removes itself. Example: prompt 1000 px, description 200,
    // title 100, button 150, and 105 for the 35 dp value: (1000-200-100-150-105) × 0.5 × 0.6 =
    // 133.5, cast to a 133 px top margin.
    private void setPermissionLocation() {
        this.vgPermissionPrompt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (PurpleRainApp.getLastInstance().getResources().getDisplayMetrics().widthPixels == SelectPhotoFragmentBase.this.vgPermissionPrompt.getWidth()) {
                    SelectPhotoFragmentBase.this.vgPermissionPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    TextView tvphotoAccessDisable = (TextView) SelectPhotoFragmentBase.this.vgPermissionPrompt.findViewById(R.id.tv_photo_access_disable);
                    Button btnAccessPrompt = (Button) SelectPhotoFragmentBase.this.vgPermissionPrompt.findViewById(R.id.btn_settings);
                    TextView tvphotoAccessDes = (TextView) SelectPhotoFragmentBase.this.vgPermissionPrompt.findViewById(R.id.tv_photo_access_des);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvphotoAccessDisable.getLayoutParams();
                    lp.topMargin = (int) (((float) ((((SelectPhotoFragmentBase.this.vgPermissionPrompt.getHeight() - tvphotoAccessDes.getHeight()) - tvphotoAccessDisable.getHeight()) - btnAccessPrompt.getHeight()) - BrowserInfo.dipToPixels(35))) * 0.5f * 0.6f);
                    tvphotoAccessDisable.setLayoutParams(lp);
                }
            }
        });
    }

    public Album getCurrentAlbum() {
        return this.currentAlbum;
    }

    // Stores the location to reopen. The folder and web-based sources listed here reopen the album
    // at once by making it current. Local and the other sources reopen it later in setupGridSource
    // or finishGotAlbum.
    public void setPreviousSourceLocation(Source mLatestSource, Album mLatestAlbum) {
        this.mLatestSource = mLatestSource;
        this.mLatestAlbum = mLatestAlbum;
        if (this.source == Source.Dropbox || this.source == Source.DropboxListAll || this.source == Source.JallaTor || this.source == Source.Picasa || this.source == Source.Flickr || this.source == Source.Verizon || this.source == Source.GoogleDrive || this.source == Source.OneDrive) {
            this.currentAlbum = this.mLatestAlbum;
        }
    }

    // Opens an album from outside, such as the JallaTor fake album in onResume. The state is
    // switched first so setupGridSource enumerates photos.
    public void gotoAlbum(Album theAlbum) {
        changeViewStateTo(ViewState.PhotoList);
        this.currentAlbum = theAlbum;
        setupGridSource(false);
    }

    
    // Unregisters the media observer, the one-shot layout listener and the cart broadcast receiver
    // before the view goes away.
    public void onDestroyView() {
        if (!(this.parentActivity == null || this.contentObserver == null)) {
            this.parentActivity.getContentResolver().unregisterContentObserver(this.contentObserver);
        }
        if (this.mRecyclerView != null) {
            this.mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this.recyclerViewOnGlobalLayoutListener);
        }
        LocalBroadcastManager.getInstance(this.parentActivity).unregisterReceiver(this.updateNotification);

        super.onDestroyView();
    }

    // Detaches the fragment from its activity and WebView. Callbacks that later arrive from
    // providers or the WebView test released before touching either.
    public void release() {
        this.parentActivity = null;
        this.web = null;
        this.released = true;
    }

    // Returns true and opens the item when it is a folder: an item of the adapter whose class name
    // ends in "Album", from one of the folder sources listed. Example: tapping a Dropbox subfolder
    // makes it currentAlbum and reloads. A null photo, missing activity or missing item gives
    // false.
    private boolean checkAlbum(Photo p, final int position) {
        if (p == null || this.parentActivity == null) {
            return false;
        }
        Photo t = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(position);
        if (t == null) {
            return false;
        }
        if ((p.from == Source.Dropbox || p.from == Source.DropboxListAll || p.from == Source.GoogleDrive || p.from == Source.OneDrive || p.from == Source.Amazon || p.from == Source.Verizon) && t.getClass().getName().endsWith("Album")) {
            this.currentAlbum = (Album) t;
            setupGridSource(false);
            return true;
        }
        return false;
    }

    
    public void onDetach() {
        super.onDetach();
        DebugLog.d(TAG, "onDetach() called with:   source = " + this.source);
    }

    // Exposes the media observer so other classes can register or unregister it.
    public LocalContentObserver getContentObserver() {
        return this.contentObserver;
    }

    // Starts loading this source. When logged in it lists content; otherwise it shows a login (web
    // page, Google token or JallaTor login). The web login paths clear currentAlbum, except
    // OneDrive, which keeps its root.
    public void onPageScrolled() {
        if (this.parentActivity != null) {
            // Local always shows a spinner. In PhotoList it first clears the adapter so old photos
            // do not show while reloading. It keeps PhotoList or falls back to AlbumList, then
            // reloads.
            if (Source.Local == this.source) {
                showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                if (ViewState.PhotoList == this.state) {
                    this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                }
                if (ViewState.PhotoList == this.state) {
                    changeViewStateTo(ViewState.PhotoList);
                } else {
                    changeViewStateTo(ViewState.AlbumList);
                }
                setupGridSource(false);
            } else if (Source.Instagram == this.source) {
                // A logged-in Instagram account starts enumerating albums before switching to
                // PhotoList and reloading the grid.
                if (this.parentActivity.providers.get(Source.Instagram).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    this.parentActivity.providers.get(Source.Instagram).enumAlbums();
                    changeViewStateTo(ViewState.PhotoList);
                    setupGridSource(false);
                } else if (this.web != null) {
                    showProgress(AppResources.getString(R.string.TXT_LOGIN) + "...", AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    this.web.requestFocus(130);
                    String loginURL = this.parentActivity.providers.get(Source.Instagram).getLoginURL();
                    if (loginURL != null && loginURL.length() > 0) {
                        // Before Lollipop, when AppResources.isFR() is true, the login page is
                        // requested with an Accept-Language header built from
                        // Locale.US.toString().
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && AppResources.isFR()) {
                            Map<String, String> extraHeaders = new HashMap();
                            extraHeaders.put("Accept-Language", Locale.US.toString());
                            loadUrlInMainThreadWithHeaders(loginURL, extraHeaders);
                        } else {
                            loadUrlInMainThread(loginURL);
                        }
                    }
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.SnapFish == this.source) {
                if (this.parentActivity.providers.get(Source.SnapFish).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    this.parentActivity.providers.get(Source.SnapFish).enumAlbums();
                    // A logged-in SnapFish account with no current album starts at the provider's
                    // root album in AlbumList. The state is then re-applied, so an existing
                    // PhotoList stays.
                    if (this.currentAlbum == null) {
                        this.currentAlbum = this.parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    if (ViewState.PhotoList == this.state) {
                        changeViewStateTo(ViewState.PhotoList);
                    } else {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    showProgress(AppResources.getString(R.string.TXT_LOGIN) + "...", AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    this.web.requestFocus(130);
                    String loginURL = this.parentActivity.providers.get(Source.SnapFish).getLoginURL();
                    if (loginURL != null && loginURL.length() > 0) {
                        loadUrlInMainThread(loginURL);
                    }
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.Flickr == this.source) {
                // The Flickr provider gets this WebView before anything else, because its login
                // flow runs inside it.
                FlickrGalleryProvider ffp = (FlickrGalleryProvider)this.parentActivity.providers.get(Source.Flickr);
                ffp.webView = this.web;
                if (this.parentActivity.providers.get(Source.Flickr).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    if (ViewState.PhotoList == this.state) {
                        changeViewStateTo(ViewState.PhotoList);
                    } else {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_LOGIN) + "...", AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    ffp.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.Facebook == this.source) {
                // Facebook follows the same pattern as Flickr: list content if logged in,
                // otherwise ask the provider for its login page and show Login.
                FacebookGalleryProvider facebookGalleryProvider = (FacebookGalleryProvider) this.parentActivity.providers.get(Source.Facebook);
                if (this.parentActivity.providers.get(Source.Facebook).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    if (ViewState.PhotoList == this.state) {
                        changeViewStateTo(ViewState.PhotoList);
                    } else {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    facebookGalleryProvider.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.Picasa == this.source) {
                // Picasa never uses the WebView. A logged-in account lists content. A relogin
                // starts Google sign-in at once. A first visit only switches to Login, which shows
                // the Google Photos login container.
                if (this.parentActivity.providers.get(Source.Picasa).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    if (this.state == ViewState.PhotoList) {
                        changeViewStateTo(ViewState.PhotoList);
                    } else {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                } else if (this.googleDriveReLogin) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.Login);
                    GoogleAPIProvider.getInstance().startGoogleSignIn(getActivity());
                } else {
                    changeViewStateTo(ViewState.Login);
                }
            } else if (Source.Dropbox == this.source || Source.DropboxListAll == this.source) {
                // Both Dropbox views read the Dropbox provider. When logged in they always list
                // folders in PhotoList, starting at the root when no album is set.
                DropboxGalleryProvider dd = (DropboxGalleryProvider) this.parentActivity.providers.get(Source.Dropbox);
                if (this.parentActivity.providers.get(Source.Dropbox).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    if (this.currentAlbum == null) {
                        this.currentAlbum = dd.getRootAlbum();
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    dd.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.Verizon == this.source) {
                // The Verizon provider is given the activity as its context before its login state
                // is read.
                VerizonGalleryProvider verizonGalleryProvider = (VerizonGalleryProvider) this.parentActivity.providers.get(Source.Verizon);
                verizonGalleryProvider.mContext = this.parentActivity;
                if (this.parentActivity.providers.get(Source.Verizon).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    if (this.currentAlbum == null) {
                        this.currentAlbum = verizonGalleryProvider.getRootAlbum();
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    verizonGalleryProvider.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.OneDrive == this.source) {
                // The OneDrive provider is given the activity before its login state is read.
                OneDriveGalleryProvider oneDriveProvider = (OneDriveGalleryProvider) this.parentActivity.providers.get(Source.OneDrive);
                oneDriveProvider.setParentActivity(this.parentActivity);
                if (this.parentActivity.providers.get(Source.OneDrive).didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    if (this.currentAlbum == null) {
                        this.currentAlbum = oneDriveProvider.getRootAlbum();
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    oneDriveProvider.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = oneDriveProvider.getRootAlbum();
                }
            } else if (Source.GoogleDrive == this.source) {
                // Google Drive signs in through GoogleAPIProvider rather than the WebView, and
                // returns early when already logged in.
                GoogleDriveGalleryProvider googleDriveGalleryProvider = (GoogleDriveGalleryProvider) this.parentActivity.providers.get(Source.GoogleDrive);
                if (googleDriveGalleryProvider.didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    if (this.currentAlbum == null) {
                        this.currentAlbum = googleDriveGalleryProvider.getRootAlbum();
                    }
                    setupGridSource(false);
                    return;
                }
                showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                changeViewStateTo(ViewState.Login);
                GoogleAPIProvider.getInstance().startGoogleSignIn(getActivity());
            } else if (Source.Amazon == this.source) {
                // Amazon lists folders from its root album when logged in, or asks its provider
                // for the web login page otherwise. onResume later polls checkLoginStatus.
                CloudDriveGalleryProvider cloudDriveGalleryProvider = (CloudDriveGalleryProvider) this.parentActivity.providers.get(Source.Amazon);
                if (cloudDriveGalleryProvider.didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    changeViewStateTo(ViewState.PhotoList);
                    if (this.currentAlbum == null) {
                        this.currentAlbum = cloudDriveGalleryProvider.getRootAlbum();
                    }
                    setupGridSource(false);
                } else if (this.web != null) {
                    this.web.requestFocus(130);
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    cloudDriveGalleryProvider.getLoginURL();
                    changeViewStateTo(ViewState.Login);
                    this.currentAlbum = null;
                }
            } else if (Source.JallaTor == this.source) {
                FreePrintProvider jallaTorGalleryProvider = (FreePrintProvider) this.parentActivity.providers.get(Source.JallaTor);
                if (jallaTorGalleryProvider.didLogin()) {
                    showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                    if (this.state == ViewState.PhotoList) {
                        changeViewStateTo(ViewState.PhotoList);
                    } else {
                        changeViewStateTo(ViewState.AlbumList);
                    }
                    setupGridSource(false);
                    return;
                }
                // JallaTor has no login URL here; the provider's login() is called instead.
                showProgress();
                jallaTorGalleryProvider.login(getActivity(), Source.JallaTor);
            }
        }
    }

    // Every activity result is passed to the Google sign-in handler with its request code and this
    // fragment.
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        GoogleAPIProvider.getInstance().handleGoogleSignInResult(requestCode, data, this);
    }

    // Registers the media observer for the whole external images tree, descendants included. It is
    // created first if onDestroyView or an earlier path left none.
    public void onPause() {
        if (this.contentObserver == null) {
            this.contentObserver = new LocalContentObserver(new Handler());
        }
        if (!(this.parentActivity == null || this.contentObserver == null)) {
            this.parentActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this.contentObserver);
        }
        super.onPause();
    }

    // Rebuilds the screen after returning from another activity. In order it may: request storage
    // permission, reopen a pending JallaTor album, poll or finish an Amazon or Dropbox login,
    // refresh after the full-screen browser, and honour the activity's force-refresh flag. The
    // Amazon branch returns early, so the later steps are skipped for it.
    public void onResume() {
        super.onResume();
        // Captured before the steps below clear the static flag, so the force-refresh block at the
        // end still knows the browser was just closed.
        boolean fullScreenBack = FullScreenPhotoBrowserActivity.isFullScreenBack;
        // Requests storage permission only for Local, only while it is missing, and only once per
        // instance. It also requires either a first request or a permission dialog never answered
        // before.
        if (this.parentActivity != null && Source.Local == this.source && !PermissionHelper.getInstance().hasPermissions(this.parentActivity, EXTERNAL_STORAGE_PERMISSIONS) && !this.haveShowedPermissionRequest && (PermissionHelper.getInstance().isFirstRequest(this.parentActivity, EXTERNAL_STORAGE_PERMISSIONS) || !PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false))) {
            // While the promo overlay is showing, the request waits until it closes. The listener
            // removes itself after one use.
            if (PromoOverlayController.getInstance().isPODialogShowingOn(this.parentActivity)) {
                PromoOverlayController.getInstance().setOnPromoDialogVisibleChangedListener(new PromoOverlayController.PromoOverlayListener() {

                    @Override
                    public void onShown(){}
                    public void onClosed() {
                        if (SelectPhotoFragmentBase.this.parentActivity != null) {
                            PermissionHelper.getInstance().requestPermissions(SelectPhotoFragmentBase.this, SelectPhotoFragmentBase.EXTERNAL_STORAGE_PERMISSIONS, 1, false);
                            SelectPhotoFragmentBase.this.haveShowedPermissionRequest = true;
                        }
                        PromoOverlayController.getInstance().setOnPromoDialogVisibleChangedListener(null);
                    }
                });
            } else {
                PermissionHelper.getInstance().requestPermissions(this, EXTERNAL_STORAGE_PERMISSIONS, 1, false);
                this.haveShowedPermissionRequest = true;
            }
        }
        // On the visible JallaTor page, a fake album offered by internalSelectPhotoUpdater is
        // opened at once.
        if (Source.JallaTor == this.source && this.parentActivity.getCurrentSource() == Source.JallaTor) {
            Album fakeAlbum = SelectPhotoActivity.internalSelectPhotoUpdater != null ? SelectPhotoActivity.internalSelectPhotoUpdater.getFakeAlbum() : null;
            if (fakeAlbum != null) {
                gotoAlbum(fakeAlbum);
            }
        }
        try {
            updateDeleteAll();
            if (Source.Amazon == this.source && this.parentActivity != null && this.parentActivity.getCurrentSource() == Source.Amazon) {
                final CloudDriveGalleryProvider cdp = (CloudDriveGalleryProvider) this.parentActivity.providers.get(Source.Amazon);
                // While Amazon is still in Login, any old timer is cancelled and one new check is
                // scheduled. The TimerTask cancels itself before calling checkLoginStatus, so it
                // runs once.
                if (cdp != null && ViewState.Login == this.state) {
                    if (this.m_timer_cloudDrive_check != null) {
                        this.m_timer_cloudDrive_check.cancel();
                        this.m_timer_cloudDrive_check = null;
                    }
                    this.m_timer_cloudDrive_check = new Timer();
                    this.m_timer_cloudDrive_check.schedule(new TimerTask() {
                        public void run() {
                            cancel();
                            cdp.checkLoginStatus();
                        }
                    }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 3000 : 5000);
                } else if (FullScreenPhotoBrowserActivity.isFullScreenBack && this.parentActivity.getCurrentSource() == this.source) {
                    refreshGrid();
                    FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                    this.mRecyclerView.smoothScrollToPosition(this._longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                    setBottomBar();
                } else {
                    refreshGridSource();
                }
                return;
            } else if ((Source.Dropbox == this.source && this.parentActivity.getCurrentSource() == Source.Dropbox) || (Source.DropboxListAll == this.source && this.parentActivity.getCurrentSource() == Source.DropboxListAll)) {
                DropboxGalleryProvider dd = (DropboxGalleryProvider) this.parentActivity.providers.get(Source.Dropbox);
                // With neither an OAuth2 token nor a sign-in status, Dropbox is not logged in. The
                // login page is loaded when possible.
                if (TextUtils.isEmpty(Auth.getOAuth2Token()) && !DropboxGalleryProvider.getSignStatus()) {
                    if (!(this.parentActivity.providers.get(Source.Dropbox).didLogin() || this.web == null)) {
                        this.web.requestFocus(130);
                        showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
                        dd.getLoginURL();
                        changeViewStateTo(ViewState.Login);
                        this.currentAlbum = null;
                    }
                    // When no login is in progress, the attempt counts as failed. The visible
                    // Dropbox page falls back to AlbumList, and loginFailed switches to the local
                    // gallery.
                    if (!DropboxGalleryProvider.isLogining) {
                        if (this.parentActivity.getCurrentSource() == Source.Dropbox || this.parentActivity.getCurrentSource() == Source.DropboxListAll) {
                            loginFailed();
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        DropboxGalleryProvider.isLogining = false;
                    }
                } else {
                    try {
                        // A token exists, so the keys are stored and the root folder is opened if
                        // no album is set. setupGridSource runs only on the first resume after
                        // login, because the static logged-in flag is set right after.
                        dd.storeKeys();
                        changeViewStateTo(ViewState.PhotoList);
                        if (this.currentAlbum == null || this.currentAlbum.path == null) {
                            this.currentAlbum = this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).getRootAlbum();
                        }
                        if (!DropboxGalleryProvider.GetLoggedIn()) {
                            setupGridSource(false);
                        }
                        DropboxGalleryProvider.setLoggedIn(true);
                    } catch (Exception e) {
                        ErrorLog.sendExceptionToGA(e);
                    }
                }
            }
            // On the visible Verizon page, a missing login falls back through loginFailed.
            // Otherwise the adapter is cleared and rebound, and the root folder is chosen when no
            // album path is set.
            if (Source.Verizon == this.source && this.parentActivity.getCurrentSource() == Source.Verizon && Source.Verizon == this.parentActivity.getCurrentSource()) {
                VerizonGalleryProvider verizonGalleryProvider = (VerizonGalleryProvider) this.parentActivity.providers.get(Source.Verizon);
                if (verizonGalleryProvider == null || !verizonGalleryProvider.didLogin()) {
                    loginFailed();
                    changeViewStateTo(ViewState.AlbumList);
                } else {
                    changeViewStateTo(ViewState.PhotoList);
                    this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                    this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                    if (this.currentAlbum == null || this.currentAlbum.path == null || this.currentAlbum.path.isEmpty()) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }

                }
            }
            if (!(this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null)) {
                if (Source.Local == this.source) {
                    // Local gets a fresh LocalGalleryProvider bound to this fragment on each
                    // resume, so its callbacks reach the current instance.
                    this.parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
                }
                if (FullScreenPhotoBrowserActivity.isFullScreenBack) {
                    // Also matches when the activity reports Dropbox but this is the
                    // DropboxListAll view shown as page 0 of the Dropbox host.
                    if (this.parentActivity.getCurrentSource() == this.source || (this.parentActivity.getCurrentSource() == Source.Dropbox && this.source == Source.DropboxListAll && this.mDropboxParentFragment != null && this.mDropboxParentFragment.getCurrentPageIndex() == 0)) {
                        // Dropbox and Verizon reload their source, while other sources only redraw
                        // the existing adapter. Scrolling happens only in PhotoList.
                        if (Source.Dropbox == this.source || Source.Verizon == this.source) {
                            refreshGridSource();
                        } else {
                            refreshGrid();
                        }
                        FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                        if (this.state == ViewState.PhotoList) {
                            this.mRecyclerView.scrollToPosition(this._longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                        }
                        setBottomBar();
                    }
                }
            }
            // Stops the media observer registered in onPause. Changes made from now on are picked
            // up by the normal reload paths.
            if (!(this.parentActivity == null || this.contentObserver == null)) {
                this.parentActivity.getContentResolver().unregisterContentObserver(this.contentObserver);
            }
            // The flag is still set only if the block above did not handle it, for example when
            // another source is visible. refreshBackFromFullScreen then refreshes again under the
            // same test or reloads.
            if (FullScreenPhotoBrowserActivity.isFullScreenBack) {
                refreshBackFromFullScreen();
                setBottomBar();
            }
        } catch (Exception e2) {
            ErrorLog.sendExceptionToGA(e2);
        }
        // The activity asks for a forced reload once. Only the fragment of the current source
        // handles it, and the flag is cleared afterwards.
        if (((SelectPhotoActivity) getActivity()).needorceRefresh && this.source == this.parentActivity.getCurrentSource()) {
            boolean isWebView = true;
            // The listed remote sources reload their photo list with bForceRefresh set.
            if (!(this.source == Source.Dropbox || this.source == Source.DropboxListAll || this.source == Source.OneDrive || this.source == Source.GoogleDrive || this.source == Source.Amazon || this.source == Source.Picasa || this.source == Source.Instagram || this.source == Source.Flickr || this.source == Source.Facebook)) {
                isWebView = false;
            }
            if (this.state == ViewState.PhotoList && isWebView) {
                setupGridSource(this.parentActivity.needorceRefresh);
                setBottomBar();
            }
            // Local reloads when LocalImageManager says its data changed, or when the resume did
            // not come from the browser. Local thus keeps its grid after a plain return from the
            // preview.
            if (this.state == ViewState.PhotoList && this.source == Source.Local) {
                if (LocalImageManager.getInstance().needReload) {
                    LocalImageManager.getInstance().needReload = false;
                    setupGridSource(this.parentActivity.needorceRefresh);
                } else if (!fullScreenBack) {
                    setupGridSource(this.parentActivity.needorceRefresh);
                }
            }
            this.parentActivity.needorceRefresh = false;
        }
    }

    // Handles a return from the full-screen browser. If this is the visible source, it refreshes,
    // stores the viewed photo's position as the album's latestPosition and scrolls there.
    // Otherwise it reloads the source.
    protected void refreshBackFromFullScreen() {
        if (this.parentActivity.mixRecycleAdapters != null) {
            if (Source.Local == this.source) {
                this.parentActivity.providers.put(Source.Local, new LocalGalleryProvider(this));
            }
            if (FullScreenPhotoBrowserActivity.isFullScreenBack && (this.parentActivity.getCurrentSource() == this.source || (this.parentActivity.getCurrentSource() == Source.Dropbox && this.source == Source.DropboxListAll && this.mDropboxParentFragment != null && this.mDropboxParentFragment.getCurrentPageIndex() == 0))) {
                if (Source.Dropbox == this.source || Source.DropboxListAll == this.source) {
                    refreshGridSource();
                } else {
                    refreshGrid();
                }
                FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                // currentAlbum must be set here. The position is the long-pressed position plus
                // the offset the browser moved by; for example 12 + 3 stores and scrolls to 15.
                this.currentAlbum.latestPosition = this._longClickPos + FullScreenPhotoBrowserActivity._offsetPos;
                this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).setOperatedPosition(this.currentAlbum);
                this.mRecyclerView.scrollToPosition(this._longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                return;
            }
            DebugLog.d(getClass().getSimpleName(), "onResume refreshGridSource()");
            refreshGridSource();
        }
    }

    // Jumps straight to the top of the source and returns true when it changed album. Login,
    // AlbumList and Instagram return false. Folder sources compare the current album's name or id
    // with their root marker. The remaining gallery sources go back to AlbumList with no album.
    public boolean goBackToRoot() {
        if (this.state == ViewState.Login) {
        } else if (this.state != ViewState.AlbumList && this.state == ViewState.PhotoList && Source.Instagram != this.source) {
            if (Source.Dropbox == this.source || Source.DropboxListAll == this.source) {
                // Dropbox marks its root by the name "/". Any other album, including one without a
                // name, goes to the provider's root folder. Thumbnail caching is shut down either
                // way.
                if (this.currentAlbum != null && (this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("/") != 0)) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    setupGridSource(false);
                    DropboxThumbnailCacher.sharedController().ShutDown();
                    return true;
                }
                DropboxThumbnailCacher.sharedController().ShutDown();
            } else if (Source.OneDrive == this.source) {
                // OneDrive marks its root by the name "root", where false is returned. Any other
                // album goes to the root and returns true. With no album the result is true unless
                // the provider's root album is also null.
                if (this.currentAlbum != null && this.currentAlbum.name != null && this.currentAlbum.name.compareToIgnoreCase("root") == 0) {
                    return false;
                }
                if (this.currentAlbum != null) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    setupGridSource(false);
                    return true;
                }
                return !(this.parentActivity != null && this.parentActivity.providers.get(this.source) != null && this.currentAlbum == this.parentActivity.providers.get(this.source).getRootAlbum());
            } else if (Source.GoogleDrive == this.source) {
                if (this.currentAlbum != null && (this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("root") != 0)) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    setupGridSource(false);
                    return true;
                }
            } else if (Source.Amazon == this.source) {
                // Amazon compares ids with the static root album of CloudDriveGalleryProvider. It
                // assumes that root album has been loaded.
                if (this.currentAlbum != null && (this.currentAlbum.id == null || this.currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id) != 0)) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    setupGridSource(false);
                    return true;
                }
            } else if (Source.Verizon == this.source) {
                if (this.currentAlbum != null && (this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("/") != 0)) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    
                    setupGridSource(false);
                    return true;
                }
            } else if (Source.SnapFish == this.source) {
                // SnapFish redraws first, then goes to the root by id and switches to AlbumList,
                // because SnapFish lists albums at its root.
                refreshGrid();
                if (this.currentAlbum != null && (this.currentAlbum.id == null || this.currentAlbum.id.compareToIgnoreCase("root") != 0)) {
                    if (!(this.parentActivity == null || this.parentActivity.providers.get(this.source) == null)) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    changeViewStateTo(ViewState.AlbumList);
                    setupGridSource(false);
                    return true;
                }
            } else {
                // Local, Picasa, Facebook, Flickr, JallaTor and any other source end in AlbumList.
                // Clearing mLatestAlbum stops the Local shortcut in setupGridSource from reopening
                // it.
                changeViewStateTo(ViewState.AlbumList);
                this.currentAlbum = null;
                this.mLatestAlbum = null;
                refreshGrid();
                setupGridSource(false);
                return true;
            }
        }
        return false;
    }

    // Goes up one folder level, or from a photo list back to albums, for a back press. It returns
    // true when it navigated. It returns false in Login, in AlbumList, for Instagram, at a folder
    // root and when there is no album, so the caller can handle back itself. The bottom bar is
    // refreshed in every case.
    public boolean goBackIfNeeded() {
        boolean result = true;
        if (this.state == ViewState.Login) {
            result = false;
        } else if (ViewState.AlbumList != this.state && ViewState.PhotoList == this.state && Source.Instagram != this.source) {
            if (Source.Dropbox == this.source || Source.DropboxListAll == this.source) {
                // Dropbox asks its provider for the parent folder unless already at the root named
                // "/". Thumbnail caching is shut down whichever branch runs.
                if (this.currentAlbum == null || this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("/") != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((DropboxGalleryProvider) this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source)).getParentAlbum(this.currentAlbum);
                        setupGridSource(false);
                    } else if (this.currentAlbum == null) {
                        result = false;
                    }
                    
                } else {
                    result = false;
                }
                DropboxThumbnailCacher.sharedController().ShutDown();
            } else if (Source.Verizon == this.source) {
                if (this.currentAlbum == null || this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("/") != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((VerizonGalleryProvider) this.parentActivity.providers.get(this.source)).getParentAlbum(this.currentAlbum);
                        setupGridSource(false);
                    } else if (this.currentAlbum == null) {
                        result = false;

                    }   
                } else {
                    result = false;
                }
            } else if (Source.OneDrive == this.source) {
                if (this.currentAlbum == null || this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("root") != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((OneDriveGalleryProvider) this.parentActivity.providers.get(this.source)).getParentAlbum(this.currentAlbum);
                        setupGridSource(false);
                    } else if (this.currentAlbum == this.parentActivity.providers.get(this.source).getRootAlbum()) {
                        result = false;

                    }
                } else {
                    result = false;

                }
            } else if (Source.GoogleDrive == this.source) {
                // Google Drive falls back to the root when the provider has no parent for the
                // album.
                if (this.currentAlbum == null || this.currentAlbum.name == null || this.currentAlbum.name.compareToIgnoreCase("root") != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((GoogleDriveGalleryProvider) this.parentActivity.providers.get(this.source)).getParentAlbum(this.currentAlbum);
                        if (this.currentAlbum == null) {
                            this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                        }
                        setupGridSource(false);
                    } else if (this.currentAlbum == null) {
                        result = false;

                    }
                } else {
                    result = false;

                }
            } else if (Source.Amazon == this.source) {
                if (this.currentAlbum == null || this.currentAlbum.id == null || this.currentAlbum.id.compareToIgnoreCase(CloudDriveGalleryProvider.mRootAlbum.id) != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((CloudDriveGalleryProvider) this.parentActivity.providers.get(this.source)).getParentAlbum(this.currentAlbum);
                        setupGridSource(false);
                    } else if (this.currentAlbum == null) {
                        result = false;

                    }
                } else {
                    result = false;

                }
            } else if (Source.SnapFish == this.source) {
                refreshGrid();
                if (this.currentAlbum == null || this.currentAlbum.id == null || this.currentAlbum.id.compareToIgnoreCase("root") != 0) {
                    if (this.currentAlbum != null) {
                        this.currentAlbum = ((SnapFishGalleryProvider) this.parentActivity.providers.get(this.source)).getParentAlbum(this.currentAlbum);
                        // When the parent is SnapFish's root, the view returns to AlbumList before
                        // reloading.
                        if (this.currentAlbum.id.equalsIgnoreCase("root")) {
                            changeViewStateTo(ViewState.AlbumList);
                        }
                        setupGridSource(false);
                    } else if (this.currentAlbum == null) {
                        result = false;

                    }
                } else {
                    result = false;

                }
            } else {
                // Gallery-style sources drop back to AlbumList with no album, and result stays
                // true.
                changeViewStateTo(ViewState.AlbumList);
                this.currentAlbum = null;
                refreshGrid();
                setupGridSource(false);
            }
        } else {
            result = false;
        }
        setBottomBar();
        return result;
    }

    // Shows the indicator only if it is not already visible. Unlike hideProgress, it does not post
    // to the UI thread.
    public void showProgress() {
        if (this.progressIndicator != null && this.progressIndicator.getVisibility() != View.VISIBLE) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    // Same as showProgress(); title and msg do not change what is shown.
    public void showProgress(String title, String msg) {
        if (this.progressIndicator != null && this.progressIndicator.getVisibility() != View.VISIBLE) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }
    }

    // Posts to the UI thread so provider callbacks may call it from any thread. It is skipped when
    // the fragment has no activity.
    public void hideProgress() {
        if (!(this.progressIndicator == null || getActivity() == null)) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    SelectPhotoFragmentBase.this.progressIndicator.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    // Sets the state and the views that depend on it. The WebView shows only in Login, and
    // select-all is disabled in Login and AlbumList. Picasa goes through
    // googlePhotoChangeViewStateTo. Exceptions are printed and the state may stay unchanged.
    public void changeViewStateTo(ViewState theNewState) {
        try {
            if (Source.Picasa == this.source) {
                googlePhotoChangeViewStateTo(theNewState);
                return;
            }
            if (this.web != null) {
                this.web.setVisibility(ViewState.Login == theNewState ? View.VISIBLE : View.INVISIBLE);
                if (ViewState.Login == theNewState) {
                    this.parentActivity.setenableSelectAll(false);
                    this.web.requestFocus(130);
                } else if (ViewState.AlbumList == theNewState) {
                    this.parentActivity.setenableSelectAll(false);
                }
            }
            this.state = theNewState;
            setBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Picasa variant: the WebView always stays hidden. The Google Photos login container shows
    // only in Login, and not during a relogin.
    public void googlePhotoChangeViewStateTo(ViewState state) {
        try {
            if (this.web != null) {
                this.web.setVisibility(View.INVISIBLE);
                if (ViewState.Login == state) {
                    this.parentActivity.setenableSelectAll(false);
                    this.web.requestFocus(130);
                } else if (ViewState.AlbumList == state) {
                    this.parentActivity.setenableSelectAll(false);
                }
            }
            if (this.googlePhotoLoginContainer != null) {
                // GONE in every state other than Login, and also during a relogin, when sign-in
                // starts without the container.
                this.googlePhotoLoginContainer.setVisibility((ViewState.Login != state || this.googleDriveReLogin) ? View.GONE : View.VISIBLE);
            }
            this.state = state;
            setBottomBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows the bottom bar in PhotoList and hides it otherwise, on the UI thread. Dropbox sources
    // with a host fragment switch the host's bar and bottom navigation instead. Single-choice
    // picker mode always ends with this fragment's own bar hidden.
    private void setBottomBar() {
        this.parentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (SelectPhotoFragmentBase.this.state == ViewState.PhotoList) {
                    if ((SelectPhotoFragmentBase.this.source != Source.Dropbox && SelectPhotoFragmentBase.this.source != Source.DropboxListAll) || SelectPhotoFragmentBase.this.mDropboxParentFragment == null) {
                        SelectPhotoFragmentBase.this.setBottomBarVisible();
                    } else {
                        SelectPhotoFragmentBase.this.mDropboxParentFragment.setBottomBarVisible();
                    }
                } else if ((SelectPhotoFragmentBase.this.source != Source.Dropbox && SelectPhotoFragmentBase.this.source != Source.DropboxListAll) || SelectPhotoFragmentBase.this.mDropboxParentFragment == null) {
                    SelectPhotoFragmentBase.this.setBottomBarHide();
                } else {
                    SelectPhotoFragmentBase.this.mDropboxParentFragment.setBottomBarHide();
                }
                if (SelectPhotoFragmentBase.this.state == ViewState.PhotoList) {
                    if ((SelectPhotoFragmentBase.this.source == Source.Dropbox || SelectPhotoFragmentBase.this.source == Source.DropboxListAll) && SelectPhotoFragmentBase.this.mDropboxParentFragment != null) {
                        SelectPhotoFragmentBase.this.mDropboxParentFragment.setBottomNavigationVisible();
                    }
                } else if ((SelectPhotoFragmentBase.this.source == Source.Dropbox || SelectPhotoFragmentBase.this.source == Source.DropboxListAll) && SelectPhotoFragmentBase.this.mDropboxParentFragment != null) {
                    SelectPhotoFragmentBase.this.mDropboxParentFragment.setBottomNavigationBarHide();
                }
                if (SelectPhotoFragmentBase.this.parentActivity.getPickerMode() == PickerMode.MODE_SINGLECHOICE) {
                    SelectPhotoFragmentBase.this.setBottomBarHide();
                }
            }
        });
    }

    // Shows the bar and refreshes delete-all only when the adapter holds at least one photo. An
    // empty list hides it, and single-no-duplicate mode leaves it alone.
    public void setBottomBarVisible() {
        if (this.mSelectPhotoBottomBar != null && !((SelectPhotoActivity) getActivity()).isSingleNoDuplicateSelectMode()) {
            if (this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount() > 0) {
                this.mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                updateDeleteAll();
                return;
            }
            setBottomBarHide();
        }
    }

    // Same visibility rule as setBottomBarVisible, without refreshing the delete-all button.
    public void setBottomBarVisibleOnFlag(boolean b) {
        if (this.mSelectPhotoBottomBar != null && !((SelectPhotoActivity) getActivity()).isSingleNoDuplicateSelectMode()) {
            if (this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount() > 0) {
                this.mSelectPhotoBottomBar.setVisibility(View.VISIBLE);
                this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
                return;
            }
            setBottomBarHide();
        }
    }

    public void setBottomBarHide() {
        if (this.mSelectPhotoBottomBar != null) {
            this.mSelectPhotoBottomBar.setVisibility(View.GONE);
        }
    }

    // Cheap refresh. If the adapter already has items for the current state (albums in AlbumList,
    // photos in PhotoList), it is rebound and redrawn. An empty or missing adapter triggers a full
    // setupGridSource.
    public void refreshGridSource() {
        switch (this.state) {
            case AlbumList:
                PhotoAlbumRecycleViewAdapter ma = this.parentActivity.mixRecycleAdapters.get(this.source);
                if (ma == null || ma.getItemCount() <= 0) {
                    setupGridSource(false);
                    return;
                }
                this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
                return;
            case PhotoList:
                 ma = this.parentActivity.mixRecycleAdapters.get(this.source);
                if (ma == null || ma.getPhotoCount() <= 0) {
                    setupGridSource(false);
                    return;
                }
                this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
                return;
            default:
                return;
        }
    }

    // Clears the shared adapter and asks the provider to enumerate again for the current state.
    // Results arrive later through the got* callbacks. Local first requires storage permission on
    // Android M and later; without it the spinner is hidden and the prompt may show. bForceRefresh
    // is passed to enumPhotos and is used only in PhotoList.
    public void setupGridSource(boolean bForceRefresh) {
        DebugLog.d(CloudDriveGalleryProvider.class.getSimpleName(), "setupGridSource--->" + this.state.toString() + ", " + (this.currentAlbum != null ? this.currentAlbum.id : null));
        if (Source.Local == this.source) {
            if (!PermissionHelper.getInstance().hasPermissions(this.parentActivity, EXTERNAL_STORAGE_PERMISSIONS) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The in-page prompt appears only once the system dialog has been answered before.
                // Before that the user only sees the dialog.
                if (!(this.vgPermissionPrompt == null || !PreferenceStore.instance().getBoolean(HAVE_SHOWED_PERMISSION_REQUEST, false))) {
                    this.vgPermissionPrompt.setVisibility(View.VISIBLE);
                }
                hideProgress();
                return;
            } else if (this.vgPermissionPrompt != null) {
                this.vgPermissionPrompt.setVisibility(View.INVISIBLE);
            }
        }
        DebugLog.d(CloudDriveGalleryProvider.class.getSimpleName(), "setupGridSource--->" + this.state.toString() + ", " + (this.currentAlbum != null ? this.currentAlbum.id : null));
        
        switch (this.state) {
            case AlbumList:
                showProgress();
                try {
                    this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                    this.mRecyclerView.removeAllViews();
                    this.mRecyclerView.setVisibility(View.VISIBLE);
                    this.mRecyclerView.setVerticalScrollBarEnabled(true);
                    this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                    // Local shortcut for restoring a previous location. The albums are enumerated
                    // without notification so the provider knows them, then the saved album opens
                    // in PhotoList. The recursive call now takes the PhotoList branch.
                    if (Source.Local == this.source && this.mLatestSource == this.source && this.mLatestAlbum != null && this.currentAlbum == null) {
                        ((BaseGalleryProvider) this.parentActivity.providers.get(this.source)).setNoPNG(this.noPNG);
                        this.parentActivity.providers.get(this.source).enumAlbumsWithoutNotification();
                        changeViewStateTo(ViewState.PhotoList);
                        this.currentAlbum = this.mLatestAlbum;
                        this.mLatestAlbum = null;
                        setupGridSource(false);
                        return;
                    }
                    // Picasa does not re-enumerate while its empty-folder view is showing.
                    if (!(Source.Picasa != this.source || this.emptyFolderView == null || this.emptyFolderView.getVisibility() != 0)) {
                        hideProgress();
                        return;
                    }
                    ((BaseGalleryProvider) this.parentActivity.providers.get(this.source)).setNoPNG(this.noPNG);
                    this.parentActivity.providers.get(this.source).enumAlbums();
                    return;
                } catch (Exception e) {
                    ErrorLog.sendExceptionToGA(e, "SelectPhotoFragment->setupGridSource->AlbumList:");
                    return;
                }
            case PhotoList:
                showProgress();
                try {
                    if (this.mRecyclerView != null && this.parentActivity.mixRecycleAdapters.get(this.source) != null) {
                        this.mRecyclerView.setVerticalScrollBarEnabled(true);
                        // The DropboxListAll list is rebound but not cleared, so the full listing
                        // stays while it refreshes.
                        this.mRecyclerView.setAdapter(this.mDropboxListAll ? this.parentActivity.mixRecycleAdapters.get(Source.DropboxListAll) : this.parentActivity.mixRecycleAdapters.get(this.source));
                        if (!this.mDropboxListAll) {
                            this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                            this.mRecyclerView.removeAllViews();
                        }
                        this.mRecyclerView.setVisibility(View.VISIBLE);
                        ((BaseGalleryProvider) this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source)).setNoPNG(this.noPNG);
                        if (this.source == Source.DropboxListAll) {
                            this.parentActivity.providers.get(Source.Dropbox).enumPhotos(this.currentAlbum, bForceRefresh);
                            return;
                        } else {
                            this.parentActivity.providers.get(this.source).enumPhotos(this.currentAlbum, bForceRefresh);
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                    ErrorLog.sendExceptionToGA(e2, "SelectPhotoFragment->setupGridSource->PhotoList:");
                    return;
                }
            default:
        }
    }

    // Any answer marks the permission dialog as answered. Only request code 1 is handled further.
    // Full grant reloads the grid through refreshGridSource, which falls back to setupGridSource
    // on an empty adapter. A denial only hides the spinner.
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PreferenceStore.instance().putBoolean(HAVE_SHOWED_PERMISSION_REQUEST, true);
        DebugLog.d("requestCode: " + requestCode + "    permissions:   grantResults: " + Arrays.toString(grantResults), getClass().getSimpleName());
        if (1 != requestCode) {
            return;
        }
        if (PermissionHelper.getInstance().allGranted(grantResults)) {
            InstallIdStore.checkOldIdExisted();
            refreshGridSource();
            return;
        }
        hideProgress();
        DebugLog.e(getClass().getSimpleName(), "permission denied");
    }

    // Called when a provider reports a finished login, unless released. It resets the spinner and
    // moves each source to its first view. Folder sources open their root in PhotoList and the
    // other sources open AlbumList. It ends with setupGridSource, so the state chosen above
    // decides what is enumerated.
    public void loginSuccess() {
        if (!this.released) {
            hideProgress();
            showProgress(AppResources.getString(R.string.TXT_FETCHING), AppResources.getString(R.string.TXT_GETTING_HISTORY_MSG));
            if (Source.Instagram == this.source) {
                this.parentActivity.providers.get(this.source).enumAlbums();
                changeViewStateTo(ViewState.PhotoList);
            } else if (Source.GoogleDrive == this.source) {
                changeViewStateTo(ViewState.PhotoList);
                // The root is picked only when no usable album path is set, so an album kept from
                // before the login reopens.
                if (this.currentAlbum == null || this.currentAlbum.path == null || this.currentAlbum.path.isEmpty()) {
                    this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                }
            } else if (Source.Amazon == this.source) {
                changeViewStateTo(ViewState.PhotoList);
                if (this.currentAlbum == null || this.currentAlbum.path == null || this.currentAlbum.path.isEmpty()) {
                    this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                    DebugLog.d("CloudDriveGalleryProvider", "loginSuccess--->getRootAlbum");
                    this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                }
            } else if (Source.OneDrive == this.source) {
                // OneDrive gets the activity before its login is checked again. When logged in,
                // the adapter is reset and photos of the chosen album are requested here, before
                // the final setupGridSource call.
                OneDriveGalleryProvider oneDriveGalleryProvider = (OneDriveGalleryProvider) this.parentActivity.providers.get(Source.OneDrive);
                oneDriveGalleryProvider.setParentActivity(this.parentActivity);
                if (oneDriveGalleryProvider != null && oneDriveGalleryProvider.didLogin()) {
                    changeViewStateTo(ViewState.PhotoList);
                    this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                    if (this.mRecyclerView != null) {
                        this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                    }
                    if (this.currentAlbum == null || this.currentAlbum.path == null || this.currentAlbum.path.isEmpty()) {
                        this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                    }
                    this.parentActivity.providers.get(this.source).enumPhotos(this.currentAlbum, false);
                }
            } else if (Source.Verizon == this.source) {
                changeViewStateTo(ViewState.PhotoList);
                this.parentActivity.mixRecycleAdapters.get(this.source).clear();
                this.mRecyclerView.setAdapter(this.parentActivity.mixRecycleAdapters.get(this.source));
                if (this.currentAlbum == null || this.currentAlbum.path == null || this.currentAlbum.path.isEmpty()) {
                    this.currentAlbum = this.parentActivity.providers.get(this.source).getRootAlbum();
                }
            } else if (Source.SnapFish == this.source) {
                // SnapFish logs in through the WebView, so the soft keyboard is hidden before
                // albums are listed.
                BrowserInfo.hideSoftKeyboard(getActivity(), this.web);
                if (this.currentAlbum == null) {
                    this.currentAlbum = this.parentActivity.providers.get(Source.SnapFish).getRootAlbum();
                }
                this.parentActivity.providers.get(this.source).enumAlbums();
                changeViewStateTo(ViewState.AlbumList);
            } else {
                changeViewStateTo(ViewState.AlbumList);
            }
            setupGridSource(false);
        }
    }

    // Handles a failed login unless released or detached. A short toast is shown when there is no
    // network. After 100 ms the activity moves to the local gallery; the delay lets the current
    // call finish first. Amazon also falls back to AlbumList and refreshes, and Picasa hides its
    // spinner.
    public void loginFailed() {
        if (!(this.released || getActivity() == null)) {
            try {
                if (!BrowserInfo.isNetworkAvailable(getActivity())) {
                    CommonToast.makeText(getActivity(), R.string.DLG_TEXT_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ((SelectPhotoActivity) SelectPhotoFragmentBase.this.getActivity()).gotoLocalGallery();
                        } catch (Exception e) {
                            ErrorLog.error(e.toString());
                        }
                    }
                }, 100);
            } catch (Exception e) {
                ErrorLog.error(e.toString());
            }
            if (this.source == Source.Amazon) {
                changeViewStateTo(ViewState.AlbumList);
                if (this.parentActivity.mixRecycleAdapters != null) {
                    if (FullScreenPhotoBrowserActivity.isFullScreenBack && this.parentActivity.getCurrentSource() == this.source) {
                        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source) {
                            refreshGridSource();
                        } else {
                            refreshGrid();
                        }
                        FullScreenPhotoBrowserActivity.isFullScreenBack = false;
                        this.mRecyclerView.smoothScrollToPosition(this._longClickPos + FullScreenPhotoBrowserActivity._offsetPos);
                    } else {
                        refreshGridSource();
                    }
                }
                if (!(this.parentActivity == null || this.contentObserver == null)) {
                    this.parentActivity.getContentResolver().unregisterContentObserver(this.contentObserver);
                    return;
                }
                return;
            } else if (this.source == Source.Picasa) {
                hideProgress();
                return;
            } else {
                return;
            }
        }
    }

    // Retries login. For Google Drive and Picasa the flag makes onPageScrolled start Google
    // sign-in at once; other sources rerun their normal login flow.
    public void relogin() {
        this.googleDriveReLogin = this.source == Source.GoogleDrive || this.source == Source.Picasa;
        onPageScrolled();
    }

    // Provider callback for one album, or null when the list is complete. A top-level album is
    // added when no album is open. A child of the current album is added when its parentID equals
    // the current id. Duplicates are skipped by comparing ids with each album already in the
    // adapter. Instagram makes the album current instead.
    public void gotAlbum(Album album) {
        if (this.released) {
            transmitToOtherSource();
            return;
        }
        if (Source.Instagram == this.source) {
            if (album != null) {
                this.currentAlbum = album;
            }
        } else if ((this.currentAlbum == null && album != null && album.parentID == null) || (this.currentAlbum != null && album != null && album.parentID != null && this.currentAlbum.id != null && album.parentID.equals(this.currentAlbum.id))) {
            if (album != null) {
                boolean dup = false;
                for (int i = 0; i < this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount(); i++) {
                    if (album.id.equals(((Album) this.parentActivity.mixRecycleAdapters.get(this.source).getItem(i)).id)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    this.parentActivity.mixRecycleAdapters.get(this.source).AddAlbum(album);
                }
            } else {
                this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
            }
        }
        // Every accepted call ends the spinner and completes any pending switch to another source.
        hideProgress();
        transmitToOtherSource();
    }

    // If a previous location belongs to another source, it is cleared, this grid is hidden, and
    // the activity restores that location. Because the fields are cleared first, this runs at most
    // once per setPreviousSourceLocation.
    private void transmitToOtherSource() {
        if (this.mLatestSource != null && this.mLatestSource != this.source && this.parentActivity != null) {
            this.mLatestSource = null;
            this.mLatestAlbum = null;
            this.mRecyclerView.setVisibility(View.INVISIBLE);
            this.parentActivity._setPreviousSourceLocation();
        }
    }

    // A cover bitmap only triggers a redraw, since the adapter already holds the album. A null
    // bitmap still ends the spinner.
    public void gotCover(Album album, Bitmap coverBmp) {
        if (!this.released) {
            if (coverBmp != null) {
                this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
            }
            hideProgress();
        }
    }

    // Provider callback for one item of the current album, or a completion signal. Items from
    // another source are ignored. Both arguments null means the folder is empty, unless a relogin
    // is in progress. Folder entries arrive as Album objects and are added as albums. Photos other
    // than Picasa display their low-resolution path as the thumbnail.
    public void gotPhoto(Album album, Photo photo) {
        if (!this.released && (photo == null || photo.from == this.source)) {
            try {
                if (album == null && photo == null && !this.googleDriveReLogin) {
                    if (Source.JallaTor == this.source) {
                        // JallaTor shows its own empty-folder text.
                        TextView tvEmptyInfo = (TextView) this.emptyFolderView.findViewById(R.id.emptyPhotoViewTxtInfo);
                        if (tvEmptyInfo != null) {
                            tvEmptyInfo.setText(AppResources.getString(R.string.TXT_EMPTY_FOLDER_JALLATOR));
                        }
                    }
                    this.emptyFolderView.setVisibility(View.VISIBLE);
                    this.mRecyclerView.setVisibility(View.INVISIBLE);
                    hideProgress();
                    this.parentActivity.setenableSelectAll(false);
                    return;
                }
                // Any item arriving hides the empty-folder view left from a previous album.
                if (this.emptyFolderView != null && this.emptyFolderView.getVisibility() == 0) {
                    this.emptyFolderView.setVisibility(View.INVISIBLE);
                    this.mRecyclerView.setVisibility(View.VISIBLE);
                }
                this.googleDriveReLogin = false;
                // Items for an album other than the open one are dropped, which covers late
                // results after the user navigated away.
                if (album.id.equalsIgnoreCase(this.currentAlbum.id)) {
                    if (photo != null) {
                        if (photo instanceof Album) {
                            this.parentActivity.mixRecycleAdapters.get(this.source).AddAlbum((Album) photo);
                        } else {
                            if (!this.currentAlbum._hasPhotos) {
                                this.currentAlbum._hasPhotos = true;
                            }
                            if (Source.Picasa != photo.from) {
                                photo.thumbPath = photo.lowResPath;
                            }
                            this.parentActivity.mixRecycleAdapters.get(this.source).AddPhoto(photo);
                        }
                    } else {
                        this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
                    }
                }
                // Select-all is enabled once the open album is known to hold photos, and only if
                // it is not already on.
                if (album != null && this.currentAlbum != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && this.currentAlbum._hasPhotos && this.parentActivity != null && !this.parentActivity.isbEnableSelectAll()) {
                    this.parentActivity.setenableSelectAll(true);
                    setBottomBar();
                }
            } catch (NullPointerException e) {
                ErrorLog.error(e.toString());
            } catch (OutOfMemoryError e2) {
                System.gc();
            }
            if (album != null && this.currentAlbum != null && album.id.equalsIgnoreCase(this.currentAlbum.id)) {
                hideProgress();
            }
        }
    }

    // Thumbnail callback. The adapter already holds the photo, so a non-null bitmap only triggers
    // a redraw.
    public void gotThumb(Album album, Photo photo, Bitmap coverBmp) {
        if (!this.released && coverBmp != null) {
            this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();

        }
    }

    // Redraws the current adapter without enumerating again. It first hides the empty-folder view
    // if it is showing. Exceptions are logged.
    public void refreshGrid() {
        try {
            if (this.emptyFolderView != null && this.emptyFolderView.getVisibility() == 0) {
                this.emptyFolderView.setVisibility(View.INVISIBLE);
                this.mRecyclerView.setVisibility(View.VISIBLE);
            }
            this.parentActivity.mixRecycleAdapters.get(this.source).notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLog.error(e.toString());
        }
    }

    public void processError() {
        if (Source.Dropbox == this.source && Source.DropboxListAll == this.source) {
            if (this.parentActivity != null) {
                this.parentActivity.setenableSelectAll(false);
            }
            hideProgress();
            try {
                FragmentActivity context = getActivity();
                if (context != null) {
                    context = this.parentActivity;
                }
                // Shows a one-button warning dialog with the Dropbox error text. The button only
                // dismisses it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO).setMessage(R.string.TXT_DROP_BOX_ERROR).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Called by the media observer. It clears the Local adapter and enumerates directly, albums in
    // AlbumList or the open album's photos in PhotoList.
    public void reloadLocalSource() {
        if (!this.released) {
            switch (this.state) {
                case AlbumList:
                    showProgress();
                    this.parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                    ((LocalGalleryProvider) this.parentActivity.providers.get(Source.Local)).enumAlbumsDirectly();
                    return;
                case PhotoList:
                    showProgress();
                    this.parentActivity.mixRecycleAdapters.get(Source.Local).clear();
                    ((LocalGalleryProvider) this.parentActivity.providers.get(Source.Local)).enumPhotosDirectly(this.currentAlbum);
                    return;
                default:
                    return;
            }
        }
    }

    // Sets the stop flag that the bulk select, clear and counting loops check on every step.
    public void stopSelectAll(boolean bStopSelectAll) {
        this._stopSelectAll = bStopSelectAll;
    }

    // Animates a batch of selection changes. Visible cells get a border animation and their icon
    // redrawn, and all animations play together for 300 ms. Cells out of view, without a child
    // view or without a thumbnail are redrawn through notifyItemChanged. The positions in
    // finshUpdateList are redrawn at start, end and cancel.
    private void AnimatorsTogether(ArrayList<Integer> updateList,BORDER_IMAGE_STATUS defaultStatus,final ArrayList<Integer> finshUpdateList) {

        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animatorList = new ArrayList<Animator>();
        int width = this.parentActivity.mixRecycleAdapters.get(this.source).mImageWidth;
        for (int i =0;i < updateList.size();i++){
            // The last visible position is excluded and takes the redraw path. Example: first 10,
            // last 21: position 12 animates child index 2, and position 21 is only redrawn.
            if (updateList.get(i) < lastVisibleItemPosition && updateList.get(i) >= firstVisibleItemPosition){
                if (mLayoutManager.getChildAt(updateList.get(i) - firstVisibleItemPosition) == null){
                    this.parentActivity.mixRecycleAdapters.get(this.source).notifyItemChanged(updateList.get(i));
                }else {
                    BorderImageView borderImageView = (BorderImageView) mLayoutManager.getChildAt(updateList.get(i) - firstVisibleItemPosition).findViewById(R.id.photoThumb);

                    // The animation target is the photo's current status in the activity.
                    // defaultStatus is used only when no photo is found at that position.
                    BORDER_IMAGE_STATUS selectStatus = defaultStatus;

                    Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(updateList.get(i));
                    if (p != null){
                        selectStatus = this.parentActivity.isSelectedPhoto(p);
                    }
                    if (borderImageView != null){
                        Animator animator = borderImageView.getBorderImageViewAnimator(selectStatus,width);
                        if (animator != null) {
                            animatorList.add(animator);
                        }

                        ImageView selectImageView = (ImageView) mLayoutManager.getChildAt(updateList.get(i) - firstVisibleItemPosition).findViewById(R.id.select_status);
                        borderImageView.getSelectedStatus();
                        setImageSelectStatus(selectImageView,selectStatus);
                    }else {
                        this.parentActivity.mixRecycleAdapters.get(this.source).notifyItemChanged(updateList.get(i));
                    }
                }
            }else {
                this.parentActivity.mixRecycleAdapters.get(this.source).notifyItemChanged(updateList.get(i));
            }
        }
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0;finshUpdateList != null && i < finshUpdateList.size();i ++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0;finshUpdateList != null && i < finshUpdateList.size();i ++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0;finshUpdateList != null && i < finshUpdateList.size();i ++) {
                            parentActivity.mixRecycleAdapters.get(source).notifyItemChanged(finshUpdateList.get(i));
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }
    // Clears every photo with the given date title, scanning from currentPosition to the photo
    // count. The scan stops early once the number of successful clears equals the overall
    // selection count, meaning nothing selected is left. The changed cells then animate to
    // unselected on the UI thread.
    public void OnClearAllSameDateTileFromCurrentAlbum(String theDateTile,int currentPosition) {
        int startIndex = currentPosition;
        this._stopSelectAll = false;
        ArrayList<Integer> updateList = new ArrayList();
        if (this.state == ViewState.PhotoList || this.source == Source.Dropbox || this.source == Source.DropboxListAll || this.source == Source.OneDrive || this.source == Source.GoogleDrive || this.source == Source.Amazon || this.source == Source.Verizon) {
            int lastVisibileItemPos = this.parentActivity.getPhotoDataSource().size();
            int photoCount = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            int albumCount = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            for (int photoIndex = startIndex; photoIndex < photoCount && !this._stopSelectAll; photoIndex++) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(photoIndex);
                if (!(p == null || p.isDateTile || TextUtils.isEmpty(p.dateTitle) || !p.dateTitle.equalsIgnoreCase(theDateTile))) {
                    if (OnClearSelectionPhotoItem(albumCount + photoIndex)) {
                        lastVisibileItemPos--;
                    }
                    updateList.add(albumCount + photoIndex);
                    // Example: 3 photos selected in total; after the third successful clear the
                    // counter reaches 0 and the scan stops.
                    if (lastVisibileItemPos == 0) {
                        break;
                    }
                }
            }
        }
        if (this.parentActivity != null) {
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(updateList, BORDER_IMAGE_STATUS.NONE_SELECTED, null);
                    setBottomBar();
                    parentActivity.invalidateOptionsMenu();
                }
            });
        }
    }

    // Clears every photo in the open album, with the same early stop once the overall selection
    // count is used up. Date tile positions are collected separately so their headers are redrawn
    // around the animation.
    public void OnClearAllFromCurrentAlbum() {
        this._stopSelectAll = false;
        ArrayList<Integer> updateList = new ArrayList();
        ArrayList<Integer> dateTitleList = new ArrayList();
        if (this.state == ViewState.PhotoList || this.source == Source.Dropbox || this.source == Source.DropboxListAll || this.source == Source.OneDrive || this.source == Source.GoogleDrive || this.source == Source.Amazon || this.source == Source.Verizon) {
            int photoIndex;
            int lastVisibileItemPos = this.parentActivity.getPhotoDataSource().size();
            int photoCount = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            int albumCount = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            photoIndex = 0;
            while (photoIndex < photoCount && !this._stopSelectAll) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(photoIndex);
                if (p != null) {
                    if (p.isDateTile) {
                        dateTitleList.add(albumCount + photoIndex);
                    } else {
                        if (OnClearSelectionPhotoItem(albumCount + photoIndex)) {
                            lastVisibileItemPos--;
                        }
                        updateList.add(albumCount + photoIndex);
                        if (lastVisibileItemPos == 0) {
                            break;
                        }
                    }
                }
                photoIndex++;
            }
        }
        if (this.parentActivity != null) {
            final ArrayList<Integer> finalDateTitleList = dateTitleList;
            final ArrayList<Integer> finalUpdateList = updateList;
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(finalUpdateList, BORDER_IMAGE_STATUS.NONE_SELECTED, finalDateTitleList);
                    setBottomBar();
                    parentActivity.invalidateOptionsMenu();
                }
            });
        }
    }

    // Clears one adapter position through the activity and returns its answer. A date tile returns
    // true without change. A null item, missing adapters or an exception give false.
    private boolean OnClearSelectionPhotoItem(int index) {
        try {
            if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                return false;
            }
            Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(index);
            if (p != null) {
                if (p.isDateTile) {
                    return true;
                }
                return this.parentActivity.onPhotoIsUnselected(this.currentAlbum.name, p, this.currentAlbum);
            }
            return false;
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
            return false;
        }
    }

    // Counts the run of photos sharing a date title from start. It stops at the first photo
    // without a title or with a different one, and date tiles and null items are skipped. Example:
    // titles A, A, tile, A, B from start 0 give 3.
    public int getItemCountSameDateTitle(String theDateTile,int start) {
        int iTotalCount = 0;
        if (ViewState.PhotoList == this.state || Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            int photoCount = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            for (int i = start; i < photoCount && !this._stopSelectAll; i++) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(i);
                if (p != null && !p.isDateTile) {
                    if (TextUtils.isEmpty(p.dateTitle) || !p.dateTitle.equalsIgnoreCase(theDateTile)) {
                        return iTotalCount;
                    }
                    iTotalCount++;
                }
            }
        }
        return iTotalCount;
    }

    // Selects every photo with the given date title. Each photo is checked by the activity. A
    // confirm result stops the loop and shows a dialog whose first listener calls
    // onSelectAllClicked and whose second dismisses and calls onNextPressed. A cannot-select
    // dialog result also stops the loop. Selectable photos are animated together afterwards.
    public void OnSelectAllSameDateTitleFromCurrentAlbum(String theDateTile) {
        this._stopSelectAll = false;
        if (ViewState.PhotoList == this.state || Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            int albumCount = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int photoCount = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            ArrayList<Integer> updateList = new ArrayList<>();
            int photoIndex = 0;
            while (photoIndex < photoCount && !this._stopSelectAll) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(photoIndex);
                if (!(p == null || p.isDateTile || TextUtils.isEmpty(p.dateTitle) || !p.dateTitle.equalsIgnoreCase(theDateTile))) {
                    PhotoWillSelectReturnType ret = OnSelectPhotoItem(albumCount + photoIndex, this.parentActivity);
                    if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                        final SelectPhotoActivity selectPhotoActivity = this.parentActivity;
                        DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SelectPhotoFragmentBase.this.parentActivity.onSelectAllClicked();
                            }
                        };
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                SelectPhotoFragmentBase.this.parentActivity.onNextPressed();
                            }
                        };
                        SelectPhotoActivity.showConfirmDialog(ret, selectPhotoActivity, dialogCallback, onClickListener);
                        break;
                    } else if (ret == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                        break;
                    } else if (ret != null && ret.isSelectable()) {
                        updateList.add(albumCount + photoIndex);
                    }
                }
                photoIndex++;
            }
            final ArrayList<Integer> finalUpdateList = updateList;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(finalUpdateList, BORDER_IMAGE_STATUS.PAGE_SELECTED,null);
                }
            });
        }
        // Select-all and the bottom bar are refreshed even when the state check above skipped the
        // loop.
        this.parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    // Selects every photo of the open album with the same stopping rules as the date-group
    // version. Each selected photo also becomes the album's latestPosition, so the last one
    // selected is the anchor for drags and restores. Date tile positions are collected for a
    // redraw around the animation.
    public void OnSelectAllFromCurrentAlbum() {
        AorBTestHelper.trackPhotoSelected();
        this._stopSelectAll = false;
        ArrayList<Integer> updateList = new ArrayList();
        ArrayList<Integer> dateTitleList = new ArrayList();
        if (ViewState.PhotoList == this.state || Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            int albumCount = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int photoCount = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            int photoIndex = 0;
            while (photoIndex < photoCount && !this._stopSelectAll) {
                try {
                    Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(photoIndex);
                    if (p != null) {
                        if (p.isDateTile) {
                            dateTitleList.add(albumCount + photoIndex);
                        } else {
                            PhotoWillSelectReturnType ret = OnSelectPhotoItem(albumCount + photoIndex, this.parentActivity);
                            if (ret == PhotoWillSelectReturnType.ASK_CONFIRM_SELECT) {
                                final SelectPhotoActivity selectPhotoActivity = this.parentActivity;
                                DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        SelectPhotoFragmentBase.this.parentActivity.onSelectAllClicked();
                                    }
                                };
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        SelectPhotoFragmentBase.this.parentActivity.onNextPressed();
                                    }
                                };
                                SelectPhotoActivity.showConfirmDialog(ret, selectPhotoActivity, dialogCallback, onClickListener);
                                break;
                            } else if (ret == PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG) {
                                break;
                            } else if (ret != null && ret.isSelectable()) {
                                updateList.add(albumCount + photoIndex);
                                this.currentAlbum.latestPosition = albumCount + photoIndex;
                                Album album = this.currentAlbum;
                                if (this.source == Source.DropboxListAll) {
                                    album.from = Source.DropboxListAll;
                                }
                                this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).setOperatedPosition(this.source == Source.DropboxListAll ? album : this.currentAlbum);
                                if (this.source == Source.DropboxListAll) {
                                    this.parentActivity.setLatestPosition(album);
                                } else {
                                    this.parentActivity.setLatestPosition(this.currentAlbum);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.error(e.toString());
                }
                photoIndex++;
            }
            final ArrayList<Integer> finalDateTitleList = dateTitleList;
            final ArrayList<Integer> finalUpdateList = updateList;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AnimatorsTogether(finalUpdateList, BORDER_IMAGE_STATUS.PAGE_SELECTED,
                                            finalDateTitleList);
                }
            });
        }
    }

    // Lets other classes turn select-all on and redraw the bottom bar after changing the
    // selection.
    public void updateBottomBar() {
        this.parentActivity.setenableSelectAll(true);
        setBottomBar();
    }

    // Tries to select the item at index and returns the activity's verdict. Null items and missing
    // adapters give CANNOT_SELECT, and a date tile gives CAN_SELECT without changes. A photo
    // already selected on another page asks the user first: it returns CANNOT_SELECT now, and
    // onPhotoSelected runs only if the alert's listener is triggered.
    private PhotoWillSelectReturnType OnSelectPhotoItem(int index, Activity context) {
        try {
            if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                return PhotoWillSelectReturnType.CANNOT_SELECT;
            }
            final Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(index);
            if (p == null || p.isDateTile) {
                if (p == null || !p.isDateTile) {
                    return PhotoWillSelectReturnType.CANNOT_SELECT;
                }
                return PhotoWillSelectReturnType.CAN_SELECT;
            }
            PhotoWillSelectReturnType ret = this.parentActivity.checkPhotoAddValid(this.currentAlbum.name, p, context);
            if (ret.isSelectable()) {
                if (this.parentActivity.isSelectedPhoto(p) == BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED) {
                    this.parentActivity.alertAlreadySelectMessageByContext(context, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SelectPhotoFragmentBase.this.parentActivity.onPhotoSelected(SelectPhotoFragmentBase.this.currentAlbum.name, p);
                        }
                    });
                    return PhotoWillSelectReturnType.CANNOT_SELECT;
                }
                // Only a selectable, not yet selected photo is added immediately.
                this.parentActivity.onPhotoSelected(this.currentAlbum.name, p);
            }
            return ret;
        } catch (Exception e) {
            ErrorLog.sendExceptionToGA(e);
            return PhotoWillSelectReturnType.CANNOT_SELECT;
        }
    }

    public Source getSource() {
        return this.source;
    }

    public ViewState getState() {
        return this.state;
    }

    public void setenableSelectAll(boolean enble) {
        this.parentActivity.setenableSelectAll(enble);
    }

    // Provider callback when an album finishes loading. It turns select-all on or off, reopens a
    // saved location in recent mode, and restores the scroll position from the matching selected
    // album. It also completes any pending source switch and marks the Dropbox sub-views
    // initialized. It always returns false.
    public boolean finishGotAlbum(Album album) {
        Album rootAlbum=null;
        if (this.released) {
            transmitToOtherSource();
            return false;
        }
        // Select-all is turned on only when the finished album is the open one and holds photos.
        if (album == null || this.currentAlbum == null || !album.id.equalsIgnoreCase(this.currentAlbum.id) || !this.currentAlbum._hasPhotos) {
            if (this.parentActivity != null) {
                this.parentActivity.setenableSelectAll(false);
            }
        } else {
            if (this.parentActivity != null) {
                this.parentActivity.setenableSelectAll(true);
            }
            setBottomBar();
        }
        if (this.parentActivity != null) {
            rootAlbum = this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).getRootAlbum();
        }
        if (this.parentActivity.isRecentMode() && this.source != Source.DropboxListAll) {
            boolean usingWebView;
            boolean isAlbum = false;
            if (Source.Facebook != this.source && Source.Flickr != this.source && Source.JallaTor != this.source && Source.Picasa != this.source && Source.SnapFish != this.source && Source.OneDrive != this.source && Source.GoogleDrive != this.source && Source.Verizon != this.source) {
                usingWebView = false;
            } else {
                usingWebView = true;
            }
            // In recent mode, a completion signal with no album reopens the saved album of this
            // source in PhotoList when the rule for that source matches, then returns. OneDrive
            // and Google Drive require the saved album's parent to be the root; the other listed
            // sources always match.
            if (this.source != Source.Local && usingWebView && this.mLatestSource == this.source && this.mLatestAlbum != null && album == null) {
                if (Source.Dropbox == this.mLatestSource || Source.Verizon == this.mLatestSource) {
                    isAlbum = this.mLatestAlbum.parentID != null && this.mLatestAlbum.parentID.compareToIgnoreCase(rootAlbum.id) == 0;
                } else if (Source.OneDrive == this.mLatestSource || Source.GoogleDrive == this.mLatestSource) {
                    isAlbum = this.mLatestAlbum.parentID != null && this.mLatestAlbum.parentID.equalsIgnoreCase(rootAlbum.id);
                } else if (usingWebView && album == null) {
                    isAlbum = true;
                }
                if (isAlbum) {
                    changeViewStateTo(ViewState.PhotoList);
                    this.currentAlbum = this.mLatestAlbum;
                    this.mLatestAlbum = null;
                    setupGridSource(false);
                    return false;
                }
            }

            // Copies the remembered scroll position from the activity's selected album with the
            // same source and id, so the grid returns to where the user last selected.
            Iterator<Album> iterator = this.parentActivity.getSelectedAlbums().iterator();
            while (iterator.hasNext()) {
                Album selectedAlbum = iterator.next();
                if (this.currentAlbum != null && selectedAlbum != null && selectedAlbum.from == this.currentAlbum.from && selectedAlbum.id != null && this.currentAlbum.id != null && selectedAlbum.id.equalsIgnoreCase(this.currentAlbum.id)) {
                    this.currentAlbum.latestPosition = selectedAlbum.latestPosition;
                    break;
                }
            }
        }
        if (this.currentAlbum == null) {
            return false;
        }
        if (this.source == Source.DropboxListAll) {
            ArrayList<Album> selectedAlbums = this.parentActivity.getSelectedAlbums();
            if (this.currentAlbum.from != this.source) {
                this.currentAlbum.from = this.source;
            }
            for (Album selectedAlbum : selectedAlbums) {
                if (this.currentAlbum != null && selectedAlbum != null && selectedAlbum.from == this.currentAlbum.from && selectedAlbum.id != null && this.currentAlbum.id != null && selectedAlbum.id.equalsIgnoreCase(this.currentAlbum.id)) {
                    this.currentAlbum.latestPosition = selectedAlbum.latestPosition;
                    break;
                }
            }

        }
        // An unset position (-1) becomes 0, the top of the grid, for every source.
        if (-1 == this.currentAlbum.latestPosition) {
            if (Source.Local == this.currentAlbum.from) {
                this.currentAlbum.latestPosition = 0;
            } else {
                this.currentAlbum.latestPosition = 0;
            }
        }
        if (this.mRecyclerView != null) {
            // Local and Picasa albums whose position is below two rows of thumbnails only
            // smooth-scroll to the top. Other cases jump straight to the saved position. With 4
            // columns: Local at 5 scrolls to 0, Local at 20 jumps to 20, and Dropbox at 3 jumps to
            // 3.
            if (!((this.source != Source.Local && this.source != Source.Picasa) || this.currentAlbum == null || this.currentAlbum.latestPosition >= cPreferredThumbCount * 2)) {
                if (!(this.currentAlbum.latestPosition == -1 || this.currentAlbum.latestPosition == 0)) {
                    this.mRecyclerView.smoothScrollToPosition(0);
                }
            } else if (!(this.currentAlbum.latestPosition == -1 || this.currentAlbum.latestPosition == 0)) {
                this.mRecyclerView.smoothScrollToPosition(0);
                this.mRecyclerView.scrollToPosition(this.currentAlbum.latestPosition);
            }
        }
        transmitToOtherSource();
        if (album != null && this.currentAlbum != null && album.id.equalsIgnoreCase(this.currentAlbum.id) && this.currentAlbum._hasPhotos && this.parentActivity != null) {
            this.parentActivity.setenableSelectAll(true);
            setBottomBar();
        }
        
        
        // A completed album (non-null) marks the matching Dropbox sub-view as initialized in the
        // host fragment.
        if (this.source == Source.Dropbox && this.mDropboxParentFragment != null && album != null) {
            this.mDropboxParentFragment.subView2Initialized = true;
        } else if (this.source == Source.DropboxListAll && this.mDropboxParentFragment != null && album != null) {
            this.mDropboxParentFragment.subViewInitialized = true;
        }
        return false;
    }

    // Number of photos selected across all albums, as held by the activity.
    protected int getAllSelectedCount() {
        return this.parentActivity.getPhotoDataSource().size();
    }

    // Counts photos of the open list that are in the cart. Local photos are looked up by path as
    // the group id. Other photos are looked up by path, and then by photo id for the listed folder
    // sources. Folder entries are skipped, and with the Verizon source every item whose class ends
    // in "Album" is skipped.
    public int getCurAlbumSelectedCount() {
        boolean isDropboxList;
        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            isDropboxList = true;
        } else {
            isDropboxList = false;
        }
        if (ViewState.PhotoList == this.state || isDropboxList) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            int iCount = 0;
            for (int i = 0; i < n; i++) {
                if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                    return iCount;
                }
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                if (!(p == null || p.isDateTile)) {
                    if (Source.Local == p.from) {
                        if (Cart.getInstance().getItemByGroupId(p.path) != null) {
                            iCount++;
                        }
                    } else if ((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && p.getClass().getName().endsWith("Album")) {
                        continue;
                    } else if (Cart.getInstance().getItemByGroupId(p.path) != null) {
                        iCount++;
                    } else if ((Source.OneDrive == p.from || Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.Verizon == this.source) && Cart.getInstance().getItemByPhotoId(p.id) != null) {
                        iCount++;
                    }
                }
            }
            return iCount;
        }
        return 0;
    }

    // Returns false as soon as one photo with this date title is missing from the cart; otherwise
    // true. A title with no photos also gives true, and so does a non-folder source outside
    // PhotoList.
    public boolean isSameTitleAllSelected(String theDateTile) {
        boolean isDropboxList;
        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            isDropboxList = true;
        } else {
            isDropboxList = false;
        }
        if (ViewState.PhotoList == this.state || isDropboxList) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            for (int i = 0; i < n; i++) {
                if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                    break;
                }
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                if (!(p == null || p.isDateTile || TextUtils.isEmpty(p.dateTitle) || !p.dateTitle.equalsIgnoreCase(theDateTile))) {
                    if (Source.Local == p.from) {
                        if (Cart.getInstance().getItemByGroupId(p.path) == null) {
                            return false;
                        }
                    } else if ((Source.Dropbox != p.from && Source.DropboxListAll != p.from && Source.GoogleDrive != p.from && Source.Amazon != p.from && Source.OneDrive != p.from && Source.Verizon != this.source) || !p.getClass().getName().endsWith("Album")) {
                        CartItem cartItem = Cart.getInstance().getItemByGroupId(p.path);
                        if (cartItem == null && (Source.OneDrive == p.from || Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.Verizon == this.source)) {
                            cartItem = Cart.getInstance().getItemByPhotoId(p.id);
                        }
                        if (cartItem == null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // Finds the photo in the open list that was added to the cart most recently, by comparing
    // addedTime. It returns its index counted from the first photo row, date tiles included.
    // Example: added times 5, 9, 7 at indexes 0 to 2 give 1. No selected photo, an empty list or a
    // single tile gives 0.
    public int getLatestSelectedPhotoPosition() {
        boolean isDropboxList;
        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            isDropboxList = true;
        } else {
            isDropboxList = false;
        }
        if ((ViewState.PhotoList == this.state || isDropboxList) && this.parentActivity != null && this.parentActivity.mixRecycleAdapters != null) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            if (n == 0) {
                return 0;
            }
            if (n == 1) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + 0);
                if (p == null || p.isDateTile) {
                    return 0;
                }
            }
            long timeStamp = 0L;
            int i = 0;
            for (int iSelected = 0; iSelected < n && !this._stopSelectAll; iSelected++) {

                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + iSelected);
                if(p==null||p.isDateTile){
                    continue;
                }
                if (Source.Local == p.from) {
                    CartItem cartItem = Cart.getInstance().getItemByGroupId(p.path);
                    if (cartItem != null && timeStamp < cartItem.getSelectedPhoto().addedTime) {
                        timeStamp = cartItem.getSelectedPhoto().addedTime;
                        i = iSelected;
                    }
                } else if ((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && p.getClass().getName().endsWith("Album")) {
                    continue;
                } else {
                    CartItem cartItem = Cart.getInstance().getItemByGroupId(p.path);
                    if (cartItem != null) {
                        if (timeStamp < cartItem.getSelectedPhoto().addedTime) {
                            timeStamp = cartItem.getSelectedPhoto().addedTime;
                            i = iSelected;
                        }
                    } else if (Source.OneDrive == p.from || Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.Verizon == this.source) {
                        CartItem cartItemByPhotoId = Cart.getInstance().getItemByPhotoId(p.id);
                        if (cartItemByPhotoId != null && timeStamp < cartItemByPhotoId.getSelectedPhoto().addedTime) {
                            timeStamp = cartItemByPhotoId.getSelectedPhoto().addedTime;
                            i = iSelected;
                        }
                    }
                }

            }


            return i;
        }
        return 0;
    }

    // Key under which the book data source stores a photo: the id for the remote sources listed,
    // including Picasa, and the path for all others.
    private String getDataSourceKeyBySourceType(Photo p) {
        String key = p.path;
        if (p.from == Source.OneDrive || p.from == Source.Dropbox || p.from == Source.DropboxListAll || p.from == Source.GoogleDrive || p.from == Source.Amazon || p.from == Source.Verizon || p.from == Source.Picasa) {
            return p.id;
        }
        return key;
    }

    // True when the open list has a photo that is in the cart but not yet in the book data source.
    // Such a photo is the only kind delete-all acts on here. Local photos are looked up by path
    // and the other photos by photo id; folder entries are skipped.
    public boolean IsCurrentAlbumExistNewSelected() {
        boolean isDropboxList;
        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            isDropboxList = true;
        } else {
            isDropboxList = false;
        }
        if ((ViewState.PhotoList == this.state || isDropboxList) && this.parentActivity != null && this.parentActivity.mixRecycleAdapters != null) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            if (n == 0) {
                return false;
            }
            if (n == 1) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + 0);
                if (p == null || p.isDateTile) {
                    return false;
                }
            }
            int i = 0;
            while (i < n && !this._stopSelectAll) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                if (!(p == null || p.isDateTile)) {
                    if (Source.Local == p.from) {
                        CartItem selectedPhoto = Cart.getInstance().getItemByGroupId(p.path);
                        String key = getDataSourceKeyBySourceType(p);
                        if (selectedPhoto != null && !this.parentActivity.getBookPhotoDataSource().contains(key)) {
                            return true;
                        }
                    } else if ((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && p.getClass().getName().endsWith("Album")) {
                        i++;
                        continue;
                    } else if (Cart.getInstance().getItemByPhotoId(p.id) != null) {
                        String key = getDataSourceKeyBySourceType(p);
                        if (!this.parentActivity.getBookPhotoDataSource().contains(key)) {
                            return true;
                        }
                    } else if ((Source.OneDrive == p.from || Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.Verizon == this.source) && Cart.getInstance().getItemByPhotoId(p.id) != null) {
                        String key = getDataSourceKeyBySourceType(p);
                        if (!this.parentActivity.getBookPhotoDataSource().contains(key)) {
                            return true;
                        }
                    }
                }
                i++;
            }
        }
        return false;
    }

    // True only when every photo of the open list is in the cart, found by path and then by photo
    // id for the listed remote sources. An empty list or one holding just a date tile gives false.
    // A non-folder source outside PhotoList gives true.
    public boolean IsCurAlbumAllSelected() {
        boolean isDropboxList;
        if (Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            isDropboxList = true;
        } else {
            isDropboxList = false;
        }
        if ((ViewState.PhotoList == this.state || isDropboxList) && this.parentActivity != null && this.parentActivity.mixRecycleAdapters != null) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            if (n == 0) {
                return false;
            }
            if (n == 1) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + 0);
                if (p == null || p.isDateTile) {
                    return false;
                }
            }
            for (int i = 0; i < n && !this._stopSelectAll; i++) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                if (!(p == null || p.isDateTile)) {
                    if (Source.Local == p.from) {
                        if (Cart.getInstance().getItemByGroupId(p.path) == null) {
                            return false;
                        }
                    } else if ((Source.Dropbox != p.from && Source.DropboxListAll != p.from && Source.GoogleDrive != p.from && Source.Amazon != p.from && Source.OneDrive != p.from && Source.Verizon != this.source) || !p.getClass().getName().endsWith("Album")) {
                        CartItem cartItem = Cart.getInstance().getItemByGroupId(p.path);
                        if (cartItem == null && (Source.OneDrive == p.from || Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.Verizon == this.source)) {
                            cartItem = Cart.getInstance().getItemByPhotoId(p.id);
                        }
                        if (cartItem == null) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    // True when PhotoList holds at least one real photo: any Local item, or an item whose class
    // name ends in "Photo". Folder entries therefore do not count.
    public boolean IsCurAlbumExistPhotos() {
        if (ViewState.PhotoList != this.state) {
            return false;
        }
        int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
        int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
        for (int i = 0; i < n && !this._stopSelectAll; i++) {
            if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                return false;
            }
            Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
            if (!(p == null || p.isDateTile)) {
                if (Source.Local == p.from) {
                    return true;
                }
                if (this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i).getClass().getName().endsWith("Photo")) {
                    return true;
                }
            }
        }
        return false;
    }

    // Opens the full-screen browser at the most recently selected photo. The URL list is built
    // first, and an empty list or AlbumList opens nothing. This fragment is registered as the
    // browser's selection manager. It always returns false.
    public boolean GotoFullScreenPreview() {
        try {
            if (ViewState.AlbumList == this.state) {
                return false;
            }
            this.fullScreenUrls = _getPhotoUrls();
            if (this.fullScreenUrls == null || this.fullScreenUrls.size() <= 0) {
                return false;
            }
            Intent intent = new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle bundle = new Bundle();
            int latestPositon = getLatestSelectedPhotoPosition();
            
            bundle.putInt("CurrentPosition", latestPositon);
            bundle.putInt("SelectedItems", getAllSelectedCount());
            boolean isSingleMode = this.parentActivity.isSingleSelectMode() || this.parentActivity.isSingleNoDuplicateSelectMode();
            
            bundle.putBoolean("singlemode", isSingleMode);
            intent.putExtras(bundle);
            intent.addCategory("android.intent.category.DEFAULT");
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            return false;

        } catch (Exception e) {
            ErrorLog.error(e.toString());
            return false;
        }
    }

    // Opens the browser at a given adapter position. -1 means the first fully visible item, moving
    // forward past folder entries. The position is kept in _longClickPos for the return scroll,
    // then converted to the photo's index in the URL list.
    public boolean GotoFullScreenPreview(int position) {
        try {
            if (-1 == position) {
                position = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(position);
                while ((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && this.parentActivity.mixRecycleAdapters.get(this.source).getItem(position).getClass().getName().endsWith("Album")) {
                    position++;
                }
            }
            if (ViewState.AlbumList == this.state) {
                return false;
            }
            this._longClickPos = position;
            this.fullScreenUrls = _getPhotoUrls();
            if (this.fullScreenUrls == null || this.fullScreenUrls.size() <= 0) {
                return false;
            }
            // The browser indexes the URL list, which has no date tiles or folders, so the adapter
            // position has to be converted.
            position = _reCorrectPositionFromPhoto(this.parentActivity.mixRecycleAdapters.get(this.source).getItem(position));
            Intent intent = new Intent(getActivity(), FullScreenPhotoBrowserActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("CurrentPosition", position);
            bundle.putInt("SelectedItems", getAllSelectedCount());
            bundle.putBoolean("singlemode", this.parentActivity.isSingleSelectMode() || this.parentActivity.isSingleNoDuplicateSelectMode());
            intent.putExtras(bundle);
            intent.addCategory("android.intent.category.DEFAULT");
            FullScreenPhotoBrowserActivity.setSelectStatusManager(this);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            return false;

        } catch (Exception e) {
            ErrorLog.error(e.toString());
            return false;
        }
    }

    // Adds to position + background the number of date tiles found in the background items after
    // position, counted from the album offset. Example: position 4, background 3, one tile among
    // adapter items 4 to 6 with no albums gives 8.
    private int _reCorrectPositionFullScreen(int position, int background) {
        int ret = position + background;
        int j = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount() + position;
        int start = j;
        while (j < start + background) {
            Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(j);
            if (p != null && p.isDateTile) {
                ret++;
            }
            j++;
        }
        return ret;
    }

    // Converts a photo to its index in the URL list from _getPhotoUrls by counting the rows before
    // it, minus date tiles and folder entries. Example: tile, A, B with cur B gives 1. Local
    // matches by path and others by low-resolution path. A photo not found yields the count of
    // remaining rows.
    private int _reCorrectPositionFromPhoto(Photo cur) {
        int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
        int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
        int offset = 0;
        int i = m;
        while (i < m + n) {
            Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(i);
            if (p != null) {
                if (p.isDateTile) {
                    offset--;
                } else if (p.from == Source.Local) {
                    if (p.path.compareToIgnoreCase(cur.path) == 0) {
                        return offset;
                    }
                } else if ((p.from == Source.Dropbox || p.from == Source.DropboxListAll || p.from == Source.GoogleDrive || p.from == Source.Amazon || p.from == Source.OneDrive || this.source == Source.Verizon) && p.getClass().getName().endsWith("Album")) {
                    offset--;
                } else if (p.lowResPath.compareToIgnoreCase(cur.lowResPath) == 0) {
                    return offset;
                }
            }
            i++;
            offset++;
        }
        return offset;
    }

    // Builds the browser's URL list in grid order without date tiles and folder entries. Local
    // photos use path, Instagram uses pathFallBack and other sources use lowResPath.
    // _getItemPositionFromUrl matches the same fields back. It returns null if the activity goes
    // away mid-scan.
    private ArrayList<String> _getPhotoUrls() {
        ArrayList<String> fullScreenUrls = new ArrayList();
        if (this.state == ViewState.PhotoList || Source.Dropbox == this.source || Source.DropboxListAll == this.source || Source.OneDrive == this.source || Source.GoogleDrive == this.source || Source.Amazon == this.source || Source.Verizon == this.source) {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            for (int i = 0; i < n; i++) {
                try {
                    if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
                        return null;
                    }
                    Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                    if (!(p == null || p.isDateTile)) {
                        if (Source.Local == p.from) {
                            fullScreenUrls.add(p.path);
                        } else if ((Source.Dropbox != p.from && Source.DropboxListAll != this.source && Source.GoogleDrive != p.from && Source.Amazon != p.from && Source.OneDrive != p.from && Source.Verizon != this.source) || !p.getClass().getName().endsWith("Album")) {
                            if (p.from == Source.Instagram) {
                                fullScreenUrls.add(p.pathFallBack);
                            } else {
                                fullScreenUrls.add(p.lowResPath);
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLog.sendExceptionToGA(e);
                }
            }
        }
        return fullScreenUrls;
    }

    // Selection status reported to the browser for a URL. The photo must be in the cart by photo
    // id. It is OTHER_PAGE_SELECTED when the book data source already holds its key and
    // PAGE_SELECTED otherwise. Unknown URLs and folder entries give NONE_SELECTED.
    public BORDER_IMAGE_STATUS isItemSelected(String thePhotoPath) {
        if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        int index = _getItemPositionFromUrl(thePhotoPath);
        if (index == -1) {
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(index);
        if (p == null) {
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        if ((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.Amazon == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && p.getClass().getName().endsWith("Album")) {
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        String key = getDataSourceKeyBySourceType(p);
        if (Cart.getInstance().getItemByPhotoId(p.id) == null) {
            return BORDER_IMAGE_STATUS.NONE_SELECTED;
        }
        if (this.parentActivity.getBookPhotoDataSource().contains(key)) {
            return BORDER_IMAGE_STATUS.OTHER_PAGE_SELECTED;
        }
        return BORDER_IMAGE_STATUS.PAGE_SELECTED;
    }

    // Selects the photo behind a browser URL through OnSelectPhotoItem and records its index as
    // the album's latestPosition. An unknown URL gives CANNOT_SELECT. Select-all and the bottom
    // bar are turned on if they were off.
    public PhotoWillSelectReturnType selectItem(String thePhotoPath, Activity context) {
        AorBTestHelper.trackPhotoSelected();
        int index = _getItemPositionFromUrl(thePhotoPath);
        if (-1 == index) {
            return PhotoWillSelectReturnType.CANNOT_SELECT;
        }
        PhotoWillSelectReturnType ret = OnSelectPhotoItem(index, context);
        ret.isSelectable();
        if (this.currentAlbum != null && this.parentActivity != null) {
            this.currentAlbum.latestPosition = index;
            Album album = this.currentAlbum;
            if (this.source == Source.DropboxListAll) {
                album.from = Source.DropboxListAll;
            }
            this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).setOperatedPosition(this.source == Source.DropboxListAll ? album : this.currentAlbum);
            if (this.source == Source.DropboxListAll) {
                this.parentActivity.setLatestPosition(album);
            } else {
                this.parentActivity.setLatestPosition(this.currentAlbum);
            }
        }
        if (this.parentActivity != null && !this.parentActivity.isbEnableSelectAll()) {
            this.parentActivity.setenableSelectAll(true);
            setBottomBar();
        }
        return ret;
    }

    // Clears the photo behind a browser URL and records its index as latestPosition. It returns
    // false only when the activity refused to clear. An unknown URL still returns true.
    public boolean deSelectItem(String thePhotoPath) {
        int index = _getItemPositionFromUrl(thePhotoPath);
        if (index != -1) {
            if (!OnClearSelectionPhotoItem(index)) {
                return false;
            }
            if (this.currentAlbum != null) {
                this.currentAlbum.latestPosition = index;
                Album album = this.currentAlbum;
                if (this.source == Source.DropboxListAll) {
                    album.from = Source.DropboxListAll;
                }
                this.parentActivity.providers.get(this.source == Source.DropboxListAll ? Source.Dropbox : this.source).setOperatedPosition(this.source == Source.DropboxListAll ? album : this.currentAlbum);
                if (this.source == Source.DropboxListAll) {
                    this.parentActivity.setLatestPosition(album);
                } else {
                    this.parentActivity.setLatestPosition(this.currentAlbum);
                }
            }
        }
        if (this.parentActivity != null && !this.parentActivity.isbEnableSelectAll()) {
            this.parentActivity.setenableSelectAll(true);
            setBottomBar();
        }
        return true;
    }

    // Called when the browser finishes. Single-select mode closes the picker and other modes move
    // to the next step. It always returns true.
    public boolean onFinished() {
        if (this.parentActivity.isSingleSelectMode()) {
            this.parentActivity.dismiss(null);
        } else {
            this.parentActivity.onNextPressed();
        }
        return true;
    }

    public ArrayList<String> getImageUrls() {
        return this.fullScreenUrls;
    }

    // Finds the adapter position for a URL by comparing case-insensitively. Local matches on path,
    // Instagram on path or pathFallBack, and others on lowResPath. Local matches return i counted
    // from the first photo row, while other matches add the album count m. It returns -1 when
    // nothing matches or on an exception, and 0 when the adapters are missing.
    private int _getItemPositionFromUrl(String thePhotoPath) {
        int i = 0;
        if (this.parentActivity == null || this.parentActivity.mixRecycleAdapters == null) {
            return 0;
        }
        try {
            int m = this.parentActivity.mixRecycleAdapters.get(this.source).getAlbumCount();
            int n = this.parentActivity.mixRecycleAdapters.get(this.source).getPhotoCount();
            while (i < n) {
                Photo p = this.parentActivity.mixRecycleAdapters.get(this.source).getItem(m + i);
                if (!(p == null || p.isDateTile)) {
                    if (Source.Local == p.from) {
                        if (p.path.compareToIgnoreCase(thePhotoPath) == 0) {
                            return i;
                        }
                    } else if (!((Source.Dropbox == p.from || Source.DropboxListAll == p.from || Source.GoogleDrive == p.from || Source.OneDrive == p.from || Source.Verizon == this.source) && p.getClass().getName().endsWith("Album"))) {
                        if (p.from == Source.Instagram) {
                            if (p.path.compareToIgnoreCase(thePhotoPath) == 0 || p.pathFallBack.compareToIgnoreCase(thePhotoPath) == 0) {
                                return m + i;
                            }
                        } else if (p.lowResPath.compareToIgnoreCase(thePhotoPath) == 0) {
                            return m + i;
                        }
                    }
                }
                i++;
            }
            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // Compares the default display's width and height in pixels; a square display counts as
    // portrait.
    public boolean isLandscape() {
        Display display = ((WindowManager) getActivity().getSystemService("window")).getDefaultDisplay();
        DisplayMetrics mertics = new DisplayMetrics();
        display.getMetrics(mertics);
        int widthPixels = mertics.widthPixels;
        int heightPixels = mertics.heightPixels;
        DebugLog.d("SelectPhotoFragment", "isLandscape--->metrics = (" + widthPixels + ", " + heightPixels + ")");
        return widthPixels > heightPixels;
    }

    // Picks the column count and thumbnail size. In landscape it uses 8 columns across the long
    // side; in portrait it uses 4 columns across the short side minus 4 pixels. For 1080×1920
    // portrait that is (1080-4)/4 = 269 px; for 1920×1080 landscape it is 1920/8 = 240 px. It also
    // arranges the empty-folder texts by grid height.
    private void updateLayout(int width, int height) {
        if (this.mRecyclerView != null && getActivity() != null) {
            if (isLandscape()) {
                this.longScreenSlide = width;
                this.shortScreenSlide = height;
                cPreferredThumbCount = 8;
                height = this.longScreenSlide;
            } else {
                this.longScreenSlide = height;
                this.shortScreenSlide = width;
                cPreferredThumbCount = 4;
                height = this.shortScreenSlide - cPreferredThumbCount;
            }
            this.mLayoutManager.setSpanCount(cPreferredThumbCount);
            width = height / cPreferredThumbCount;

            if (this.parentActivity != null) {
                this.parentActivity.setPhotoSourceSize(width, width);
            }

            RelativeLayout.LayoutParams layoutParams;
            // A grid shorter than 120 dp hides the info text and applies rule 2 with 0 and rule 13
            // to the title. A taller or not yet measured grid applies rule 13 with 0 and rule 2
            // anchored on the info text, and shows the info text.
            if (this.mRecyclerView.getHeight() > 0 && this.mRecyclerView.getHeight() < BrowserInfo.dipToPixels(120)) {
                if (this.mEmptyInfoBottom != null) {
                    this.mEmptyInfoBottom.setVisibility(View.INVISIBLE);
                }
                if (this.mEmptyPhotoViewTxtTitle != null) {
                    layoutParams = (RelativeLayout.LayoutParams) this.mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(2, 0);
                    layoutParams.addRule(13, 1);
                    this.mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
            } else if (this.mRecyclerView.getHeight() > 0 && this.mRecyclerView.getHeight() >= BrowserInfo.dipToPixels(120)) {
                if (this.mEmptyPhotoViewTxtTitle != null) {
                    layoutParams = (RelativeLayout.LayoutParams) this.mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(13, 0);
                    layoutParams.addRule(2, R.id.emptyPhotoViewTxtInfo);
                    this.mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
                if (this.mEmptyInfoBottom != null) {
                    this.mEmptyInfoBottom.setVisibility(View.VISIBLE);
                }
            } else {
                if (this.mEmptyPhotoViewTxtTitle != null) {
                    layoutParams = (RelativeLayout.LayoutParams) this.mEmptyPhotoViewTxtTitle.getLayoutParams();
                    layoutParams.addRule(13, 0);
                    layoutParams.addRule(2, R.id.emptyPhotoViewTxtInfo);
                    this.mEmptyPhotoViewTxtTitle.setLayoutParams(layoutParams);
                }
                if (this.mEmptyInfoBottom != null) {
                    this.mEmptyInfoBottom.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    // Loads a URL with extra request headers on the UI thread. Nothing happens once the activity
    // is gone or finishing.
    private void loadUrlInMainThreadWithHeaders(final String url, final Map<String, String> extraHeaders) {
        if (this.parentActivity != null && !this.parentActivity.isFinishing()) {
            this.parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    SelectPhotoFragmentBase.this.web.loadUrl(url, extraHeaders);
                }
            });
        }
    }

    // Loads a URL on the UI thread, skipped when the activity is gone or finishing. The WebView
    // itself is read when the posted task runs.
    private void loadUrlInMainThread(final String url) {
        if (this.parentActivity != null && !this.parentActivity.isFinishing()) {
            this.parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    SelectPhotoFragmentBase.this.web.loadUrl(url);
                }
            });
        }
    }


    // Media-store observer whose callbacks run on the Handler given to it, here the one created
    // with the fragment.
    public class LocalContentObserver extends ContentObserver {
        public LocalContentObserver(Handler handler) {
            super(handler);
        }

        /**
         * Any change under the observed images URI reloads the local source. Other sources ignore
         * it.
         */
        public void onChange(boolean selfChange) {
            if (SelectPhotoFragmentBase.this.source == Source.Local) {
                SelectPhotoFragmentBase.this.reloadLocalSource();
            }
        }
    }

}
