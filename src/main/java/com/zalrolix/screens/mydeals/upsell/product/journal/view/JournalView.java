/*
 * Stacks two full-size images: the user's photo, cropped to fill, and over it the design picture,
 * fitted whole. The design image is loaded once from the template in TemplateCache. The photo
 * comes from the preview of the first cart item of the item JournalItemManager keeps for the same
 * template id, and refresh reloads that photo and can report it to a listener.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItemManager;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalTemplate;

/**
 * A journal on the design page: the design picture over the user's photo.
 */
public class JournalView extends FrameLayout {

    /** Told when a picked photo was loaded into the view. */
    public interface LoadListener {
        void onLoaded(JournalView view);
    }

    private final ImageView photoImage;
    private final ImageView designImage;
    private final String templateId;

    public JournalView(Context context, String templateId) {
        super(context);
        this.templateId = templateId;
        photoImage = new ImageView(context);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added first, so the design picture is drawn over it.
        addView(photoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        designImage = new ImageView(context);
        designImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(designImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        JournalTemplate template = TemplateCache.getJournalTemplate(templateId);
        // With no template, or an empty image URL, the design image stays blank.
        if (template != null && !TextUtils.isEmpty(template.getImageUrl())) {
            ImageLoader.getInstance().displayIntoView(template.getImageUrl(), designImage, new ImageOptions.Builder().build());
        }
        // Shows a photo the item already has, without telling any listener.
        refresh(false, null);
    }

    public String getTemplateId() {
        return templateId;
    }

    /** True once the design has a photo. */
    public boolean hasImage() {
        JournalItem item = JournalItemManager.getInstance().getItem(templateId);
        // Same test as the design page's hasSelectedPhotos: the item exists and holds a cart item.
        return item != null && !item.getCartItems().isEmpty();
    }

    /** Shows the design's photo; picked = a photo was just picked for it. */
    public void refresh(boolean picked, LoadListener listener) {
        JournalItem item = JournalItemManager.getInstance().getItem(templateId);
        MDCart.MDCartItem cartItem = item != null && !item.getCartItems().isEmpty() ? item.getCartItems().get(0) : null;
        // Without an item or a cart item, the photo view is left as it was.
        if (cartItem != null) {
            ImageLoader.getInstance().displayIntoView(cartItem.getPreview(), photoImage, new ImageOptions.Builder().build());
        }
        // The listener hears only of a fresh pick, and only when one is given.
        if (listener != null && picked) {
            listener.onLoaded(this);
        }
    }
}
