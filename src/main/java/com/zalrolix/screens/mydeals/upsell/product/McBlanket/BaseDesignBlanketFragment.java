/*
 * Ties a blanket design page to the shared BlanketItemManager: setting the template id tells the
 * manager which design is current, and whether the page has photos is the manager's answer.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.screens.MDBaseDesignFragment;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;

/**
 * The base of the blanket design pages: the design (template id) being filled and whether it has
 * photos.
 */
public abstract class BaseDesignBlanketFragment extends MDBaseDesignFragment {
    protected String templateId;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
        // The manager is updated together with the field, so both refer to the same design.
        BlanketItemManager.getInstance().setCurrentTemplateId(templateId);
    }

    @Override
    public boolean hasSelectedPhotos() {
        return BlanketItemManager.getInstance().hasAnyPhoto();
    }

    /**
     * These base hooks have no body here; the blanket page builds its own design view instead.
     */
    @Override
    public void layoutSizeTemplate(ViewGroup templateViewGroup, UpsellTemplate template, int padding, int borderWidth, int index) {
    }

    @Override
    public void applyUpsellBitmap(UpsellProductFactory.ProductConfig sizeTemplate, Bitmap bitmap, ViewGroup container,
                                  ViewGroup.LayoutParams layoutParams, ImageTouchView imageTouchView, boolean isFromClick) {
    }

    @Override
    protected void releaseResources() {
    }
}
