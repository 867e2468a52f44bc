/*
 * Draws a greeting card as three stacked children of a FrameLayout: the photo, centre-cropped, at
 * the back; the design picture, fit-centred, over it; and the greeting text along the bottom edge.
 * setTemplate loads the design picture, sets the cart card's text or the template's default
 * caption and then calls refreshPhoto. refreshPhoto looks up the cart's card for the template on
 * every call, so it always shows what the cart holds now; before setTemplate there is no template
 * and no photo is shown.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.cardview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageLoadingListener2;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.imageloader.LoadFailure;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;

/**
 * A greeting card as designed: the design's picture, the photo the user put into it (from the
 * card cart) and the greeting text.
 */
public class CardView extends FrameLayout {

    /**
     * Lets the caller react once the photo has loaded or failed, or at once when there is none.
     */
    public interface Callback {
        void onPhotoRefreshed(boolean hasPhoto);
    }

    /**
     * The children are drawn in the order added: photo first, design over it, text on top.
     */
    private final ImageView designView;
    private final ImageView photoView;
    private final TextView textView;
    /**
     * Null until setTemplate; refreshPhoto then shows no photo.
     */
    private MDHolidayCardTemplate template;

    public CardView(Context context) {
        this(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        photoView = new ImageView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        designView = new ImageView(context);
        designView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(designView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public MDHolidayCardTemplate getTemplate() {
        return template;
    }

    public void setTemplate(MDHolidayCardTemplate template) {
        this.template = template;
        // A design without an image URL leaves designView showing whatever it showed before.
        if (template.getImageUrl() != null) {
            ImageLoader.getInstance().displayIntoView(template.getImageUrl(), designView, new ImageOptions.Builder().build());
        }
        MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateId());
        // The card's own text wins; a card with null text shows the template's default caption.
        textView.setText(item != null && item.getText() != null ? item.getText()
                : template.getHolidayCardTemplateCaptionSlot().defaultText);
        // Refreshes without fade and without a callback.
        refreshPhoto(false, null);
    }

    /**
     * Shows the photo the cart holds for this card's design (none: the design alone). The
     * callback, when given, hears whether there is a photo once it is shown.
     */
    public void refreshPhoto(boolean animated, final Callback callback) {
        MDHolidayCardCart.CardItem item = template == null ? null
                : MDHolidayCardCart.getInstance().getItemByTemplateID(template.getTemplateId());
        final MDHolidayCardCart.PhotoItem photo = item == null ? null : item.getPhotoItem();
        // No card, no photo or a photo without a preview address clears the photo view and reports
        // false right away, without loading anything.
        if (photo == null || photo.preview == null) {
            photoView.setImageDrawable(null);
            if (callback != null) {
                callback.onPhotoRefreshed(false);
            }
            return;
        }
        if (animated) {
            // Hiding the view first makes the fade to full opacity on completion visible; without
            // animation the view keeps its current alpha until then.
            photoView.setAlpha(0f);
        }
        ImageLoader.getInstance().displayIntoViewWithListener(photo.preview, photoView, new ImageOptions.Builder().build(), new ImageLoadingListener2() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Every successful load fades to full opacity over 250 ms, animated or not.
                photoView.animate().alpha(1f).setDuration(250).start();
                if (callback != null) {
                    callback.onPhotoRefreshed(true);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, LoadFailure failReason) {
                // On failure the alpha is restored at once, so a view hidden for the fade does not
                // stay invisible.
                photoView.setAlpha(1f);
                if (callback != null) {
                    callback.onPhotoRefreshed(false);
                }
            }
        });
    }
}
