/*
 * Keeps the greeting card cart as one lazily created instance. The cards live in a list filled
 * once, on first getInstance, from the ".csl" files of the HolidayCardItems folder; updatePhoto,
 * deletePhotoItem, PhotoItem2File and clearCartiItemUploadStatus rewrite the changed card's file,
 * named by its item id. The design server's cart GUID and cookie are read from and written to
 * SecurePreferences on each call, while shipping level, addresses, returning address, gift card
 * choice and preview bitmap are held in memory only. toPostParams gathers all of these into the
 * form fields for pricing and checkout, taking the card fields from getSelectedCardItem.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.retrofit.JallaTorHolidayApi;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;

import org.json.JSONObject;

/**
 * The greeting card cart of the design server: its cart GUID and cookie (prints.create_cart), the
 * designed cards (one per template, each with the photo put into it, kept as ".csl" files), the
 * shipping level, the address it ships to, the returning-address label and the gift card choice.
 */
public class MDHolidayCardCart {
    /**
     * Shipping levels, sent as their numbers in shipping_service_level.
     */
    public static final int kStandardShipping = 1;
    public static final int kExpeditedShipping = 2;
    public static final int kOvernightShipping = 3;
    public static final String kOverlayDialogPrompted = "holiday_card_overlay_dialog_prompted";

    private static final String KEY_GUID = "holiday_card_cart_guid";
    private static final String KEY_COOKIE = "holiday_card_cart_cookie";

    private static MDHolidayCardCart instance;

    /**
     * updatePhoto adds a card only when its template has none, so a template normally has one card
     * and getItemByTemplateID returns the first match.
     */
    private final List<CardItem> items = new ArrayList<>();
    /**
     * A list, but putShippingAddress keeps at most one address in it.
     */
    private final List<BaseAddress> shippingAddress = new ArrayList<>();
    private int shippingServiceLevel = kStandardShipping;
    private String lastEditTemplateId;
    /**
     * Set by the returning-address editor with design_id, qty and lines; null when no labels were
     * chosen, which leaves returning_address out of the post fields.
     */
    private JSONObject returningAddressJSON;
    /**
     * On by default, sent as "1".
     */
    private boolean applyGiftCard = true;
    private Bitmap previewBitmap;

    public interface OnCartCreatedListener {
        void onSuccess();

        void onFailed();
    }

    public static MDHolidayCardCart getInstance() {
        // The first call builds the instance and loads the saved cards; later calls reuse it.
        if (instance == null) {
            instance = new MDHolidayCardCart();
            instance.loadItems();
        }
        return instance;
    }

    /**
     * The photo of a card: where it is read from, and its upload state (uploadStatus 0 waiting,
     * 1 uploading, 2 failed, 3 done).
     */
    public static class PhotoItem {
        /**
         * Each new photo gets its own random id; fromJson keeps the saved one.
         */
        public String itemId = UUID.randomUUID().toString();
        public String uri;
        public String uriFallBack;
        public String preview;
        /**
         * The thumbnail, uploadStatus, uploadProgress and manuelRetried are not written by toJson,
         * so they are lost across a restart.
         */
        public Bitmap thumbnail;
        public String albumname;
        public String itemName;
        public String photoid;
        public int source;
        public int uploadStatus;
        public int uploadProgress;
        public boolean uploadCompleted;
        public boolean manuelRetried;
        public String serverFileName;

        /**
         * JSONObject.put with a null value removes the key, so null fields are absent in the file
         * and fromJson's null fallbacks restore them.
         */
        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            json.put("item_id", itemId).put("uri", uri).put("uri_fallback", uriFallBack).put("preview", preview)
                    .put("album", albumname).put("name", itemName).put("photo_id", photoid)
                    .put("source", source).put("upload_completed", uploadCompleted).put("file_name", serverFileName);
            return json;
        }

        static PhotoItem fromJson(JSONObject json) {
            PhotoItem item = new PhotoItem();
            item.itemId = json.optString("item_id", item.itemId);
            item.uri = json.optString("uri", null);
            item.uriFallBack = json.optString("uri_fallback", null);
            item.preview = json.optString("preview", null);
            item.albumname = json.optString("album", null);
            item.itemName = json.optString("name", null);
            item.photoid = json.optString("photo_id", null);
            item.source = json.optInt("source");
            item.uploadCompleted = json.optBoolean("upload_completed");
            // The status is derived on load: 3 when the upload had completed, otherwise 0, so an
            // upload that was running or failed starts over as waiting.
            item.uploadStatus = item.uploadCompleted ? 3 : 0;
            item.serverFileName = json.optString("file_name", null);
            return item;
        }
    }

    /**
     * A card designed from one template: its photo, the crop the user made, the faces found in the
     * photo and the greeting text.
     */
    public static class CardItem extends MDBaseHolidayItem {
        /**
         * Also names the card's file, itemId plus ".csl", so every save of a card overwrites its
         * own file.
         */
        private String itemId = UUID.randomUUID().toString();
        private String internalItemId;
        private PhotoItem photoItem;
        private PhotoEditHelper.ImageMeta editInfo;
        private WDFaceResult faceInfo;
        private String text;

        public String getItemId() {
            return itemId;
        }

        public void setInternalItemId(String internalItemId) {
            this.internalItemId = internalItemId;
        }

        public String getInternalItemId() {
            return internalItemId;
        }

        public PhotoItem getPhotoItem() {
            return photoItem;
        }

        public String getPhotoItemId() {
            return photoItem == null ? null : photoItem.itemId;
        }

        public void setPhotoItem(PhotoItem photoItem) {
            this.photoItem = photoItem;
        }

        public void setEditInfo(PhotoEditHelper.ImageMeta editInfo) {
            this.editInfo = editInfo;
        }

        public PhotoEditHelper.ImageMeta getEditInfo() {
            return editInfo;
        }

        public void setFaceInfo(WDFaceResult faceInfo) {
            this.faceInfo = faceInfo;
        }

        public WDFaceResult getFaceInfo() {
            return faceInfo;
        }

        public String getText() {
            return text;
        }

        /**
         * A card of a design without a photo: only its greeting text is printed.
         */
        public boolean isPureCaption() {
            // A card with no photo and text "Happy" is pure caption; with no photo and empty or
            // null text it is not.
            return photoItem == null && !TextUtils.isEmpty(text);
        }

        public void setText(String text) {
            this.text = text;
        }

        JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            // The base item writes its own fields first; readBase in fromJson reads them back from
            // the same object.
            writeBase(json);
            json.put("item_id", itemId);
            json.put("text", text);
            if (editInfo != null) {
                // The crop and effects the user made are stored under edit_info with these keys,
                // which fromJson must match.
                json.put("edit_info", new JSONObject().put("zoom", editInfo.zoom).put("rotate", editInfo.rotate)
                        .put("offset_x", editInfo.offsetX).put("offset_y", editInfo.offsetY).put("flipped", editInfo.flipped)
                        .put("flipped_v", editInfo.flippedV).put("filter", editInfo.filterEffect));
            }
            if (photoItem != null) {
                json.put("photo", photoItem.toJson());
            }
            return json;
        }

        static CardItem fromJson(JSONObject json) {
            CardItem item = new CardItem();
            item.readBase(json);
            item.itemId = json.optString("item_id", item.itemId);
            item.text = json.optString("text", null);
            JSONObject edit = json.optJSONObject("edit_info");
            if (edit != null) {
                item.editInfo = new PhotoEditHelper.ImageMeta();
                // Missing keys fall back to no change: zoom 1, no rotation or offset, not flipped,
                // filter 0.
                item.editInfo.zoom = (float) edit.optDouble("zoom", 1);
                item.editInfo.rotate = (float) edit.optDouble("rotate", 0);
                item.editInfo.offsetX = (float) edit.optDouble("offset_x", 0);
                item.editInfo.offsetY = (float) edit.optDouble("offset_y", 0);
                item.editInfo.flipped = edit.optBoolean("flipped");
                item.editInfo.flippedV = edit.optBoolean("flipped_v");
                item.editInfo.filterEffect = edit.optInt("filter");
            }
            JSONObject photo = json.optJSONObject("photo");
            // A card saved without a photo loads with a null photo.
            item.photoItem = photo == null ? null : PhotoItem.fromJson(photo);
            return item;
        }
    }

    // ---------------- the design server's cart ----------------

    public String getGuid() {
        // An empty string means no design server cart yet, or one just reset.
        return SecurePreferences.instance().getString(KEY_GUID, "");
    }

    public String getCookie() {
        return SecurePreferences.instance().getString(KEY_COOKIE, "");
    }

    /**
     * Both values are written together and stay in SecurePreferences across launches.
     */
    public void setCartGUID(String guid, String cookie) {
        SecurePreferences.instance().putString(KEY_GUID, guid);
        SecurePreferences.instance().putString(KEY_COOKIE, cookie);
    }

    /**
     * Forgets the cart GUID (the server refused it, error 15) and asks the design server for a
     * new one. The listener may be null.
     */
    public static void resetAndRecreateCartGUID(final OnCartCreatedListener listener) {
        // The GUID is cleared at once, so until createCart answers getGuid returns an empty
        // string.
        getInstance().setCartGUID("", "");
        // Every photo belonged to the old cart, so each is marked to upload again into the new
        // one.
        clearCartiItemUploadStatus();
        JallaTorHolidayApi.getInstance().createCart(new JallaTorHolidayApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // optString gives an empty string for a missing key, so an answer without cart_id
                // stores an empty GUID.
                getInstance().setCartGUID(response.optString("cart_id"), response.optString("cart_cookie"));
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        });
    }

    // ---------------- cards and photos ----------------

    public List<CardItem> getItems() {
        return items;
    }

    public CardItem getItemByTemplateID(String templateId) {
        for (CardItem item : items) {
            // TextUtils.equals counts two nulls as equal, so a null template id matches a card
            // whose template id is null.
            if (TextUtils.equals(item.getTemplateId(), templateId)) {
                return item;
            }
        }
        return null;
    }

    public List<CardItem> getItemsByTemplateId(String templateId) {
        List<CardItem> list = new ArrayList<>();
        for (CardItem item : items) {
            if (TextUtils.equals(item.getTemplateId(), templateId)) {
                list.add(item);
            }
        }
        return list;
    }

    public void setLastEditTemplateId(String templateId) {
        lastEditTemplateId = templateId;
    }

    public String getLastEditTemplateId() {
        return lastEditTemplateId;
    }

    /**
     * The card being ordered: the one of the template edited last, else the last card made.
     */
    public CardItem getSelectedCardItem() {
        // Example: with no template edited yet, the last card of the list is chosen; after
        // loading, the list follows File.listFiles, whose order is unspecified.
        CardItem item = getItemByTemplateID(lastEditTemplateId);
        if (item == null && !items.isEmpty()) {
            item = items.get(items.size() - 1);
        }
        return item;
    }

    /**
     * Puts the picked photo into the template's card (made when the template has none yet). The
     * photo waits for upload again.
     */
    public CardItem updatePhoto(String templateId, String uri, String uriFallBack, String preview, Photo photo) {
        CardItem item = getItemByTemplateID(templateId);
        // The template's card is made on its first photo and reused afterwards.
        if (item == null) {
            item = new CardItem();
            item.setTemplateId(templateId);
            items.add(item);
        }
        // A new PhotoItem with a new id replaces the old one, so the photo starts out not
        // uploaded.
        PhotoItem photoItem = new PhotoItem();
        photoItem.uri = uri;
        photoItem.uriFallBack = uriFallBack;
        photoItem.preview = preview;
        if (photo != null) {
            // The photo's source is stored as the ordinal of its Source; a photo without one gets
            // 0.
            photoItem.source = photo.from == null ? 0 : photo.from.ordinal();
            photoItem.photoid = photo.id;
            photoItem.itemName = photo.name;
        }
        item.photoItem = photoItem;
        lastEditTemplateId = templateId;
        // The card is saved at once, with its new photo.
        saveItem(item);
        return item;
    }

    /**
     * A photo already kept on the app's own server needs no upload of its file: it is uploaded
     * by reference (prints.upload.remote).
     */
    public CardItem updatePhotoFromJallaTor(String templateId, String uri, String uriFallBack, String preview, Photo photo) {
        CardItem item = updatePhoto(templateId, uri, uriFallBack, preview, photo);
        // Overrides the source set by updatePhoto, which already saved the card, so the card is
        // saved again.
        item.photoItem.source = Source.JallaTor.ordinal();
        saveItem(item);
        return item;
    }

    public PhotoItem getPhotoItemByItemId(String itemId) {
        for (CardItem item : items) {
            if (item.photoItem != null && TextUtils.equals(item.photoItem.itemId, itemId)) {
                return item.photoItem;
            }
        }
        return null;
    }

    public void deletePhotoItem(PhotoItem photoItem) {
        for (CardItem item : items) {
            // Compares by reference, so only cards holding this very object lose their photo.
            if (item.photoItem == photoItem) {
                item.photoItem = null;
                saveItem(item);
            }
        }
    }

    /**
     * Keeps the card of the photo on file, e.g. after the upload gave the photo a backup URL.
     */
    public void PhotoItem2File(PhotoItem photoItem) {
        for (CardItem item : items) {
            // Compares by reference; a PhotoItem not in the cart saves nothing.
            if (item.photoItem == photoItem) {
                saveItem(item);
            }
        }
    }

    /**
     * True also when the template has no cards or its cards have no photo.
     */
    public boolean isUploadDone_CurrentTemplate(String templateId) {
        List<CardItem> list = getItemsByTemplateId(templateId);
        for (CardItem item : list) {
            if (item.photoItem != null && !item.photoItem.uploadCompleted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every photo is to be uploaded again (the design server lost the cart or its photos).
     */
    public static void clearCartiItemUploadStatus() {
        // Clears every outcome and the manual retry flag and saves each card, so the reset state
        // survives a restart.
        for (CardItem item : getInstance().items) {
            if (item.photoItem != null) {
                item.photoItem.uploadCompleted = false;
                item.photoItem.uploadStatus = 0;
                item.photoItem.uploadProgress = 0;
                item.photoItem.manuelRetried = false;
                getInstance().saveItem(item);
            }
        }
    }

    private String getCardFolderPath() {
        // The folder sits in the app's private files directory.
        return AppContext.getApplication().getFileStreamPath("HolidayCardItems").getPath();
    }

    private void saveItem(CardItem item) {
        try {
            File folder = new File(getCardFolderPath());
            // mkdirs does nothing when the folder already exists; failures of a save are only
            // logged.
            folder.mkdirs();
            JsonFiles.saveJSONToFile(new File(folder, item.getItemId() + ".csl").getPath(), item.toJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadItems() {
        try {
            // listFiles returns null when the folder does not exist yet, which loads no cards.
            File[] files = new File(getCardFolderPath()).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                // Only ".csl" files are read; a file whose JSON cannot be read is skipped.
                if (files[i].getName().endsWith(".csl")) {
                    JSONObject json = JsonFiles.getJSONFormFile(files[i].getPath());
                    if (json != null) {
                        items.add(CardItem.fromJson(json));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the list and deletes every file in the folder, whatever its name; the GUID, cookie,
     * addresses and options are left as they are.
     */
    public void clearItems() {
        items.clear();
        File[] files = new File(getCardFolderPath()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    // ---------------- shipping, addresses, options ----------------

    public int getShippingServiceLevel() {
        return shippingServiceLevel;
    }

    public void setShippingServiceLevel(int level) {
        shippingServiceLevel = level;
    }

    public List<BaseAddress> getShippingAddress() {
        return shippingAddress;
    }

    /**
     * The cards ship to one address: a new one replaces the one set before. Null is ignored.
     */
    public void putShippingAddress(BaseAddress address) {
        if (address != null) {
            // Clearing first keeps the list at one address: the new one replaces any earlier one.
            shippingAddress.clear();
            shippingAddress.add(address);
        }
    }

    public <T extends BaseAddress> T getAddressObj(Class<T> type) {
        // Returns the first address that is an instance of the class, cast to it; null when none
        // is.
        for (BaseAddress address : shippingAddress) {
            if (type.isInstance(address)) {
                return type.cast(address);
            }
        }
        return null;
    }

    public JSONObject getReturningAddressJSON() {
        return returningAddressJSON;
    }

    public void putReturningAddressJSON(JSONObject json) {
        returningAddressJSON = json;
    }

    public boolean isApplyGiftCard() {
        return applyGiftCard;
    }

    public void setApplyGiftCard(boolean applyGiftCard) {
        this.applyGiftCard = applyGiftCard;
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    /**
     * Writes the preview of the selected card to a PNG file for the checkout upload and returns
     * its path; null when there is no preview.
     */
    public String convertPreviewBitmapToFile() {
        // Without a preview taken, no file is written.
        if (previewBitmap == null) {
            return null;
        }
        // The file name is fixed, so every call overwrites the previous preview.
        File file = new File(AppContext.getApplication().getCacheDir(), "holiday_card_preview.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Characters the text renderer cannot print are dropped; line breaks are kept.
     */
    public static String filterText(String text) {
        // Null becomes an empty string, never null.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Example: "Hi\tyou\n" followed by an emoji, stored as two surrogate chars, gives
            // "Hiyou\n": the tab is a control character and both surrogates are dropped, while the
            // line break is kept.
            if (c == '\n' || (!Character.isISOControl(c) && !Character.isSurrogate(c))) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The form fields the design server prices and checks out the cart with (prints.get_price,
     * products.checkout).
     */
    public HashMap<String, String> toPostParams() {
        HashMap<String, String> params = new HashMap<>();
        // The cart GUID and cookie come from SecurePreferences and are empty strings when no cart
        // has been created.
        params.put("cart_id", getGuid());
        params.put("cart_cookie", getCookie());
        params.put("product", "holiday_card");
        params.put("shipping_service_level", String.valueOf(shippingServiceLevel));
        params.put("apply_gift_card", applyGiftCard ? "1" : "0");
        CardItem item = getSelectedCardItem();
        // Without any card, no design, die cut, quantity, text or file name is sent.
        if (item != null) {
            params.put("design_id", item.getTemplateId());
            params.put("die_cut_id", item.getDieCutId());
            params.put("qty", String.valueOf(item.getQuantity()));
            // Null text is left out, so the server uses no custom greeting.
            if (item.getText() != null) {
                params.put("text", item.getText());
            }
            // serverFileName is set only by a successful upload, so file_name is missing until the
            // photo has uploaded.
            if (item.photoItem != null && item.photoItem.serverFileName != null) {
                params.put("file_name", item.photoItem.serverFileName);
            }
        }
        if (returningAddressJSON != null) {
            // The returning address goes as its JSON text in one field.
            params.put("returning_address", returningAddressJSON.toString());
        }
        if (!shippingAddress.isEmpty()) {
            // Only the first address is sent; writeToPostData adds its own fields to the same map.
            shippingAddress.get(0).writeToPostData(params);
        }
        return params;
    }
}
