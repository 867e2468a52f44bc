/*
 * Keeps the mask catalogue in static state shared across the process: load fills it from one JSON
 * object and the lookups read it, so designs resolve to null until load has run. Each of the three
 * sections is replaced only when its key is present, so a response without "mask_fonts" keeps the
 * fonts loaded before.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.template;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The mask designs of the catalogue ("templates" -> "mask" of site.get_products, loaded by
 * PriceManager), with the caption fonts and colours offered on masks ("mask_fonts", "mask_colors").
 */
public class MaskTemplateRepository {
    private static final LinkedHashMap<String, MaskTemplate> templates = new LinkedHashMap<>();
    private static final List<FontStyle> fonts = new ArrayList<>();
    private static int[] colors = new int[0];

    public static void load(JSONObject json) {
        JSONObject masks = json.optJSONObject("mask");
        if (masks != null) {
            // Cleared first so designs dropped from the catalogue disappear; the LinkedHashMap
            // keeps the order in which the keys were iterated.
            templates.clear();
            for (Iterator<String> i = masks.keys(); i.hasNext(); ) {
                String id = i.next();
                JSONObject t = masks.optJSONObject(id);
                if (t != null) {
                    templates.put(id, new MaskTemplate(id, t));
                }
            }
        }
        JSONArray f = json.optJSONArray("mask_fonts");
        if (f != null) {
            fonts.clear();
            for (int i = 0; i < f.length(); i++) {
                // Each font string serves as both display name and font name.
                fonts.add(new FontStyle.FontInfoBuilder().setDisplayName(f.optString(i)).setFontName(f.optString(i)).build());
            }
        }
        JSONArray c = json.optJSONArray("mask_colors");
        if (c != null) {
            colors = new int[c.length()];
            for (int i = 0; i < c.length(); i++) {
                // Each entry must be a colour string Color.parseColor accepts, such as "#RRGGBB";
                // any other throws IllegalArgumentException.
                colors[i] = Color.parseColor(c.optString(i));
            }
        }
    }

    public static Map<String, MaskTemplate> getMaskTemplates() {
        return templates;
    }

    public static MaskTemplate getMaskTemplate(String id) {
        return id != null ? templates.get(id) : null;
    }

    public static FontStyle[] getFonts() {
        // A new array on each call, whereas getTemplateColors returns the held array itself.
        return fonts.toArray(new FontStyle[0]);
    }

    /** The font of that name, else the first one offered (null when none). */
    public static FontStyle getFont(String name) {
        for (FontStyle font : fonts) {
            if (TextUtils.equals(font.getName(), name)) {
                return font;
            }
        }
        // An unknown name falls back to the first font loaded.
        return fonts.isEmpty() ? null : fonts.get(0);
    }

    public static int[] getTemplateColors() {
        return colors;
    }
}
