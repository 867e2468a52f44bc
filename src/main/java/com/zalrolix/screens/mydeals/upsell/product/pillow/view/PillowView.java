/*
 * Shows a pillow design over the user's photo, with the photo in a touch view below and the design
 * picture on top. The design comes from PriceManager by template id. The photo is the first cart
 * item of that template's PillowItem in PillowItemManager, so refresh must be called after the
 * item changes for the view to follow it. Listener callbacks report construction, window attach
 * and detach, and picked photos. Gestures on the photo need both the editable and the touch flag.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alnoro.jallator.workflow.pages.edit.ImageTouchView;
import com.zalrolix.common.MDCart;
import com.zalrolix.imageloader.ImageLoader;
import com.zalrolix.imageloader.ImageOptions;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemManager;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

/**
 * A pillow on the design page: the design picture with the user's photo in it (an ImageTouchView
 * the user can move and zoom while the view is editable).
 */
public class PillowView extends FrameLayout {

    /** Told when a picked photo was loaded into the view. */
    public interface LoadListener {
        /**
         * A default no-op, so implementers override only what they need.
         */
        default void onLoaded(PillowView view) {
        }
    }

    /** The view's life on the design page. */
    public interface Listener extends LoadListener {
        default void onReady(PillowView view) {
        }

        default void onAttached(PillowView view) {
        }

        default void onDetached(PillowView view) {
        }

        default void onUpdated(PillowView view) {
        }
    }

    /** What the photo picker did for the view. */
    public interface SelectionListener extends LoadListener {
        /**
         * Unlike Listener, these three have no defaults, so each implementation must handle all of
         * them.
         */
        void onPicked(PillowView view);

        void onCleared(PillowView view);

        void onDismissed(PillowView view);
    }

    public interface Callback {
        void onPrepared(PillowView view);

        void onReady(PillowView view);

        default void onDetached(PillowView view) {
        }
    }

    /** editable, touchable, shows the edit button, shows the frame. */
    public static class Options {
        public final boolean editable;
        public final boolean touchable;
        public final boolean editButton;
        public final boolean frame;

        public Options(boolean editable, boolean touchable, boolean editButton, boolean frame) {
            this.editable = editable;
            this.touchable = touchable;
            this.editButton = editButton;
            this.frame = frame;
        }
    }

    /**
     * The same four flags as Options under another type name.
     */
    public static class Flags extends Options {
        public Flags(boolean editable, boolean touchable, boolean editButton, boolean frame) {
            super(editable, touchable, editButton, frame);
        }
    }

    private final ImageView designView;
    private final ImageTouchView photoView;
    private String templateId;
    private boolean editable;
    private boolean interactive;
    private boolean touchEnabled;
    private Listener listener;
    private OnClickListener editClickListener;

    public PillowView(Context context, PillowTemplate template, int width, int height, Options options, Listener listener) {
        super(context);
        this.listener = listener;
        // Added first so it sits below the design picture, since a FrameLayout draws later
        // children on top.
        photoView = new ImageTouchView(context);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        designView = new ImageView(context);
        // FIT_CENTER keeps the whole design visible, while the photo below uses CENTER_CROP to
        // fill the view.
        designView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(designView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setLayoutParams(new LayoutParams(width, height));
        // Gestures are not switched on here. Only setTouchEnabled, directly or through
        // setInteractive, applies them to the photo view.
        editable = options.editable;
        touchEnabled = options.touchable;
        // Loads the design and the photo before onReady, so the listener gets a view that is
        // already filled.
        reloadDesign(template != null ? template.getId() : null);
        if (listener != null) {
            listener.onReady(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAttached(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onDetached(this);
        }
    }

    /** Shows the design of that id and the photo its pillow has. */
    public void reloadDesign(String templateId) {
        this.templateId = templateId;
        PillowTemplate template = PriceManager.getInstance().getTemplate(templateId);
        // Without a design URL the design view is not cleared and keeps any picture it already
        // had.
        if (template != null && !TextUtils.isEmpty(template.getImageUrl())) {
            ImageLoader.getInstance().displayIntoView(template.getImageUrl(), designView, new ImageOptions.Builder().build());
        }
        refresh(templateId);
    }

    /** Shows the photo of the pillow of that design. */
    public void refresh(String templateId) {
        this.templateId = templateId;
        PillowItem item = PillowItemManager.getInstance().getItem(templateId);
        // Only the first cart item is shown. With no item or no cart item the photo is cleared, so
        // an earlier picture does not stay.
        MDCart.MDCartItem cartItem = item != null ? item.getCartItem(0) : null;
        if (cartItem != null) {
            ImageLoader.getInstance().displayIntoView(cartItem.getPreview(), photoView, new ImageOptions.Builder().build());
        } else {
            photoView.setImageDrawable(null);
        }
    }

    /** A photo was picked for the view: it is shown and the listener told. */
    public void refresh(boolean picked, LoadListener loadListener) {
        refresh(templateId);
        if (loadListener != null) {
            // onLoaded goes to the passed listener every time, while onUpdated goes to the view's
            // own listener only when a photo was picked.
            loadListener.onLoaded(this);
        }
        if (listener != null && picked) {
            listener.onUpdated(this);
        }
    }

    public void resize(int width, int height, String templateId) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Without layout params the size is left unchanged, but the photo is still refreshed.
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
        refresh(templateId);
    }

    public boolean hasImage() {
        PillowItem item = PillowItemManager.getInstance().getItem(templateId);
        return item != null && item.getCartItem(0) != null;
    }

    public ImageTouchView getImageTouchView() {
        return photoView;
    }

    public boolean isEditing() {
        // True only when the view is editable and the pillow has a cart item.
        return editable && hasImage();
    }

    public void setEditable(boolean editable) {
        // Does not change gestures by itself. Call setTouchEnabled afterwards for the change to
        // reach the photo view.
        this.editable = editable;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        setTouchEnabled(interactive);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
        // Both flags must hold. For example, enabled true with editable false keeps gestures off.
        photoView.setGestureEnabled(enabled && editable);
    }

    public void setSelected(boolean selected, Object unused) {
        setSelected(selected);
    }

    public void setOnEditClickListener(OnClickListener l) {
        editClickListener = l;
        // setOnPillowClickListener sets the same listener on designView, so whichever of the two
        // is called last is the one kept.
        designView.setOnClickListener(l);
    }

    public void setOnFrameClickListener(OnClickListener l) {
        // Listens on the PillowView itself rather than on one of its children.
        setOnClickListener(l);
    }

    public void setOnPillowClickListener(OnClickListener l) {
        designView.setOnClickListener(l);
    }

    public void setOnImageClickListener(ImageTouchView.OnImageClickListener l) {
        // Taps on the photo are reported through the touch view's own listener.
        photoView.setImageOnClickListener(l);
    }
}
