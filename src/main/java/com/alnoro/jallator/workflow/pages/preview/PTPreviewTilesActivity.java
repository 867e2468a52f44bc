/*
 * Shows the current tile project as a horizontally scrolling grid of tile slots laid over a
 * second, touch-disabled strip that draws the preview background images, and keeps the two in step
 * by forwarding scroll deltas from one to the other. onCreate reads sizes from
 * TilePreviewCalculator, builds gridPoints, then wires the background strip, title bar, tile grid
 * and bottom menu in that order; refreshLayout later recomputes the same shared state (columns,
 * rows, tile size, zoomed, preview mode) whenever zoom, mode or items change. Tiles can be tapped
 * to add or edit photos, dragged through ItemTouchHelper to swap positions, or removed in a delete
 * mode that snapshots the project and then commits or restores it. Checkout goes through
 * promo-experiment checks to the style, sign-in or address screens, and a first-run tutorial
 * overlay is drawn on top of the window's decor view.
 */
package com.alnoro.jallator.workflow.pages.preview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.DeepLinkManager;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.SelectPhotoHelper;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.ConnectivityChecker;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.info.ServerUrls;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.workflow.pages.selectlayout.NoTouchRecycleView;
import androidx.recyclerview.widget.ItemTouchHelper;
import com.alnoro.jallator.tools.PromoOverlayDialog;
import com.alnoro.jallator.tools.RecycleView.ItemClickSupport2;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.utilities.networking.UploadManager;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.view.FPTViewCache;
import com.alnoro.jallator.view.FPTViewOptions;
import com.alnoro.jallator.workflow.pages.account.SigninActivity;
import com.alnoro.jallator.workflow.pages.edit.EditorActivity;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.WebViewActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.FPPTSelectLayoutActivity;
import com.alnoro.jallator.workflow.pages.selectlayout.LayoutManager;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.jallator.workflow.pages.selectsize.DeskRootView;
import com.alnoro.jallator.workflow.pages.selectstyle.PTSelectStyleActivity;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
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
import com.zalrolix.imageloader.ImageScheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Activity for the tile preview screen. Most of its state lives in instance fields shared by the
 * nested adapters, the drag callback and the snap helper, so those inner classes read and write
 * the activity directly rather than receiving copies.
 */
@SuppressWarnings("unused")
@Deprecated
public class PTPreviewTilesActivity extends FBYActivity {

    public final static String TAG4 = "PTPreviewTilesActivity";
    /**
     * Offset chosen whenever the preview mode is set: -65 on PAD_3x4 devices and -35 on other
     * devices in single-row mode, 0 in normal mode. It is static, so the value outlives this
     * instance and is seen by any code that reads it.
     */
    public static int zoomOffset = 0;

    /**
     * Item decoration for the horizontal tile grid. It sets a fixed bottom gap on every tile, uses
     * the edge margin on the left of the first strip and on the right of the last strip, and uses
     * the bottom gap as the left gap between inner strips. It reads the activity's columns field
     * directly, so the span count must be updated before the decoration runs again.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int pointCount;
        private int bottomSpacing;
        private Rect edgeRect;

        /**
         * Delegates to configure so that refreshLayout can later change the point count and
         * margins on the same decoration instance instead of adding a new one.
         */
        public GridSpacingDecoration(int pointCount, Rect rect) {
            configure(pointCount, rect);
        }

        /**
         * @param edgeRect Left,top,right,bottom edge spacing
         */
        private void configure(int pointCount, Rect edgeRect) {
            // The bottom edge value doubles as the gap between tiles: it is used for every tile's
            // bottom offset and for the left offset of every strip after the first.
            this.bottomSpacing = edgeRect.bottom;
            this.edgeRect = edgeRect;
            this.pointCount = pointCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Every tile gets the same bottom gap, whatever its position.
            outRect.bottom = bottomSpacing;
            // Positions below `columns` fill the first (leftmost) strip of the horizontal grid, so
            // they get the outer left margin. With 3 spans, positions 0, 1 and 2 get edgeRect.left
            // and position 3 onward gets bottomSpacing as its left gap.
            outRect.left = parent.getChildLayoutPosition(view) < columns ? edgeRect.left : bottomSpacing;
            // The second condition marks the last strip of the horizontal grid for the right edge.
            // Here pointCount holds the total number of grid points, and
            // `columns` is the span count. With 10 points and 3 spans, 10 % 3 = 1, so only
            // position 9 gets the edge. With 9 points, 9 % 3 = 0, so positions 6 to 8 get it.
            if (parent.getChildLayoutPosition(view) >= pointCount - (pointCount % columns == 0 ? columns : (pointCount % columns)))
                outRect.right = edgeRect.right;
        }
    }
    /**
     * Shared calculator that supplies tile sizes, margins, scroll offsets and background slices
     * for the given column and row counts and zoom state.
     */
    protected TilePreviewCalculator previewHelper = TilePreviewCalculator.getInstance();

    /**
     * Captured when the activity is constructed; onResume reloads it from TileProjectManager and
     * restoreProject replaces it with the saved copy, so code must not hold onto an older
     * reference.
     */
    protected PTProject project = TileProjectManager.getInstance().getCurrentProject();
    /**
     * Cart item ids of tiles removed while in delete mode. Removal from the project happens at
     * once, but the matching cart and upload entries are only dropped when finishSelection(true)
     * commits; a cancel clears this list and restores the snapshot instead.
     */
    private ArrayList<String> addedItemIds = new ArrayList<String>();
    /**
     * Span count of the horizontal grid, taken from project.getDisplayRowCount(); rows comes from
     * getDisplayColCount(). Both are reread in refreshLayout, and gridPoints always holds columns
     * times rows entries after a rebuild.
     */
    protected int columns;
    protected int rows;
    protected int tileWidth;
    protected int tileHeight;
    /**
     * Tile size recorded in the unzoomed state: setupTileSize sets it from an unzoomed calculation
     * and refreshLayout only overwrites it while zoomed is false.
     */
    protected int savedTileWidth;
    protected int savedTileHeight;
    protected FPTViewCache viewFactory = FPTViewCache.getInstance();
    /**
     * Zoom flag passed to every size, margin and tile view calculation. In refreshLayout it also
     * picks single-row mode when the single_row_preview experiment is not on its baseline.
     */
    private boolean zoomed = false;
    /**
     * True while the delete mode is active; it shows the per-tile delete buttons, disables drag,
     * ignores tile taps and turns the home button into a commit.
     */
    private boolean selectionMode = false;
    /**
     * Set when a tile is deleted in delete mode and reset by finishSelection.
     */
    private boolean modified = false;
    private DeskRootView rootLayout;
    /**
     * Background slices filled by previewHelper.fillPreviewTiles. The field is never reassigned,
     * so BackgroundAdapter keeps reading the same list object that fillPreviewTiles is given, and
     * a notifyDataSetChanged is enough to redraw the strip.
     */
    private ArrayList<TilePreviewCalculator.TileDrawInfo> tiles = new ArrayList<TilePreviewCalculator.TileDrawInfo>();
    /**
     * Copy of the project taken before the photo picker opens or delete mode starts;
     * restoreProject makes it the current project again when the user cancels.
     */
    private PTProject savedProject;
    private NoTouchRecycleView backgroundRecyclerView;
    private RecyclerView recyclerView;
    private GridSpacingDecoration gridDecoration;
    private BackgroundAdapter backgroundAdapter;
    private RecyclerView.LayoutManager backgroundLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private TileAdapter tileAdapter;
    /**
     * Grid positions in adapter order, shared by reference with TileAdapter. buildGridPoints
     * clears and refills this same list, so the adapter sees the new grid after refreshLayout
     * without being recreated.
     */
    private ArrayList<Point> gridPoints = new ArrayList<Point>();
    /**
     * Set by the picker when a photo is added; refreshLayout consumes it by scrolling to lastPoint
     * and then clearing both.
     */
    boolean pendingScroll = false;
    private TileAdapter.ItemClickListener itemClickListener = null;
    /**
     * Grid point to scroll to after the picker returns; UNSET_POINT means no pending target.
     */
    private Point lastPoint = PTItem.UNSET_POINT;
    private ItemTouchHelper.Callback dragCallback;
    private ItemTouchHelper itemTouchHelper;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the tile that is snapped in single-row mode. It is updated when
     * scrolling goes idle and by scrollToTile, and SingleRowSnapHelper limits each fling to one
     * step away from it.
     */
    private int currentPosition;
    /**
     * Registered for the "tiles_changed" local broadcast in onCreate and unregistered in
     * onDestroy; the picker sends that broadcast when a selection finishes.
     */
    private BroadcastReceiver tilesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private FrameLayout tutorialLayout;
    /**
     * Loaded from the "is_show_tutorial" preference (true when unset) and cleared by
     * dismissTutorial, so the overlay is drawn at most until the user touches it or presses back.
     */
    private boolean showTutorial = false;
    private int itemsWithoutFaceCount = 0;
    /**
     * Ids of cart items without a detected face, written to preferences as a JSON array string by
     * checkFaceDetection.
     */
    private JSONArray itemsWithoutFace = new JSONArray();

    /**
     * Builds the screen in a fixed order: tile size and grid points first, because the background
     * strip, the tile grid and its decoration all read columns, rows, tileWidth and gridPoints
     * while they are being created. Analytics and experiment tracking run last and do not affect
     * the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records this screen as the last one visited, under the "last_screen" preference key.
        AppPreferences.instance().putString("last_screen", PTPreviewTilesActivity.class.getSimpleName());

        // The "is_continue" flag is consumed here: once this screen opens, the flag is removed so
        // it applies only to this single entry.
        if (AppPreferences.instance().getBoolean("is_continue", false)) {
            AppPreferences.instance().remove("is_continue");
        }

        // Runs before any view exists; it rewrites the face-related preferences from the current
        // cart contents.
        checkFaceDetection();

        setContentView(R.layout.activity_preview_tiles);
        View bottomBarBackgroundView = findViewById(R.id.bottom_bar_background_view);
        bottomBarBackgroundView.setBackgroundResource(FBYActivity.getThemeColor());

        ActivityNavigator.CommonSetActionbarIcon(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // needSkipSelectPhotos decides between the "add your photos" and the preview title;
        // updateTitle applies the same rule later, together with the delete mode title.
        setTitle((needSkipSelectPhotos()) ? R.string.TXT_ADD_YOUR_PHOTOS : R.string.TXT_HC_PREVIEW);

        showTutorial = AppPreferences.instance().getBoolean("is_show_tutorial", true);
        rootLayout = (DeskRootView) findViewById(R.id.root_layout);
        // The tutorial needs measured views, because highlightView and the arrow placement read
        // on-screen positions and sizes. Removing the listener first means only the first layout
        // pass triggers it here; later size changes go through onRootSizeChanged.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!needSkipSelectPhotos()) {
                    showTutorial();
                }
            }
        });
        rootLayout.setSizeChangedObserver((w, h, oldw, oldh) -> {
            onRootSizeChanged(w, h, oldw, oldh);
        });
        infoLayout = (ConstraintLayout) findViewById(R.id.info_layout);
        titleInfoLayout = (LinearLayout) findViewById(R.id.title_info_layout);
        zoomButton = (ImageView) findViewById(R.id.button_zoom);
        priceView = (TextView) findViewById(R.id.title_price);
        quantityView = (TextView) findViewById(R.id.title_quantity);
        titleInfoButton = findViewById(R.id.title_button_info);
        backgroundRecyclerView = (NoTouchRecycleView) findViewById(R.id.background_recycler_view);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        bottomMenuLayout = (ConstraintLayout) findViewById(R.id.bottom_menu_layout);
        buttonMenuLayout = (ConstraintLayout) findViewById(R.id.button_menu_layout);
        addButtonLayout = (ConstraintLayout) findViewById(R.id.button_menu_add);
        deleteButtonLayout = (ConstraintLayout) findViewById(R.id.button_menu_delete);

        titleTipsView = (TextView) findViewById(R.id.title_tips);
        bannerView = (TextView) findViewById(R.id.text_banner);

        // Aligns the project with the cart before any count is read, so getFilledCount and the
        // price text reflect the current cart items.
        project.syncWithCart();

        // Only when the single_row_preview experiment exists is the preview mode set here; a
        // non-baseline variation starts zoomed in single-row mode with a device-dependent
        // zoomOffset, the baseline starts in normal mode.
        if (FPABTest.getABTestModel("single_row_preview") != null) {
            if (!FPABTest.isVariationBaseline("single_row_preview")) {
                zoomed = true;
                project.setPreviewMode(PTProject.EPreivewMode.singlerow);
                zoomOffset = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? -65 : -35;
            } else {
                zoomed = false;
                project.setPreviewMode(PTProject.EPreivewMode.normal);
                zoomOffset = 0;
            }
        }

        // needSkipSelectPhotos returns false, so this sets zoomed to true, whatever the experiment
        // branch above chose.
        if (needSkipSelectPhotos() && project.getFilledCount() < 1) {
            zoomed = false;
        } else {
            zoomed = true;
        }
        // Must run before the setup calls below, since they size the background slices, padding
        // and decoration from the values it stores.
        setupTileSize();

        hideBanner();
        setupBackgroundRecycler();
        setupTitleBar();
        setupRecycler();
        setupBottomMenu();

        Intent intent = getIntent();
        if (intent != null) {
             // A caller can ask to open the grid scrolled to a given tile; scrollToTileLater
             // ignores points outside the grid and waits 200 ms so the recycler has laid out
             // first.
             Point point = (Point) intent.getParcelableExtra("init_coordinate");
            if (point != null && !point.equals(PTItem.UNSET_POINT)) {
                this.scrollToTileLater(point);
            }
        }
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).registerReceiver(tilesChangedReceiver, new IntentFilter("tiles_changed"));

        // Layout tracking is sent only when the project has a template id; both callbacks just log
        // the server reply, with an empty string for a null payload.
        if (this.project != null && !TextUtils.isEmpty(this.project.getTemplateId())) {
            ServerApi.getsInstance().trackPtLayout(this.project.getTemplateId(), FPABTest.getVariationValue("most_popular_badge"), FPABTest.getVariationValue("select_photo_layout2"), FPABTest.getVariationValue("free_shipping_badge"), new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    ScreenLog.d("trackPTLayoutAB", data == null ? "" : data.toString());
                }

                @Override
                public void onError(JSONObject error) {
                    ScreenLog.d("trackPTLayoutAB", error == null ? "" : error.toString());
                }
            });
        }
        FPABTest.trackABValue("show_fake_placeholder");
        FPABTest.trackABValue("hide_total_tiles_subtotal");
        FPABTest.trackABValue("single_row_preview");

        TrackerHelper.sendExperimentEventToFireBase();

        ServerApi.getsInstance().trackSelectScreen(null);
        // Records that the preview screen was shown, using the event name defined by
        // PTPreviewTilesStripActivity; the result is only logged.
        ServerApi.getsInstance().trackPreviewStrip(PTPreviewTilesStripActivity.TrackingEvent.PREVIEW.getEventName(), new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                ScreenLog.i(TAG4, "success - preview");
            }

            @Override
            public void onError(JSONObject error) {
                ScreenLog.i(TAG4, "failed - preview");
            }
        });
    }

    /**
     * Posting to the decor view runs the tutorial after the current layout pass has applied the
     * new size. placeTutorialView updates existing overlay views by tag, so repeated calls
     * reposition the overlay instead of stacking copies.
     */
    private void onRootSizeChanged(int w, int h, int oldw, int oldh) {
        if (getWindow() != null && getWindow().getDecorView() != null) {
            getWindow().getDecorView().post(() -> showTutorialLater());
        }
    }

    private void showTutorialLater() {
        if (!needSkipSelectPhotos())
            showTutorial();
    }

    /**
     * Computes the first tile size with zoom passed as false, so the saved size always starts as
     * the unzoomed one even though onCreate has set zoomed to true.
     */
    private void setupTileSize() {
        this.columns = project.getDisplayRowCount();
        this.rows = project.getDisplayColCount();
        buildGridPoints(columns, rows);
        Point size = previewHelper.getPreviewSize(this, columns, rows, false);
        tileWidth = size.x;
        tileHeight = size.y;
        this.savedTileWidth = tileWidth;
        this.savedTileHeight = tileHeight;
    }

    /**
     * Fills gridPoints in adapter order. The outer loop runs over row and the inner over col, and
     * each Point is built as (y, x), so for index p the point's x is p / col (the strip) and its y
     * is p % col (the span). With col 3 and row 2, index 5 becomes Point(1, 2). A null list leaves
     * the grid untouched.
     */
    private void buildGridPoints(int col, int row) {
        if (gridPoints == null) {
            return;
        }
        // Cleared in place rather than replaced, because TileAdapter holds this same list object.
        gridPoints.clear();
        for (int y = 0; y < row; y++) {
            for (int x = 0; x < col; x++) {
                Point point = new Point(y, x);
                gridPoints.add(point);
            }
        }
    }

    private ConstraintLayout bottomMenuLayout;
    private ConstraintLayout buttonMenuLayout;
    private ConstraintLayout addButtonLayout;
    private ConstraintLayout deleteButtonLayout;

    private LinearLayout titleInfoLayout;
    private ImageView zoomButton;
    private TextView priceView;
    private TextView quantityView;
    private View titleInfoButton;
    private TextView titleTipsView;
    private TextView bannerView;
    private ConstraintLayout infoLayout;

    /**
     * Sets up the title info bar: the count and subtotal area is hidden unless the
     * hide_total_tiles_subtotal experiment is on its baseline and the edition is not ET, and the
     * info button is shown only on that baseline.
     */
    private void setupTitleBar() {
        titleInfoLayout.setVisibility(!FPABTest.isVariationBaseline("hide_total_tiles_subtotal") || AppEdition.isET() ? View.GONE : View.VISIBLE);

        if (needGotoSelectStyle() && TextUtils.equals(project.getFirstItemType(), Cart.CartTier.GLASS.name())) {
            titleInfoLayout.setVisibility(View.GONE);
        }

        titleInfoButton.setVisibility(!FPABTest.isVariationBaseline("hide_total_tiles_subtotal") ? View.GONE : View.VISIBLE);

        // 增加点击热区
        if (zoomButton != null) {
            zoomButton.setOnClickListener(this::onZoomClicked);
            // The zoom button's hit rect is only valid after layout, so the touch area is widened
            // in a posted task on its parent.
            View parent = (View) zoomButton.getParent();
            if (parent != null)
                parent.post(() -> {
                    expandZoomTouchArea(parent);
                });
        }
        // The price view's container is hidden, but updatePriceText below still runs and also sets
        // the quantity text.
        if (priceView != null && priceView.getParent() != null) {
            ((View)priceView.getParent()).setVisibility(View.GONE);
        }
        updatePriceText();

        titleInfoButton.setOnClickListener(this::onInfoClicked);
    }

    /**
     * Flips zoom and lets refreshLayout recompute mode, sizes and margins from the new value.
     */
    private void onZoomClicked(View v) {
        zoomed = !zoomed;
        refreshLayout();
    }

    /**
     * Grows the zoom button's hit area by 15 dp on the top, left and bottom and 25 dp on the
     * right. A view holds a single TouchDelegate, so this replaces any delegate already set on the
     * parent.
     */
    private void expandZoomTouchArea(View parent) {
        Rect rect = new Rect();
        zoomButton.getHitRect(rect);
        rect.top -= LegacyUtils.dipToPixels(15);
        rect.left -= LegacyUtils.dipToPixels(15);
        rect.bottom += LegacyUtils.dipToPixels(15);
        rect.right += LegacyUtils.dipToPixels(25);

        TouchDelegate touchDelegate = new TouchDelegate(rect, zoomButton);
        parent.setTouchDelegate(touchDelegate);
    }

    /**
     * Opens the static product info page in a WebViewActivity only when
     * checkNetworkAvailableAndAlert reports a connection; otherwise nothing opens beyond what that
     * check itself shows.
     */
    private void onInfoClicked(View v) {
        if (ConnectivityChecker.checkNetworkAvailableAndAlert(this)) {
            String strInfoUrl = ServerUrls.urlForStaticPage("preview.php");
            Intent i_webview = new Intent(this, WebViewActivity.class);
            i_webview.addCategory(Intent.CATEGORY_DEFAULT);
            Bundle b_webdata = new Bundle();
            b_webdata.putString("WebData", strInfoUrl);
            b_webdata.putString("Title", RegionHelper.getString(R.string.product_info));
            b_webdata.putBoolean("DoneActionBar", false);
            i_webview.putExtras(b_webdata);
            startActivity(i_webview);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        }
    }

    private void hideBanner() {
        bannerView.setVisibility(View.GONE);
    }

    /**
     * Adapter for the background strip: each TileDrawInfo becomes one ImageView that shows a
     * scaled slice of its bitmap through an image matrix. It reads the activity's zoomed flag at
     * bind time, so a rebind after zoom changes moves the image.
     */
    private static class BackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<TilePreviewCalculator.TileDrawInfo> tiles;
        private PTPreviewTilesActivity activity;

        public BackgroundAdapter(PTPreviewTilesActivity activity, ArrayList<TilePreviewCalculator.TileDrawInfo> items) {
            this.activity = activity;
            this.tiles = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ImageView iv = new ImageView(viewGroup.getContext());
            return new ImageViewHolder(iv);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ImageViewHolder holder = (ImageViewHolder) viewHolder;
            // Clearing the bitmap first keeps a recycled view from showing the previous slice
            // while the new one is applied.
            holder.imageView.setImageBitmap(null);
            TilePreviewCalculator.TileDrawInfo tile = tiles.get(position);
            // The width is rounded up so that slices do not leave gaps: a source width of 101 px
            // at scale 0.5 gives 50.5, which becomes 51 px.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)Math.ceil(tile.srcWidth * tile.scale), ViewGroup.LayoutParams.MATCH_PARENT);


            holder.imageView.setLayoutParams(params);
            holder.imageView.setImageBitmap(tile.bitmap);
            Matrix matrix = new Matrix();

            // Scaling around the pivot (0, -100) when zoomed also moves the image vertically by
            // -100 × (1 - scale): at scale 2 the image moves 100 px down, at scale 0.5 it moves 50
            // px up. Unzoomed, the pivot is the origin and there is no vertical move.
            matrix.postScale(tile.scale, tile.scale, 0.0f, activity.zoomed ? -100.0f : 0.0f);
            // Moves the slice's source origin to the view's top-left: with srcX 200 and scale 0.5,
            // the image is shifted 100 px left.
            matrix.postTranslate(-tile.srcX * tile.scale, -tile.srcY * tile.scale);
            holder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
            holder.imageView.setImageMatrix(matrix);
        }

        @Override
        public int getItemCount() {
            return tiles.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;

            public ImageViewHolder(View v) {
                super(v);
                imageView = (ImageView) v;
            }
        }
    }

    /**
     * Adapter for the tile slots. Each grid point binds to one of three kinds: a project item (tag
     * TILE, or BLANK if it is a placeholder), the project's next free point shown as an add button
     * (BLANK), or an empty disabled slot (BAN). It also receives drag events from DragCallback
     * through ItemMoveListener and swaps items in the project.
     */
    public static class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemMoveListener {

        public interface ItemClickListener {
            public void onItemClick(View view, Point point);

        }

        private ArrayList<Point> tiles;
        private PTPreviewTilesActivity activity;
        /**
         * Position of the tile being dragged, or -1 when nothing is lifted; onBindViewHolder hides
         * the view at this position.
         */
        private int dragPosition = -1;
        private ItemClickListener clickListener;

        public TileAdapter(PTPreviewTilesActivity activity, ArrayList<Point> items) {
            this.activity = activity;
            this.tiles = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_preview_tiles, viewGroup, false);
            return new TileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            TileViewHolder holder = (TileViewHolder) viewHolder;
            // Holders are recycled, so any tile view from an earlier bind is removed before a new
            // one is added.
            holder.frameContent.removeAllViews();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(activity.tileWidth, activity.tileHeight);
            holder.itemView.setLayoutParams(params);
            // The position stored in the tag is what the drag code reads back as the source
            // position when a swap happens.
            holder.itemView.setTag(position);
            holder.itemView.setVisibility(dragPosition == position ? View.INVISIBLE : View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.deleteButton.getLayoutParams();

            // The delete button is centred on the top-left corner of the tile content: with a 22
            // dp button at density 2 (44 px) and a left margin of 20 px, its left margin becomes
            // 20 - 22 = -2 px.
            RectF rect = FPTView.getMargins(activity.tileWidth, activity.tileHeight);
            layoutParams.width = LegacyUtils.dipToPixels(22);
            layoutParams.height = LegacyUtils.dipToPixels(22);

            layoutParams.leftMargin = (int) (rect.left - layoutParams.width / 2);
            layoutParams.topMargin = (int) (rect.top - layoutParams.width / 2);
            holder.deleteButton.setLayoutParams(layoutParams);
            holder.deleteButton.setVisibility(View.GONE);
            View parent = (View) holder.deleteButton.getParent();
            // Widens the delete button's hit area after layout, when its hit rect is known.
            if (parent != null)
                parent.post(() -> expandTouchArea(holder, parent));


            // The default is an empty, disabled slot tagged BAN; the branches below replace this
            // for items and for the next free point. A BAN tag also blocks dragging from, and
            // dropping onto, this slot.
            holder.frameContent.setTag(TileType.BAN);
            holder.frameContent.setEnabled(false);
            holder.frameContent.setPadding(0, 0, 0, 0);
            setupWarningIcon(holder, FPTView.getMargins(activity.tileWidth, activity.tileHeight));
            Point tilePosition = activity.gridPoints.get(position);
            PTItem item = activity.project.getItemAt(tilePosition);
            if (item != null) {
                // An item without a cart photo is switched to the placeholder state, and the
                // project is saved so that this state persists.
                if (!item.isShowAddPlaceholder() && item.getCartItem() == null) {
                    item.setShowAddPlaceholder(true);
                    activity.project.saveToStorage(); // for fake photo
                }
                // Tile views come from the shared cache keyed by the item, sized to the current
                // tile size and built with the current zoom, single-row and delete mode flags.
                FPTView v = activity.viewFactory.getOrCreateView(activity, item, 0 + activity.tileWidth,
                        0 + activity.tileHeight,
                        new FPTViewOptions.Builder()
                                .previewMode(true)
                                .zoomed(activity.zoomed)
                                .editable(false)
                                .singleRow(activity.project.getPreviewMode() == PTProject.EPreivewMode.singlerow)
                                .resolutionCheck(true)
                                .selectionMode(activity.selectionMode).build(), new FPTView.TileStateListener() {
                                    @Override
                                    public void onTileLoadComplete(FPTView tileView) {
                                        // The click handler is attached only after the tile has
                                        // loaded, and only when this adapter has a click listener.
                                        if (TileAdapter.this.clickListener != null)
                                            holder.itemView.setOnClickListener(clicked -> onItemClicked(holder, item, clicked));

                                        // The low-resolution badge applies only to real photos;
                                        // placeholders never show it.
                                        if (!item.isShowAddPlaceholder()) {
                                            if (tileView.isLowResolution()) {
                                                holder.warningFrame.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onTileLoadStarted(FPTView tileView) {
                                    }

                                    @Override
                                    public void onTileLoadFailed(FPTView tileView) {
                                    }

                                    private void onItemClicked(TileViewHolder holder, PTItem item, View v) {
                                        clickListener.onItemClick(holder.frameContent, item.getPosition());
                                    }
                                });

                holder.frameContent.addView(v);
                holder.frameContent.setEnabled(true);
                // Placeholders act as add slots (BLANK, no delete button); real photos are TILE
                // and show the delete button only in delete mode.
                if (item.isShowAddPlaceholder()) {
                    holder.frameContent.setTag(TileType.BLANK);
                    holder.deleteButton.setVisibility(View.GONE);
                } else {
                    holder.frameContent.setTag(TileType.TILE);
                    holder.deleteButton.setVisibility(activity.selectionMode ? View.VISIBLE : View.GONE);
                    holder.deleteButton.setOnClickListener(v1 -> onTileDeleted(tilePosition, v1));
                }
            } else if (tilePosition.equals(activity.project.getNextPoint())) {
                FPTView v = activity.viewFactory.createView(activity, 0 + activity.tileWidth,
                        0 + activity.tileHeight,
                        new FPTViewOptions.Builder()
                                .previewMode(true)
                                .zoomed(activity.zoomed)
                                .addButton(true)
                                .singleRow(activity.project.getPreviewMode() == PTProject.EPreivewMode.singlerow)
                                .selectionMode(activity.selectionMode).build(), null);
                holder.frameContent.setEnabled(true);
                if (clickListener != null)
                    holder.itemView.setOnClickListener(v1 -> onBlankTileClicked(holder, v1));
                holder.frameContent.addView(v);
                holder.frameContent.setTag(TileType.BLANK);
                holder.deleteButton.setVisibility(View.GONE);
            }
        }

        /**
         * Widens the delete button's touch area by 15 dp on each side; as with the zoom button,
         * this replaces any delegate already set on the parent.
         */
        private static void expandTouchArea(TileViewHolder holder, View parent) {
            Rect rect = new Rect();
            holder.deleteButton.getHitRect(rect);
            rect.top -= LegacyUtils.dipToPixels(15);
            rect.left -= LegacyUtils.dipToPixels(15);
            rect.bottom += LegacyUtils.dipToPixels(15);
            rect.right += LegacyUtils.dipToPixels(15);

            TouchDelegate touchDelegate = new TouchDelegate(rect, holder.deleteButton);
            parent.setTouchDelegate(touchDelegate);
        }

        /**
         * Records the photo's cart id before removal, because once removeItemAt runs the item can
         * no longer be found at that point. Cart and upload entries stay until
         * finishSelection(true), so a cancel can restore the snapshot with the cart untouched.
         */
        private void onTileDeleted(Point tilePosition, View v) {
            PTItem item = activity.project.getItemAt(tilePosition);
            if (item != null) {
                CartItem cartItem = item.getCartItem();
                if (cartItem != null) {
                    activity.addedItemIds.add(cartItem.itemId);
                }
            }

            activity.project.removeItemAt(tilePosition, false);
            activity.refreshLayout();
            activity.modified = true;
        }

        /**
         * A tap on the add slot targets the project's next free point, not the slot's own grid
         * point.
         */
        private void onBlankTileClicked(TileViewHolder holder, View v) {
            this.clickListener.onItemClick(holder.frameContent, activity.project.getNextPoint());
        }

        /**
         * Places the low-resolution badge 2 dp inside the bottom-left content margin. It starts
         * hidden and is shown only by onTileLoadComplete when the loaded tile reports low
         * resolution.
         */
        private void setupWarningIcon(TileViewHolder holder, RectF rect) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.warningFrame.getLayoutParams();
            layoutParams.width = LegacyUtils.dipToPixels(22);
            layoutParams.height = layoutParams.width;

            layoutParams.leftMargin = (int) (rect.left + LegacyUtils.dipToPixels(2));
            layoutParams.bottomMargin = (int) (rect.bottom + LegacyUtils.dipToPixels(2));
            holder.warningFrame.setLayoutParams(layoutParams);
            holder.warningFrame.setBackgroundResource(R.drawable.btn_low_resolution_warn);
            holder.warningFrame.setVisibility(View.GONE);
            holder.warningFrame.setOnClickListener(v -> onWarningClicked(v));
        }

        private void onWarningClicked(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.DLG_TITLE_WARNING_SMALL_PHOTO);
            builder.setMessage(R.string.low_resolution_message)
                    .setPositiveButton(R.string.TXT_OK, (dialog, which) -> dismissDialog(dialog, which));
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Dismissal errors are caught and printed so a dialog that is already gone does not crash
         * the click.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * When the project has valid tile points but nothing is filled, only one slot is shown.
         * With 9 grid points and 0 filled photos the count is 1; after the first photo it becomes
         * 9.
         */
        @Override
        public int getItemCount() {
            if (activity.project.hasValidTilePoints() && activity.project.getFilledCount() == 0 && !PTPreviewTilesActivity.needSkipSelectPhotos())
                return 1;
            return tiles.size();
        }

        public class TileViewHolder extends RecyclerView.ViewHolder {

            public FrameLayout frameContent;
            public ImageView deleteButton;
            public LinearLayout warningFrame;

            public TileViewHolder(View v) {
                super(v);
                frameContent = (FrameLayout) v.findViewById(R.id.item_view_content);
                deleteButton = (ImageView) v.findViewById(R.id.item_delete);
                warningFrame  = (LinearLayout) v.findViewById(R.id.warning_frame);
            }
        }

        @Override
        public void onItemSelected(RecyclerView.ViewHolder viewHolder) {

        }

        /**
         * Reads the source position from the tag set in onBindViewHolder and the target position
         * from the adapter, ignores drops onto BAN slots, and swaps the two project items by their
         * grid points before rebinding both positions.
         */
        @Override
        public void onItemSwapped(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            if (source == null || target == null) {
                return;
            }
            int fromPosition = Integer.valueOf(source.itemView.getTag().toString());
            TileViewHolder holder = (TileViewHolder) target;
            if (holder.frameContent.getTag() == TileType.BAN) {
                return;
            }

            int toPosition = target.getAdapterPosition();

            ScreenLog.i(PTPreviewTilesActivity.TAG4, fromPosition + "," + toPosition);
            Point fromPoint = activity.gridPoints.get(fromPosition);
            Point toPoint = activity.gridPoints.get(toPosition);
            activity.project.swapItems(fromPoint, toPoint);
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        /**
         * Enlarges the lifted tile to 1.2× at 75% alpha and records its position; the
         * notifyItemChanged triggers a rebind, and onBindViewHolder then hides the view at
         * dragPosition.
         */
        @Override
        public void onItemLifted(RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setScaleX(1.2f);
            viewHolder.itemView.setScaleY(1.2f);
            viewHolder.itemView.setAlpha(0.75f);
            dragPosition = Integer.valueOf(viewHolder.itemView.getTag().toString());
            notifyItemChanged(dragPosition);
        }

        /**
         * dragPosition is cleared before any rebind so that the view becomes visible again. With a
         * holder, the scale and alpha are reset after 250 ms, and that reset also rebinds the
         * position.
         */
        @Override
        public void onItemDropped(RecyclerView.ViewHolder viewHolder) {
            int position = dragPosition;
            dragPosition = -1;
            if (viewHolder == null) {
                notifyItemChanged(position);
                return;
            }
            new Handler().postDelayed(() -> {
                resetItemScale(viewHolder, position);
            }, 250);

        }

        private void resetItemScale(RecyclerView.ViewHolder viewHolder, int position) {
            viewHolder.itemView.setScaleX(1.0f);
            viewHolder.itemView.setScaleY(1.0f);
            viewHolder.itemView.setAlpha(1.0f);
            notifyItemChanged(position);
        }

        /**
         * Returns the target to normal size and enlarges the source. DragCallback passes a null
         * source to only reset a holder.
         */
        @Override
        public void onItemHovered(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
            if (to != null) {
                to.itemView.setScaleX(1.0f);
                to.itemView.setScaleY(1.0f);
            }
            if (from != null) {
                from.itemView.setScaleX(1.2f);
                from.itemView.setScaleY(1.2f);
            }
        }
    }

    /**
     * Fills the background slices for the current zoom and shows them in a horizontal list. A long
     * press on the strip toggles zoom, except in single-row mode.
     */
    private void setupBackgroundRecycler() {
        previewHelper.fillPreviewTiles(this, tiles, columns, rows, zoomed);
        backgroundAdapter = new BackgroundAdapter(this, tiles);
        backgroundLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        backgroundRecyclerView.setAdapter(backgroundAdapter);
        backgroundRecyclerView.setLayoutManager(backgroundLayoutManager);

        ItemClickSupport2.addTo(backgroundRecyclerView)
                .setOnItemClickListener(new ItemClickSupport2.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        ScreenLog.d("ITEM CLICK", "mBackgroundRecyclerView, Item single clicked " + position);
                    }

                    @Override
                    public void onItemLongClick(RecyclerView recyclerView, int position, View v) {
                        if(TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow){
                            return;
                        }
                        ScreenLog.d("ITEM CLICK", "mBackgroundRecyclerView, Item double clicked " + position);
                        zoomed = !zoomed;
                        refreshLayout();
                    }

                });
    }

    /**
     * Sets up the tile grid: padding, the tap handler, a horizontal GridLayoutManager with
     * `columns` spans, the spacing decoration, scroll syncing to the background strip, snapping in
     * single-row mode, drag and drop, and double-tap zoom.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            Rect rect = this.previewHelper.getPreviewMargins(this, tileWidth, tileHeight, zoomed);
            recyclerView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }

        tileAdapter = new TileAdapter(this, gridPoints);

        // Central tap handler: null points and taps during delete mode are ignored. A tap on the
        // next free point or on a BLANK slot opens the picker for that point; any other tile opens
        // the editor with request code 1001.
        itemClickListener = ((view, point) -> {
            if (point == null)
                return;

            if (selectionMode)
                return;

            if (needSkipSelectPhotos()) {
                addPhotoAt(null);
            } else {

                if (point.equals(project.getNextPoint())) {
                    addPhotoAt(point);
                } else if (view.getTag() == TileType.BLANK) {
                    addPhotoAt(point);
                } else {
                    Intent editIntent = new Intent(
                            PTPreviewTilesActivity.this,
                            EditorActivity.class);
                    editIntent.putExtra("pt_position", point);
                    startActivityForResult(editIntent, 1001);
                    ScreenLog.d(PTPreviewTilesActivity.TAG4, "onItemClick:");
                }
            }
        });

        gridLayoutManager = new GridLayoutManager(this, columns, LinearLayoutManager.HORIZONTAL, false);

        // Built with the total number of grid points so it can find the last strip; refreshLayout
        // reconfigures it when the grid changes.
        gridDecoration = new GridSpacingDecoration(gridPoints.size(), previewHelper.getSlotMargins(this, tileWidth, tileHeight, columns, rows, zoomed));
        recyclerView.addItemDecoration(gridDecoration);
        recyclerView.setAdapter(tileAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only deltas from user-driven scrolling (dragging or settling) are copied to the
                // background. Programmatic scrollBy calls leave the state idle, which is why
                // scrollToTile also scrolls the background itself.
                if (recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    backgroundRecyclerView.scrollBy(dx, dy);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When a single-row scroll settles, the snapped view's adapter position becomes
                // currentPosition, which the snap helper uses to limit the next fling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
                    View centerView = snapHelper.findSnapView(gridLayoutManager);
                    currentPosition = PTPreviewTilesActivity.this.recyclerView.getChildAdapterPosition(centerView);
                }
            }
        });

        // The snap helper is created once and reused; in normal mode it is detached so the grid
        // scrolls freely.
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {
            if (snapHelper == null)
                snapHelper = new SingleRowSnapHelper();
            snapHelper.attachToRecyclerView(this.recyclerView);
        } else if (snapHelper != null) {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }

        // Setting up drag and drop support
        dragCallback = new DragCallback(tileAdapter);
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Handles single taps on tile roots that are RelativeLayouts. In single-row mode a tap on
        // a tile that is not yet centred first scrolls it into the snap position and runs the tap
        // 200 ms later; a centred tile acts at once.
        ItemClickSupport2.addTo(recyclerView)
                .setOnItemClickListener(new ItemClickSupport2.OnItemClickListener() {

                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        ScreenLog.d("ITEM CLICK", "mRecyclerView, Item single clicked " + position);
                        if (v instanceof RelativeLayout) {
                            try {
                                if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow) {

                                    int[] ret = snapHelper.calculateDistanceToFinalSnap(gridLayoutManager, gridLayoutManager.findViewByPosition(position));
                                    if (ret[0] == 0 && ret[1] == 0) {
                                        onTileItemClicked(position, v);
                                    } else {
                                        PTPreviewTilesActivity.this.recyclerView.smoothScrollBy(ret[0], ret[1]);
                                        v.postDelayed(()-> selectTile(position, v), 200);
                                    }
                                } else{
                                    onTileItemClicked(position, v);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    private void selectTile(int position, View v) {
                        onTileItemClicked(position, v);
                    }

                    @Override
                    public void onItemLongClick(RecyclerView recyclerView, int position, View v) {
                        ScreenLog.d("ITEM CLICK", "mRecyclerView, Item double clicked " + position);

                    }

                });

        // Double taps on the grid toggle zoom. The listener returns false except on the second
        // tap, so the recycler still scrolls and clicks normally.
        recyclerView.setOnTouchListener(new DoubleTapListener(() -> toggleZoom()));
    }

    /**
     * Zoom cannot be toggled in single-row mode, because refreshLayout would immediately choose
     * single-row again while zoomed stays true.
     */
    private void toggleZoom() {
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow)
            return;
        zoomed = !zoomed;
        refreshLayout();
    }

    /**
     * Turns an adapter position into a grid point and forwards it to itemClickListener with the
     * root's first child. The BLANK tag check in that listener reads this child's tag, and
     * positions that hold neither an item nor the next free point are ignored.
     */
    private void onTileItemClicked(int position, View v) {
        Point tilePosition = gridPoints.get(position);
        PTItem item = project.getItemAt(tilePosition);
        if (item != null) {
            this.itemClickListener.onItemClick(((RelativeLayout) v).getChildAt(0), item.getPosition());
        } else if (tilePosition.equals(project.getNextPoint())) {
            this.itemClickListener.onItemClick(((RelativeLayout) v).getChildAt(0), project.getNextPoint());
        }
    }

    /**
     * Points outside the current grid are ignored. The 200 ms delay gives the recycler time to lay
     * out after a rebuild before the scroll offset is measured.
     */
    private void scrollToTileLater(final Point point) {
        if (recyclerView == null || gridPoints == null)
            return;

        if (!this.gridPoints.contains(point))
            return;

        recyclerView.postDelayed(() -> {
            scrollToTile(point);
        }, 200);
    }

    /**
     * In single-row mode, jumps to the tile's adapter position, then after 200 ms applies the same
     * horizontal offset change to the background and snaps the tile to centre. In normal mode, the
     * calculator gives a pixel delta that is applied to both lists at once, since programmatic
     * scrolls are not forwarded by the scroll listener.
     */
    private void scrollToTile(Point point) {
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow){
            int pos = gridPoints.indexOf(point);
            int before = this.recyclerView.computeHorizontalScrollOffset();
            this.recyclerView.scrollToPosition(pos);
            this.currentPosition = pos;
            new Handler().postDelayed(()-> {
                backgroundRecyclerView.scrollBy(recyclerView.computeHorizontalScrollOffset() - before, 0);
                centerCurrentItem();
            }, 200);
        } else {
            int scrollDelta = previewHelper.getScrollOffset(this, columns, rows, point, zoomed);
            recyclerView.scrollBy(scrollDelta, 0);
            backgroundRecyclerView.scrollBy(scrollDelta, 0);
        }
    }

    /**
     * Asks the snap helper how far the current tile is from its snap point and smooth-scrolls only
     * when that distance is non-zero in single-row mode.
     */
    private void centerCurrentItem() {
        LinearSnapHelper hp = snapHelper;
        int[] ret = hp.calculateDistanceToFinalSnap(gridLayoutManager, gridLayoutManager.findViewByPosition(this.currentPosition));
        if (TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow && (ret[0] != 0 || ret[1] != 0))
            recyclerView.smoothScrollBy(ret[0], ret[1]);
    }

    /**
     * Returns false, so jumpToSelectStyleOrSelectAddress goes to the style flow and the GLASS
     * check in setupTitleBar does not hide the info bar.
     */
    public static boolean needGotoSelectStyle() {
        return false;
    }

    /**
     * Returns false, so every caller here takes its regular preview branch (preview title,
     * tutorial on layout, per-point picker).
     */
    public static boolean needSkipSelectPhotos() {
        return false;
    }

    /**
     * Slot kinds stored as the content frame's tag: BAN is an empty slot that cannot be dragged or
     * dropped onto, BLANK opens the picker when tapped, and TILE is a real photo that opens the
     * editor and can be deleted.
     */
    public enum TileType {
        BAN, BLANK, TILE
    };

    /**
     * The editor's result (request 1001) needs no handling here, because onResume reloads the
     * project and calls refreshLayout when the screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1001:
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private Menu menu;

    /**
     * The layout button is enabled only while the filled count does not exceed LayoutManager's
     * maximum tile count: with a maximum of 20, 20 filled tiles leave it enabled and 21 disable
     * it, together with its icon and label.
     */
    private void setupBottomMenu() {
        if (TileProjectManager.getInstance().getCurrentProject()
                .getFilledCount() <= LayoutManager.getInstance().getMaxTileCount()) {
            buttonMenuLayout.setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(true);
        } else {
            buttonMenuLayout.setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(false);
        }
        buttonMenuLayout.setOnClickListener(v -> onLayoutsClicked(v));
        addButtonLayout.setOnClickListener(v -> onAddClicked(v));
        deleteButtonLayout.setOnClickListener(v -> onDeleteClicked(v));
    }

    /**
     * Tracked on each tap, but the layout screen opens only under the same filled-count limit.
     */
    private void onLayoutsClicked(View v) {
        AnalyticsTracker.previewScreenLayoutsButtonTapped(null);
        if (TileProjectManager.getInstance().getCurrentProject()
                .getFilledCount() <= LayoutManager.getInstance().getMaxTileCount()) {
            openLayoutSelection();
        }
    }

    /**
     * Counts cart photos per source for analytics; sources not listed in the switch are not
     * counted. A standard project, or one with empty slots, opens the multi-select picker; a full
     * non-standard project gets a dialog offering a new layout instead.
     */
    private void onAddClicked(View v) {
        List<CartItem> cartItems = Cart.getInstance().getItems();
        AmplitudeTracker.PhotoCounts photoCounts = new AmplitudeTracker.PhotoCounts();
        for (CartItem item : cartItems) {
            switch (item.getSource()) {
                case Local:
                    photoCounts.localPhotos++;
                    break;
                case Picasa:
                    photoCounts.googlePhotos++;
                    break;
                case Facebook:
                    photoCounts.facebookPhotos++;
                    break;
                case Instagram:
                    photoCounts.instagramPhotos++;
                    break;
                case Dropbox:
                    photoCounts.dropboxPhotos++;
                    break;
                case JallaTor:
                    photoCounts.freePrintPhotos++;
                    break;
                case GoogleDrive:
                    photoCounts.googleDrivePhotos++;
                    break;
                case OneDrive:
                    photoCounts.oneDrivePhotos++;
                    break;
            }
        }
        AnalyticsTracker.previewScreenAddTileButtonTapped(photoCounts);
        if (TileProjectManager.getInstance()
                .getCurrentProject().isStandard() ||
                TileProjectManager.getInstance().getCurrentProject().getEmptyCount() != 0) {
            addPhotoAt(null);
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(RegionHelper.getString(R.string.TXT_TITLE_CANNOT_ADD_TILE));
            dialog.setMessage(RegionHelper.getString(R.string.TXT_BODY_CANNOT_ADD_TILE));

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_NEW_LAYOUT),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openLayoutSelection();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, RegionHelper.getString(R.string.TXT_KEEP_LAYOUT),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Delete mode starts directly, without a confirmation.
     */
    private void onDeleteClicked(View v) {
        AnalyticsTracker.previewScreenDeleteButtonTapped();
        enterDeleteMode();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is stored because updateTitle reads it; updateTitle must not run
        // before this method.
        addHelpMenuItem(menu);
        // Checkout stays in the action bar.
        ActivityNavigator.CommonMenuCreation(menu, R.string.TXT_CHECKOUT, -1, 2).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        this.menu = menu;
        return true;
    }

    /**
     * Handles checkout, home and help. For checkout, the item is disabled while the request is
     * handled and re-enabled on each path, which stops a second tap from starting the flow twice.
     * Checkout does nothing in delete mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigate_next) {
            if (!selectionMode) {
                AnalyticsTracker.previewScreenCheckoutButtonTapped();
                item.setEnabled(false);
                // With no filled tiles, checkout is refused with a toast; ET users in the
                // et_bundle_any_15 variation who have no previous order get a different message.
                if (TileProjectManager.getInstance().getCurrentProject().getFilledCount() <= 0) {
                    if (AppEdition.isET() && !FPABTest.isVariationBaseline("et_bundle_any_15") && TextUtils.isEmpty(Account.getLastOrderNo())) {
                        ToastMessage.makeText(this, RegionHelper.getString(R.string.select_photos_to_continue_ET), Toast.LENGTH_SHORT).show();
                    } else {
                        ToastMessage.makeText(this, RegionHelper.getString(R.string.select_photos_to_continue), Toast.LENGTH_SHORT).show();
                    }
                    item.setEnabled(true);
                } else {
                    TrackerHelper.sendExperimentEventToFireBase();
                    FPABTest.trackABValue("hide_total_tiles_subtotal", true);

                    // An active deep-link promo code skips the preview promotion experiments and
                    // goes straight to the next step.
                    if (DeepLinkManager.sharedController().hasPromoCode()) {
                        jumpToSelectStyleOrSelectAddress(this);
                        TrackerHelper.trackFacebookEvent(this, "Done Previewing");
                        item.setEnabled(true);
                        return true;
                    }

                    boolean stop = false;
                    FPABTest.trackABValue("preview");
                    // Promotion overlays are considered only with exactly one filled tile.
                    // isOneTileToFree needs a pending promo and a new customer or a first launch,
                    // and the add group is then dropped for returning users. If any case matches,
                    // handlePreviewPromotion takes over navigation.
                    if (project != null && project.getFilledCount() == 1) {
                        FPABTest.ABTestModel model = FPABTest.getABTestModel("preview");
                        if (model != null) {
                            String exp = model.getExperiment_name();
                            boolean isOneTileToFree = PromoOverlayManager.getInstance().isPromoPendingDisplay() && (PromoOverlayManager.getInstance().isNewCustomer() || PromoOverlayManager.getInstance().isFirstLaunch());
                            boolean isOneTile = ("one_tile_promotion".equals(exp) && isOneTileToFree);
                            boolean isGif = "gif_overly".equals(exp);
                            boolean isAdd7 = "add_7".equals(exp) || "add_8".equals(exp) || "add_any_7".equals(exp) || "bundle_any_7".equals(exp)
                                    && isOneTileToFree;
                            isAdd7 = isAdd7 && !Account.isReturningUser();

                            boolean isReturnOneTile = "return_one_tile_promotion".equals(exp);
                            if (isOneTile || isGif || isAdd7 || isReturnOneTile) {
                                stop = true;
                                handlePreviewPromotion(model);
                            }
                        }
                    }

                    if (!stop) {
                        jumpToSelectStyleOrSelectAddress(this);
                    }
                    TrackerHelper.trackFacebookEvent(this, "Done Previewing");
                    item.setEnabled(true);
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            // In delete mode the home button commits the deletions, while the back button cancels
            // them; outside delete mode home acts as back.
            if (selectionMode) {
                finishSelection(true);
                tileAdapter.notifyDataSetChanged();
            } else {
                onBackPressed();
            }
        } else if (item.getItemId() == 10001) {
            showDefaultHelpSheet();
        }

        return true;
    }

    /**
     * bundle_any_7 shows the overlay whatever the group; the other experiments show it only for
     * group "B" (case-insensitive), and every other case moves straight on to the next step.
     */
    private void handlePreviewPromotion(FPABTest.ABTestModel model) {
        if (model == null) {
            jumpToSelectStyleOrSelectAddress(this);
            return;
        }
        if ("bundle_any_7".equals(model.getExperiment_name())) {
            showPromoOverlay(model);
        } else {
            if ("B".equalsIgnoreCase(model.getAb_result())) {
                showPromoOverlay(model);
            } else {
                jumpToSelectStyleOrSelectAddress(this);
            }
        }
    }

    /**
     * In delete mode back restores the snapshot instead of leaving. Otherwise the picker listener
     * is handed back to the home screen's callback before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (selectionMode) {
            finishSelection(false);
            refreshLayout();
        } else {
            PhotoPicker.setPhotoPickerListener(HomeBaseFragment.selectPhotoCallback);
            super.onBackPressed();
            AnalyticsTracker.previewScreenBackButtonTapped();
        }
    }

    /**
     * The adapters are nulled so any later posted refreshLayout or resetItemScale finds no adapter
     * to notify; refreshLayout checks for null before notifying.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).unregisterReceiver(tilesChangedReceiver);

        dragCallback = null;
        itemTouchHelper = null;
        tileAdapter = null;
        backgroundAdapter = null;
    }

    /**
     * Recomputes everything that depends on zoom, mode and project contents, in an order that
     * matters: the mode and snap helper first, then span count and grid points, then background
     * slices and tile size, then padding and decoration, and only then the adapter notifications
     * that rebind with the new values. A pending picker scroll is handled last.
     */
    private void refreshLayout() {
        if (FPABTest.getABTestModel("single_row_preview") != null) {
            // Single-row mode is used exactly when the experiment exists, is not on its baseline
            // and the view is zoomed; unzooming returns to normal mode with zoomOffset 0 and no
            // snapping.
            if (!FPABTest.isVariationBaseline("single_row_preview") && zoomed) {
                project.setPreviewMode(PTProject.EPreivewMode.singlerow);
                zoomOffset = DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4 ? -65 : -35;
                if (snapHelper == null)
                    snapHelper = new SingleRowSnapHelper();
                snapHelper.attachToRecyclerView(this.recyclerView);
            } else {
                project.setPreviewMode(PTProject.EPreivewMode.normal);
                zoomOffset = 0;
                if (snapHelper != null)
                    snapHelper.attachToRecyclerView((RecyclerView) null);
            }
        }

        this.columns = project.getDisplayRowCount();
        this.rows = project.getDisplayColCount();
        // The span count must match `columns` before the grid points are rebuilt, since both the
        // decoration and gridPoints indexing assume position p sits in span p % columns.
        this.gridLayoutManager.setSpanCount(columns);
        buildGridPoints(columns, rows);
        previewHelper.fillPreviewTiles(this, tiles, columns, rows, zoomed);
        Point size = previewHelper.getPreviewSize(this, columns, rows, zoomed);
        tileWidth = size.x;
        tileHeight = size.y;
        // Only unzoomed sizes are saved, so savedTileWidth and savedTileHeight keep the
        // normal-mode size while zoomed.
        if (!zoomed) {
            this.savedTileWidth = tileWidth;
            this.savedTileHeight = tileHeight;
        }
        updatePriceText();
        // Deleting the last photo ends delete mode with a commit, so the removed photos are also
        // dropped from the cart.
        if (selectionMode && project.getFilledCount() == 0) {
            finishSelection(true);
        }

        Rect rect = this.previewHelper.getPreviewMargins(this, tileWidth, tileHeight, zoomed);
        if (recyclerView != null) {
            recyclerView.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }

        if (gridDecoration != null) {
            gridDecoration.configure(gridPoints.size(),
                    previewHelper.getSlotMargins(this, tileWidth, tileHeight, columns, rows, zoomed));
        }

        if (titleTipsView != null) {
            ViewGroup.LayoutParams lp = titleTipsView.getLayoutParams();
            // The tips label fills the top padding less 50 dp: with 300 px of padding at density 3
            // it is 300 - 150 = 150 px tall. It is shown only in single-row mode.
            lp.height = rect.top - LegacyUtils.dipToPixels(50);
            titleTipsView.setVisibility(project.getPreviewMode() == PTProject.EPreivewMode.singlerow ? View.VISIBLE:View.GONE);
        }

        if (tileAdapter != null)
            tileAdapter.notifyDataSetChanged();
        if (backgroundAdapter != null)
            backgroundAdapter.notifyDataSetChanged();

        zoomButton.setImageResource(zoomed ? R.drawable.button_icon_zoom_in : R.drawable.button_icon_zoom_out);

        if (TileProjectManager.getInstance().getCurrentProject()
                .getFilledCount() <= LayoutManager.getInstance().getMaxTileCount() && !selectionMode) {
            buttonMenuLayout.setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(true);
        } else {
            buttonMenuLayout.setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(false);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(false);
        }

        // Set by the picker; the scroll runs only when a target point was recorded, and both flags
        // are cleared so the scroll happens once.
        if (pendingScroll) {
            if (!lastPoint.equals(PTItem.UNSET_POINT)) {

                scrollToTileLater(lastPoint);
                lastPoint = PTItem.UNSET_POINT;

            }
            pendingScroll = false;
        }

    }

    /**
     * Switches the toolbar and title between delete mode and normal preview and hides checkout
     * during delete mode. It dereferences menu, so it depends on onCreateOptionsMenu having run.
     */
    private void updateTitle() {
        if (selectionMode) {
            applyToolbarStyle(R.drawable.ic_action_tick, false);

        } else {
            onToolbarReady();
        }
        if (needSkipSelectPhotos()) {
            setTitle(selectionMode ? R.string.strDelete : R.string.TXT_ADD_YOUR_PHOTOS);
        } else {
            setTitle(selectionMode ? R.string.strDelete : R.string.TXT_HC_PREVIEW);
        }
        MenuItem miDone = menu.findItem(R.id.navigate_next);
        if (miDone != null) {
            miDone.setVisible(!selectionMode);
        }
    }

    /**
     * Splits the filled count into free and extra tiles: with 3 free tiles, 5 filled gives 3 free
     * and 2 extra, and 2 filled gives 2 free and 0 extra. The base charge comes from Price for the
     * total count.
     */
    private void updatePriceText() {
        int totalCount = project.getFilledCount();
        int freeCount = totalCount > Price.getInstance().getDefaultFreeNum() ? Price.getInstance().getDefaultFreeNum() : totalCount;
        int extraCount = totalCount - freeCount;
        double price = Price.getInstance().getDefaultCharge(totalCount);

        // For group "B" of an add experiment, with 2 or more tiles, once the one-tile overlay has
        // been shown, the price delta is added: per extra tile for the "any" variants (delta 2.0
        // with 2 extra gives +4.0), once for add_7 and add_8.
        if (project != null && project.getFilledCount() >= 2) {
            FPABTest.ABTestModel model = FPABTest.getABTestModel("preview");
            if (model != null) {
                String name = model.getExperiment_name();
                boolean isAdd7 = "add_7".equals(name) || "add_8".equals(name) || "add_any_7".equals(name) || "bundle_any_7".equals(name);
                boolean isAny = "add_any_7".equals(name) || "bundle_any_7".equals(name);
                if ("B".equalsIgnoreCase(model.getAb_result()) && isAdd7 && Cart.getInstance().hasOneTileOverlayShown()) {
                    price += isAny ? model.getPrice_delta() * extraCount : model.getPrice_delta();
                }
            }
        }

        // The plural suffix is "s" only for French; other languages pass an empty string. ET shows
        // the count with the unit price for the project's material, other editions show count,
        // free count and extra count with their suffixes.
        String s = RegionHelper.isLaunguageFR() ? "s" : "";
        String quantityText = AppEdition.isET() ? (String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_TOTAL), totalCount, RegionHelper.wellFormPrice(Price.getInstance().getUnitPrice(project.getMaterial()))))
                : (String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_TOTAL), totalCount, freeCount, freeCount > 1 ? s : "", extraCount, extraCount > 1 ? s : ""));

        String priceText;
        // A zero or negative price with at least one tile shows the free subtotal text; with no
        // tiles the formatted subtotal is shown instead.
        if (price <= 0 && totalCount > 0) {
            priceText = getResources().getString(R.string.TXT_SELECT_SIZE_SUBTOTAL_FREE);
        } else {

            priceText = (String.format(RegionHelper.getString(R.string.TXT_SELECT_SIZE_SUBTOTAL), RegionHelper.wellFormPrice((float) price)));
        }
        quantityView.setText(quantityText);
        this.quantityView.invalidate();
        priceView.requestLayout();
        final String finalPriceText = priceText;
        // The label is set 200 ms later so that updatePriceLabel can read the price view's
        // laid-out width.
        new Handler().postDelayed(() -> {
            updatePriceLabel(finalPriceText);
        }, 200);
    }

    /**
     * Places the info icon just right of the centred price text: its left margin is half the view
     * width plus half the text width plus 8 dp. A 400 px view with 200 px of text gives 200 + 100
     * = 300 px plus 8 dp.
     */
    private void updatePriceLabel(String finalPriceText) {
        priceView.setText(finalPriceText);
        float w1 = priceView.getWidth();
        Paint p = priceView.getPaint();
        float w2 = p.measureText(finalPriceText);

        View infoButton = findViewById(R.id.title_iv_info);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)infoButton.getLayoutParams();
        layoutParams.leftMargin = (int) (w1 / 2 + w2 / 2 + LegacyUtils.dipToPixels(8));
        infoButton.requestLayout();
    }

    /**
     * Opens layout selection with extras asking it to finish after a choice and to include hidden
     * templates.
     */
    private void openLayoutSelection() {
        Intent intent = new Intent(this, FPPTSelectLayoutActivity.class);
        intent.putExtra("finish_after_select_layout", true);
        intent.putExtra("show_hidden_template", true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * The snapshot has to exist before the picker opens, because cancelling the selection restores
     * it through restoreProject.
     */
    private void addPhotoAt(Point point) {
        savedProject = project.copy();
        showPhotoPicker(point);
    }

    /**
     * Snapshots the project so a cancel can restore it, switches the title, disables every bottom
     * button, and rebinds the tiles so their delete buttons appear.
     */
    private void enterDeleteMode() {
        selectionMode = true;
        savedProject = project.copy();
        updateTitle();

        buttonMenuLayout.setEnabled(false);
        buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(false);
        buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(false);
        addButtonLayout.setEnabled(false);
        addButtonLayout.findViewById(R.id.button_menu_add_img).setEnabled(false);
        addButtonLayout.findViewById(R.id.button_menu_add_txt).setEnabled(false);
        deleteButtonLayout.setEnabled(false);
        deleteButtonLayout.findViewById(R.id.button_menu_delete_img).setEnabled(false);
        deleteButtonLayout.findViewById(R.id.button_menu_delete_txt).setEnabled(false);
        bottomMenuLayout.setEnabled(false);

        if (tileAdapter != null)
            tileAdapter.notifyDataSetChanged();
    }

    /**
     * A commit removes the deleted photos from the cart and the upload queue; a cancel restores
     * the snapshot and leaves the cart alone. Either way the pending id list is cleared and the
     * bottom buttons are re-enabled, the layout button only under the tile limit.
     */
    private void finishSelection(boolean done) {
        if (done) {
            if (this.addedItemIds != null && !this.addedItemIds.isEmpty()) {
                for (String itemId : this.addedItemIds) {
                    Cart.getInstance().removeItemById(itemId);
                    UploadManager.sharedController().removeUpload(itemId);
                }
            }
        } else {
            // restore tiles
            restoreProject();
        }
        this.addedItemIds.clear();

        selectionMode = false;
        modified = false;
        updateTitle();

        if (TileProjectManager.getInstance().getCurrentProject()
                .getFilledCount() <= LayoutManager.getInstance().getMaxTileCount()) {
            buttonMenuLayout.setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_img).setEnabled(true);
            buttonMenuLayout.findViewById(R.id.button_menu_layout_txt).setEnabled(true);
        }
        addButtonLayout.setEnabled(true);
        addButtonLayout.findViewById(R.id.button_menu_add_img).setEnabled(true);
        addButtonLayout.findViewById(R.id.button_menu_add_txt).setEnabled(true);

        deleteButtonLayout.setEnabled(true);
        deleteButtonLayout.findViewById(R.id.button_menu_delete_img).setEnabled(true);
        deleteButtonLayout.findViewById(R.id.button_menu_delete_txt).setEnabled(true);
        bottomMenuLayout.setEnabled(true);
    }

    /**
     * Requires savedProject to have been set by addPhotoAt or enterDeleteMode. The copy becomes
     * the current project, is unlinked from the cart, saved to storage and registered with the
     * manager; project and savedProject then refer to the same object until the next snapshot.
     */
    private void restoreProject() {
        project = savedProject;
        project.unlinkFromCart();
        project.saveToStorage();
        TileProjectManager.getInstance().saveProject(project);
    }

    /**
     * Static entry point to the step after preview, also used by other screens: the address book
     * when needGotoSelectStyle is true, the style flow otherwise.
     */
    public static void jumpToSelectStyleOrSelectAddress(Activity activity) {
        if (needGotoSelectStyle()) {
            Account.getAddressBook().open(activity);
        } else {
            jumpToSelectStyle(activity);
        }
    }

    /**
     * When client style selection is disabled, the project's items group is forced to PREMIUM
     * unless the first item type is empty or already PREMIUM (case-insensitive). When only one
     * material exists it is applied and the style screen is skipped. Skipping leads to the address
     * book for signed-in users and to sign-in, forwarding to the review address page, for others.
     */
    public static void jumpToSelectStyle(Activity activity) {
        boolean skip = false;
        if (DeveloperPreferences.isClientSelectStyleDisable()) {
            String firstItemType = TileProjectManager.getInstance().getCurrentProject().getFirstItemType();
            if (!TextUtils.isEmpty(firstItemType)) {
                if (!firstItemType.equalsIgnoreCase(Cart.CartTier.PREMIUM.name())) {
                    TileProjectManager.getInstance().getCurrentProject()
                            .setItemsGroup(Cart.CartTier.PREMIUM.name());
                }
            }
        }

        ArrayList<String> styles = (ArrayList<String>) Price.getInstance().getMaterialKeys();
        if (styles != null) {
            if (styles.size() == 1) {
                TileProjectManager.getInstance().getCurrentProject().setItemsGroup(styles.get(0));
                skip = true;
            }
        }
        if (DeveloperPreferences.isClientSelectStyleDisable() || skip) {
            Bundle data = new Bundle();
            if (Account.hasLogin()) {
                Account.getAddressBook().open(activity);
            } else {
                data.putInt("SelectPage", 1);
                Intent i_signin = new Intent(activity, SigninActivity.class);
                i_signin.putExtra("ForwardPage",
                        "workflow.pages.addressbook.ReviewAddressActivity");
                i_signin.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(i_signin);
                activity.overridePendingTransition(R.anim.slide_in_right,
                        R.anim.no_animation);
            }
        } else {
            Intent intent = new Intent(activity, PTSelectStyleActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right,
                    R.anim.no_animation);
        }
    }

    /**
     * Shows the experiment's promo overlay if the app allows it, as a dialog that cannot be
     * cancelled by back or outside touches; closing it refreshes the layout and continues to the
     * next step. The overlay is marked shown, and the cart flags set here feed the price delta in
     * updatePriceText.
     */
    private void showPromoOverlay(FPABTest.ABTestModel model) {
        if (model == null) {
            jumpToSelectStyleOrSelectAddress(this);
            return;
        }

        // If canShowOverlay returns false for this overlay, no overlay is shown and the flow
        // continues.
        if (!PurpleRainApp.getLastInstance().canShowOverlay(model.getPromo_overlay())) {
            jumpToSelectStyleOrSelectAddress(this);
            return;
        }
        String url = model.getPromo_overlay();

        PromoOverlayDialog dialog = new PromoOverlayDialog(this, false) {
            @Override
            protected String getUrl() {
                return url;
            }
            @Override
            public void onCloseClicked() {
                super.onCloseClicked();
                refreshLayout();
                jumpToSelectStyleOrSelectAddress(PTPreviewTilesActivity.this);
            }
        };
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        PurpleRainApp.getLastInstance().markOverlayShown(model.getPromo_overlay());

        String exp = model.getExperiment_name();
        if ("one_tile_promotion".equals(exp) || "return_one_tile_promotion".equals(exp)) {
            Cart.getInstance().setOneTileOverlayShown(true);
        }
        if ("add_7".equals(exp) || "add_8".equals(exp) || "add_any_7".equals(exp) || "bundle_any_7".equals(exp)) {
            Cart.getInstance().setOneTileOverlayShown(true);
            Cart.getInstance().setAdd78OverlayShown(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.previewScreenDisplayed(AnalyticsTracker.getSource());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.previewScreenHidden();
    }

    /**
     * Reloads the project, since the editor or picker may have changed it, and removes photos
     * whose local file no longer exists before refreshLayout redraws. The tutorial branch runs
     * only when photo selection is skipped and tiles are filled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateTextSizes();
        project = TileProjectManager.getInstance().getCurrentProject();
        if (!Cart.getInstance().getItems().isEmpty()) {
            for (CartItem tmpItem : Cart.getInstance().getItems()) {
                if (ImageScheme.ofUri(tmpItem.getUri()) == ImageScheme.FILE) {
                    File file = new File(ImageScheme.FILE.stripScheme(tmpItem.getUri()));
                    if (!file.exists()) {
                        project.removePhotoById(tmpItem.getItemId());
                    }
                }
            }
        }

        if (showTutorial && needSkipSelectPhotos() && project.getFilledCount() > 0) {
            zoomed = true;
            showTutorial();
        }

        refreshLayout();

        TrackerHelper.sendView(this, "and_preview");

        TrackerHelper.sendView(this, "com_preview");
    }

    /**
     * Opens the photo picker for one point (single choice) or for the next free slots
     * (multi-select popup); duplicates are excluded in both modes. cartIds and uploadIds collect
     * the ids added in this picker session, so the session can be undone or compacted in the
     * callbacks below.
     */
    private void showPhotoPicker(final Point point) {
        final ArrayList<String> cartIds = new ArrayList<>();
        final ArrayList<String> uploadIds = new ArrayList<>();
        if (point != null)
            lastPoint = point;
        else {
            lastPoint = TileProjectManager.getInstance().getCurrentProject().getLastPoint();
        }
        ScreenLog.d(TAG4, "selectPhoto---lastPoint = " + lastPoint.toString());
        PhotoPicker.show(this,
                point != null ? PhotoPicker.SelectMode.MODE_SINGLECHOICE_NODUPLICATE : PhotoPicker.SelectMode.MODE_SELECTPHOTO_POP_NODUPLICATE,
                null, true, false, true,
                new PhotoPicker.PhotoPickerCallback() {

                    boolean photoRemoved = false;

                    // A photo counts as already added when its path matches a cart item's uri or
                    // preview path, ignoring case; any error while checking counts as not in the
                    // cart.
                    private boolean isAlreadyInCart(Photo photo) {
                        try {
                            for (CartItem item : Cart.getInstance().getItems()) {
                                if (item.getUri().equalsIgnoreCase(photo.path) || item.getPreview().equalsIgnoreCase(photo.path))
                                    return true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }

                    @Override
                    public PhotoPicker.SelectItemResult getSelectResult(Photo photo) {

                        if (photo != null && photo.getClass().getName().endsWith("Album")) {
                            // browse into sub album
                            return PhotoPicker.SelectItemResult.CANNOT_SELECT;
                        }

                        if (!TileProjectManager.getInstance().getCurrentProject().isStandard() && TileProjectManager.getInstance().getCurrentProject().getFilledCount() >=
                                TileProjectManager.getInstance().getCurrentProject().getMaxTilesCount() && !isAlreadyInCart(photo)) {
                            PhotoPicker.SelectItemResult result = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                            result.setHints(null, RegionHelper.getString(R.string.MAXIMUN_PHOTO_ABSTRACTLAYOUT_MSG));
                            return result;

                        }

                        if (!TextUtils.isEmpty(photo.size)) {
                            if (Long.valueOf(photo.size) > (50 * 1024 * 1024)) {
                                PhotoPicker.SelectItemResult result = PhotoPicker.SelectItemResult.CANNOT_SELECT_DIALOG;
                                String message = RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_INFO);
                                result.setHints(RegionHelper.getString(R.string.TXT_FILE_TOO_LARGE_TITLE), message);
                                return result;
                            }
                        }
                        return PhotoPicker.SelectItemResult.CAN_SELECT;
                    }

                    @Override
                    public void onActivityClosed(Activity activity) {
                    }

                    // Adds the photo to the project at the given point, or the next slot when
                    // point is null, and records its cart id for this session. Dropbox photos pass
                    // no fallback path, other remote sources pass pathFallBack. Nearly square
                    // photos get a quantity record of 0. Each added photo requests a scroll on the
                    // next refreshLayout.
                    @Override
                    public void onPhotoSelected(String bundle, Photo photo,
                                                Album folder, WDFaceResult faceResult) {
                        PTItem ptItem = null;
                        CartItem item = null;
                        String cartId = null;
                        if (photo.from == Source.Local) {

                            // Local photos use their own path as the low-resolution source.
                            // JallaTor photos go through addPhotoAtSlot.
                            ptItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(photo.path, null, photo.path, photo, point, true);
                            item = ptItem.getCartItem();
                            if (item.isAlmostSquare())
                                item.setUseQuantityRecord(0);
                            cartId = item.itemId;

                            cartIds.add(cartId);

                            uploadIds.add(item.itemId);

                        } else if (photo.from == Source.JallaTor) {
                            ptItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAtSlot(photo.path, null, photo.lowResPath, photo, point, true);

                            item = ptItem.getCartItem();
                            item.setRemoteId(bundle);
                            item.setTag(photo.name);
                            item.setPhotoId(photo.id, true);
                            if (item.isAlmostSquare())
                                item.setUseQuantityRecord(0);
                            cartId = item.itemId;
                            cartIds.add(cartId);

                            uploadIds.add(item.itemId);
                        } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
                            ptItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(photo.path, null, photo.lowResPath, photo, point, true);

                            item = ptItem.getCartItem();
                            item.setRemoteId(bundle);
                            item.setTag(photo.name);
                            item.setPhotoId(photo.id, true);
                            if (item.isAlmostSquare())
                                item.setUseQuantityRecord(0);
                            cartId = item.itemId;
                            cartIds.add(cartId);

                            uploadIds.add(item.itemId);
                        } else {
                            ptItem = TileProjectManager.getInstance().getCurrentProject().addPhotoAt(photo.path, photo.pathFallBack, photo.lowResPath, photo, point, true);
                            item = ptItem.getCartItem();
                            item.setRemoteId(bundle);
                            item.setTag(photo.name);
                            item.setPhotoId(photo.id, true);
                            if (item.isAlmostSquare())
                                item.setUseQuantityRecord(0);
                            cartId = item.itemId;
                            cartIds.add(cartId);

                            uploadIds.add(item.itemId);
                        }
                        pendingScroll = true;
                    }

                    @Override
                    public void onPhotoDeselected(Photo photo) {
                        photoRemoved = true;
                        String itemId = CartItem.getItemIDByPhoto(photo);
                        for (String existId : uploadIds) {
                            if (existId.contains(itemId)) {
                                TileProjectManager.getInstance().getCurrentProject().removePhotoById(existId);
                                UploadManager.sharedController().removeUpload(existId);
                                uploadIds.remove(existId);
                                break;
                            }
                        }
                    }

                    @Override
                    public PhotoPicker.SelectItemResult getConfirmResult() {
                        PhotoPicker.SelectItemResult result = PhotoPicker.SelectItemResult.CAN_SELECT;
                        return result;
                    }

                    @Override
                    public void onSelectionChanged() {
                        if (uploadIds != null && !uploadIds.isEmpty()) {
                            uploadIds.clear();
                        }
                        if (cartIds != null && !cartIds.isEmpty()) {
                            // Discard selected items
                            for (String cartId : cartIds) {
                                Cart.getInstance().removeItemById(cartId);
                                UploadManager.sharedController()
                                        .removeUpload(cartId);
                            }
                            restoreProject();
                        }
                    }

                    @Override
                    public void onSelectionFinished(Context context) {
                        PTProject project = TileProjectManager.getInstance().getCurrentProject();
                        try {
                            if (cartIds != null && !cartIds.isEmpty() && project != null && project.getFilledCount() < project.getMaxTilesCount()
                                    && Cart.getInstance().getItemCount() < project.getMaxTilesCount()) {

                                if (point == null && photoRemoved) {
                                    ArrayList<String> removeIds = new ArrayList<String>();
                                    for (PTItem temp : project.getItems()) {
                                        if (temp.getCartItem() != null && cartIds.contains(temp.getCartItem().itemId)) {
                                            removeIds.add(temp.getCartItem().itemId);
                                            temp.setCartItem(null);
                                            temp.setShowAddPlaceholder(true);
                                        }
                                    }

                                    for (String id : removeIds) {
                                        for (int i = 0; i < project.getItemCount(); i++) {
                                            PTItem item = project.getItem(i);
                                            if (item != null && item.getCartItem() == null) {
                                                item.setCartItem(Cart.getInstance().getItemById(id));
                                                item.setShowAddPlaceholder(false);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        project.refreshItems();

                        // In single-row mode the scroll target becomes the position of the last
                        // photo added, so refreshLayout brings it into view.
                        if (project.getPreviewMode() == PTProject.EPreivewMode.singlerow && uploadIds != null && !uploadIds.isEmpty()) {
                            String lastUploadId = uploadIds.get(uploadIds.size() - 1);
                            PTItem ptItem = project.findPreviewItemByCartId(lastUploadId);
                            if (ptItem != null) {
                                lastPoint = ptItem.getPosition();
                            }
                        }

                        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(new Intent("tiles_changed"));

                        // Closes the picker activity after the project has been refreshed and the
                        // tiles_changed broadcast has been sent.
                        if (context != null) {
                            ((Activity) context).finish();
                        }
                    }

                    @Override
                    public ArrayList<String> getInitialSelection() {
                        ArrayList<String> ids = new ArrayList<String>();
                        for (CartItem item : Cart.getInstance().getItems()) {
                            String id = item.getPhotoId();
                            if (!TextUtils.isEmpty(id) && !ids.contains(id))
                                ids.add(id);
                        }

                        return ids;
                    }

                    @Override
                    public String getSelectCountText(PhotoPicker.SelectMode mode, int count) {
                        return SelectPhotoHelper.getSelectPhotoTitle(mode, count);
                    }

                    @Override
                    public void onSourceOpened(Activity activity, Source from) {
                        if (from == Source.JallaTor)
                            Account.LaunchLoginViewWithinFlowEvent(activity, from);
                    }

                    @Override
                    public boolean isSelectionLocked() {
                        return PTSelectMultiActivity.enterMultiTilesWorkflow();
                    }

                    @Override
                    public void onConfirmRequested(Fragment fragment) {
                        SelectPhotoHelper.ProcessingNextOperation((SelectPhotoMainFragment) fragment);
                    }
                });
    }

    /**
     * Builds the tutorial overlay once per run of the preference flag: the flag is written as
     * false right away, so the overlay does not return even if it is never dismissed. Artwork and
     * the position ratio are chosen per device type and region, and each image is sized by a scale
     * factor and placed relative to the highlighted bottom buttons.
     */
    private void showTutorial() {
        if (!this.showTutorial)
            return;

        AppPreferences.instance().putBoolean("is_show_tutorial", false);

        int screenWidth = DeviceUtils.getScreenWidth(this);
        int screenHeight = DeviceUtils.getScreenHeight(this);
        final int width = 1125;
        final int height = 2436;
        float imageRatio = 0.277f;
        int titleRes = R.drawable.tutorial_title_normal;
        int layoutInfoRes = R.drawable.tutorial_layout_info_normal;
        int menuLayoutId = R.drawable.tutorial_menu_add_icon_normal;
        int arrowLftId = R.drawable.tutorial_add_and_delete_left_arrow_normal;
        int arrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_normal;
        int addAndDeleteInfoId = R.drawable.tutorial_add_and_delete_info_normal;
        int tapCropId = R.drawable.tutorial_tap_crop_normal;
        int noCutOffId = R.drawable.tutorial_no_cut_off_normal;
        // Fits the reference canvas into the screen by the smaller ratio: on a 1080×2340 screen,
        // 1080/1125 = 0.96 and 2340/2436 ≈ 0.961, so scale is 0.96. French artwork uses a 750×1334
        // reference, and PHONE_1x2 and PAD_3x4 use width-only ratios.
        float scale = Math.min(screenWidth / (float) width, screenHeight / (float) height);

        if (RegionHelper.isFR()) {
            scale = Math.min(screenWidth / 750f, screenHeight / 1334f);
            imageRatio = 0.40285715f;
        }

        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PHONE_1x2:
                titleRes = R.drawable.tutorial_title_s8;
                layoutInfoRes = R.drawable.tutorial_layout_info_s8;
                menuLayoutId = R.drawable.tutorial_menu_add_icon_s8;
                arrowLftId = R.drawable.tutorial_add_and_delete_left_arrow_s8;
                arrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_s8;
                addAndDeleteInfoId = R.drawable.tutorial_add_and_delete_info_s8;
                tapCropId = R.drawable.tutorial_tap_crop_s8;
                noCutOffId = R.drawable.tutorial_no_cut_off_s8;
                imageRatio = 0.3115f;

                if (RegionHelper.isFR()) {
                    imageRatio = 0.39184952f;
                }

                scale = screenWidth / 1440f;
                break;
            case PAD_3x4:
                titleRes = R.drawable.tutorial_title_pad;
                layoutInfoRes = R.drawable.tutorial_layout_info_pad;
                menuLayoutId = R.drawable.tutorial_menu_add_icon_pad;
                arrowLftId = R.drawable.tutorial_add_and_delete_left_arrow_pad;
                arrowRightId = R.drawable.tutorial_add_and_delete_right_arrow_pad;
                addAndDeleteInfoId = R.drawable.tutorial_add_and_delete_info_pad;
                tapCropId = R.drawable.tutorial_tap_crop_pad;
                noCutOffId = R.drawable.tutorial_no_cut_off_pad;
                imageRatio = 0.372f;
                if (RegionHelper.isFR())
                    imageRatio = 0.45564517f;

                scale = screenWidth / 1536f;
                break;
        }

        FrameLayout.LayoutParams rootLP = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay frame is created once and reused; touching anywhere on it dismisses the
        // tutorial.
        if (tutorialLayout == null) {
            tutorialLayout = new FrameLayout(this);
            tutorialLayout.setBackgroundResource(R.color.tutorial_bg);
            tutorialLayout.setOnTouchListener(this::onTutorialTouch);
        }

        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        ImageView menuAdd = (ImageView) addButtonLayout.findViewById(R.id.button_menu_add_img);
        ImageView menuLayout = (ImageView) buttonMenuLayout.findViewById(R.id.button_menu_layout_img);
        ImageView menuDelete = (ImageView) deleteButtonLayout.findViewById(R.id.button_menu_delete_img);
        // Copies of the three bottom icons are drawn at their on-screen positions above the dark
        // background; the returned rects give the positions used for the arrows and labels.
        Rect addButtonRect = highlightView(root, menuAdd, menuLayoutId);
        Rect layoutButtonRect = highlightView(root, menuLayout, R.drawable.menu_icon_layout);
        Rect deleteButtonRect = highlightView(root, menuDelete, R.drawable.menu_icon_trashcan_selector);

        // calculate image width and height
        int[] figureSize = DeviceUtils.getImageSize(this, addAndDeleteInfoId);
        // Compound assignment multiplies in floating point and truncates back to int: a 500 px
        // image at scale 0.96 becomes 480 px.
        figureSize[0] *= scale;
        figureSize[1] *= scale;

        ImageView title = new ImageView(this);
        title.setImageResource(titleRes);
        int[] imageSize = DeviceUtils.getImageSize(this, titleRes);
        float imgTitleW = imageSize[0] * scale;
        float imgTitleH = imageSize[1] * scale;
        imageSize[0] = (int) imgTitleW;
        imageSize[1] = (int) imgTitleH;
        FrameLayout.LayoutParams titleP = new FrameLayout.LayoutParams(imageSize[0], imageSize[1]);
        // Centres the title horizontally.
        titleP.leftMargin = (int) ((screenWidth - imageSize[0]) / 2F);

        Toolbar parent = getToolbar();
        // The title sits 15 dp above the toolbar's bottom edge, 20 dp lower on PHONE_1x2; without
        // a toolbar it goes 5 dp below the status bar.
        if (parent != null) {
            Rect rect = new Rect();
            root.offsetDescendantRectToMyCoords(parent, rect);
            titleP.topMargin = rect.top + parent.getHeight() - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 15) ;

            if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PHONE_1x2) {
                titleP.topMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
            }
        } else {
            titleP.topMargin = LegacyUtils.getStatusHeight(this) + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
        }

        placeTutorialView(title, tutorialLayout, titleP, titleRes);

        ImageView arrowLeft = new ImageView(this);
        imageSize = DeviceUtils.getImageSize(this, arrowLftId);
        imageSize[0] *= scale;
        imageSize[1] *= scale;
        arrowLeft.setImageResource(arrowLftId);
        FrameLayout.LayoutParams lpArrowLeft = new FrameLayout.LayoutParams(imageSize[0], imageSize[1]);
        // The left arrow starts 5 dp left of the screen's middle and ends 10 dp above the add
        // button.
        lpArrowLeft.leftMargin = (int) (screenWidth * 0.5f) - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
        lpArrowLeft.topMargin = addButtonRect.top - imageSize[1] - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        placeTutorialView(arrowLeft, tutorialLayout, lpArrowLeft, arrowLftId);

        ImageView arrowRight = new ImageView(this);
        imageSize = DeviceUtils.getImageSize(this, arrowRightId);
        imageSize[0] *= scale;
        imageSize[1] *= scale;
        arrowRight.setImageResource(arrowRightId);
        FrameLayout.LayoutParams lpArrowRight = new FrameLayout.LayoutParams(imageSize[0], imageSize[1]);

        imageSize = DeviceUtils.getImageSize(this, R.drawable.menu_icon_trashcan_selector);
        // Works out the trash icon's drawn width at the delete button's height, so the right arrow
        // can start half an icon width past the button's centre; on PAD_3x4 it starts at the
        // centre itself.
        float imageScale = menuDelete.getHeight() / (float) imageSize[1];
        imageSize[0] *= imageScale;
        imageSize[1] = menuDelete.getHeight();

        lpArrowRight.leftMargin = (int) (deleteButtonRect.left + menuDelete.getWidth() * 0.5f + imageSize[0] * 0.5f);
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            lpArrowRight.leftMargin = (int) (deleteButtonRect.left + menuDelete.getWidth() * 0.5f);
        }
        lpArrowRight.topMargin = deleteButtonRect.top - lpArrowRight.height - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
        placeTutorialView(arrowRight, tutorialLayout, lpArrowRight, arrowRightId);

        // Add and delete icon info
        ImageView addAndDeleteInfo = new ImageView(this);
        addAndDeleteInfo.setImageResource(addAndDeleteInfoId);
        FrameLayout.LayoutParams lpAddAndDeleteInfo = new FrameLayout.LayoutParams(
                figureSize[0], figureSize[1]);
        // Centres the add and delete label between the left arrow's right edge and the right
        // arrow's left edge: edges at 500 and 700 px with a 300 px label give 600 - 150 = 450 px,
        // plus 5 dp (15 dp for French).
        lpAddAndDeleteInfo.leftMargin = (int) ((lpArrowLeft.leftMargin + lpArrowLeft.width + lpArrowRight.leftMargin) / 2F - figureSize[0] / 2f);
        lpAddAndDeleteInfo.leftMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
        if (RegionHelper.isFR()) {
            lpAddAndDeleteInfo.leftMargin += DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        }
        Rect rect = new Rect();
        // Only the top of this rect is used: it places the layout label 15 dp above the bottom
        // menu.
        root.offsetDescendantRectToMyCoords(buttonMenuLayout, rect);
        // The label ends 10 dp above the higher of the two arrows, 20 dp for French.
        lpAddAndDeleteInfo.topMargin = Math.min(lpArrowLeft.topMargin, lpArrowRight.topMargin) - figureSize[1] - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        if (RegionHelper.isFR()) {
            lpAddAndDeleteInfo.topMargin -= DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        }
        placeTutorialView(addAndDeleteInfo, tutorialLayout, lpAddAndDeleteInfo, addAndDeleteInfoId);

        // Layout Info
        ImageView layoutInfo = new ImageView(this);
        layoutInfo.setImageResource(layoutInfoRes);
        imageSize = DeviceUtils.getImageSize(this, layoutInfoRes);
        imgTitleW = imageSize[0] * scale;
        imgTitleH = imageSize[1] * scale;
        imageSize[0] = (int) (imgTitleW);
        imageSize[1] = (int) (imgTitleH);
        FrameLayout.LayoutParams lpLayoutInfo = new FrameLayout.LayoutParams(
                imageSize[0], imageSize[1]);
        lpLayoutInfo.topMargin = rect.top - imageSize[1] - LegacyUtils.dipToPixels(15);
        // imageRatio is the share of the layout label's width that sits left of the layout
        // button's centre: with a 400 px label and ratio 0.25, its left edge is 100 px left of
        // that centre.
        lpLayoutInfo.leftMargin = (int) (layoutButtonRect.left + menuLayout.getWidth() * 0.5f - imageSize[0] * imageRatio);
        placeTutorialView(layoutInfo, tutorialLayout, lpLayoutInfo, layoutInfoRes);

        ImageView tapToCrop = new ImageView(this);
        tapToCrop.setImageResource(tapCropId);
        imageSize = DeviceUtils.getImageSize(this, tapCropId);
        imgTitleW = imageSize[0] * scale;
        imgTitleH = imageSize[1] * scale;
        imageSize[0] = (int) (imgTitleW);
        imageSize[1] = (int) (imgTitleH);
        FrameLayout.LayoutParams lpTapToCrop = new FrameLayout.LayoutParams(
                imageSize[0], imageSize[1]);
        // The tap-to-crop image sits 20 dp under the title, 25 dp from the left edge (40 dp on
        // PAD_3x4).
        lpTapToCrop.topMargin = titleP.topMargin + titleP.height + DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 20);
        lpTapToCrop.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 25);
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
            lpTapToCrop.leftMargin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 40);
        }

        placeTutorialView(tapToCrop, tutorialLayout, lpTapToCrop, tapCropId);

        // No cut off
        ImageView noCutOff = new ImageView(this);
        noCutOff.setImageResource(noCutOffId);
        imageSize = DeviceUtils.getImageSize(this, noCutOffId);
        imgTitleW = imageSize[0] * scale;
        imgTitleH = imageSize[1] * scale;
        imageSize[0] = (int) (imgTitleW);
        imageSize[1] = (int) (imgTitleH);

        int margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        // Screens up to 1280 px wide use a 5 dp gap instead of 10 dp.
        if (screenWidth <= 1280) {
            margin = DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5);
        }
        // The no-cut-off image gets the space between the tap-to-crop image and the add and delete
        // label, less a gap above and below; if it is taller, it shrinks proportionally. With 300
        // px available for a 400×400 image it becomes 300×300, and it is then centred vertically
        // and horizontally in that space.
        int availableHeight = lpAddAndDeleteInfo.topMargin - (lpTapToCrop.topMargin + lpTapToCrop.height) - 2 * margin;
        if (availableHeight < imageSize[1]) {
            float scaleDelta = availableHeight / (float) imageSize[1];
            imageSize[0] *= scaleDelta;
            imageSize[1] = availableHeight;
        }


        FrameLayout.LayoutParams lpNoCutOff = new FrameLayout.LayoutParams(
                imageSize[0], imageSize[1]);
        lpNoCutOff.topMargin = (int) (lpTapToCrop.topMargin + lpTapToCrop.height + margin + (availableHeight - lpNoCutOff.height) / 2F);
        lpNoCutOff.leftMargin = (int) ((screenWidth - lpNoCutOff.width) / 2F);
        placeTutorialView(noCutOff, tutorialLayout, lpNoCutOff, noCutOffId);

        // Attaching the overlay through placeTutorialView tags it with the background colour id,
        // so a repeat call updates the existing overlay instead of adding a second one.
        placeTutorialView(tutorialLayout, root, rootLP, R.color.tutorial_bg);
        tutorialLayout.bringToFront();
    }

    /**
     * Any touch removes the overlay; returning false does not consume the event.
     */
    private boolean onTutorialTouch(View v, MotionEvent event) {
        dismissTutorial();
        return false;
    }

    /**
     * The Rect starts empty, so after the offset its left and top hold the view's position in root
     * coordinates while its size stays zero; callers read only left and top. The copy is given the
     * view's measured size, so the view must already be laid out.
     */
    private Rect highlightView(ViewGroup root, View view, int resourceId) {
        Rect rect = new Rect();
        root.offsetDescendantRectToMyCoords(view, rect);
        ImageView iv = new ImageView(this);
        iv.setImageResource(resourceId);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(view.getWidth(), view.getHeight());
        frameParams.leftMargin = rect.left;
        frameParams.topMargin = rect.top;
        placeTutorialView(iv, tutorialLayout, frameParams, resourceId);

        iv.bringToFront();

        return rect;
    }

    /**
     * Child views are found by their resource id used as a tag: an existing one only gets new
     * layout params, a new one is tagged and added. This makes showTutorial repeatable as the
     * window size changes.
     */
    private void placeTutorialView(View child, ViewGroup parent, ViewGroup.LayoutParams lpChild, int resId) {
        View tmp = parent.findViewWithTag(resId);
        if (tmp != null)
            parent.updateViewLayout(tmp, lpChild);
        else {
            child.setTag(resId);
            parent.addView(child, lpChild);
        }
    }

    private void dismissTutorial() {
        this.showTutorial = false;
        if (tutorialLayout != null && tutorialLayout.getParent() != null) {
            ((ViewGroup) tutorialLayout.getParent()).removeView(tutorialLayout);
        }
    }

    /**
     * Back removes the tutorial and still passes the key on, so the same press also goes back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismissTutorial();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * French labels use 13 instead of 16.
     */
    private void updateTextSizes(){
        int fontSize = RegionHelper.isFR() ? 13 : 16;
        // At a font scale of 1.2 or more, the size is set in pixels from dp, so the
        // user's font scale no longer enlarges these labels. Example: 16dp at density 3 is always
        // 48 px.
        if (getResources().getConfiguration().fontScale >= 1.2f) {
            if (this.quantityView != null)
                this.quantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LegacyUtils.dipToPixels(fontSize));
            if (this.priceView != null)
                this.priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LegacyUtils.dipToPixels(fontSize));
        } else {
            if (this.quantityView != null)
                this.quantityView.setTextSize(fontSize);
            if (this.priceView != null)
                this.priceView.setTextSize(fontSize);
        }
    }

    /**
     * Clears the face-related preferences on each call and, only for new users in a non-baseline
     * face_detection variation, stores how many cart items have no detected face and their ids as
     * a JSON string. Any face-less item also sets zoomed.
     */
    private void checkFaceDetection() {
        FPABTest.trackABValue("face_detection");
        AppPreferences.instance().remove("itemCountWithoutFace");
        AppPreferences.instance().remove("itemWithoutFace");
        if (FPABTest.getABTestModel("face_detection") != null && !FPABTest.isVariationBaseline("face_detection")) {
            if (!Account.isReturningUser()) {
                this.itemsWithoutFaceCount = 0;
                List<CartItem> cartItems = Cart.getInstance().getItems();
                if (cartItems != null) {
                    for (CartItem cartItem : cartItems) {
                        if (!cartItem.hasFace()) {
                            if (!zoomed)
                                zoomed = true;
                            itemsWithoutFaceCount++;
                            itemsWithoutFace.add(cartItem.itemId);
                        }
                    }

                }
                AppPreferences.instance().putInt("itemCountWithoutFace", itemsWithoutFaceCount);
                AppPreferences.instance().putString("itemWithoutFace", itemsWithoutFace.toString());
            }

        }
    }

    /**
     * Bridges ItemTouchHelper to ItemMoveListener. onMove only records the current source and
     * target and updates the hover scaling; the actual project swap runs once, when the drag ends
     * and the action state returns to idle.
     */
    public class DragCallback extends ItemTouchHelper.Callback {

        private ItemMoveListener moveListener;
        private RecyclerView.ViewHolder fromHolder;
        private RecyclerView.ViewHolder toHolder;
        private boolean hasSwapped = false;
        public DragCallback(ItemMoveListener listener){
            super();
            this.moveListener = listener;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // drag left, up, right and down
            int drag = isLongPressDragEnabled(viewHolder) ? 15 : 0;
            int swipe = 0;
            return makeMovementFlags(drag, swipe);
        }

        /**
         * Overload taking the holder, used only from getMovementFlags: drag is blocked in
         * single-row mode, on BAN slots and during delete mode.
         */
        public boolean isLongPressDragEnabled(RecyclerView.ViewHolder viewHolder) {

            if(TileProjectManager.getInstance().getCurrentProject().getPreviewMode() == PTProject.EPreivewMode.singlerow)
                return false;

            TileAdapter.TileViewHolder holder = (TileAdapter.TileViewHolder) viewHolder;
            if (viewHolder != null && holder.frameContent.getTag() == TileType.BAN) {
                return false;
            }
            return !PTPreviewTilesActivity.this.selectionMode;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // When the target changes, the new target is enlarged and the previous one reset.
            // Returning true tells ItemTouchHelper the move was accepted, although the items only
            // swap on drop.
            if (this.toHolder == null || target == null || this.toHolder.getAdapterPosition() != target.getAdapterPosition())
                this.moveListener.onItemHovered(target, this.toHolder);

            this.hasSwapped = false;
            this.fromHolder = source;
            this.toHolder = target;
            return true;
        }


        /**
         * A non-zero action state means a drag started; state 0 means the drag ended, which
         * triggers the swap, the drop handling and a scale reset of both holders.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            this.moveListener.onItemSelected(viewHolder);
            onActionStateChanged(viewHolder, actionState);
        }

        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

            if (actionState != 0) {
                this.moveListener.onItemLifted(viewHolder);
            } else{
                // The flag stops a second idle callback from swapping the same pair back. A drag
                // that never reached another tile leaves a null holder, and onItemSwapped then
                // returns without swapping.
                if (!this.hasSwapped) {
                    this.moveListener.onItemSwapped(this.fromHolder, this.toHolder);
                    this.hasSwapped = true;
                }
                this.moveListener.onItemDropped(this.fromHolder);
                this.moveListener.onItemHovered(null, this.fromHolder);
                this.moveListener.onItemHovered(null, this.toHolder);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    public interface ItemMoveListener {
        void onItemSelected(RecyclerView.ViewHolder viewHolder);
        void onItemSwapped(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);
        void onItemLifted(RecyclerView.ViewHolder viewHolder);
        void onItemHovered(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);
        void onItemDropped(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Snap helper for single-row mode that moves at most one tile per fling, using the activity's
     * currentPosition as the reference, and snaps tiles to a point 10 dp right of the padded
     * centre.
     */
    public class SingleRowSnapHelper extends LinearSnapHelper {

        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        /**
         * Picks the leftmost visible child's position, then for a forward fling looks at the last
         * visible child. The result is clamped to currentPosition ± 1: with currentPosition 4,
         * first visible 4 and 3 children, a forward fling gives 6, which becomes 5; a backward
         * fling gives 4, which becomes 3.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {

            if (layoutManager.getItemCount() == 0) {
                return RecyclerView.NO_POSITION;
            }

            View mCenterView = null;
            if (layoutManager.canScrollVertically()) {
                mCenterView = findCenterView(layoutManager, verticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                mCenterView = findCenterView(layoutManager, horizontalHelper(layoutManager));
            }

            if (mCenterView == null) {
                return RecyclerView.NO_POSITION;
            }
            int position = layoutManager.getPosition(mCenterView);
            if (position == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }
            int targetPosition = -1;

            final boolean forwardDirection;

            if (layoutManager.canScrollHorizontally()) {
                forwardDirection = velocityX > 0;
            } else {
                forwardDirection = velocityY > 0;
            }

            if (forwardDirection) {
                targetPosition = position + layoutManager.getChildCount() -1;
            } else {
                targetPosition = position;
            }

            // move at most one item away from the current one
            if(forwardDirection)
                targetPosition = (currentPosition - targetPosition == -1 ? targetPosition : (currentPosition + 1));
            else
                targetPosition = (currentPosition - targetPosition == 1 ? targetPosition : (currentPosition - 1));
            return targetPosition;

        }

        /**
         * Returns the child with the smallest decorated start, which is the leftmost laid-out
         * child (its start can be negative when it is partly scrolled off).
         */
        private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;

            int absClosest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int childCenter = helper.getDecoratedStart(child);
                int absDistance = childCenter;

                if (absDistance < absClosest) {
                    absClosest = absDistance;
                    closestChild = child;
                }
            }
            return closestChild;
        }

        /**
         * Computes the snap distance separately for each axis the layout manager can scroll; the
         * other axis gets 0.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {

            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView,
                        horizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView,
                        verticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }

            return out;
        }

        /**
         * Distance from the child's centre to the snap point. With padding clipped, the snap point
         * is the padded centre plus 10 dp: padding start 50, space 1000 and 10 dp = 30 px give
         * 580, so a child centred at 600 returns 20.
         */
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager,
                                     View targetView, OrientationHelper helper) {
            final int childCenter = helper.getDecoratedStart(targetView)
                    + (helper.getDecoratedMeasurement(targetView) / 2);
            final int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2 + LegacyUtils.dipToPixels(10);
            } else {
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }


        /**
         * Created on first use and cached, so it stays bound to the first layout manager passed
         * in.
         */
        private OrientationHelper verticalHelper(
                RecyclerView.LayoutManager layoutManager) {
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper horizontalHelper(
                RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }

    }

    /**
     * Detects double taps by counting ACTION_DOWN events. A second down within the system
     * double-tap timeout fires the callback, resets the counters and consumes the event. A later
     * second down becomes the new first tap: with a 300 ms timeout, downs at 0 and 250 ms fire,
     * and downs at 0 and 400 ms restart timing from 400.
     */
    public static class DoubleTapListener implements View.OnTouchListener{
        private final String tag  = this.getClass().getSimpleName();
        private int clickCount = 0;
        private long firstClick = 0;
        private long lastClick = 0;
        /**
         * Read once when the listener is built, from the system's double-tap timeout.
         */
        private final int doubleClickTime = ViewConfiguration.getDoubleTapTimeout();
        private DoubleTapCallback callback;
        public DoubleTapListener(DoubleTapCallback callback){
            super();
            this.callback = callback;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    this.clickCount++;
                    if(1 == clickCount){
                        this.firstClick = System.currentTimeMillis();
                    }else if(2 == clickCount){
                        this.lastClick = System.currentTimeMillis();
                        if( (this.lastClick - this.firstClick) < this.doubleClickTime ){
                            if(this.callback != null) {
                                this.callback.onDoubleClick();
                            } else{
                                ScreenLog.e(tag, "no callback");
                            }
                            this.clickCount = 0;
                            this.firstClick = 0;
                            this.lastClick = 0;
                            return true;
                        }else{

                            this.firstClick = this.lastClick;
                            this.clickCount = 1;
                            this.lastClick = 0;
                        }
                    }
                    break;
            }
            return false;
        }

        public interface DoubleTapCallback{
            void onDoubleClick();
        }
    }
}
