/*
 * Keeps one PhotoBundleItem per group id in a map held by a lazily created shared instance.
 * getItem creates and stores an item the first time a group id is looked up. setCurrentTemplateId
 * writes a fixed SecurePreferences key, and clear resets that key to null and empties the map.
 */
package com.zalrolix.screens.mydeals.upsell.product.photobundle.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoBundleItemManager {
    private static final String TAG;
    static {
        TAG = "a";
    }

    private static PhotoBundleItemManager sharedInstance;
    protected final Lock lock;

    protected HashMap<String, PhotoBundleItem> itemsByGroup;

    static {
        sharedInstance = null;
    }

    protected PhotoBundleItemManager() {
        this.lock = new ReentrantLock();
        this.itemsByGroup = new HashMap<String, PhotoBundleItem>();
    }

    public static PhotoBundleItemManager getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PhotoBundleItemManager();
        }
        return sharedInstance;
    }

    public void setCurrentTemplateId(String gid) {
        SecurePreferences.instance().putString("photobundle_current_template_id", gid);
    }

    public void putItem(String groupId, PhotoBundleItem item) {
        itemsByGroup.put(groupId, item);
    }

    /**
     * A null or empty id is logged and returns null. Any other id always yields an item, since a
     * missing one is created and stored first.
     */
    public PhotoBundleItem getItem(String groupId) {
        if (itemsByGroup == null || TextUtils.isEmpty(groupId)) {
            ScreenLog.error(TAG, "m_photoBundleItems == null || group_id==null!");
            return null;
        }

        PhotoBundleItem item = itemsByGroup.get(groupId);
        if (item == null) {
            item = new PhotoBundleItem(groupId);
            getInstance().putItem(groupId, item);
        }

        return item;
    }

    public void clear() {
        // The preference is reset before the map is emptied, so no current template id outlives
        // the items.
        setCurrentTemplateId(null);

        itemsByGroup.clear();

        hasPendingWork();
    }

    private boolean hasPendingWork() {
        return false;
    }

}
