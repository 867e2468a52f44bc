/*
 * Keeps the in-memory map of blanket items by group id, stores the current template id in
 * SecurePreferences, and mirrors each item to its own JSON file in the blanket cache directory.
 * getItem creates missing items on demand. saveItem writes one item to disk, loadItems reads back
 * each template's file, and resetBlanket clears the map, the files and the current id. The
 * progress queries walk the current template's slots and count a slot as filled when its photo
 * carries a cart item id. One lock is held around the file operations only; the map itself is read
 * and written without it.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketSlot;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.BlanketTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.McBlanketTemplateCache;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 毛毯项目数据管理类，所有类型的毛毯数据都保存在这里
 */
public class BlanketItemManager {
    private static final String TAG = "a";

    private static BlanketItemManager instance;
    protected final Lock lock = new ReentrantLock();
    protected HashMap<String, BlanketItem> items = new HashMap<>();


    protected BlanketItemManager() {}

    public static BlanketItemManager getInstance() {
        if (instance == null) {
            instance = new BlanketItemManager();
        }
        return instance;
    }

    public String getCurrentTemplateId() {
        return SecurePreferences.instance().getString("blanket_current_template_id", (String) null);
    }

    public void setCurrentTemplateId(String templateId) {
        SecurePreferences.instance().putString("blanket_current_template_id", templateId);
    }

    /**
     * Resolves the stored id through the template cache to the template's own id, then uses
     * getItem, which creates an item if none exists yet.
     */
    public BlanketItem getCurrentItem() {
        String id = getCurrentTemplateId();
        if (TextUtils.isEmpty(id))
            return null;
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(id);
        if (template == null)
            return null;
        return BlanketItemManager.getInstance().getItem(template.getId());
    }

    public void putItem(String groupId, BlanketItem item) {
        items.put(groupId, item);
    }

    public BlanketItem getItem(String groupId) {
        // An empty group id is the signal BlanketPcuBuilder uses for an unknown template, so it
        // returns null here instead of creating an item.
        if (items == null || TextUtils.isEmpty(groupId)) {
            ScreenLog.error(TAG, "m_blanketItems == null || group_id==null!");
            return null;
        }
        BlanketItem item = items.get(groupId);
        if (item == null) {
            // 若没有数据，则创建它，放到items里，然后返回。
            item = new BlanketItem(groupId);
            BlanketItemManager.getInstance().putItem(groupId, item);
        }
        return item;
    }

    /**
     * Sets the same sku key on every item in the map; a null skuInfo does nothing.
     */
    public void applySku(UpsellProductFactory.ProductConfig skuInfo) {
        if (skuInfo == null || items == null) {
            return;
        }
        for (Map.Entry<String, BlanketItem> itemEntry : items.entrySet()) {
            BlanketItem item = itemEntry.getValue();
            if (item != null) {
                item.setSkuKey(skuInfo.getSku());
            }
        }
    }


    /**
     * Templates with an empty id are skipped. A template without a cache file leaves its entry in
     * the map as it was.
     */
    public void loadItems(ArrayList<BlanketTemplate> templates) {
        if (templates == null || templates.isEmpty())
            return;
        for (BlanketTemplate template : templates) {
            String id = template.getId();
            if (TextUtils.isEmpty(id))
                continue;
            BlanketItemManager.getInstance().loadItem(id);
        }
    }

    /**
     * The current id, the in-memory items and the cached JSON files are all cleared before
     * archiving. Archiving happens only when the upsell group is the deeplink or the drawer entry.
     */
    public void resetBlanket(){
        setCurrentTemplateId(null);
        items.clear();
        clearCacheFiles();
        // 从deeplink或抽屉进入时，存档毛毯数据
        if((MyDealsUpsellManager.getInstance().getGroup()!=null &&
                MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DEEPLINK)||
                MyDealsUpsellManager.getInstance().getGroup()==DeeplinkUtils.PCU_FROM_DRAWER)
            MyDealsUpsellManager.getInstance().archiveUpsellData(ProductType.BLANKET);
    }


    // Cache & database
    /**
     * 把毛毯项目数据保存成一个json到本地文件中
     */
    public boolean saveItem(String groupId) {
        // Returns false for an empty id, for an id not in the map, when the save fails, and when
        // an exception is thrown.
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        boolean success = false;
        lock.lock();
        try {
            BlanketItem blanketItem = items.get(groupId);
            if (blanketItem != null) {
                JSONObject object = blanketItem.toJson();
                // Each item is stored as the cache path followed by the group id and ".json";
                // loadItem rebuilds the same path.
                String filePath = MDCart.getBlanketCachePath(AppContext.getApplication()) + groupId + ".json";
                success = JsonFiles.saveJSONToFile(filePath, object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
        return success;
    }

    private BlanketItem loadItem(String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        BlanketItem item = null;
        lock.lock();
        try{
            String path = MDCart.getBlanketCachePath(AppContext.getApplication()) + groupId + ".json";
            File file = new File(path);
            if (file.exists()) {
                JSONObject object = JsonFiles.getJSONFormFile("" + file);

                // The constructor first sets the sku from the current sku. loadFromJson then
                // overwrites it with the saved "sku_key", which becomes null if that key is
                // missing.
                item = new BlanketItem(groupId);
                item.loadFromJson(object);
                // Cart items are put back into the shared cart before the item is published to the
                // map.
                item.restoreCartItems();

                putItem(groupId, item);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }
        // Returns null when no cache file exists or when reading it throws.
        return item;
    }

    private boolean clearCacheFiles() {
        boolean success = false;
        lock.lock();
        try{
            String dir = MDCart.getBlanketCachePath(AppContext.getApplication());
            File file = new File(dir);
            if (file.exists() && file.isDirectory()) {
                // Only files ending in ".json" are deleted. A failed delete is logged, and the
                // loop moves on to the remaining files.
                String[] names = file.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".json");
                    }
                });
                for (String name : names) {
                    try {
                        String path = file + "/" + name;
                        boolean delete = new File(path).delete();
                        if (!delete) {
                            ScreenLog.error(TAG, "Item delete failed by : " + name);
                        }
                    } catch (Exception e) {
                        ScreenLog.error(TAG, "Item delete failed by : " + name);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            lock.unlock();
        }

        return success;
    }

    // Progress related
    public boolean hasAnyPhoto() {
        // The first slot whose photo has a non-empty cart item id makes this true; slots with no
        // photo are skipped.
        BlanketItem blanketItem = getCurrentItem();
        if (blanketItem == null) {
            return false;
        }
        if (TextUtils.isEmpty(getCurrentTemplateId())) {
            return false;
        }
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(getCurrentTemplateId());
        // Uses the same template lookup that getCurrentItem just passed, so the template is found
        // unless the cache changes in between.
        for (BlanketSlot slot : template.getSlots()) {
            BlanketPhoto photo = blanketItem.getPhoto(slot.slotId);
            if (photo == null) {
                continue;
            }
            if (TextUtils.isEmpty(photo.cartItemId)) {
                continue;
            }
            return true;
        }
        return false;
    }


    public boolean hasAllPhotos() {
        BlanketItem blanketItem = getCurrentItem();
        if (blanketItem == null) {
            return false;
        }
        if (TextUtils.isEmpty(getCurrentTemplateId())) {
            return false;
        }
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(getCurrentTemplateId());
        // Any slot with no photo, or with a photo lacking a cart item id, makes this false. A
        // template with no slots returns true.
        for (BlanketSlot slot : template.getSlots()) {
            BlanketPhoto photo = blanketItem.getPhoto(slot.slotId);
            if (photo == null) {
                return false;
            }
            if (TextUtils.isEmpty(photo.cartItemId)) {
                return false;
            }
        }
        return true;
    }

    public int countFilledPhotos() {
        BlanketItem blanketItem = getCurrentItem();
        if (blanketItem == null) {
            // -1 means there is no current item or template, which keeps that case apart from a
            // real count of 0.
            return -1;
        }
        if (TextUtils.isEmpty(getCurrentTemplateId())) {
            return -1;
        }
        BlanketTemplate template = McBlanketTemplateCache.getInstance().getTemplateById(getCurrentTemplateId());
        int count = 0;
        // Counts slots the same way hasAnyPhoto decides, so the count is above 0 exactly when
        // hasAnyPhoto is true.
        for (BlanketSlot slot : template.getSlots()) {
            BlanketPhoto photo = blanketItem.getPhoto(slot.slotId);
            if (photo == null) {
                continue;
            }
            if (TextUtils.isEmpty(photo.cartItemId)) {
                continue;
            }
            count += 1;
        }
        return count;
    }
}
