/*
 * Keeps the photos a user picked for an order and turns them into the JSON order body for prints
 * and for upsell products such as mugs, pillows, journals, blankets, masks, pop sockets and
 * dynamic templates. CartHolder keeps one lazily built cart per CartType, and getInstance returns
 * the one for the current type. Nearly every method reaches the cart through that switchable
 * singleton, including those in MDCartItem and ItemUploadInfo. Each MDCartItem is saved as JSON to
 * a .psl file in a folder named by the cart GUID, and its upselling choices go to separate
 * serialized files named by item id. Promo codes, template ids and screen flags live in
 * SecurePreferences. buildCartJson and buildCartJsonV5 put the upsell product entries first, then
 * one entry per cart item, and keep the result as lastJson.
 */
package com.zalrolix.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.database.SerializableFiles;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.DealsManager;
import com.zalrolix.fplib.facedetection.FaceDetector;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.mode.WDFace;
import com.zalrolix.fplib.tools.ExceptionUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.DefaultPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.BitmapSize;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.MDImageMeta;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.UpsellOffer;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItemManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.DreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemStore;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicCaption;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.CaptionLayout;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.slot.DynamicSlot;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaption;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskCaptionManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItem;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplateRepository;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketItem;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketManager;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.model.PopSocketPhoto;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.popsocket.template.PopSocketTemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;
import org.json.simple.JSONArray;

/**
 * Maintain the order items in cart.
 */
public class MDCart implements Parcelable {
    /**
     * Guards deleteCacheFiles only. No other method here takes this lock, so saveItemCache and
     * deleteCacheFile never wait on it.
     */
    private Lock fileLock = new ReentrantLock();

    /**
     * Rebuilds a cart from the stream writeToParcel produces. The new object is not placed in
     * CartHolder, so getInstance keeps returning the holder's own cart for the current type.
     */
    public static final Parcelable.Creator<MDCart> CREATOR = new Parcelable.Creator<MDCart>() {
        @Override
        public MDCart createFromParcel(Parcel in) {
            return new MDCart(in);
        }

        @Override
        public MDCart[] newArray(int size) {
            return new MDCart[size];
        }
    };

    /**
     * Returns the cart for CartHolder's current type, building and resetting it on first use.
     * After setCurrentCartType, every later call sees the other cart, including the calls
     * MDCartItem makes to save itself and look itself up.
     */
    public static MDCart getInstance() {
        return CartHolder.getCart();
    }

    /**
     * Picks one of three independent carts held by CartHolder. Its name also prefixes the
     * SecurePreferences key under which resetCart stores the GUID, so each type keeps its own GUID
     * entry, for example NormalPrintmydealslib_cart_guid.
     */
    public enum CartType {
        NormalPrint,
        PCUFromDeekLink,
        MyDealFromDrawer,
    }

    /**
     * Holds one cart per CartType plus the type that getCart resolves. Carts are created on
     * demand, and clearCurrentCart is the only place that drops one.
     */
    public static class CartHolder {
        private static MDCart normalCart;
        private static MDCart pcuCart;
        private static MDCart drawerCart;
        /**
         * Starts as NormalPrint. It is read and written without the lock getCartByType takes.
         */
        private static CartType currentType = CartType.NormalPrint;

        /**
         * Changes only which cart later calls resolve to. The cart used so far stays in its slot
         * with its items intact and is returned again when its type is selected once more.
         */
        public static void setCurrentCartType(CartType cartType) {
            currentType = cartType;
        }

        static MDCart getCart() {
            return getCartByType(currentType);
        }

        /**
         * Locks on the MDCart class so two threads cannot both see an empty slot and build two
         * carts of the same type. A new cart gets resetCart straight away, which draws a fresh
         * GUID and clears the shipping, countdown and overlay preferences. So the first access
         * after clearCurrentCart starts a cart whose cache folder is new and empty.
         */
        private static MDCart getCartByType(CartType cartType) {
            synchronized (MDCart.class) {
                switch (cartType) {
                case PCUFromDeekLink:
                    if (pcuCart == null) {
                        pcuCart = new MDCart(AppContext.getApplication(), CartType.PCUFromDeekLink);
                        pcuCart.resetCart();
                    }
                    return pcuCart;

                case MyDealFromDrawer:
                    if (drawerCart == null) {
                        drawerCart = new MDCart(AppContext.getApplication(), CartType.MyDealFromDrawer);
                        drawerCart.resetCart();
                    }
                    return drawerCart;

                // NormalPrint and any type not listed above share the normal cart slot.
                case NormalPrint:
                default:
                    if (normalCart == null) {
                        normalCart = new MDCart(AppContext.getApplication(), CartType.NormalPrint);
                        normalCart.resetCart();
                    }
                    return normalCart;
                }
            }
        }

        /**
         * Empties only the slot of the current type and does not take the class lock. The object
         * that was in the slot is not cleared here. The next getCart for this type builds a new
         * cart with a new GUID.
         */
        static void clearCurrentCart() {
            switch (currentType) {
            case PCUFromDeekLink:
                pcuCart = null;
                return;
            case MyDealFromDrawer:
                drawerCart = null;
                return;
            case NormalPrint:
            default:
                normalCart = null;
                return;
            }
        }
    }

    /**
     * One picked photo: where it is, its pixel size and face data, a count and finish per print
     * size, a count and crop metadata per upsell product key, and its upload state. Print sizes
     * live in photoCounts and photoEdits, and upsell products live in upsellCounts and imageMetas.
     * Upselling choices are also mirrored to serialized files named by the item id.
     */
    public static class MDCartItem implements Parcelable {

        /**
         * A width-over-height ratio within 1 plus or minus this value counts as square in
         * isSquareAspect. For example, 1050 by 1000 gives 1.05 and is square, while 1200 by 1000
         * gives 1.2 and is wide.
         */
        private static float aspectTolerance = 0.1f;

        private String itemId;
        /**
         * Each item starts with its own instance. addPhotoItem and addJallaTorItem replace it with
         * another new one, and the parcel constructor replaces it with the deserialized copy.
         */
        private ItemUploadInfo uploadInfo = new ItemUploadInfo();
        private String uri;
        private String uriFallBack;
        private String preview;
        private Source photoSource;
        /**
         * Stays empty unless read from JSON or a parcel. When set, it is written as CartIdx, and
         * isUploadReady uses it through hasUpsell to decide whether the upload state survives.
         */
        private String cartIdx = "";
        private String photoId;
        private String extraTagA;
        private String extraTagB;
        private int width;
        private int height;
        /**
         * -1 means unknown and is left out of the order JSON. addItemJson and photoJson rewrite 0
         * to 1 when they build JSON.
         */
        private int clientOrientation = -1;
        private String fileSize;
        private String md5;
        private int paidForce4x6;
        private long photoTimestamp;
        /**
         * Count per print size key. getPhotoKeys lists these keys, getTotalCount sums them, and
         * addItemJson writes only the sizes whose count is above zero.
         */
        private HashMap<String, Integer> photoCounts = new HashMap<>();
        /**
         * Finish per print size key, holding MATTE or GLOSSY as normalised by setFinish.
         * addPhotoCount always stores MATTE for the key it was given.
         */
        private HashMap<String, String> finishes = new HashMap<>();
        /**
         * Edit metadata for print sizes, filled by setExifMeta and read by getPhotoEdit. It is
         * separate from imageMetas, which holds the edits for upsell products.
         */
        private HashMap<String, MDImageMeta> photoEdits = new HashMap<>();
        /**
         * Becomes true for a size key the first time addPhotoCount receives a count of 10 or more.
         * A later smaller count does not clear it.
         */
        private HashMap<String, Boolean> modifiedFlags = new HashMap<>();

        /**
         * Count per upsell product key. getKeysForType filters these keys by product type, and
         * addSizeEntries writes an entry only for keys whose count is above zero.
         */
        private HashMap<String, Integer> upsellCounts = new HashMap<>();
        /**
         * Edit metadata per upsell product key, captured by setEditMeta or setCountAndMeta and
         * read by addSizeEntries as the crop for that product.
         */
        private HashMap<String, MDImageMeta> imageMetas = new HashMap<>();
        /**
         * Marks an item that carries only an upsell product. removeUpsellOnlyItems removes every
         * such item, and removeEmptyUpsellItems removes those that have no upsell keys left.
         */
        private boolean justForUpsell = false;
        private String extraStr;
        private String lastSelectSize;
        /**
         * Face anchor from face detection. Both coordinates are -1 when no anchor is known.
         */
        private double faceX = -1;
        private double faceY = -1;

        private WDFace face;

        private List<WDFace> faces;

        /**
         * The no-arg constructor sets this to 0, replacing the construction time. addPhotoItem
         * then copies the photo's own value.
         */
        private long lastModified = System.currentTimeMillis();

        private int version = 0;
        /**
         * Product keys the user has ticked for this item. addUpsellingData writes the set both to
         * this item's serialized file and to a single preference key shared by all items.
         */
        private HashSet<String> upsellingData = new HashSet<>();

        /**
         * Product key mapped to the selected flag the user last set. Having a key here is what
         * marks that product as modified when addUpsellingFinalResult runs.
         */
        private HashMap<String, Boolean> upsellingResults = new HashMap<>();
        /**
         * Product key mapped to a small map of selectable, selected, disabled and modified flags.
         * It is written into the order body under upselling_final_result.
         */
        private HashMap<String, HashMap<String, Boolean>> upsellingFinalResults = new HashMap<>();

        /**
         * A filtered item is skipped by addItemJson, so it never appears in the items array of the
         * order body.
         */
        private boolean filtered = false;

        private int useQuantityRecord;

        /**
         * Builds the file name for an upselling cache: prefix cart_upselling_data_ with item id
         * abc gives cart_upselling_data_abc. An empty or null key comes back as it is. An empty
         * itemId gives just the prefix, so the JSON and parcel constructors touch these files only
         * when the id is non-empty.
         */
        private String suffixedKey(String key) {
            if (TextUtils.isEmpty(key)) {
                return key;
            }
            return key + itemId;
        }

        /**
         * Returns the live set rather than a copy. Changes made through it reach neither the file
         * nor the preference until addUpsellingData or a clear method runs.
         */
        public HashSet<String> getUpsellingData() {
            return upsellingData;
        }

        public HashMap<String, Boolean> getUpsellingResults() {
            return upsellingResults;
        }

        public HashMap<String, HashMap<String, Boolean>> getUpsellingFinalResults() {
            return upsellingFinalResults;
        }

        /**
         * Adds the key, then writes the whole set to the shared preference key and to this item's
         * file. The preference key has no item suffix, so it holds the set of whichever item
         * changed its selection last.
         */
        public void addUpsellingData(String productKey) {
            if (upsellingData == null) {
                upsellingData = new HashSet<>();
            }
            upsellingData.add(productKey);
            saveBoxCheckState(upsellingData);
            if (upsellingData != null && upsellingData.size() > 0) {
                SerializableFiles.saveSerializableObjectToFile(AppContext.getApplication(), upsellingData,
                        suffixedKey("cart_upselling_data_"));
            } else {
                SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_data_"));
            }
        }

        /**
         * Records the user's choice. If a final result already exists for the key, that entry is
         * marked modified and its selected flag is updated in place. Only the results map is
         * written to disk here; the edited final result reaches its file on the next
         * addUpsellingFinalResult.
         */
        private void addUpsellingResult(String productKey, boolean isSelected) {
            if (upsellingResults == null) {
                upsellingResults = new HashMap<>();
            }
            upsellingResults.put(productKey, isSelected);
            if (upsellingFinalResults != null) {
                HashMap<String, Boolean> tmpHashMap = upsellingFinalResults.get(productKey);
                if (tmpHashMap != null) {
                    tmpHashMap.put(modifiedKey, true);
                    tmpHashMap.put(selectedKey, isSelected);
                }
            }
            if (upsellingResults != null && upsellingResults.size() > 0) {
                SerializableFiles.saveSerializableObjectToFile(AppContext.getApplication(), upsellingResults,
                        suffixedKey("cart_upselling_result_"));
            } else {
                SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_result_"));
            }
        }

        /**
         * Replaces any previous entry for the key with four flags. modified is true only when
         * upsellingResults already holds the key, so addUpsellingResult must run before this call
         * for that flag to be set. After the put, the whole map is rewritten to its file.
         */
        public void addUpsellingFinalResult(String productKey, boolean selectable, boolean selected, boolean disabled) {
            if (upsellingFinalResults == null) {
                upsellingFinalResults = new HashMap<>();
            }
            HashMap<String, Boolean> resultItem = new HashMap<>();
            resultItem.put(disabledKey, disabled);
            resultItem.put(modifiedKey, upsellingResults == null ? false : upsellingResults.containsKey(productKey));
            resultItem.put(selectableKey, selectable);
            resultItem.put(selectedKey, selected);
            upsellingFinalResults.put(productKey, resultItem);
            if (upsellingFinalResults != null && upsellingFinalResults.size() > 0) {
                SerializableFiles.saveSerializableObjectToFile(AppContext.getApplication(), upsellingFinalResults,
                        suffixedKey("cart_upselling_final_result_"));
            } else {
                SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_final_result_"));
            }
        }

        /**
         * Stores the set under one preference key that is not tied to any item, overwriting what
         * another item stored there.
         */
        private void saveBoxCheckState(HashSet<String> upsellingData) {
            SecurePreferences.instance().putStringSet("CartItemBoxCheckState_", upsellingData);
        }

        @SuppressWarnings({"unchecked"})
        private void loadUpsellingCaches() {
            try {
                Object obj = SerializableFiles.readSerializableObjectFromFile(AppContext.getApplication(),
                        suffixedKey("cart_upselling_data_"));
                if (obj != null) {
                    upsellingData = (HashSet) obj;
                }
            } catch (Exception e) {
            }
            try {
                Object obj = SerializableFiles.readSerializableObjectFromFile(AppContext.getApplication(),
                        suffixedKey("cart_upselling_result_"));
                if (obj != null) {
                    upsellingResults = (HashMap) obj;
                }
            } catch (Exception e) {
            }
            try {
                Object obj = SerializableFiles.readSerializableObjectFromFile(AppContext.getApplication(),
                        suffixedKey("cart_upselling_final_result_"));
                if (obj != null) {
                    upsellingFinalResults = (HashMap) obj;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Empties all three collections, deletes their files, and then writes the now empty data
         * set to the shared preference key.
         */
        public void clearAllUpselling() {
            clearUpsellingData();
            clearUpsellingResults();
            clearUpsellingFinalResults();
            saveBoxCheckState(upsellingData);
        }

        /**
         * The file is deleted even when the set is null, so disk and memory agree after the call.
         */
        public void clearUpsellingData() {
            if (upsellingData != null) {
                upsellingData.clear();
            }
            SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_data_"));
        }

        public void clearUpsellingFinalResults() {
            if (upsellingFinalResults != null) {
                upsellingFinalResults.clear();
            }
            SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_final_result_"));
        }

        private void clearUpsellingResults() {
            if (upsellingResults != null) {
                upsellingResults.clear();
            }
            SerializableFiles.deleteFile(AppContext.getApplication(), suffixedKey("cart_upselling_result_"));
        }

        /**
         * Builds an empty item: empty strings, a Local source, zero size and no face.
         * photoTimestamp starts at construction time and lastModified at 0. clientOrientation
         * keeps its -1 initializer.
         */
        public MDCartItem() {
            itemId = "";
            uri = "";
            uriFallBack = "";
            preview = "";
            photoSource = Source.Local;
            cartIdx = "";
            photoId = "";
            extraTagA = "";
            extraTagB = "";
            width = 0;
            height = 0;
            fileSize = null;
            md5 = null;
            paidForce4x6 = 0;
            photoTimestamp = System.currentTimeMillis();
            lastModified = 0;

            face = null;
            faces = null;

        }

        @SuppressWarnings({"unchecked"})
        public MDCartItem(JSONObject jsonObject) {
            this();
            try {
                if (!jsonObject.isNull("useQuantityRecord")) {
                    useQuantityRecord = jsonObject.getInt("useQuantityRecord");
                }
                if (!jsonObject.isNull("itemID")) {
                    itemId = jsonObject.getString("itemID");
                }
                if (!jsonObject.isNull("CartIdx")) {
                    cartIdx = jsonObject.getString("CartIdx");
                }
                if (!jsonObject.isNull("itemUploadCartID")) {
                    uploadInfo.uploadCartId = jsonObject.optString("itemUploadCartID");
                }
                if (!jsonObject.isNull("itemUploadTime")) {
                    uploadInfo.uploadTime = jsonObject.getString("itemUploadTime");
                }
                if (!jsonObject.isNull("selectPhotoTime")) {
                    uploadInfo.selectPhotoTime = jsonObject.getString("selectPhotoTime");
                }
                if (!jsonObject.isNull("timestampForDownload")) {
                    // The timestamps are stored as strings, so they are parsed with Long.valueOf.
                    // A non-numeric value throws and ends the restore here.
                    uploadInfo.timestampForDownload = Long.valueOf(jsonObject.getString("timestampForDownload"));
                }

                if (!jsonObject.isNull("timestampForUpload")) {
                    uploadInfo.timestampForUpload = Long.valueOf(jsonObject.getString("timestampForUpload"));
                }

                if (!jsonObject.isNull("timestampSelected")) {
                    uploadInfo.timestampSelected = Long.valueOf(jsonObject.getString("timestampSelected"));
                }

                if (!jsonObject.isNull("timestampFetched")) {
                    uploadInfo.timestampFetched = Long.valueOf(jsonObject.getString("timestampFetched"));
                }

                if (!jsonObject.isNull("uploadProgress")) {
                    uploadInfo.uploadProgress = Float.valueOf(jsonObject.getString("uploadProgress"));
                }
                // The stored completed flag is kept only when itemUploadTime parses as
                // yyyyMMddHHmmss and is at most 14 whole days old. A missing upload time, or one
                // older than that, sets the flag to false, so the photo counts as not uploaded.
                // This depends on itemUploadTime having been read above.
                if (!jsonObject.isNull("uploadCompleted")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    if (uploadInfo.uploadTime == null) {
                        uploadInfo.uploadCompleted = false;
                    } else {
                        // check if the upload is too old
                        Date date = sdf.parse(uploadInfo.uploadTime);
                        // Integer division by the milliseconds in a day truncates. An upload 14
                        // days and 23 hours old gives 14 and keeps the flag, while 15 days gives
                        // 15 and clears it. A time that does not parse throws and ends the
                        // restore.
                        long diffInDays = (new Date().getTime() - date.getTime()) / (60 * 60 * 1000 * 24);
                        if (diffInDays > 14) {
                            uploadInfo.uploadCompleted = false;
                        } else {
                            uploadInfo.uploadCompleted = Boolean.valueOf(jsonObject.getString("uploadCompleted"));
                        }
                    }
                }
                if (!jsonObject.isNull("guid")) {
                    uploadInfo.guid = jsonObject.optString("guid");
                }
                // The source may be stored as an ordinal number or as an enum name, which is the
                // form toCartJson writes. "2" picks the third Source constant. "Dropbox" fails
                // Integer.parseInt, so the name search matches it regardless of case. An unmatched
                // name leaves the source as it was, which for a fresh ItemUploadInfo is null.
                if (!jsonObject.isNull("kCartPhotoSource")) {
                    String photoSourceStr = jsonObject.getString("kCartPhotoSource");
                    try {
                        uploadInfo.source = Source.values()[Integer.parseInt(photoSourceStr)];
                    } catch (Exception e) {
                        try {
                            for (Source s : Source.values()) {
                                if (s.name().compareToIgnoreCase(photoSourceStr) == 0) {
                                    uploadInfo.source = s;
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            uploadInfo.source = Source.Local;
                        }
                    }
                    // photoSource follows the parsed source whenever the key exists. It becomes
                    // null for an unmatched name and stays Local when the key is absent.
                    photoSource = uploadInfo.source;
                }
                if (!jsonObject.isNull("uri")) {
                    uri = jsonObject.getString("uri");
                }
                if (!jsonObject.isNull("uriFallBack")) {
                    uriFallBack = jsonObject.getString("uriFallBack");
                }
                if (!jsonObject.isNull("preview")) {
                    preview = jsonObject.getString("preview");
                }
                if (!jsonObject.isNull("photoid")) {
                    photoId = jsonObject.getString("photoid");
                }

                // The size is set only when both dimensions are present. toCache is false, so
                // restoring an item does not write its cache file.
                if (!(jsonObject.isNull("imageWidth")) && !(jsonObject.isNull("imageHeight"))) {
                    setImageSize(jsonObject.getInt("imageWidth"), jsonObject.getInt("imageHeight"), false);
                }

                if (!jsonObject.isNull("force4x6Paid")) {
                    setPaidForce4x6(jsonObject.getInt("force4x6Paid"));
                }

                if (!jsonObject.isNull("lastSelectSize")) {
                    setLastSelectSize(jsonObject.getString("lastSelectSize"));
                }

                if (!jsonObject.isNull("isJustForUpsell")) {
                    justForUpsell = jsonObject.optBoolean("isJustForUpsell", false);
                }
                // The key is spelled isFilted, exactly as toCartJson and toCacheJson write it.
                // Renaming it on only one side would lose the flag.
                if (!jsonObject.isNull("isFilted")) {
                    filtered = jsonObject.optBoolean("isFilted", false);
                }
                // Parsed in the device's default locale and time zone, the same way toCartJson
                // formats it. A value that does not parse keeps the construction time instead of
                // ending the restore.
                if (!jsonObject.isNull("photoCreateTime")) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        Date date = sdf.parse(jsonObject.optString("photoCreateTime"));
                        if (date != null) {
                            photoTimestamp = date.getTime();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!jsonObject.isNull("file_size")) {
                    fileSize = jsonObject.optString("file_size");
                }
                if (!jsonObject.isNull("md5")) {
                    md5 = jsonObject.optString("md5");
                }
                if (!jsonObject.isNull("client_ori")) {
                    clientOrientation = jsonObject.getInt("client_ori");
                } else {
                    clientOrientation = -1;
                }
                // Face data comes from FaceDetector's result for this item id, not from the JSON.
                // When there is no result, faceX and faceY stay -1 and face and faces stay null.
                WDFaceResult faceResult = FaceDetector.getInstance().getFaceResult(itemId);
                if (faceResult != null) {
                    PointF faceCenter = faceResult.getAnchor();
                    List<WDFace> wdFaces = faceResult.getFaces();
                    WDFace wdFace = faceResult.getFace();
                    if (faceCenter != null) {
                        setFaceX(faceCenter.x);
                        setFaceY(faceCenter.y);
                    } else {
                        setFaceX(-1);
                        setFaceY(-1);
                    }
                    setFaces(wdFaces);
                    setFace(wdFace);
                }

                // The upselling state is rebuilt from the JSON: files are loaded, then all three
                // collections are cleared and their files deleted, then each JSON entry is added
                // back and rewritten to disk. So the JSON always wins over the files, and JSON
                // without these keys leaves the item with no upselling state and no files.
                if (!TextUtils.isEmpty(itemId)) {
                    loadUpsellingCaches();
                    clearAllUpselling();
                    org.json.JSONArray upsellingDataKey = jsonObject.optJSONArray("upsellings");
                    if (upsellingDataKey != null) {
                        for (int i = 0; i < upsellingDataKey.length(); i++) {
                            addUpsellingData(upsellingDataKey.getString(i));
                        }
                    }

                    JSONObject upsellingResultsKey = jsonObject.optJSONObject("upselling_results");
                    if (upsellingResultsKey != null) {
                        Iterator<String> keys = upsellingResultsKey.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            addUpsellingResult(key, DeviceUtils.optBoolean(upsellingResultsKey, key, true));
                        }
                    }

                    // Final results are added after the results, so each entry's modified flag
                    // shows whether the same JSON also held a result for that product key.
                    JSONObject upsellingFinalResultsKey = jsonObject.optJSONObject(upsellingFinalResultKey);
                    if (upsellingFinalResultsKey != null) {
                        Iterator<String> keys = upsellingFinalResultsKey.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject tmpResultObj = upsellingFinalResultsKey.optJSONObject(key);
                            if (tmpResultObj != null) {
                                addUpsellingFinalResult(key,
                                        DeviceUtils.optBoolean(tmpResultObj, selectableKey, true),
                                        DeviceUtils.optBoolean(tmpResultObj, selectedKey, true),
                                        DeviceUtils.optBoolean(tmpResultObj, disabledKey, true));
                            }
                        }
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * JALLATOR ids pass through unchanged. Dropbox photos hash their low-resolution path and
         * all others their full path, so the same photo from the same source always hashes the
         * same.
         */
        public static String getItemIDByPhoto(final Photo photo) {
            // A null photo gives null. getItemIDByPhotoAndTime still hashes that, because string
            // concatenation turns the null into the text null followed by the time.
            if (photo == null) {
                return null;
            }
            if (photo.id != null && photo.id.startsWith("JALLATOR")) {
                return photo.id;
            }
            return HashUtils
                    .getStringHash(photo.from == Source.Dropbox || photo.from == Source.DropboxListAll ? photo.lowResPath
                                                                                                       : photo.path);
        }

        /**
         * Appends the current millisecond time before hashing. Adding the same photo in two
         * different milliseconds therefore yields two different item ids, each of which differs
         * from getItemIDByPhoto's result.
         */
        public static String getItemIDByPhotoAndTime(final Photo photo) {
            return HashUtils.getStringHash(getItemIDByPhoto(photo) + System.currentTimeMillis());
        }

        /**
         * Serializes the item's id, upload state, location, size and flags for the cart list.
         * Unlike toCacheJson, it leaves out the per-size counts and edits and uploadProgress.
         * Neither method writes the upselling collections. An exception stops at the failing key,
         * and the object built so far is returned.
         */
        public JSONObject toCartJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("itemID", getItemId());
                // CartIdx is written only when set, so a restored item without it keeps the empty
                // default and hasUpsell is not consulted for it.
                if (!TextUtils.isEmpty(getCartIdx())) {
                    json.put("CartIdx", getCartIdx());
                }
                json.put("itemUploadCartID", uploadInfo.uploadCartId);
                json.put("itemUploadTime", uploadInfo.uploadTime);
                json.put("selectPhotoTime", uploadInfo.selectPhotoTime);
                json.put("timestampForUpload", String.valueOf(uploadInfo.timestampForUpload));
                json.put("timestampForDownload", String.valueOf(uploadInfo.timestampForDownload));
                json.put("timestampSelected", String.valueOf(uploadInfo.timestampSelected));
                json.put("timestampFetched", String.valueOf(uploadInfo.timestampFetched));
                // Stored as text. The JSON constructor reads it back with Boolean.valueOf only
                // when the upload time is at most 14 days old.
                json.put("uploadCompleted", String.valueOf(uploadInfo.uploadCompleted));
                if (!TextUtils.isEmpty(uploadInfo.guid)) {
                    json.put("guid", uploadInfo.guid);
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // Formatted as yyyy-MM-dd HH:mm:ss in the device time zone, the format the JSON
                // constructor parses. The milliseconds are lost on a round trip.
                json.put("photoCreateTime", sdf.format(new Date(photoTimestamp)));

                if (uploadInfo.source != null) {
                    // Writes the enum name. The JSON constructor first tries it as an ordinal,
                    // fails, and then matches the name regardless of case.
                    json.put("kCartPhotoSource", uploadInfo.source.name());
                } else {
                    json.put("kCartPhotoSource", Source.Local.name());
                }

                json.put("uri", getUri());
                json.put("uriFallBack", getUriFallBack());
                json.put("preview", getPreview());

                json.put("imageWidth", getImageWidth());
                json.put("imageHeight", getImageHeight());

                json.put("force4x6Paid", getPaidForce4x6());

                json.put("lastSelectSize", getLastSelectSize());

                json.put("photoid", getPhotoId());

                json.put("isJustForUpsell", isJustForUpsell());
                json.put("useQuantityRecord", getUseQuantityRecord());
                json.put("client_ori", clientOrientation);
                json.put("isFilted", isFiltered());


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        /**
         * Builds the JSON kept in the item's .psl file: one object per print size with count,
         * finish and edit values, then the same fields toCartJson writes plus uploadProgress. The
         * JSON constructor reads back only the shared fields, not the per-size objects.
         */
        public JSONObject toCacheJson() {
            JSONObject json = new JSONObject();
            try {
                for (String key : getPhotoKeys()) {
                    JSONObject itemJson = new JSONObject();
                    // getFinish applies the MATTE default and matteForced, so the cache holds the
                    // finish in effect rather than the stored one.
                    itemJson.put("count", getPhotoCount(key));
                    itemJson.put("finish", getFinish(key));
                    MDImageMeta editMeta = getPhotoEdit(key);
                    if (editMeta != null) {
                        itemJson.put("relativeZoom", editMeta.relativeZoom);
                        itemJson.put("rotate", editMeta.rotate);
                        itemJson.put("relativeOffsetX", editMeta.relativeOffsetX);
                        itemJson.put("relativeOffsetY", editMeta.relativeOffsetY);
                        itemJson.put("flipped", editMeta.flipped);
                        itemJson.put("filterEffect", editMeta.filterEffect);
                        itemJson.put("bdr", editMeta.bdr);

                    }
                    json.put(key, itemJson);
                }

                json.put("itemID", getItemId());
                if (!TextUtils.isEmpty(getCartIdx())) {
                    json.put("CartIdx", getCartIdx());
                }
                json.put("itemUploadCartID", uploadInfo.uploadCartId);
                json.put("itemUploadTime", uploadInfo.uploadTime);
                json.put("selectPhotoTime", uploadInfo.selectPhotoTime);
                json.put("timestampForUpload", String.valueOf(uploadInfo.timestampForUpload));
                json.put("timestampForDownload", String.valueOf(uploadInfo.timestampForDownload));
                json.put("timestampSelected", String.valueOf(uploadInfo.timestampSelected));
                json.put("timestampFetched", String.valueOf(uploadInfo.timestampFetched));
                json.put("uploadCompleted", String.valueOf(uploadInfo.uploadCompleted));
                json.put("uploadProgress", String.valueOf(uploadInfo.uploadProgress));
                if (!TextUtils.isEmpty(uploadInfo.guid)) {
                    json.put("guid", uploadInfo.guid);
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                json.put("photoCreateTime", sdf.format(new Date(photoTimestamp)));
                if (uploadInfo.source != null) {
                    json.put("kCartPhotoSource", uploadInfo.source.name());
                } else {
                    json.put("kCartPhotoSource", Source.Local.name());
                }

                json.put("uri", getUri());
                json.put("uriFallBack", getUriFallBack());
                json.put("preview", getPreview());

                json.put("imageWidth", getImageWidth());
                json.put("imageHeight", getImageHeight());

                json.put("force4x6Paid", getPaidForce4x6());

                json.put("lastSelectSize", getLastSelectSize());

                json.put("photoid", getPhotoId());

                json.put("isJustForUpsell", isJustForUpsell());
                json.put("useQuantityRecord", getUseQuantityRecord());
                json.put("client_ori", clientOrientation);
                json.put("isFilted", isFiltered());


            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return json;
        }

        /**
         * Sets the count for a print size and resets its finish to MATTE, overriding an earlier
         * setFinish. With toFile true the item is saved through getInstance(), so the file goes
         * into the GUID folder of whichever cart is current.
         */
        public void addPhotoCount(String sizeKey, int count, boolean toFile) {
            // Flags the size the first time a count of 10 or more arrives. The flag stays set even
            // if a smaller count comes later.
            if (!modifiedFlags.containsKey(sizeKey) && count >= 10) {
                modifiedFlags.put(sizeKey, true);
            }
            setPhotoCount(sizeKey, count);
            // all normal print products default to Matte
            sizeKey.replace('x', '×');
            finishes.put(sizeKey, matteValue);
            if (toFile) {
                getInstance().saveItemCache(this);
            }
        }

        public void setPhotoCount(String sizeKey, int count) {
            photoCounts.put(sizeKey, count);
        }

        public void setUpsellCount(String sizeKey, int count) {
            upsellCounts.put(sizeKey, count);
        }

        public void removeUpsellCount(String sizeKey) {
            upsellCounts.remove(sizeKey);
        }

        /**
         * A null or absent key gives 0, so callers can test for a count above zero without
         * checking whether the key exists.
         */
        public int getUpsellCount(String sizeKey) {
            if (sizeKey == null) {
                return 0;
            }
            Integer num = upsellCounts.get(sizeKey);
            return num == null ? 0 : num;
        }

        /**
         * Returns a new list of the keys. Callers may remove counts while looping over it, as
         * pruneUpsellSelection and clearUpsellSelections do.
         */
        public List<String> getUpsellKeys() {
            String[] keys = upsellCounts.keySet().toArray(new String[] {});
            ArrayList<String> keyList = new ArrayList<>();
            Collections.addAll(keyList, keys);
            return keyList;
        }

        /**
         * Keeps the upsell keys that UpsellProductFactory classifies as the given type; the cases
         * differ only in which predicate they call. A type without a case, such as NORMAL_PRINT or
         * ALL, returns every upsell key. A null type fails in the switch, so addSizeEntries
         * handles null before calling this.
         */
        public List<String> getKeysForType(ProductType productType) {
            String[] keys = upsellCounts.keySet().toArray(new String[] {});
            ArrayList<String> keyList = new ArrayList<>();
            switch (productType) {
            case FRAME:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isFrame(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case EASEL:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isEasel(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case CANVAS_SHIP:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isCanvas(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case TSHIRT:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isTshirt(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case PILLOW:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPillow(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case PLATE:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPlate(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case WALLFRAME:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isWallframe(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case POSTER:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPoster(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case TOTE:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isTote(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case GIFTBOX:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isGiftbox(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case MUG:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isMug(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case ACRYLIC:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isAcrylic(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case ORNAMENT:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isOrnament(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case JOURNAL:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isJournal(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case GROCERY:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isGrocery(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case PUZZLE:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPuzzle(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case MAGNET:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isMagnet(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case BLANKET:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isBlanket(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case MASK:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isMask(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;

            case POPSOCKET:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPopsocket(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case DYNAMIC:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isDynamic(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case TILE:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isTile(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;
            case WOODENHEART:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isWoodenheart(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;


            case PHOTOBUNDLE:
                for (String key : keys) {
                    if (UpsellProductFactory.getInstance().isPhotobundle(key)) {
                        keyList.add(key);
                    }
                }
                return keyList;




            default:
                // The cast holds because getUpsellKeys builds an ArrayList.
                return (ArrayList<String>) getUpsellKeys();
            }
        }

        /**
         * Refreshes the helper, then stores its metadata with the helper's crop size attached. A
         * null key, a null helper or a null meta leaves any earlier entry for the key in place.
         */
        public void setEditMeta(String sizeKey, MDPhotoEditHelper editHelper) {
            if (sizeKey == null) {
                return;
            }
            if (editHelper != null) {
                editHelper.refresh();
                MDImageMeta meta = editHelper.getImageMeta();
                if (meta != null) {
                    meta.cropSize = editHelper.getCropSize();
                    imageMetas.put(sizeKey, meta);
                }
            }
        }

        public MDImageMeta getEditMeta(String sizeKey) {
            if (sizeKey == null) {
                return null;
            }
            return imageMetas.get(sizeKey);
        }

        public void removeEditMeta(String sizeKey) {
            imageMetas.remove(sizeKey);
        }

        public void setCountAndEdit(String sizeKey, int count, MDPhotoEditHelper editHelper) {

            setUpsellCount(sizeKey, count);
            setEditMeta(sizeKey, editHelper);
        }

        /**
         * The count is always replaced. A null meta keeps whatever meta the key already had.
         */
        public void setCountAndMeta(String sizeKey, int count, MDImageMeta meta) {
            setUpsellCount(sizeKey, count);
            if (meta != null) {
                imageMetas.put(sizeKey, meta);
            }
        }

        /**
         * Drops both the count and the meta of an upsell key. Keeping the count without the meta
         * would make addSizeEntries write default edit values for that key.
         */
        public void removeItemPhoto(String sizeKey) {
            removeUpsellCount(sizeKey);
            removeEditMeta(sizeKey);
        }

        /**
         * If sizeKey itself has a positive print count, returns its edit directly, which may be
         * null. Otherwise it scans the sizes with a positive count. Any such size without an edit
         * makes the result null; if all have edits, the result is a copy of the first one found in
         * HashMap key order. No counted sizes also gives null.
         */
        public MDImageMeta getMergedMeta(String sizeKey) {
            MDImageMeta result = null;
            if (hasPhotoCount(sizeKey)) {
                return getPhotoEdit(sizeKey);
            }
            for (String key : getPhotoKeys()) {
                if (hasPhotoCount(key)) {
                    MDImageMeta meta = getPhotoEdit(key);
                    if (meta == null) {
                        return null;
                    }
                    if (result == null) {
                        result = new MDImageMeta(meta);
                    }
                }
            }
            return result;
        }

        public String getLastSelectSize() {
            return lastSelectSize;
        }

        public void setLastSelectSize(String lastSelectSize) {
            this.lastSelectSize = lastSelectSize;
        }

        public int getPaidForce4x6() {
            return paidForce4x6;
        }

        public void setPaidForce4x6(int paidForce4x6) {
            this.paidForce4x6 = paidForce4x6;
        }

        /**
         * With toCache true the item is written through getInstance(), the same way as
         * addPhotoCount.
         */
        public void setImageSize(int w, int h, boolean toCache) {
            this.width = w;
            this.height = h;
            if (toCache) {
                getInstance().saveItemCache(this);
            }
        }

        public int getImageWidth() {
            return width;
        }

        public int getImageHeight() {
            return height;
        }

        /**
         * A zero height counts as not square, which also avoids a division by zero. With
         * aspectTolerance at 0.1, a 950 by 1000 image gives 0.95 and is square.
         */
        public boolean isSquareAspect() {
            if (height == 0) {
                return false;
            }
            float aspectRatio = (float) width / (float) height;
            return aspectRatio >= 1.0f - aspectTolerance && aspectRatio <= 1.0f + aspectTolerance;
        }

        /**
         * A square image is neither wide nor tall. A 0 by 0 image is none of the three, while 100
         * by 0 counts as wide.
         */
        public boolean isWideAspect() {
            if (isSquareAspect()) {
                return false;
            }
            return width > height;
        }

        public boolean isTallAspect() {
            if (isSquareAspect()) {
                return false;
            }
            return width < height;
        }

        public int getPhotoCount(String sizeKey) {
            Integer count = photoCounts.get(sizeKey);
            return count == null ? 0 : count;
        }

        /**
         * Sums the print counts and, when asked, also the upsell counts. addItemJson passes false
         * to decide whether a normal print item is empty.
         */
        public int getTotalCount(boolean alsoUpsell) {
            int total = 0;
            for (String key : getPhotoKeys()) {
                total += getPhotoCount(key);
            }
            if (alsoUpsell) {
                for (String key : getUpsellKeys()) {
                    total += getUpsellCount(key);
                }
            }
            return total;
        }

        /**
         * Anything other than MATTE, compared without case, is stored as GLOSSY. "Matte" becomes
         * MATTE, while "satin" becomes GLOSSY. A null finish throws.
         */
        public void setFinish(String sizeKey, String finish) {
            String value = finish.equalsIgnoreCase(matteValue) ? matteValue : glossyValue;
            finishes.put(sizeKey, value);
        }

        /**
         * A size with no stored finish reads as MATTE. The static matteForced flag, when set,
         * makes every size of every item in every cart read as MATTE; resetCart clears it.
         */
        public String getFinish(String sizeKey) {
            if (!finishes.containsKey(sizeKey)) {
                return MDCart.matteValue;
            }
            if (matteForced) {
                return MDCart.matteValue;
            } else {
                return finishes.get(sizeKey);
            }
        }

        public List<String> getPhotoKeys() {
            String[] keys = photoCounts.keySet().toArray(new String[] {});
            ArrayList<String> keyList = new ArrayList<>();
            Collections.addAll(keyList, keys);
            return keyList;
        }

        /**
         * True only for a key that exists and has a count above zero. A key stored with 0 counts
         * as absent.
         */
        public boolean hasPhotoCount(String sizeKey) {
            return photoCounts != null
                    && (photoCounts.containsKey(sizeKey) && photoCounts.get(sizeKey) > 0);
        }

        public String getItemId() {
            return itemId;
        }

        /**
         * Also loads the upselling files stored under the new id, replacing the collections for
         * which a file exists. A new time-based id from addPhotoItem has no files, so its
         * collections stay empty.
         */
        public void setItemId(String itemId) {
            this.itemId = itemId;
            loadUpsellingCaches();
        }

        public String getRawItemId() {
            return itemId;
        }

        public ItemUploadInfo getUploadInfo() {
            return uploadInfo;
        }

        public void setUploadInfo(ItemUploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        /**
         * Logs the metadata, stores it as the print edit for the size, and saves the item through
         * the current cart. A null meta throws in the log call, before anything is stored.
         */
        public void setExifMeta(String sizeKey, MDImageMeta meta) {
            ScreenLog.info("Exif", meta.toString());
            photoEdits.put(sizeKey, meta);
            getInstance().saveItemCache(this);
        }

        public MDImageMeta getPhotoEdit(String sizeKey) {
            if (!photoEdits.containsKey(sizeKey)) {
                return null;
            }
            return photoEdits.get(sizeKey);
        }

        public String getUri() {
            return uri;
        }

        public String getUriFallBack() {
            return uriFallBack;
        }

        /**
         * The cache file is written only when the current cart holds an item with this id. An item
         * not yet added changes in memory only.
         */
        public void setUriFallBack(String uriFallBack) {
            this.uriFallBack = uriFallBack;
            if (getInstance().findItemById(itemId) != null) {
                getInstance().saveItemCache(this);
            }
        }

        /**
         * The itemId argument only decides whether a save happens. The file written is always
         * named by this item's own id.
         */
        public void setUri(String uri, String itemId) {
            this.uri = uri;
            if (getInstance().findItemById(itemId) != null) {
                getInstance().saveItemCache(this);
            }
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public Source getPhotoSource() {
            return photoSource;
        }

        public String getCartIdx() {
            return cartIdx;
        }

        public String getPhotoId() {
            return photoId;
        }

        /**
         * With toCache true the item is saved through the current cart, whether or not it is in
         * that cart.
         */
        public void setPhotoId(String photoId, boolean toCache) {
            this.photoId = photoId;
            if (toCache) {
                getInstance().saveItemCache(this);
            }
        }

        public String getExtraTagA() {
            return extraTagA;
        }

        public void setExtraTagA(String extraTagA) {
            this.extraTagA = extraTagA;
        }

        public void setExtraTagB(String extraTagB) {
            this.extraTagB = extraTagB;
        }

        public boolean isJustForUpsell() {
            return justForUpsell;
        }

        /**
         * Always saves the item through the current cart, even when the item is not in it.
         */
        public void setJustForUpsell(boolean justForUpsell) {
            this.justForUpsell = justForUpsell;
            getInstance().saveItemCache(this);
        }

        public boolean isFiltered() {
            return filtered;
        }

        public void setFiltered(boolean filtered) {
            this.filtered = filtered;
        }

        public long getPhotoTimestamp() {
            return photoTimestamp;
        }

        public String getFileSize() {
            return fileSize;
        }

        public String getMd5() {
            return md5;
        }

        public int getUseQuantityRecord() {
            return useQuantityRecord;
        }

        public void setUseQuantityRecord(int useQuantityRecord) {
            this.useQuantityRecord = useQuantityRecord;
        }

        public double getFaceX() {
            return faceX;
        }

        public void setFaceX(double faceX) {
            this.faceX = faceX;
        }

        public double getFaceY() {
            return faceY;
        }

        public void setFaceY(double faceY) {
            this.faceY = faceY;
        }

        /**
         * Unlike the JSON constructor, a missing anchor keeps the previous faceX and faceY instead
         * of setting them to -1. face and faces are replaced with whatever the result holds, which
         * may be null.
         */
        public void applyFaceResult(WDFaceResult faceResult) {
            if (faceResult != null) {
                if (faceResult.getAnchor() != null) {
                    faceX = faceResult.getAnchor().x;
                    faceY = faceResult.getAnchor().y;
                }
                face = faceResult.getFace();
                faces = faceResult.getFaces();
            }
        }

        public WDFace getFace() {
            return face;
        }

        public void setFace(WDFace face) {
            this.face = face;
        }

        public List<WDFace> getFaces() {
            return faces;
        }

        public void setFaces(List<WDFace> faces) {
            this.faces = faces;
        }

        /**
         * Only the single face decides this. A non-empty faces list with a null face counts as no
         * face.
         */
        public boolean hasFace() {
            return face != null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the fields in a fixed order that the parcel constructor reads back step by step,
         * so any field added or moved needs the same change on both sides. Each map is written as
         * its size followed by key and value pairs. The upselling collections are not parceled;
         * the reader reloads them from their files by id. An exception stops writing midway and is
         * only printed.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            try {
                out.writeString(itemId);
                out.writeString(uri);
                out.writeString(uriFallBack);
                out.writeString(preview);
                out.writeSerializable(uploadInfo);
                out.writeString(extraStr);
                out.writeString(lastSelectSize);
                // -1 stands for a null source; any other value is the ordinal. Both sides must use
                // the same Source constant order.
                out.writeInt(photoSource == null ? -1 : photoSource.ordinal());
                out.writeString(cartIdx);
                out.writeString(photoId);
                out.writeString(extraTagA);
                out.writeString(extraTagB);

                out.writeInt(width);
                out.writeInt(height);
                out.writeInt(clientOrientation);
                out.writeString(fileSize);
                out.writeString(md5);
                out.writeInt(paidForce4x6);
                out.writeLong(photoTimestamp);

                // write counts size
                out.writeInt(photoCounts.size());
                for (Map.Entry<String, Integer> entry : photoCounts.entrySet()) {
                    String key = entry.getKey();
                    int value = entry.getValue();
                    out.writeString(key);
                    out.writeInt(value);
                }
                // write edits size
                out.writeInt(photoEdits.size());
                for (Map.Entry<String, MDImageMeta> entry : photoEdits.entrySet()) {
                    String key = entry.getKey();
                    MDImageMeta value = entry.getValue();
                    out.writeString(key);
                    out.writeParcelable(value, flags);
                }

                out.writeInt(upsellCounts.size());
                for (Map.Entry<String, Integer> entry : upsellCounts.entrySet()) {
                    String key = entry.getKey();
                    int value = entry.getValue();
                    out.writeString(key);
                    out.writeInt(value);
                }

                out.writeByte((byte) (justForUpsell ? 1 : 0));

                out.writeInt(useQuantityRecord);

                out.writeDouble(faceX);
                out.writeDouble(faceY);
                out.writeLong(lastModified);

                out.writeInt(version);
                out.writeParcelable(face, flags);
                // Written last but one, just before the filtered byte, matching the reader's
                // order.
                out.writeTypedList(faces);

                out.writeByte((byte) (!filtered ? 0 : 1));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the same sequence writeToParcel writes. This constructor does not call the no-arg
         * one, so fields it fails to reach keep their initializer values: null strings,
         * clientOrientation -1, and faceX and faceY -1.
         */
        private MDCartItem(Parcel in) {
            try {
                itemId = in.readString();
                uri = in.readString();
                uriFallBack = in.readString();
                preview = in.readString();
                uploadInfo = (ItemUploadInfo) in.readSerializable();
                extraStr = in.readString();
                lastSelectSize = in.readString();

                int photoSourceInt = in.readInt();
                // Decodes the ordinal written by writeToParcel, with -1 giving a null source.
                photoSource = photoSourceInt == -1 ? null : Source.values()[photoSourceInt];

                cartIdx = in.readString();
                photoId = in.readString();
                extraTagA = in.readString();
                extraTagB = in.readString();

                width = in.readInt();
                height = in.readInt();
                clientOrientation = in.readInt();
                fileSize = in.readString();
                md5 = in.readString();

                paidForce4x6 = in.readInt();
                photoTimestamp = in.readLong();
                // read counts size
                int countsSize = in.readInt();
                for (int i = 0; i < countsSize; i++) {
                    String key = in.readString();
                    int value = in.readInt();
                    setPhotoCount(key, value);
                }
                // read edits size
                int editsSize = in.readInt();
                for (int i = 0; i < editsSize; i++) {
                    String key = in.readString();
                    MDImageMeta meta = new MDImageMeta();
                    meta = in.readParcelable(MDImageMeta.class.getClassLoader());
                    photoEdits.put(key, meta);
                }

                int upsellCountsSize = in.readInt();
                for (int i = 0; i < upsellCountsSize; i++) {
                    String key = in.readString();
                    setUpsellCount(key, in.readInt());
                }

                justForUpsell = in.readByte() != 0;

                useQuantityRecord = in.readInt();
                faceX = in.readDouble();
                faceY = in.readDouble();
                lastModified = in.readLong();
                version = in.readInt();

                face = in.readParcelable(WDFace.class.getClassLoader());

                // faces becomes a new list here, rather than the null the no-arg constructor
                // leaves.
                faces = new ArrayList<>();
                in.readTypedList(faces, WDFace.CREATOR);

                filtered = in.readByte() != 0;

                // The upselling files are loaded only for a non-empty id, so an item without an id
                // does not pick up the files named by the bare prefix.
                if (!TextUtils.isEmpty(itemId)) {
                    loadUpsellingCaches();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates a DefaultPhotoEditHelper with an empty visible rect and passes it to
         * initEditInfo. The float variant below differs only in how the minimum size is given.
         */
        public MDPhotoEditHelper initEditHelperWithSizes(
                String slotName, SizeF minimum, SizeF capacity, BitmapSize bitmap, boolean isJallaTor
        ) {
            RectF visibleRect = new RectF(0, 0, 0, 0);
            DefaultPhotoEditHelper photoEditHelper = new DefaultPhotoEditHelper(slotName,
                    minimum, capacity, visibleRect, bitmap);
            return initEditInfo(photoEditHelper, bitmap, isJallaTor);

        }

        public MDPhotoEditHelper initEditHelperWithFloats(
                String slotName, float minimumWidth, float minimumHeight, SizeF capacity, BitmapSize bitmap,
                boolean isJallaTor) {
            RectF visibleRect = new RectF(0, 0, 0, 0);
            DefaultPhotoEditHelper photoEditHelper = new DefaultPhotoEditHelper(slotName,
                    minimumWidth, minimumHeight, capacity, visibleRect, bitmap);
            return initEditInfo(photoEditHelper, bitmap, isJallaTor);
        }

        /**
         * With no bitmap, or a bitmap with a zero dimension, the helper is only refreshed, with no
         * face and no initial crop. Otherwise the item's face, if any, is applied before the
         * initial crop, and the refresh comes last.
         */
        public MDPhotoEditHelper initEditInfo(
                MDPhotoEditHelper helper, BitmapSize bitmap, boolean isJallaTor) {
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                ScreenLog.error("MDCart",
                        "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
                helper.refresh();
                return helper;
            }
            if (hasFace()) {
                helper.applyFace(this);
            }
            helper.applyInitialCrop();
            helper.refresh();
            return helper;
        }



        public static final Creator<MDCartItem> CREATOR = new Creator<MDCartItem>() {
            public MDCartItem createFromParcel(Parcel in) {
                return new MDCartItem(in);
            }

            public MDCartItem[] newArray(int size) {
                return new MDCartItem[size];
            }
        };
    }

    /**
     * Upload state for one item. It travels through the parcel by Java serialization, and the
     * cached bitmap is transient, so it is dropped on the way.
     */
    public static class ItemUploadInfo implements Serializable {
        /**
         * Must stay the same for readSerializable to accept instances written with this class.
         */
        private static final long serialVersionUID = 4590611596963273762L;
        public float uploadProgress = 0;
        public boolean uploadCompleted = false;
        public String uploadTime;
        public int retryCount = 0;
        public boolean readyFlag = false;
        public long timestampSelected;
        public long timestampForUpload;
        public long timestampForDownload;
        public long timestampFetched = 0;
        public String selectPhotoTime;
        public String uploadCartId = "";
        public Source source;
        public String guid = "";
        private transient SoftReference<Bitmap> cachedBitmap = null;

        /**
         * All three timestamps start at the same moment, and selectPhotoTime is that moment as a
         * decimal millisecond string. timestampFetched stays 0 until addPhotoItem copies the
         * photo's value.
         */
        public ItemUploadInfo() {
            timestampSelected = System.currentTimeMillis();
            timestampForUpload = timestampSelected;
            timestampForDownload = timestampSelected;
            timestampFetched = 0;
            selectPhotoTime = String.valueOf(timestampSelected);
        }

        /**
         * Clears everything that marks the photo as uploaded, including the upload cart id and the
         * guid. The timestamps and the source are kept.
         */
        public void resetUpload() {
            uploadProgress = 0;
            uploadCompleted = false;
            retryCount = 0;
            readyFlag = false;
            uploadTime = null;
            uploadCartId = "";
            guid = "";
        }

        /**
         * Has side effects. The upload state is reset when it was made under another cart GUID and
         * the item has no CartIdx flagged in upsellFlags. It is also reset whenever the item has a
         * CartIdx that is not flagged there. Ready then means a completed upload with a recorded
         * time. For example, an item uploaded under cart A, now checked in cart B with an empty
         * CartIdx, is reset and reports false.
         */
        public boolean isUploadReady(MDCartItem item) {
            String cartId = getInstance().getCartGuid();
            if (!TextUtils.isEmpty(uploadCartId) && !uploadCartId.equalsIgnoreCase(cartId)) {
                if (TextUtils.isEmpty(item.getCartIdx()) || !getInstance().hasUpsell(item.getCartIdx())) {
                    resetUpload();
                }
            }
            if (!TextUtils.isEmpty(item.getCartIdx())) {
                if (!getInstance().hasUpsell(item.getCartIdx())) {
                    resetUpload();
                }
            }

            return uploadCompleted && !TextUtils.isEmpty(uploadTime);
        }

        /**
         * A null source is stored as Local, so later JSON always has a source name to write.
         */
        public void setSource(Source source) {
            if (source == null) {
                this.source = Source.Local;
            } else {
                this.source = source;
            }
        }

        /**
         * Returns null when nothing was cached or when the soft reference has been cleared under
         * memory pressure, so callers must be ready to load the bitmap again.
         */
        public Bitmap getCachedBitmap() {
            return cachedBitmap == null ? null : cachedBitmap.get();
        }

        public void setCachedBitmap(Bitmap cachedBitmap) {
            this.cachedBitmap = new SoftReference<>(cachedBitmap);
        }

    }

    /**
     * The mug design that addSizeEntries attaches to mug sizes. Only its template id persists, in
     * SecurePreferences, through setMugItem.
     */
    private MugItem mugItem;
    public static String firstNameKey = "firstName", lastNameKey = "lastName",
                         inmateNumberKey = "inmate_number", correctionalFacilityKey = "finish_correctional_facility";

    public static String address1Key = "address1", viaKey = "via", civicNumberKey = "numero_civico", address2Key = "address2", address3Key = "address3";
    public static String cityKey = "city", countyKey = "county", stateKey = "state", zipCodeKey = "zipCode";
    public static String phoneKey = "phone", referredFromIdKey = "referredFromId", referredFromOtherTextKey = "referredFromOtherText";
    public static String countryKey = "country";
    public static String utmCampaignKey = "utm_campaign";
    public static String utmKey = "utm";
    /**
     * Key of the per-item final result object. The JSON constructor reads it and addItemJson
     * writes it, so both sides use the same name.
     */
    public static String upsellingFinalResultKey = "upselling_final_result";
    /**
     * Flag names inside each final result entry, used both when writing and when reading it back.
     */
    public static String selectableKey = "selectable";
    public static String selectedKey = "selected";
    public static String disabledKey = "disabled";
    public static String modifiedKey = "modified";
    public static String cartItemsPath = "/CartItems/";
    public static String stdShipKey = "stdship";
    public static String expShipKey = "expship";
    public static String photoBoxCheckStateKey = "photoBoxCheckState";
    public static String countKey = "count";
    public static String itemCountKey = "count";
    public static String mcountKey = "mcount";
    /**
     * The two finish values setFinish stores. getFinish falls back to matteValue when a size has
     * none.
     */
    public static String matteValue = "MATTE";
    public static String glossyValue = "GLOSSY";
    public static String squarePhotoHasPromptKey = "square_photo_has_prompt";
    public static String squareNeedUpgradeKey = "squre_need_upgrade";
    /**
     * Static, so it affects the finishes of every cart at once. resetCart sets it back to false.
     */
    public static boolean matteForced = false;
    public static String refCartIDsKey = "refCartIDs";
    public static String cartIdxKey = "cartIdx";
    public static String forceFpPhotoFillKey = "force_fp_photo_fill";
    public static String fpFaceDetectionOnKey = "fp_facedetection_on";
    public static String copyOrderStoredKey = "CopyOrder_stored";
    public static String cartFormatVersion = "1.3";

    /**
     * Keeps the bitmap in memory, writes it as a JPEG named by the current millisecond time under
     * the external storage root, and stores the returned path in SecurePreferences so
     * getPreviewPath still finds it after a restart. Each call writes a new file.
     */
    public void savePreviewBitmap(Bitmap previewBitmap) {
        this.previewBitmap = previewBitmap;
        String fileName = System.currentTimeMillis() + ".jpg";
        previewPath =
                DeviceUtils.convertBitmapToJpgFile(previewBitmap, Environment.getExternalStorageDirectory() + "/" + File.separator + fileName);
        SecurePreferences.instance().putString("mydealsPreviewPath", previewPath);
    }

    /**
     * Falls back to the stored preference only while the in-memory path is null. Returns null if
     * neither exists.
     */
    public String getPreviewPath() {
        if (previewPath == null) {
            previewPath = SecurePreferences.instance().getString("mydealsPreviewPath", null);
        }
        return previewPath;
    }

    private String previewPath;

    /**
     * Builds the order body: upsell product entries from their managers first, then one entry per
     * cart item, then currentItem if one is set. The result is also kept as lastJson after a round
     * trip through org.json text. Any exception is printed, and the partly filled object is still
     * returned.
     */
    public org.json.simple.JSONObject buildCartJson(ProductType productType) {
        org.json.simple.JSONObject jObj = new org.json.simple.JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            jObj.put("items", jArray);
            addUpsellItems(productType, jArray);

            for (MDCartItem item : this.getItems()) {
                addItemJson(jArray, item, productType);
            }
            MDCartItem justForUpsell = currentItem;
            if (justForUpsell != null) {
                addItemJson(jArray, justForUpsell, productType);
            }
            setLastJson(new JSONObject(jObj.toJSONString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jObj;
    }

    /**
     * Same flow as buildCartJson, but it tags cartVersion 5.0 and replaces the per-product upsell
     * entries with dynamic preview entries plus top-level design_sets and photo_urls maps. Unlike
     * buildCartJson, it returns null on any exception.
     */
    public org.json.simple.JSONObject buildCartJsonV5(ProductType productType) {
        org.json.simple.JSONObject jObj = new org.json.simple.JSONObject();
        try {
            jObj.put("cartVersion", "5.0");
            JSONArray jArray = new JSONArray();
            jObj.put("items", jArray);
            addDynamicUpsells(productType, jObj, jArray);

            for (MDCartItem item : this.getItems()) {
                addItemJson(jArray, item, productType);
            }
            MDCartItem justForUpsell = currentItem;
            if (justForUpsell != null) {
                addItemJson(jArray, justForUpsell, productType);
            }
            setLastJson(new JSONObject(jObj.toJSONString()));
            return jObj;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Adds one cart item to the array. Filtered items are skipped, and for normal prints so are
     * items whose print counts add up to 0. For an upsell type, addSizeEntries writes the sizes.
     * For normal prints, each size with a positive count is written with its finish and edits,
     * followed by the item's upsell keys under the upsell manager's current type. An item whose
     * sizes object ends up empty is left out.
     */
    private void addItemJson(JSONArray jArray, MDCartItem item, ProductType productType) {

        if (item.isFiltered()) {
            return;
        }
        if (productType == ProductType.NORMAL_PRINT && item.getTotalCount(false) + 0 == 0) {
            return;
        }
        org.json.simple.JSONObject itemJson = new org.json.simple.JSONObject();
        if (productType != ProductType.NORMAL_PRINT) {
            addSizeEntries(itemJson, productType, item);
        } else {
            for (String sizeKey : item.getPhotoKeys()) {
                org.json.simple.JSONObject sizeJson = new org.json.simple.JSONObject();
                int count = item.getPhotoCount(sizeKey);
                if (count <= 0) {
                    continue;
                }
                sizeJson.put("count", count);
                sizeJson.put("finish", item.getFinish(sizeKey));
                MDImageMeta meta = item.getPhotoEdit(sizeKey);
                putEditInfo(sizeJson, meta);
                // Size keys may contain the multiplication sign, but the order body always uses
                // the letter x, so 4×6 is sent as 4x6.
                itemJson.put(sizeKey.replace('×', 'x'), sizeJson);
            }
            for (String sizeKey : item.getUpsellKeys()) {
                addSizeEntries(itemJson, MyDealsUpsellManager.getInstance().getProductType(), item);
            }
        }
        if (itemJson.size() <= 0) {
            return;
        }
        org.json.simple.JSONObject objJson = new org.json.simple.JSONObject();
        // The object is added to the array before it is filled. The array holds the same
        // reference, so the fields put afterwards still appear in the output.
        jArray.add(objJson);
        objJson.put("sizes", itemJson);
        objJson.put("itemID", item.getItemId());
        objJson.put("itemUploadTime", item.uploadInfo.uploadTime);
        if (!TextUtils.isEmpty(item.uploadInfo.guid)) {
            objJson.put("guid", item.uploadInfo.guid);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        objJson.put("photoCreateTime", sdf.format(new Date(item.photoTimestamp)));
        // An orientation of -1 is left out. 0 is sent as 1, and the item itself is changed to 1,
        // so later builds and cache writes also see 1.
        if (item.clientOrientation >= 0) {
            if (item.clientOrientation == 0) {
                item.clientOrientation = 1;
            }
            objJson.put("client_ori", item.clientOrientation);
        }
        if (item.fileSize != null) {
            objJson.put("file_size", item.fileSize);
        }
        if (item.md5 != null) {
            objJson.put("md5", item.md5);
        }
        if (!TextUtils.isEmpty(item.getCartIdx())) {
            objJson.put(MDCart.cartIdxKey, item.getCartIdx());
        }

        Source src = item.getUploadInfo().source;
        if (src == null) {
            src = Source.Local;
        }
        // Sent as the lowercase enum name, with a missing source sent as local.
        objJson.put("itemSource", src.name().toLowerCase());

        if (item.getUpsellingData() != null && item.getUpsellingData().size() > 0) {
            // The set is copied into a list, because json-simple writes a List as a JSON array.
            objJson.put("upsellings", new ArrayList<>(item.getUpsellingData()));
        }
        if (item.getUpsellingResults() != null && item.getUpsellingResults().size() > 0) {
            objJson.put("upselling_results", item.getUpsellingResults());
        }
        if (item.getUpsellingFinalResults() != null && item.getUpsellingFinalResults().size() > 0) {
            objJson.put(upsellingFinalResultKey, item.getUpsellingFinalResults());
        }

        // The upsell manager's tracking source, when present, goes on every item entry, as
        // addUpsellItems also does for product entries.
        String tracking = MyDealsUpsellManager.getInstance().getTrackingSource();
        if (!TextUtils.isEmpty(tracking)) {
            objJson.put("source", tracking);
        }
    }

    /**
     * Adds entries for the requested upsell type, or for all of them when the type is ALL: the
     * blanket, then each mask, pop socket and dynamic item that has a usable template. Each entry
     * carries the tracking source when the upsell manager has one.
     */
    private void addUpsellItems(ProductType productType, JSONArray jArray) {
        String tracking = MyDealsUpsellManager.getInstance().getTrackingSource();
        if (productType == ProductType.BLANKET || productType == ProductType.ALL) {
            org.json.simple.JSONObject blanketJson = blanketJson();
            if (blanketJson != null) {
                if (!TextUtils.isEmpty(tracking)) {
                    blanketJson.put("source", tracking);
                }
                jArray.add(blanketJson);
            }
        }
        if (productType == ProductType.MASK || productType == ProductType.ALL) {
            // The manager's list is fetched again on every pass. A mask whose template is not
            // found is skipped.
            for (int i = 0; i < MaskCaptionManager.getInstance().getItems().size(); i++) {
                MaskItem maskItem = (MaskItem) MaskCaptionManager.getInstance().getItems().get(i);
                if (maskItem != null) {
                    MaskTemplate maskTemplate = MaskTemplateRepository.getMaskTemplate(maskItem.getTemplateId());
                    if (maskTemplate != null) {
                        org.json.simple.JSONObject obj = maskItemJson(maskTemplate, maskItem);
                        if (obj != null) {
                            if (!TextUtils.isEmpty(tracking)) {
                                obj.put("source", tracking);
                            }
                            jArray.add(obj);
                        }
                    }
                }
            }
        }

        if (productType == ProductType.POPSOCKET || productType == ProductType.ALL) {
            for (int i = 0; i < PopSocketManager.getInstance().getItems().size(); i++) {
                PopSocketItem popSocketItem = (PopSocketItem) PopSocketManager.getInstance().getItems().get(i);
                if (popSocketItem != null) {
                    // A failure on one pop socket, such as a template that is not found, is
                    // printed and skips only that entry.
                    try {
                        PopSocketTemplate template = PopSocketTemplateManager.getInstance().getTemplate(popSocketItem.getGroupId());
                        org.json.simple.JSONObject obj = popSocketItemJson(template, popSocketItem);
                        if (obj != null) {
                            if (!TextUtils.isEmpty(tracking)) {
                                obj.put("source", tracking);
                            }
                            jArray.add(obj);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        if (productType == ProductType.DYNAMIC || productType == ProductType.ALL) {
            Map<String, DynamicItem> dynamicItemMap = DynamicItemManager.getInstance().getDisplayItems();
            for (Map.Entry<String, DynamicItem> entry : dynamicItemMap.entrySet()) {
                DynamicItem item = entry.getValue();
                // The first dynamic item that is null or has no template id ends the whole method,
                // so map entries after it are not added.
                if (item != null && !TextUtils.isEmpty(item.getTemplateId())) {
                    CaptionLayout templateLayer = DynamicTemplateManager.getInstance().getTemplateLayer(item.getTemplateId());
                    if (templateLayer != null) {
                        org.json.simple.JSONObject obj = dynamicItemJson(templateLayer, item);
                        if (obj != null) {
                            if (!TextUtils.isEmpty(tracking)) {
                                obj.put("source", tracking);
                            }
                            jArray.add(obj);
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * For DYNAMIC or ALL, adds one preview entry per dynamic item to the items array and one
     * design set per item to design_sets, keyed by its design set id. photo_urls gathers
     * guid-to-preview pairs from the same walk. If an item lacks a template id, the method returns
     * before design_sets and photo_urls are put at all.
     */
    private void addDynamicUpsells(ProductType productType, org.json.simple.JSONObject jObj, JSONArray jArray) {
        String tracking = MyDealsUpsellManager.getInstance().getTrackingSource();
        if (productType == ProductType.DYNAMIC || productType == ProductType.ALL) {
            Map<String, DynamicItem> dynamicItemMap = DynamicItemManager.getInstance().getDisplayItems();
            org.json.simple.JSONObject designSetsObj = new org.json.simple.JSONObject();
            org.json.simple.JSONObject photoUrlsObj = new org.json.simple.JSONObject();
            for (Map.Entry<String, DynamicItem> entry : dynamicItemMap.entrySet()) {
                DynamicItem item = entry.getValue();
                if (item != null && !TextUtils.isEmpty(item.getTemplateId())) {
                    CaptionLayout templateLayer = DynamicTemplateManager.getInstance().getTemplateLayer(item.getTemplateId());
                    if (templateLayer != null) {
                        org.json.simple.JSONObject obj = dynamicPreviewJson(item);
                        if (obj != null) {
                            if (!TextUtils.isEmpty(tracking)) {
                                obj.put("source", tracking);
                            }
                            jArray.add(obj);
                        }
                        org.json.simple.JSONObject designSetObj = dynamicLayoutJson(templateLayer, item, photoUrlsObj);
                        if (designSetObj != null) {
                            designSetsObj.put(item.getDesignSetId(), designSetObj);
                        }
                    }
                } else {
                    return;
                }
            }
            jObj.put("design_sets", designSetsObj);
            jObj.put("photo_urls", photoUrlsObj);
        }
    }

    /**
     * The preview entry is just the upload fields of the first photo's cart item. It is null when
     * the item has no photos.
     */
    private org.json.simple.JSONObject dynamicPreviewJson(DynamicItem dynamicItem) {
        if (dynamicItem == null) {
            return null;
        }
        org.json.simple.JSONObject previewJson;
        previewJson = null;
        ArrayList<DynamicPhoto> photos = dynamicItem.getPhotos();
        if (photos != null && !photos.isEmpty()) {
            previewJson = photoJson(findItemById(photos.get(0).getItemId()));
        }
        return previewJson;
    }

    /**
     * Builds one design set: product and variant ids from the first product of the current upsell
     * offer, a single page p1 with photos, captions and background, and a print map from SKU key
     * to quantity. Without photos, only the ids and subproduct_id are returned.
     */
    private org.json.simple.JSONObject dynamicLayoutJson(
            CaptionLayout captionLayout, DynamicItem dynamicItem, org.json.simple.JSONObject photoUrlsObj) {
        if (dynamicItem == null) {
            return null;
        }
        org.json.simple.JSONObject designSetJson = new org.json.simple.JSONObject();
        designSetJson.put("subproduct_id", captionLayout.getTemplateName());
        UpsellOffer currentOffer = MyDealsUpsellManager.getInstance().getCurrentUpsell();
        if (currentOffer != null) {
            // Only the first product of the offer is used. An offer with an empty product list
            // throws here, and buildCartJsonV5 then returns null.
            ProductConfig productConfig = (ProductConfig) currentOffer.getProducts().get(0);
            if (productConfig != null) {
                designSetJson.put("product_id", productConfig.getProductId());
                designSetJson.put("variant_id", productConfig.getVariantId());
            }
        }
        ArrayList<DynamicPhoto> photos = dynamicItem.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return designSetJson;
        }
        org.json.simple.JSONObject pageJson = new org.json.simple.JSONObject();
        pageJson.put("count", dynamicItem.getQuantity(dynamicItem.getSkuKey()));
        pageJson.put("template", captionLayout.getTemplateName());
        pageJson.put("layout", dynamicItem.getLayoutId());
        pageJson.put("background_id", dynamicItem.getBackgroundId());
        JSONArray photosJson = new JSONArray();
        for (DynamicPhoto dphoto : photos) {
            // Each photo's item id must match an item in the current cart. photoJson and the guid
            // lookup below both depend on finding it.
            MDCartItem item = MDCart.getInstance().findItemById(dphoto.getItemId());
            org.json.simple.JSONObject obj = photoJson(item);
            // Version 5 names the keys slot and photo_id and nests the edits under edit, while the
            // older builders use slot_id and put the edits flat.
            obj.put("slot", dphoto.getSlotId());
            obj.put("photo_id", dphoto.getItemId());
            org.json.simple.JSONObject editInfo = new org.json.simple.JSONObject();
            obj.put("edit", editInfo);
            MDImageMeta meta = dphoto.getImageMeta();
            putEditInfo(editInfo, meta);
            photosJson.add(obj);
            // photo_urls maps an uploaded photo's guid to its local preview path. Photos without a
            // guid get no entry.
            if (!TextUtils.isEmpty(item.uploadInfo.guid)) {
                photoUrlsObj.put(item.uploadInfo.guid, item.getPreview());
            }
        }
        pageJson.put("photos", photosJson);

        JSONArray textsJson = new JSONArray();
        List<DynamicCaption> captions = dynamicItem.getCaptions();
        if (captions != null && captions.size() > 0) {
            for (int i = 0; i < captions.size(); i++) {
                DynamicCaption captionAtIndex = captions.get(i);
                if (captionAtIndex != null) {
                    // Written for each non-null caption, so the value left in the page comes from
                    // the last one.
                    pageJson.put("is_text_edited", !dynamicItem.isDefaultText(i));
                    org.json.simple.JSONObject captionJson = new org.json.simple.JSONObject();
                    captionJson.put("slot", captionAtIndex.getSlot());
                    captionJson.put("color", captionAtIndex.getColor());
                    captionJson.put("font", captionAtIndex.getFont());
                    captionJson.put("align", captionAtIndex.getAlign());
                    captionJson.put("str", captionAtIndex.getText());

                    captionJson.put("line_height", captionAtIndex.getLineHeight());
                    captionJson.put("scale", captionAtIndex.getScale());
                    captionJson.put("rotate", captionAtIndex.getRotate());
                    captionJson.put("x", captionAtIndex.getX());
                    captionJson.put("y", captionAtIndex.getY());
                    captionJson.put("w", captionAtIndex.getWidth());
                    captionJson.put("h", captionAtIndex.getHeight());
                    captionJson.put("default_h", captionAtIndex.getDefaultHeight());
                    captionJson.put("top_spacing", captionAtIndex.getTopSpacing());

                    textsJson.add(captionJson);
                }
            }
            pageJson.put("texts", textsJson);
        }

        if (!TextUtils.isEmpty(dynamicItem.getBackgroundColor())) {
            pageJson.put("bg_color", dynamicItem.getBackgroundColor());
        }
        // A design set always has exactly one page, named p1.
        org.json.simple.JSONObject pagesJson = new org.json.simple.JSONObject();
        pagesJson.put("p1", pageJson);

        designSetJson.put("PAGES", pagesJson);
        org.json.simple.JSONObject printsJson = new org.json.simple.JSONObject();
        printsJson.put(dynamicItem.getSkuKey(), dynamicItem.getQuantity(dynamicItem.getSkuKey()));
        designSetJson.put("print", printsJson);

        return designSetJson;
    }

    /**
     * Returns null unless there is a current blanket template id, a cached template for it, an
     * item for that template and at least one photo. The entry takes the first photo's upload
     * fields at the top level and puts the blanket under sizes, keyed by the item's SKU key.
     */
    private org.json.simple.JSONObject blanketJson() {
        String currentTemplateId = BlanketItemManager.getInstance().getCurrentTemplateId();
        if (TextUtils.isEmpty(currentTemplateId)) {
            return null;
        }
        BlanketTemplate blanketTemplate = McBlanketTemplateCache.getInstance().getTemplateById(currentTemplateId);
        if (blanketTemplate == null) {
            return null;
        }
        BlanketItem blanketItem = BlanketItemManager.getInstance().getItem(blanketTemplate.getId());
        if (blanketItem == null) {
            return null;
        }
        ArrayList<BlanketPhoto> photos = blanketItem.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }
        org.json.simple.JSONObject objJson = photoJson(findItemById(photos.get(0).getItemId()));

        org.json.simple.JSONObject blanketJson = new org.json.simple.JSONObject();
        blanketJson.put("count", blanketItem.getQuantity());
        blanketJson.put("template_name", blanketTemplate.getTemplateName());
        blanketJson.put("size", blanketTemplate.getSize());
        JSONArray photosJson = new JSONArray();
        for (BlanketPhoto blanketPhoto : photos) {
            MDCartItem item = MDCart.getInstance().findItemById(blanketPhoto.getItemId());
            org.json.simple.JSONObject obj = photoJson(item);
            obj.put("slot_id", blanketPhoto.getSlotId());
            MDImageMeta meta = blanketPhoto.getImageMeta();
            putEditInfo(obj, meta);
            photosJson.add(obj);
        }
        blanketJson.put("photos", photosJson);

        org.json.simple.JSONObject sizesJson = new org.json.simple.JSONObject();
        sizesJson.put(blanketItem.getSkuKey(), blanketJson);
        objJson.put("sizes", sizesJson);
        return objJson;
    }

    /**
     * Same shape as blanketJson, with caption and text slot fields added when the item has a
     * caption. The quantity is read for the item's own SKU key.
     */
    private org.json.simple.JSONObject maskItemJson(MaskTemplate maskTemplate, MaskItem maskItem) {
        if (maskItem == null) {
            return null;
        }
        ArrayList<MaskPhoto> photos = maskItem.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }
        org.json.simple.JSONObject objJson = photoJson(findItemById(photos.get(0).getItemId()));

        org.json.simple.JSONObject maskJson = new org.json.simple.JSONObject();
        maskJson.put("count", maskItem.getQuantity(maskItem.getSkuKey()));
        maskJson.put("template_name", maskTemplate.getTemplateName());
        JSONArray photosJson = new JSONArray();
        for (MaskPhoto maskPhoto : photos) {
            MDCartItem item = MDCart.getInstance().findItemById(maskPhoto.getItemId());
            org.json.simple.JSONObject obj = photoJson(item);
            obj.put("slot_id", maskPhoto.getSlotId());
            MDImageMeta meta = maskPhoto.getImageMeta();
            putEditInfo(obj, meta);
            photosJson.add(obj);
        }
        maskJson.put("photos", photosJson);
        MaskCaption maskCaption = maskItem.getCaption();
        if (maskCaption != null) {
            maskJson.put("caption", maskCaption.getText());
            // Only the first caption's default state decides is_text_edited for the mask.
            maskJson.put("is_text_edited", !maskItem.isDefaultText(0));
            maskJson.put("color", maskCaption.getColor());
            maskJson.put("font", maskCaption.getFont());
            maskJson.put("align", maskCaption.getAlign());
            org.json.simple.JSONObject textSlotJson = new org.json.simple.JSONObject();
            textSlotJson.put("line_height", maskCaption.getLineHeight());
            textSlotJson.put("scale", maskCaption.getScale());
            textSlotJson.put("rotate", maskCaption.getRotate());
            textSlotJson.put("x", maskCaption.getX());
            textSlotJson.put("y", maskCaption.getY());
            textSlotJson.put("w", maskCaption.getWidth());
            textSlotJson.put("h", maskCaption.getHeight());
            textSlotJson.put("default_h", maskCaption.getDefaultHeight());
            textSlotJson.put("top_spacing", maskCaption.getTopSpacing());
            maskJson.put("text_slot", textSlotJson);
        }
        if (!TextUtils.isEmpty(maskItem.getBackgroundColor())) {
            maskJson.put("bg_color", maskItem.getBackgroundColor());
        }
        org.json.simple.JSONObject sizesJson = new org.json.simple.JSONObject();
        sizesJson.put(maskItem.getSkuKey(), maskJson);
        objJson.put("sizes", sizesJson);

        return objJson;
    }

    /**
     * Same shape as the mask entry without captions. Here the sizes are keyed by getSkuCode, while
     * the blanket, mask and dynamic entries use getSkuKey.
     */
    private org.json.simple.JSONObject popSocketItemJson(PopSocketTemplate template, PopSocketItem popSocketItem) {
        if (popSocketItem == null) {
            return null;
        }
        ArrayList<PopSocketPhoto> photos = popSocketItem.getPhotos();
        if (photos == null || photos.isEmpty()) {
            return null;
        }
        org.json.simple.JSONObject objJson = photoJson(findItemById(photos.get(0).getItemId()));

        org.json.simple.JSONObject popSocketJson = new org.json.simple.JSONObject();
        popSocketJson.put("count", popSocketItem.getQuantity());
        popSocketJson.put("template_name", template.getTemplateName());
        JSONArray photosJson = new JSONArray();
        for (PopSocketPhoto popSocketPhoto : photos) {
            MDCartItem item = MDCart.getInstance().findItemById(popSocketPhoto.getItemId());
            org.json.simple.JSONObject obj = photoJson(item);
            obj.put("slot_id", popSocketPhoto.getSlotId());
            MDImageMeta meta = popSocketPhoto.getImageMeta();
            putEditInfo(obj, meta);
            photosJson.add(obj);
        }
        popSocketJson.put("photos", photosJson);

        org.json.simple.JSONObject sizesJson = new org.json.simple.JSONObject();
        sizesJson.put(popSocketItem.getSkuCode(), popSocketJson);
        objJson.put("sizes", sizesJson);

        return objJson;
    }

    /**
     * Builds the older dynamic entry: the first photo's upload fields at the top level, and under
     * sizes one page keyed by the SKU key with photos, layout_data rectangles, caption fields and
     * background. Returns null when there are no photos.
     */
    private org.json.simple.JSONObject dynamicItemJson(CaptionLayout captionLayout, DynamicItem dynamicItem) {
        if (dynamicItem == null) {
            return null;
        }
        ArrayList<DynamicPhoto> photos = dynamicItem.getPhotos();
        org.json.simple.JSONObject objJson;
        objJson = null;
        if (photos != null && !photos.isEmpty()) {
            objJson = photoJson(findItemById(photos.get(0).getItemId()));

            org.json.simple.JSONObject pageJson = new org.json.simple.JSONObject();
            pageJson.put("count", dynamicItem.getQuantity(dynamicItem.getSkuKey()));
            pageJson.put("template_name", captionLayout.getTemplateName());
            pageJson.put("universal_template_name", captionLayout.getTemplateName());
            pageJson.put("layout_id", dynamicItem.getLayoutId());
            pageJson.put("background_id", dynamicItem.getBackgroundId());
            JSONArray photosJson = new JSONArray();
            org.json.simple.JSONObject layout_data = new org.json.simple.JSONObject();
            List<DynamicSlot> slots = dynamicItem.getSlots();
            for (DynamicPhoto dphoto : photos) {
                MDCartItem item = MDCart.getInstance().findItemById(dphoto.getItemId());
                org.json.simple.JSONObject obj = photoJson(item);
                obj.put("slot_id", dphoto.getSlotId());
                MDImageMeta meta = dphoto.getImageMeta();
                putEditInfo(obj, meta);
                // firstOrNull gives the first slot with the same slotKey, or null when none
                // matches, in which case no rectangle is written for this photo.
                DynamicSlot slot = CollectionsKt.firstOrNull(slots, dynamicSlot -> {
                    return dphoto.slotKey.equals(dynamicSlot.slotKey);
                });
                if (slot != null) {
                    addLayoutRect(layout_data, slot);
                }
                photosJson.add(obj);
            }
            pageJson.put("photos", photosJson);
            pageJson.put("layout_data", layout_data);

            DynamicCaption dynamicCaption = dynamicItem.getCaption();
            if (dynamicCaption != null) {
                pageJson.put("caption", dynamicCaption.getText());
                pageJson.put("is_text_edited", !dynamicItem.isDefaultText(0));
                pageJson.put("color", dynamicCaption.getColor());
                pageJson.put("font", dynamicCaption.getFont());
                pageJson.put("align", dynamicCaption.getAlign());
                org.json.simple.JSONObject textSlotJson = new org.json.simple.JSONObject();
                textSlotJson.put("line_height", dynamicCaption.getLineHeight());
                textSlotJson.put("scale", dynamicCaption.getScale());
                textSlotJson.put("rotate", dynamicCaption.getRotate());
                textSlotJson.put("x", dynamicCaption.getX());
                textSlotJson.put("y", dynamicCaption.getY());
                textSlotJson.put("w", dynamicCaption.getWidth());
                textSlotJson.put("h", dynamicCaption.getHeight());
                textSlotJson.put("default_h", dynamicCaption.getDefaultHeight());
                textSlotJson.put("top_spacing", dynamicCaption.getTopSpacing());
                pageJson.put("text_slot", textSlotJson);
            }
            if (!TextUtils.isEmpty(dynamicItem.getBackgroundColor())) {
                pageJson.put("bg_color", dynamicItem.getBackgroundColor());
            }

            org.json.simple.JSONObject sizesJson = new org.json.simple.JSONObject();
            sizesJson.put(dynamicItem.getSkuKey(), pageJson);
            objJson.put("sizes", sizesJson);
        }
        return objJson;
    }

    /**
     * Puts x, y, w and h under the slot key. A later photo in the same slot overwrites the earlier
     * rectangle.
     */
    private void addLayoutRect(org.json.simple.JSONObject object, DynamicSlot captionSlot) {
        org.json.simple.JSONObject rectJson = new org.json.simple.JSONObject();
        rectJson.put("x", captionSlot.x);
        rectJson.put("y", captionSlot.y);
        rectJson.put("w", captionSlot.width);
        rectJson.put("h", captionSlot.height);
        object.put(captionSlot.slotKey, rectJson);
    }

    /**
     * Writes the upload fields of one cart item. Only itemID comes from the object passed in;
     * every later field comes from the item with that id in the current cart. A null item, or an
     * id that the current cart does not hold, throws a NullPointerException, which ends the
     * calling build.
     */
    private org.json.simple.JSONObject photoJson(MDCartItem item) {
        org.json.simple.JSONObject objJson = new org.json.simple.JSONObject();
        objJson.put("itemID", item.getItemId());
        item = MDCart.getInstance().findItemById(item.getItemId());
        objJson.put("itemUploadTime", item.uploadInfo.uploadTime);
        if (!TextUtils.isEmpty(item.uploadInfo.guid)) {
            objJson.put("guid", item.uploadInfo.guid);
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        objJson.put("photoCreateTime", sdf.format(new Date(item.photoTimestamp)));

        if (item.clientOrientation >= 0) {
            if (item.clientOrientation == 0) {
                item.clientOrientation = 1;
            }
            objJson.put("client_ori", item.clientOrientation);
        }

        if (item.fileSize != null) {
            objJson.put("file_size", item.fileSize);
        }

        if (item.md5 != null) {
            objJson.put("md5", item.md5);
        }
        if (!TextUtils.isEmpty(item.getCartIdx())) {
            objJson.put(MDCart.cartIdxKey, item.getCartIdx());
        }

        Source src = item.getUploadInfo().source;
        if (src == null) {
            src = Source.Local;
        }
        objJson.put("itemSource", src.name().toLowerCase());

        return objJson;
    }

    /**
     * Writes one size entry per upsell key of the type whose count is above zero. A null type
     * gathers keys for the type of every selected upsell offer. Mug, pillow and journal keys get
     * template and caption fields from the stored design. Dreamy pillow keys take their count,
     * edits and key from the current dreamy item. Photo bundle keys get per-print finishes and
     * edits with a count fixed at 1. Every other key gets the item's own edit meta.
     */
    private void addSizeEntries(org.json.simple.JSONObject itemJson, ProductType productType, MDCartItem item) {
        List<String> sizeKeys;
        if (productType == null) {
            sizeKeys = new ArrayList<>();
            for (UpsellOffer offer : MyDealsUpsellManager.getInstance().getSelectedUpsells()) {
                sizeKeys.addAll(item.getKeysForType(offer.getType()));
            }
        } else {
            sizeKeys = item.getKeysForType(productType);
        }
        int total = 0;

        for (String sizeKey : sizeKeys) {
            int count = item.getUpsellCount(sizeKey);
            total += count;
            // For a dreamy pillow, the count comes from the dreamy item's quantity, so an upsell
            // count of 0 can still produce an entry.
            if (isPillowDreamyUpsell(productType, sizeKey)) {
                DreamyItem dreamyItem = DreamyItemStore.getInstance().getCurrentItem();
                if (dreamyItem != null) {
                    count = dreamyItem.getQuantity(dreamyItem.getSkuKey());
                }
            }
            if (count <= 0) {
                continue;
            }
            org.json.simple.JSONObject sizeJson = new org.json.simple.JSONObject();
            sizeJson.put("count", count);

            // The design branches need the type to be MUG, PILLOW or JOURNAL, or ALL. With a null
            // type none of them match, and only the count and edits are written.
            if (UpsellProductFactory.getInstance().isMug(sizeKey)
                    && (productType == ProductType.MUG || productType == ProductType.ALL)) {
                if (mugItem != null) {
                    try {
                        sizeJson.put("template_name", mugItem.getTemplate().getId());

                        if (mugItem.getTemplate().hasMultipleCaptions()) {
                            org.json.JSONArray captions = new org.json.JSONArray();
                            sizeJson.put("captions", captions);

                            for (MugCaption caption : mugItem.getCaptions()) {
                                JSONObject captionJson = new JSONObject();
                                captionJson.put("caption", caption.getText());
                                captionJson.put("name", caption.getName());
                                captionJson.put("is_text_edited", !caption.isDefaultText());
                                captionJson.put("caption_color", caption.getColor());
                                captionJson.put("caption_font", caption.getFont().getValue());
                                captionJson.put("caption_align", caption.getAlign().getValue());

                                captions.put(captionJson);
                            }
                        } else {
                            MugCaption caption = mugItem.getCaption();
                            if (caption != null) {
                                sizeJson.put("caption", caption.getText());
                                sizeJson.put("is_text_edited", !mugItem.isDefaultText());
                                sizeJson.put("caption_color", caption.getColor());
                                sizeJson.put("caption_font", caption.getFont().getValue());
                                sizeJson.put("caption_align", caption.getAlign().getValue());
                            }
                        }

                        if (!TextUtils.isEmpty(mugItem.getColor())) {
                            sizeJson.put("color", mugItem.getColor());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (UpsellProductFactory.getInstance().isPillow(sizeKey)
                    && (productType == ProductType.PILLOW || productType == ProductType.ALL)) {
                PillowItem pillowItemToAdd = null;
                // In multi-SKU deep link mode the pillow design comes from the dreamy store
                // instead of the cart's own pillowItem.
                if (DreamyManager.getInstance().isDeeplinkMultiSku()) {
                    pillowItemToAdd = DreamyItemStore.getInstance().getCurrentItem();
                } else {
                    pillowItemToAdd = pillowItem;
                }
                if (pillowItemToAdd != null) {
                    try {
                        sizeJson.put("template_name", pillowItemToAdd.getTemplate().getId());

                        PillowCaption caption = pillowItemToAdd.getCaption();
                        if (caption != null) {
                            // Default caption text is sent as an empty string, with is_text_edited
                            // false. Edited text is sent as typed.
                            sizeJson.put("caption", pillowItemToAdd.isDefaultText(0) ? "" : caption.getText());
                            sizeJson.put("is_text_edited", !pillowItemToAdd.isDefaultText(0));
                            sizeJson.put("caption_color", caption.getColor());
                            sizeJson.put("caption_font", caption.getFont().getValue());
                            sizeJson.put("caption_align", caption.getAlign().getValue());
                        }
                        if (!TextUtils.isEmpty(pillowItemToAdd.getColor())) {
                            sizeJson.put("color", pillowItemToAdd.getColor());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (UpsellProductFactory.getInstance().isJournal(sizeKey)
                    && (productType == ProductType.JOURNAL || productType == ProductType.ALL)) {
                if (journalItem != null) {
                    try {
                        sizeJson.put("template_name", journalItem.getTemplate().getId());
                        JournalCaption caption = journalItem.getCaption();
                        if (caption != null) {
                            sizeJson.put("caption", journalItem.isDefaultText(0) ? "" : caption.getText());
                            sizeJson.put("is_text_edited", !journalItem.isDefaultText(0));
                            sizeJson.put("caption_color", caption.getColor());
                            sizeJson.put("caption_font", caption.getFont().getValue());
                            sizeJson.put("caption_align", caption.getAlign().getValue());
                        }
                        if (!TextUtils.isEmpty(journalItem.getColor())) {
                            sizeJson.put("color", journalItem.getColor());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (isPillowDreamyUpsell(productType, sizeKey)) {
                DreamyItem dreamyItem = DreamyItemStore.getInstance().getCurrentItem();
                if (dreamyItem != null) {
                    MDImageMeta meta = dreamyItem.getPhoto().getImageMeta();
                    putEditInfo(sizeJson, meta);
                    // The dreamy entry is keyed by the dreamy item's SKU key rather than by
                    // sizeKey.
                    itemJson.put(dreamyItem.getSkuKey(), sizeJson);
                }
            } else if (isPhotoBundleUpsell(productType, sizeKey)) {
                try {

                    JSONObject keyJson = new JSONObject();
                    JSONObject editsJson = new JSONObject();
                    for (String photoKey : item.getPhotoKeys()) {
                        // finish is overwritten for each print size, so the bundle entry ends up
                        // with the finish of the last key in HashMap order. Sizes without an edit
                        // add no object to edits.
                        keyJson.put("finish", item.getFinish(photoKey));
                        MDImageMeta meta = item.getPhotoEdit(photoKey);
                        if (meta == null) {
                            continue;
                        }
                        JSONObject objJson = new JSONObject();
                        objJson.put("relativeZoom", meta.relativeZoom);
                        objJson.put("relativeOffsetX", meta.relativeOffsetX);
                        objJson.put("relativeOffsetY", meta.relativeOffsetY);
                        objJson.put("bdr", meta.bdr);
                        objJson.put("rotate", meta.rotate);
                        objJson.put("flipped", meta.flipped);
                        objJson.put("filterEffect", meta.filterEffect);
                        if (meta.cropSize != null) {
                            // horizontal only when the crop is strictly wider than tall. 400 by
                            // 300 gives horizontal, while 300 by 300 gives vertical.
                            objJson.put("frame_style", meta.cropSize.width > meta.cropSize.height ? "horizontal" : "vertical");
                        }
                        editsJson.put(photoKey, objJson);
                    }
                    keyJson.put("edits", editsJson);
                    keyJson.put("count", 1);
                    itemJson.put(sizeKey, keyJson);
                } catch (Exception e) {

                }
            } else {
                // A missing meta still produces a full set of neutral edit values through
                // putEditInfo. frame_style is added only when a crop size is known.
                MDImageMeta meta = item.getEditMeta(sizeKey);
                putEditInfo(sizeJson, meta);
                if (meta != null && meta.cropSize != null) {
                    sizeJson.put("frame_style", meta.cropSize.width > meta.cropSize.height ? "horizontal" : "vertical");
                }
                itemJson.put(sizeKey, sizeJson);
            }
        }

    }

    /**
     * Writes the edit values and reduces filterEffect to a grayed flag that is true only for the
     * grayscale filter. A null meta writes neutral values instead: zoom 1, no rotation, no
     * offsets, no border, not flipped and not grayed. Every size entry therefore carries the same
     * fields.
     */
    private void putEditInfo(org.json.simple.JSONObject sizeJson, MDImageMeta meta) {
        try {
            if (meta != null) {
                sizeJson.put("relativeZoom", meta.relativeZoom);
                sizeJson.put("rotate", meta.rotate);
                sizeJson.put("relativeOffsetX", meta.relativeOffsetX);
                sizeJson.put("relativeOffsetY", meta.relativeOffsetY);
                sizeJson.put("flipped", meta.flipped);
                if (meta.filterEffect == MDImageMeta.GRAYSCALE_FILTER) {
                    sizeJson.put("grayed", true);
                } else {
                    sizeJson.put("grayed", false);
                }
                sizeJson.put("bdr", meta.bdr);
                ScreenLog.info("Editor info", sizeJson.toJSONString());
            } else {
                sizeJson.put("relativeZoom", 1);
                sizeJson.put("rotate", 0);
                sizeJson.put("relativeOffsetX", 0);
                sizeJson.put("relativeOffsetY", 0);
                sizeJson.put("flipped", false);
                sizeJson.put("grayed", false);
                sizeJson.put("bdr", 0);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the mug design and its stored template id, so addSizeEntries writes no mug template
     * fields afterwards.
     */
    public void clearMugItem() {
        this.mugItem = null;
        SecurePreferences.instance().remove("cart_mugitem_templateid");

    }

    /**
     * Stores the item and persists its template id. A null item or template is still stored in
     * memory, and only the preference write fails, with the exception printed.
     */
    public void setMugItem(MugItem mugItem) {
        this.mugItem = mugItem;
        try {
            SecurePreferences.instance().putString("cart_mugitem_templateid", this.mugItem.getTemplate().getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private PillowItem pillowItem;

    public void clearPillowItem() {
        this.pillowItem = null;
        SecurePreferences.instance().remove("cart_pillowitem_templateid");
    }

    /**
     * Same pattern as setMugItem. When the dreamy manager is in multi-SKU deep link mode,
     * addSizeEntries ignores this item and uses the dreamy store's item instead.
     */
    public void setPillowItem(PillowItem pillowItem) {
        this.pillowItem = pillowItem;
        try {
            SecurePreferences.instance().putString("cart_pillowitem_templateid", this.pillowItem.getTemplate().getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private JournalItem journalItem;

    public void clearJournalItem() {
        this.journalItem = null;
        SecurePreferences.instance().remove("cart_journalitem_templateid");
    }

    /**
     * Same pattern as setMugItem, for the journal design used by journal sizes.
     */
    public void setJournalItem(JournalItem journalItem) {
        this.journalItem = journalItem;
        try {
            SecurePreferences.instance().putString("cart_journalitem_templateid", this.journalItem.getTemplate().getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Set by resetCart or read from a parcel. It names the folder that holds this cart's item
     * cache files.
     */
    private String cartGuid;
    /**
     * A Vector, so single operations are synchronized. Compound steps such as adding and then
     * saving also lock on it, and readers go through getItems, which returns a snapshot.
     */
    private Vector<MDCartItem> items;
    private Vector<MDCartItem> pendingItems = new Vector<>();
    private double storedX = 0;
    private double storedY = 0;
    private boolean hasPending = false;
    private boolean upsellingRequested;
    private double lastX = -1;
    private double lastY = -1;
    private String shippingMethod = stdShipKey;
    private String cartVersion = "1.0";
    private String promoCode;
    /**
     * Keys are CartIdx values. hasUpsell checks membership, and isUploadReady keeps an item's
     * upload state only when its CartIdx is found here.
     */
    private JSONObject upsellFlags = new JSONObject();
    private String extraData;
    private boolean dirtyFlag = false;
    private String promoOverlayCode;
    /**
     * The item that addUpsellSelection attaches upsell counts to. buildCartJson and
     * buildCartJsonV5 also append it after the cart items.
     */
    private MDCartItem currentItem = null;

    /**
     * An empty or null code removes the stored preference instead of saving an empty string.
     * setPromoCode, setDeepLinkPromoCode and setPromoOverlayCode work the same way.
     */
    public void setNotificationPromoCode(String notificationPromoCode) {
        this.notificationPromoCode = notificationPromoCode;
        if (TextUtils.isEmpty(notificationPromoCode)) {
            SecurePreferences.instance().remove("cart_notification_promo_code");
        } else {
            SecurePreferences.instance().putString("cart_notification_promo_code", notificationPromoCode);
        }

    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
        if (TextUtils.isEmpty(promoCode)) {
            SecurePreferences.instance().remove("cart_promo_code");
        } else {
            SecurePreferences.instance().putString("cart_promo_code", promoCode);

        }
    }

    public void setDeepLinkPromoCode(String deepLinkPromoCode) {
        this.deepLinkPromoCode = deepLinkPromoCode;
        if (TextUtils.isEmpty(deepLinkPromoCode)) {
            SecurePreferences.instance().remove("cart_deepLink_promo_code");
        } else {
            SecurePreferences.instance().putString("cart_deepLink_promo_code", deepLinkPromoCode);
        }
    }

    private boolean needsRefresh = false;

    private String deepLinkPromoCode;
    private String notificationPromoCode;
    /**
     * Used to build cache paths in saveItemCache and deleteCacheFile. A cart built from a parcel
     * leaves it null, so on that cart those methods fail inside their try blocks: saveItemCache
     * returns false and deleteCacheFile deletes nothing.
     */
    private Application context;

    /**
     * Photos the user marked on the selection screen. addUpsellSelection takes its currentItem
     * from this list.
     */
    private ArrayList<MDCartItem> selectedItems = new ArrayList<MDCartItem>();

    private JSONObject lastJson = null;

    @SuppressWarnings("unused")
    public String getShippingMethod() {
        return shippingMethod;
    }

    public void clearShippingMethod() {
        SecurePreferences.instance().remove("cart_shipping_method");
    }

    private void clearLastShippingAddress() {
        SecurePreferences.instance().remove("last_shipping_address");
    }

    /**
     * Takes a fresh snapshot on each step. An index that fails to read is skipped instead of
     * ending the search. Null gives null straight away.
     */
    public MDCartItem findItemByUri(String uri) {
        if (uri == null) {
            return null;
        }
        for (int i = 0; i < getItems().size(); i++) {
            MDCartItem item = null;
            try {
                item = getItems().get(i);
            } catch (Exception ex) {

            }
            if (item != null && item.uri != null && item.uri.equals(uri)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item whose id equals the argument. A null argument never matches, because
     * each item's own id is the one compared with equals.
     */
    public MDCartItem findItemById(String itemId) {
        for (int i = 0; i < getItems().size(); i++) {
            MDCartItem item = null;
            try {
                item = getItems().get(i);
            } catch (Exception ex) {

            }
            if (item != null && item.itemId != null && item.itemId.equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public String getCartGuid() {
        return cartGuid;
    }

    /**
     * Copies under the vector's lock and wraps the copy as read-only. Callers can iterate while
     * other threads add or remove, but changes made after the call do not show in the returned
     * list.
     */
    public List<MDCartItem> getItems() {
        synchronized (this.items) {
            List<MDCartItem> invited = new ArrayList<>(this.items);
            return Collections.unmodifiableList(invited);
        }
    }

    public void clearSelectedItems() {
        if (selectedItems != null) {
            selectedItems.clear();
        }
    }

    public ArrayList<MDCartItem> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Ignores an item that is already in the list. MDCartItem does not override equals here, so
     * object identity decides.
     */
    public void addSelectedItem(MDCartItem item) {
        if (selectedItems == null) {
            selectedItems = new ArrayList<MDCartItem>();
        }
        if (selectedItems.contains(item)) {
            return;
        }
        selectedItems.add(item);
    }

    /**
     * An empty value is ignored, so this setter never gives the cache folder an empty name.
     */
    public void setCartGuid(String cartGuid) {
        if (TextUtils.isEmpty(cartGuid)) {
            return;
        }
        this.cartGuid = cartGuid;
    }

    /**
     * Returns false for null or for an item that is already pending; the add itself runs under the
     * list's lock.
     */
    public boolean addPendingItem(MDCartItem item) {
        if (item == null) {
            return false;
        }
        if (pendingItems.contains(item)) {
            return false;
        }
        synchronized (pendingItems) {
            return pendingItems.add(item);
        }
    }

    /**
     * Loops over a snapshot, so removing items during the loop is allowed. Each removal goes
     * through the current cart, which deletes the item's cache file and broadcasts an update.
     */
    public void removeUpsellOnlyItems() {
        List<MDCartItem> allItems = getItems();
        for (MDCartItem tItem : allItems) {
            if (tItem.isJustForUpsell()) {
                getInstance().removeItem(tItem);
            }
        }
    }

    /**
     * Empties the item list; the GUID, promo codes and cache files stay (DealsManager.addCartItems
     * replaces the items this way).
     */
    public void clearItems() {
        // Locks the vector so the clear cannot interleave with the add-and-save step in
        // addPhotoItem.
        synchronized (this.items) {
            this.items.clear();
        }
    }

    /**
     * The order body of the current deal's product (buildCartJson, or buildCartJsonV5 when the
     * dynamic config says cartIsPbFormat, as the dynamic upload does) with the deals cart data (cart_token, deals_code, order_id) put
     * beside its items.
     */
    public org.json.simple.JSONObject toSimpleJson(JSONObject cartData) {
        ProductType productType = MyDealsUpsellManager.getInstance().getProductType();
        com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager.ProductConfig config =
                com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager.getInstance().getCurrentConfig();
        org.json.simple.JSONObject json = config != null && config.cartIsPbFormat ? buildCartJsonV5(productType) : buildCartJson(productType);
        if (json != null && cartData != null) {
            // cartData keys are copied onto the built object, so a key such as items in cartData
            // would replace the items array.
            java.util.Iterator<String> keys = cartData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                json.put(key, cartData.opt(key));
            }
        }
        return json;
    }

    public int getItemCount() {
        if (getItems() != null) {
            return getItems().size();
        }
        return 0;
    }

    public void setLastJson(JSONObject lastJson) {
        this.lastJson = lastJson;
    }

    /**
     * Drops the current type's cart from CartHolder, then clears this object's items, reference
     * cart ids, source url, promo codes, shipping method, last JSON and preview bitmap. Cache
     * files are not touched here; deleteCacheFiles deletes them before calling this.
     */
    public void resetAll() {
        CartHolder.clearCurrentCart();

        if (items != null) {
            items.clear();
        }
        clearRefCartIds();
        MyDealsUpsellManager.getInstance().setSourceUrl(null);
        needsRefresh = false;

        extraData = null;
        clearShippingMethod();

        clearPromoCodes();
        lastJson = null;
        previewBitmap = null;
    }

    /**
     * Creates an item with a time-based id from the photo and copies its location, size,
     * orientation, file size and checksum. It then adds the item to the cart and writes its cache
     * file while holding the items lock. photoSource turns DropboxListAll into Dropbox, while
     * uploadInfo keeps the photo's original source. Face detection, when requested, starts after
     * the lock is released.
     */
    @SuppressWarnings("UnusedReturnValue")
    public MDCartItem addPhotoItem(
            String uri, String uriFallBack, String preview, Photo photo,
            boolean detectFace) {

        MDCartItem newItem = new MDCartItem();

        String itemId = MDCartItem.getItemIDByPhotoAndTime(photo);

        // setItemId also tries to load upselling files for the new id. A fresh time-based id has
        // none.
        newItem.setItemId(itemId);
        newItem.photoId = photo.id;
        newItem.uri = uri;
        newItem.uriFallBack = uriFallBack;
        newItem.photoSource = photo.from == Source.DropboxListAll ? Source.Dropbox : photo.from;
        newItem.preview = preview;
        newItem.uploadInfo = new ItemUploadInfo();
        newItem.uploadInfo.source = photo.from;
        newItem.uploadInfo.timestampFetched = photo.timestampFetched;
        newItem.width = photo.width;
        newItem.height = photo.height;
        newItem.clientOrientation = photo.tag_orientation;

        newItem.photoTimestamp = photo.timestamp;
        newItem.lastModified = photo.lastmodified;
        newItem.fileSize = photo.size;
        newItem.md5 = photo.checkSum;
        synchronized (this.items) {
            this.items.add(newItem);
            newItem.setUseQuantityRecord(0);
            // A failed cache write is only logged. The item stays in the cart in memory.
            if (!saveItemCache(newItem)) {
                ScreenLog.error("MDCart", "can't create cart item cache file with carititem:" + newItem.uri);
            }
        }

        if (detectFace) {
            FaceDetector.getInstance().detectFaces(photo);
        }
        return newItem;
    }

    /**
     * Works like addPhotoItem, except the source is always JallaTor and photoId and
     * photoTimestamp are not copied from the photo. photoTimestamp keeps the construction time.
     */
    @SuppressWarnings("UnusedReturnValue")
    public MDCartItem addJallaTorItem(
            String uri, String uriFallBack, String preview, Photo photo,
            boolean detectFace) {

        MDCartItem newItem = new MDCartItem();

        String itemId = MDCartItem.getItemIDByPhotoAndTime(photo);

        newItem.setItemId(itemId);
        newItem.uri = uri;
        newItem.uriFallBack = uriFallBack;
        newItem.photoSource = Source.JallaTor;
        newItem.preview = preview;
        newItem.uploadInfo = new ItemUploadInfo();
        newItem.uploadInfo.source = Source.JallaTor;
        newItem.uploadInfo.timestampFetched = photo.timestampFetched;
        newItem.width = photo.width;
        newItem.height = photo.height;
        newItem.clientOrientation = photo.tag_orientation;

        newItem.fileSize = photo.size;
        newItem.md5 = photo.checkSum;
        synchronized (this.items) {
            this.items.add(newItem);
            newItem.setUseQuantityRecord(0);
            if (!saveItemCache(newItem)) {
                ScreenLog.error("MDCart", "can't create cart item cache file with carititem:" + newItem.uri);
            }
        }

        if (detectFace) {
            FaceDetector.getInstance().detectFaces(photo);
        }
        return newItem;
    }

    /**
     * Returns false when the item is already present. Unlike addPhotoItem, it writes no cache
     * file.
     */
    public boolean addItem(MDCartItem item) {
        if (items.contains(item)) {
            return false;
        }
        synchronized (this.items) {
            return items.add(item);
        }
    }

    public ItemUploadInfo getItemUploadInfo(String itemId) {
        MDCartItem item = findItemById(itemId);
        return item != null ? item.uploadInfo : null;
    }

    /**
     * Deletes the item's cache file first, then removes the item and broadcasts cart_date_updated
     * through LocalBroadcastManager. It returns true even when the item was not in the cart, and
     * false only on an exception, for example with a null item.
     */
    public boolean removeItem(MDCartItem item) {
        try {
            synchronized (this.items) {
                deleteCacheFile(item.getItemId());
                this.items.remove(item);
                Intent intent = new Intent();
                intent.setAction("cart_date_updated");
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AppContext.getApplication().getApplicationContext());
                manager.sendBroadcast(intent);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ready means the cart has at least one item and every item passes isUploadReady, checked in
     * order and stopping at the first failure. isUploadReady can reset upload state on the items
     * it checks. An empty cart is never ready.
     */
    public boolean isAllItemsReady() {
        boolean isReady = false;
        int index = 0;
        try {
            for (index = 0; index < getItems().size(); index++) {
                ItemUploadInfo info = getItems().get(index).uploadInfo;
                if (info == null) {
                    break;
                }
                if (info != null && !info.isUploadReady(getItems().get(index))) {
                    break;
                }
            }
            // index equals the size only when the loop ran to the end without a break, and index
            // above 0 rules out an empty cart. With three items and the second failing, index
            // stops at 1 and the result is false.
            if (index == getItems().size() && index > 0) {
                isReady = true;
            }
        } catch (Exception ex) {
            ScreenLog.error("error", ex.toString());
        }
        return isReady;
    }

    /**
     * Same test over getItemsForType when a type is given, or over every item for null. An item
     * repeated in that list is simply checked again.
     */
    public boolean isReadyForType(ProductType upsellType) {
        boolean isReady = false;
        List<MDCartItem> vitems = null;
        int index = 0;
        try {
            if (upsellType != null) {
                vitems = getItemsForType(upsellType);
            } else {
                vitems = getItems();
            }
            for (index = 0; index < vitems.size(); index++) {
                ItemUploadInfo info = vitems.get(index).uploadInfo;
                if (info == null) {
                    break;
                }
                if (info != null && !info.isUploadReady(vitems.get(index))) {
                    break;
                }
            }
            if (index == vitems.size() && index > 0) {
                isReady = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isReady;
    }

    /**
     * Deletes the path only when it is a regular file. Errors are printed and ignored.
     */
    private void deleteCacheFile(String itemId) {
        try {
            String filePath = getCartCachePath(context, itemId);
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes toCacheJson to the item's .psl path inside the current cart's GUID folder. Returns
     * false when the write fails or when building the path throws.
     */
    public boolean saveItemCache(MDCartItem item) {
        boolean success = false;
        try {
            JSONObject json = item.toCacheJson();
            success = JsonFiles.saveJSONToFile(getCartCachePath(context, item.getItemId()), json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * The path is the app's CartItems file path, then the current cart's GUID folder, then
     * itemId.psl, for example CartItems/ABC-123/item42.psl. The GUID comes from getInstance()
     * rather than from the cart that asked. The folder is not created here.
     */
    public static String getCartCachePath(Context context, String itemId) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/" + getInstance().getCartGuid() + "/";
        return filePath + itemId + ".psl";
    }

    /**
     * Uses the same base path as getCartCachePath, but adds a fixed mug subfolder that is not tied
     * to any GUID and creates it when missing. The pillow, dynamic, journal, blanket and dreamy
     * variants below differ only in the subfolder name.
     */
    public static String getMugCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "mug/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    public static String getPillowCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "pillow/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    public static String getDynamicCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "dynamic/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    public static String getJournalCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "journal/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    /**
     * Uses the app's cache directory and falls back to other locations only when that path is null
     * or empty.
     */
    public static String getItemCachePath() {
        String basePath = "";
        File cacheDir = AppContext.getApplication().getApplicationContext().getCacheDir();
        basePath = cacheDir != null ? cacheDir.getPath() : null;
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) || !DeviceUtils
                    .isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(AppContext.getApplication().getApplicationContext()).getPath();
                basePath = baseCachePath;
            } else {
                basePath = AppContext.getApplication().getApplicationContext().getCacheDir().getPath();
            }

        }
        return basePath;

    }

    /**
     * The parent folder of every cart's GUID folder. When the targeted delete in deleteCacheFiles
     * fails, it deletes this whole tree.
     */
    public String getCartDirectory() {
        String path = null;
        File fileStreamPath = AppContext.getApplication().getApplicationContext().getFileStreamPath("CartItems");
        path = fileStreamPath != null ? fileStreamPath.getPath() : null;
        if (path == null || path.isEmpty()) {
            if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(AppContext.getApplication().getApplicationContext()).getPath();
                path = baseCachePath;
            } else {
                path = AppContext.getApplication().getApplicationContext().getCacheDir().getPath();
            }

        }
        return path;
    }

    public static String getBlanketCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "blanket/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    public static String getDreamyCachePath(Context context) {
        String basePath = "";
        basePath = context.getFileStreamPath("CartItems").getPath();
        if (basePath == null || basePath.isEmpty()) {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED || !DeviceUtils.isExternalStorageRemovable()) {
                String baseCachePath = ExceptionUtils.getExternalCacheDir(context).getPath();
                basePath = baseCachePath;
            } else {
                basePath = context.getCacheDir().getPath();
            }
        }
        String filePath = basePath + "/";
        filePath += "dreamy/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return filePath;
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. Failed
     * deletes are ignored.
     */
    public static void recursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }
            for (File childFile : childFiles) {
                recursionDeleteFile(childFile);
            }
            file.delete();
        }
    }

    /**
     * On first use, chooses currentItem: the first selected item that is not upsell-only. That
     * item then gets a count of 1 for the product id, replacing any earlier count. With no
     * suitable selected item the call changes nothing.
     */
    public void addUpsellSelection(String productId) {
        if (currentItem == null) {
            MyDealsUpsellManager.getInstance().getGroup();
            DeeplinkUtils type = DeeplinkUtils.NORMAL_POST_PCU;
            if (selectedItems != null) {
                for (MDCartItem item : selectedItems) {
                    if (!item.isJustForUpsell()) {
                        currentItem = item;
                        break;
                    }
                }
            }
        }
        if (currentItem != null) {
            currentItem.setUpsellCount(productId, 1);
        }
    }

    /**
     * Removes only the first gift box key found, in HashMap order, and then stops.
     */
    public void pruneUpsellSelection() {
        if (currentItem != null) {
            for (String productId : currentItem.getUpsellKeys()) {
                if (UpsellProductFactory.getInstance().isGiftbox(productId)) {
                    currentItem.removeUpsellCount(productId);
                    break;
                }
            }
        }
    }

    public void clearRefCartIds() {
        SecurePreferences.instance().remove("refCartIDs");
    }

    private boolean overlayShown = false;

    public void setOverlayShown(boolean overlayShown) {
        this.overlayShown = overlayShown;
        SecurePreferences.instance().putBoolean("selectPhoto_OverlayShown", overlayShown);
    }

    private int initialCount = 0;

    public void setInitialCount(int initialCount) {
        this.initialCount = initialCount;
        SecurePreferences.instance().putInt("selectPhoto_InitialCount", initialCount);
    }

    private boolean checkedFlag = false;
    private int pendingCount = 0;

    private HashSet<String> selectedPhotoIds = new HashSet<String>();
    private HashMap<String, Boolean> photoCheckStates = new HashMap<>();
    private HashMap<String, HashMap<String, Boolean>> photoCheckStateGroups = new HashMap<>();

    /**
     * True when upsellFlags has an entry for this CartIdx. isUploadReady relies on this to keep an
     * item's upload state across carts.
     */
    public boolean hasUpsell(String cartIdx) {
        return upsellFlags != null ? upsellFlags.has(cartIdx) : false;
    }

    /**
     * An item is added once for each of its keys with a positive count that matches the type, so
     * an item holding two frame keys appears twice in the result.
     */
    public List<MDCartItem> getItemsForType(ProductType productType) {
        ArrayList<MDCartItem> selectedItems = new ArrayList<>();
        List<MDCartItem> items = getItems();

        for (int i = 0; i < items.size(); i++) {
            MDCartItem item = items.get(i);
            List<String> keys = item.getUpsellKeys();
            for (int k = 0; k < keys.size(); k++) {
                if (item.getUpsellCount(keys.get(k)) > 0
                        && UpsellProductFactory.getInstance().isOfType(keys.get(k), productType)) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    /**
     * Same repetition rule as getItemsForType, counting every upsell key with a positive count
     * whatever its type.
     */
    public List<MDCartItem> getItemsWithCount() {
        List<MDCartItem> selectedItems = new ArrayList<>();
        List<MDCartItem> items = getItems();
        for (int i = 0; i < items.size(); i++) {
            MDCartItem item = items.get(i);
            List<String> keys = item.getUpsellKeys();
            for (int k = 0; k < keys.size(); k++) {
                int count = item.getUpsellCount(keys.get(k));
                if (count > 0) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    /**
     * Ids are collected first, so nothing is removed while the passed list is being read. Each id
     * is then looked up in the cart; one that is no longer there gives null, and removeItem
     * returns false for it.
     */
    public void removeEmptyUpsellItems(List<MDCartItem> items) {
        List<String> removeIds = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            MDCartItem item = items.get(i);
            if (item.justForUpsell && item.getUpsellKeys().isEmpty()) {
                removeIds.add(item.itemId);
            }
        }
        synchronized (this.items) {
            for (String removeId : removeIds) {
                MDCartItem item = findItemById(removeId);
                removeItem(item);
            }
        }
    }

    /**
     * An item listed twice by getItemsForType is removed twice. The second removal finds no file,
     * but it still broadcasts an update.
     */
    public void removeItemsOfType(ProductType productType) {
        List<MDCartItem> items = getItemsForType(productType);
        for (MDCartItem item : items) {
            removeItem(item);
        }
    }

    /**
     * Removes both the count and the edit meta for every key of the type. The items stay in the
     * cart even when no upsell keys remain.
     */
    public void clearUpsellSelections(ProductType productType) {
        List<MDCartItem> items = getItemsForType(productType);
        for (MDCartItem item : items) {
            List<String> keys = item.getKeysForType(productType);
            for (String key : keys) {
                item.removeUpsellCount(key);
                item.removeEditMeta(key);
            }
        }
    }

    /**
     * Clears both the stored end time and the in-memory copy. -1 stands for no countdown.
     */
    public void resetCountDown() {
        SecurePreferences.instance().remove("CART_COUNT_DOWN_END_TIME");
        countDownEndTime = -1;
    }

    private long countDownEndTime = -1;

    /**
     * True for a pillow key under PILLOW or ALL while the dreamy manager is in multi-SKU deep link
     * mode. addSizeEntries then takes the count, edits and key from the dreamy item.
     */
    private boolean isPillowDreamyUpsell(ProductType productType, String sizeKey) {
        boolean isDreaySku =
                UpsellProductFactory.getInstance().isPillow(sizeKey) && (productType == ProductType.PILLOW || productType == ProductType.ALL)
                        && DreamyManager.getInstance().isDeeplinkMultiSku();
        return isDreaySku;
    }

    /**
     * True for a key DealsManager classes as a photo bundle when the type is PHOTOBUNDLE or ALL.
     * addSizeEntries then writes per-print finishes and edits with a count of 1.
     */
    private boolean isPhotoBundleUpsell(ProductType productType, String sizeKey) {
        boolean isBundleSku =  DealsManager.isPhotoBundleType(sizeKey) && (productType == ProductType.PHOTOBUNDLE || productType == ProductType.ALL);
         return isBundleSku;
    }

    private Bitmap previewBitmap;

    /**
     * Under fileLock, deletes every .psl file in the current cart's GUID folder; a failed single
     * delete is logged and the rest continue. If anything throws, the whole cart directory,
     * holding every cart's folder, is deleted instead. Either way, the finally block runs
     * resetAll, which drops the current cart from CartHolder. The following getInstance() then
     * builds a new cart, and resetCart runs on it again.
     */
    public void deleteCacheFiles() {
        fileLock.lock();
        try {
            // Uses the current cart's directory and GUID through getInstance(), even when this
            // method is called on another cart object.
            String pathCache = getInstance().getCartDirectory() + "/" + getInstance().getCartGuid();
            File cachePath = new File(pathCache);
            if (cachePath.exists() && cachePath.isDirectory()) {
                String[] fileNames = cachePath.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Only item cache files are removed. Anything else in the folder, and the
                        // folder itself, stays.
                        return filename.endsWith(".psl");
                    }
                });
                for (String fileName : fileNames) {
                    try {
                        File pslFile = new File(cachePath + "/" + fileName);
                        if (!pslFile.delete()) {
                            ScreenLog.error("MyDealsLibApp", "Item delete failed by : " + fileName);
                        }
                    } catch (Exception ex) {
                        ScreenLog.error("MyDealsLibApp", "Item delete failed by : " + fileName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String pathCache = getInstance().getCartDirectory();
            recursionDeleteFile(new File(pathCache));
        } finally {
            getInstance().resetAll();
            getInstance().resetCart();
            fileLock.unlock();
        }

    }

    private CartType cartType = CartType.NormalPrint;
    private HashMap<String, String> metadata;

    /**
     * Sets only the type, context and empty collections. The GUID is assigned by resetCart, which
     * getCartByType calls right after construction.
     */
    private MDCart(Application application, CartType cartType) {
        this.cartType = cartType;
        this.context = application;
        this.items = new Vector<>();
        this.metadata = new HashMap<String, String>();
        if (SecurePreferences.instance().getString(this.cartType + "mydealslib_cart_guid", "-1").equals("-1") && CartType.NormalPrint == cartType) {
            SecurePreferences.instance().getString("mydealslib_cart_guid", "-1");
        }
    }

    /**
     * Reads in the order writeToParcel writes, and the leading version number is read and ignored.
     * context is not restored, and mugItem, pillowItem and journalItem stay null.
     */
    @SuppressWarnings({"unchecked"})
    private MDCart(Parcel in) {
        // format version identifier
        in.readInt();
        cartGuid = in.readString();
        items = new Vector<>(in.readArrayList(MDCartItem.class.getClassLoader()));
        promoCode = in.readString();
        storedX = in.readDouble();
        storedY = in.readDouble();
        boolean[] flags = new boolean[3];
        // The three flags come packed in one boolean array, in the order hasPending,
        // upsellingRequested, needsRefresh.
        in.readBooleanArray(flags);
        hasPending = flags[0];
        upsellingRequested = flags[1];
        needsRefresh = flags[2];
        metadata = in.readHashMap(HashMap.class.getClassLoader());
        promoOverlayCode = in.readString();
        deepLinkPromoCode = in.readString();
        notificationPromoCode = in.readString();
        extraData = in.readString();
    }

    /**
     * Draws a new upper-case random UUID as the GUID and stores it under the type-prefixed
     * preference key. It then clears the upselling-requested flag, the shipping address and
     * method, the countdown, the overlay flag and the initial count, and turns matteForced off for
     * all carts. Items and their cache files are not touched, so existing .psl files stay in the
     * old GUID's folder.
     */
    public void resetCart() {
        cartGuid = UUID.randomUUID().toString().toUpperCase();
        SecurePreferences.instance().putString(this.cartType + "mydealslib_cart_guid", cartGuid);
        setUpsellingRequested(false);
        clearLastShippingAddress();
        clearShippingMethod();
        resetCountDown();

        matteForced = false;

        setOverlayShown(false);
        setInitialCount(0);


    }

    @Deprecated
    public boolean getUpsellingRequested() {
        return upsellingRequested;
    }

    public void setUpsellingRequested(boolean upsellingRequested) {
        this.upsellingRequested = upsellingRequested;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The stream starts with version 1, then the GUID. writeList writes each MDCartItem with its
     * own writeToParcel, and the rest follows in the order the parcel constructor expects.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // write the format version identifier
        out.writeInt(1);
        // write the cart guid
        out.writeString(cartGuid);
        // write cart items as a list
        out.writeList(items);
        out.writeString(promoCode);
        out.writeDouble(storedX);
        out.writeDouble(storedY);

        out.writeBooleanArray(new boolean[] { hasPending, upsellingRequested, needsRefresh });

        out.writeMap(metadata);

        out.writeString(promoOverlayCode);

        out.writeString(deepLinkPromoCode);
        out.writeString(notificationPromoCode);

        out.writeString(extraData);

    }

    public void setPromoOverlayCode(String promoOverlayCode) {
        this.promoOverlayCode = promoOverlayCode;
        if (TextUtils.isEmpty(promoOverlayCode)) {
            SecurePreferences.instance().remove("cart_promo_overlay_code");
        } else {
            SecurePreferences.instance().putString("cart_promo_overlay_code", promoOverlayCode);

        }
    }

    /**
     * Each setter given null also removes its stored preference, so no promo code survives a
     * restart after resetAll.
     */
    private void clearPromoCodes() {
        setPromoOverlayCode(null);
        setNotificationPromoCode(null);
        setDeepLinkPromoCode(null);
        setPromoCode(null);
    }
}
