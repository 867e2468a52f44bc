package com.zalrolix.screens.mydeals.upsell.base;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.MDActivity;

/**
 * Deal screen with the canvas steps (design, size, depth) that the deluxe fragments drive. The
 * steps do nothing here; a page that shows them overrides them.
 */
public abstract class BaseUpsellActivity extends MDActivity {

    public void showSizeFragment() {
    }

    public void showDepthFragment() {
    }

    public void setSize(SizeF info) {
    }

    public void submitProduct() {
    }

    /** the target size chosen on the size step */
    public void setTargetSize(SizeF size) {
        setSize(size);
    }

    /** size step done, the depth step follows */
    public void goToNextPage() {
        showDepthFragment();
    }

    /** last step done */
    public void finishDesign() {
        submitProduct();
    }
}
