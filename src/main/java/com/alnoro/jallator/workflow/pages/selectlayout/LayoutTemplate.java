/*
 * Holds one layout: a grid of rowCount by colCount cells, the tile points that form its photo
 * slots, display flags, add-tile rules and promotional image URLs. fromJson builds instances from
 * one entry of the stored template list, and it is the only place the fields are set. The list
 * getters hand out fresh copies, so callers cannot change a template's tiles or rules. The URL
 * getters decide at call time, from account and promo overlay state, which badge or promo image is
 * returned. Many getters are aliases of the same field.
 */
package com.alnoro.jallator.workflow.pages.selectlayout;

import android.graphics.Point;
import android.text.TextUtils;

import com.alnoro.jallator.info.Account;
import com.alnoro.jallator.tools.AppEdition;
import com.alnoro.wrenda.commonlibrary.tools.json.JsonUtils;
import com.alnoro.jallator.utilities.networking.PromoOverlayManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutTemplate {
    protected static final String TAG = "a";
    protected String templateId;
    protected String title;
    protected String promoUrl;
    protected String freeShippingUrl;
    protected String bestValueUrl;
    protected String thumbnailUrl;
    protected int rowCount;
    protected int colCount;
    /**
     * Grid cells of the photo slots; a point's position in this list is the slot index that
     * indexOfTilePoint returns.
     */
    protected ArrayList<Point> tilePoints;
    protected boolean isStandard;
    protected boolean showAddPlaceholder;

    protected boolean hidden;

    private boolean deleted;

    protected ArrayList<String> addTileRules;

    // Size of the whole layout preview, in tiles, for the multi-tile workflow.
    public float previewWidth;
    public float previewHeight;

    public LayoutTemplate() {
        addTileRules = new ArrayList<>();
        tilePoints = new ArrayList<>();
    }

    public String getTitle() {
        return title;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getLayoutId() {
        return templateId;
    }

    public String getId() {
        return templateId;
    }

    // In the multi-tile workflow the template id is the size key of the cart item.
    public String getSizeKey() {
        return templateId;
    }

    public String getImageUrl() {
        return getPromoUrl();
    }

    public String getBadgeUrl() {
        return getFreeShippingUrl();
    }

    public String getSingleBadgeUrl() {
        return getBestValueUrl();
    }

    /**
     * Width is the column count and height is the row count, in grid cells.
     */
    public int getWidth() {
        return colCount;
    }

    public int getHeight() {
        return rowCount;
    }

    public int getColumnCount() {
        return colCount;
    }

    public ArrayList<Point> getPhotoSlots() {
        return getTilePoints();
    }

    public ArrayList<Point> getPlaceHolders() {
        return getTilePoints();
    }

    public int getSlotIndex(int x, int y) {
        return indexOfTilePoint(x, y);
    }

    /**
     * Because the other two getters depend on account and promo state, so does this one: a
     * template with all three URLs shows its promo image only to users who qualify for neither
     * badge.
     */
    public String getPromoUrl() {
        // If the free shipping or best value url is set, ignore the promo url.
        if ((!TextUtils.isEmpty(getFreeShippingUrl())) || (!TextUtils.isEmpty(getBestValueUrl()))) {
            return null;
        }
        return promoUrl;
    }

    /**
     * Returns the url only to users who qualify, otherwise null. In the ET flavor any returning
     * user qualifies; elsewhere a returning user also needs a free count of at least 1. In both, a
     * pending promo overlay for a new customer or a first launch qualifies.
     */
    public String getFreeShippingUrl() {
        if (AppEdition.isET()) {
            if (Account.isReturningUser()) {
                return freeShippingUrl;
            }
            // The same pending-promo test appears in the other branch and in getBestValueUrl, so a
            // qualifying new customer or first launch gets both the free shipping and best value
            // URLs where the template defines them.
            if (PromoOverlayManager.getInstance().isPromoPendingDisplay() && (PromoOverlayManager.getInstance().isNewCustomer()||PromoOverlayManager.getInstance().isFirstLaunch())) {
                return freeShippingUrl;
            }
        } else {
            if (Account.isReturningUser() && (Account.getFreeCount() >= 1)) {
                return freeShippingUrl;
            }

            if (PromoOverlayManager.getInstance().isPromoPendingDisplay() && (PromoOverlayManager.getInstance().isNewCustomer()||PromoOverlayManager.getInstance().isFirstLaunch())) {
                return freeShippingUrl;
            }
        }
        return null;
    }

    /**
     * Null unless a promo overlay is pending for a new customer or a first launch.
     */
    public String getBestValueUrl() {
        if (PromoOverlayManager.getInstance().isPromoPendingDisplay() && (PromoOverlayManager.getInstance().isNewCustomer()||PromoOverlayManager.getInstance().isFirstLaunch())) {
            return bestValueUrl;
        }
        return null;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Copies each point, so changes to the result leave the template unaffected; each call
     * allocates a new list, including calls that only read its size.
     */
    public ArrayList<Point> getTilePoints() {
        ArrayList<Point> result = new ArrayList<>();
        for (int i = 0; i < tilePoints.size(); i++) {
            result.add(new Point(tilePoints.get(i)));
        }
        return result;
    }

    // Get the index of the tile identifed by the point x, y.
    public int indexOfTilePoint(int x, int y) {

        // Example: for template_6_cross, a call with (3, 2) searches for (2, 2), so that
        // template's stored points sit one column left of the coordinates callers pass. Returns -1
        // when no tile matches.
        if (getTemplateId().equalsIgnoreCase("template_6_cross")) {
            x -= 1;
        }
        Point pointToSearch = new Point(x, y);

        for (int i = 0; i < tilePoints.size(); i++) {
            if (pointToSearch.equals(tilePoints.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public int getColCount() {
        return colCount;
    }

    public boolean isStandard() {
        return isStandard;
    }

    public boolean isShowAddPlaceholder() {
        return showAddPlaceholder;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // Get the tile add rules, which determines what to do when a new tile is added in the template.
    public ArrayList<String> getAddTileRules() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < addTileRules.size(); i++) {
            result.add(new String(addTileRules.get(i)));
        }
        return result;
    }

    /**
     * Null input gives null. Absent keys keep their defaults: null strings, zero counts, false
     * flags and empty lists. Any exception while reading, such as a tiles_list entry that is not
     * an object, makes the whole result null rather than a partial template.
     */
    public static LayoutTemplate fromJson(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        LayoutTemplate result = new LayoutTemplate();
        try {
            if (jsonObj.has("id")) {
                result.templateId = jsonObj.getString("id");
            }
            if (jsonObj.has("title")) {
                result.title = jsonObj.getString("title");
                //replace %a with \n here.
                result.title = result.title.replace("%a","\n");
            }

            if (jsonObj.has("thumbnail_url")) {
                result.thumbnailUrl = jsonObj.getString("thumbnail_url");
            }

            if (jsonObj.has("free_shipping_url")) {
                result.freeShippingUrl = jsonObj.getString("free_shipping_url");
            }

            if (jsonObj.has("promo_url")) {
                result.promoUrl = jsonObj.getString("promo_url");
            }

            if (jsonObj.has("best_value_url")) {
                result.bestValueUrl = jsonObj.getString("best_value_url");
            }

            if (jsonObj.has("row_count")) {
                result.rowCount = jsonObj.getInt("row_count");
            }

            if (jsonObj.has("col_count")) {
                result.colCount = jsonObj.getInt("col_count");
            }
            // Preview size falls back to the grid size, so a 2-column, 3-row template without
            // preview keys gets width 2 and height 3; this relies on the counts being read just
            // above.
            result.previewWidth = (float) jsonObj.optDouble("preview_width", result.colCount);
            result.previewHeight = (float) jsonObj.optDouble("preview_height", result.rowCount);
            if (jsonObj.has("show_add_placeholder")) {
                result.showAddPlaceholder = JsonUtils.optBoolean(jsonObj, "show_add_placeholder",false);
            }
            if (jsonObj.has("is_standard")) {
                result.isStandard = JsonUtils.optBoolean(jsonObj, "is_standard",false);
            }

            if (jsonObj.has("is_hidden")) {
                result.hidden = JsonUtils.optBoolean(jsonObj, "is_hidden",false);
            }

            // Unlike the other flags, this one is read without a has check, and the default false
            // covers an absent key.
            result.deleted = JsonUtils.optBoolean(jsonObj, "is_deleted",false);

            if (jsonObj.has("add_tile_rules")) {
                JSONArray rulesArr = jsonObj.getJSONArray("add_tile_rules");
                if (rulesArr != null) {
                    for (int i = 0; i < rulesArr.length(); i++) {
                        if (rulesArr.get(i) != null) {
                            String rule = rulesArr.get(i).toString();
                            result.addTileRules.add(rule);
                        }
                    }
                }
            }

            if (jsonObj.has("tiles_list")) {
                JSONArray tileArr = jsonObj.getJSONArray("tiles_list");
                if (tileArr != null) {
                    for (int i = 0; i < tileArr.length(); i++) {
                        JSONObject tileObj = (JSONObject) tileArr.get(i);
                        if (tileObj != null) {
                            // Entries missing x or y are skipped, so a template can end up with
                            // fewer points than entries, and the later slot indices shift down.
                            if (tileObj.has("x") && tileObj.has("y")) {
                                int x = tileObj.getInt("x");
                                int y = tileObj.getInt("y");
                                Point point = new Point(x, y);
                                result.tilePoints.add(point);
                            }
                        }
                    }
                }
            }

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
