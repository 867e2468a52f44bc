package com.zalrolix.screens.mydeals.upsell.product.mug.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mug.template.MugTemplate;

/**
 * A mug on the design page: the design picture over the user's photo.
 */
public class MugView extends FrameLayout {

    /** Told when a picked photo was loaded into the view. */
    public interface LoadListener {
        void onLoaded(MugView view);
    }

    /** A tap on the mug (the page opens the photo picker). */
    public interface Callback {
        void onPhotoClick(MugView view);
    }

    /** Told when the mug's photo was loaded. */
    public interface Listener extends LoadListener {
    }

    private final ImageView photoImage;
    private final ImageView designImage;
    private String templateId;

    public MugView(Context context) {
        super(context);
        photoImage = new ImageView(context);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        designImage = new ImageView(context);
        designImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(designImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the design of the mug item at the given size; a tap goes to the callback. */
    public void initialize(Context context, MugItem item, MugTemplate template, int width, int height,
                           final Callback callback, Listener listener) {
        this.templateId = template.getKey();
        setLayoutParams(new LayoutParams(width, height));
        if (!TextUtils.isEmpty(template.getImageUrl())) {
            ImageLoader.getInstance().displayIntoView(template.getImageUrl(), designImage, new ImageOptions.Builder().build());
        }
        if (callback != null) {
            setOnClickListener(v -> callback.onPhotoClick(MugView.this));
        }
        refresh(false, listener);
    }

    public String getTemplateId() {
        return templateId;
    }

    /** True once the design has a photo. */
    public boolean hasImage() {
        MugItem item = MugItemManager.getInstance().getItem(templateId);
        return item != null && !item.getCartItems().isEmpty();
    }

    /** Shows the design's photo; picked = a photo was just picked for it. */
    public void refresh(boolean picked, LoadListener listener) {
        MugItem item = MugItemManager.getInstance().getItem(templateId);
        MDCart.MDCartItem cartItem = item != null && !item.getCartItems().isEmpty() ? item.getCartItems().get(0) : null;
        if (cartItem != null) {
            ImageLoader.getInstance().displayIntoView(cartItem.getPreview(), photoImage, new ImageOptions.Builder().build());
        }
        if (listener != null && picked) {
            listener.onLoaded(this);
        }
    }
}
