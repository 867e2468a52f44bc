/*
 * Shows a two-row chooser between the single-tile and multi-tile flows and stores the tap in
 * AppPreferences under enter_multi_workflow, which enterMultiTilesWorkflow later reads together
 * with the A/B gate in showSelectMultiPage. onCreate either builds the list or, when launched with
 * need_add_to_stack, forwards at once to the photo layout screen and marks the next onResume to be
 * skipped. setupRecycler is guarded by listInitialized, so onCreate and onResume can both call it;
 * onDestroy clears that flag and the adapter. Tapping a row whose choice differs from the stored
 * one logs a cart change and resets navigation before the photo layout screen opens.
 */
package com.alnoro.jallator.workflow.pages.selectmulti;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.jallator.ActivityNavigator;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.jallator.analytics.RawFontLoader;
import com.alnoro.jallator.info.FPABTestHelper;
import com.alnoro.jallator.tools.AnalyticsTracker;
import com.alnoro.jallator.tools.AppPreferences;
import com.alnoro.jallator.tools.LegacyUtils;
import com.alnoro.jallator.tools.RecycleView.ItemClickSupport2;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;
import com.alnoro.jallator.utilities.networking.ServerApi;
import com.alnoro.jallator.workflow.pages.home.HomeBaseFragment;
import com.alnoro.jallator.workflow.pages.home.StartActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesActivity;
import com.alnoro.jallator.workflow.pages.preview.PTPreviewTilesStripActivity;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fptiles.ww.R;

import org.json.JSONObject;

public class PTSelectMultiActivity extends FBYActivity {
    private SelectMultiAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Set when onCreate forwards straight to the photo layout screen; onResume consumes it to skip
     * its work exactly once.
     */
    private boolean addedToStack = false;
    /**
     * Makes setupRecycler safe to call repeatedly; onDestroy resets it.
     */
    private boolean listInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_multi);
        setTitle(R.string.TXT_TITLE_SELECTSTYLE);
        ActivityNavigator.CommonSetActionbarIcon(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // Outside the add-to-stack launch, last_screen becomes this screen unless it already names
        // PTPreviewTilesActivity or PTPreviewTilesStripActivity, in which case that value is kept.
        if (intent != null && !intent.getBooleanExtra("need_add_to_stack", false)) {
            String lastScreen = AppPreferences.instance().getString("last_screen", null);
            if (lastScreen == null || (!lastScreen.equalsIgnoreCase(PTPreviewTilesActivity.class.getSimpleName()) && !lastScreen.equalsIgnoreCase(PTPreviewTilesStripActivity.class.getSimpleName()))) {
                AppPreferences.instance().putString("last_screen", PTSelectMultiActivity.class.getSimpleName());
            }
        }
        // With need_add_to_stack the list is not built here; the first onResume is skipped, so the
        // list is built on the next onResume.
        if (intent != null && intent.getBooleanExtra("need_add_to_stack", false)) {
            HomeBaseFragment.startSelectPhotoLayout(this);
            this.addedToStack = true;
            return;
        }
        setupRecycler();
    }

    private void setupRecycler() {
        if (this.listInitialized) {
            return;
        }
        this.recyclerView = (RecyclerView)findViewById(R.id.select_multi_recycler_view);
        this.adapter = new SelectMultiAdapter(this);
        // Orientation 1 is LinearLayoutManager.VERTICAL, and rows are not reversed.
        this.layoutManager = new LinearLayoutManager(this, 1, false);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(this.layoutManager);

        ItemClickSupport2.addTo(this.recyclerView).setOnItemClickListener(new ItemClickSupport2.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // Row 1 is the multi-tile option and row 0 the single-tile one, matching the
                // adapter's array order; any other position also counts as single.
                boolean enterMultiTilesWorkflow = true;
                if (position != 1) {
                    enterMultiTilesWorkflow = false;
                }
                // Switching between single and multi tile workflow resets the current order
                if (enterMultiTilesWorkflow != AppPreferences.instance().getBoolean("enter_multi_workflow", false)) {
                    // Logged before handleBackNavigation is called; when the tapped choice equals
                    // the stored one, neither call happens and the current order is kept.
                    AnalyticsTracker.getInstance().saveCartChange(Cart.getInstance().getCartGuid(), AnalyticsTracker.CartChangeReason.REASON_REORDER);
                    PurpleRainApp.getLastInstance().handleBackNavigation(PurpleRainApp.BackNavigationAction.Default);
                }
                // Unlike onCreate, this write is unconditional, so a tap always replaces a
                // recorded preview screen.
                AppPreferences.instance().putString("last_screen", PTSelectMultiActivity.class.getSimpleName());
                AppPreferences.instance().putBoolean("enter_multi_workflow", enterMultiTilesWorkflow);
                HomeBaseFragment.startSelectPhotoLayout(PTSelectMultiActivity.this);
            }

            @Override
            public void onItemLongClick(RecyclerView recyclerView, int position, View v) {
            }
        });

        this.listInitialized = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First resume after the add-to-stack forward: clear the flag and skip promo, receiver
        // registration and list setup.
        if (this.addedToStack) {
            this.addedToStack = false;
            return;
        }
        StartActivity.suppressStopEvents = false;
        PromoOverlayManager.getInstance().maybeShowPromo(this);
        registerPromoReceiver();
        // Does nothing once the list exists; builds it on the first full resume after an
        // add-to-stack launch.
        setupRecycler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Counterpart of registerPromoReceiver in onResume.
        unregisterPromoReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addHelpMenuItem(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every item, so ids other than home and 10001 are consumed without
        // any action.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == 10001) {
            showDefaultHelpSheet();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.adapter = null;
        // Cleared together with the adapter so the guard in setupRecycler does not outlive the
        // list it built.
        this.listInitialized = false;
    }

    public static boolean showSelectMultiPage() {
        // The chooser is shown for every variant except the multi-tile workflow baseline.
        return !FPABTestHelper.isMultiTileWorkflowBaseline();
    }

    public static boolean enterMultiTilesWorkflow() {
        // Returns false for baseline users whatever choice was stored, since the stored flag only
        // counts while the chooser is shown.
        return showSelectMultiPage() && AppPreferences.instance().getBoolean("enter_multi_workflow", false);
    }

    public static void trackingMultiTilesTest() {
        // Reports a view of variant B of the multi_tile_workflow test; both callbacks are empty,
        // so the outcome is not acted on.
        ServerApi.getsInstance().trackAbResult("multi_tile_workflow", "B", "view", new ServerApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onError(JSONObject jsonObject) {
            }
        });
    }

    /**
     * Fixed two-row adapter; the three arrays are indexed by position and must each hold
     * getItemCount() entries.
     */
    public static class SelectMultiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final PTSelectMultiActivity activity;
        private final int[] tileDrawables = {R.drawable.select_multi_single_tile, R.drawable.select_multi_multi_tile};
        private final int[] titleStrings = {R.string.TXT_SELECT_MULTI_SINGLE_TITLE, R.string.TXT_SELECT_MULTI_MULTI_TITLE};
        private final int[] descriptionStrings = {R.string.TXT_SELECT_MULTI_SINGLE_DESCRIPTION, R.string.TXT_SELECT_MULTI_MULTI_DESCRIPTION};

        public SelectMultiAdapter(PTSelectMultiActivity activity) {
            this.activity = activity;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SelectMultiViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.item_select_multi, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            SelectMultiViewHolder selectMultiViewHolder = (SelectMultiViewHolder) vh;
            selectMultiViewHolder.imageView.setImageResource(this.tileDrawables[position]);
            selectMultiViewHolder.titleView.setText(this.titleStrings[position]);
            selectMultiViewHolder.descriptionView.setText(this.descriptionStrings[position]);
            // The title typeface is created from assets on each bind, while the description uses
            // the roboto_medium raw font from RawFontLoader.
            Typeface titleFont = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Montserrat-Bold.ttf");
            selectMultiViewHolder.titleView.setTypeface(titleFont);
            Typeface baseFont = RawFontLoader.getInstance().getTypeface(R.raw.roboto_medium, true);
            selectMultiViewHolder.descriptionView.setTypeface(baseFont);
            // Only the last row hides its divider, so a divider appears just between the two rows.
            if (position == getItemCount() - 1) {
                selectMultiViewHolder.dividerView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        public class SelectMultiViewHolder extends RecyclerView.ViewHolder {
            public TextView descriptionView;
            public ImageView imageView;
            public View dividerView;
            public TextView titleView;

            public SelectMultiViewHolder(View v) {
                super(v);
                // Each of the two items takes half of the list height
                androidx.recyclerview.widget.RecyclerView.LayoutParams layoutParams = (androidx.recyclerview.widget.RecyclerView.LayoutParams) v.getLayoutParams();
                // Example: a 1600 px tall list gives each row 800 px. The height is read when the
                // holder is created, so it depends on the list having been laid out by then.
                layoutParams.height = (int) (((float) SelectMultiAdapter.this.activity.recyclerView.getHeight()) / 2.0f);

                imageView = (ImageView)v.findViewById(R.id.item_image_view);
                // On PAD_3x4 devices the image gets a 180 dp margin on its left and right sides.
                if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == DeviceUtils.DeviceType.PAD_3x4) {
                    ((ConstraintLayout.LayoutParams) imageView.getLayoutParams()).leftMargin = LegacyUtils.dipToPixels(180);
                    ((ConstraintLayout.LayoutParams) imageView.getLayoutParams()).rightMargin = LegacyUtils.dipToPixels(180);
                }
                titleView = (TextView)v.findViewById(R.id.tile_title);
                descriptionView = (TextView)v.findViewById(R.id.tile_description);
                dividerView = v.findViewById(R.id.item_divider);
            }
        }
    }
}
