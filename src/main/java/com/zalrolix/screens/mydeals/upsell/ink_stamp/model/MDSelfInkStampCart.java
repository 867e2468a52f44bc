package com.zalrolix.screens.mydeals.upsell.ink_stamp.model;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.BaseAddress;
import com.alnoro.wrenda.commonlibrary.data.AppContext;
import com.alnoro.wrenda.commonlibrary.data.SecurePreferences;
import com.alnoro.wrenda.commonlibrary.database.JsonFiles;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayItem;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.InkStampKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The self-inking stamp cart: the designed stamps (kept as ".csl" files in the card folder), the
 * option chosen on the cart screen (1 the stamp alone, 2 and 3 the offered combinations), the
 * addresses it ships to and whether the promo code stays applied.
 */
public class MDSelfInkStampCart {
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final String PROMO_MESSAGE_KEY = "promo_message_shown";
    public static final String HAS_SISCARDITEM = "has_sis_card_item";

    private static MDSelfInkStampCart instance;

    private final List<CardItem> items = new ArrayList<>();
    private final List<BaseAddress> addressList = new ArrayList<>();
    private int selectedOption = OPTION_1;
    private String stampId = "";
    private double retailPrice;
    private double totalPrice;
    private boolean codeApplied = true;

    public static MDSelfInkStampCart getInstance() {
        if (instance == null) {
            instance = new MDSelfInkStampCart();
        }
        return instance;
    }

    /**
     * A designed stamp: its template, quantity and the text lines printed on it.
     */
    public static class CardItem extends MDBaseHolidayItem {
        private String itemId = UUID.randomUUID().toString();
        private JSONObject content;

        public String getItemId() {
            return itemId;
        }

        public JSONObject getContent() {
            return content;
        }

        public void setContent(JSONObject content) {
            this.content = content;
        }

        public boolean hasContent() {
            return content != null && content.length() > 0;
        }

        public JSONObject toJson() throws Exception {
            JSONObject json = new JSONObject();
            writeBase(json);
            json.put("item_id", itemId);
            json.put("content", content);
            return json;
        }

        public static CardItem fromJson(JSONObject json) {
            CardItem item = new CardItem();
            item.readBase(json);
            item.itemId = json.optString("item_id", item.itemId);
            item.content = json.optJSONObject("content");
            return item;
        }
    }

    public String getCartKey() {
        return SecurePreferences.instance().getString(InkStampKeys.getInstance().getKey("cart_key"), "");
    }

    public String getCardFolderPath(Context context) {
        return context.getFileStreamPath(InkStampKeys.getInstance().buildFileName("HolidayCardItems", "sis_", "")).getPath();
    }

    /**
     * Adds a stamp read back from its ".csl" file.
     */
    public CardItem addCardItem(JSONObject json) {
        CardItem item = CardItem.fromJson(json);
        items.add(item);
        return item;
    }

    /**
     * Adds a newly designed stamp and keeps it as a ".csl" file, so it survives a restart.
     */
    public CardItem addCardItem(CardItem item) {
        if (TextUtils.isEmpty(getCartKey())) {
            SecurePreferences.instance().putString(InkStampKeys.getInstance().getKey("cart_key"), UUID.randomUUID().toString());
        }
        items.add(item);
        try {
            File folder = new File(getCardFolderPath(AppContext.getApplication()));
            folder.mkdirs();
            JsonFiles.saveJSONToFile(new File(folder, item.getItemId() + ".csl").getPath(), item.toJson());
            SecurePreferences.instance().putBoolean(InkStampKeys.getInstance().getKey(HAS_SISCARDITEM), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public List<CardItem> getItems() {
        return items;
    }

    /**
     * The stamp being ordered: the last one designed.
     */
    public CardItem getCurrentItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public CardItem getSelectedCardItem() {
        return getCurrentItem();
    }

    public CardItem getSelectedStampItem() {
        return getCurrentItem();
    }

    public void clearItems() {
        items.clear();
    }

    public void resetState() {
        selectedOption = OPTION_1;
        codeApplied = true;
        retailPrice = 0;
        stampId = "";
        SecurePreferences.instance().remove(InkStampKeys.getInstance().getKey("cart_key"));
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public void setSelectedOption(int option) {
        selectedOption = option;
    }

    public String getStampId() {
        return stampId;
    }

    public void setStampId(String stampId) {
        this.stampId = stampId;
    }

    public double getRetailPrice() {
        return retailPrice;
    }

    public void setRetailPrice(double retailPrice) {
        this.retailPrice = retailPrice;
    }

    /**
     * The total of the stamp order as last priced by the design server.
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public boolean isCodeApplied() {
        return codeApplied;
    }

    public void setCodeApplied(boolean codeApplied) {
        this.codeApplied = codeApplied;
    }

    public List<BaseAddress> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<? extends BaseAddress> addresses) {
        addressList.clear();
        if (addresses != null) {
            addressList.addAll(addresses);
        }
    }

    public List<BaseAddress> getShippingAddresses() {
        return addressList;
    }

    /**
     * The first address of the given kind the stamp ships to, or null.
     */
    public <T extends BaseAddress> T getItem(Class<T> type) {
        for (BaseAddress address : addressList) {
            if (type.isInstance(address)) {
                return type.cast(address);
            }
        }
        return null;
    }

    /**
     * The form fields the design server prices and checks out the stamp with: the stamp, its text,
     * the chosen option, the address and whether the promo code applies.
     */
    public HashMap<String, String> getCheckoutParams() {
        HashMap<String, String> params = new HashMap<>();
        CardItem item = getCurrentItem();
        if (item != null) {
            params.put("design_id", item.getTemplateId());
            params.put("die_cut_id", item.getDieCutId());
            params.put("qty", String.valueOf(item.getQuantity()));
            if (item.getContent() != null) {
                params.put("content", item.getContent().toString());
            }
        }
        params.put("product", "stamp");
        params.put("cart_key", getCartKey());
        params.put("option", String.valueOf(selectedOption));
        params.put("apply_code", codeApplied ? "1" : "0");
        if (!addressList.isEmpty()) {
            addressList.get(0).writeToPostData(params);
        }
        return params;
    }
}
