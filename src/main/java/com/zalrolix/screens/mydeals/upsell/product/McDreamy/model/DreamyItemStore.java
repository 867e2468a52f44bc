/*
 * Keeps one DreamyItem per template id in a process-wide map, creating items on first lookup, and
 * stores each one as a JSON file under MDCart's dreamy cache path. The id of the template being
 * edited is kept in SecurePreferences, and getCurrentItem later resolves it through PriceManager's
 * template. saveItem, loadItem and deleteCachedFiles hold the shared lock while they read, write
 * or delete files. loadItem puts the item read from disk into the map, replacing any entry, and
 * adds its cart entries to MDCart. clearAll empties the preference, the map and the cache files
 * together.
 */
package com.zalrolix.screens.mydeals.upsell.product.McDreamy.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.common.MDCart;
import com.zalrolix.mug.PriceManager;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellProductFactory.ProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowTemplate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DreamyItemStore {

    private static final String TAG = "a";
    private static DreamyItemStore instance;
    /**
     * Keyed by template id. getItem fills it on demand, and loadItem overwrites entries with items
     * read from disk.
     */
    protected HashMap<String, DreamyItem> items = new HashMap<>();
    /**
     * Guards the file work in saveItem, loadItem and deleteCachedFiles; clearAll reaches it only
     * through deleteCachedFiles.
     */
    protected final Lock lock = new ReentrantLock();

    public static DreamyItemStore getInstance() {
        if (instance == null) {
            instance = new DreamyItemStore();
        }
        return instance;
    }

    protected DreamyItemStore() {

    }

    public String getCurrentTemplateId() {
        return SecurePreferences.instance().getString("dreamy_current_template_id", null);
    }

    public void setCurrentTemplateId(String template_id) {
        SecurePreferences.instance().putString("dreamy_current_template_id", template_id);
    }

    /**
     * Returns null when no id is stored or when PriceManager knows no template for it. Otherwise
     * the lookup uses the template's own id and creates the item if it is missing.
     */
    public DreamyItem getCurrentItem() {
        String template_id = getCurrentTemplateId();
        if (TextUtils.isEmpty(template_id)) return null;
        PillowTemplate template = PriceManager.getInstance().getTemplate(template_id);
        if (template == null) return null;

        return getInstance().getItem(template.getId());
    }

    public void putItem(String template_id, DreamyItem item) {
        this.items.put(template_id, item);
    }

    /**
     * Never returns null for a non-empty id: a missing entry is created with DreamyManager's
     * current SKU key and stored before it is returned.
     */
    public DreamyItem getItem(String template_id) {
        if (this.items == null || TextUtils.isEmpty(template_id)) {
            ScreenLog.error(TAG, "m_items == null || template_id==null!");
        } else {
            DreamyItem item = this.items.get(template_id);
            if (item == null) {
                item = new DreamyItem(template_id);
                getInstance().putItem(template_id, item);
            }

            return item;
        }

        return null;
    }

    /**
     * Gives every stored item the same SKU key; a null config leaves all items unchanged.
     */
    public void applySkuInfo(ProductConfig skuInfo) {
        if (skuInfo != null) {
            if (this.items != null) {
                for (Map.Entry<String, DreamyItem> entry : this.items.entrySet()) {
                    DreamyItem item = entry.getValue();

                    if (item != null) {
                        item.setSkuKey(skuInfo.getSku());
                    }
                }
            }
        }
    }

    /**
     * Empties the preference and the map before deleting files. The pillow upsell data is archived
     * only when the group is the deeplink or drawer entry.
     */
    public void clearAll() {
        setCurrentTemplateId(null);
        items.clear();
        deleteCachedFiles();
        if (MyDealsUpsellManager.getInstance().getGroup() != null) {
            if ((MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DEEPLINK ||
                    MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DRAWER)) {
                MyDealsUpsellManager.getInstance().archiveUpsellData(ProductType.PILLOW);
            }
        }
    }

    /**
     * Writes the file named by the cache path plus the id plus .json, so id "t7" goes to t7.json
     * in that folder. Returns false for an empty id, for an id with no item in the map, or on any
     * exception; otherwise returns what saveJSONToFile reports.
     */
    public boolean saveItem(String template_id) {
        if (TextUtils.isEmpty(template_id)) {
            return false;
        }

        boolean ret = false;
        this.lock.lock();
        try {
            DreamyItem item = items.get(template_id);
            if (item != null) {
                JSONObject json = item.toJson();
                ret = JsonFiles.saveJSONToFile(MDCart.getDreamyCachePath(AppContext.getApplication()) + template_id + ".json", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return ret;
    }

    /**
     * Returns null when the id is empty, no file exists or reading fails. Otherwise it builds a
     * fresh item, and the file's sku_key replaces the key the constructor chose.
     */
    public DreamyItem loadItem(String template_id) {
        if (TextUtils.isEmpty(template_id)) {
            return null;
        }

        DreamyItem item = null;
        this.lock.lock();
        try {
            File file = new File(MDCart.getDreamyCachePath(AppContext.getApplication()) + template_id + ".json");
            if (file.exists()) {
                JSONObject json = JsonFiles.getJSONFormFile("" + file);
                item = new DreamyItem(template_id);
                item.fromJson(json);
                // The item's cart entries reach MDCart before the item is stored in the map.
                item.syncCartItems();
                putItem(template_id, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Drops an item that was only partly built when the exception hit, so a failure
            // returns null instead of a half-read item.
            item = null;
        } finally {
            this.lock.unlock();
        }
        return item;
    }

    /**
     * Removes only the .json files directly inside the cache folder. Each failed delete is logged,
     * and the loop goes on to the next file.
     */
    private boolean deleteCachedFiles() {
        this.lock.lock();
        try {
            String folderPath = MDCart.getDreamyCachePath(AppContext.getApplication());
            File dirFile = new File(folderPath);
            if (dirFile.exists() && dirFile.isDirectory()) {
                String[] fileList = dirFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });
                for (String file : fileList) {
                    try {
                        File temp = new File(dirFile + "/" + file);
                        boolean deleted = temp.delete();
                        if (!deleted) {
                            ScreenLog.error(TAG, "Item delete failed by : " + file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ScreenLog.error(TAG, "Item delete failed by : " + file);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.lock.unlock();
        }
        return false;
    }
}
