/*
 * Builds PCUView previews of a dynamic item from the current template. buildPcuLayers turns the
 * template layout, the item's layout, background and photos, and the loaded product config into
 * named ImageSlots sized in pixels to fit the overlay area. createView wraps the item in a PCUView
 * set up with such slots. The three list methods return the paint layer, slot and mask names of
 * one layout. All of them read DynamicTemplateManager and DynamicItemManager state, so the
 * template id must be set and configs loaded first.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.DynamicLayoutBackground;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.LayerItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.TemplateKind;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public class DynamicViewBuilder {

    private static final String LOG_TAG = "b";

    protected static DynamicViewBuilder instance = null;

    private String editSlotName;

    protected DynamicViewBuilder() {

    }

    public static DynamicViewBuilder getInstance() {
        if (instance == null) {
            instance = new DynamicViewBuilder();
        }
        return instance;
    }

    public void setEditSlotName(String name) {
        // the editSlotName wil be set to null after you called function createView
        editSlotName = name;
    }

    /**
     * Returns null for an empty item id or when DynamicItemManager yields no item. The caption
     * flag is written into the caller's state object, so that object keeps the value from the last
     * view built.
     */
    public PCUView createView(Context context, String itemId, HashMap<String, PCUView.ImageSlot> imageSlots,
                              ArrayList<String> imageLayerIds, ArrayList<String> paintLayerIds, final PCUView.ViewState state, PCUView.PCUViewListener listener) {

        if (TextUtils.isEmpty(itemId)) {
            ScreenLog.error(LOG_TAG, "template id == null!");
            return null;
        }
        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemId);
        if (item == null) {
            return null;
        }

        CaptionLayout caption = DynamicTemplateManager.getInstance().getTemplateLayer(item.getLayerCode());

        PCUView pcuView = new PCUView(context);
        pcuView.setEditSlotName(editSlotName);
        // Cleared right after use so the name applies to this one view only.
        editSlotName = null;
        pcuView.setItem(item);

        // Needs a config for the current template; PBTemplate, DynamicTemplateV2 and FGTemplate
        // show the caption, and every other type hides it.
        TemplateKind.TemplateType type = DynamicTemplateManager.getInstance().getCurrentTemplateType();
        switch (type) {
            case PBTemplate:
            case DynamicTemplateV2:
            case FGTemplate:
                // 显示captionLabel
                state.showCaption = true;
                pcuView.setup(context, imageSlots, imageLayerIds, paintLayerIds, state, listener);
                break;
            default:
                state.showCaption = false;
                pcuView.setup(context, imageSlots, imageLayerIds, paintLayerIds, state, listener);
                break;
        }
        return pcuView;
    }

    /**
     * The item's layer code and layout key must resolve to a layout through findLayerItem, since
     * the layout is read directly. All entries share one map keyed by name, so a paint layer or
     * slot named like a fixed key such as "sample" replaces the earlier entry.
     */
    public HashMap<String, PCUView.ImageSlot> buildPcuLayers(String itemId, String overlay, int overlayLayoutWidth, int overlayLayoutHeight, UpsellTemplate layout) {

        DynamicItem item = DynamicItemManager.getInstance().getOrCreateItem(itemId);
        if (null == item)
            return null;

        DynamicTemplateManager.ProductConfig config = DynamicTemplateManager.getInstance().getCurrentConfig();

        DynamicLayout layer = DynamicTemplateManager.getInstance().findLayerItem(item.getLayerCode(), item.getLayoutKey());

        DynamicLayoutBackground background = layer.getBackground(item.getBackgroundKey());

        HashMap<String, PCUView.ImageSlot> imageSlots = new HashMap<>();

        // Bleed enlarges the rect by a fixed fraction of its size, split over both sides: a
        // 700-wide rect gets an extraW of about 60, so the slots below are 760 wide before scaling
        // and start 30 left of rect.left.
        float extraW = layer.hasBleed() ? (0.08571429f * layout.rects.width()) : 0;
        float extraH = layer.hasBleed() ? (0.08571429f * layout.rects.height()) : 0;

        RectF rect = new RectF(layout.rects);

        // The offsets centre the scaled layout in the overlay area: with a scale of 1.08, a 1000
        // by 1000 layout in 1080 by 1920 gives offsetX 0 and offsetY 420.
        float scale = DeviceUtils.getScaleForFitCenter(overlayLayoutWidth, overlayLayoutHeight, layout.width, layout.height);
        int offsetX = (int) ((overlayLayoutWidth - layout.width * scale) / 2);
        int offsetY = (int) ((overlayLayoutHeight - layout.height * scale) / 2);

        // The overlay keeps width and height at -1 with zero margins and records the layout's
        // unscaled size in position.
        PCUView.ImageSlot overlaySlot = new PCUView.ImageSlot();
        overlaySlot.width = -1;
        overlaySlot.height = -1;
        overlaySlot.leftMargin = 0;
        overlaySlot.topMargin = 0;
        overlaySlot.uri = overlay;
        overlaySlot.position = new Point(layout.width, layout.height);
        imageSlots.put("overlay", overlaySlot);

        PCUView.ImageSlot overlayLayoutSlot = new PCUView.ImageSlot();
        overlayLayoutSlot.width = (int) (layout.width * scale);
        overlayLayoutSlot.height = (int) (layout.height * scale);
        overlayLayoutSlot.leftMargin = offsetX;
        overlayLayoutSlot.topMargin = offsetY;
        // Each corner radius is multiplied by the same fit scale as the layout.
        overlayLayoutSlot.corners = new float[layout.cornerRadii.length];
        for (int i = 0; i < layout.cornerRadii.length; i++) {
            overlayLayoutSlot.corners[i] = layout.cornerRadii[i] * scale;
        }
        imageSlots.put("overlay_layout", overlayLayoutSlot);

        // Sample, mask, background and foreground share the same bled and scaled geometry, so a
        // change to one must be made to all four to keep them aligned. Background and foreground
        // keep no uri when the item's background key matches nothing.
        PCUView.ImageSlot sampleSlot = new PCUView.ImageSlot();
        sampleSlot.width = (int) ((rect.width() + extraW) * scale);
        sampleSlot.height = (int) ((rect.height() + extraH) * scale);
        sampleSlot.leftMargin = (int) ((rect.left - extraW / 2) * scale);
        sampleSlot.topMargin = (int) ((rect.top - extraH / 2) * scale);
        sampleSlot.uri = layer.getSampleImage();
        imageSlots.put("sample", sampleSlot);

        PCUView.ImageSlot maskSlot = new PCUView.ImageSlot();
        maskSlot.width = (int) ((rect.width() + extraW) * scale);
        maskSlot.height = (int) ((rect.height() + extraH) * scale);
        maskSlot.leftMargin = (int) ((rect.left - extraW / 2) * scale);
        maskSlot.topMargin = (int) ((rect.top - extraH / 2) * scale);
        maskSlot.uri = layer.getMaskImage();
        imageSlots.put("mask_layer", maskSlot);

        PCUView.ImageSlot backgroundSlot = new PCUView.ImageSlot();
        backgroundSlot.width = (int) ((rect.width() + extraW) * scale);
        backgroundSlot.height = (int) ((rect.height() + extraH) * scale);
        backgroundSlot.leftMargin = (int) ((rect.left - extraW / 2) * scale);
        backgroundSlot.topMargin = (int) ((rect.top - extraH / 2) * scale);
        if (null != background)
            backgroundSlot.uri = background.backgroundImage;
        imageSlots.put("background", backgroundSlot);

        PCUView.ImageSlot foregroundSlot = new PCUView.ImageSlot();
        foregroundSlot.width = (int) ((rect.width() + extraW) * scale);
        foregroundSlot.height = (int) ((rect.height() + extraH) * scale);
        foregroundSlot.leftMargin = (int) ((rect.left - extraW / 2) * scale);
        foregroundSlot.topMargin = (int) ((rect.top - extraH / 2) * scale);
        if (null != background)
            foregroundSlot.uri = background.foregroundImage;
        imageSlots.put("foreground", foregroundSlot);

        // Paint layers are placed as fractions of the sample slot, with sizes rounded up and
        // margins truncated: a 760-wide sample with widthRatio 0.5 and leftRatio 0.25 gives 380
        // and 190.
        for (LayerItem paint : layer.getPaintLayers()) {
            PCUView.ImageSlot p = new PCUView.ImageSlot();
            p.width = (int) Math.ceil(sampleSlot.width * paint.widthRatio);
            p.height = (int) Math.ceil(sampleSlot.height * paint.heightRatio);
            p.leftMargin = (int) (paint.leftRatio * sampleSlot.width);
            p.topMargin = (int) (paint.topRatio * sampleSlot.height);
            // A paint layer without its own image shows its first option, so options must then be
            // non-empty.
            if (TextUtils.isEmpty(paint.image)) {
                p.uri = paint.options.get(0).image;
            } else {
                p.uri = paint.image;
            }
            imageSlots.put(paint.name, p);
        }

        for (DynamicSlot slot : layer.getSlots()) {

            // a slot may show the photo of its source slot unless that is ignored
            String slotName = TextUtils.isEmpty(slot.sourceSlotName) || slot.ignoreSourceSlot ? slot.name : slot.sourceSlotName;

            PCUView.ImageSlot s = new PCUView.ImageSlot();
            // The first photo bound to slotName supplies the edit info; uri and imagePath come
            // from the cart item only when one exists for that name.
            for (DynamicPhoto photo : item.getPhotos()) {
                if (TextUtils.equals(slotName, photo.getSlotName())) {
                    MDCart.MDCartItem photoItem = item.getCartItem(slotName);
                    if (null != photoItem) {
                        s.uri = photoItem.getPreview();
                        s.imagePath = photoItem.getItemId();
                    }
                    s.imageMeta = photo.getEditInfo();
                    break;
                }
            }

            // A slot with the same name in the item's adjusted slots overrides the template
            // geometry; otherwise the template ratios apply, both relative to the sample slot.
            DynamicSlot target = CollectionsKt.firstOrNull(item.getAdjustedSlots(), new Function1<DynamicSlot, Boolean>() {
                @Override
                public Boolean invoke(DynamicSlot newSlot) {
                    return slot.name.equals(newSlot.name);
                }
            });

            if (target != null) {
                s.width = (int) Math.ceil(sampleSlot.width * target.widthRatio);
                s.height = (int) Math.ceil(sampleSlot.height * target.heightRatio);
                s.leftMargin = (int) (target.leftRatio * sampleSlot.width);
                s.topMargin = (int) (target.topRatio * sampleSlot.height);
            } else {
                s.width = (int) Math.ceil(sampleSlot.width * slot.widthRatio);
                s.height = (int) Math.ceil(sampleSlot.height * slot.heightRatio);
                s.leftMargin = (int) (slot.leftRatio * sampleSlot.width);
                s.topMargin = (int) (slot.topRatio * sampleSlot.height);
            }

            s.corners = new float[slot.cornerRadii.length];
            s.slotKey = slot.name;
            s.fitMode = slot.fitMode;
            s.alignMode = slot.alignMode;
            s.sourceSlotName = slot.sourceSlotName;
            s.ignoreSourceSlot = slot.ignoreSourceSlot;
            s.shapeStyle = slot.shapeStyle;
            s.borderStyle = slot.borderStyle;

            for (int i = 0; i < slot.cornerRadii.length; i++) {
                s.corners[i] = slot.cornerRadii[i] * scale;
            }

            // dpi takes the config's ppi when positive, and is replaced by 1 for slots with fixed
            // pixel sizes.
            if (config != null && config.ppi > 0) {
                s.dpi = config.ppi;
            }

            // Fixed pixel sizes are scaled by fgBlurRatio: 2000 by 1500 with a ratio of 0.5 gives
            // a position of 1000 by 750.
            if (config != null && slot.pixelWidth > 0 && slot.pixelHeight > 0) {
                s.dpi = 1;
                s.position = new Point((int) (slot.pixelWidth * config.fgBlurRatio), (int) (slot.pixelHeight * config.fgBlurRatio));
            } else {
                // Otherwise the product's width and height strings are parsed, so a non-numeric
                // value throws NumberFormatException. A width of "12" with widthRatio 0.5 gives 6,
                // which is then multiplied by fgBlurRatio when that differs from 1. Without a
                // product, position stays unset.
                UpsellProductFactory.ProductConfig productConfig = item.getProduct();
                if (productConfig != null) {

                    float productWidth = Float.parseFloat(productConfig.getWidth());
                    float productHeight = Float.parseFloat(productConfig.getHeight());

                    // 根据比例转换完整宽高数据
                    float width = productWidth * slot.widthRatio;
                    float height = productHeight * slot.heightRatio;

                    if (config != null && Float.compare(config.fgBlurRatio, 1f) != 0) {
                        width = width * config.fgBlurRatio;
                        height = height * config.fgBlurRatio;
                        s.position = new Point((int) width, (int) height);
                    } else {
                        s.position = new Point((int) width, (int) height);
                    }
                }
            }

            // The hint icon is 40dp square, converted to pixels with the application context.
            s.hintIconWidth = DeviceUtils.dipToPixels(AppContext.getApplication(), 40);
            s.hintIconHeight = DeviceUtils.dipToPixels(AppContext.getApplication(), 40);

            s.hintText = AppContext.getApplication().getString(AppResources.StringIds.slotHint);
            s.hintTextColor = ContextCompat.getColor(AppContext.getApplication(), AppResources.ColorIds.slotHintText);
            s.hintBackgroundColor = ContextCompat.getColor(AppContext.getApplication(), AppResources.ColorIds.slotHintBackground);

            // fg-style templates use their own hint icon
            if (config != null && config.isFgStyle) {
                s.hintIconRes = AppResources.DrawableIds.slotHintIcon;
            }

            imageSlots.put(slot.name, s);
        }

        return imageSlots;
    }

    /**
     * The first argument is passed to findLayerItem as the layer code. Returns null when no layout
     * matches; otherwise returns the paint layer names in the order getPaintLayers gives, possibly
     * empty.
     */
    public ArrayList<String> getLayerIds(String templateId, String layerId) {
        DynamicLayout layer = DynamicTemplateManager.getInstance().findLayerItem(templateId, layerId);
        if (null == layer) {
            return null;
        }
        ArrayList<String> tags = new ArrayList<>();
        for (LayerItem item : layer.getPaintLayers()) {
            tags.add(item.name);
        }
        return tags;
    }

    /**
     * Same lookup as getLayerIds, listing slot names instead.
     */
    public ArrayList<String> getLayerKeys(String templateId, String layerId) {
        DynamicLayout layer = DynamicTemplateManager.getInstance().findLayerItem(templateId, layerId);
        if (null == layer) {
            return null;
        }

        ArrayList<String> tags = new ArrayList<>();
        for (DynamicSlot slot : layer.getSlots()) {
            tags.add(slot.name);
        }
        return tags;
    }

    /**
     * Same lookup, listing mask names.
     */
    public ArrayList<String> getMaskNames(String templateId, String layerId) {
        DynamicLayout layer = DynamicTemplateManager.getInstance().findLayerItem(templateId, layerId);
        if (null == layer) {
            return null;
        }

        ArrayList<String> tags = new ArrayList<>();
        for (MaskSlot mask : layer.getMasks()) {
            tags.add(mask.name);
        }
        return tags;
    }

}
