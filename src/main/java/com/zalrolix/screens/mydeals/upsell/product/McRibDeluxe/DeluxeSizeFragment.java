/*
 * Shows the size choices for one layout as a row of dialog items inside a header recycler
 * container, and switches the selected product config when one is tapped. newInstance copies the
 * items, and onCreate hands that list to the adapter with one column per item. onItemSelected
 * later rebuilds the list in place from the SKUs for a layout. McRibDeluxeManager.shouldShowSplit
 * decides what resume, refresh and next step do: in split mode the fragment reloads the cart item,
 * defers cart removals to onResume and moves to the next page; otherwise it finishes the design.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.util.CollectionUtils;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.base.BaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.DialogItemAdapter;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.DialogItem;

import java.util.ArrayList;
import java.util.List;

public class DeluxeSizeFragment extends BaseDesignDeluxeFragment {
    /**
     * Built in onCreate, so onItemSelected and the click listener need onCreate to have run first.
     */
    private DialogItemAdapter sizeAdapter;
    /**
     * List owned by this instance and handed to the adapter in onCreate; newInstance must
     * fill it first.
     */
    private List<DialogItem> sizeItems = new ArrayList<>();
    private final String screenName = "design_deluxe_canvas_size";
    /**
     * Created in onCreate and returned by createHeaderView.
     */
    private StaggeredRecyclerViewContainer recyclerContainer;

    /**
     * A null or empty argument leaves the list empty.
     */
    public static DeluxeSizeFragment newInstance(List<DialogItem> sizeItems) {
        DeluxeSizeFragment fragment = new DeluxeSizeFragment();
        if (!CollectionUtils.isEmpty(sizeItems)) {
            fragment.sizeItems.addAll(sizeItems);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sizeAdapter = new DialogItemAdapter(sizeItems);
        sizeAdapter.setOnItemClickListener(this::onDialogItemSelected);
        recyclerContainer = new StaggeredRecyclerViewContainer(getContext());
        recyclerContainer.setColumns(sizeItems.size());
        recyclerContainer.setAdapter(sizeAdapter);
    }

    /**
     * Moves the photo count from the old SKU to the new one. For example, a count of 3 under the
     * old SKU becomes a count of 3 under the new SKU once the old photo entry is removed, and
     * refreshSizeTemplate(true) then redraws with the text updated.
     */
    private void onDialogItemSelected(DialogItem item) {
        String oldSku = McRibDeluxeManager.getInstance().getSelectedSku().getSku();
        int photoCount = selectedCartItem.getUpsellCount(oldSku);
        McRibDeluxeManager.getInstance().setSelectedSku(item.getProductConfig());
        this.sizeTemplate = item.getProductConfig();
        selectedCartItem.removeItemPhoto(oldSku);
        selectedCartItem.setUpsellCount(McRibDeluxeManager.getInstance().getSelectedSku().getSku(), photoCount);
        refreshSizeTemplate(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.footerLayout = (LinearLayout) this.rootView.findViewById(AppResources.Ids.footer_layout);
        // A tap anywhere on the footer rebuilds the size template.
        this.footerLayout.setOnClickListener(this::onPanelClicked);
        return this.rootView;
    }

    private void onPanelClicked(View view) {
        rebuildSizeTemplate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * In split mode, selectedCartItem is reloaded from MyDealsUpsellManager and visibility is
     * updated before super.onResume, and a deferred cart removal runs after it. Otherwise only the
     * base resume runs.
     */
    @Override
    public void onResume() {
        if (McRibDeluxeManager.getInstance().shouldShowSplit()) {
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            onHiddenChanged(false);

            super.onResume();
            if (this.pendingCartRemoval) {
                removeFromCart();
                this.pendingCartRemoval = false;
            }
        } else {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.Layouts.design_deluxe_size;
    }

    /**
     * Passes the target size to the activity before either path. In split mode the page advances
     * whatever hasSelectedPhotos returns; otherwise the design is finished.
     */
    @Override
    public void proceedToNextStep() {
        if (getActivity() instanceof BaseUpsellActivity) {
            ((BaseUpsellActivity) getActivity()).setTargetSize(this.targetSize);
        }
        if (McRibDeluxeManager.getInstance().shouldShowSplit()) {
            hasSelectedPhotos();
            if (getActivity() instanceof BaseUpsellActivity) {
                ((BaseUpsellActivity) getActivity()).goToNextPage();
            }
        } else {
            if (getActivity() instanceof BaseUpsellActivity) {
                ((BaseUpsellActivity) getActivity()).finishDesign();
            }
        }
    }

    @Override
    public StaggeredRecyclerViewContainer createHeaderView() {
        recyclerContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return recyclerContainer;
    }

    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuDesignSizeView(screenName);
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
    public void layoutSizeTemplate(ViewGroup layoutView, UpsellTemplate t, int dieCutMode, int offsetX, int offsetY) {
        super.layoutSizeTemplate(layoutView, t, dieCutMode, offsetX, offsetY);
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
     * Outside split mode no removal is queued, which matches onResume, where the flag is checked
     * only in split mode.
     */
    @Override
    public void markNeedsRefresh() {
        super.markNeedsRefresh();
        if (McRibDeluxeManager.getInstance().shouldShowSplit()) {
            this.pendingCartRemoval = true;
        }
    }

    /**
     * Does nothing when the manager has no SKUs for the layout. Index 0 and index 1 each get their
     * own icon, later items share one, and every price comes from getPriceText. Labels come only
     * from formatSizeLabel, with no extra title or subtitle pass.
     */
    @Override
    public void onItemSelected(ProductConfig config) {
        ArrayList<ProductConfig> skus = McRibDeluxeManager.getInstance().getSkusFor(config.getLayout());
        if (skus == null) return;
        sizeItems.clear();
        for (int i = 0; i < skus.size(); i++) {
            int drawableId;
            String price;
            ProductConfig resultConfig = skus.get(i);
            if (i == 0) {
                drawableId = AppResources.DrawableIds.size_first;
                price = McRibDeluxeManager.getInstance().getPriceText(resultConfig);
            } else if (i == 1) {
                drawableId = AppResources.DrawableIds.size_second;
                price = McRibDeluxeManager.getInstance().getPriceText(resultConfig);
            } else {
                drawableId = AppResources.DrawableIds.size_other;
                price = McRibDeluxeManager.getInstance().getPriceText(resultConfig);
            }
            String label = McRibDeluxeManager.getInstance().formatSizeLabel(resultConfig);
            McRibDeluxeManager.getInstance().addDialogItem(sizeItems, resultConfig, price, label, drawableId);
        }
        // Moves the selection to the first item whose SKU matches config's SKU, ignoring case,
        // unless that item is already selected, before the adapter refreshes.
        int selectedIndex = sizeAdapter.getSelectedIndex();
        for (int i = 0; i < sizeItems.size(); i++) {
            DialogItem item = sizeItems.get(i);
            ProductConfig productConfig = item.getProductConfig();
            if (productConfig != null && config.getSku().equalsIgnoreCase(productConfig.getSku()) && selectedIndex != i) {
                sizeAdapter.setSelectedIndex(i);
                break;
            }
        }
        sizeAdapter.notifyDataSetChanged();
    }
}
