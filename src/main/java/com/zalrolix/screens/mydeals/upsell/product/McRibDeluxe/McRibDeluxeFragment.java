/*
 * Hosts the deluxe design screen of the upsell flow, leaving layout, cart and template work to
 * BaseDesignDeluxeFragment and adding what depends on McRibDeluxeManager's mode. A tap on the
 * footer rebuilds the size template, and becoming visible logs a view event. proceedToNextStep
 * tells the host activity, when it implements UpsellCallback, which step follows. markNeedsRefresh
 * and onResume share pendingCartRemoval, so a refresh requested in single mode turns into one cart
 * removal on the next resume.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.base.UpsellCallback;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.views.StaggeredRecyclerViewContainer;

public class McRibDeluxeFragment extends BaseDesignDeluxeFragment {

    /**
     * Canvas key sent to McMenuTracker each time the screen becomes visible.
     */
    private final String designCanvasKey = "design_deluxe_canvas";

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout from getLayoutResId, so the footer lookup must come
        // after it; the cast expects the footer view to be a LinearLayout.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        footerLayout = (LinearLayout) rootView.findViewById(AppResources.Ids.footer_layout);
        footerLayout.setOnClickListener(v -> onDeluxeClicked(v));
        return rootView;
    }

    private void onDeluxeClicked(View v) {
        rebuildSizeTemplate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        if (McRibDeluxeManager.getInstance().shouldShowSingle()) {
            // In single-product mode the cart item is reloaded from MyDealsUpsellManager and the
            // visible state is applied before super.onResume runs, so the base resume works on the
            // current item.
            selectedCartItem = MyDealsUpsellManager.getInstance().getCurrentCartItem();
            onHiddenChanged(false);

            super.onResume();

            // This flag is set by markNeedsRefresh() and used once here, then reset, so one
            // cleared selection removes from the cart only once.
            if (pendingCartRemoval) {
                removeFromCart();
                pendingCartRemoval = false;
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
        return AppResources.LayoutIds.fragment_mc_rib_deluxe;
    }

    @Override
    public void proceedToNextStep() {
        // The target size is passed before branching, so the host has it whichever selection
        // callback follows.
        if (getActivity() instanceof UpsellCallback) {
            ((UpsellCallback) getActivity()).setTargetSize(targetSize);
        }

        // Routing example: single mode calls onDeluxeSelected and multi mode calls
        // onMultiSelected; split mode ("A|B") and any case where deluxe is not shown both fall
        // through to onSingleSelected.
        if (McRibDeluxeManager.getInstance().shouldShowSingle()) {
            hasSelectedPhotos();
            if (getActivity() instanceof UpsellCallback) {
                ((UpsellCallback) getActivity()).onDeluxeSelected();
            }
        } else if (McRibDeluxeManager.getInstance().shouldShowMulti()) {
            if (getActivity() instanceof UpsellCallback) {
                ((UpsellCallback) getActivity()).onMultiSelected();
            }
        } else {
            if (getActivity() instanceof UpsellCallback) {
                ((UpsellCallback) getActivity()).onSingleSelected();
            }
        }
    }

    @Override
    protected void onBecomeVisible() {
        McMenuTracker.trackMcMenuDesignView(designCanvasKey);
    }

    @Override
    public void updateCartState() {
        super.updateCartState();
    }

    @Override
    public void setControlsEnabled() {
        super.setControlsEnabled();
    }

    @Override
    public void layoutSizeTemplate(ViewGroup container, UpsellTemplate sizeTemplate, int widthPx, int heightPx, int matteSize) {
        super.layoutSizeTemplate(container, sizeTemplate, widthPx, heightPx, matteSize);
    }

    @Override
    public void refreshSizeTemplate(boolean showGlide) {
        super.refreshSizeTemplate(showGlide);
    }

    /**
     * Left empty without calling super, so a photo change triggers nothing on this screen.
     */
    @Override
    public void onPhotoChanged() {

    }

    @Override
    public void onCartStateChanged(boolean finished) {
        super.onCartStateChanged(finished);
    }

    @Override
    public void markNeedsRefresh() {
        super.markNeedsRefresh();
        // Only single mode arms the flag; in other modes the base refresh runs and no cart removal
        // follows on resume.
        if (McRibDeluxeManager.getInstance().shouldShowSingle()) {
            pendingCartRemoval = true;
        }
    }

    @Override
    public StaggeredRecyclerViewContainer createHeaderView() {
        return null;  //not show header view for deluxe
    }
}
