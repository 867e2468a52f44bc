/*
 * Holds one shape option read from JSON and builds lists of them. parseShapeList turns each object
 * in the array into an item. While the static default is still unset, it also stores the first
 * selected item there, and getDefaultModel returns that item to any caller.
 */
package com.zalrolix.screens.mydeals.upsell.menu.shapemenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDShapeItem {
    public String name;
    public String defaultColor;
    public String maskLayer;
    public String unselectedIcon;
    public String selectedIcon;
    /**
     * Only the value 1 counts as selected in isSelected. A missing "selected_status" key parses to
     * 0, and missing string keys parse to "".
     */
    public int selectedStatus;

    public MDShapeItem(String name, String defaultColor, String maskLayer, String unselectedIcon, String selectedIcon, int selectedStatus) {
        this.name = name;
        this.defaultColor = defaultColor;
        this.maskLayer = maskLayer;
        this.unselectedIcon = unselectedIcon;
        this.selectedIcon = selectedIcon;
        this.selectedStatus = selectedStatus;
    }

    public boolean isSelected() {
        return  selectedStatus == 1;
    }

    /**
     * Shared by all instances and set at most once, since parseShapeList only assigns it while it
     * is null. It stays null until some parsed item is selected, and later parses never replace
     * it.
     */
    private static MDShapeItem defaultModel;
    public static MDShapeItem getDefaultModel() {
        return defaultModel;
    }

    /**
     * Returns null, not an empty list, for a null or empty array. A JSONException ends the loop,
     * and the items added before it are still returned.
     */
    public static ArrayList<MDShapeItem> parseShapeList(JSONArray array) {
        ArrayList<MDShapeItem> list = null;
        if(array != null && array.length() > 0){
            list = new ArrayList<>();
            try {
                for (int i = 0; i < array.length(); i++){
                    JSONObject json = array.getJSONObject(i);
                    if(null != json){
                        MDShapeItem item = new MDShapeItem(
                                                json.optString("name"),
                                                json.optString("default_color"),
                                                json.optString("mask_layer"),
                                                json.optString("unselected_icon"),
                                                json.optString("selected_icon"),
                                                json.optInt("selected_status")
                                           );
                        list.add(item);
                        // The first selected shape becomes the default one
                        if(defaultModel == null && item.isSelected()){
                            defaultModel = item;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
