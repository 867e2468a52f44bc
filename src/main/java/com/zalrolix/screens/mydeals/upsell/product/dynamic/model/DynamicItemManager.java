/*
 * Keeps the dynamic upsell items being edited in a working map keyed by uid. Alongside it sit an
 * ordered map of copies for display and per-template snapshots of item sets that can be restored
 * into the working map. Each item is persisted as a uid-named JSON file in the dynamic cache
 * directory, and one shared lock serializes file reads, writes and deletes. Loading and saving
 * files does nothing until the dynamic template manager reports ready. clearDynamicItems resets
 * everything, and the last display timestamp is mirrored to secure preferences so it survives
 * restarts.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateCache;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DynamicItemManager {
    /**
     * Created lazily by getInstance on first call and then reused, so all callers share the same
     * maps and flags.
     */
    private static DynamicItemManager instance = null;
    private DynamicItem currentItem;
    private HashMap<String, DynamicItem> items = new HashMap<>();
    /**
     * A LinkedHashMap so iteration follows the order items were added; re-adding an existing uid
     * replaces the value but keeps its position.
     */
    private HashMap<String, DynamicItem> displayItems = new LinkedHashMap<>();
    private boolean loading = false;
    private boolean ready = false;
    /**
     * Within this class only the three file methods take this lock; the in-memory maps are read
     * and written elsewhere without it.
     */
    protected final Lock lock = new ReentrantLock();
    private boolean dirty = false;
    private boolean paused = false;
    protected long lastDisplayTimeStamp;
    /**
     * Snapshots keyed by template id; each value is the map reference handed to saveItemSet, not a
     * copy.
     */
    private HashMap<String, HashMap<String, DynamicItem>> savedItemSets = new HashMap<>();

    protected DynamicItemManager() {
        // Restores the persisted timestamp, defaulting to 0 when nothing has been stored yet.
        lastDisplayTimeStamp = SecurePreferences.instance().getLong("dynamic_lastDisplayTimeStamp", 0L);
    }

    public static DynamicItemManager getInstance() {
        if (null == instance) {
            instance = new DynamicItemManager();
        }
        return instance;
    }

    public void addDisplayItem(DynamicItem item) {
        if (item == null) {
            return;
        }
        // Stores a copy, so later edits to the working item do not change what is displayed until
        // it is added again.
        displayItems.put(item.getUid(), item.copy());
    }

    public void clearDisplayItems() {
        displayItems.clear();
    }

    public HashMap<String, DynamicItem> getDisplayItems() {
        return displayItems;
    }

    public DynamicItem getOrCreateItem(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        DynamicItem item = items.get(uid);
        if (item == null) {
            // A new item takes the SKU of the first product of the current upsell, so that upsell
            // must exist and list at least one product.
            item = new DynamicItem(uid, MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0).getSku());
            putItem(uid, item);
        }
        return item;
    }

    public void loadItemSet(String templateId) {
        // Both maps are cleared before the lookup, so if no set was saved for templateId,
        // requireNonNull throws and leaves items and displayItems empty.
        items.clear();
        displayItems.clear();
        this.items.putAll(Objects.requireNonNull(this.savedItemSets.get(templateId)));
    }

    public void selectItemSet(String templateId) {
        // Unlike loadItemSet, this keeps the display items and swaps only the working set.
        items.clear();
        this.items.putAll(Objects.requireNonNull(this.savedItemSets.get(templateId)));
    }

    public void saveItemSet(String templateId, HashMap<String, DynamicItem> items) {
        savedItemSets.put(templateId, items);
    }

    public HashMap<String, HashMap<String, DynamicItem>> getItemSets() {
        return savedItemSets;
    }

    public void setLastDisplayTimeStamp(long lastDisplayTimeStamp) {
        this.lastDisplayTimeStamp = lastDisplayTimeStamp;
        // Persisted under the same key the constructor reads back.
        SecurePreferences.instance().putLong("dynamic_lastDisplayTimeStamp", lastDisplayTimeStamp);
    }

    public void putItem(String uid, DynamicItem item) {
        items.put(uid, item);
    }

    public void clearDynamicItems() {
        ScreenLog.info("DynamicItemManager", "clearDynamicItems");
        // Removes only the snapshot for the current template id; snapshots for other templates
        // stay.
        savedItemSets.remove(DynamicTemplateManager.getInstance().getTemplateId());
        items.clear();
        currentItem = null;
        deleteCachedFiles();
        clearDisplayItems();
        // Going through setDirty also turns the template preview off.
        setDirty(false);
        setPaused(false);
        SecurePreferences.instance().remove("cart_dynamic_item_uid");
        TemplateCache.getInstance().clearLastEditTemplateId(ProductType.DYNAMIC.getValue());
        // Reset the last display time for the PCU groups
        if (MyDealsUpsellManager.getInstance().getGroup() != null && MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DEEPLINK
                || MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DRAWER) {
            // Because && binds tighter than ||, the timestamp resets when the group is
            // PCU_FROM_DEEPLINK (and non-null) or is PCU_FROM_DRAWER.
            setLastDisplayTimeStamp(0);
        }
    }

    /**
     * Returns true only when the item exists in the working map and JsonFiles reports a successful
     * write; an empty uid, a not-ready template manager or any exception yields false.
     */
    public boolean saveItemToFile(String uid) {
        if (!DynamicTemplateManager.getInstance().isReady()) {
            return false;
        }
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        lock.lock();
        boolean result = false;
        try {
            DynamicItem item = items.get(uid);
            if (item != null) {
                JSONObject json = item.toJson();
                // For uid "a1" the file is the dynamic cache path followed by "a1.json", the same
                // name loadItemFromFile reads.
                result = JsonFiles.saveJSONToFile(MDCart.getDynamicCachePath(AppContext.getApplication()) + uid + ".json", json);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Returns null when the file is missing, the manager is not ready, or parsing fails.
     */
    public DynamicItem loadItemFromFile(String uid) {
        if (!DynamicTemplateManager.getInstance().isReady()) {
            return null;
        }
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        lock.lock();
        DynamicItem item = null;
        try {
            File filepath = new File(MDCart.getDynamicCachePath(AppContext.getApplication()) + uid + ".json");
            if (filepath.exists()) {
                JSONObject json = JsonFiles.getJSONFormFile(filepath + "");
                item = new DynamicItem();
                item.fromJson(json);
                item.onRestored();
                // The restored item replaces any in-memory item with the same uid; since this is
                // the last step, a failure earlier leaves the working map untouched.
                putItem(uid, item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            item = null;
        } finally {
            lock.unlock();
        }
        return item;
    }

    // Deletes every cached item JSON file; always returns false
    public boolean deleteCachedFiles() {
        lock.lock();
        try {
            String dir = MDCart.getDynamicCachePath(AppContext.getApplication());
            File fileDir = new File(dir);
            if (!fileDir.exists()) {
                return false;
            }
            if (fileDir.isDirectory()) {

                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // Only .json files are removed, and only directly inside the cache
                        // directory.
                        return name.endsWith(".json");
                    }
                };
                String[] list = fileDir.list(filter);
                for (String fileName : list) {
                    try {
                        // A failed delete is logged and the loop continues with the remaining
                        // files.
                        if (!new File(fileDir + "/" + fileName).delete()) {
                            ScreenLog.error("DynamicItemManager", "Item delete failed by : " + fileName);
                        }
                    } catch (Exception ex) {
                        ScreenLog.error("DynamicItemManager", "Item delete failed by : " + fileName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return false;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // The dirty flag directly drives whether the template preview is enabled.
        DynamicTemplateManager.getInstance().setPreviewEnabled(this.dirty);
    }

    public boolean getPaused() {
        return this.paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
