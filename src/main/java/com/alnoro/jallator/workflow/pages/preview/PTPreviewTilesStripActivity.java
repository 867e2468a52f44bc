/*
 * Shows the current tile project as a vertical preview strip: a header with a horizontal, snapping
 * row of tiles and a per-photo quantity stepper, then rows of slots rendered from each photo's
 * saved crop, then a bottom checkout button. onCreate computes sizes from the screen and the
 * project grid before it builds the adapters. onResume reloads the current project from
 * TileProjectManager and redraws every row through refreshAllViews. Adding a photo or entering
 * delete mode first copies the project into previewProject, so a cancelled pick or a discarded
 * delete can restore that copy; applied deletions remove their queued cart items. Checkout may
 * show an A/B promo overlay first and then opens style selection or the address and sign-in
 * screens, while a first-run tutorial overlay is laid over the decor view against the measured
 * bottom menu icons.
 */
package com.alnoro.jallator.workflow.pages.preview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.CommonUI;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.Localization;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTCaption;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.RecycleView.ItemClickSupport2;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.view.FPTViewCache;
import com.alnoro.jallator.view.FPTViewOptions;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutTemplate;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectsize.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.selectsize.DeskRootView;
import com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.alnoro.wrenda.commonlibrary.view.ToastMessage;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.PhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.views.TextCapWordsButton;
import com.zalrolix.views.TextTouchView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Activity to preview the tiles.
 */
public class PTPreviewTilesStripActivity extends FBYActivity {
    /**
     * Log tag passed to the ScreenLog calls for the preview, scroll, selection and checkout
     * events; the layout A/B and item click logs use their own tags.
     */
    public static final String TAG5 = "PTPreviewTilesStripActivity";
    /**
     * Share of the screen width given to the three quantity cells in the header: bindHeader
     * divides screenWidth * tileScale by 3, so a 1080 px wide screen gives square cells of about
     * 97 px.
     */
    private static float tileScale = 0.27040815F;
    public static int previewOffset;
    /**
     * Snapshot of the project taken by addTileAt and enterEditMode. restoreProject swaps it back
     * in when a photo pick is cancelled or delete mode is discarded, so one of those two calls
     * must have run before any restore.
     */
    private PTProject previewProject;
    private DeskRootView rootLayout;
    private ImageOptions displayOptions;
    private ImageOptions fileDisplayOptions;
    private LinearSnapHelper snapHelper;
    private RecyclerView previewRecyclerView;
    /**
     * Cart item ids of tiles deleted in delete mode. The tiles leave the project at once, but
     * their cart entries and uploads are only removed by exitEditMode(true). The list is cleared
     * on both exit paths, so discarded deletions are never applied later.
     */
    private ArrayList<String> pendingRemovals = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private PTPreviewTilesStripActivity.StripAdapter stripAdapter;
    /**
     * Header view holder, set by its own constructor and refreshed by bindHeader.
     * updateHeaderCounts, the photo picker callback, the refresh paths and the delete flow all
     * reach the header through it, and onDestroy clears it to null.
     */
    private PTPreviewTilesStripActivity.StripAdapter.HeaderViewHolder headerHolder;
    /**
     * Spacing decoration for the header's tile row, built once; refreshAllViews updates it through
     * setup with the current coordinate count and margins instead of replacing it.
     */
    private TileSpacingDecoration tileDecoration;
    /**
     * Index of the header tile the user has settled on. It is set when the tile row comes to rest
     * and after a photo is added, indexes both tileCoordinates and the project's photo items, and
     * updateHeaderCounts clamps it when it runs past the tiles.
     */
    private int selectedPosition;
    /**
     * Height of the header row. computeLayoutSizes derives the tile size from a 3.2/5 screen
     * height and then, outside the multi-tile workflow, raises this value to 3.61/5 without
     * changing the tile size.
     */
    protected int stripHeight;
    /**
     * Stays at 3.2/5 of the screen height; bindHeader places the title and the tile row inside the
     * header using this value, not stripHeight.
     */
    protected int bottomStripHeight;
    /**
     * Grid dimensions fed to buildTileGrid. In the multi-tile workflow they come from the layout
     * template when one is found; otherwise they come from the project.
     */
    protected int rowCount;
    protected int columnCount;
    /**
     * Pixel size of one preview tile, from TilePreviewCalculator for the screen width and the
     * 3.2/5 strip height. Every tile view, delete badge, frame margin and cell size is derived
     * from it.
     */
    protected int tileWidth;
    protected int tileHeight;
    /**
     * Shared calculator for tile sizes, frame margins and the slot configuration of each preview
     * row.
     */
    protected TilePreviewCalculator layoutCalculator = TilePreviewCalculator.getInstance();
    /**
     * Working project, read when the activity is constructed and read again in every onResume;
     * restoreProject replaces it with the snapshot.
     */
    protected PTProject project = TileProjectManager.getInstance().getCurrentProject();
    // For tutorial
    private FrameLayout tutorialOverlay;
    /**
     * Bottom menu containers. Delete mode disables them all, and exitEditMode enables them again,
     * the layout button only while the tile count fits the largest layout.
     */
    private ConstraintLayout bottomMenuLayout;
    private ConstraintLayout buttonMenuLayout;
    private ConstraintLayout addMenuLayout;
    private ConstraintLayout deleteMenuLayout;
    /**
     * Kept from onCreateOptionsMenu so that updateToolbar can hide the checkout item in delete
     * mode; updateToolbar therefore needs the menu to exist already.
     */
    private Menu optionsMenu;
    /**
     * Cache that PreviewTilesAdapter asks for the tile view of each project item, so rebinding can
     * reuse views instead of rebuilding them.
     */
    protected FPTViewCache viewManager = FPTViewCache.getInstance();
    /**
     * Loaded at the end of onCreate from the app assets; each new header applies it to its
     * description text when it is not null.
     */
    private Typeface italicTypeface;
    /**
     * Passed as the faceDetection option of every tile view that PreviewTilesAdapter builds; it
     * starts true, and trackFaceDetection and onResume set it to true again.
     */
    private boolean faceDetectionPending = true;
    /**
     * True while delete mode is active, from enterEditMode until exitEditMode. During that time
     * tile taps and the checkout menu item are ignored, delete badges show on photo tiles, back
     * discards the changes and the tick applies them.
     */
    private boolean isCheckoutMode = false;
    /**
     * Set when a tile is deleted and reset by exitEditMode.
     */
    private boolean hasChanged = false;
    /**
     * Count and ids of cart photos without a detected face; trackFaceDetection fills both and
     * writes them to preferences.
     */
    private int faceLessCount = 0;
    private JSONArray faceLessItemIds = new JSONArray();
    /**
     * Grid positions in display order, rebuilt in place by buildTileGrid. PreviewTilesAdapter
     * holds this same list instance, so a rebuild changes what the adapter shows without handing
     * it a new list.
     */
    private ArrayList<Point> tileCoordinates = new ArrayList<>();
    /**
     * Set once any photo has been chosen in the picker.
     */
    boolean hasPhotoAdded = false;
    /**
     * Assigned in initAdaptersAndLoaders to route into onTileClicked; onStripItemClicked calls it
     * without a null check, so clicks must not arrive before that setup.
     */
    private PTPreviewTilesStripActivity.PreviewTilesAdapter.ItemClickListener itemClickListener = null;
    /**
     * Limits the SCROLL tracking event to one per activity instance.
     */
    private int scrollTrackCount = 0;
    private boolean shouldRefresh = true;
    /**
     * Grid point the photo picker targets: the tapped point, or the project's last empty position
     * for a general add. After a finished single-row selection it moves to the slot of the last
     * photo added.
     */
    private Point lastSelectedPoint = PTItem.UNSET_POINT;
    /**
     * Whether the tutorial overlay may still appear. It starts from the is_show_tutorial
     * preference, is forced off in the multi-tile workflow, and dismissTutorial clears it.
     */
    private boolean showTutorial = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records this screen as the last one shown and clears any pending is_continue flag.
        AppPreferences.instance().putString("last_screen", PTPreviewTilesStripActivity.class.getSimpleName());
        if (AppPreferences.instance().getBoolean("is_continue", false)) {
            AppPreferences.instance().remove("is_continue");
        }
        // Runs before the layout is inflated, since it only touches preferences and cart state.
        trackFaceDetection();
        setContentView(R.layout.activity_preview_tiles_strip);
        // The bottom bar takes the app theme color.
        findViewById(R.id.bottom_bar_background_view).setBackgroundResource(FBYActivity.getThemeColor());
        CommonUI.CommonSetActionbarIcon(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // needSkipSelectPhotos returns false, so the title set here is the preview title.
        setTitle(needSkipSelectPhotos() ? R.string.TXT_ADD_YOUR_PHOTOS : R.string.TXT_HC_PREVIEW);

        // Show tutorial if never show it
        showTutorial = AppPreferences.instance().getBoolean("is_show_tutorial", true);
        // The multi-tile workflow never shows the tutorial, whatever the preference says.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            showTutorial = false;
        }

        rootLayout = findViewById(R.id.root_layout);
        // The tutorial overlay copies the positions and sizes of the bottom menu icons, so it can
        // only be built after the first layout pass. The listener removes itself so that it runs
        // only once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!needSkipSelectPhotos()) {
                    showTutorialOverlay(false);
                }
            }
        });
        // Later size changes rebuild the overlay; showTutorialOverlay moves views it already
        // added, found by tag, instead of adding new ones.
        rootLayout.setSizeChangedObserver((w, h, oldw, oldh) -> onDecorViewSizeChanged(w, h, oldw, oldh));
        previewRecyclerView = findViewById(R.id.preview_recycler_view);

        bottomMenuLayout = findViewById(R.id.bottom_menu_layout);
        buttonMenuLayout = findViewById(R.id.button_menu_layout);
        addMenuLayout = findViewById(R.id.button_menu_add);
        deleteMenuLayout = findViewById(R.id.button_menu_delete);

        // In the multi-tile workflow the strip is raised above the other children and its bottom
        // is constrained to the parent's bottom (PARENT_ID is 0).
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            previewRecyclerView.bringToFront();
            ((ConstraintLayout.LayoutParams) previewRecyclerView.getLayoutParams()).bottomToBottom = 0;
        }

        // The project is prepared and forced into single-row preview before any size is computed.
        // computeLayoutSizes must run before initAdaptersAndLoaders, because the decoration built
        // there reads the tile size, strip height and coordinate count it sets.
        project.prepareForPreview();
        project.setPreviewMode(PTProject.EPreivewMode.singlerow);
        previewOffset = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? -65 : -35;
        computeLayoutSizes();
        initAdaptersAndLoaders();
        setupMenuButtons();

        // Reports the chosen layout together with three A/B variation values; both callbacks only
        // log the response.
        if ((project != null) && !TextUtils.isEmpty(project.getLayoutId())) {
            ServerApi.getsInstance().trackPtLayout(project.getLayoutId(),
                    FPABTest.getVariationValue("most_popular_badge"),
                    FPABTest.getVariationValue("select_photo_layout2"),
                    FPABTest.getVariationValue("free_shipping_badge"), new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    ScreenLog.d("trackPTLayoutAB", jsonObject == null ? "" : jsonObject.toString());
                }

                @Override
                public void onError(JSONObject jsonObject) {
                    ScreenLog.d("trackPTLayoutAB", jsonObject == null ? "" : jsonObject.toString());
                }
            });
        }
        FPABTest.trackABValue("show_fake_placeholder");
        FPABTest.trackABValue("hide_total_tiles_subtotal");
        FPABTest.trackABValue("single_row_preview");
        TrackerHelper.sendExperimentEventToFireBase();

        // Track preview screen
        ServerApi.getsInstance().trackSelectScreen(null);
        // The PREVIEW event is sent once per onCreate, and its result is only logged.
        ServerApi.getsInstance().trackPreviewStrip(TrackingEvent.PREVIEW.getEventName(), new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ScreenLog.i(TAG5, "success - preview");
            }

            @Override
            public void onError(JSONObject jsonObject) {
                ScreenLog.i(TAG5, "failed - preview");
            }
        });

        // Applied to the header description when the header holder is created.
        italicTypeface = Typeface.createFromAsset(PurpleRainApp.getLastInstance().getAssets(), "fonts/LibreBaskerville-Italic.ttf");
    }

    /**
     * The rebuild is posted to the decor view so it runs after the current layout work, when the
     * icons report their new bounds.
     */
    private void onDecorViewSizeChanged(int w, int h, int oldw, int oldh) {
        if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().post(() -> showTutorialOverlayLater());
        }
    }

    /**
     * Same guard as the first-layout path: nothing is shown when photo selection is skipped.
     */
    private void showTutorialOverlayLater() {
        if (!needSkipSelectPhotos()) {
            showTutorialOverlay(false);
        }
    }

    private void initAdaptersAndLoaders() {
        // options
        ImageOptions.Builder builder = new ImageOptions.Builder()
                .setEmptyImage(R.drawable.ic_empty)
                .setErrorImage(R.drawable.ic_error)
                .setCacheOnDisk(true)
                .setCacheInMemory(true)
                .setCenterCrop(true)
                .setPreview(true)
                .setBitmapConfig(Bitmap.Config.RGB_565)
                .setDisplayer(new BitmapDisplayer())
                .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        // Both option sets come from one builder. displayOptions is built with centre crop, then
        // the builder drops centre crop to build fileDisplayOptions, and pickDisplayOptions
        // chooses between them by URI scheme. Both keep RGB_565 bitmaps, disk and memory caching
        // and power-of-two sampling.
        displayOptions = builder.build();
        builder.setCenterCrop(false);
        fileDisplayOptions = builder.build();
        // The outer strip is a vertical list, and StripAdapter decides which row types it
        // contains.
        stripAdapter = new PTPreviewTilesStripActivity.StripAdapter(this);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        previewRecyclerView.setAdapter(stripAdapter);
        previewRecyclerView.setLayoutManager(layoutManager);
        // The snap helper is created once and later attached to each header tile row in
        // bindHeader.
        if (snapHelper == null) {
            snapHelper = new LinearSnapHelper();
        }
        // Built after computeLayoutSizes so its item count and margins match the current grid;
        // refreshAllViews later updates it through setup.
        if (tileDecoration == null) {
            tileDecoration = new TileSpacingDecoration(tileCoordinates.size(),
                    layoutCalculator.getCenteredFrameMargins(this, stripHeight, tileWidth, tileHeight));
        }
        itemClickListener = (view, pt) -> onTileClicked(view, pt);
        // Sends SCROLL at most once per activity, on the first downward scroll step of more than
        // 10 px; smaller or upward steps are ignored.
        previewRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 10) {
                    if (scrollTrackCount == 0) {
                        ServerApi.getsInstance().trackPreviewStrip(TrackingEvent.SCROLL.getEventName(), new ServerApi.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                ScreenLog.i(TAG5, "success - scroll");
                            }

                            @Override
                            public void onError(JSONObject jsonObject) {
                                ScreenLog.i(TAG5, "failed - scroll");
                            }
                        });
                        scrollTrackCount++;
                    }
                }
            }
        });
    }

    private void onTileClicked(View view, Point pt) {
        if (pt == null) {
            return;
        }
        // Taps do nothing while delete mode is active; only the delete badges act then.
        if (isCheckoutMode) {
            return;
        }
        // needSkipSelectPhotos returns false, so the else branch runs: the add position and blank
        // placeholders open the photo picker for that grid point, and a filled tile opens the
        // editor.
        if (PTPreviewTilesStripActivity.needSkipSelectPhotos()) {
            addTileAt(null);
        } else {
            if (pt.equals(project.getAddTilePosition())) {
                addTileAt(pt);
            } else {
                if (view.getTag() == PTPreviewTilesStripActivity.TileType.BLANK) {
                    addTileAt(pt);
                } else {
                    // Opens the editor for this grid point with request code 1001;
                    // onActivityResult keeps that code from the base class, and onResume redraws
                    // the strip when the editor returns.
                    Intent intent = new Intent(this, EditorActivity.class);
                    intent.putExtra("pt_position", pt);
                    startActivityForResult(intent, 1001);
                    ScreenLog.d(TAG5, "onItemClick:");
                }
            }
        }
    }

    private void onStripItemClicked(int position, View view) {
        // Positions without a grid coordinate are ignored; this covers the single blank item shown
        // when the coordinate list is empty.
        if (position >= tileCoordinates.size()) {
            return;
        }

        Point pt = tileCoordinates.get(position);
        PTItem ptItem = project.getItemAt(pt);
        // In the multi-tile workflow every position is passed on. Otherwise a click reaches
        // onTileClicked only for a grid point with a project item or for the add position, and
        // empty slots that are not the add position are ignored. The first child of the row view
        // is passed, since onTileClicked reads its tag.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            itemClickListener.onItemClick(((RelativeLayout) view).getChildAt(0), pt);
        } else {
            if (ptItem != null) {
                itemClickListener.onItemClick(((RelativeLayout) view).getChildAt(0), pt);
            } else {
                if (pt.equals(project.getAddTilePosition())) {
                    itemClickListener.onItemClick(((RelativeLayout) view).getChildAt(0), project.getAddTilePosition());
                }
            }
        }
    }

    /**
     * Compute the preview size based on the current project.
     */
    private void computeLayoutSizes() {
        // In the multi-tile workflow the grid follows the layout template and falls back to the
        // project's own counts when the template id is unknown.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            LayoutTemplate tplt = LayoutManager.getInstance().getTemplate(TileProjectManager.getInstance().getCurrentProject().getLayoutId());
            if (tplt != null) {
                rowCount = tplt.getRowCount();
                columnCount = tplt.getColumnCount();
            } else {
                rowCount = project.getRowCount();
                columnCount = project.getColumnCount();
            }
        } else {
            rowCount = project.getRowCount();
            columnCount = project.getColumnCount();
        }
        // The coordinates are rebuilt before the sizes, because refreshAllViews passes their count
        // to the decoration right after this returns.
        buildTileGrid(rowCount, columnCount);
        // Example on a 2000 px tall screen: stripHeight and bottomStripHeight start at 1280 and
        // the tile size is computed for 1280. Outside the multi-tile workflow stripHeight then
        // becomes 1444 while the tile size stays as computed.
        stripHeight = (int) (DeviceUtils.getScreenHeight(this) * 3.2f / 5);
        bottomStripHeight = (int) (DeviceUtils.getScreenHeight(this) * 3.2f / 5);
        Point sz = layoutCalculator.getPreviewSizeForHeight(this, DeviceUtils.getScreenWidth(this), stripHeight);
        tileWidth = sz.x;
        tileHeight = sz.y;
        if (!PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            stripHeight = (int) (DeviceUtils.getScreenHeight(this) * 3.61f / 5);
        }
    }

    /**
     * Build tile grid locations for each item.
     */
    private void buildTileGrid(int rows, int columns) {
        if (tileCoordinates == null) {
            return;
        }
        // Cleared in place because PreviewTilesAdapter keeps a reference to this list.
        tileCoordinates.clear();
        // The multi-tile order runs row by row and the single-row order column by column. For 2
        // rows and 3 columns the first gives (0,0),(1,0),(2,0),(0,1) and so on, the second
        // (0,0),(0,1),(1,0),(1,1) and so on; header position i shows coordinate i.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    Point pt = new Point(x, y);
                    tileCoordinates.add(pt);
                }
            }
        } else {
            for (int x = 0; x < columns; x++) {
                for (int y = 0; y < rows; y++) {
                    Point pt = new Point(x, y);
                    tileCoordinates.add(pt);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the editor opened from onTileClicked; its result is not passed to the
        // base class, and the strip is redrawn by onResume instead.
        if (requestCode != 1001) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupMenuButtons() {
        // New layout button
        if (TileProjectManager.getInstance().getCurrentProject().getTileCount() <= LayoutManager.getInstance().getMaxLayoutTileCount()) {
            buttonMenuLayout.setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(true);
        } else {
            buttonMenuLayout.setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(false);
        }
        buttonMenuLayout.setOnClickListener(view -> onLayoutsButtonClicked(view));

        // Add button
        addMenuLayout.setOnClickListener(view -> onAddButtonClicked(view));

        // Delete button
        deleteMenuLayout.setOnClickListener(view -> onDeleteButtonClicked(view));
    }

    private void onLayoutsButtonClicked(View view) {
        // Track layout button
        AnalyticsTracker.previewScreenLayoutsButtonTapped(null);
        // Checked again at tap time, since the tile count can change after the button states were
        // set.
        if (TileProjectManager.getInstance().getCurrentProject().getTileCount() <= LayoutManager.getInstance().getMaxLayoutTileCount()) {
            openSelectLayout();
        }
    }

    private void onAddButtonClicked(View view) {
        // Counts the cart photos per source for the analytics event before deciding whether a tile
        // can be added.
        List<CartItem> items = Cart.getInstance().getItems();
        int localCount = 0;
        int dropboxCount = 0;
        int googleDriveCount = 0;
        int instagramCount = 0;
        int facebookCount = 0;
        int picasaCount = 0;
        int jallaTorCount = 0;
        int oneDriveCount = 0;
        // Sources without a case fall into default and are not counted.
        for (CartItem item: items) {
            switch (item.getSource()) {
                case Local: {
                    localCount++;
                    break;
                }
                case Picasa: {
                    picasaCount++;
                    break;
                }
                case Facebook: {
                    facebookCount++;
                    break;
                }
                case Instagram: {
                    instagramCount++;
                    break;
                }
                case Dropbox: {
                    dropboxCount++;
                    break;
                }
                case JallaTor: {
                    jallaTorCount++;
                    break;
                }
                case GoogleDrive: {
                    googleDriveCount++;
                    break;
                }
                case OneDrive: {
                    oneDriveCount++;
                    break;
                }
                default:
                    break;
            }
        }
        // Each source count goes into one PhotoCounts field. The event is sent before the add
        // decision, so it is recorded even when no tile can be added.
        AnalyticsTracker.PhotoCounts countModel = new AnalyticsTracker.PhotoCounts();
        countModel.localPhotos = localCount;
        countModel.facebookPhotos = facebookCount;
        countModel.googlePhotos = picasaCount;
        countModel.instagramPhotos = instagramCount;
        countModel.dropboxPhotos = dropboxCount;
        countModel.freePrintPhotos = jallaTorCount;
        countModel.googleDrivePhotos = googleDriveCount;
        countModel.oneDrivePhotos = oneDriveCount;
        AnalyticsTracker.previewScreenAddTileButtonTapped(countModel);
        // Unlimited projects always go straight to the picker; limited ones do so only while at
        // least one empty slot remains.
        if (TileProjectManager.getInstance().getCurrentProject().isUnlimited()) {
            // Can add any number of tiles
            addTileAt(null);
        } else {
            if (TileProjectManager.getInstance().getCurrentProject().getEmptyTileCount() == 0) {
                // Can't add more tiles
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                // With no empty slot the dialog offers the layout screen or keeping the current
                // layout, and neither button adds a tile.
                dialog.setTitle(Localization.getString(R.string.TXT_TITLE_CANNOT_ADD_TILE));
                dialog.setMessage(Localization.getString(R.string.TXT_BODY_CANNOT_ADD_TILE));
                dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE, Localization.getString(R.string.TXT_NEW_LAYOUT), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openSelectLayout();
                            }
                        });

                dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE, Localization.getString(R.string.TXT_KEEP_LAYOUT), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();

            } else {
                addTileAt(null);
            }
        }
    }

    /**
     * Enters delete mode, which snapshots the project so that back can undo any deletions.
     */
    private void onDeleteButtonClicked(View view) {
        // Enter delete mode
        enterEditMode();
        AnalyticsTracker.previewScreenDeleteButtonTapped();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addHelpMenuItem(menu);
        // Adds the checkout action, always shown in the bar; updateToolbar later finds it by
        // R.id.navigate_next to hide it in delete mode.
        CommonUI
                .CommonMenuCreation(menu, R.string.TXT_CHECKOUT, -1, 2)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Kept for updateToolbar.
        optionsMenu = menu;
        return true;
    }

    private boolean onCheckoutClicked() {
        // An empty project cannot check out, and a toast explains why. The ET edition gets its own
        // message when the et_bundle_any_15 experiment is not at baseline and no order has been
        // placed yet.
        if (TileProjectManager.getInstance().getCurrentProject().getTileCount() <= 0) {
            if (AppEdition.isET() && !FPABTest.isVariationBaseline("et_bundle_any_15") && TextUtils.isEmpty(Account.getLastOrderNo())) {
                // extra warnings for ET workflow.
                ToastMessage.makeText(PTPreviewTilesStripActivity.this, Localization.getString(R.string.select_photos_to_continue_ET),
                        android.widget.Toast.LENGTH_SHORT).show();
            } else {
                ToastMessage.makeText(PTPreviewTilesStripActivity.this, Localization.getString(R.string.select_photos_to_continue),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            // Promo overlays are considered only outside the multi-tile workflow, without a
            // deep-link promo code, and for a project with exactly one tile.
            if (!PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                TrackerHelper.sendExperimentEventToFireBase();
                FPABTest.trackABValue("hide_total_tiles_subtotal", true);
                if (!DeepLinkManager.sharedController().hasPromoCode()) {
                    FPABTest.trackABValue("preview");

                    PTProject pto = this.project;
                    if (pto != null && pto.getTileCount() == 1) {
                        FPABTest.ABTestModel abModel = FPABTest.getABTestModel("preview");
                        if (abModel != null) {
                            String experimentName = abModel.getExperiment_name();
                            // isRockstar is 1 only when a promo is pending display and the user is
                            // new or on first launch.
                            boolean isNubbin = PromoOverlayManager.getInstance().isPromoPendingDisplay();
                            boolean recentSharer = PromoOverlayManager.getInstance().isNewCustomer() || PromoOverlayManager.getInstance().isFirstLaunch();
                            int isRockstar = isNubbin && recentSharer ? 1 : 0;
                            boolean isOneTilePromo = "one_tile_promotion".equals(experimentName) && isRockstar == 1;
                            boolean isGIFOverlay = "gif_overly".equals(experimentName);
                            // Because && binds tighter than ||, the isRockstar requirement applies
                            // only to bundle_any_7. add_7, add_8 and add_any_7 qualify by name,
                            // and all four then also require a user who is not returning.
                            boolean EmailAddABC = ("add_7".equals(experimentName) || "add_8".equals(experimentName) || "add_any_7".equals(experimentName) || "bundle_any_7".equals(experimentName) && isRockstar == 1)
                                    && !Account.isReturningUser();
                            boolean isReturnOneTilePromo = "return_one_tile_promotion".equals(experimentName);
                            // When a promo applies, handlePromoModel decides between the overlay
                            // and plain navigation, and the method returns before the normal jump
                            // below.
                            if (isOneTilePromo || isGIFOverlay || EmailAddABC || isReturnOneTilePromo) {
                                handlePromoModel(abModel);
                                TrackerHelper.trackFacebookEvent(this, "Done Previewing");
                                return true;
                            }
                        }
                    }

                }

            }
            // goto select style
            jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);
            TrackerHelper.trackFacebookEvent(this, "Done Previewing");

        }
        // Returns true whichever branch ran.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In delete mode the checkout item is hidden, and a tap on it is ignored as well.
        if (item.getItemId() == R.id.navigate_next) {
            if (!isCheckoutMode) {
                AnalyticsTracker.previewScreenCheckoutButtonTapped();
                // The item is disabled around the call, which runs synchronously, and then enabled
                // again.
                item.setEnabled(false);
                onCheckoutClicked();
                item.setEnabled(true);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // In delete mode the home button shows a tick and applies the deletions, unlike back,
            // which discards them. The header tiles and strip rows 1 to 4 are then redrawn.
            if (isCheckoutMode) {
                exitEditMode(true);
                if (headerHolder != null && headerHolder.tilesAdapter != null) {
                    headerHolder.tilesAdapter.notifyDataSetChanged();
                }
                if (stripAdapter != null) {
                    stripAdapter.notifyItemChanged(1);
                    stripAdapter.notifyItemChanged(2);
                    stripAdapter.notifyItemChanged(3);
                    stripAdapter.notifyItemChanged(4);
                }
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == 10001) {
            showDefaultHelpSheet();
        }
        return true;
    }

    private void handlePromoModel(FPABTest.ABTestModel abModel) {
        if (abModel == null) {
            jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);
            return;
        }

        // bundle_any_7 always gets the overlay. Other experiments get it only for the B result,
        // compared without case, and otherwise go straight on to the next screen.
        if ("bundle_any_7".equals(abModel.getExperiment_name())) {
            showPromoDialog(abModel);
            return;
        }

        if ("B".equalsIgnoreCase(abModel.getAb_result())) {
            showPromoDialog(abModel);
        } else {
            jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);// goto select style
        }
    }

    @Override
    public void onBackPressed() {
        // In delete mode back discards: exitEditMode(false) restores the snapshot, and the views
        // are refreshed 200 ms later.
        if (isCheckoutMode) {
            exitEditMode(false);
            new Handler().postDelayed(() -> refreshAdapters(), 200);
        } else {
            // Before leaving, the photo picker listener is handed back to the home screen's
            // callback.
            PhotoPicker.setPhotoPickerListener(HomeBaseFragment.selectPhotoCallback);
            super.onBackPressed();
            AnalyticsTracker.previewScreenBackButtonTapped();
        }
    }

    private void refreshAdapters() {
        // Any exception is caught and logged instead of being thrown, including a
        // NullPointerException when headerHolder or stripAdapter is already null after onDestroy.
        try {
            headerHolder.tilesAdapter.notifyDataSetChanged();
            stripAdapter.notifyItemChanged(1);
            stripAdapter.notifyItemChanged(2);
            stripAdapter.notifyItemChanged(3);
            stripAdapter.notifyItemChanged(4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release memory.
        stripAdapter = null;
        headerHolder = null;
    }

    private void refreshAllViews() {
        // Recomputes the grid from the project, which may have changed since the last refresh.
        project.setPreviewMode(PTProject.EPreivewMode.singlerow);
        computeLayoutSizes();
        if (isCheckoutMode && project.getTileCount() == 0) {
            // auto exit when no project items
            exitEditMode(true);
        }
        // The decoration gets the new coordinate count, so the trailing space of the last tile
        // follows the grid.
        tileDecoration.setup(tileCoordinates.size(),
                layoutCalculator.getCenteredFrameMargins(this, stripHeight, tileWidth, tileHeight));

        if (headerHolder != null && headerHolder.tilesAdapter != null) {
            headerHolder.tilesAdapter.notifyDataSetChanged();
            // With no-bleed on, the description and title image give way to the hint text.
            // Otherwise they keep their place but are hidden while the project is empty.
            boolean isNoBleed = isNoBleedEnabled();
            if (isNoBleed) {
                headerHolder.titleDescription.setVisibility(View.GONE);
                headerHolder.titleImage.setVisibility(View.GONE);
                headerHolder.hintText.setVisibility(View.VISIBLE);
            } else {
                headerHolder.titleDescription.setVisibility(project.getTileCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                headerHolder.titleImage.setVisibility(project.getTileCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                headerHolder.hintText.setVisibility(View.GONE);
            }
        }
        // With tiles, only rows 1 to 3 are redrawn, plus row 4 (the bottom button) in delete mode.
        // With none, the whole strip is rebuilt, because getItemCount drops to 1.
        if (project.getTileCount() != 0) {
            stripAdapter.notifyItemChanged(1);
            stripAdapter.notifyItemChanged(2);
            stripAdapter.notifyItemChanged(3);
            if (isCheckoutMode) {
                stripAdapter.notifyItemChanged(4);
            }
        } else {
            stripAdapter.notifyDataSetChanged();
        }
    }

    private void updateToolbar() {
        // Delete mode shows a tick as the home icon; otherwise onToolbarReady restores the normal
        // toolbar.
        if (isCheckoutMode) {
            applyToolbarStyle(R.drawable.ic_action_tick, false);
        } else {
            onToolbarReady();
        }
        if (needSkipSelectPhotos()) {
            setTitle(!isCheckoutMode ? R.string.TXT_ADD_YOUR_PHOTOS : R.string.strDelete);
        } else {
            setTitle(!isCheckoutMode ? R.string.TXT_HC_PREVIEW : R.string.strDelete);
        }
        // Needs optionsMenu from onCreateOptionsMenu; the checkout item stays hidden for the whole
        // of delete mode.
        MenuItem checkoutItem = optionsMenu.findItem(R.id.navigate_next);
        if (checkoutItem != null) {
            checkoutItem.setVisible(!isCheckoutMode);
        }
    }

    public void updateHeaderCounts(PTPreviewTilesStripActivity.StripAdapter.HeaderViewHolder headerHolder) {
        // The multi-tile header has no quantity stepper.
        if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            return;
        }
        // True when the tile row shows exactly one view per tile, with no add or blank slot after
        // the tiles; only then is selectedPosition clamped. Example: 4 tiles in 4 views with
        // selectedPosition 5 becomes 3.
        boolean atLastScrolledItem = project.getTileCount() == headerHolder.tileRecyclerView.getAdapter().getItemCount();
        if (atLastScrolledItem) {
            if (selectedPosition >= project.getTileCount()) {
                selectedPosition = project.getTileCount() - 1;
            }
        }
        // A selection past the tiles is the add or blank slot, so the stepper is disabled, greyed
        // and shows 0. Example: 3 tiles in 4 views with selectedPosition 3.
        if (selectedPosition >= project.getTileCount() && !atLastScrolledItem) {
            headerHolder.quantityMinus.setEnabled(false);
            headerHolder.quantityAdd.setEnabled(false);
            headerHolder.quantityTitle.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_border));
            headerHolder.quantityNumber.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_border));
            headerHolder.quantityMinus.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_border));
            headerHolder.quantityAdd.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_border));
            headerHolder.quantityNumber.setText(String.valueOf(0));
        } else {
            // Otherwise the stepper shows the selected photo's count for the current tile type.
            CartItem item = ((PTItem) project.getPhotoItems().get(selectedPosition)).getCartItem();
            headerHolder.quantityAdd.setEnabled(true);
            if (item != null) {
                int count = item.getSizeCount(Price.getInstance().getCurrentTileType());
                // Minus stays enabled above 1, and at 1 for any tile but the first, where it leads
                // to the delete prompt in bindHeader. The first tile cannot go below 1.
                if (count > 1) {
                    headerHolder.quantityMinus.setEnabled(true);
                    headerHolder.quantityMinus.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
                } else if (selectedPosition == 0 && count == 1) {
                    headerHolder.quantityMinus.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.shopping_cart_border));
                    headerHolder.quantityMinus.setEnabled(false);
                } else {
                    headerHolder.quantityMinus.setEnabled(true);
                    headerHolder.quantityMinus.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
                }
                // A negative count leaves the number shown before.
                if (count >= 0) {
                    headerHolder.quantityNumber.setText(String.valueOf(count));
                }
            } else {
                // blank item clicked
                headerHolder.quantityMinus.setEnabled(false);
                headerHolder.quantityNumber.setText(String.valueOf(0));
            }
            headerHolder.quantityNumber.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
            headerHolder.quantityAdd.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
            headerHolder.quantityTitle.setTextColor(PurpleRainApp.getLastInstance().getResources().getColor(R.color.clrBlack));
        }
    }

    private void openSelectLayout() {
        Intent intent = new Intent(PTPreviewTilesStripActivity.this, FPPTSelectLayoutActivity.class);
        // The layout screen is asked to finish after a choice and to include hidden templates;
        // onResume reloads the current project when it returns.
        intent.putExtra("finish_after_select_layout", true);
        intent.putExtra("show_hidden_template", true);
        intent.addCategory("android.intent.category.DEFAULT");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * Snapshots the project so onSelectionChanged can restore it if the picker is cancelled. A
     * null point means no specific slot, and pickPhotos then targets the project's last empty
     * position.
     */
    private void addTileAt(Point pt) {
        previewProject = project.copy();
        pickPhotos(pt);
    }

    private void enterEditMode() {
        isCheckoutMode = true;
        // Each edit mode has a new preview project to support discard.
        previewProject = project.copy();
        // The snapshot keeps single-row mode, so a restore leaves the preview mode unchanged.
        previewProject.setPreviewMode(PTProject.EPreivewMode.singlerow);
        updateToolbar();

        // All bottom menu actions are disabled while deleting.
        buttonMenuLayout.setEnabled(false);
        buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(false);
        buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(false);

        addMenuLayout.setEnabled(false);
        addMenuLayout.findViewById(R.id.button_menu_add_img).setEnabled(false);
        addMenuLayout.findViewById(R.id.button_menu_add_txt).setEnabled(false);

        deleteMenuLayout.setEnabled(false);
        deleteMenuLayout.findViewById(R.id.button_menu_delete_img).setEnabled(false);
        deleteMenuLayout.findViewById(R.id.button_menu_delete_txt).setEnabled(false);

        bottomMenuLayout.setEnabled(false);

        // The header tiles are rebound so the delete badges appear, and row 4, the bottom button,
        // is rebound too.
        if (headerHolder != null && headerHolder.tilesAdapter != null) {
            headerHolder.tilesAdapter.notifyDataSetChanged();
            if (stripAdapter != null) {
                stripAdapter.notifyItemChanged(4);
            }
        }
    }

    private void exitEditMode(boolean applyChanges) {
        if (applyChanges) {
            // When applying, the tiles are already gone from the project, so only their cart items
            // and queued uploads are removed here.
            if (pendingRemovals != null && !pendingRemovals.isEmpty()) {
                for (String itemId : pendingRemovals) {
                    Cart.getInstance().removeItemById(itemId);
                    UploadManager.sharedController().removeUpload(itemId);
                }
            }
        } else {
            // Discard project changes
            restoreProject();
        }
        // Cleared on both paths, so discarded deletions cannot be applied by a later exit.
        pendingRemovals.clear();
        isCheckoutMode = false;
        hasChanged = false;
        updateToolbar();

        // The layout button comes back only if the tile count still fits the largest layout; add
        // and delete always come back.
        if (TileProjectManager.getInstance().getCurrentProject().getTileCount() <= LayoutManager.getInstance().getMaxLayoutTileCount()) {
            buttonMenuLayout.setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(true);
        }

        addMenuLayout.setEnabled(true);
        addMenuLayout.findViewById(R.id.button_menu_add_img).setEnabled(true);
        addMenuLayout.findViewById(R.id.button_menu_add_txt).setEnabled(true);

        deleteMenuLayout.setEnabled(true);
        deleteMenuLayout.findViewById(R.id.button_menu_delete_img).setEnabled(true);
        deleteMenuLayout.findViewById(R.id.button_menu_delete_txt).setEnabled(true);

        bottomMenuLayout.setEnabled(true);

        // The selected position may now point past the remaining tiles; updateHeaderCounts clamps
        // it or greys out the stepper.
        updateHeaderCounts(headerHolder);
    }

    /**
     * Requires previewProject to have been set by addTileAt or enterEditMode. The snapshot becomes
     * both the working project and the manager's current project and is saved, so additions or
     * deletions made since the snapshot are dropped.
     */
    private void restoreProject() {
        project = previewProject;
        project.restoreState();
        project.save();
        TileProjectManager.getInstance().setCurrentProject(project);
    }

    public static void jumpToSelectAddress(Activity activity) {
        // Signed-in users go to their address book. Others go to sign-in, which is told to forward
        // to ShippingAddressActivity.
        if (Account.hasLogin()) {
            Account.getAddressBook().open(activity);
        } else {
            Intent intent = new Intent(activity, SigninActivity.class);
            intent.putExtra("ForwardPage", "ShippingAddressActivity");
            intent.addCategory("android.intent.category.DEFAULT");
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    public static void jumpToSelectStyleOrSelectAddress(Activity activity) {
        // needGotoSelectStyle returns false, so this goes to jumpToSelectStyle.
        if (needGotoSelectStyle()) {
            jumpToSelectAddress(activity);
        } else {
            jumpToSelectStyle(activity);
        }
    }

    /**
     * With client select style disabled, the tier becomes PREMIUM (a project with no tier yet gets
     * it too). With exactly one cart tier, that tier is applied and the style screen is skipped.
     * When skipping, a signed-in user gets the address book; otherwise sign-in opens with
     * ShippingAddressActivity as the forward page.
     */
    public static void jumpToSelectStyle(Activity activity) {
        Intent intent;
        if (DeveloperPreferences.isClientSelectStyleDisable()) {
            String currentCartTier = TileProjectManager.getInstance().getCurrentProject().getCartTier();
            if (!Cart.CartTier.PREMIUM.name().equalsIgnoreCase(currentCartTier)) {
                TileProjectManager.getInstance().getCurrentProject().setCartTier(Cart.CartTier.PREMIUM.name());
            }
        }

        boolean needAutoJump = false;
        // The tier list is cast to ArrayList, so getMaterialKeys must return one. A null list or
        // more than one tier leaves the tier unchanged and keeps the style screen in play.
        ArrayList<String> cartTierList = (ArrayList<String>) Price.getInstance().getMaterialKeys();
        if (cartTierList != null && cartTierList.size() == 1) {
            TileProjectManager.getInstance().getCurrentProject().setCartTier(cartTierList.get(0));

            needAutoJump = true;
        }

        if (DeveloperPreferences.isClientSelectStyleDisable() || needAutoJump) {
            Bundle bundle = new Bundle();
            if (Account.hasLogin()) {
                Account.getAddressBook().open(activity);
            } else {
                bundle.putInt("SelectPage", 1);
                intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("ForwardPage", "ShippingAddressActivity");
                intent.addCategory("android.intent.category.DEFAULT");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            }

        } else {
            // Without an auto jump and with style selection enabled, the style screen opens.
            intent = new Intent(activity, PTSelectStyleActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    private void showPromoDialog(FPABTest.ABTestModel abModel) {
        if (abModel == null) {
            jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);// goto select style
            return;
        }
        // When the app refuses this overlay, navigation goes on without it.
        if (!PurpleRainApp.getLastInstance().canShowOverlay(abModel.getPromo_overlay())) {
            jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);// goto select style
            return;
        }

        final String promoOverlay = abModel.getPromo_overlay();
        // Closing the overlay refreshes the strip and then goes on to the style or address screen.
        // Back presses and outside taps cannot dismiss it.
        PromoOverlayDialog dialog = new PromoOverlayDialog(PTPreviewTilesStripActivity.this, false) {
            @Override
            protected String getUrl() {
                return promoOverlay;
            }

            @Override
            public void onCloseClicked() {
                super.onCloseClicked();
                refreshAllViews();
                jumpToSelectStyleOrSelectAddress(PTPreviewTilesStripActivity.this);
            }
        };
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Don't pop it out again
        PurpleRainApp.getLastInstance().markOverlayShown(abModel.getPromo_overlay());

        // Cart flags record which overlay family has been shown: the one-tile experiments set the
        // one-tile flag, and the add and bundle experiments set both flags.
        String expName = abModel.getExperiment_name();
        if ("one_tile_promotion".equals(expName) || "return_one_tile_promotion".equals(expName)) {
            Cart.getInstance().setOneTileOverlayShown(true);
        }
        if ("add_7".equals(expName) || "add_8".equals(expName) || "add_any_7".equals(expName) || "bundle_any_7".equals(expName)) {
            Cart.getInstance().setOneTileOverlayShown(true);
            Cart.getInstance().setAdd78OverlayShown(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with previewScreenHidden in onStop.
        AnalyticsTracker.previewScreenDisplayed(AnalyticsTracker.getSource());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.previewScreenHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again because the current project may have been replaced while this screen was
        // hidden, as restoreProject does.
        project = TileProjectManager.getInstance().getCurrentProject();
        if (!Cart.getInstance().getItems().isEmpty()) {
            for (CartItem cartItem : Cart.getInstance().getItems()) {
                // Photos whose file URI no longer points to an existing file are removed from the
                // project by item id; photos with other URI schemes are kept.
                if (ImageScheme.ofUri(cartItem.getUri()) == ImageScheme.FILE
                        && !new File(ImageScheme.FILE.stripScheme(cartItem.getUri())).exists()) {
                    project.removePhotoById(cartItem.getItemId());
                }
            }
        }
        if (showTutorial && needSkipSelectPhotos()) {
            if (project.getTileCount() > 0) {
                // Show tutorial
                faceDetectionPending = true;
                showTutorialOverlay(false);
            }
        }
        // Every resume rebuilds sizes and rows from the reloaded project.
        refreshAllViews();
        TrackerHelper.sendView(this, "and_preview");
        TrackerHelper.sendView(this, "com_preview");
    }

    private void pickPhotos(final Point pt) {
        // Synchronized lists; the code that iterates them holds their lock, as
        // Collections.synchronizedList requires.
        final List<String> itemIds = Collections.synchronizedList(new ArrayList<String>());
        // Gets the same ids as itemIds but loses those whose photo is deselected, so it ends up
        // holding the photos still chosen in this session.
        final List<String> pendingUploadItemIds = Collections.synchronizedList(new ArrayList<String>());
        if (pt != null) {
            lastSelectedPoint = pt;
        } else {
            lastSelectedPoint = TileProjectManager.getInstance().getCurrentProject().getLastEmptyPosition();
        }

        // A specific point uses the single-choice mode and a general add the pop mode.
        PhotoPicker.show(this, (pt != null ? PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE : PhotoPicker.SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE), null, false, true, true, new PhotoPicker
                .PhotoPickerCallback() {
            // Set once any photo is deselected; onSelectionFinished reflows photos into empty
            // slots only after that.
            boolean pop = false;

            // Compares the photo path with each cart item's URI and preview, ignoring case. Any
            // exception during the scan ends it and returns false.
            private boolean isPhotoAlreadySelected(Photo photo) {
                try {
                    for (CartItem item: Cart.getInstance().getItems()) {
                        if (item.getUri().equalsIgnoreCase(photo.path) || item.getPreview().equalsIgnoreCase(photo.path)) {
                            return true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

            @Override
            // Check photo before it is selected
            public PhotoPicker.SelectItemResult getSelectResult(Photo checkPhoto) {
                // Albums are recognised by a class name ending in Album and can never be picked.
                if (checkPhoto != null && checkPhoto.getClass().getName().endsWith("Album")) {
                    return PhotoPicker.SelectItemResult.CANNOT_SELECT;
                }
                // A limited project already at its maximum tile count refuses further photos.
                if (!TileProjectManager.getInstance().getCurrentProject().isUnlimited() && TileProjectManager.getInstance().getCurrentProject().getTileCount() >= TileProjectManager.getInstance().getCurrentProject().getMaxTileCount()) {
                    // CANNOT_SELECT_DIALOG is an enum constant, so setHints changes the one shared
                    // instance; each return sets its hints again before handing it out.
                    PhotoPicker.SelectItemResult renew = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                    renew.setHints(null, Localization.getString(R.string.MAXIMUN_PHOTO_ABSTRACTLAYOUT_MSG));
                    return renew;
                }
                // The size string is parsed as a number and compared with 52428800; a blank size
                // skips this check.
                if (!TextUtils.isEmpty(checkPhoto.size) && Long.valueOf(checkPhoto.size) > 52428800L) {
                    PhotoPicker.SelectItemResult renew = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                    String msg = Localization.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                    renew.setHints(Localization.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), msg);
                    return renew;
                }
                if (isPhotoAlreadySelected(checkPhoto)) {
                    PhotoPicker.SelectItemResult renew = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                    String msg = Localization.getString(R.string.TXT_PHOTO_ALREADY_SELECTED_MESSAGE);
                    renew.setHints(Localization.getString(R.string.TXT_PHOTO_ALREADY_SELECTED_TITLE), msg);
                    return renew;
                }
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            // Access photo after return
            public void onPhotoSelected(String cartItemId, Photo photo, Album folder, WDFaceResult faceRes) {
                // Local photos use the path as both uri and preview and get no fallback.
                // JallaTor photos go through addJallaTorPhoto. Dropbox sources are added
                // without a fallback path, and other sources keep pathFallBack.
                if (photo.from == Source.Local) {
                    CartItem localCartItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(
                            photo.path,
                            null,
                            photo.path,
                            photo,
                            pt,
                            true
                    ).getCartItem();
                    if (localCartItem.isAlmostSquare()) {
                        localCartItem.setUseQuantityRecord(0);
                    }
                    // Both lists get the id: itemIds to undo the session on cancel, and
                    // pendingUploadItemIds to follow deselections and to find the last added
                    // position.
                    itemIds.add(localCartItem.itemId);
                    pendingUploadItemIds.add(localCartItem.itemId);
                } else {
                    CartItem remoteCartItem;
                    if (photo.from == Source.JallaTor) {
                        remoteCartItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(
                                photo.path,
                                null,
                                photo.lowResPath,
                                photo,
                                pt,
                                true
                        ).getCartItem();
                    } else if (photo.from != Source.Dropbox && photo.from != Source.DropboxListAll) {
                        remoteCartItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(
                                photo.path,
                                photo.pathFallBack,
                                photo.lowResPath,
                                photo,
                                pt, true
                        ).getCartItem();
                    } else {
                        remoteCartItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(
                                photo.path,
                                null,
                                photo.lowResPath,
                                photo,
                                pt, true
                        ).getCartItem();
                    }
                    // Remote photos also carry the picker's item id, their name as tag and their
                    // photo id, which getInitialSelection later reports back to the picker.
                    remoteCartItem.setRemoteId(cartItemId);
                    remoteCartItem.setTag(photo.name);
                    remoteCartItem.setPhotoId(photo.id, true);
                    if (remoteCartItem.isAlmostSquare()) {
                        remoteCartItem.setUseQuantityRecord(0);
                    }
                    itemIds.add(remoteCartItem.itemId);
                    pendingUploadItemIds.add(remoteCartItem.itemId);
                }

                // After each addition the header scrolls to its last view and selects it, so the
                // stepper shows that slot.
                if (headerHolder.tileRecyclerView.getAdapter() != null && headerHolder.tileRecyclerView.getAdapter().getItemCount() > 0) {
                    headerHolder.tileRecyclerView.scrollToPosition(headerHolder.tileRecyclerView.getAdapter().getItemCount() - 1);
                    selectedPosition = headerHolder.tileRecyclerView.getAdapter().getItemCount() - 1;
                    ScreenLog.d(TAG5, String.format("current position: %s", selectedPosition));
                    updateHeaderCounts(headerHolder);
                }
                hasPhotoAdded = true;
            }

            @Override
            // Cancel deletion
            public void onPhotoDeselected(Photo photo) {
                // A deselection turns on the reflow in onSelectionFinished.
                pop = true;
                String photoId = CartItem.getItemIDByPhoto(photo);
                ArrayList<String> toBeRemoved = new ArrayList<>();
                synchronized (pendingUploadItemIds) {
                    for (String itemId : pendingUploadItemIds) {
                        // A pending id matches when it contains the deselected photo's item id;
                        // every match is removed from the project and the upload queue.
                        if (itemId.contains(photoId)) {
                            TileProjectManager.getInstance().getCurrentProject().removePhotoById(itemId);
                            UploadManager.sharedController().removeUpload(itemId);
                            toBeRemoved.add(itemId);
                        }
                    }
                    // Removal happens after the loop, since removing while iterating would throw
                    // ConcurrentModificationException.
                    for (String removeId : toBeRemoved) {
                        pendingUploadItemIds.remove(removeId);
                    }
                }
            }

            @Override
            // Right after click select
            public PhotoPicker.SelectItemResult getConfirmResult() {
                return PhotoPicker.SelectItemResult.CAN_SELECT;
            }

            @Override
            // Cancel whole adding new tile process
            public void onSelectionChanged() {
                // Cancelling removes every photo added in this session from the cart and the
                // upload queue and restores the snapshot from addTileAt, which undoes their slots
                // too. Nothing is restored when no photo was added.
                if (pendingUploadItemIds != null && !pendingUploadItemIds.isEmpty()) {
                    pendingUploadItemIds.clear();
                }
                synchronized (itemIds) {
                    if (itemIds != null && !itemIds.isEmpty()) {
                        for (String itemId : itemIds) {
                            Cart.getInstance().removeItemById(itemId);
                            UploadManager.sharedController().removeUpload(itemId);
                        }
                        restoreProject();
                    }
                }
            }

            @Override
            // Normal finish
            public void onSelectionFinished(Context context) {
                // The reflow runs only for a general add (no point), after a deselection, with
                // photos added, and while both the project and the cart are below the maximum tile
                // count.
                PTProject targetProject = TileProjectManager.getInstance().getCurrentProject();
                try {
                    if (itemIds != null && !itemIds.isEmpty() &&
                            targetProject != null &&
                            targetProject.getTileCount() < targetProject.getMaxTileCount() &&
                            Cart.getInstance().getItemCount() < targetProject.getMaxTileCount() &&
                            pt == null && pop) {
                        // Reflow the new photos into the empty tiles
                        ArrayList<String> itemids = new ArrayList<>();
                        // The first pass detaches this session's photos from their slots and marks
                        // those slots as add placeholders.
                        ArrayList<PTItem> items = targetProject.getItems();
                        for (PTItem item: items) {
                            if (item.getCartItem() != null && itemIds.contains(item.getCartItem().itemId)) {
                                itemids.add(item.getCartItem().itemId);
                                item.setCartItem(null);
                                item.setShowAddPlaceholder(true);
                            }
                        }
                        // The second pass puts each detached photo, in project order, into the
                        // first slot without a photo. Example: slots A, X, empty, Y with X and Y
                        // new become A, X, Y, empty, closing the gap.
                        for (String itemId: itemids) {
                            for (int i = 0; i < targetProject.getSlotCount(); i++) {
                                PTItem item = targetProject.getItemByIndex(i);
                                if (item != null && item.getCartItem() == null) {
                                    item.setCartItem(Cart.getInstance().getItem(itemId));
                                    item.setShowAddPlaceholder(false);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // normalize runs on every finish, with or without a reflow.
                targetProject.normalize();
                if (targetProject.getPreviewMode() == PTProject.EPreivewMode.singlerow) {
                    // Last position
                    if (pendingUploadItemIds != null && !pendingUploadItemIds.isEmpty()) {
                        // lastSelectedPoint moves to the slot of the last photo still selected.
                        PTItem ptItem = targetProject.findItemById(pendingUploadItemIds.get(pendingUploadItemIds.size() - 1));
                        if (ptItem != null) {
                            lastSelectedPoint = ptItem.getPosition();
                        }
                    }
                }
                // The picker passes its own activity, and it is finished here.
                if (context != null) {
                    ((Activity) context).finish();
                }
            }

            @Override
            public ArrayList<String> getInitialSelection() {
                // Cart photos whose photo id is empty are left out.
                ArrayList<String> photoIds = new ArrayList<>();
                for (CartItem item : Cart.getInstance().getItems()) {
                    String photoId = item.getPhotoId();
                    if (!TextUtils.isEmpty(photoId)) {
                        photoIds.add(photoId);
                    }
                }
                return photoIds;
            }

            @Override
            public boolean isSelectionLocked() {
                return PTSelectMultiActivity.enterMultiTilesWorkflow();
            }

            @Override
            public void onSourceOpened(Activity activity, Source source) {
                // Only the JallaTor source starts a login from here.
                if (source == Source.JallaTor) {
                    Account.LaunchLoginViewWithinFlowEvent(activity, source);
                }
            }

            @Override
            public void onConfirmRequested(Fragment fragment) {
                // The fragment is cast to SelectPhotoMainFragment, so the picker must pass one.
                SelectPhotoHelper.ProcessingNextOperation((SelectPhotoMainFragment) fragment);
            }

            @Override
            public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                return SelectPhotoHelper.getSelectPhotoTitle(mode, count);
            }

            @Override
            public void onActivityClosed(Activity activity) {
            }
        });
    }

    public void showTutorialOverlay(boolean forceShow) {
        // forceShow bypasses the showTutorial flag.
        if (!showTutorial && !forceShow) {
            return;
        }
        // Marked as shown as soon as it is built, so later launches skip it even if the user
        // dismisses it at once.
        AppPreferences.instance().putBoolean("is_show_tutorial", false);

        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);
        // Phone, Pad tutorial images
        int tutorialMenuAddIconId = R.drawable.tutorial_menu_add_icon_normal;
        int tutorialBottomMenuArrowLeftId = R.drawable.tutorial_add_and_delete_left_arrow_normal;
        int tutorialBottomMenuArrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_normal;
        int tutorialBottomMenuTextBoxId = R.drawable.tutorial_add_and_delete_info_normal;
        int tutorialTapToCheckoutId = R.drawable.tutorial_tap_crop_normal;
        int tutorialNoCutoffImageId = R.drawable.tutorial_no_cut_off_normal;
        float layoutInfoFactor = 0.277F;
        // The default scale is the smaller of width/1125 and height/2436. Example on 1080 x 2340:
        // min(0.96, 0.9606) = 0.96, and every tutorial image size is multiplied by it.
        float infoBoxScale = Math.min(1.0F * screenWidth / 1125, 1.0F * screenHeight / 2436);
        // When Localization.isFR(), the scale divides by 750 and 1334 instead, and the layout-info
        // anchor factor changes.
        if (Localization.isFR()) {
            infoBoxScale = Math.min(1.0F * screenWidth / 750, 1.0F * screenHeight / 1334);
            layoutInfoFactor = 0.40285715F;
        }
        DeviceUtils.DeviceType deviceType = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
        int tutorialPageTitleId;
        int layoutInfoImageId;
        // PHONE_1x2 and PAD_3x4 get their own images and a scale from the width alone, divided by
        // 1440 and 1536. Other device types keep the normal images and the scale above.
        if (deviceType == DeviceUtils.DeviceType.PHONE_1x2) {
            tutorialPageTitleId = R.drawable.tutorial_title_s8;
            layoutInfoImageId = R.drawable.tutorial_layout_info_s8;
            tutorialMenuAddIconId = R.drawable.tutorial_menu_add_icon_s8;
            tutorialBottomMenuArrowLeftId = R.drawable.tutorial_add_and_delete_left_arrow_s8;
            tutorialBottomMenuArrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_s8;
            tutorialBottomMenuTextBoxId = R.drawable.tutorial_add_and_delete_info_s8;
            tutorialTapToCheckoutId = R.drawable.tutorial_tap_crop_s8;
            tutorialNoCutoffImageId = R.drawable.tutorial_no_cut_off_s8;
            layoutInfoFactor = Localization.isFR() ? 0.39184952F : 0.3115F;
            infoBoxScale = 1.0F * screenWidth / 1440;
        } else if (deviceType != DeviceUtils.DeviceType.PAD_3x4) {
            tutorialPageTitleId = R.drawable.tutorial_title_normal;
            layoutInfoImageId = R.drawable.tutorial_layout_info_normal;
        } else {
            tutorialPageTitleId = R.drawable.tutorial_title_pad;
            layoutInfoImageId = R.drawable.tutorial_layout_info_pad;
            tutorialMenuAddIconId = R.drawable.tutorial_menu_add_icon_pad;
            tutorialBottomMenuArrowLeftId = R.drawable.tutorial_add_and_delete_left_arrow_pad;
            tutorialBottomMenuArrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_pad;
            tutorialBottomMenuTextBoxId = R.drawable.tutorial_add_and_delete_info_pad;
            tutorialTapToCheckoutId = R.drawable.tutorial_tap_crop_pad;
            tutorialNoCutoffImageId = R.drawable.tutorial_no_cut_off_pad;
            layoutInfoFactor = Localization.isFR() ? 0.45564517F : 0.372F;
            infoBoxScale = 1.0F * screenWidth / 1536;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The overlay is created once and reused, so repeated calls only move its children.
        if (tutorialOverlay == null) {
            tutorialOverlay = new FrameLayout(this) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    // The overlay takes every touch: it intercepts all events so nothing reaches
                    // the screen below, and it dismisses the tutorial when the finger lifts.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismissTutorial();
                    }
                    return true;
                }

                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    return true;
                }
            };
            tutorialOverlay.setBackgroundResource(R.color.tutorial_bg);
        }
        // Positions are computed in decor coordinates, because the overlay is added to the decor
        // view and fills it.
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // 1. Menu icons
        ImageView menuAddIcon = addMenuLayout.findViewById(R.id.button_menu_add_img);
        ImageView menuLayoutIcon = buttonMenuLayout.findViewById(R.id.button_menu_layout_img);
        ImageView menuDeleteIcon = deleteMenuLayout.findViewById(R.id.button_menu_delete_img);
        // Each menu icon is drawn again on the overlay at the same place so it shows above the
        // overlay background. The returned rects give the icons' top-left corners for the arrows
        // and boxes below.
        Rect addIconRect = addTutorialHighlight(decor, menuAddIcon, tutorialMenuAddIconId);
        Rect layoutIconRect = addTutorialHighlight(decor, menuLayoutIcon, R.drawable.menu_icon_layout);
        Rect deleteIconRect = addTutorialHighlight(decor, menuDeleteIcon, R.drawable.menu_icon_trashcan_selector);
        // 2. Tutorial info box at bottom
        int[] bottomMenuTextBoxSize = DeviceUtils.getImageSize(this, tutorialBottomMenuTextBoxId);
        // Drawable sizes are scaled by infoBoxScale; for example, a 600 x 200 image at 0.96
        // becomes 576 x 192.
        bottomMenuTextBoxSize[0] = (int) (bottomMenuTextBoxSize[0] * infoBoxScale);
        bottomMenuTextBoxSize[1] = (int) (bottomMenuTextBoxSize[1] * infoBoxScale);
        // 3. Page title
        ImageView pageTitleImg = new ImageView(this);
        pageTitleImg.setImageResource(tutorialPageTitleId);
        int[] pageTitleImgSize = DeviceUtils.getImageSize(this, tutorialPageTitleId);
        pageTitleImgSize[0] = (int) (pageTitleImgSize[0] * infoBoxScale);
        pageTitleImgSize[1] = (int) (pageTitleImgSize[1] * infoBoxScale);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(pageTitleImgSize[0], pageTitleImgSize[1]);
        titleParams.leftMargin = (int) ((screenWidth - pageTitleImgSize[0]) / 2f);
        Toolbar myToolbar = getToolbar();
        if (myToolbar != null) {
            // The title sits 15 dp above the toolbar's bottom edge, moved 20 dp down on PHONE_1x2.
            // Without a toolbar it goes 5 dp below the status bar.
            Rect toolbarRect = new Rect();
            decor.offsetDescendantRectToMyCoords(myToolbar, toolbarRect);
            titleParams.topMargin = toolbarRect.top + myToolbar.getHeight() - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15.0F);
            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                titleParams.topMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F);
            }
        } else {
            titleParams.topMargin = DeviceUtils.getStatusHeight(this) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
        }
        addOrUpdateTutorialView(pageTitleImg, tutorialOverlay, titleParams, tutorialPageTitleId);
        // 4. Left arrow
        ImageView leftArrowImg = new ImageView(this);
        int[] menuAddTextSize = DeviceUtils.getImageSize(this, tutorialBottomMenuArrowLeftId);
        menuAddTextSize[0] = (int) (menuAddTextSize[0] * infoBoxScale);
        menuAddTextSize[1] = (int) (menuAddTextSize[1] * infoBoxScale);
        leftArrowImg.setImageResource(tutorialBottomMenuArrowLeftId);
        FrameLayout.LayoutParams leftArrowParams = new FrameLayout.LayoutParams(menuAddTextSize[0], menuAddTextSize[1]);
        // The left arrow starts 5 dp left of the screen centre and ends 10 dp above the add icon.
        leftArrowParams.leftMargin = (int) (screenWidth * 0.5F) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
        leftArrowParams.topMargin = addIconRect.top - menuAddTextSize[1] - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        addOrUpdateTutorialView(leftArrowImg, tutorialOverlay, leftArrowParams, tutorialBottomMenuArrowLeftId);
        // 5. Right arrow
        ImageView rightArrowImg = new ImageView(this);
        int[] menuDeleteTextSize = DeviceUtils.getImageSize(this, tutorialBottomMenuArrowRightId);
        menuDeleteTextSize[0] = (int) (menuDeleteTextSize[0] * infoBoxScale);
        menuDeleteTextSize[1] = (int) (menuDeleteTextSize[1] * infoBoxScale);
        rightArrowImg.setImageResource(tutorialBottomMenuArrowRightId);
        FrameLayout.LayoutParams rightArrowParams = new FrameLayout.LayoutParams(menuDeleteTextSize[0], menuDeleteTextSize[1]);
        // The trashcan image is scaled to the delete icon's height to get its drawn width. The
        // right arrow starts at the icon centre plus half that width, or at the icon centre on
        // PAD_3x4, and ends 20 dp above the icon.
        int[] trashcanSize = DeviceUtils.getImageSize(this, R.drawable.menu_icon_trashcan_selector);
        float delScale = (float) menuDeleteIcon.getHeight() / trashcanSize[1];
        trashcanSize[0] = (int) (trashcanSize[0] * delScale);
        trashcanSize[1] = menuDeleteIcon.getHeight();
        rightArrowParams.leftMargin = (int) (deleteIconRect.left + menuDeleteIcon.getWidth() * 0.5F + trashcanSize[0] * 0.5F);
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            rightArrowParams.leftMargin = (int) (deleteIconRect.left + menuDeleteIcon.getWidth() * 0.5F);
        }
        rightArrowParams.topMargin = deleteIconRect.top - menuDeleteTextSize[1] - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F);
        addOrUpdateTutorialView(rightArrowImg, tutorialOverlay, rightArrowParams, tutorialBottomMenuArrowRightId);
        // 6. Tutorial text box
        ImageView tutorialTextBox = new ImageView(this);
        tutorialTextBox.setImageResource(tutorialBottomMenuTextBoxId);
        FrameLayout.LayoutParams textBoxParams = new FrameLayout.LayoutParams(bottomMenuTextBoxSize[0], bottomMenuTextBoxSize[1]);
        // The text box is centred on the midpoint between the left arrow's right edge and the
        // right arrow's left edge and moved 5 dp right (10 dp more when isFR). Example: a left
        // arrow spanning 500 to 700 and a right arrow at 900 give a midpoint of 800, so a 576 px
        // box starts at 512 plus 5 dp.
        textBoxParams.leftMargin = (int) ((leftArrowParams.leftMargin + leftArrowParams.width + rightArrowParams.leftMargin) / 2.0F - bottomMenuTextBoxSize[0] / 2.0F)
                + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
        if (Localization.isFR()) {
            textBoxParams.leftMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        }
        // overlayRect receives the top-left of the layout button container in decor coordinates,
        // for placing the layout info box.
        Rect overlayRect = new Rect();
        decor.offsetDescendantRectToMyCoords(buttonMenuLayout, overlayRect);
        // The text box's bottom is 10 dp above the higher of the two arrows, with 10 dp more when
        // isFR.
        textBoxParams.topMargin = Math.min(leftArrowParams.topMargin, rightArrowParams.topMargin) - bottomMenuTextBoxSize[1]
                - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        if (Localization.isFR()) {
            textBoxParams.topMargin -= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        }
        addOrUpdateTutorialView(tutorialTextBox, tutorialOverlay, textBoxParams, tutorialBottomMenuTextBoxId);
        // 7. All layout information
        ImageView layoutInfoBox = new ImageView(this);
        layoutInfoBox.setImageResource(layoutInfoImageId);
        int[] layoutTextBoxSize = DeviceUtils.getImageSize(this, layoutInfoImageId);
        layoutTextBoxSize[0] = (int) (layoutTextBoxSize[0] * infoBoxScale);
        layoutTextBoxSize[1] = (int) (layoutTextBoxSize[1] * infoBoxScale);
        FrameLayout.LayoutParams layoutInfoParams = new FrameLayout.LayoutParams(layoutTextBoxSize[0], layoutTextBoxSize[1]);
        // The layout info box sits 15 dp above the layout button container. It is shifted so the
        // point at layoutInfoFactor of its width lies over the layout icon's centre; for example,
        // factor 0.277 and width 400 put that centre 110.8 px from the box's left edge.
        layoutInfoParams.topMargin = overlayRect.top - layoutTextBoxSize[1] - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
        layoutInfoParams.leftMargin = (int) (layoutIconRect.left + menuLayoutIcon.getWidth() * 0.5F - layoutInfoFactor * layoutTextBoxSize[0]);
        addOrUpdateTutorialView(layoutInfoBox, tutorialOverlay, layoutInfoParams, layoutInfoImageId);
        // 8. Tap and crop
        ImageView tapToShow = new ImageView(this);
        tapToShow.setImageResource(tutorialTapToCheckoutId);
        int[] tutorialTapToCheckoutSize = DeviceUtils.getImageSize(this, tutorialTapToCheckoutId);
        tutorialTapToCheckoutSize[0] = (int) (tutorialTapToCheckoutSize[0] * infoBoxScale);
        tutorialTapToCheckoutSize[1] = (int) (tutorialTapToCheckoutSize[1] * infoBoxScale);
        FrameLayout.LayoutParams tapCropParams = new FrameLayout.LayoutParams(tutorialTapToCheckoutSize[0], tutorialTapToCheckoutSize[1]);
        // The tap-and-crop hint sits 20 dp below the title and 25 dp from the left edge, or 40 dp
        // on PAD_3x4.
        tapCropParams.topMargin = titleParams.topMargin + titleParams.height + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20.0F);
        tapCropParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25.0F);
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            tapCropParams.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40.0F);
        }
        addOrUpdateTutorialView(tapToShow, tutorialOverlay, tapCropParams, tutorialTapToCheckoutId);
        // 9. No cutoff, fitted between the tap-crop hint and the text box
        ImageView noImageCutoff = new ImageView(this);
        noImageCutoff.setImageResource(tutorialNoCutoffImageId);
        int[] noCutoffContentSize = DeviceUtils.getImageSize(this, tutorialNoCutoffImageId);
        noCutoffContentSize[0] = (int) (noCutoffContentSize[0] * infoBoxScale);
        noCutoffContentSize[1] = (int) (noCutoffContentSize[1] * infoBoxScale);
        // The gap is 10 dp, or 5 dp when the screen is at most 1280 px wide.
        int interval = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10.0F);
        if (screenWidth <= 1280.0F) {
            interval = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
        }
        // availHeight is the room between the tap-crop hint's bottom and the text box's top, minus
        // one gap on each side.
        int availHeight = textBoxParams.topMargin - (tapCropParams.topMargin + tapCropParams.height) - interval * 2;
        // An image that is too tall shrinks in proportion to fit; for example, 400 x 500 into 300
        // px becomes 240 x 300.
        if (availHeight < noCutoffContentSize[1]) {
            noCutoffContentSize[0] = (int) (noCutoffContentSize[0] * ((float) availHeight / noCutoffContentSize[1]));
            noCutoffContentSize[1] = availHeight;
        }
        FrameLayout.LayoutParams noCutoffParams = new FrameLayout.LayoutParams(noCutoffContentSize[0], noCutoffContentSize[1]);
        // Centred vertically in the free band and horizontally on the screen.
        noCutoffParams.topMargin = (int) (tapCropParams.topMargin + tapCropParams.height + interval + (availHeight - noCutoffParams.height) / 2f);
        noCutoffParams.leftMargin = (int) ((screenWidth - noCutoffParams.width) / 2f);

        addOrUpdateTutorialView(noImageCutoff, tutorialOverlay, noCutoffParams, tutorialNoCutoffImageId);

        // The overlay is added to the decor last, tagged with its background color id, and brought
        // in front of the activity content.
        addOrUpdateTutorialView(tutorialOverlay, decor, params, R.color.tutorial_bg);
        tutorialOverlay.bringToFront();
    }

    private Rect addTutorialHighlight(ViewGroup decor, View target, int resId) {
        // The rect starts empty, so after offsetDescendantRectToMyCoords it holds only the
        // target's top-left in decor coordinates; callers read only left and top.
        Rect r = new Rect();
        decor.offsetDescendantRectToMyCoords(target, r);
        ImageView iv = new ImageView(this);
        iv.setImageResource(resId);
        // The copy takes the target's current measured size, so this needs a finished layout pass.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(target.getWidth(), target.getHeight());
        contentParams.leftMargin = r.left;
        contentParams.topMargin = r.top;
        addOrUpdateTutorialView(iv, tutorialOverlay, contentParams, resId);
        iv.bringToFront();
        return r;
    }

    private void addOrUpdateTutorialView(View view, ViewGroup group, ViewGroup.LayoutParams lp, int reaId) {
        // Views are keyed by their drawable id tag. A second call with the same id moves the
        // existing view and drops the new one, so repeated calls do not add duplicates.
        View existing = group.findViewWithTag(reaId);
        if (existing != null) {
            group.updateViewLayout(existing, lp);
        } else {
            view.setTag(reaId);
            group.addView(view, lp);
        }
    }

    private void dismissTutorial() {
        // Also stops later showTutorialOverlay calls unless they are forced.
        showTutorial = false;
        if (tutorialOverlay != null && tutorialOverlay.getParent() != null) {
            ((ViewGroup) tutorialOverlay.getParent()).removeView(tutorialOverlay);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back hides the tutorial and still goes on to the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissTutorial();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Start face detection tracking for no-face picture.
    private void trackFaceDetection() {
        FPABTest.trackABValue("face_detection");
        // Old values are removed first, so nothing stale remains when one of the early returns
        // below is taken.
        AppPreferences.instance().remove("itemCountWithoutFace");
        AppPreferences.instance().remove("itemWithoutFace");
        // Counting happens only when the face_detection experiment exists, is not at baseline, and
        // the user is not returning.
        if (FPABTest.getABTestModel("face_detection") == null) {
            return;
        }
        if (FPABTest.isVariationBaseline("face_detection")) {
            return;
        }
        if (Account.isReturningUser()) {
            return;
        }
        faceLessCount = 0;
        List<CartItem> cartItems = Cart.getInstance().getItems();
        if (cartItems != null) {
            for (CartItem item : cartItems) {
                if (!item.hasFace()) {
                    if (!faceDetectionPending) {
                        faceDetectionPending = true;
                    }
                    faceLessCount++;
                    faceLessItemIds.add(item.itemId);
                }
            }
        }
        // Example: two photos without faces give itemCountWithoutFace 2 and itemWithoutFace as a
        // JSON array string of their two ids.
        AppPreferences.instance().putInt("itemCountWithoutFace", faceLessCount);
        AppPreferences.instance().putString("itemWithoutFace", faceLessItemIds.toString());
    }

    /**
     * Reads the none_bleed_option preference JSON. A missing value, a missing or null is_active,
     * or malformed JSON counts as off, and even when active it applies only in the multi-tile
     * workflow.
     */
    private static boolean isNoBleedEnabled() {
        String jsonStr = AppPreferences.instance().getString("none_bleed_option", null);

        if (jsonStr == null) {
            return false;
        }
        JSONObject json;
        boolean isActive = false;
        try {
            json = new JSONObject(jsonStr);
            if (!json.isNull("is_active")) {
                isActive = json.getBoolean("is_active");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isActive && PTSelectMultiActivity.enterMultiTilesWorkflow()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean getDefaultNoBleed() {
        // The first photo's own noBleed choice wins. Otherwise default_value from
        // none_bleed_option is used, false when absent or malformed. Requires at least one photo
        // item.
        ArrayList<PTItem> ptItems = project.getPhotoItems();
        PTItem ptItem = ptItems.get(0);
        CartItem item = ptItem.getCartItem();
        // noneBleedArea is a Boolean, so null means no choice has been made yet; the radio group
        // in bindSingleStrip writes it.
        if (item != null && item.noneBleedArea != null) {
            return item.noneBleedArea;
        }

        String jsonStr = AppPreferences.instance().getString("none_bleed_option", null);
        if (jsonStr == null) {
            return false;
        }
        JSONObject json;
        boolean defaultValue = false;
        try {
            json = new JSONObject(jsonStr);
            if (!json.isNull("default_value")) {
                defaultValue = json.getBoolean("default_value");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    private static String getNoBleedDescriptionUrl() {
        // Returns description_url from the same preference, or null when it is absent, null or the
        // JSON is malformed; bindHeader wires the hint tap only when a URL comes back.
        String jsonStr = AppPreferences.instance().getString("none_bleed_option", null);
        if (jsonStr == null) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            if (!json.isNull("description_url")) {
                return json.getString("description_url");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean needGotoSelectStyle() {
        // Fixed to false, so jumpToSelectStyleOrSelectAddress takes the style path.
        return false;
    }

    public static boolean needSkipSelectPhotos() {
        // Fixed to false, so the branches guarded by it in this class take the side that shows the
        // preview with photo selection.
        return false;
    }

    /**
     * Horizontal offsets for the header tile row. Every tile but the last gets a right offset of
     * minus margin.right, which pulls its neighbour closer. The last gets margin.left of trailing
     * space when it is a photo or blank tile. Example: 40 px margins give -40 between tiles and
     * +40 after the last.
     */
    private class TileSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        private Rect margin;
        private int itemCount;

        public TileSpacingDecoration(int itemCount, Rect margin) {
            setup(itemCount, margin);
        }

        /**
         * Called by the constructor and by refreshAllViews; the spacing is taken from the left
         * margin.
         */
        private void setup(int itemCount, Rect margin) {
            spacing = margin.left;
            this.margin = margin;
            this.itemCount = itemCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int itemPosition = parent.getChildLayoutPosition(view);
            // itemCount is the coordinate count given to setup, so "last" means the last grid
            // coordinate.
            if (itemPosition == itemCount - 1) {
                // The last tile keeps its trailing spacing
                PreviewTilesAdapter.TileViewHolder holder = (PreviewTilesAdapter.TileViewHolder) parent.getChildViewHolder(view);
                // The tag set by PreviewTilesAdapter decides here: a BAN slot gets no trailing
                // space.
                switch ((PTPreviewTilesStripActivity.TileType) holder.contentLayout.getTag()) {
                    case BLANK:
                    case TILE: {
                        outRect.right = spacing;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                outRect.right = -margin.right;
            }
        }
    }

    /**
     * Adapter for the header's horizontal tile row, with one view per grid coordinate. Each view
     * is a cached FPTView for the project item at that point, a blank add tile, or an empty
     * disabled slot, and the TileType tag on its content frame tells click handling and the
     * decoration which case it is.
     */
    public static class PreviewTilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Receives the tile's content view and its grid point.
         */
        public interface ItemClickListener {
            void onItemClick(View v, Point pt);
        }
        private PTPreviewTilesStripActivity activity;
        /**
         * Same list instance as the activity's tileCoordinates; only its size is read here, and
         * binding looks points up on the activity's list.
         */
        private ArrayList<Point> points;
        /**
         * The view at this position is bound invisible; -1 matches no position.
         */
        private int selectedTile = -1;

        public PreviewTilesAdapter(PTPreviewTilesStripActivity activity, ArrayList<Point> points) {
            this.activity = activity;
            this.points = points;
        }

        /**
         * Holds the tile's content frame, its delete badge and its low-resolution warning badge.
         */
        public class TileViewHolder extends RecyclerView.ViewHolder {
            public FrameLayout contentLayout; // photo holder
            public ImageView deleteButton;
            public LinearLayout warningButton;

            public TileViewHolder(View view) {
                super(view);
                this.contentLayout = view.findViewById(R.id.item_view_content);
                this.deleteButton = view.findViewById(R.id.item_delete);
                this.warningButton = view.findViewById(R.id.warning_frame);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PreviewTilesAdapter.TileViewHolder(
                    LayoutInflater.from(activity).inflate(R.layout.item_preview_tiles, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final PreviewTilesAdapter.TileViewHolder holder = (PreviewTilesAdapter.TileViewHolder) viewHolder;
            // Recycled holders are emptied first, since every bind adds a fresh tile view.
            holder.contentLayout.removeAllViews();
            // The item view is resized on every bind, so a size change from refreshAllViews also
            // reaches recycled views.
            ViewGroup.LayoutParams frameParams = new ViewGroup.LayoutParams(activity.tileWidth, activity.tileHeight);
            holder.itemView.setLayoutParams(frameParams);

            holder.itemView.setVisibility(selectedTile == position ? View.INVISIBLE : View.VISIBLE);

            // Configure delete button.
            RelativeLayout.LayoutParams deleteLayoutParams = (RelativeLayout.LayoutParams) holder.deleteButton.getLayoutParams();
            RectF margins = FPTView.getMargins(activity.tileWidth, activity.tileHeight);
            deleteLayoutParams.width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 22);
            deleteLayoutParams.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 22);
            // The delete badge is centred on the top-left corner of the tile's inner margins.
            // Example: margins.left 30 and a 66 px badge give leftMargin 30 - 33 = -3.
            deleteLayoutParams.leftMargin = (int) (margins.left - deleteLayoutParams.width / 2);
            deleteLayoutParams.topMargin = (int) (margins.top - deleteLayoutParams.width / 2);
            holder.deleteButton.setLayoutParams(deleteLayoutParams);
            holder.deleteButton.setVisibility(View.GONE);
            View parentView = (View) holder.deleteButton.getParent();
            // The touch area is enlarged after layout, once the badge's hit rect is known.
            if (parentView != null) {
                parentView.post(() -> setTouchArea(holder, parentView));
            }

            // Defaults are BAN, disabled and no padding; the branches below change the tag to
            // BLANK or TILE when there is something to show.
            holder.contentLayout.setTag(PTPreviewTilesStripActivity.TileType.BAN);
            holder.contentLayout.setEnabled(false);
            holder.contentLayout.setPadding(0, 0, 0, 0);
            setupWarningButton(holder, FPTView.getMargins(activity.tileWidth, activity.tileHeight));

            final Point pt = activity.tileCoordinates.get(position);
            PTItem item = null;
            // In the multi-tile workflow every coordinate shows the project's first item.
            if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                item = activity.project.getItemByIndex(0);
            } else {
                item = activity.project.getItemAt(pt);
            }
            if (item != null) {
                // Filled photo.
                if (!item.isShowAddPlaceholder()) {
                    if (item.getCartItem() == null) {
                        // Convert to blank and persist the project.
                        item.setShowAddPlaceholder(true);
                        activity.project.save();
                    }
                }
                final PTItem ptItem = item;
                // Views come from the cache keyed on the item. They are built at this tile size,
                // with delete mode following isCheckoutMode.
                FPTView fptView = activity.viewManager.getOrCreateView(activity,
                        item,
                        activity.tileWidth + 0,
                        activity.tileHeight + 0,
                        new FPTViewOptions.Builder()
                                .preview(true)
                                .faceDetection(activity.faceDetectionPending)
                                .editable(false)
                                .singleRow(activity.project.getPreviewMode() == PTProject.EPreivewMode.singlerow)
                                .showWarning(true)
                                .position(pt)
                                .deleteMode(activity.isCheckoutMode)
                                .build(),
                        new FPTView.TileStateListener() {

                            @Override
                            public void onTileLoadComplete(FPTView v) {
                                // The warning badge appears only after loading, and only for real
                                // photos that the view reports as low resolution.
                                if (!ptItem.isShowAddPlaceholder() && v.isLowResolution()) {
                                    holder.warningButton.setVisibility(View.VISIBLE);
                                }
                            }

                            @Override
                            public void onTileLoadStarted(FPTView v) {

                            }

                            @Override
                            public void onTileLoadFailed(FPTView v) {

                            }
                        });
                holder.contentLayout.addView(fptView);
                holder.contentLayout.setEnabled(true);
                // Placeholders become BLANK without a delete badge. Photos become TILE, with the
                // badge shown only in delete mode.
                if (item.isShowAddPlaceholder()) {
                    holder.contentLayout.setTag(PTPreviewTilesStripActivity.TileType.BLANK);
                    holder.deleteButton.setVisibility(View.GONE);
                } else {
                    holder.contentLayout.setTag(PTPreviewTilesStripActivity.TileType.TILE);
                    holder.deleteButton.setVisibility(activity.isCheckoutMode ? View.VISIBLE : View.GONE);
                    // The badge deletes by the grid point captured at bind time.
                    holder.deleteButton.setOnClickListener(v -> removeTileAt(pt, v));
                }

            } else {
                // With no item at this point, only the add position gets a blank tile; other
                // points stay BAN and empty.
                if (pt.equals(activity.project.getAddTilePosition())) {
                    FPTView fptView = activity.viewManager.createView(activity,
                            activity.tileWidth + 0,
                            activity.tileHeight + 0,
                            new FPTViewOptions.Builder()
                                    .preview(true)
                                    .faceDetection(activity.faceDetectionPending)
                                    .editable(false)
                                    .blank(true)
                                    .singleRow(activity.project.getPreviewMode() == PTProject.EPreivewMode.singlerow)
                                    .deleteMode(activity.isCheckoutMode)
                                    .build(),
                            null);
                    holder.contentLayout.setEnabled(true);
                    holder.contentLayout.addView(fptView);
                    holder.contentLayout.setTag(PTPreviewTilesStripActivity.TileType.BLANK);
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
        }

        // Enlarge the touch area of the delete button.
        private static void setTouchArea(PreviewTilesAdapter.TileViewHolder holder, View itemView) {
            // Grows the badge's hit rect by 15 dp on each side and installs it as the parent's
            // TouchDelegate, which replaces any earlier delegate on that parent.
            Rect touchArea = new Rect();
            holder.deleteButton.getHitRect(touchArea);
            touchArea.top -= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
            touchArea.left -= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
            touchArea.bottom += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);
            touchArea.right += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15);

            TouchDelegate tad = new TouchDelegate(touchArea, holder.deleteButton);

            itemView.setTouchDelegate(tad);
        }

        private void removeTileAt(Point tilePosition, View deleteButton) {
            // The cart id is queued before the tile is removed, so exitEditMode(true) can later
            // delete the cart item and its upload. A discard restores the snapshot and clears the
            // queue, leaving the cart untouched.
            PTItem ptItem = activity.project.getItemAt(tilePosition);

            if (ptItem != null) {
                CartItem item = ptItem.getCartItem();
                if (item != null) {
                    activity.pendingRemovals.add(item.itemId);
                }
            }
            activity.project.removeTileAt(tilePosition, false);
            // The views are refreshed before the counts, so updateHeaderCounts sees the smaller
            // project.
            activity.refreshAllViews();
            activity.hasChanged = true;
            activity.updateHeaderCounts(activity.headerHolder);
        }

        private void setupWarningButton(PreviewTilesAdapter.TileViewHolder holder, RectF margins) {

            RelativeLayout.LayoutParams forwardParams = (RelativeLayout.LayoutParams) holder.warningButton.getLayoutParams();
            forwardParams.width = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 22);
            forwardParams.height = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 22);
            // The badge sits 2 dp inside the tile's bottom-left margins and stays hidden until
            // onTileLoadComplete shows it.
            forwardParams.leftMargin = (int) (margins.left + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
            forwardParams.bottomMargin = (int) (margins.bottom + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2));
            holder.warningButton.setLayoutParams(forwardParams);
            holder.warningButton.setBackgroundResource(R.drawable.btn_low_resolution_warn);
            holder.warningButton.setVisibility(View.GONE);

            holder.warningButton.setOnClickListener(view -> showLowResWarning(view));
        }

        /**
         * Explains the low resolution in a dialog with a single OK button.
         */
        private void showLowResWarning(View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
            builder.setMessage(R.string.low_resolution_message)
                    .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which));
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        /**
         * Exceptions from dismiss are logged, not thrown.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // An open layout with no tiles shows one blank add item; otherwise there is one view
            // per coordinate.
            if (activity.project.isOpenLayout() && activity.project.getTileCount() == 0 && !PTPreviewTilesStripActivity.needSkipSelectPhotos()) {
                // Show one blank item.
                return 1;
            }
            return points.size();
        }

    }

    /**
     * Outer list adapter. Outside the multi-tile workflow it holds the header at 0, three tile
     * rows at 1 to 3 and the bottom button at 4. In the multi-tile workflow it holds the header,
     * one full-layout cell at 1 and the bottom button at 2. An empty project shows only the
     * header.
     */
    public class StripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PTPreviewTilesStripActivity activity;

        public StripAdapter(PTPreviewTilesStripActivity activity) {
            this.activity = activity;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 is the header, without quantity controls in the multi-tile workflow.
            // Types 1 and unknown ones are a row cell, 2 is the bottom button, and 3 is the cell
            // layout used when no-bleed is enabled.
            if (viewType == 1) {
                return new CellViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_cell, parent, false));
            } else if (viewType == 0) {
                if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                    return new HeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_header, parent, false));
                } else {
                    return new HeaderViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_header_quantity, parent, false));
                }

            } else if (viewType == 2) {
                return new BottomButtonHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_bottom, parent, false));
            } else if (viewType == 3) {
                return new CellViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_cell_new, parent, false));
            } else {
                return new CellViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_preview_strip_cell, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Type 3 draws the single-photo cell with the spacing toggle. Type 1 draws the whole
            // layout from one photo in the multi-tile workflow, or one grid row otherwise.
            switch (getItemViewType(position)) {
                case 0: {
                    bindHeader(viewHolder);
                    break;
                }
                case 1: {
                    // Tiles row, position - 1 == row
                    if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                        bindMultiHeader(viewHolder);
                    } else {
                        bindTileRow(viewHolder, position - 1);
                    }
                    break;
                }
                case 2: {
                    bindBottomButton(viewHolder);
                    break;
                }
                case 3: {
                    bindSingleStrip(viewHolder);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Header views: titles, no-bleed hint, the horizontal tile row and the quantity stepper,
         * whose views may be null in a header layout without one.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public GridLayoutManager gridLayoutManager;
            public PreviewTilesAdapter tilesAdapter;
            public View view;
            public TextView titleTips;
            public TextView titleDescription;
            public TextView artistDetails;
            public ImageView titleImage;
            public RecyclerView tileRecyclerView;
            public LinearLayout quantityContainer;
            public TextView quantityTitle;
            public TextView quantityNumber;
            public TextView quantityAdd;
            public TextView quantityMinus;
            public TextView hintText;

            public HeaderViewHolder(View view) {
                super(view);
                this.view = view;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The height is fixed from stripHeight when the holder is created.
                params.height = activity.stripHeight;
                titleTips = view.findViewById(R.id.item_title_tips);
                titleDescription = view.findViewById(R.id.item_title_description);
                if (italicTypeface != null) {
                    titleDescription.setTypeface(italicTypeface);
                }

                artistDetails = view.findViewById(R.id.text_artist_details);
                artistDetails.setVisibility(View.GONE);

                titleImage = view.findViewById(R.id.item_title_img);
                tileRecyclerView = view.findViewById(R.id.item_tile_recycler_view);

                quantityContainer = view.findViewById(R.id.quantity_number_container);
                quantityTitle = view.findViewById(R.id.quantity_number_title);
                quantityNumber = view.findViewById(R.id.quantity_number);
                quantityAdd = view.findViewById(R.id.quantity_number_add);
                quantityMinus = view.findViewById(R.id.quantity_number_minus);
                // The null checks allow header layouts without a stepper; the buttons get plus and
                // minus glyphs.
                if (quantityAdd != null) {
                    quantityAdd.setText("＋");
                }
                if (quantityMinus != null) {
                    quantityMinus.setText("－");
                }
                hintText = view.findViewById(R.id.tv_hint);

                // The newest header becomes the activity's headerHolder, and bindHeader then
                // stores its tile adapter there.
                activity.headerHolder = this;
            }
        }

        public class CellViewHolder extends RecyclerView.ViewHolder {
            public View view;
            public int contentWidth;
            public int contentHeight;
            public FrameLayout photoLayout;
            public ImageView imageOverlay;
            public RadioGroup spaceRadio;

            public CellViewHolder(View view) {
                super(view);
                this.view = view;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                // Cells are square: both sides are the screen width minus twice the left frame
                // margin. Example: a 1080 px wide screen with a 60 px margin gives 960 x 960, with
                // 60 px left, right and bottom margins.
                Rect margin = activity.layoutCalculator.getCenteredFrameMargins(activity, activity.stripHeight, activity.tileWidth, activity.tileHeight);
                contentWidth = DeviceUtils.getScreenWidth(activity) - margin.left * 2;
                contentHeight = DeviceUtils.getScreenWidth(activity) - margin.left * 2;
                if (!isNoBleedEnabled()) {
                    params.width = contentWidth;
                    params.height = contentHeight;
                    params.leftMargin = margin.left;
                    params.rightMargin = margin.left;
                    params.bottomMargin = margin.left;
                } else {
                    // With no-bleed the layout params are left alone and only contentWidth shrinks
                    // to the screen width minus 30 dp; contentHeight keeps the square value.
                    contentWidth = DeviceUtils.getScreenWidth(activity) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 30);
                }

                photoLayout = view.findViewById(R.id.item_photo_layout);
                imageOverlay = view.findViewById(R.id.item_image_overlay);
                spaceRadio = view.findViewById(R.id.space_radio);
            }
        }

        public class BottomButtonHolder extends RecyclerView.ViewHolder {
            public View view;
            public TextCapWordsButton bottomButton;

            public BottomButtonHolder(View view) {
                super(view);
                this.view = view;
                // Add bottom margin to the item.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                Rect margin = activity.layoutCalculator.getCenteredFrameMargins(activity, activity.stripHeight, activity.tileWidth, activity.tileHeight);
                // 45 dp side margins; the bottom margin matches the frame margin that the cells
                // use.
                params.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45);
                params.rightMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 45);
                params.bottomMargin = margin.left;

                bottomButton = view.findViewById(R.id.item_bottom_button);
            }
        }

        private void bindHeader(RecyclerView.ViewHolder viewHolder) {
            final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // A new tile adapter is made on every bind and given to the activity's headerHolder,
            // so refresh calls reach the current adapter.
            holder.tilesAdapter = new PreviewTilesAdapter(activity, activity.tileCoordinates);
            activity.headerHolder.tilesAdapter = holder.tilesAdapter;
            holder.gridLayoutManager = new GridLayoutManager(activity, 1, RecyclerView.HORIZONTAL, false);
            holder.tileRecyclerView.setAdapter(holder.tilesAdapter);
            holder.tileRecyclerView.setLayoutManager(holder.gridLayoutManager);
            // The shared snap helper moves to this recycler; attaching it to another recycler
            // detaches it from the previous one.
            activity.snapHelper.attachToRecyclerView(holder.tileRecyclerView);
            // The decoration is added only once per recycler, so rebinding does not stack offsets.
            if (holder.tileRecyclerView.getItemDecorationCount() == 0) {
                holder.tileRecyclerView.addItemDecoration(activity.tileDecoration);
            }
            ItemClickSupport2.addTo(holder.tileRecyclerView).setOnItemClickListener(new ItemClickSupport2.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView recyclerView, final int position, View v) {
                    ScreenLog.d("ITEM CLICK", "mRecyclerView, Item single clicked " + position);
                    // Only tile item views, which have RelativeLayout roots, react to clicks.
                    if (v instanceof RelativeLayout) {
                        try {
                            // In single-row mode, a click on an off-centre tile first scrolls it
                            // to its snap position and handles the click 200 ms later; a tile
                            // already snapped is handled at once.
                            if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
                                // Snap the clicked tile into place before handling the click
                                int[] snapDistance = activity.snapHelper.calculateDistanceToFinalSnap(holder.gridLayoutManager, holder.gridLayoutManager.findViewByPosition(position));

                                if (snapDistance[0] == 0 && snapDistance[1] == 0) {
                                    activity.onStripItemClicked(position, v);
                                } else {
                                    holder.tileRecyclerView.smoothScrollBy(snapDistance[0], snapDistance[1]);
                                    v.postDelayed(() -> dispatchItemClick(position, v), 200);
                                }
                            } else {
                                activity.onStripItemClicked(position, v);
                            }
                        } catch (Exception e) {
                            // Any exception here is logged, and the click is dropped.
                            e.printStackTrace();
                        }
                    }

                }

                private void dispatchItemClick(int position, View v) {
                    activity.onStripItemClicked(position, v);
                }

                @Override
                public void onItemLongClick(RecyclerView recyclerView, int i, View v) {
                    ScreenLog.d("ITEM CLICK", "mRecyclerView, Item double clicked " + i);
                }
            });

            holder.tileRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Selection follows the tile row only once scrolling has stopped. The first
                    // completely visible tile becomes selectedPosition and the stepper is updated;
                    // when no tile is fully visible the selection stays as it was.
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return;
                    }
                    if (recyclerView == null) {
                        return;
                    }
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedPosition = pos;
                    holder.artistDetails.setVisibility(View.GONE);
                    updateHeaderCounts(holder);
                    ScreenLog.d(TAG5, String.valueOf(selectedPosition));
                }
            });

            // The hint opens the no-bleed description page in an overlay only when the preference
            // supplies a URL, and closing that overlay does nothing more.
            final String noBleedUrl = getNoBleedDescriptionUrl();
            if (noBleedUrl != null) {
                holder.hintText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PromoOverlayDialog(PTPreviewTilesStripActivity.this, false) {
                            @Override
                            protected String getUrl() {
                                return noBleedUrl;
                            }

                            @Override
                            public void onCloseClicked() {
                            }
                        }.show();
                    }
                });
            }

            // The title height and the tile row's top and bottom margins come from
            // bottomStripHeight, so the row sits where the calculator centres a tile in that
            // height.
            int headerHeight = (int) activity.layoutCalculator.getCenteredVerticalOffset(activity, activity.bottomStripHeight, activity.tileWidth, activity.tileHeight);
            Rect tileRect = activity.layoutCalculator.getCenteredFrameMargins(activity, activity.bottomStripHeight, activity.tileWidth, activity.tileHeight);
            holder.titleTips.getLayoutParams().height = headerHeight;
            ((ConstraintLayout.LayoutParams) holder.tileRecyclerView.getLayoutParams()).topMargin = tileRect.top;
            ((ConstraintLayout.LayoutParams) holder.tileRecyclerView.getLayoutParams()).bottomMargin = tileRect.bottom;
            ScreenLog.d(TAG5, String.valueOf(selectedPosition));
            updateHeaderCounts(holder);

            // show no bleed description if needed
            boolean isNoBleed = isNoBleedEnabled();
            // Same visibility rules as in refreshAllViews.
            if (isNoBleed) {
                holder.titleDescription.setVisibility(View.GONE);
                holder.titleImage.setVisibility(View.GONE);
                holder.hintText.setVisibility(View.VISIBLE);
            } else {
                holder.titleDescription.setVisibility(activity.project.getTileCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                holder.titleImage.setVisibility(activity.project.getTileCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                holder.hintText.setVisibility(View.GONE);
            }

            // Stepper cells are square, cellW on each side.
            int cellW = (int) (DeviceUtils.getScreenWidth(activity) * PTPreviewTilesStripActivity.tileScale / 3.0F);
            if (holder.quantityNumber != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.quantityNumber.getLayoutParams();
                params.width = cellW;
                params.height = cellW;
                holder.quantityNumber.setLayoutParams(params);
            }
            if (holder.quantityAdd != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.quantityAdd.getLayoutParams();
                params.width = cellW;
                params.height = cellW;
                holder.quantityAdd.setLayoutParams(params);

                holder.quantityAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Point point = activity.tileCoordinates.get(selectedPosition);
                        // Plus on a photo adds one copy for the current tile type, so a count of 2
                        // becomes 3. On a slot past the photos, or on one without a cart item, it
                        // opens the picker for that point instead.
                        if (selectedPosition < activity.project.getTileCount()) {
                            CartItem item = ((PTItem) activity.project.getPhotoItems().get(selectedPosition)).getCartItem();
                            if (item != null) {
                                int count = item.getSizeCount(Price.getInstance().getCurrentTileType());
                                item.addSize(Price.getInstance().getCurrentTileType(), ++count, true);
                                holder.quantityNumber.setText(String.valueOf(count));
                                updateHeaderCounts(headerHolder);
                            } else {
                                addTileAt(point);
                            }
                        } else {
                            addTileAt(point);
                        }
                    }
                });
            }
            if (holder.quantityMinus != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.quantityMinus.getLayoutParams();
                params.width = cellW;
                params.height = cellW;
                holder.quantityMinus.setLayoutParams(params);

                holder.quantityMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Minus acts only on a selected photo.
                        boolean canRemove = selectedPosition < activity.project.getTileCount() || (selectedPosition == 0 && activity.project.getTileCount() == 1);
                        if (canRemove) {
                            CartItem item = ((PTItem) activity.project.getPhotoItems().get(selectedPosition)).getCartItem();
                            if (item != null) {
                                int count = item.getSizeCount(Price.getInstance().getCurrentTileType());
                                // Above 1, a copy is removed (3 becomes 2). At 1, a tile other
                                // than the first asks before deleting, and the first tile at 1 is
                                // left alone.
                                if (count > 1 && selectedPosition >= 0) {
                                    item.addSize(Price.getInstance().getCurrentTileType(), --count, true);
                                    holder.quantityNumber.setText(String.valueOf(count));
                                } else if (count == 1 && selectedPosition != 0) {
                                    // Ask before removing the last copy of the tile
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(R.string.TXT_QUANTITY_DELETE_TITLE_TITLE)
                                            .setMessage(R.string.TXT_QUANTITY_DELETE_TITLE_INFO)
                                            .setNegativeButton(R.string.TXT_CANCEL, (dialog, which) -> dismissDialog(dialog, which))
                                            .setPositiveButton(R.string.TXT_OK, (dialog, which) -> confirmDelete(item, dialog, which))
                                            .setCancelable(false);
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                    private void dismissDialog(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Unlike the delete badge, this removal takes effect at once: the id is
                    // queued, the tile removed, and exitEditMode(true) deletes the cart item and
                    // upload immediately.
                    private void confirmDelete(CartItem item, DialogInterface dialog, int which) {
                        try {
                            Point point = activity.tileCoordinates.get(selectedPosition);
                            activity.pendingRemovals.add(item.itemId);
                            activity.project.removeTileAt(point, true);
                            activity.refreshAllViews();
                            activity.hasChanged = true;

                            PTPreviewTilesStripActivity.this.exitEditMode(true);
                            if (headerHolder != null && headerHolder.tilesAdapter != null) {
                                headerHolder.tilesAdapter.notifyDataSetChanged();
                            }
                            if (stripAdapter != null) {
                                stripAdapter.notifyItemChanged(1);
                                stripAdapter.notifyItemChanged(2);
                                stripAdapter.notifyItemChanged(3);
                                stripAdapter.notifyItemChanged(4);
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Counts are refreshed even when the deletion threw.
                        updateHeaderCounts(headerHolder);
                    }
                });
            }


        }

        private void bindMultiHeader(RecyclerView.ViewHolder viewHolder) {
            final PTPreviewTilesStripActivity.StripAdapter.CellViewHolder holder = (PTPreviewTilesStripActivity.StripAdapter.CellViewHolder) viewHolder;
            // The config for the whole grid (all coordinates, row 0) gives the output size, slot
            // rects and masks.
            final TilePreviewCalculator.TileConfig tileConfig = activity.layoutCalculator.createTileConfig(activity.tileCoordinates.size(), 0);
            holder.imageOverlay.setImageResource(tileConfig.backgroundResId);
            holder.photoLayout.removeAllViews();
            // Only the project's first photo is drawn; when it has no cart item the cell stays
            // empty.
            final CartItem item = ((PTItem) activity.project.getPhotoItems().get(0)).getCartItem();
            String imageUri = item != null ? item.getPreview() : null;

            // Frame view
            if (item != null) {
                ImageLoader.getInstance().loadBitmap(imageUri,
                        new ImageSize(holder.contentWidth, holder.contentHeight),
                        pickDisplayOptions(imageUri), new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String loadedUri, View view, Bitmap bitmap) {
                        // A failed load or an unknown template leaves the cell blank.
                        if (bitmap == null) {
                            return;
                        }

                        // Load bitmap
                        String layoutTemplateId = TileProjectManager.getInstance().getCurrentProject().getLayoutId();
                        LayoutTemplate tplt = LayoutManager.getInstance().getTemplate(layoutTemplateId);
                        if (tplt == null) {
                            return;
                        }
                        // The frame keeps the template's shape: height = outputHeight * rows /
                        // columns. Example: an output of 900 x 900 with 2 rows and 3 columns gives
                        // a 900 x 600 frame.
                        float frameWidth = tileConfig.outputWidth;
                        float frameHeight = tileConfig.outputHeight * 1.0f * tplt.getRowCount() / tplt.getColumnCount();
                        PhotoEditHelper helper = item.createEditHelper(String.format(Locale.getDefault(), "%dx%d", tileConfig.outputWidth, tileConfig.outputHeight),
                                new SizeF(tplt.getColumnCount(), tplt.getRowCount()),
                                new SizeF(frameWidth, frameHeight),
                                new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()),
                                false);
                        helper.setFromCartItem(item);
                        // Saved crop data for the current tile type is reused; without it the crop
                        // is reset and then adjusted by face detection and corner alignment.
                        if (item.getExifMeta(Price.getInstance().getCurrentTileType()) != null) {
                            helper.applyRelativeMeta(item.getExifMeta(Price.getInstance().getCurrentTileType()));
                        } else {
                            helper.resetMeta();
                            helper.applyFaceDetection();
                            helper.alignToCorner();
                        }
                        PhotoEditHelper.ImageMeta imageMeta = helper.getMeta();
                        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        // The visible part of the source is the frame divided by zoom; zoom 2 on a
                        // 900 x 600 frame shows 450 x 300 source pixels.
                        RectF scaledImageRect = new RectF(0, 0, frameWidth / imageMeta.zoom, frameHeight / imageMeta.zoom);
                        Matrix canvasMatrix = new Matrix();
                        // Flips and rotation are applied into a new bitmap. mapRect gives the
                        // rotated bounds, whose negative left or top is the shift that brings the
                        // stored offsets into that bitmap's coordinates.
                        if (imageMeta.flipped) {
                            canvasMatrix.postScale(-1, 1);
                            canvasMatrix.postTranslate(bitmap.getWidth(), 0);
                        }
                        if (imageMeta.flippedV) {
                            canvasMatrix.postScale(1, -1);
                            canvasMatrix.postTranslate(0, bitmap.getHeight());
                        }
                        canvasMatrix.postRotate((float) Math.toDegrees(imageMeta.rotate), 0, 0);
                        canvasMatrix.mapRect(rect);
                        Bitmap sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvasMatrix, true);
                        canvasMatrix.reset();
                        canvasMatrix.postTranslate(
                                rect.left < 0 ? rect.left : 0,
                                rect.top < 0 ? rect.top : 0);
                        float[] values = new float[]{imageMeta.offsetX / imageMeta.zoom, imageMeta.offsetY / imageMeta.zoom};
                        canvasMatrix.mapPoints(values);
                        RectF resultRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        // The crop rect starts at the absolute shifted offsets and is clipped to
                        // the rotated bitmap.
                        resultRect.intersect(new RectF(
                                Math.abs(values[0]),
                                Math.abs(values[1]),
                                Math.abs(values[0]) + scaledImageRect.width(),
                                Math.abs(values[1]) + scaledImageRect.height()
                        ));
                        Bitmap afterCropBitmap = bitmap;
                        try {
                            // If the crop fails, the uncropped original is split instead.
                            if (!scaledImageRect.isEmpty()) {
                                afterCropBitmap = Bitmap.createBitmap(sourceBitmap, (int) resultRect.left,
                                        (int) resultRect.top, (int) resultRect.width(), (int) resultRect.height());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            afterCropBitmap = bitmap;
                        }

                        // factor maps frame pixels to cell pixels, for example 960 / 900 ≈ 1.067.
                        float factor = 1.0f * holder.contentWidth / frameWidth;
                        int rowIndex = -1;
                        // Split the cropped photo into one piece per tile of the layout grid
                        for (int i = 0; i < tileConfig.slotRects.length; i++) {
                            // Slots are taken row by row: with 3 columns, slots 0 to 2 are row 0
                            // and slots 3 to 5 are row 1, and each piece is one grid cell of the
                            // cropped bitmap.
                            Point gridSize = new Point(tplt.getColumnCount(), tplt.getRowCount());
                            int cropWidth = (int) (1.0f * afterCropBitmap.getWidth() / gridSize.x);
                            int cropHeight = (int) (1.0f * afterCropBitmap.getHeight() / gridSize.y);
                            int startX = (int) Math.abs(1.0f * afterCropBitmap.getWidth() / gridSize.x * (i % gridSize.x));
                            if (i % gridSize.x == 0) {
                                rowIndex++;
                            }
                            int startY = (int) Math.abs(1.0f * afterCropBitmap.getHeight() / gridSize.y * rowIndex);
                            Rect subResult = new Rect(0, 0, afterCropBitmap.getWidth(), afterCropBitmap.getHeight());
                            subResult.intersect(startX, startY, cropWidth + startX, cropHeight + startY);
                            Bitmap subBitmap;

                            try {
                                // An empty piece, or one whose creation fails, leaves that slot's
                                // view without a bitmap.
                                if (!subResult.isEmpty()) {
                                    subBitmap = Bitmap.createBitmap(afterCropBitmap, subResult.left,
                                            subResult.top, subResult.width(), subResult.height());
                                } else {
                                    subBitmap = null;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                subBitmap = null;
                            }
                            CustomPhotoView photoView = new CustomPhotoView(activity);
                            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(0, 0);
                            holder.photoLayout.addView(photoView, contentParams);
                            // Adjust content size
                            contentParams.leftMargin = (int) (tileConfig.slotRects[i].left * factor);
                            contentParams.topMargin = (int) (tileConfig.slotRects[i].top * factor);
                            contentParams.width = (int) (tileConfig.slotRects[i].width() * factor);
                            contentParams.height = (int) (tileConfig.slotRects[i].height() * factor);
                            // Slot masks are scaled by the same factor as the slot rect.
                            float[] adjustedMask = new float[tileConfig.slotMasks[i].length];
                            for (int j = 0; j < tileConfig.slotMasks[i].length; j++) {
                                adjustedMask[j] = tileConfig.slotMasks[i][j] * factor;
                            }
                            photoView.setImageBitmap(subBitmap);
                            if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                                photoView.setImageDrawable(PhotoEditHelper.grayBitmap(photoView.getResources(), (BitmapDrawable) photoView.getDrawable()));
                            } else if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                                photoView.setImageDrawable(PhotoEditHelper.sepiaBitmap(photoView.getResources(), (BitmapDrawable) photoView.getDrawable()));
                            }
                            // PNG previews use NORMAL_MODE and other images FRAME_MODE.
                            photoView.setCustomPhotoViewMode(DeviceUtils.isPNG(item.getPreview()) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                            photoView.setSrcRect(new RectF(0, 0, contentParams.width, contentParams.height));
                            photoView.setDstMargins(adjustedMask);
                        }
                    }
                });
            }
        }

        private void bindSingleStrip(RecyclerView.ViewHolder viewHolder) {
            final PTPreviewTilesStripActivity.StripAdapter.CellViewHolder holder = (PTPreviewTilesStripActivity.StripAdapter.CellViewHolder) viewHolder;
            final CartItem localCartItem = ((PTItem) activity.project.getPhotoItems().get(0)).getCartItem();
            // Saved crop data is captured once at bind time for the load callback.
            final PhotoEditHelper.ImageMeta savedMeta = localCartItem != null ? localCartItem.getExifMeta(Price.getInstance().getCurrentTileType()) : null;
            // The slot layout depends on the current no-bleed choice from getDefaultNoBleed.
            final TilePreviewCalculator.TileConfig tileConfig = activity.layoutCalculator.createTileConfigWithSpacing(activity.tileCoordinates.size(),
                    0,
                    getDefaultNoBleed());
            holder.imageOverlay.setImageResource(tileConfig.backgroundResId);
            holder.photoLayout.removeAllViews();
            if (localCartItem != null) {
                String imageUri = localCartItem.getPreview();

                final CartItem item = localCartItem;
                ImageLoader.getInstance().loadBitmap(imageUri,
                        new ImageSize(holder.contentWidth, holder.contentHeight),
                        pickDisplayOptions(imageUri), new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String loadedUri, View view, Bitmap bitmap) {
                        if (bitmap == null) {
                            return;
                        }

                        // Load bitmap
                        String layoutTemplateId = TileProjectManager.getInstance().getCurrentProject().getLayoutId();
                        LayoutTemplate tplt = LayoutManager.getInstance().getTemplate(layoutTemplateId);
                        if (tplt == null) {
                            return;
                        }
                        float frameWidth = tileConfig.outputWidth;
                        float frameHeight = tileConfig.outputHeight * 1.0f * tplt.getRowCount() / tplt.getColumnCount();
                        PhotoEditHelper helper = item.createEditHelper(String.format(Locale.getDefault(), "%dx%d", tileConfig.outputWidth, tileConfig.outputHeight),
                                new SizeF(tplt.getColumnCount(), tplt.getRowCount()),
                                new SizeF(frameWidth, frameHeight),
                                new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()),
                                false);
                        helper.setFromCartItem(item);
                        if (savedMeta != null) {
                            helper.applyRelativeMeta(savedMeta);
                        } else {
                            helper.resetMeta();
                            helper.applyFaceDetection();
                            helper.alignToCorner();
                        }
                        PhotoEditHelper.ImageMeta imageMeta = helper.getMeta();
                        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        RectF scaledImageRect = new RectF(0, 0, frameWidth / imageMeta.zoom, frameHeight / imageMeta.zoom);
                        Matrix canvasMatrix = new Matrix();
                        if (imageMeta.flipped) {
                            canvasMatrix.postScale(-1, 1);
                            canvasMatrix.postTranslate(bitmap.getWidth(), 0);
                        }
                        if (imageMeta.flippedV) {
                            canvasMatrix.postScale(1, -1);
                            canvasMatrix.postTranslate(0, bitmap.getHeight());
                        }
                        canvasMatrix.postRotate((float) Math.toDegrees(imageMeta.rotate), 0, 0);
                        canvasMatrix.mapRect(rect);
                        Bitmap sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), canvasMatrix, true);
                        canvasMatrix.reset();
                        canvasMatrix.postTranslate(
                                rect.left < 0 ? rect.left : 0,
                                rect.top < 0 ? rect.top : 0);
                        float[] values = new float[]{imageMeta.offsetX / imageMeta.zoom, imageMeta.offsetY / imageMeta.zoom};
                        canvasMatrix.mapPoints(values);
                        RectF resultRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        resultRect.intersect(new RectF(
                                Math.abs(values[0]),
                                Math.abs(values[1]),
                                Math.abs(values[0]) + scaledImageRect.width(),
                                Math.abs(values[1]) + scaledImageRect.height()
                        ));
                        Bitmap afterCropBitmap = bitmap;
                        try {
                            if (!scaledImageRect.isEmpty()) {
                                afterCropBitmap = Bitmap.createBitmap(sourceBitmap, (int) resultRect.left,
                                        (int) resultRect.top, (int) resultRect.width(), (int) resultRect.height());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            afterCropBitmap = bitmap;
                        }

                        float factor = 1.0f * holder.contentWidth / frameWidth;
                        new Rect();
                        // Slot 0 shows the no-space variant, the other slots the spaced variant
                        for (int i = 0; i < tileConfig.extraSlotRects.length; i++) {
                            // Each extra slot gets the whole cropped photo, and every slot uses
                            // mask 0.
                            Rect slotRect = tileConfig.extraSlotRects[i];
                            CustomPhotoView photoView = new CustomPhotoView(activity);
                            // Views are tagged 0, 1 and so on so the radio listener can find them;
                            // findViewWithTag(0) matches by equals on the boxed Integer.
                            photoView.setTag(Integer.valueOf(i));
                            photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(0, 0);
                            holder.photoLayout.addView(photoView, contentParams);
                            // Adjust content size
                            contentParams.leftMargin = (int) (slotRect.left * factor);
                            contentParams.topMargin = (int) (slotRect.top * factor);
                            contentParams.rightMargin = (int) (slotRect.right * factor);
                            contentParams.bottomMargin = (int) (slotRect.bottom * factor);
                            contentParams.width = (int) (slotRect.width() * factor);
                            contentParams.height = (int) (slotRect.height() * factor);
                            photoView.setVisibility(i == 0
                                    ? (getDefaultNoBleed() ? View.VISIBLE : View.INVISIBLE)
                                    : (!getDefaultNoBleed() ? View.VISIBLE : View.INVISIBLE));
                            float[] adjustedMask = new float[tileConfig.slotMasks[0].length];
                            for (int j = 0; j < tileConfig.slotMasks[0].length; j++) {
                                adjustedMask[j] = tileConfig.slotMasks[0][j] * factor;
                            }
                            photoView.setImageBitmap(afterCropBitmap);
                            if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                                photoView.setImageDrawable(PhotoEditHelper.grayBitmap(photoView.getResources(), (BitmapDrawable) photoView.getDrawable()));
                            } else if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                                photoView.setImageDrawable(PhotoEditHelper.sepiaBitmap(photoView.getResources(), (BitmapDrawable) photoView.getDrawable()));
                            }
                            photoView.setCustomPhotoViewMode(DeviceUtils.isPNG(item.getPreview()) ? CustomPhotoView.ViewMode.NORMAL_MODE : CustomPhotoView.ViewMode.FRAME_MODE);
                            photoView.setSrcRect(new RectF(0, 0, contentParams.width, contentParams.height));
                            photoView.setDstMargins(adjustedMask);
                        }

                        // Switching the radio stores the choice on the photo's cart item, which
                        // getDefaultNoBleed reads first. It then swaps the background and which of
                        // views 0 and 1 is visible; any further views keep their visibility.
                        holder.spaceRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                localCartItem.noneBleedArea = checkedId == R.id.tv_noSpace;

                                TilePreviewCalculator.TileConfig tileConfigInternal = activity.layoutCalculator.createTileConfigWithSpacing(activity.tileCoordinates.size(),
                                        0,
                                        getDefaultNoBleed());
                                holder.imageOverlay.setImageResource(tileConfigInternal.backgroundResId);

                                if (holder.photoLayout.findViewWithTag(0) != null && holder.photoLayout.findViewWithTag(1) != null) {
                                    holder.photoLayout.findViewWithTag(0)
                                            .setVisibility(getDefaultNoBleed() ? View.VISIBLE : View.INVISIBLE);
                                    holder.photoLayout.findViewWithTag(1)
                                            .setVisibility(getDefaultNoBleed() ? View.INVISIBLE : View.VISIBLE);
                                }
                            }
                        });
                        // Sets the radio to the current choice. When this changes the checked
                        // button, the listener runs and writes the same value back onto the cart
                        // item.
                        holder.spaceRadio.check(getDefaultNoBleed() ? R.id.tv_noSpace : R.id.tv_addSpace);
                    }
                });
            }
        }

        private void bindTileRow(RecyclerView.ViewHolder viewHolder, int index) {
            final PTPreviewTilesStripActivity.StripAdapter.CellViewHolder holder = (PTPreviewTilesStripActivity.StripAdapter.CellViewHolder) viewHolder;
            ArrayList<View> bandViews = new ArrayList<>();
            // Row config from the tile count and this row's index; slots at or past the photo
            // count show placeholder images.
            final TilePreviewCalculator.TileConfig tileConfig = activity.layoutCalculator.createTileConfig(activity.project.getTileCount(), index);
            holder.imageOverlay.setImageResource(tileConfig.backgroundResId);

            holder.photoLayout.removeAllViews();
            for (int i = 0; i < tileConfig.slotRects.length; i++) {
                final CustomPhotoView photoView = new CustomPhotoView(activity);
                final FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(0, 0);
                holder.photoLayout.addView(photoView, contentParams);

                if (tileConfig.photoResIds != null) {
                    int photoId = tileConfig.photoResIds[i];
                    // Slots whose placeholder is -1 or the second stacked-tiles photo are raised
                    // above the others once all slots are added.
                    if (photoId == -1 || photoId == R.drawable.et_preview_strip_stacked_tiles_photo_2) {
                        // brought to front after all slots are added
                        bandViews.add(photoView);
                    }
                }
                // Slot i of the row shows photo item i.
                if (i < activity.project.getTileCount()) {
                    // Photo content.
                    final CartItem item = ((PTItem) activity.project.getPhotoItems().get(i)).getCartItem();
                    String imageUri = item != null ? item.getPreview() : null;

                    if (item != null) {
                        final int slotIndex = i;
                        ImageLoader.getInstance().loadBitmap(imageUri,
                                new ImageSize(holder.contentWidth, holder.contentHeight),
                                pickDisplayOptions(imageUri), new ImageLoadingListener2() {
                            @Override
                            public void onLoadingComplete(String loadedUri, View view, Bitmap bitmap) {
                                if (bitmap == null) {
                                    return;
                                }
                                // The layout params are filled in when the bitmap arrives; until
                                // then the view is 0 x 0.
                                float factor = 1.0f * holder.contentWidth / tileConfig.outputWidth;
                                // Adjust content size
                                contentParams.leftMargin = (int) (tileConfig.slotRects[slotIndex].left * factor);
                                contentParams.topMargin = (int) (tileConfig.slotRects[slotIndex].top * factor);
                                contentParams.width = (int) (tileConfig.slotRects[slotIndex].width() * factor);
                                contentParams.height = (int) (tileConfig.slotRects[slotIndex].height() * factor);

                                // The edit helper works at the slot's own pixel size, so the crop
                                // is computed per slot.
                                final PhotoEditHelper helper = item.createEditHelper(String.format(Locale.getDefault(), "%dx%d", contentParams.width, contentParams.height),
                                        new SizeF(contentParams.width, contentParams.height),
                                        new SizeF(contentParams.width, contentParams.height),
                                        new PhotoEditHelper.ImageSize(bitmap.getWidth(), bitmap.getHeight()),
                                        false);
                                helper.setFromCartItem(item);

                                if (item.getExifMeta(Price.getInstance().getCurrentTileType()) != null) {
                                    helper.applyRelativeMeta(item.getExifMeta(Price.getInstance().getCurrentTileType()));
                                } else {
                                    helper.resetMeta();
                                    helper.applyFaceDetection();
                                    helper.alignToCorner();
                                }
                                final PhotoEditHelper.ImageMeta imageMeta = helper.getMeta();

                                // The crop starts at the rotated offset divided by zoom, and its
                                // size is the slot size divided by zoom; flips mirror the start.
                                // Example: in a 1000 px wide bitmap, a 400 px crop starting at 100
                                // starts at 500 once flipped.
                                PointF pf = helper.getRotatedOffset(imageMeta.rotate);
                                Matrix matrix = new Matrix(helper.buildMatrix(imageMeta));
                                int cropWidth = (int) (contentParams.width / imageMeta.zoom);
                                int cropHeight = (int) (contentParams.height / imageMeta.zoom);
                                int startX = (int) Math.abs(pf.x / imageMeta.zoom);
                                int startY = (int) Math.abs(pf.y / imageMeta.zoom);
                                if (imageMeta.flipped) {
                                    startX = bitmap.getWidth() - cropWidth - startX;
                                }
                                if (imageMeta.flippedV) {
                                    startY = bitmap.getHeight() - cropHeight - startY;
                                }

                                RectF result = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                                result.intersect(startX, startY, startX + cropWidth, startY + cropHeight);
                                Bitmap afterCropBitmap;
                                try {
                                    if (!result.isEmpty()) {
                                        // The helper's matrix is applied while cutting the crop;
                                        // an empty intersection or a failure keeps the full
                                        // bitmap.
                                        afterCropBitmap = Bitmap.createBitmap(bitmap, (int) result.left,
                                                (int) result.top, (int) result.width(), (int) result.height(), matrix, true);
                                    } else {
                                        afterCropBitmap = bitmap;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    afterCropBitmap = bitmap;
                                }

                                // PNG previews get the space color behind any transparent area.
                                if (DeviceUtils.isPNG(item.getPreview())) {
                                    afterCropBitmap = applySpaceColor(afterCropBitmap);
                                }
                                Bitmap afterFilterBitmap = applyColorFilter(imageMeta, afterCropBitmap, photoView.getResources());
                                if (afterFilterBitmap != null) {
                                    afterCropBitmap = afterFilterBitmap;
                                }
                                PTItem ptItem = TileProjectManager.getInstance().getCurrentProject().getItemById(item.getItemId());
                                // The border and caption are drawn into this bitmap, so it is made
                                // mutable first; that copy is what the view shows.
                                if (!afterCropBitmap.isMutable()) {
                                    afterCropBitmap = afterCropBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                drawBorder(ptItem, afterCropBitmap);
                                drawCaptions(ptItem, afterCropBitmap);
                                float[] adjustedMask = new float[tileConfig.slotMasks[slotIndex].length];
                                for (int j = 0; j < tileConfig.slotMasks[slotIndex].length; j++) {
                                    adjustedMask[j] = tileConfig.slotMasks[slotIndex][j] * factor;
                                }
                                photoView.setImageBitmap(afterCropBitmap);
                                photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
                                photoView.setSrcRect(new RectF(0, 0, contentParams.width, contentParams.height));
                                photoView.setDstMargins(adjustedMask);
                            }
                        });
                    }
                } else {
                    // No content, show the placeholder image.
                    float factor = 1.0f * holder.contentWidth / tileConfig.outputWidth;
                    contentParams.topMargin = (int) (tileConfig.slotRects[i].top * factor);
                    contentParams.leftMargin = (int) (tileConfig.slotRects[i].left * factor);
                    contentParams.width = (int) (tileConfig.slotRects[i].width() * factor);
                    contentParams.height = (int) (tileConfig.slotRects[i].height() * factor);

                    float[] adjustedMask = new float[tileConfig.slotMasks[i].length];
                    for (int j = 0; j < tileConfig.slotMasks[i].length; j++) {
                        adjustedMask[j] = tileConfig.slotMasks[i][j] * factor;
                    }
                    photoView.setScaleType(ImageView.ScaleType.FIT_XY);
                    photoView.setImageResource(tileConfig.photoResIds[i]);
                    photoView.setCustomPhotoViewMode(CustomPhotoView.ViewMode.FRAME_MODE);
                    photoView.setSrcRect(new RectF(0, 0, contentParams.width, contentParams.height));
                    photoView.setDstMargins(adjustedMask);
                }
            }
            // Raised last so they draw above neighbouring slots.
            for (View view : bandViews) {
                holder.photoLayout.bringChildToFront(view);
                view.postInvalidate();
            }
            bandViews.clear();
        }

        private Bitmap applySpaceColor(Bitmap bitmap) {
            int color;
            try {
                // The color comes from the developer preference; a value that Color.parseColor
                // rejects falls back to white.
                color = Color.parseColor(DeveloperPreferences.getSpaceColor());
            } catch (Exception ex) {
                ex.printStackTrace();
                color = Color.WHITE;
            }
            int alpha255 = Color.alpha(color);
            int red255 = Color.red(color);
            int green255 = Color.green(color);
            int blue255 = Color.blue(color);

            // Fills a new ARGB bitmap with the color and draws the photo over it.
            Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawARGB(alpha255, red255, green255, blue255);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.save();
            canvas.restore();
            return resultBitmap;
        }

        private Bitmap applyColorFilter(PhotoEditHelper.ImageMeta imageMeta, Bitmap bitmap, Resources resources) {
            // Gray removes saturation through a ColorMatrix with saturation 0, and sepia goes
            // through PhotoEditHelper. Other effects return null, and the caller keeps its bitmap.
            if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterGray) {
                Paint paint = new Paint();
                ColorMatrix colorMatrix = new ColorMatrix();
                colorMatrix.setSaturation(0f);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                paint.setColorFilter(filter);

                Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(resultBitmap);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                canvas.save();
                canvas.restore();
                return resultBitmap;
            } else if (imageMeta.filterEffect == PhotoEditHelper.ImageMeta.filterSepia) {
                BitmapDrawable newDrawable = PhotoEditHelper.sepiaBitmap(resources, new BitmapDrawable(resources, bitmap));
                return newDrawable.getBitmap();
            } else {
                return null;
            }
        }

        private void drawBorder(final PTItem ptItem, final Bitmap afterCropBitmap) {
            // Only items with a shape URL get a border. The shape loads asynchronously at the
            // bitmap's size and is painted onto the bitmap when it arrives; failed loads are
            // ignored.
            if (ptItem != null && !TextUtils.isEmpty(ptItem.getShapeUrl())) {
                ImageLoader.getInstance().loadBitmap(ptItem.getShapeUrl(),
                        new ImageSize(afterCropBitmap.getWidth(), afterCropBitmap.getHeight()),
                        displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        Bitmap borderBitmap = afterCropBitmap;
                        if (!borderBitmap.isMutable()) {
                            borderBitmap = borderBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        Canvas canvas = new Canvas(borderBitmap);

                        Paint paint = null;
                        // A shape color tints the shape through SRC_ATOP, which recolours its
                        // opaque pixels; without one the shape is drawn as loaded.
                        if (!TextUtils.isEmpty(ptItem.getShapeColor())) {
                            paint = new Paint();
                            paint.setColorFilter(new PorterDuffColorFilter(DeviceUtils.colorWithHexString(ptItem.getShapeColor()), PorterDuff.Mode.SRC_ATOP));
                        }
                        // The shape is stretched over the whole bitmap.
                        canvas.drawBitmap(loadedImage, new Rect(0, 0, loadedImage.getWidth(), loadedImage.getHeight()),
                                new Rect(0, 0, borderBitmap.getWidth(), borderBitmap.getHeight()), paint);
                        canvas.save();
                        canvas.restore();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {

                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }
                });
            }
        }

        private void drawCaptions(PTItem item, Bitmap afterCropBitmap) {
            // Only the first caption is drawn, and only in the custom-text workflow.
            if (EditorActivity.isShowCustomTextWorkflow() && (item != null) && (item.getCaptions() != null) && !item.getCaptions().isEmpty()) {
                PTCaption caption = item.getCaption(0);
                // The caption's area is the whole bitmap, and its frame comes from its stored
                // position and size.
                caption.setArea(new RectF(0, 0, afterCropBitmap.getWidth(), afterCropBitmap.getHeight()));
                caption.setFrame(new RectF(caption.getPosition().x, caption.getPosition().y, caption.getPosition().x + caption.getSize().x, caption.getPosition().y + caption.getSize().y), false);
                TextTouchView v = new TextTouchView(activity);
                v.setEditCaption(caption);
                v.setSlot(DeveloperPreferences.getPTCaptionSlot());
                v.setLineHeight(caption.getLineHeight());
                v.setSlotHeight(caption.getSlotHeight());
                v.setLineBreaks(caption.getLineBreaks());

                FontStyle wdFont = caption.getTemplate();

                v.setWdFont(wdFont);
                v.setMyLetterSpacing(wdFont != null ? wdFont.getLetterSpacing() : 0f);
                String color = caption.getColor();
                if (!TextUtils.isEmpty(color)) {
                    v.setTextColor(DeviceUtils.colorWithHexString(color));
                }

                v.prepareLayout();
                RectF showArea = caption.getBounds();
                Bitmap textBitmap = !afterCropBitmap.isMutable() ? afterCropBitmap.copy(Bitmap.Config.ARGB_8888, true) : afterCropBitmap;
                Canvas canvas = new Canvas(textBitmap);
                float cartRotate = caption.getRotation();

                // Rotation is about the centre of the caption bounds, and the view is drawn with
                // its origin at the caption's horizontal centre and top.
                if (cartRotate != 0) {
                    canvas.rotate(cartRotate, showArea.centerX(),
                            showArea.centerY());
                }
                canvas.translate(caption.getPosition().x + caption.getSize().x / 2.0F, caption.getPosition().y);
                v.draw(canvas);

                if (cartRotate != 0) {
                    canvas.rotate(-cartRotate, showArea.centerX(),
                            showArea.centerY());
                }
                canvas.save();
                canvas.restore();
            }
        }

        private void bindBottomButton(RecyclerView.ViewHolder viewHolder) {
            BottomButtonHolder holder = (BottomButtonHolder) viewHolder;
            holder.bottomButton.setOnClickListener(view -> onCheckoutCta(view));
        }

        private void onCheckoutCta(View v) {
            // Both paths end in onCheckoutClicked, and the CHECKOUT_CTA event is sent on every
            // tap, whatever checkout decides.
            if (activity.isCheckoutMode) {
                // Leave delete mode and apply the changes before checkout.
                activity.exitEditMode(true);
                activity.headerHolder.tilesAdapter.notifyDataSetChanged();
                notifyItemChanged(1);
                notifyItemChanged(2);
                notifyItemChanged(3);
                notifyItemChanged(4);
                activity.onCheckoutClicked();
            } else {
                // Continue checkout.
                activity.onCheckoutClicked();
            }
            // Track checkout CTA
            ServerApi.getsInstance().trackPreviewStrip(TrackingEvent.CHECKOUT_CTA.getEventName(), new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    ScreenLog.i(TAG5, "success - checkout_cta");
                }

                @Override
                public void onError(JSONObject jsonObject) {
                    ScreenLog.i(TAG5, "failed - checkout_cta");
                }
            });
        }

        private ImageOptions pickDisplayOptions(String imageUri) {
            // file: URIs use the options without centre crop; any other URI, including an empty
            // one, uses centre crop.
            if (!TextUtils.isEmpty(imageUri) && imageUri.startsWith("file:")) {
                return activity.fileDisplayOptions;
            }
            return activity.displayOptions;
        }

        @Override
        public int getItemCount() {
            // An empty project shows only the header.
            if (activity.project.getTileCount() == 0) {
                return 1;
            } else {
                if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                    return 1 + 2;
                } else {
                    return 1 + 3 + 1;
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Outside the multi-tile workflow isNoBleedEnabled is false, so positions 1 to 3 are
            // tile rows. Inside it, position 1 is the single-photo cell (type 3 with no-bleed,
            // otherwise 1) and position 2 is the bottom button.
            if (position == 0) {
                return 0;
            }
            if (position == 2) {
                return PTSelectMultiActivity.enterMultiTilesWorkflow() ? 2 : 1;
            }
            if (position == 4) {
                return 2;
            }
            return isNoBleedEnabled() ? 3 : 1;
        }
    }

    /**
     * Event names sent through ServerApi.trackPreviewStrip.
     */
    public enum TrackingEvent {

        PREVIEW("preview"),
        SCROLL("scroll"),
        CHECKOUT_CTA("checkout_cta"),
        SELECT_STYLE("select_style"),
        MIX_PANEL_SCROLLED_DOWN("scrolled_down"),
        MIX_PANEL_BOTTOM_CHECKOUT_CLICKED("bottom_checkout_clicked");

        /**
         * Value passed to trackPreviewStrip for this event.
         */
        private String eventName;

        TrackingEvent(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }

    /**
     * Tag on a tile's content frame: BAN for an empty disabled slot, BLANK for an add placeholder,
     * TILE for a photo. Tap handling and the spacing decoration read it.
     */
    public enum TileType {
        BAN, BLANK, TILE
    }

}
