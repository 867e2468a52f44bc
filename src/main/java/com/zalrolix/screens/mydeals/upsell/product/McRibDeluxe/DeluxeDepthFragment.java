/*
 * Shows the depth choices for one size as a row of dialog items inside a recycler container that
 * serves as the header view, and switches the selected product config when one is tapped.
 * newInstance fills and labels the list. onCreate then hands that same list to the adapter and
 * sets one column per item, and onItemSelected later rebuilds it in place for a new width and
 * height. Picking an item moves the photo count on selectedCartItem from the old SKU to the new
 * one and redraws. A cart removal requested through markNeedsRefresh waits in pendingCartRemoval
 * until the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.ProductLayout;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.base.BaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.DialogItemAdapter;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.DialogItem;

import java.util.ArrayList;
import java.util.List;

public class DeluxeDepthFragment extends BaseDesignDeluxeFragment {

    /**
     * Built in onCreate over dialogItems, so it stays null until onCreate has run.
     */
    DialogItemAdapter depthAdapter;
    private final String screenName = "design_deluxe_canvas_depth";
    /**
     * List owned by this instance, filled by newInstance and onItemSelected. The adapter is
     * handed this list in onCreate, so it must be filled before onCreate runs.
     */
    private List<DialogItem> dialogItems = new ArrayList<>();
    /**
     * Created in onCreate; createHeaderView returns it, so createHeaderView must run after
     * onCreate.
     */
    private StaggeredRecyclerViewContainer recyclerContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        depthAdapter = new DialogItemAdapter(dialogItems);
        depthAdapter.setOnItemClickListener(this::onDialogItemSelected);
        recyclerContainer = new StaggeredRecyclerViewContainer(getContext());
        recyclerContainer.setColumns(dialogItems.size());
        recyclerContainer.setAdapter(depthAdapter);
    }

    /**
     * Reads the old SKU's count before the selection changes. For example, with 2 under the old
     * SKU, the old SKU's photo is removed, the new SKU gets a count of 2, and applyCurrentBitmap
     * redraws.
     */
    private void onDialogItemSelected(DialogItem item) {
        String oldSku = McRibDeluxeManager.getInstance().getSelectedSku().getSku();
        int photoCount = selectedCartItem.getUpsellCount(oldSku);
        McRibDeluxeManager.getInstance().setSelectedSku(item.getProductConfig());
        this.sizeTemplate = item.getProductConfig();

        selectedCartItem.removeItemPhoto(oldSku);
        selectedCartItem.setUpsellCount(McRibDeluxeManager.getInstance().getSelectedSku().getSku(), photoCount);
        applyCurrentBitmap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        return this.rootView;
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.Layouts.design_deluxe_depth;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is handled first, and a cart removal deferred by markNeedsRefresh runs
        // after it.
        onHiddenChanged(false);
        if (this.pendingCartRemoval) {
            removeFromCart();
            this.pendingCartRemoval = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the new fragment's list and labels it before the fragment is added.
     */
    public static DeluxeDepthFragment newInstance(List<DialogItem> items) {
        DeluxeDepthFragment fragment = new DeluxeDepthFragment();
        fragment.dialogItems.addAll(items);
        applyLabels(fragment.dialogItems);
        return fragment;
    }

    /**
     * Appends the suffix to each title on every call and lower-cases the whole title, so each item
     * must pass through here only once; onItemSelected builds fresh items before calling it. Index
     * 0 gets the base label. Every other subtitle is the prefix, then the remainder
     * McRibDeluxeManager formats from the thin price and that item's SKU, then the suffix.
     */
    private static void applyLabels(List<DialogItem> items) {
        float thinPrice = getThinPrice();
        for (int i = 0; i < items.size(); i++) {
            DialogItem dialogItem = items.get(i);
            Context context = AppContext.getApplication();
            dialogItem.setTitle(TextUtils.concat(dialogItem.getTitle(), " ", context.getString(AppResources.StringIds.depth_title_suffix)).toString().toLowerCase());
            // Finds the SKU with this item's width, height and layout; only items after index 0
            // use it for their remainder.
            ProductConfig sku = McRibDeluxeManager.getInstance().findSku(dialogItem.getProductConfig().getWidth(), dialogItem.getProductConfig().getHeight(), dialogItem.getProductConfig().getLayout());
            if (i == 0) {
                dialogItem.setSubtitle(context.getString(AppResources.StringIds.depth_base_label));
            } else {
                String formatRemainder = McRibDeluxeManager.getInstance().formatRemainder(thinPrice, sku);
                dialogItem.setSubtitle(TextUtils.concat(context.getString(AppResources.StringIds.depth_price_prefix),
                        " ",
                        formatRemainder, " ",
                        context.getString(AppResources.StringIds.depth_price_suffix)).toString());
            }
        }
    }

    /**
     * Gives the price of the thin layout at the currently selected width and height; every depth
     * subtitle after the first is priced against it.
     */
    private static float getThinPrice() {
        ProductConfig mSelectedSku = McRibDeluxeManager.getInstance().getSelectedSku();
        ProductConfig thinSku = McRibDeluxeManager.getInstance().findSku(mSelectedSku.getWidth(), mSelectedSku.getHeight(), ProductLayout.THIN);
        return McRibDeluxeManager.getInstance().getPrice(thinSku.getSku());
    }

    /**
     * Moves on only when photos are selected and the host is a BaseUpsellActivity; otherwise
     * nothing happens.
     */
    @Override
    public void proceedToNextStep() {
        if (hasSelectedPhotos() && getActivity() instanceof BaseUpsellActivity) {
            ((BaseUpsellActivity) getActivity()).goToNextPage();
        }
    }

    @Override
    public StaggeredRecyclerViewContainer createHeaderView() {
        recyclerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return recyclerContainer;
    }

    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuDesignDepthView(screenName);
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
    }

    @Override
    public void resetContent() {
        super.resetContent();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void layoutSizeTemplate(ViewGroup layoutView, UpsellTemplate pillowTemplate, int dieCutMode, int offsetX, int offsetY) {
        super.layoutSizeTemplate(layoutView, pillowTemplate, dieCutMode, offsetX, offsetY);
    }

    @Override
    public void refreshSizeTemplate(boolean updateText) {
        super.refreshSizeTemplate(updateText);
    }

    @Override
    public void onCartStateChanged(boolean hasItems) {
        super.onCartStateChanged(hasItems);
    }

    /**
     * Queues the removal instead of running it here; onResume runs it after the visibility update.
     */
    @Override
    public void markNeedsRefresh() {
        super.markNeedsRefresh();
        this.pendingCartRemoval = true;
    }

    /**
     * Does nothing when no SKUs exist for the size. A thick layout gets the thick icon, and every
     * other layout gets the thin one. The adapter is given the same list object. The selection
     * then moves to the first item whose SKU equals config's SKU, ignoring case, unless that item
     * is already selected.
     */
    @Override
    public void onItemSelected(ProductConfig config) {
        ArrayList<ProductConfig> skus = McRibDeluxeManager.getInstance().findSortedSkus(config.getWidth(), config.getHeight());
        if (skus == null) return;
        dialogItems.clear();
        for (int i = 0; i < skus.size(); i++) {
            ProductConfig resultConfig = skus.get(i);
            String price = McRibDeluxeManager.getInstance().getPriceText(resultConfig);
            String label = McRibDeluxeManager.getInstance().formatNameLabel(resultConfig);
            int drawableId = (resultConfig.getLayout() == ProductLayout.THICK) ? AppResources.DrawableIds.depth_thick : AppResources.DrawableIds.depth_thin;
            McRibDeluxeManager.getInstance().addDialogItem(dialogItems, resultConfig, price, label, drawableId);
        }
        applyLabels(dialogItems);
        depthAdapter.setItems(dialogItems);
        int selectedIndex = depthAdapter.getSelectedIndex();
        for (int i = 0; i < dialogItems.size(); i++) {
            DialogItem item = dialogItems.get(i);
            ProductConfig productConfig = item.getProductConfig();
            if (productConfig != null && config.getSku().equalsIgnoreCase(productConfig.getSku()) && selectedIndex != i) {
                depthAdapter.setSelectedIndex(i);
                break;
            }
        }
        // Refreshes only after both the new items and the selection are in place.
        depthAdapter.notifyDataSetChanged();
    }
}
