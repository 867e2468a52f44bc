package com.zalrolix.screens.mydeals;

import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.screens.mydeals.upsell.ProductType;

/**
 * The placement of a photo in one named slot of a deal product: the slot's display size (capacity),
 * the smallest size the crop may take (minimum, in print units) and the part of the slot that shows.
 */
public class DefaultPhotoEditHelper extends MDPhotoEditHelper {
    protected String slotName;
    protected SizeF minimumSize;
    protected RectF visibleRect;

    public DefaultPhotoEditHelper() {
        super();
    }

    public DefaultPhotoEditHelper(String slotName, SizeF minimum, SizeF capacity, RectF visibleRect, BitmapSize bitmap) {
        this();
        this.slotName = slotName;
        this.minimumSize = minimum;
        this.visibleRect = visibleRect;
        if (bitmap != null) {
            setBitmapSize(bitmap);
            setOriginalBitmapSize(bitmap);
        }
        if (capacity != null) {
            setDisplaySize(capacity);
        }
    }

    public DefaultPhotoEditHelper(String slotName, float minimumWidth, float minimumHeight, SizeF capacity,
                                  RectF visibleRect, BitmapSize bitmap) {
        this(slotName, new SizeF(minimumWidth, minimumHeight), capacity, visibleRect, bitmap);
    }

    /** The product the photo is placed on. */
    protected ProductType productType;

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public String getSlotName() {
        return slotName;
    }

    public SizeF getMinimumSize() {
        return minimumSize;
    }
}
