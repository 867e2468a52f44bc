/*
 * Shows a mask as three stacked layers: the user's photo at the bottom, the mask picture over it,
 * and a caption pinned to the bottom edge. State comes in through setupMask or update, and
 * applyMask and bindTemplate both go through update. Each of these stores the template, item and
 * caption and then redraws the mask picture, background colour and caption (update also redraws
 * the photo). The caption's layout bounds come from maskWidth/maskHeight scaled by the template's
 * text slot. getCachedBmpOfView renders whatever is drawn at that moment into a bitmap.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.mask.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;

/**
 * A mask on the design, preview and text pages: the mask picture in its colour, the user's photo
 * and the caption in the design's text slot. A tap on the photo asks the page for a photo.
 */
public class McMaskView extends FrameLayout {

    /** Told when a picked photo was put on the mask (the picker's load listener). */
    public interface MaskListener {
    }

    /**
     * onPhotoClick receives the id of the template's first photo slot, or an empty string when
     * there is no template or it has no photo slots.
     */
    public interface PhotoCallback {
        void onPhotoClick(String slotId);

        void onBackClick();
    }

    /** The caption of the mask, laid out in its slot. */
    public class CaptionView extends TextView {
        /**
         * Starts centred at 18sp; setCaptionAlign and updateCaptionText can later replace the
         * gravity and the size.
         */
        CaptionView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
        }

        /** Lays the text out in the caption slot: what fits, and whether some was cut. */
        public CaptionLayout.CaptionLayoutResult layoutCaption(MaskCaption caption, String text, FontStyle font) {
            CaptionLayout layout = new CaptionLayout();
            layout.text = text;
            layout.font = font;
            layout.fontSize = getTextSize();
            // template is the enclosing McMaskView's field, so the slot is the one from the last
            // setupMask or update call.
            MaskSlot slot = template != null ? template.getSlot() : null;
            layout.config = slot;
            // Slot width and height are fractions of the mask size, e.g. slot.width 0.5 with
            // maskWidth 600 gives 300px; without a slot the whole mask size is used.
            float w = slot != null ? slot.width * maskWidth : maskWidth;
            float h = slot != null ? slot.height * maskHeight : maskHeight;
            // A size of zero or less (maskWidth/maskHeight never set) falls back to the TextView's
            // own current size, which is still 0 before layout.
            layout.bounds = new RectF(0, 0, w > 0 ? w : getWidth(), h > 0 ? h : getHeight());
            layout.autoFit = true;
            return layout.layout();
        }
    }

    /**
     * Set by callers; used for the caption bounds and as the bitmap size before the view is laid
     * out.
     */
    public int maskWidth;
    public int maskHeight;
    public int viewWidth;
    public int viewHeight;
    public boolean editMode;
    public boolean isPreview;
    public boolean isEditable = true;
    /**
     * Checked on each photo tap; when false, taps are not reported to the callback.
     */
    public boolean isInteractive = true;

    private final ImageView maskImage;
    private final ImageView photoImage;
    private final CaptionView captionView;
    private MaskTemplate template;
    private MaskItem item;
    private MaskCaption caption;
    /**
     * Replaced by every setupMask and update call; read back through getMaskType.
     */
    private int maskType = 1;
    private PhotoCallback callback;

    public McMaskView(Context context) {
        super(context);
        // Children are added bottom to top, so the mask picture is drawn over the photo and the
        // caption over both.
        photoImage = new ImageView(context);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        maskImage = new ImageView(context);
        maskImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(maskImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        captionView = new CaptionView(context);
        addView(captionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        photoImage.setOnClickListener(v -> {
            if (callback != null && isInteractive) {
                // Always reports the first photo slot, even when the template has several.
                callback.onPhotoClick(template != null && !template.getPhotoSlots().isEmpty()
                        ? template.getPhotoSlots().get(0).id : "");
            }
        });
    }

    public void setCallBack(PhotoCallback callback) {
        this.callback = callback;
    }

    /** The preview of a design with the caption it has (pager). */
    public void setupMask(int category, MaskCaption caption, MaskTemplate template) {
        // Unlike update, item and photo are left as they were, so showTemplate's background colour
        // still comes from the previous item.
        this.maskType = category;
        this.template = template;
        this.caption = caption;
        showTemplate();
        showCaption();
    }

    /** The mask of the item on the design (design page). */
    public void update(int maskType, MaskItem item, MaskTemplate template) {
        this.maskType = maskType;
        this.item = item;
        this.template = template;
        // The caption comes from the item; a null item leaves a null caption, and showCaption then
        // falls back to the slot's text.
        this.caption = item != null ? item.getCaption() : null;
        showTemplate();
        showPhoto();
        showCaption();
    }

    /** A photo was put on the item. */
    public void applyMask(int maskType, MaskItem item, MaskTemplate template) {
        update(maskType, item, template);
    }

    /** The text page shows the mask picture with the item. */
    public void bindTemplate(String maskImageUrl, MaskItem item, MaskTemplate template) {
        // Takes the mask type from the template when there is one, otherwise keeps the current
        // type.
        update(template != null ? template.getMaskType() : maskType, item, template);
    }

    private void showTemplate() {
        // With no template or no image URL, maskImage keeps whatever it showed before.
        if (template != null && !TextUtils.isEmpty(template.getMaskImage())) {
            ImageLoader.getInstance().displayIntoView(template.getMaskImage(), maskImage, new ImageOptions.Builder().build());
        }
        String color = item != null ? item.getSelectedColor() : null;
        // An empty or null colour gives a transparent background; otherwise the item's colour
        // string is parsed, e.g. "#FF0000".
        setBackgroundColor(TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color));
    }

    private void showPhoto() {
        // Only the item's first cart item is shown; without one the photo is cleared.
        MDCart.MDCartItem cartItem = item != null ? item.getCartItem(0) : null;
        if (cartItem != null) {
            ImageLoader.getInstance().displayIntoView(cartItem.getPreview(), photoImage, new ImageOptions.Builder().build());
        } else {
            photoImage.setImageDrawable(null);
        }
    }

    private void showCaption() {
        MaskSlot slot = template != null ? template.getSlot() : null;
        // Order of precedence: the caption's non-empty text, then the slot's default text, then
        // empty; e.g. a caption with "" and a slot text "Hello" shows "Hello".
        String text = caption != null && !TextUtils.isEmpty(caption.getText()) ? caption.getText()
                : (slot != null ? slot.text : "");
        captionView.setText(text);
        // Hidden when the template has no text slot or the caption is switched off; a null caption
        // with a slot stays visible.
        captionView.setVisibility(slot == null || (caption != null && !caption.isShown()) ? GONE : VISIBLE);
        // Without a caption colour, the text keeps its previous colour.
        if (caption != null && !TextUtils.isEmpty(caption.getColor())) {
            setCaptionColor(caption.getColor());
        }
    }

    public void updateCaptionText(String text, CaptionLayout.CaptionLayoutResult result) {
        // Intended to receive the result of CaptionView.layoutCaption: the fitted text wins over
        // the raw text, and the fitted size is applied in pixels only when it is positive.
        captionView.setText(result != null && result.fittedText != null ? result.fittedText : text);
        if (result != null && result.textSize > 0) {
            captionView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, result.textSize);
        }
    }

    public void setCaptionColor(String hex) {
        // A malformed colour string is logged and the text colour stays unchanged.
        try {
            captionView.setTextColor(Color.parseColor(hex));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setCaptionFont(FontStyle font) {
        if (font != null && font.getTypeface() != null) {
            captionView.setTypeface(font.getTypeface());
        }
    }

    public void setCaptionAlign(MDBaseCaption.TextAlign align) {
        if (align != null) {
            captionView.setGravity(MDBaseCaption.TextAlign.getGravity(align));
        }
    }

    public CaptionView getCaptionView() {
        return captionView;
    }

    public MaskCaption getMaskCaption() {
        return caption;
    }

    public MaskTemplate getMaskTemplate() {
        return template;
    }

    public int getMaskType() {
        return maskType;
    }

    /** The mask as drawn now (the picture added to the cart's preview). */
    public Bitmap getCachedBmpOfView() {
        // Before layout the width and height are 0, so maskWidth/maskHeight are used instead,
        // clamped to at least 1 because createBitmap rejects zero sizes; e.g. with both at 0 the
        // result is a 1×1 bitmap.
        int w = getWidth() > 0 ? getWidth() : Math.max(1, maskWidth);
        int h = getHeight() > 0 ? getHeight() : Math.max(1, maskHeight);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }
}
