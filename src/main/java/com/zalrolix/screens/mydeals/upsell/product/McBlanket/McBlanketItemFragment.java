/*
 * Shows one button page for a single blanket design: tapping "next" asks the host activity to open
 * the design page for the stored template id. setTemplateId has to run before the button is
 * tapped. It also makes that id current in the shared BlanketItemManager, so when several pages
 * are set, the last one set is the current design.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;

/**
 * The blanket chosen on the template pager: its item is made current and the design page opens
 * from here.
 */
public class McBlanketItemFragment extends MDBaseFragment {
    private String templateId;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // The shared manager is updated when the id is set, not when the page becomes visible, so
        // pager pages built ahead of time also change the current design.
        BlanketItemManager.getInstance().setCurrentTemplateId(templateId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Button design = new Button(getActivity());
        design.setText(AppResources.StringIds.button_next);
        // The host must be an MDUpsellTemplateActivity for this cast to hold. templateId is read
        // when the button is tapped, so a later setTemplateId changes which design opens.
        design.setOnClickListener(v -> ((MDUpsellTemplateActivity) getActivity()).showDesignFragment(templateId));
        return design;
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onBecomeVisible() {
    }
}
