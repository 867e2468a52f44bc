/*
 * Keeps a process-wide set of pop-socket items, both as a list and as a map keyed by group id,
 * plus ready and pending-change flags. getOrCreateItem looks up an item by group id and creates
 * and registers one when none exists, while addItem appends to the list once per item. isReady
 * also requires the current upsell's first product to name a template. reset clears both
 * collections, the stored template id and the flags, and for some upsell groups archives the
 * pop-socket upsell data.
 */
package com.zalrolix.screens.mydeals.upsell.product.popsocket.model;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;
import com.zalrolix.screens.mydeals.upsell.DeeplinkUtils;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PopSocketManager {
    private static final String TAG = "a";

    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static PopSocketManager instance = null;
    /**
     * addItem fills this list, while putItem and getOrCreateItem fill itemsByGroupId, so an item
     * can be in one collection and not the other.
     */
    private ArrayList<PopSocketItem> items;
    protected HashMap<String, PopSocketItem> itemsByGroupId = new HashMap<>();
    private boolean ready = false;
    private boolean pendingChange = false;
    protected final Lock lock = new ReentrantLock();

    protected PopSocketManager() {
        items = new ArrayList<>();
    }

    public static PopSocketManager getInstance() {
        if (instance == null) {
            instance = new PopSocketManager();
        }
        return instance;
    }

    public void setCurrentTemplateId(String templateId) {
        // Stored under a fixed preference key; reset passes null here.
        SecurePreferences.instance().putString("popsocket_current_template_id", templateId);
    }

    public ArrayList<PopSocketItem> getItems() {
        return items;
    }

    public void addItem(PopSocketItem item) {
        // Adding an item the list already contains leaves a single entry.
        if (this.items.contains(item)) {
            return;
        }

        this.items.add(item);
    }

    public void putItem(String groupId, PopSocketItem item) {
        itemsByGroupId.put(groupId, item);
    }

    public void setPendingChange(boolean pendingChange) {
        this.pendingChange = pendingChange;
    }

    public boolean isReady() {
        // Returns false whenever the current upsell's first product has no template name, whatever
        // the ready flag holds.
        String[] templateNames = MyDealsUpsellManager.getInstance().getCurrentUpsell().getProducts().get(0).getTemplateNames();
        // Only the first template name is checked.
        if (templateNames == null || TextUtils.isEmpty(templateNames[0])) {
            return false;
        }
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public PopSocketItem getOrCreateItem(String groupId) {
        // A null or empty group id is logged and gives null instead of a new item.
        if (this.itemsByGroupId == null || TextUtils.isEmpty(groupId)) {
            ScreenLog.error(TAG, "m_popSocketItems == null || group_id==null!");
            return null;
        }

        PopSocketItem item = itemsByGroupId.get(groupId);
        if (item == null) {
            item = new PopSocketItem(groupId);
            // Example: the first call with "g1" creates and stores an item with quantity 1; a
            // later call with "g1" returns that same item.
            PopSocketManager.getInstance().putItem(groupId, item);
        }
        return item;
    }

    public void reset() {
        setCurrentTemplateId(null);
        items.clear();
        itemsByGroupId.clear();
        canReset();
        setPendingChange(false);
        setReady(false);
        // Since && binds tighter than ||, archiving runs when the group is non-null and equals the
        // deeplink value, or when it equals the drawer value.
        if (MyDealsUpsellManager.getInstance().getGroup() != null && MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DEEPLINK || MyDealsUpsellManager.getInstance().getGroup() == DeeplinkUtils.PCU_FROM_DRAWER) {
            MyDealsUpsellManager.getInstance().archiveUpsellData(ProductType.POPSOCKET);
        }
    }

    private boolean canReset()
    {
        return false;
    }
}
