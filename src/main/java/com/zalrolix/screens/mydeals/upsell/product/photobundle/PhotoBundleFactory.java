/*
 * Builds the slot map that a photo-bundle view lays itself out from, and creates that view.
 * buildPhotoMap fits the upsell template into a box with one scale factor. It then records three
 * fixed entries sized to the scaled template, followed by one entry per template slot, sized from
 * that slot's ratios. The slot's photo data comes from the item stored under "default_template_id"
 * in PhotoBundleItemManager, and the preview and item id come from MyDealsUpsellManager's current
 * cart item. createView takes such a map and key lists and hands them unchanged to
 * PhotoBundleView.setup. getSlotIds lists slot ids in template order.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.common.MDCart;
import com.zalrolix.mydeaslib.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoBundleTemplate;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.template.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItem;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundleItemManager;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.model.PhotoBundlePhoto;
import com.zalrolix.screens.mydeals.upsell.product.photobundle.view.PhotoBundleView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoBundleFactory {
    private static final String TAG = "a";
    /**
     * Set on the first getInstance call; nothing shown resets it, so every caller gets the same
     * factory.
     */
    private static PhotoBundleFactory sharedInstance = null;

    protected PhotoBundleFactory() {
    }

    public static PhotoBundleFactory getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PhotoBundleFactory();
        }
        return sharedInstance;
    }

    /**
     * The result is typed as PCUView. Its refreshLayers reads the "overlay", "overlay_layout" and
     * "mask_layer" keys and each key in local_photoKeys from hashMap, so the map should come from
     * buildPhotoMap.
     */
    public PCUView createView(Context context, HashMap<String, PCUView.ImageSlot> hashMap, ArrayList<String> local_photoKeys, ArrayList<String> local_emptyPhotoKeys, PCUView.ViewState viewState, PCUView.PCUViewListener listener) {

        PCUView photoBundleView_local;

        photoBundleView_local = new PhotoBundleView(context);

        photoBundleView_local.setup(context, hashMap, local_photoKeys, local_emptyPhotoKeys, viewState, listener);

        return photoBundleView_local;
    }

    /**
     * Builds the map that PhotoBundleView reads. It holds "overlay", "overlay_layout",
     * "mask_layer", and one entry per slot id. boxWidth and boxHeight are the box the template is fitted into.
     * Returns null when template, upsellTemplate or the item is null.
     */
    public HashMap<String, PCUView.ImageSlot> buildPhotoMap(PhotoBundleTemplate template, PhotoBundleTemplate.Orientation variant, String url, int res, int boxWidth, int boxHeight, UpsellTemplate upsellTemplate) {

        if (template == null || upsellTemplate == null)
            return null;

        HashMap<String, PCUView.ImageSlot> photoMap;
            PhotoBundleItem photoBundleItem;

            // The item comes from a fixed id, not from template. getItem creates and stores an
            // item when none exists, so this is null only if the manager's map is null.
            photoBundleItem = PhotoBundleItemManager.getInstance().getItem("default_template_id");
            photoMap = null;

            if (photoBundleItem == null)
                return null;

            PCUView.ImageSlot overLayImageSlot;
            PCUView.ImageSlot imageSlot;
            PCUView.ImageSlot layLayout;
            PCUView.ImageSlot bgLayout;
            PhotoSlot photoSlot;

            photoMap = new HashMap<>();
            float androidScaleToFit = DeviceUtils.getScaleForFitCenter(boxWidth, boxHeight, upsellTemplate.width, upsellTemplate.height);

            // Center the scaled template inside the view
            int left = (int) ((boxWidth - upsellTemplate.width * androidScaleToFit) / 2.0f);
            // The cast truncates. For example, with boxWidth 1000, boxHeight 800, a 500x500
            // template and a scale of 1.6, the scaled size is 800, so left = (1000 - 800) / 2 =
            // 100 and top = 0.
            int top = (int) ((boxHeight - upsellTemplate.height * androidScaleToFit) / 2.0f);

            overLayImageSlot = new PCUView.ImageSlot();
            overLayImageSlot.width = (int) ((float) upsellTemplate.width * androidScaleToFit);
            overLayImageSlot.height = (int) ((float) upsellTemplate.height * androidScaleToFit);
            overLayImageSlot.leftMargin = left;
            overLayImageSlot.topMargin = top;
            // PhotoBundleView passes quality to setImageResource and uses it as the image tag, so
            // res serves as a drawable resource id there. position holds the unscaled template
            // size, not a location.
            overLayImageSlot.uri = url;
            overLayImageSlot.quality = res;
            overLayImageSlot.position = new Point(upsellTemplate.width, upsellTemplate.height);
            photoMap.put("overlay", overLayImageSlot);
            // Has the same size and margins as the overlay but no image; refreshLayers applies it
            // to the content container.
            layLayout = new PCUView.ImageSlot();
            layLayout.width = (int) ((float) upsellTemplate.width * androidScaleToFit);
            layLayout.height = (int) ((float) upsellTemplate.height * androidScaleToFit);
            layLayout.leftMargin = left;
            layLayout.topMargin = top;
            photoMap.put("overlay_layout", layLayout);
            bgLayout = new PCUView.ImageSlot();
            bgLayout.width = (int) ((float) upsellTemplate.width * androidScaleToFit);
            bgLayout.height = (int) ((float) upsellTemplate.height * androidScaleToFit);
            // The margins are zero because slot margins below are measured from the scaled
            // template's own corner. This entry is applied to the photo layer and given to every
            // photo view.
            bgLayout.leftMargin = 0;
            bgLayout.topMargin = 0;
            photoMap.put("mask_layer", bgLayout);

            String btnImageTag;

            // Largest slot size, shared by every slot
            int maxW = 0;
            int maxH = 0;
            for (PhotoSlot photoSlot_tmp : template.getSlots(variant)) {
                // ceil rounds up, so a width of 800 with widthRatio 0.333 gives 266.4, which
                // becomes 267 pixels.
                int photo_w = (int) Math.ceil(bgLayout.width * photoSlot_tmp.widthRatio);
                int photo_h = (int) Math.ceil(bgLayout.height * photoSlot_tmp.heightRatio);
                if (maxW < photo_w) {
                    maxW = photo_w;
                }

                if (maxH < photo_h) {
                    maxH = photo_h;
                }
            }

            int index = 0;
            // This is a second pass over the same slots. index counts slots, so only the first
            // slot in template order is marked visible.
            for(PhotoSlot photoSlot_tmp : template.getSlots(variant)){
                photoSlot = photoSlot_tmp;
                String photoId = photoSlot.slotId;
                imageSlot = new PCUView.ImageSlot();
                PhotoBundlePhoto slotPhoto = null;

                // Linear search; if several photos share a slot id, the first one in the item's
                // list is used.
                for (PhotoBundlePhoto photo : photoBundleItem.getPhotos()) {
                    if (photoId.equals(photo.getSlotId())) {
                        slotPhoto = photo;
                        break;
                    }
                }

                // uri and imagePath are taken from the current cart item, so every slot that has a
                // photo gets the same preview. Only imageMeta differs per photo. Without a cart
                // item, uri stays unset.
                if (slotPhoto != null) {
                    MDCart.MDCartItem mdCartItem_tmp = MyDealsUpsellManager.getInstance().getCurrentCartItem();
                    if (mdCartItem_tmp != null) {
                        imageSlot.uri = mdCartItem_tmp.getPreview();
                        imageSlot.imagePath = mdCartItem_tmp.getItemId();
                    }
                    imageSlot.imageMeta = slotPhoto.getImageMeta();
                }

                imageSlot.offsetX2 = maxW;
                imageSlot.offsetY2 = maxH;
                // Size and margins come from ratios of the scaled template size. For example,
                // offsetXRatio 0.1 on a width of 805 gives a leftMargin of 80 after truncation.
                imageSlot.width = (int) Math.ceil(bgLayout.width * photoSlot.widthRatio);
                imageSlot.height = (int) Math.ceil(bgLayout.height * photoSlot.heightRatio);
                imageSlot.leftMargin = (int) (photoSlot.offsetXRatio * bgLayout.width);
                imageSlot.topMargin = (int) (photoSlot.offsetYRatio * bgLayout.height);
                // Corners and bounds are in template units, so they are multiplied by the fit
                // scale. position is copied unscaled and truncated to int.
                imageSlot.corners = new float[photoSlot.corners.length];
                for (int i = 0; i < photoSlot.corners.length; i++) {
                    imageSlot.corners[i] = photoSlot.corners[i] * androidScaleToFit;
                }
                imageSlot.bounds = new RectF(photoSlot.bounds.left * androidScaleToFit, photoSlot.bounds.top * androidScaleToFit, photoSlot.bounds.right * androidScaleToFit, photoSlot.bounds.bottom * androidScaleToFit);
                imageSlot.position = new Point((int) photoSlot.pointX, (int) photoSlot.pointY);

                btnImageTag = AppContext.getApplication().getString(AppResources.StringIds.photoSlotTag);
                // Both values are converted from 40 dp, so zIndex and alpha receive the same pixel
                // count, which varies with screen density.
                int BTN_IMAGE_DIP37 = DeviceUtils.dipToPixels(AppContext.getApplication(), 40f);
                int BTN_MARGIN_DIP8 = DeviceUtils.dipToPixels(AppContext.getApplication(), 40f);
                imageSlot.zIndex = BTN_IMAGE_DIP37;
                imageSlot.tag = btnImageTag;
                imageSlot.alpha = BTN_MARGIN_DIP8;
                // PhotoBundleView enables gestures and click or edit forwarding only for slots
                // marked visible.
                imageSlot.visible = index == 0;
                imageSlot.flipped = true;
                imageSlot.uniqueKey = photoId;
                index++;
                // A repeated slot id overwrites the earlier entry, so the map can hold fewer slots
                // than the template.
                photoMap.put(photoId, imageSlot);
            }
        return photoMap;
    }

    /**
     * Returns null for a null template. Otherwise it keeps duplicates and template order, unlike
     * the map keys.
     */
    public ArrayList<String> getSlotIds(PhotoBundleTemplate template, PhotoBundleTemplate.Orientation variant) {
        if(template == null){
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        for (PhotoSlot slot : template.getSlots(variant)) {
            list.add(slot.slotId);
        }
        return list;
    }

    /**
     * Returns a new empty list whatever the arguments.
     */
    public ArrayList<String> getEmptySlotIds(PhotoBundleTemplate template, PhotoBundleTemplate.Orientation variant) {
        ArrayList<String> list = new ArrayList<>();
        return list;
    }
}
