/*
 * Holds the catalogue's dynamic templates in one shared instance, filled by load from a JSON
 * object keyed by template id. For each id whose value is an object, load builds seven parallel
 * maps keyed by that id: caption layouts, caption rects, page designs, font styles, dimensions,
 * raw configs and an empty history list. Every loaded id gets an entry in all seven maps, even an
 * empty one, so containsKey on any of them tells whether the id was loaded. The getters hand out
 * the live maps, so every caller reads and changes the same state. Calling load again replaces the
 * entries of the ids it reads and leaves the others.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.template;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.font.FontStyle;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.CaptionRect;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.config.DynamicProductDesign;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The dynamic templates of the catalogue ("templates" -> "dynamic" of site.get_products), by
 * template id (the product's dynamic name): its products (layers), size variants, page designs,
 * fonts, page dimensions and raw configs. DynamicTemplateManager copies one template out of here.
 */
public class TemplateKind {

    /** How a template's pages are built. */
    public enum TemplateType {
        DynamicTemplateV1("dynamic_v1"),
        DynamicTemplateV2("dynamic_v2"),
        PBTemplate("pb"),
        FGTemplate("fg");

        private final String value;

        TemplateType(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "PB" gives PBTemplate; a null or unknown value matches no
         * constant and falls back to DynamicTemplateV1 after the loop.
         */
        public static TemplateType fromString(String value) {
            for (TemplateType t : values()) {
                if (t.value.equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return DynamicTemplateV1;
        }
    }

    private static TemplateKind instance;

    private final HashMap<String, Map<String, CaptionLayout>> captionLayoutMap = new HashMap<>();
    private final HashMap<String, Map<String, CaptionRect>> captionRectMap = new HashMap<>();
    private final HashMap<String, Map<String, DynamicProductDesign>> designMap = new HashMap<>();
    private final HashMap<String, List<FontStyle>> fontStyleMap = new HashMap<>();
    private final HashMap<String, int[]> dimensionMap = new HashMap<>();
    private final HashMap<String, Map<String, JSONObject>> rawConfigMap = new HashMap<>();
    private final HashMap<String, List<String>> historyMap = new HashMap<>();

    /**
     * Created on the first call and shared by every caller after that.
     */
    public static TemplateKind getInstance() {
        if (instance == null) {
            instance = new TemplateKind();
        }
        return instance;
    }

    /** Reads every template of {id: {"layers", "size_variants", "designs", "fonts", "dimensions", "configs"}}. */
    public void load(JSONObject templates) {
        for (Iterator<String> i = templates.keys(); i.hasNext(); ) {
            String id = i.next();
            JSONObject t = templates.optJSONObject(id);
            // Values that are not objects are skipped, so such an id gets no entry in any map.
            if (t == null) {
                continue;
            }
            HashMap<String, CaptionLayout> layers = new HashMap<>();
            JSONObject o = t.optJSONObject("layers");
            // A missing "layers" object leaves the iterator null, so the loop never runs and the
            // id maps to an empty map; size_variants, designs and configs follow the same pattern.
            for (Iterator<String> k = o != null ? o.keys() : null; k != null && k.hasNext(); ) {
                String code = k.next();
                layers.put(code, new CaptionLayout(code, o.optJSONObject(code)));
            }
            captionLayoutMap.put(id, layers);

            HashMap<String, CaptionRect> variants = new HashMap<>();
            o = t.optJSONObject("size_variants");
            for (Iterator<String> k = o != null ? o.keys() : null; k != null && k.hasNext(); ) {
                String name = k.next();
                variants.put(name, new CaptionRect(name, o.optJSONObject(name)));
            }
            captionRectMap.put(id, variants);

            HashMap<String, DynamicProductDesign> designs = new HashMap<>();
            o = t.optJSONObject("designs");
            for (Iterator<String> k = o != null ? o.keys() : null; k != null && k.hasNext(); ) {
                String page = k.next();
                designs.put(page, new DynamicProductDesign(o.optJSONObject(page)));
            }
            designMap.put(id, designs);

            ArrayList<FontStyle> fonts = new ArrayList<>();
            JSONArray a = t.optJSONArray("fonts");
            for (int k = 0; a != null && k < a.length(); k++) {
                // Each font string serves as both the display name and the font name.
                fonts.add(new FontStyle.FontInfoBuilder().setDisplayName(a.optString(k)).setFontName(a.optString(k)).build());
            }
            fontStyleMap.put(id, fonts);

            a = t.optJSONArray("dimensions");
            // With no "dimensions" array the result is a zero-length array; entries that are not
            // numbers read as 0, so [1200, "x"] becomes {1200, 0}.
            int[] dimensions = new int[a != null ? a.length() : 0];
            for (int k = 0; k < dimensions.length; k++) {
                dimensions[k] = a.optInt(k);
            }
            dimensionMap.put(id, dimensions);

            HashMap<String, JSONObject> raw = new HashMap<>();
            o = t.optJSONObject("configs");
            for (Iterator<String> k = o != null ? o.keys() : null; k != null && k.hasNext(); ) {
                String name = k.next();
                // A config value that is not an object is kept under its name as null.
                raw.put(name, o.optJSONObject(name));
            }
            rawConfigMap.put(id, raw);
            // Each load starts the id's history over with an empty list.
            historyMap.put(id, new ArrayList<String>());
        }
    }

    public Map<String, Map<String, CaptionLayout>> getCaptionLayoutMap() {
        return captionLayoutMap;
    }

    public Map<String, Map<String, CaptionRect>> getCaptionRectMap() {
        return captionRectMap;
    }

    public Map<String, Map<String, DynamicProductDesign>> getDesignMap() {
        return designMap;
    }

    /** The page designs by template id. */
    public Map<String, Map<String, DynamicProductDesign>> getTemplates() {
        // Returns the same map as getDesignMap, so a change made through either one shows in both.
        return designMap;
    }

    public Map<String, List<FontStyle>> getFontStyleMap() {
        return fontStyleMap;
    }

    public Map<String, int[]> getDimensionMap() {
        return dimensionMap;
    }

    public Map<String, Map<String, JSONObject>> getRawConfigMap() {
        return rawConfigMap;
    }

    public Map<String, List<String>> getHistoryMap() {
        return historyMap;
    }
}
