/*
 * Parses a page's settings JSON in two ways. Every top-level object key goes into uiCells, while
 * nine fixed keys are read into named fields; a missing key becomes a cell of defaults, never
 * null. "controls" and "overlays" are parsed as nested maps of named cells and are empty when
 * absent. productConfig is not read from the JSON and stays null until a caller assigns it.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.config;

import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicTemplateManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The UI settings of one page of a dynamic product ("welcome", "select_template", "designer",
 * "select_size", "edit_text", "shopping_cart"...): each part of the page is a cell (shown or not,
 * its text, colour, link); controls and overlays are named cells of the page.
 */
public class DynamicProductDesign {

    /** One part of a page. */
    public static class UiCellProperty {
        /**
         * Defaults chain: enabled falls back to visible, and title falls back to text. An empty
         * object gives visible, enabled and homeVisible true, showSpace false and empty strings.
         * Example: {"visible": false} gives enabled false.
         */
        public boolean visible;
        public boolean enabled;
        public String text;
        public String title;
        public String color;
        public String url;
        public boolean showSpace;
        public boolean homeVisible;

        public UiCellProperty(JSONObject json) {
            visible = json.optBoolean("visible", true);
            enabled = json.optBoolean("enabled", visible);
            text = json.optString("text", "");
            title = json.optString("title", text);
            color = json.optString("color", "");
            url = json.optString("url", "");
            showSpace = json.optBoolean("show_space", false);
            homeVisible = json.optBoolean("home_visible", true);
        }
    }

    public final UiCellProperty layout;
    public final UiCellProperty actionBar;
    public final UiCellProperty toolbarStyle;
    public final UiCellProperty banner;
    public final UiCellProperty button;
    public final UiCellProperty actionButton;
    public final UiCellProperty link;
    public final UiCellProperty discount;
    public final UiCellProperty caption;
    public final HashMap<String, UiCellProperty> controls;
    public final HashMap<String, UiCellProperty> overlays;
    /** Every cell of the page by name. */
    public final HashMap<String, UiCellProperty> uiCells = new HashMap<>();
    /** The product config of the template the page belongs to. */
    public DynamicTemplateManager.ProductConfig productConfig;

    public DynamicProductDesign(JSONObject json) {
        // Non-object values are skipped. The fixed keys, and "controls" and "overlays" themselves,
        // also land here as cells.
        for (Iterator<String> i = json.keys(); i.hasNext(); ) {
            String key = i.next();
            JSONObject cell = json.optJSONObject(key);
            if (cell != null) {
                uiCells.put(key, new UiCellProperty(cell));
            }
        }
        layout = cell(json, "layout");
        actionBar = cell(json, "action_bar");
        toolbarStyle = cell(json, "toolbar_style");
        banner = cell(json, "banner");
        button = cell(json, "button");
        actionButton = cell(json, "action_button");
        link = cell(json, "link");
        discount = cell(json, "discount");
        caption = cell(json, "caption");
        controls = cells(json.optJSONObject("controls"));
        overlays = cells(json.optJSONObject("overlays"));
    }

    private static UiCellProperty cell(JSONObject json, String key) {
        JSONObject cell = json.optJSONObject(key);
        // An absent key gets a cell built from an empty object, so every named field is non-null.
        return new UiCellProperty(cell != null ? cell : new JSONObject());
    }

    private static HashMap<String, UiCellProperty> cells(JSONObject json) {
        HashMap<String, UiCellProperty> map = new HashMap<>();
        // A null object yields an empty map; non-object entries are skipped.
        for (Iterator<String> i = json != null ? json.keys() : null; i != null && i.hasNext(); ) {
            String key = i.next();
            JSONObject cell = json.optJSONObject(key);
            if (cell != null) {
                map.put(key, new UiCellProperty(cell));
            }
        }
        return map;
    }
}
