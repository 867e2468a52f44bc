/*
 * Turns a blanket template and its saved item into the image layers a PCUView draws, and builds
 * that view. buildLayers fits the frame template into the view size and places the sample and mask
 * layers over the frame's rect. It then lays out one layer per template slot as fractions of the
 * mask layer, fills each from the item's photo and the shared MDCart, and sets dpi and a size from
 * the item's sku. Both createView and buildLayers return null when the template id does not
 * resolve through McBlanketTemplateCache, and the layer map has the same type as createView's
 * slots parameter.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.layout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

public class BlanketPcuBuilder {
    private static final String TAG = "a";

    private static BlanketPcuBuilder instance;
    protected BlanketPcuBuilder() {}
    public static BlanketPcuBuilder getInstance() {
        if (instance == null)
            instance = new BlanketPcuBuilder();
        return instance;
    }

    public PCUView createView(Context context, String templateId, HashMap<String, PCUView.ImageSlot> slots, ArrayList<String> matSlotIds, ArrayList<String> puffedSlotIds, PCUView.ViewState state, PCUView.PCUViewListener listener) {
        if(TextUtils.isEmpty(templateId)) {
            ScreenLog.error(TAG,"template id == null!");
            return null;
        }
        // getTemplateId gives "" for an unknown template, and getItem logs and returns null for an
        // empty id. For a known id, getItem creates a missing item, so a cached template always
        // passes this check.
        BlanketItem item = BlanketItemManager.getInstance().getItem(getTemplateId(templateId));
        if (item == null)
            return null;

        PCUView v = new PCUView(context);
        v.setup(context, slots, matSlotIds, puffedSlotIds, state, listener);
        return v;
    }

    /**
     * Produces layers keyed "overlay" (also as "overlay_layout"), "sample", "mask_layer" and one per
     * slot id. Returns null when no item resolves.
     */
    public HashMap<String, PCUView.ImageSlot> buildLayers(String templateId, String frameImageUri, int pcuViewWidth, int pcuViewHeight, final UpsellTemplate frameTemplate) {
        // A non-null item means getTemplateId found this templateId in the cache, so the template
        // lookup below finds it too unless the cache changes in between.
        BlanketItem item = BlanketItemManager.getInstance().getItem(getTemplateId(templateId));
        if (item == null)
            return null;

        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(templateId);
        HashMap<String, PCUView.ImageSlot> layers = new HashMap<>();
        /*
         * 根据毛毯模板和PCUView的视图尺寸，计算出图层的大小和位置
         * */
        // 计算图片缩放倍率和位置
        RectF rectImg = new RectF(frameTemplate.rects);

        float templateScale = DeviceUtils.getScaleForFitCenter(pcuViewWidth,pcuViewHeight,frameTemplate.width,frameTemplate.height);
        // Centers the scaled frame: a view 1080 wide, a frame 1000 wide and a scale of 0.9 give
        // (1080 - 900) / 2 = 90.
        int imgLeft = (int) ((pcuViewWidth - frameTemplate.width*templateScale) / 2);
        int imgTop = (int) ((pcuViewHeight - frameTemplate.height*templateScale) / 2);

        // 增加padding
        float paddingX_top = 0.0f;
        float paddingY_top = 0.0f;
        // Padding grows the sample and mask layers around the frame rect; without padding both
        // values stay 0 and the layers match the rect exactly.
        if (template.hasPadding())
        {
            paddingX_top = frameTemplate.rects.width() * 0.08571429f;
        }
        if (template.hasPadding())
        {
            paddingY_top = frameTemplate.rects.height() * 0.08571429f;
        }

        // Frame layer
        PCUView.ImageSlot frameLayer = new PCUView.ImageSlot();
        frameLayer.width = -1;
        frameLayer.height = -1;
        frameLayer.leftMargin = 0;
        frameLayer.topMargin = 0;
        frameLayer.uri = frameImageUri;
        // position carries the frame's unscaled size rather than a coordinate.
        frameLayer.position = new Point(frameTemplate.width, frameTemplate.height);
        layers.put("overlay", frameLayer);
        // Both keys refer to one ImageSlot object, so a change made through either key shows under
        // the other.
        layers.put("overlay_layout", frameLayer); // PCUView lays its content out in this one (the whole view, undistorted)

        // 1. sample示例图
        PCUView.ImageSlot sampleLayer = new PCUView.ImageSlot();
        sampleLayer.width = (int) ((rectImg.width()+paddingX_top) * templateScale);
        sampleLayer.height = (int) ((rectImg.height()+paddingY_top) * templateScale);
        // Half the padding goes on each side, which keeps the grown layer centered on the rect:
        // imgLeft 90, rect left 100, padding 20 and scale 0.5 give 90 + (100 - 10) * 0.5 = 135.
        sampleLayer.leftMargin = imgLeft + (int) ((rectImg.left-paddingX_top/2f) * templateScale);
        sampleLayer.topMargin = imgTop + (int) ((rectImg.top-paddingY_top/2f) * templateScale);
        sampleLayer.uri = template.getSampleUri();
        layers.put("sample", sampleLayer);

        // 2. Blanket外貌图 (mask layer)
        PCUView.ImageSlot maskLayer = new PCUView.ImageSlot();
        // The mask geometry must stay identical to the sample's, because the slot layers below are
        // sized and placed from the mask layer.
        maskLayer.width = (int) ((rectImg.width()+paddingX_top) * templateScale);
        maskLayer.height = (int) ((rectImg.height()+paddingY_top) * templateScale);
        maskLayer.leftMargin = imgLeft + (int) ((rectImg.left-paddingX_top/2f) * templateScale);
        maskLayer.topMargin = imgTop + (int) ((rectImg.top-paddingY_top/2f) * templateScale);
        maskLayer.uri = template.getMaskUri();
        layers.put("mask_layer", maskLayer);

        //Blanket photo's ImageSlot
        PCUView.ImageSlot imageLayer ;

        for (BlanketSlot slot : template.getSlots()) {
            String slotId = slot.slotId;
            imageLayer = new PCUView.ImageSlot();
            // Takes the first photo whose slot id matches. With no match the layer keeps only the
            // geometry set below.
            for (BlanketPhoto photo : item.getPhotos()) {
                if (!slotId.equals(photo.getSlotId()))
                    continue;
                MDCart.MDCartItem cartItem = MDCart.getInstance().findItemById(photo.getCartItemId());
                // When the cart no longer holds the photo's item, uri and imagePath stay unset,
                // but imageMeta is still copied.
                if (cartItem != null) {
                    imageLayer.uri = cartItem.getPreview();
                    imageLayer.imagePath = cartItem.getMd5();
                }
                imageLayer.imageMeta = photo.getImageMeta();
                break;
            }

            // Sizes round up while margins truncate: a mask 401 wide and a widthRatio of 0.5 give
            // ceil(200.5) = 201.
            imageLayer.width = (int) Math.ceil(maskLayer.width * slot.widthRatio);
            imageLayer.height = (int) Math.ceil(maskLayer.height * slot.heightRatio);
            // Margins are fractions of the mask size with no mask margin added, so they are
            // measured from the mask layer's corner.
            imageLayer.leftMargin = (int) (slot.x * maskLayer.width);
            imageLayer.topMargin = (int) (slot.y * maskLayer.height);

            // 获取blanket的尺寸
            UpsellProductFactory.ProductConfig skuInfo = item.getSkuInfo();
            if (skuInfo != null) {
                // 根据Sku设置dpi
                McBlanketTemplateCache.RatioType ratioType = McBlanketTemplateCache.getRatioType(Integer.parseInt(skuInfo.getWidth()), Integer.parseInt(skuInfo.getHeight()));
                switch (ratioType) {
                    case ratio_30x40:
                        imageLayer.dpi = 150;
                        break;
                    case ratio_50x60:
                    case ratio_60x80:
                        imageLayer.dpi = 100;
                        break;
                    default:
                        imageLayer.dpi = 120;
                        break;
                }
                // 槽位按比例换算出的实际尺寸
                float width = Float.parseFloat(skuInfo.getWidth());
                float height = Float.parseFloat(skuInfo.getHeight());
                float widhtCm = width * slot.widthRatio;
                float heightCm = height * slot.heightRatio;
                // Holds the sku dimensions scaled by the slot ratios and truncated: a width of
                // "60" with a widthRatio of 0.5 gives 30. Without sku info, position and dpi keep
                // their defaults.
                imageLayer.position = new Point((int) widhtCm, (int) heightCm);
            }
            layers.put(slotId, imageLayer);
        }

        return layers;
    }

    public ArrayList<String> getSlotIds(String templateId) {
        // Returns null for a template that is not cached; otherwise returns the ids in the
        // template's slot order.
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(templateId);
        if (template == null)
            return null;
        ArrayList<String> ids = new ArrayList<>();
        for (BlanketSlot slot : template.getSlots())
            ids.add(slot.slotId);
        return ids;

    }

    /**
     * Ignores its argument and returns a new, empty list on each call.
     */
    public ArrayList<String> emptyIdList(String templateId) { return new ArrayList<>();}

    /**
     * Normalizes an identifier to the cached template's own id, or to "" when it is empty or
     * unknown. Callers rely on that "" to make getItem return null.
     */
    private String getTemplateId(String templateIdentifier) {
        if (TextUtils.isEmpty(templateIdentifier))
            return "";
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(templateIdentifier);
        if (template == null)
            return "";
        return template.getId();
    }
}
