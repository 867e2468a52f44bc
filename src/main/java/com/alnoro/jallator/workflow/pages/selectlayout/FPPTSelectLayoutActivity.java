/*
 * Shows a scrolling list of tile layout templates and lets the user pick one; each row shows a
 * small grid preview built from a copy of the current tile project. onResume builds the views
 * through initViews, which fills LayoutAdapter with templates filtered by the project's filled
 * count. Each row sizes its preview grid from the screen width and gives it a SubItemAdapter,
 * cached per layout id, that draws one FPTView per template slot. Tapping a row calls
 * confirmLayout, which resets the shared current project with the chosen template and then either
 * finishes or starts photo selection. Badges load through the image loader, or through
 * GifDownloadTask for GIF URLs, and a local broadcast registered in initViews and removed in
 * onPause refreshes the list.
 */
package com.alnoro.jallator.workflow.pages.selectlayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.LocaleManager;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.RegionHelper;
import com.alnoro.jallator.faces.PhotoFaceSaver;
import com.alnoro.jallator.analytics.AnalyticsTracker;
import com.alnoro.jallator.analytics.HttpHelper;
import com.alnoro.jallator.helper.TrackerHelper;
import com.alnoro.jallator.info.DeveloperPreferences;
import com.alnoro.jallator.info.FPABTest;
import com.alnoro.jallator.info.PTBannerBase;
import com.alnoro.jallator.info.Price;
import com.alnoro.jallator.project.CartItem;
import com.alnoro.jallator.project.tile.PTProject;
import com.alnoro.jallator.project.tile.TileProjectManager;
import com.alnoro.jallator.project.tile.data.PTItem;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.view.FPTView;
import com.alnoro.jallator.view.FPTViewCache;
import com.alnoro.jallator.view.FPTViewOptions;
import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.edit.TshirtPhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.WelcomeImageView;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.jallator.workflow.pages.selectmulti.PTSelectMultiActivity;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.fptiles.ww.R;
import com.zalrolix.imageloader.BitmapDisplayer;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.ImageScheme;
import com.zalrolix.imageloader.LoadFailure;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FPPTSelectLayoutActivity extends FBYActivity {

    /**
     * Fixed fractions of the display width. The ones read below are multiplied by
     * displayMetrics.widthPixels in onBindViewHolder and measureTemplateHeight, so every row part
     * scales with screen width. The pad branch halves most products because two rows share the
     * screen width there.
     */
    protected final float ratioTileLarge = 0.2716418F;
    protected final float ratioTileSpacing = 0.11343284F;
    protected final float ratioTileGap = 0.104477614F;
    protected final float ratioTileInset = 0.08955224F;
    protected final float ratioTileContainer = 0.74285716F;
    protected final float ratioPreviewHeight = 0.5164179F;
    protected final float ratioContentWidth = 0.85333335F;
    protected final float ratioPadding = 0.06F;
    protected final float ratioTitleHeight = 0.11333334F;
    protected final float ratioPromoSize = 0.18309858F;
    protected final float ratioMarginPad = 0.05035971F;
    protected final float ratioStrokeInset = 0.021582734F;
    protected final float ratioThumbCell = 0.264988F;
    protected final float ratioFreeShipping = 0.11990408F;
    protected final float ratioBadgeSize = 0.20888889F;
    protected final float ratioGifSize = 0.2728889F;
    /**
     * Filled from the default display in initViews before the adapter is attached. Every size
     * computed while binding reads widthPixels from here, so it must be populated before the first
     * bind.
     */
    protected DisplayMetrics displayMetrics;
    /**
     * Outer list of templates; one column on phones and two on PAD_3x4 devices, chosen in
     * initViews.
     */
    protected RecyclerView layoutList;
    protected LayoutAdapter adapter;
    protected TextView belowBannerText;
    /**
     * Set to this activity in initViews; used for resource colour lookups while building the
     * divider.
     */
    protected Context context;
    // key : layoutId, value: SubItemAdapter
    protected HashMap<String, SubItemAdapter> subAdapterCache = new HashMap<>();
    /**
     * Looked up by column count in onBindViewHolder before a GridLayoutManager is created for a
     * row's inner preview grid.
     */
    protected HashMap<Integer, GridLayoutManager> gridManagerCache = new HashMap<>();
    /**
     * Pixel padding that GridSpacingDecoration puts on every side of every preview cell. The size
     * formulas therefore count 2 * gridSpacing for each gap between cells and a fixed 12 for the
     * two outer edges; for example, three 144 px cells give 3 * 144 + 2 * 2 * 6 + 12 = 468 px.
     */
    protected final int gridSpacing = 6;
    /**
     * Preferred preview cell size in dp for tablet rows, converted with LegacyUtils.dipToPixels;
     * it shrinks when the grid would not fit the half-width content area.
     */
    protected final int dpCellHeightPad = 56;
    /**
     * Preferred preview cell size in dp for phone rows; it shrinks when the grid would be wider
     * than the full-width content area.
     */
    protected final int dpCellHeight = 48;
    /**
     * One decoration object shared by every inner grid; each bind removes it before adding it, so
     * a recycled inner list never carries it twice.
     */
    protected GridSpacingDecoration itemDecoration = new GridSpacingDecoration(6);
    /**
     * Read from the "finish_after_select_layout" extra. When true, confirmLayout refreshes the
     * project and finishes instead of opening photo selection, and the options menu has no next
     * item.
     */
    protected boolean finishAfterSelect = false;
    /**
     * Read from the "show_hidden_template" extra and passed to getFilteredTemplates. Together with
     * finishAfterSelect it also hides the text below the banner.
     */
    protected boolean showHiddenTemplate = false;
    /**
     * Written on every bind as the cell size times the template's row and column counts, then read
     * later in the same bind to size the multi-tile thumbnail and by loadImageByPath. The fields
     * therefore always hold the values of the row bound last.
     */
    protected int thumbWidth;
    protected int thumbHeight;
    /**
     * Shared FPTView cache; SubItemAdapter asks it for the tile views drawn in each preview cell.
     */
    protected FPTViewCache fptViewFactory = FPTViewCache.getInstance();
    // Copy of the current project used for the previews.
    protected PTProject project = TileProjectManager.getInstance().getCurrentProject().copy();
    /**
     * Set by onCreate when the activity only forwards to photo selection, so the first onResume
     * returns early without building views; a later resume builds them normally.
     */
    private boolean skipNextResume = false;
    private boolean layoutReady = false;
    /**
     * True only when the device type with DPI is PAD_3x4; recomputed in initViews. It selects the
     * two-column list, the pad item layout and the half-width size formulas.
     */
    private boolean padLayout = true;
    /**
     * Options for promo and badge images: cached on disk and in memory, centre-cropped, decoded as
     * ARGB_8888 and sampled by powers of two.
     */
    private ImageOptions layoutImageOptions = (new ImageOptions.Builder())
        .setEmptyImage(R.drawable.ic_empty)
        .setErrorImage(R.drawable.ic_error)
        .setCacheOnDisk(true)
        .setCacheInMemory(true)
        .setCenterCrop(true)
        .setPreview(true)
        .setBitmapConfig(Bitmap.Config.ARGB_8888)
        .setDisplayer(new BitmapDisplayer())
        .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .build();
    // Don't apply on disk cache.
    private ImageOptions thumbnailOptions = (new ImageOptions.Builder())
        .setEmptyImage(R.drawable.ic_empty)
        .setErrorImage(R.drawable.ic_error)
        .setCacheInMemory(true)
        .setCenterCrop(true)
        .setPreview(true)
        .setSampleMode(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .setBitmapConfig(Bitmap.Config.RGB_565)
        .build();

    /**
     * Records this screen as the last one and, when started only to fill the back stack, jumps
     * straight to photo selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without the need_add_to_stack flag, this screen is stored as last_screen unless one of
        // the two preview screens is already stored there, so a stored preview screen is never
        // overwritten.
        if (intent != null && !intent.getBooleanExtra("need_add_to_stack", false)) {
            String lastScreen = AppPreferences.instance().getString("last_screen", null);
            // The comparison ignores case. Example: a stored "PTPreviewTilesActivity" stays; a
            // null value or any other name is replaced by this class's simple name.
            if (lastScreen == null || !lastScreen.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) && !lastScreen.equalsIgnoreCase(
                PTPreviewTilesStripActivity.class.getSimpleName())) {
                AppPreferences.instance().putString("last_screen", FPPTSelectLayoutActivity.class.getSimpleName());
            }
        }
        // With need_add_to_stack the activity only sits in the back stack: it starts photo
        // selection at once and flags the next onResume to skip building views, so returning here
        // later builds them.
        if (intent != null && intent.getBooleanExtra("need_add_to_stack", false)) {
            HomeBaseFragment.startSelectPhotoLayout(this);
            skipNextResume = true;
        }
    }

    /**
     * Handles up, help and next. The help and next branches fall through to the superclass and
     * return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts like back, which also clears the chosen template of the current project.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == 10001) {
            super.showDefaultHelpSheet();
        } else if (item.getItemId() == R.id.navigate_next) {
            // Check if the user has selected a layout.
            if (!TextUtils.isEmpty(TileProjectManager.getInstance().getCurrentProject().getTemplateId())) {
                // A null layout makes confirmLayout reuse the id stored under
                // last_selected_layout, not the project's current template id.
                confirmLayout(null);
            } else {
                showNoTemplateDialog();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // After the superclass handles back, the template id of the shared current project is
        // cleared, so a later visit starts with no template chosen.
        super.onBackPressed();
        cancelLayoutSelection();
        AnalyticsTracker.layoutSelectionScreenBackButtonTapped();
    }

    /**
     * Clears only the template id of the shared current project; everything else in it stays as it
     * was.
     */
    private void cancelLayoutSelection() {
// Cancel all the layout selection changes if user navigate back.
        TileProjectManager.getInstance().getCurrentProject().setTemplateId(null);
    }

    /**
     * layoutReady is set again by the next initViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        layoutReady = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.layoutSelectionScreenDisplayed(AnalyticsTracker.getSource());
    }

    /**
     * Pairs with the displayed event sent in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.layoutSelectionScreenHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume after the forward in onCreate is skipped; the flag is cleared so
        // later resumes rebuild the screen.
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
        // initViews calls setContentView on every resume, so the view tree, adapter and receiver
        // registration are rebuilt each time; onPause removes the registration made here.
        initViews();
        // A project with more than 25 filled items closes the screen. finish does not stop this
        // method, so the title, list and menu below are still updated.
        if (TileProjectManager.getInstance().getCurrentProject() != null && TileProjectManager.getInstance().getCurrentProject().getFilledCount() > 25) {
            finish();
        }
        updateTitle();
        // The adapter was just built with the same filter, so the equality check inside normally
        // finds nothing to change.
        refreshTemplateList();
        invalidateOptionsMenu();
        TrackerHelper.sendView(this, "and_select_layouts");
        TrackerHelper.sendView(this, "com_select_layouts");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered on every resume, and removing it here keeps at most one
        // registration live. Any exception is only logged, so pausing goes on.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(templateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole screen: reads the extras, configures the banner, measures the display,
     * creates the adapter and registers the refresh receiver.
     */
    private void initViews() {
        // Replaces the whole content view, so every view field below is looked up again from the
        // new tree.
        setContentView(R.layout.activity_select_layout); // use xml as root view
        LocaleManager.sharedManager().initLocale();
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        updateTitle();
        Intent intent = getIntent();
        if (intent != null) {
            // Each extra is read only when present; otherwise the field keeps its earlier value,
            // false at first.
            if (intent.hasExtra("finish_after_select_layout")) {
                finishAfterSelect = intent.getBooleanExtra("finish_after_select_layout", false);
            }
            if (intent.hasExtra("show_hidden_template")) {
                showHiddenTemplate = intent.getBooleanExtra("show_hidden_template", false);
            }
        }
        // Recomputed on every call, so it drives both the list layout chosen here and the item
        // layout chosen when rows are created.
        padLayout = WelcomeImageView.getDeviceTypeIncludeDPI().equals(DeviceUtils.DeviceType.PAD_3x4);
        layoutList = (RecyclerView) findViewById(R.id.layout_list);
        belowBannerText = (TextView) findViewById(R.id.txt_layout_belowbanner);
        context = this;
        displayMetrics = new DisplayMetrics();
        // The text below the banner is hidden only when hidden templates are shown and the screen
        // finishes after a choice; in every other case it is visible.
        if (showHiddenTemplate && belowBannerText != null && finishAfterSelect) {
            belowBannerText.setVisibility(View.GONE);
        } else if (belowBannerText != null) {
            belowBannerText.setVisibility(View.VISIBLE);
        }
        // The banner key depends on whether the multi-tile workflow is active, and the styling
        // routine depends on the app edition.
        if (belowBannerText != null && !showHiddenTemplate) {
            String bannerKey = "selected_page";
            if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                bannerKey = "multi_layout_select_page";
            }
            PTBannerBase.PTBanner banner = PTBannerBase.getBanner(bannerKey);
            if (AppEdition.isET()) {
                PTBannerBase.UpdateBannerSelectLayoutStyle(belowBannerText, belowBannerText, banner);
            } else {
                PTBannerBase.UpdateBannerStyle(belowBannerText, belowBannerText, banner);
            }
        }
        // Must run before the adapter is attached, because every bind reads widthPixels from these
        // metrics.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Templates are filtered by the hidden-template flag and the number of filled items in the
        // current project.
        adapter = new LayoutAdapter(LayoutManager.getInstance().getFilteredTemplates(showHiddenTemplate, TileProjectManager.getInstance().getCurrentProject().getFilledCount()));
        // Tablets get two columns with a light grey divider drawn between items; phones get a
        // single column.
        if (padLayout) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
            ItemDividerDecoration dividerDecoration = new ItemDividerDecoration(this, 0);
            dividerDecoration.setDivider(new ColorDrawable(ContextCompat.getColor(context,R.color.gray_colors_light_border)));
            layoutList.addItemDecoration(dividerDecoration);
            layoutList.setLayoutManager(gridLayoutManager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
            layoutList.setLayoutManager(gridLayoutManager);
        }
        layoutList.setAdapter(adapter);
        // Setup receiver of refresh event.
        LocalBroadcastManager.getInstance(this).registerReceiver(templateReceiver,
                new IntentFilter("refresh_select_layout_templates"));
        // Reset to false in onDestroy.
        layoutReady = true;
    }

    /**
     * Sets the action bar title from the current project's filled count.
     */
    private void updateTitle() {
        // Example: 0 filled items gives the plain TXT_SELECT_LAYOUT title; 1 formats
        // TXT_SELECT_COUNT_TITLE_5 with 1; 3 formats TXT_SELECT_COUNT_TITLE_4 with 3.
        if (TileProjectManager.getInstance().getCurrentProject().getFilledCount() > 0) {
            String text = "";
            if(TileProjectManager.getInstance().getCurrentProject().getFilledCount() == 1) {
                text = String.format(RegionHelper.getString(
                        R.string.TXT_SELECT_COUNT_TITLE_5), TileProjectManager.getInstance().getCurrentProject().getFilledCount());
                text = text + ((TileProjectManager.getInstance().getCurrentProject().getFilledCount() > 1) ? RegionHelper.getString(
                        R.string.TXT_SELECT_COUNT_TITLE_2) : "");
            }else{
                text = String.format(RegionHelper.getString(
                        R.string.TXT_SELECT_COUNT_TITLE_4), TileProjectManager.getInstance().getCurrentProject().getFilledCount());
            }

            setTitle(text);
        } else {
            setTitle(RegionHelper.getString(R.string.TXT_SELECT_LAYOUT));
        }
    }

    /**
     * Reloads the filtered templates and rebinds only when the list differs.
     */
    private void refreshTemplateList() {
        ArrayList<LayoutTemplate> templates = LayoutManager.getInstance().getFilteredTemplates(showHiddenTemplate, TileProjectManager.getInstance().getCurrentProject().getFilledCount());
        // ArrayList.equals compares element by element, so an equal list leaves the adapter alone.
        // setTemplates already notifies the adapter, so the extra notify below only repeats that.
        if (!adapter.getTemplates().equals(templates)) {
            adapter.setTemplates(templates);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts to the local "refresh_select_layout_templates" broadcast registered in initViews.
     */
    private final BroadcastReceiver templateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing happens unless the developer preferences hold at least one select-layout
            // template.
            if (DeveloperPreferences.getSelectLayoutTemplates().size() > 0) {
                // The adapter change is posted to the UI thread; the filled count defaults to 0
                // when there is no current project.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int tiledCount = 0;
                        if (TileProjectManager.getInstance().getCurrentProject() != null) {
                            tiledCount = TileProjectManager.getInstance().getCurrentProject().getFilledCount();
                        }
                        adapter.setTemplates(LayoutManager.getInstance().getFilteredTemplates(showHiddenTemplate, tiledCount));
                    }
                });
            }
        }
    };

    // Confirm user selected a layout, update project and go to next step.
    private void confirmLayout(LayoutTemplate layout) {
        // layoutId comes from the tapped template, or from the stored last_selected_layout when
        // called from the next menu item with null.
        String layoutId;
        // The null path sends a null title to analytics and stores nothing; a tapped template's id
        // is stored for the next-button path.
        if (layout == null) {
            AnalyticsTracker.layoutSelectionLayoutConfirmed(null);
            layoutId = AppPreferences.instance().getString("last_selected_layout", null);
        } else {
            layoutId = layout.getLayoutId();
            // Analytics
            AnalyticsTracker.layoutSelectionLayoutConfirmed(layout.getTitle());
            // Save the last layout selected.
            AppPreferences.instance().putString("last_selected_layout", layoutId);
        }

        // The project is reset only when it has no template or a different one. Example: current
        // "a" and chosen "a" keeps the existing arrangement; chosen "b" resets the project with
        // "b".
        String currentLayoutId = TileProjectManager.getInstance().getCurrentProject().getTemplateId();
        if (TextUtils.isEmpty(currentLayoutId) ||
            (!TextUtils.isEmpty(currentLayoutId) && !currentLayoutId.equals(layoutId))) {
            // We need upgrade layout
            TileProjectManager.getInstance().getCurrentProject().resetWithTemplate(layoutId);
        }
        // An auto-selected template overrides the choice: its id is stored, the project is reset
        // with it and marked with setPureAddFourTiles(true), even when the same id was just
        // applied above.
        LayoutTemplate auto = LayoutManager.getInstance().getAutoSelectedTemplate();
        if (auto != null) {
            layoutId = auto.getLayoutId();
            AppPreferences.instance().putString("last_selected_layout", layoutId);
            TileProjectManager.getInstance().getCurrentProject().resetWithTemplate(layoutId);
            TileProjectManager.getInstance().getCurrentProject().setPureAddFourTiles(true);
        }
        // Face detection is stopped, and cart edit info is rebuilt, only when the flow continues
        // to photo selection.
        if (!finishAfterSelect) {
            stopFaceDetection();
        }
        // In finish mode the project's items are refreshed and the screen closes; otherwise photo
        // selection starts and the choice is reported.
        if (finishAfterSelect) {
            TileProjectManager.getInstance().getCurrentProject().refreshItems();
            finish();
        } else {
            // Prompt user to select some photos.
            HomeBaseFragment.startSelectPhotoLayout(this);
            // Reports the layout id with three A/B variation values; both the success and the
            // error callback only log the response.
            ServerApi.getsInstance().trackPtLayout(layoutId, FPABTest.getVariationValue("most_popular_badge"), FPABTest.getVariationValue("select_photo_layout2"), FPABTest.getVariationValue("free_shipping_badge"), new ServerApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    ScreenLog.debug("trackPTLayoutAB", data == null ? "" : data.toString());
                }

                @Override
                public void onError(JSONObject data) {
                    ScreenLog.debug("trackPTLayoutAB", data == null ? "" : data.toString());
                }
            });
            // Sends a tracking event carrying the maximum tile count of the reset project.
            TrackerHelper.trackFacebookEvent(this, "Selected Layout", TileProjectManager.getInstance().getCurrentProject().getMaxTilesCount());
        }
        // The "tiles_changed" broadcast goes out in both branches, through the application
        // instance so that receivers outside this activity get it.
        Intent intent = new Intent();
        intent.setAction("tiles_changed");
        LocalBroadcastManager.getInstance(PurpleRainApp.getLastInstance()).sendBroadcast(intent);
    }



    /**
     * Rebuilt whenever invalidateOptionsMenu runs, for example on every resume.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the help and next items from piling up on repeated rebuilds.
        menu.clear();
        super.addHelpMenuItem(menu);
        // The next item exists only when choosing a layout leads on to photo selection.
        if (!finishAfterSelect) {
            ActivityNavigator.CommonMenuCreation(menu, R.string.navigate_next, -1);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * From Honeycomb on, AsyncTask runs tasks one after another by default; the thread pool
     * executor lets several GIF downloads run at the same time.
     */
    private static <T> void executeTask(AsyncTask<T, ?, ?> task, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Returns "<app cache path>/selectlayout_resource", the folder holding downloaded badge GIFs.
     */
    private String getGifCacheDir() {
        String gifCacheDir = String.format("%s/%s",
            PurpleRainApp.getLastInstance().getCachePath(),
            "selectlayout_resource");
        return gifCacheDir;
    }

    /**
     * The same URL always maps to the same file name through its hash, which lets loadBadgeImage
     * test for a cached GIF before downloading and lets GifDownloadTask reuse it.
     */
    private String gifPathFor(String url) {
        String gifPath = getGifCacheDir()
            + File.separator + HashUtils.getStringHash(url) + ".gif";
        return gifPath;
    }

    /**
     * Callback with no-op defaults; loadBadgeImage overrides onGifReady to show the downloaded
     * GIF.
     */
    public class DownloadListener {
        public void onGifReady(String gifPath) {}

        public void onGifFailed(String url) {}

    }

    /**
     * Downloads one GIF URL into the cache folder off the UI thread and reports the resulting file
     * path to its listener.
     */
    private class GifDownloadTask extends AsyncTask<String, String, String> {
        DownloadListener listener;

        public GifDownloadTask(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used; a null URL skips all work and yields null.
            String url = params[0];
            if (url != null) {
                String outputDir = getGifCacheDir();
                String gifPath = gifPathFor(url);
                // A file already stored under the hashed name is returned without any network
                // access.
                if (new File(gifPath).exists()) {
                    return gifPath;
                }
                File outDir = new File(outputDir);
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                // Up to three attempts. Both a pull that returns false and an IOException use up
                // one attempt; after three failures the task yields null.
                for (int i = 0; i < 3; i++) {
                    try {
                        // The download goes to a temporary file in the same folder, so a partial
                        // file never appears under the hashed name and the rename stays within one
                        // folder.
                        File outFile = File.createTempFile("source", ".gif", new File(outputDir));
                        if (HttpHelper.pull(url, outFile.getAbsolutePath())) {
                            // When the rename fails, the temporary file's path is returned
                            // instead, so that download is still usable even though it is not
                            // cached under the hashed name.
                            if (outFile.renameTo(new File(gifPath))) {
                                return gifPath;
                            } else {
                                return outFile.getAbsolutePath();
                            }
                        }
                    } catch (IOException exp) {
                        exp.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread and passes the result, which may be null after failed attempts, to
         * onGifReady.
         */
        @Override
        protected void onPostExecute(String gifPath) {
            if (listener != null) {
                listener.onGifReady(gifPath);
            }
            super.onPostExecute(gifPath);
        }

        /**
         * Runs instead of onPostExecute when the task is cancelled, forwarding the value to
         * onGifFailed.
         */
        @Override
        protected void onCancelled(String url) {
            if (listener != null) {
                listener.onGifFailed(url);
            }
            super.onCancelled(url);
        }
    }

    /**
     * The OK button only dismisses the dialog.
     */
    private static void onNoTemplateDialogOk(DialogInterface dialog, int id) {
    }

    /**
     * Shown when the next item is tapped while the current project has no template id.
     */
    private void showNoTemplateDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        AlertDialog alert = ab.create();
        alert.setTitle(RegionHelper.getString(R.string.TXT_DLG_TITLE_NOTEMPLATESELECTED));
        alert.setMessage(RegionHelper.getString(R.string.TXT_DLG_MESSAGE_NOTEMPLATESELECTED));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, RegionHelper.getString(R.string.TXT_OK), (dialog, which) -> onNoTemplateDialogOk(dialog, which));
        alert.show();
    }

    /**
     * Stops the face saver, then rebuilds the edit info of every cart item for the current tile
     * type from the item's own image width and height.
     */
    public static void stopFaceDetection() {
        PhotoFaceSaver.getsInstance().stop();

        for (CartItem item : Cart.getInstance().getItems()) {
            item.initEditInfo(Price.getInstance().getCurrentTileType(), new PhotoEditHelper.ImageSize(item.getImageWidth(),
                item.getImageHeight()), false);
        }
    }

    /**
     * Binds one row per template: sizes the preview grid, badge, promo image, GIF view, switch and
     * title from the screen width, then loads images and wires the tap.
     */
    class LayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected ArrayList<LayoutTemplate> templates;

        /**
         * The list is held as given; setTemplates swaps it and notifies.
         */
        public LayoutAdapter(ArrayList<LayoutTemplate> templates) {
            this.templates = templates;
        }

        public ArrayList<LayoutTemplate> getTemplates() {
            return templates;
        }

        public void setTemplates(ArrayList<LayoutTemplate> templates) {
            this.templates = templates;
            notifyDataSetChanged();
        }

        /**
         * A single view type; the pad or phone row layout is picked from padLayout at creation
         * time.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (padLayout) {
                return new NewLayoutViewHolder(LayoutInflater.from(FPPTSelectLayoutActivity.this).inflate(R.layout.template_layout_item_pad, parent, false));
            }
            return new NewLayoutViewHolder(LayoutInflater.from(FPPTSelectLayoutActivity.this).inflate(R.layout.template_layout_item, parent, false));
        }

        /**
         * Repeats the pad sizing without a view to get a row's height: preview grid height plus
         * top margin plus title height. Example: width 1600 px and 56 dp = 112 px; a standard 3x3
         * grid is 3 * 112 + 24 + 12 = 372 px, which fits within (int)(0.85333335 * 800) = 682, so
         * the result is 372 + 80 + 191 = 643.
         */
        private int measureTemplateHeight(LayoutTemplate template) {
            int cellHeightPad = LegacyUtils.dipToPixels(dpCellHeightPad);
            int margin = (int) (0.05035971f * displayMetrics.widthPixels);
            int rowCount = template.getRowCount();
            int columnCount = template.getColumnCount();
            // Non-standard templates are always laid out with five columns, here and in every
            // other size computation.
            if (!template.isStandard()) {
                columnCount = 5;
            }

            // Half the screen, since pad rows sit two side by side.
            int tileContainerViewWidth = (int) (ratioContentWidth * displayMetrics.widthPixels / 2f);
            RelativeLayout.LayoutParams tileContainerLayoutParams = new RelativeLayout.LayoutParams(100, 100);
            // + 6 * 2 for space items.
            tileContainerLayoutParams.height = rowCount * cellHeightPad + 2 * (rowCount - 1) * gridSpacing + 12;
            int containerTargetWidth = columnCount * cellHeightPad + 2 * (columnCount - 1) * gridSpacing + 12;
            // When the preferred cells are too wide, the cell size is recomputed from the width
            // left after the gaps. Example: 1200 px screen gives 512 px available; five 112 px
            // cells need 620, so cells become (512 - 48 - 12) / 5 = 90 and the grid 510 px wide.
            if (containerTargetWidth > tileContainerViewWidth) {
                int widthContainer = tileContainerViewWidth - 2 * (columnCount - 1) * gridSpacing - 12;
                int targetCellWidth = widthContainer / columnCount;
                tileContainerLayoutParams.height = rowCount * targetCellWidth + 2 * (rowCount - 1) * gridSpacing + 12;
                int newContainerWidth = targetCellWidth * columnCount + 2 * (columnCount - 1) * gridSpacing + 12;
                tileContainerLayoutParams.width = newContainerWidth;
            } else {
                tileContainerLayoutParams.width = containerTargetWidth;
            }
            tileContainerLayoutParams.rightMargin = margin;
            tileContainerLayoutParams.topMargin = margin;
            tileContainerLayoutParams.leftMargin = margin;
            // Width and side margins do not affect the returned height.
            return tileContainerLayoutParams.height + tileContainerLayoutParams.topMargin + (int) (ratioFreeShipping * displayMetrics.widthPixels);
        }

        /**
         * Sizes every part of the row for the device type, then loads badge, promo and title, and
         * chooses between the grid preview and the multi-tile thumbnail.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LayoutTemplate template = templates.get(position);
            if (template == null) {
                return;
            }
            if (holder == null) {
                return;
            }
            if (padLayout) {
                //找到正方向更大的模板，统一适配即可
                int row = position % 2;
                int view_height = (int) (ratioThumbCell * displayMetrics.widthPixels);
                int view_height_1 = measureTemplateHeight(template);
                // Both items of a grid row take the larger of their two heights and the thumb-cell
                // minimum. Example at 1600 px: the minimum is 423; heights 643 and 500 give 643 to
                // both items.
                if (row == 0) {
                    LayoutTemplate template_1 = position + 1 >= templates.size() ? null : templates.get(position + 1);
                    if (template_1 != null) {
                        int view_height_2 = measureTemplateHeight(template_1);
                        if (view_height_2 > view_height_1) {
                            if (view_height < view_height_2) {
                                view_height = view_height_2;
                            }
                        } else {
                            if (view_height < view_height_1) {
                                view_height = view_height_1;
                            }
                        }
                    } else {
                        // A lone last item takes its own height, without the thumb-cell minimum.
                        view_height = view_height_1;
                    }
                } else {
                    // A right-hand item always has a left neighbour at position - 1.
                    LayoutTemplate template_1 = templates.get(position - 1);
                    if (template_1 != null) {
                        int view_height_2 = measureTemplateHeight(template_1);
                        if (view_height_1 > view_height_2) {
                            if (view_height < view_height_1) {
                                view_height = view_height_1;
                            }
                        } else {
                            if (view_height < view_height_2) {
                                view_height = view_height_2;
                            }
                        }
                    } else {
                        view_height = view_height_1;
                    }
                }
                // Promo, GIF and switch sizes are halved because each pad item spans half the
                // screen width.
                int promoViewPad = (int) (0.18309858f * displayMetrics.widthPixels / 2.0f);
                int gifViewPad = (int) (ratioGifSize * displayMetrics.widthPixels / 2.0f) + LegacyUtils.dipToPixels(10);
                int cellHeightPad = LegacyUtils.dipToPixels(dpCellHeightPad);
                int margin = (int) (0.05035971f * displayMetrics.widthPixels);
                int titleViewHeightPad = displayMetrics.widthPixels;
                int ctrlSwitchWidthPad = (int) (0.05035971f * displayMetrics.widthPixels / 2.0f);
                int rowCount = template.getRowCount();
                int columnCount = template.getColumnCount();
                // Special test for template not supported.
                if (!template.isStandard()) {
                    columnCount = 5;
                }
                // Half the content width is the room available to one pad item's preview grid.
                int tileContainerViewWidth = (int) (ratioContentWidth * displayMetrics.widthPixels / 2f);
                NewLayoutViewHolder itemViewHolder = (NewLayoutViewHolder) holder;

                RelativeLayout.LayoutParams tileContainerLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.thumbnailContainer.getLayoutParams();
                // + 6 * 2 for space items.
                tileContainerLayoutParams.height = rowCount * cellHeightPad + 2 * (rowCount - 1) * gridSpacing + 12;
                // Same fit test as measureTemplateHeight; a shrunk cell size is carried into
                // cellHeightPad, so the thumbnail and sub-adapter use it too.
                int containerTargetWidth = columnCount * cellHeightPad + 2 * (columnCount - 1) * gridSpacing + 12;
                if (containerTargetWidth > tileContainerViewWidth) {
                    int widthContainer = tileContainerViewWidth - 2 * (columnCount - 1) * gridSpacing - 12;
                    int targetCellWidth = widthContainer / columnCount;
                    tileContainerLayoutParams.height = rowCount * targetCellWidth + 2 * (rowCount - 1) * gridSpacing + 12;
                    int newContainerWidth = targetCellWidth * columnCount + 2 * (columnCount - 1) * gridSpacing + 12;
                    tileContainerLayoutParams.width = newContainerWidth;
                    cellHeightPad = targetCellWidth;
                } else {
                    tileContainerLayoutParams.width = containerTargetWidth;
                }

                // strokeWidth and alignInset feed no layout parameter below.
                int strokeWidth = (int) (ratioStrokeInset * displayMetrics.widthPixels);
                int alignInset = ((int) (ratioFreeShipping * displayMetrics.widthPixels) - strokeWidth) / 2;
                tileContainerLayoutParams.rightMargin = ctrlSwitchWidthPad;
                // The shorter item of a pair is centred vertically: half the height difference
                // goes above and below. Example: 643 vs 500 gives (643 - 500) / 2 = 71 px on each
                // side, added to the margin on top.
                tileContainerLayoutParams.topMargin = margin + (view_height - view_height_1) / 2;
                tileContainerLayoutParams.leftMargin = ctrlSwitchWidthPad;
                tileContainerLayoutParams.bottomMargin = (view_height - view_height_1) / 2;
                // Uses the template's own column count, not the five-column override, so a
                // non-standard template's thumbnail is narrower than its grid.
                thumbHeight = cellHeightPad * template.getRowCount();
                thumbWidth = cellHeightPad * template.getColumnCount();
                itemViewHolder.thumbnailContainer.setLayoutParams(tileContainerLayoutParams);

                // The inner grid has as many spans as the possibly overridden column count.
                if (itemViewHolder.thumbnailContainer != null) {
                    GridLayoutManager gridLayoutManager;
                    if (gridManagerCache.containsKey(columnCount)) {
                        gridLayoutManager = gridManagerCache.get(columnCount);
                    } else {
                        gridLayoutManager = new GridLayoutManager(FPPTSelectLayoutActivity.this, columnCount);
                        if (gridManagerCache.containsKey(columnCount)) {
                            gridManagerCache.put(columnCount, gridLayoutManager);
                        }
                    }
                    itemViewHolder.thumbnailContainer.setLayoutManager(gridLayoutManager);

                    // A cached adapter keeps the cell size it was created with; a later bind of
                    // the same layout id reuses it even if the computed cell size differs.
                    SubItemAdapter subItemAdapter = null;
                    if (subAdapterCache.containsKey(template.getLayoutId())) {
                        subItemAdapter = subAdapterCache.get(template.getLayoutId());
                    } else {
                        subItemAdapter = new SubItemAdapter(template, cellHeightPad, cellHeightPad, project);
                        if (!subAdapterCache.containsKey(template.getLayoutId())) {
                            subAdapterCache.put(template.getLayoutId(), subItemAdapter);
                        }
                    }
                    // Remove then add keeps exactly one copy of the shared spacing decoration on a
                    // recycled inner list.
                    itemViewHolder.thumbnailContainer.setAdapter(subItemAdapter);
                    itemViewHolder.thumbnailContainer.removeItemDecoration(itemDecoration);
                    itemViewHolder.thumbnailContainer.addItemDecoration(itemDecoration);
                }
                // Badge, promo and GIF views are square, sized from half the screen width.
                int badgeSize = (int) (ratioBadgeSize * displayMetrics.widthPixels / 2.0);
                RelativeLayout.LayoutParams freeShippingLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.freeShippingView.getLayoutParams();
                freeShippingLayoutParams.width = badgeSize;
                freeShippingLayoutParams.height = badgeSize;
                itemViewHolder.freeShippingView.setLayoutParams(freeShippingLayoutParams);
                RelativeLayout.LayoutParams promoViewLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.promoView.getLayoutParams();
                promoViewLayoutParams.width = promoViewPad;
                promoViewLayoutParams.height = promoViewPad;
                // When half of the free space beside the grid exceeds the promo size, the promo is
                // centred in that half. Example: 800 - 372 = 428 free, half 214, promo 146, margin
                // (214 - 146) / 2 = 34.
                int freeSpaceWidth = displayMetrics.widthPixels / 2 - tileContainerLayoutParams.width;
                if ((double) freeSpaceWidth / 2f > promoViewLayoutParams.width) {
                    promoViewLayoutParams.leftMargin = (int) ((((double) displayMetrics.widthPixels / 2f - tileContainerLayoutParams.width) / 2f - promoViewLayoutParams.width) / 2.0);
                    promoViewLayoutParams.rightMargin = promoViewLayoutParams.leftMargin;
                }
                itemViewHolder.promoView.setLayoutParams(promoViewLayoutParams);
                RelativeLayout.LayoutParams gifBackgroundLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.gifBackground.getLayoutParams();
                gifBackgroundLayoutParams.width = gifViewPad;
                gifBackgroundLayoutParams.height = gifViewPad;
                // The same centring rule applies to the GIF view, using its own size.
                int freeWidth = displayMetrics.widthPixels / 2 - tileContainerLayoutParams.width;
                if ((double) freeWidth / 2f > gifBackgroundLayoutParams.width) {
                    gifBackgroundLayoutParams.leftMargin = (int) ((((double) displayMetrics.widthPixels / 2f - tileContainerLayoutParams.width) / 2f - gifBackgroundLayoutParams.width) / 2.0);
                    gifBackgroundLayoutParams.rightMargin = gifBackgroundLayoutParams.leftMargin;
                }
                itemViewHolder.gifBackground.setLayoutParams(gifBackgroundLayoutParams);

                if (itemViewHolder.ctrlSwitch != null) {
                    RelativeLayout.LayoutParams ctrlSwitchLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.ctrlSwitch.getLayoutParams();
                    // The switch sits centred in its margin band: half of the band minus the
                    // switch width, clamped to 0.
                    ctrlSwitchLayoutParams.rightMargin = ((double) ctrlSwitchWidthPad - ctrlSwitchLayoutParams.width) / 2f > 0 ? (int) (((double) ctrlSwitchWidthPad - ctrlSwitchLayoutParams.width) / 2f) : 0;
                    itemViewHolder.ctrlSwitch.setLayoutParams(ctrlSwitchLayoutParams);
                }

                // Pad titles get the full-width free-shipping ratio as height.
                RelativeLayout.LayoutParams titleViewLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.titleView.getLayoutParams();
                titleViewLayoutParams.height = (int) (ratioFreeShipping * displayMetrics.widthPixels);
                itemViewHolder.titleView.setLayoutParams(titleViewLayoutParams);
            } else {
                // Phone rows use full-width ratios and the 48 dp cell size. Example at 1080 px
                // with 48 dp = 144 px: margin 64, title 122, and a 3x3 grid of 468 px fits the 921
                // px content width.
                int promoViewPad = (int) (ratioPromoSize * displayMetrics.widthPixels);
                int gifViewPad = (int) (ratioGifSize * displayMetrics.widthPixels) + LegacyUtils.dipToPixels(10);
                int cellHeight = LegacyUtils.dipToPixels(dpCellHeight);
                int margin = (int) (ratioPadding * displayMetrics.widthPixels);
                int titleViewHeight = (int) (ratioTitleHeight * displayMetrics.widthPixels);
                int ctrlSwitchWidth = (int) (ratioPadding * displayMetrics.widthPixels);
                int rowCount = template.getRowCount();
                int columnCount = template.getColumnCount();
                // Special test for template not supported.
                if (!template.isStandard()) {
                    columnCount = 5;
                }
                // The whole content width is available on phones, since each row spans the screen.
                int tileContainerViewWidth = (int) (ratioContentWidth * displayMetrics.widthPixels);
                NewLayoutViewHolder itemViewHolder = (NewLayoutViewHolder) holder;

                RelativeLayout.LayoutParams tileContainerLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.thumbnailContainer.getLayoutParams();
                // + 6 * 2 for space items.
                tileContainerLayoutParams.height = rowCount * cellHeight + 2 * (rowCount - 1) * gridSpacing + 12;

                // Same fit-and-shrink rule as the pad branch; a shrunk cell size replaces
                // cellHeight for the thumbnail and the sub-adapter.
                int containerTargetWidth = columnCount * cellHeight + 2 * (columnCount - 1) * gridSpacing + 12;
                if (containerTargetWidth > tileContainerViewWidth) {
                    int widthContainer = tileContainerViewWidth - 2 * (columnCount - 1) * gridSpacing - 12;
                    int targetCellWidth = widthContainer / columnCount;
                    tileContainerLayoutParams.height = rowCount * targetCellWidth + 2 * (rowCount - 1) * gridSpacing + 12;
                    int newContainerWidth = targetCellWidth * columnCount + 2 * (columnCount - 1) * gridSpacing + 12;
                    tileContainerLayoutParams.width = newContainerWidth;
                    cellHeight = targetCellWidth;
                } else {
                    tileContainerLayoutParams.width = containerTargetWidth;
                }

                // Phone grids get equal margins on top and on both sides and none below.
                tileContainerLayoutParams.rightMargin = margin;
                tileContainerLayoutParams.topMargin = margin;
                tileContainerLayoutParams.leftMargin = margin;
                tileContainerLayoutParams.bottomMargin = 0;
                // As in the pad branch, the template's own column count is used here, not the
                // five-column override.
                thumbHeight = cellHeight * template.getRowCount();
                thumbWidth = cellHeight * template.getColumnCount();
                itemViewHolder.thumbnailContainer.setLayoutParams(tileContainerLayoutParams);
                // The inner grid setup matches the pad branch: spans equal to the column count and
                // a sub-adapter cached per layout id.
                if (itemViewHolder.thumbnailContainer != null) {
                    GridLayoutManager gridLayoutManager;
                    if (gridManagerCache.containsKey(columnCount)) {
                        gridLayoutManager = gridManagerCache.get(columnCount);
                    } else {
                        gridLayoutManager = new GridLayoutManager(FPPTSelectLayoutActivity.this, columnCount);
                        if (gridManagerCache.containsKey(columnCount)) {
                            gridManagerCache.put(columnCount, gridLayoutManager);
                        }
                    }
                    itemViewHolder.thumbnailContainer.setLayoutManager(gridLayoutManager);

                    // The cached adapter keeps its original cell size when the same layout id is
                    // bound again.
                    SubItemAdapter subItemAdapter = null;
                    if (subAdapterCache.containsKey(template.getLayoutId())) {
                        subItemAdapter = subAdapterCache.get(template.getLayoutId());
                    } else {
                        subItemAdapter = new SubItemAdapter(template, cellHeight, cellHeight, project);
                        if (!subAdapterCache.containsKey(template.getLayoutId())) {
                            subAdapterCache.put(template.getLayoutId(), subItemAdapter);
                        }
                    }
                    itemViewHolder.thumbnailContainer.setAdapter(subItemAdapter);
                    itemViewHolder.thumbnailContainer.removeItemDecoration(itemDecoration);
                    itemViewHolder.thumbnailContainer.addItemDecoration(itemDecoration);
                }
                // Badge, promo and GIF views are square and sized from the full screen width.
                int badgeSize = (int) (ratioBadgeSize * displayMetrics.widthPixels);
                RelativeLayout.LayoutParams freeShippingLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.freeShippingView.getLayoutParams();
                freeShippingLayoutParams.width = badgeSize;
                freeShippingLayoutParams.height = badgeSize;
                itemViewHolder.freeShippingView.setLayoutParams(freeShippingLayoutParams);
                RelativeLayout.LayoutParams promoViewLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.promoView.getLayoutParams();
                promoViewLayoutParams.width = promoViewPad;
                promoViewLayoutParams.height = promoViewPad;
                // The promo is centred in half of the space beside the grid only when that half is
                // larger than the promo.
                int freeSpaceWidth = displayMetrics.widthPixels - tileContainerLayoutParams.width;
                if ((double) freeSpaceWidth / 2f > promoViewLayoutParams.width) {
                    promoViewLayoutParams.leftMargin = (int) ((((double) displayMetrics.widthPixels - tileContainerLayoutParams.width) / 2f - promoViewLayoutParams.width) / 2.0);
                    promoViewLayoutParams.rightMargin = promoViewLayoutParams.leftMargin;
                }
                itemViewHolder.promoView.setLayoutParams(promoViewLayoutParams);
                RelativeLayout.LayoutParams gifBackgroundLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.gifBackground.getLayoutParams();
                gifBackgroundLayoutParams.width = gifViewPad;
                gifBackgroundLayoutParams.height = gifViewPad;
                int freeWidth = displayMetrics.widthPixels - tileContainerLayoutParams.width;
                if ((double) freeWidth / 2f > gifBackgroundLayoutParams.width) {
                    gifBackgroundLayoutParams.leftMargin = (int) ((((double) displayMetrics.widthPixels - tileContainerLayoutParams.width) / 2f - gifBackgroundLayoutParams.width) / 2.0);
                    gifBackgroundLayoutParams.rightMargin = gifBackgroundLayoutParams.leftMargin;
                }
                itemViewHolder.gifBackground.setLayoutParams(gifBackgroundLayoutParams);

                if (itemViewHolder.ctrlSwitch != null) {
                    RelativeLayout.LayoutParams ctrlSwitchLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.ctrlSwitch.getLayoutParams();
                    // The switch's right margin is the padding band minus the switch width,
                    // clamped to 0.
                    ctrlSwitchLayoutParams.rightMargin = ctrlSwitchWidth - ctrlSwitchLayoutParams.width > 0 ? ctrlSwitchWidth - ctrlSwitchLayoutParams.width : 0;
                    itemViewHolder.ctrlSwitch.setLayoutParams(ctrlSwitchLayoutParams);
                }
                // Phone titles get their own height ratio.
                RelativeLayout.LayoutParams titleViewLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.titleView.getLayoutParams();
                titleViewLayoutParams.height = titleViewHeight;
                itemViewHolder.titleView.setLayoutParams(titleViewLayoutParams);
            }
            // The rest of the bind is shared by both layouts.
            NewLayoutViewHolder itemViewHolder = (NewLayoutViewHolder) holder;
            // The template is read from the container's tag, set a few lines below, so the
            // listener always confirms whatever template the row shows when tapped.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutTemplate template = (LayoutTemplate) v.getTag();
                    confirmLayout(template);
                }
            });
            // In the baseline variation every row shows the multi-item badge. Otherwise the badge
            // depends on the cart: more than one item shows the multi-item badge, while 0 or 1
            // items show the single-item badge.
            boolean flag = FPABTest.isVariationBaseline("free_shipping_badge");
            if (flag) {
                String iconUrl = template.getBadgeUrl();
                loadBadgeImage(itemViewHolder, template, iconUrl);
            } else {
                int cartItemCount = Cart.getInstance().getItemCount();
                if (cartItemCount > 1) {
                    String iconUrl = template.getBadgeUrl();
                    loadBadgeImage(itemViewHolder, template, iconUrl);
                } else {
                    String iconUrl = template.getSingleBadgeUrl();
                    loadBadgeImage(itemViewHolder, template, iconUrl);
                }
            }
            // The template is stored as the promo view's tag before loading; the listener clears
            // the image when the tag no longer holds a template with an image URL.
            if (itemViewHolder.promoView != null && !TextUtils.isEmpty(template.getImageUrl())) {
                ImageLoadingListener2 listener = new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ScreenLog.debug(TAG, "onLoadingComplete: ");
                        // The tag, not the captured template, decides what is shown, so a result
                        // arriving for a row that now holds another template follows that
                        // template.
                        LayoutTemplate promoTemplate = (LayoutTemplate) view.getTag();
                        if (promoTemplate == null || TextUtils.isEmpty(promoTemplate.getImageUrl())) {
                            ((ImageView) view).setImageBitmap(null);
                        } else {
                            ((ImageView) view).setImageBitmap(loadedImage);
                            ((NewLayoutViewHolder) holder).promoView.bringToFront();
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        ScreenLog.debug(TAG, "onLoadingCancelled: ");
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
                        super.onLoadingFailed(imageUri, view, failure);
                        ((ImageView) view).setImageBitmap(null);
                        ScreenLog.debug(TAG, "onLoadingFailed: ");
                    }
                };
                itemViewHolder.promoView.setTag(template);
                loadTemplateImage(layoutImageOptions, template.getImageUrl(), itemViewHolder.promoView, listener);
            } else {
                // A row without a promo image still cancels any earlier load and shows an empty
                // URI, so a recycled row loses its old promo.
                loadTemplateImage(layoutImageOptions, "", itemViewHolder.promoView, null);
                if (itemViewHolder.promoView != null) {
                    itemViewHolder.promoView.setTag(null);
                }
            }
            // The title is written only when the template has a non-empty one.
            if (itemViewHolder.titleView != null && !TextUtils.isEmpty(template.getTitle())) {
                itemViewHolder.titleView.setText(template.getTitle());
            }
            itemViewHolder.container.setTag(template);
            // On phones only the last row shows its divider; pad rows use the list decoration
            // instead.
            boolean lastItem = false;
            if (!padLayout) {
                lastItem = ((position + 1) == templates.size());
                if (lastItem) {
                    itemViewHolder.itemDivider.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.itemDivider.setVisibility(View.GONE);
                }
            }
            // In the multi-tile workflow the grid preview is replaced by one image of the first
            // cart item, sized from this bind's thumbWidth and thumbHeight, with an overlay picked
            // by cell count.
            if (PTSelectMultiActivity.enterMultiTilesWorkflow()) {
                itemViewHolder.thumbnailView.setVisibility(View.VISIBLE);
                itemViewHolder.thumbnailContainer.setVisibility(View.GONE);
                // The preview size and layout id are captured for the callback, which uses the id
                // as the key of the cart item's stored edit meta.
                final SizeF size = new SizeF(template.previewWidth, template.previewHeight);
                final String tileKey = template.getLayoutId();
                ImageLoadingListener2 listener = new ImageLoadingListener2() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        ScreenLog.debug(TAG, "onLoadingComplete: ");
                        ImageTouchView thumbnailView = (ImageTouchView) view;
                        bindMultiTileImage(thumbnailView, loadedImage, size, tileKey);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        super.onLoadingCancelled(imageUri, view);
                        ScreenLog.debug(TAG, "onLoadingCancelled: ");
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
                        super.onLoadingFailed(imageUri, view, failure);
                        ((ImageView) view).setImageBitmap(null);
                        ScreenLog.debug(TAG, "onLoadingFailed: ");
                    }
                };
                // Assumes the cart holds at least one item; its preview URI is the image drawn for
                // every template.
                CartItem cartItem = Cart.getInstance().getItems().get(0);
                String imageUrl = cartItem.getPreview();

                // The same layout parameters are applied to the overlay, so it covers the
                // thumbnail exactly.
                RelativeLayout.LayoutParams thumbnailViewLayoutParams = (RelativeLayout.LayoutParams) itemViewHolder.thumbnailView.getLayoutParams();
                thumbnailViewLayoutParams.width = thumbWidth;
                thumbnailViewLayoutParams.height = thumbHeight;
                itemViewHolder.thumbnailView.setLayoutParams(thumbnailViewLayoutParams);
                itemViewHolder.thumbnailOverlay.setLayoutParams(thumbnailViewLayoutParams);
                // Example: 2x3 gives 6 and 3x3 gives 9, each with its own overlay; any other
                // count, such as 2x2, uses the four-cell overlay.
                int count = (template.getRowCount()) * (template.getColumnCount());
                switch (count) {
                    case 6:
                        itemViewHolder.thumbnailOverlay.setImageResource(R.drawable.select_multi_tile_shutterstock_layout_6);
                        break;
                    case 9:
                        itemViewHolder.thumbnailOverlay.setImageResource(R.drawable.select_multi_tile_shutterstock_layout_9);
                        break;
                    default:
                        itemViewHolder.thumbnailOverlay.setImageResource(R.drawable.select_multi_tile_shutterstock_layout_4);
                        break;
                }
                // The overlay is raised above the thumbnail before the image starts loading.
                itemViewHolder.thumbnailOverlay.bringToFront();
                loadImageByPath(thumbnailOptions, imageUrl, itemViewHolder.thumbnailView, listener);
            } else {
                // Outside the multi-tile workflow the grid preview is shown and the thumbnail
                // hidden.
                itemViewHolder.thumbnailView.setVisibility(View.GONE);
                itemViewHolder.thumbnailContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Places the loaded bitmap in the thumbnail through a TshirtPhotoEditHelper, restoring the
         * first cart item's stored crop for this layout or creating a new one.
         */
        protected void bindMultiTileImage(ImageTouchView thumbnailView, Bitmap loadedImage, SizeF size, String uniqueKey) {
                thumbnailView.setScaleType(ImageView.ScaleType.MATRIX);
                thumbnailView.setImageBitmap(loadedImage);
                // Reassigning the same parameters keeps the view's current size; the helper reads
                // that size as its container.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
                thumbnailView.setLayoutParams(params);
                TshirtPhotoEditHelper helper = null;

                // The first cart item supplies the crop state; the helper is rebuilt on every
                // call.
                CartItem cartItem = Cart.getInstance().getItems().get(0);
                helper = new TshirtPhotoEditHelper();
                // Container size is the view's layout size with no padding, and the view size is
                // the template's preview size.
                helper.setContainerSize(new SizeF(params.width, params.height));
                helper.setPadding(new RectF(0, 0, 0, 0));
                helper.setViewSize(size);
                // Example: a 300 by 200 thumbnail gives the frame name "300x200".
                helper.setFrameName(String.format(Locale.getDefault(), "%dx%d", params.width, params.height));
                helper.setBitmapSize(new PhotoEditHelper.ImageSize(loadedImage.getWidth(),
                    loadedImage.getHeight()));

                // Copies edit settings from the cart item before any meta is applied.
                helper.setFromCartItem(cartItem);
                // Meta stored under this layout id restores an earlier crop; without it the helper
                // resets, runs face detection and aligns to a corner.
                if (cartItem.getExifMeta(uniqueKey) != null) {// Had restored
                    helper.applyRelativeMeta(cartItem.getExifMeta(uniqueKey));
                } else { // First init.
                    helper.resetMeta();
                    helper.applyFaceDetection();
                    helper.alignToCorner();
                }
                // First initiate
                thumbnailView.setInitialMaskHelper_AlwaysApplyFilter(helper);
        }

        /**
         * Shows the row badge either as an animated GIF or as a static image, and always hides the
         * view that is not used.
         */
        private void loadBadgeImage(NewLayoutViewHolder itemViewHolder, LayoutTemplate template, String iconUrl) {
            // The test is case-sensitive: only URLs ending in lower-case ".gif" take the GIF path.
            boolean isGif = !TextUtils.isEmpty(iconUrl) && iconUrl.endsWith(".gif");
            if (isGif) {
                if (itemViewHolder.gifBackground != null && !TextUtils.isEmpty(iconUrl)) {
                    // The template tag lets a late download check whether the row still shows the
                    // same template.
                    itemViewHolder.gifBackground.setTag(template);
                    // The hashed cache path decides between showing a stored file at once and
                    // downloading first.
                    String gifCacheFile = gifPathFor(iconUrl);
                    if (!new File(gifCacheFile).exists()) {
                        DownloadListener listener = new DownloadListener() {
                            @Override
                            public void onGifReady(String gifPath) {
                                // The row may have been rebound while downloading; the GIF is
                                // shown only when the view's tag is still this template.
                                if (itemViewHolder.gifBackground.getTag() != template) {
                                    return;
                                }
                                try {
                                    // Loads from the hashed cache path computed before the
                                    // download started.
                                    GifDrawable gifDrawable = new GifDrawable(gifCacheFile);
                                    itemViewHolder.gifBackground.bringToFront();
                                    itemViewHolder.gifBackground.setImageDrawable(gifDrawable);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                super.onGifReady(gifPath);
                            }
                        };
                        // Runs on the thread pool so several badge downloads can proceed at once.
                        executeTask(new GifDownloadTask(listener), iconUrl);
                    } else {
                        // A stored GIF is decoded and shown right away; a decode error is only
                        // logged.
                        try {
                            GifDrawable gifDrawable = new GifDrawable(gifCacheFile);
                            itemViewHolder.gifBackground.bringToFront();
                            itemViewHolder.gifBackground.setImageDrawable(gifDrawable);
                        } catch (IOException exp) {
                            exp.printStackTrace();
                        }
                    }
                    // The GIF view becomes visible before a pending download finishes.
                    itemViewHolder.gifBackground.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.gifBackground.setTag(template);
                    if (itemViewHolder.gifBackground != null) {
                        itemViewHolder.gifBackground.setTag(null);
                        itemViewHolder.gifBackground.bringToFront();
                        itemViewHolder.gifBackground.setVisibility(View.GONE);
                    }
                }
                // A GIF badge always hides the static badge view and clears its tag.
                if (itemViewHolder.freeShippingView != null) {
                    itemViewHolder.freeShippingView.setTag(null);
                    itemViewHolder.freeShippingView.setVisibility(View.GONE);
                }
            } else {
                // A static badge loads only when the view exists and the URL is non-empty;
                // otherwise the view is cleared and hidden.
                if (itemViewHolder.freeShippingView != null && !TextUtils.isEmpty(iconUrl)) {
                    ImageLoadingListener2 listener = new ImageLoadingListener2() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            ScreenLog.debug(TAG, "onLoadingComplete: ");
                            // The badge is cleared when the tag holds no template or the template
                            // has no multi-item badge URL, even though the single-item URL may be
                            // the one that was loaded.
                            LayoutTemplate freeShippingTemplate = (LayoutTemplate) view.getTag();
                            if (freeShippingTemplate == null || TextUtils.isEmpty(freeShippingTemplate.getBadgeUrl())) {
                                ((ImageView) view).setImageBitmap(null);
                            } else {
                                ((ImageView) view).setImageBitmap(loadedImage);
                                itemViewHolder.freeShippingView.bringToFront();
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            super.onLoadingCancelled(imageUri, view);
                            ScreenLog.debug(TAG, "onLoadingCancelled: ");
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, LoadFailure failure) {
                            super.onLoadingFailed(imageUri, view, failure);
                            ((ImageView) view).setImageBitmap(null);
                            ScreenLog.debug(TAG, "onLoadingFailed: ");
                        }
                    };
                    // The tag is set before loading so the callback can check it.
                    itemViewHolder.freeShippingView.setTag(template);
                    loadTemplateImage(layoutImageOptions, iconUrl, itemViewHolder.freeShippingView, listener);
                    itemViewHolder.freeShippingView.setVisibility(View.VISIBLE);
                } else {
                    // An empty URI still cancels any earlier load on this view, so a recycled row
                    // drops its old badge.
                    loadTemplateImage(layoutImageOptions, "", itemViewHolder.freeShippingView, null);
                    if (itemViewHolder.freeShippingView != null) {
                        itemViewHolder.freeShippingView.setTag(null);
                        itemViewHolder.freeShippingView.setVisibility(View.GONE);
                    }
                }

                // The static path always hides the GIF view and clears its tag.
                if (itemViewHolder.gifBackground != null) {
                    itemViewHolder.gifBackground.setTag(null);
                    itemViewHolder.gifBackground.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null list counts as empty.
         */
        @Override
        public int getItemCount() {
            if (templates != null) {
                return templates.size();
            }
            return 0;
        }

        /**
         * The position serves as the id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Loads a template image into a recycled view sized to the view's current width and
         * height.
         */
        protected void loadTemplateImage(ImageOptions options, String imageUri, ImageView view,
                                         ImageLoadingListener listener) {
            // Ensure we clear(destroy and GC) the bitmap previous used for this image view,
            // otherwise might cause small memory leaks.
            ImageLoader.getInstance().cancelDisplay(view);
            // Also cancel all previously applied animation.
            view.clearAnimation();
            // Clear previous content before reuse so as the loading won't be intiated if use the previouse
            // same uri.
            view.setImageDrawable(null);
            // The target size comes from the view's current measured size.
            ImageSize targetImageSize = new ImageSize(view.getWidth(), view.getHeight());
            ImageLoader.getInstance().loadIntoView(imageUri, view, targetImageSize,
                options, listener);
        }

        /**
         * Loads a thumbnail sized to thumbWidth by thumbHeight, switching to non-cropping options
         * for file URIs.
         */
        protected void loadImageByPath(ImageOptions options, String uri, ImageView view,
                                       ImageLoadingListener listener) {
            try {
                // A null URI reports failure through the listener with a null failure and loads
                // nothing.
                if (uri == null) {
                    ScreenLog.error(TAG, "loadImageByPath: path == null");
                    if (listener != null) {
                        // Call onLoadingFailed callback for a null bitmap
                        listener.onLoadingFailed(uri, view, null);
                    }
                    return;
                }
                // Ensure we clear(destroy and GC) the bitmap previous used for this image view,
                // otherwise might cause small memory leaks.
                ImageLoader.getInstance().cancelDisplay(view);
                // Also cancel all previously applied animation.
                view.clearAnimation();
                view.setImageDrawable(null);
                // Uses the thumbnail fields set earlier in the same bind, not the view's own size.
                ImageSize targetImageSize = new ImageSize(thumbWidth, thumbHeight);
                // For file URIs a copy of the options is built without centre crop, keeping the
                // caller's caching and sample settings and forcing RGB_565.
                boolean enableTempApply = ImageScheme.ofUri(uri) == ImageScheme.FILE;
                ImageOptions tempOptions = null;
                if (enableTempApply) {
                    // Setup temporarily ImageOptions.
                    tempOptions = (new ImageOptions.Builder())
                        .setCacheOnDisk(options.isCacheOnDisk())
                        .setEmptyImage(R.drawable.ic_empty)
                        .setErrorImage(R.drawable.ic_error)
                        .setCacheInMemory(options.isCacheInMemory())
                        .setCenterCrop(false)
                        .setPreview(true)
                        .setSampleMode(options.getSampleMode())
                        .setBitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                }
                // Any exception during loading is only logged.
                ImageLoader.getInstance().loadIntoView(uri, view, targetImageSize,
                    enableTempApply ? tempOptions : options, listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the views of one template row. A field is null when the inflated layout lacks that id;
     * binding checks promoView, ctrlSwitch, titleView, gifBackground and freeShippingView before
     * some uses.
     */
    class NewLayoutViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout container;
        public ImageView promoView;
        public NoTouchRecycleView thumbnailContainer;
        public ImageTouchView thumbnailView;
        public ImageView thumbnailOverlay;
        public ImageView ctrlSwitch;
        public TextView titleView;
        public ImageView freeShippingView;
        public GifImageView gifBackground;
        public View itemDivider;

        public NewLayoutViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layout_container);
            promoView = (ImageView) itemView.findViewById(R.id.promo_view);
            thumbnailView = itemView.findViewById(R.id.thumbnail_view);
            thumbnailOverlay = itemView.findViewById(R.id.thumbnail_view_overlay);
            thumbnailContainer = itemView.findViewById(R.id.thumbnail_container);
            ctrlSwitch = itemView.findViewById(R.id.ctrl_switch);
            titleView = itemView.findViewById(R.id.template_title);
            freeShippingView = itemView.findViewById(R.id.free_shipping_view);
            gifBackground = itemView.findViewById(R.id.gif_background);
            itemDivider = itemView.findViewById(R.id.item_divider);
        }
    }

    /**
     * Holds one preview cell: an outer container sized by the grid and an inner frame that
     * receives the tile view.
     */
    class SubItemViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout subItemContainer;
        protected FrameLayout subItem;

        public SubItemViewHolder(View itemView) {
            super(itemView);
            subItem = (FrameLayout) itemView.findViewById(R.id.sub_item);
            subItemContainer = (RelativeLayout) itemView.findViewById(R.id.sub_item_container);
        }
    }

    /**
     * Fills a template's preview grid cell by cell, using stock items mapped by grid point for
     * this layout id.
     */
    class SubItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int cellHeight;
        private int cellWidth;
        private LayoutTemplate template;
        private PTProject project;
        // Cache all the items by point for easy lookup.
        private HashMap<Point, PTItem> itemsByPoint;

        /**
         * Both cell sizes are fixed for the adapter's lifetime; callers pass the same value for
         * height and width.
         */
        public SubItemAdapter(LayoutTemplate template, int cellHeight, int cellWidth, PTProject project) {
            this.template = template;
            this.cellHeight = cellHeight;
            this.cellWidth = cellWidth;
            // Takes its own copy of the project it is given.
            this.project = project.copy();
            // When the map is empty, every valid slot shows a placeholder tile instead of a stock
            // item.
            itemsByPoint = FPTViewCache.getInstance().createStockItemMap(template.getLayoutId());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubItemViewHolder(LayoutInflater.from(FPPTSelectLayoutActivity.this).inflate(R.layout.layout_sub_item, parent, false));
        }

        /**
         * Turns the flat position into a grid point and fills the cell with a stock tile, a
         * placeholder or nothing.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
if (viewHolder != null) {
                SubItemViewHolder holder = (SubItemViewHolder) viewHolder;
                // Views from an earlier binding are removed first, so a recycled cell never stacks
                // tiles.
                holder.subItem.removeAllViews();
                // The inner frame and the outer grid cell are both set to the adapter's fixed cell
                // size.
                RelativeLayout.LayoutParams subItemParams = (RelativeLayout.LayoutParams) holder.subItem.getLayoutParams();
                subItemParams.width = cellWidth;
                subItemParams.height = cellHeight;
                holder.subItem.setLayoutParams(subItemParams);
                GridLayoutManager.LayoutParams subItemContainerParams = (GridLayoutManager.LayoutParams) holder.subItemContainer.getLayoutParams();
                subItemContainerParams.width = cellWidth;
                subItemContainerParams.height = cellHeight;
                holder.subItemContainer.setLayoutParams(subItemContainerParams);
                FPTView fptView = null;
                // With no stock items every valid slot gets a placeholder tile.
                if (itemsByPoint.size() == 0) {
                    int columnCount = template.getColumnCount();
                    if (!template.isStandard()) {
                        columnCount = 5;
                    }
                    // Row-major mapping. Example: with 3 columns, position 7 becomes x = 1, y = 2.
                    int x = i % columnCount;
                    int y = i / columnCount;
                    // A slot index of -1 leaves the cell empty but still sized.
                    int dataIndex = template.getSlotIndex(x, y);
                    if (dataIndex == -1) {
                        return;
                    }

                    FPTViewCache orCreate = fptViewFactory;
                    FPPTSelectLayoutActivity activity = FPPTSelectLayoutActivity.this;
                    // Creates a non-interactive tile view that shows the placeholder URI.
                    fptView = orCreate.createView(activity, cellHeight, cellWidth,
                        (new FPTViewOptions.Builder())
                            .setTouchEnabled(false)
                            .setEditable(false)
                            .setPlaceholderUri("drawable://2131231668")
                            .build(),
                        new FPTView.TileStateListener() {
                            @Override
                            public void onTileLoadStarted(FPTView view) {

                            }

                            @Override
                            public void onTileLoadFailed(FPTView view) {

                            }

                            @Override
                            public void onTileLoadComplete(FPTView view) {

                            }
                        });

                    holder.subItem.addView(fptView);
                } else {
                    // The same position-to-point mapping, but the point is then used to look up a
                    // stock item.
                    int columnCount = template.getColumnCount();
                    if (!template.isStandard()) {
                        columnCount = 5;
                    }
                    int x = i % columnCount;
                    int y = i / columnCount;
                    // Point is used as the map key, so lookups match by its x and y values.
                    Point point = new Point(x, y);
                    int dataIndex = template.getSlotIndex(x, y);
                    if (dataIndex == -1) {
                        return;
                    }
                    // For "template_6_cross" the lookup column is shifted left by one. Example:
                    // grid point (2, 1) looks up the item at (1, 1).
                    if (template.getLayoutId().equalsIgnoreCase("template_6_cross")) {
                        point.x -= 1;
                    }
                    // No item at the point leaves the cell empty.
                    PTItem ptItem = itemsByPoint.get(point);
                    // A real stock item gets a view from the cache keyed by that item; an item
                    // flagged for the add placeholder gets a fresh placeholder view.
                    if (ptItem != null && !ptItem.isShowAddPlaceholder()) {

                        FPTViewCache orCreate = fptViewFactory;
                        FPPTSelectLayoutActivity activity = FPPTSelectLayoutActivity.this;
                        fptView = orCreate.getOrCreateView(activity, ptItem, cellHeight, cellWidth,
                            (new FPTViewOptions.Builder())
                                .setTouchEnabled(false)
                                .setEditable(false)
                                .build(),
                            new FPTView.TileStateListener() {
                                @Override
                                public void onTileLoadStarted(FPTView view) {

                                }

                                @Override
                                public void onTileLoadFailed(FPTView view) {

                                }

                                @Override
                                public void onTileLoadComplete(FPTView view) {

                                }
                            });

                        holder.subItem.addView(fptView);
                    } else if (ptItem != null && ptItem.isShowAddPlaceholder()) {
                        // Placeholder cells build a new view each time rather than asking the
                        // cache for one.
                        FPTViewCache orCreate = fptViewFactory;
                        FPPTSelectLayoutActivity activity = FPPTSelectLayoutActivity.this;
                        fptView = orCreate.createView(activity, cellHeight, cellWidth,
                            (new FPTViewOptions.Builder())
                                .setTouchEnabled(false)
                                .setEditable(false)
                                .setPlaceholderUri("drawable://2131231668")
                        .build(),
                            new FPTView.TileStateListener() {
                                @Override
                                public void onTileLoadStarted(FPTView view) {

                                }

                                @Override
                                public void onTileLoadFailed(FPTView view) {

                                }

                                @Override
                                public void onTileLoadComplete(FPTView view) {

                                }
                            });

                        holder.subItem.addView(fptView);
                    }
                }
            }
        }

        /**
         * Cell count is rows times columns, with five columns for non-standard templates. Example:
         * a non-standard template with 2 rows has 10 cells; no template gives 0.
         */
        @Override
        public int getItemCount() {
            int size = 0;
            if (template != null) {
                int columnCount = template.getColumnCount();
                if (!template.isStandard()) {
                    columnCount = 5;
                }
                int rowCount = template.getRowCount();
                size = columnCount * rowCount;
            }
            return size;
        }
    }

    /**
     * Puts the same spacing on every side of each cell, so neighbouring cells are 2 * spacing
     * apart and the grid edges get one spacing, matching the size formulas in LayoutAdapter.
     */
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * The offsets do not depend on position; each cell is padded equally on all four sides.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.right = spacing;
        }
    }
}
