/*
 * Caches blanket templates and overlay image names parsed from JSON and answers lookups by id, by
 * template type and by size ratio. load rebuilds the three template indexes from one object whose
 * keys are template ids; loadOverlays rebuilds the overlay map separately. Both replace earlier
 * contents, so lookups return nothing until they have run. Template ratios ignore orientation,
 * while overlays distinguish portrait from landscape.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.ScreenLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class McBlanketTemplateCache {
    private static final String TAG = "c";
    private static McBlanketTemplateCache instance;

    /**
     * Depends on orientation: 30×40 and 40×30 map to different values.
     */
    public enum OverlayType {
        overlay_3x4, overlay_4x3, overlay_5x6, overlay_6x5
    }

    /**
     * Ignores orientation: 30×40 and 40×30 share one value.
     */
    public enum RatioType {
        ratio_30x40("30x40"), ratio_50x60("50x60"), ratio_60x80("60x80");

        private String label;

        private RatioType(String label) {
            this.label = label;
        }
    }

    /**
     * Filled by load; each list is sorted by sort order.
     */
    private HashMap<RatioType, ArrayList<BlanketTemplate>> ratioTemplates = new HashMap<>();
    private HashMap<OverlayType, String> overlayImages = new HashMap<>();
    /**
     * Keyed by the JSON key, which becomes the template id.
     */
    private HashMap<String, BlanketTemplate> templatesById = new HashMap<>();
    /**
     * Keyed by template type; each list keeps the order in which load read the JSON keys and is
     * not sorted.
     */
    private HashMap<String, ArrayList<BlanketTemplate>> templatesByKey = new HashMap<>();

    private McBlanketTemplateCache() {
    }

    public static McBlanketTemplateCache getInstance() {
        if (instance == null) {
            instance = new McBlanketTemplateCache();
        }
        return instance;
    }

    public static RatioType getRatioType(int width, int height) {
        // Only these six exact pairs match; for example 40×30 gives ratio_30x40, and 45×60 gives
        // null.
        if ((width == 30 && height == 40) || (width == 40 && height == 30)) {
            return RatioType.ratio_30x40;
        } else if ((width == 50 && height == 60) || (width == 60 && height == 50)) {
            return RatioType.ratio_50x60;
        } else if ((width == 60 && height == 80) || (width == 80 && height == 60)) {
            return RatioType.ratio_60x80;
        }
        return null;
    }

    public static OverlayType getOverlayType(int width, int height) {
        // 30×40 and 60×80 share overlay_3x4 because both have a 3:4 shape; landscape 80×60 gets
        // overlay_4x3.
        if ((width == 30 && height == 40) || (width == 60 && height == 80)) {
            return OverlayType.overlay_3x4;
        } else if ((width == 40 && height == 30) || (width == 80 && height == 60)) {
            return OverlayType.overlay_4x3;
        } else if (width == 50 && height == 60 ) {
            return OverlayType.overlay_5x6;
        } else if (width == 60 && height == 50 ) {
            return OverlayType.overlay_6x5;
        }
        return null;
    }

    public void load(JSONObject json) {
        // Earlier templates are dropped, so a reload fully replaces the indexes.
        templatesById.clear();
        templatesByKey.clear();
        ratioTemplates.clear();

        ArrayList<BlanketTemplate> template30x40List = new ArrayList<>();
        ArrayList<BlanketTemplate> template50x60List = new ArrayList<>();
        ArrayList<BlanketTemplate> template60x80List = new ArrayList<>();

        // All three ratio lists exist after any load, even when empty.
        ratioTemplates.put(RatioType.ratio_30x40, template30x40List);
        ratioTemplates.put(RatioType.ratio_50x60, template50x60List);
        ratioTemplates.put(RatioType.ratio_60x80, template60x80List);

        Iterator<String> iterator = json.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            // Keys with null values are skipped and indexed nowhere.
            if (!json.isNull(key)) {
                ScreenLog.debug("BlanketTemplate", String.format("template id--->%s", key));
                BlanketTemplate template = new BlanketTemplate(json.optJSONObject(key));
                template.setId(key);

                templatesById.put(key, template);

                ArrayList<BlanketTemplate> collection = null;

                // A template whose size matches no ratio is still indexed by id and type but
                // appears in no ratio list.
                RatioType ratioType = getRatioType(template.width, template.height);
                if (ratioType == RatioType.ratio_30x40) {
                    template30x40List.add(template);
                } else if (ratioType == RatioType.ratio_50x60) {
                    template50x60List.add(template);
                } else if (ratioType == RatioType.ratio_60x80) {
                    template60x80List.add(template);
                }

                String typeKey = template.getTemplateType();
                if (templatesByKey.containsKey(typeKey)) {
                    collection = templatesByKey.get(typeKey);
                } else {
                    collection = new ArrayList<>();
                    templatesByKey.put(typeKey, collection);
                }
                collection.add(template);
            }
        }

        sortTemplates(template30x40List);
        sortTemplates(template50x60List);
        sortTemplates(template60x80List);
    }

    public void loadOverlays(JSONObject json) {
        overlayImages.clear();
        // names() returns null for an empty object, and the loop condition then skips the loop.
        JSONArray keys = json.names();
        for (int i = 0; keys != null && i < keys.length(); ++i){
            try {
                String key = keys.get(i).toString();
                String overlay = json.optString(key);

                OverlayType realKey = null;
                // Names match case-insensitively, so "PORTRAIT_34" also maps to overlay_3x4.
                if (key.equalsIgnoreCase("portrait_34")) {
                    realKey = OverlayType.overlay_3x4;
                } else if (key.equalsIgnoreCase("landscape_34")) {
                    realKey = OverlayType.overlay_4x3;
                } else if (key.equalsIgnoreCase("portrait_56")) {
                    realKey = OverlayType.overlay_5x6;
                } else if (key.equalsIgnoreCase("landscape_56")) {
                    realKey = OverlayType.overlay_6x5;
                }

                overlayImages.put(realKey, overlay);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BlanketTemplate getTemplate(String templateType, int width, int height) {
        if (TextUtils.isEmpty(templateType)) {
            return null;
        }

        RatioType ratioType = getRatioType(width, height);
        ArrayList<BlanketTemplate> collection = templatesByKey.get(templateType);

        if (templateType != null && ratioType != null && collection != null) {
            for (BlanketTemplate template : collection) {
                // Returns the first template of this type with a matching ratio, using the order
                // load read the JSON keys.
                if (template.getRatio() == ratioType) {
                    return template;
                }
            }
        }
        return null;
    }

    public BlanketTemplate getTemplateById(String id) {
        if (TextUtils.isEmpty(id) || templatesById == null || templatesById.isEmpty()) {
            return null;
        }
        return templatesById.get(id);
    }

    public ArrayList<BlanketTemplate> getTemplatesByKey(String key) {
        if (templatesByKey == null) {
            return null;
        }
        // Returns the cached list itself, so changes made by a caller alter the cache.
        return templatesByKey.get(key);
    }

    /**
     * Templates are siblings when they share a template type; the list includes the template
     * itself.
     */
    public ArrayList<BlanketTemplate> getSiblingTemplates(String templateId) {
        BlanketTemplate template = getTemplateById(templateId);
        if (template == null) {
            return null;
        }
        return getTemplatesByKey(template.getTemplateType());
    }

    public ArrayList<BlanketTemplate> getTemplatesByRatio(int width, int height) {
        if (ratioTemplates == null) {
            return null;
        }

        // Returns null for a non-matching size, and null before any load because the map is empty
        // until then.
        RatioType ratioType = getRatioType(width, height);
        if (ratioType == null) {
            return null;
        }

        return ratioTemplates.get(ratioType);
    }

    private void sortTemplates(ArrayList<BlanketTemplate> templates) {
        if (templates == null || templates.isEmpty()) {
            return;
        }

        Collections.sort(templates, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTemplates((BlanketTemplate) o1, (BlanketTemplate) o2);
            }

            public int compareTemplates(BlanketTemplate t1, BlanketTemplate t2) {
                // Sorts in ascending order, so sort orders 3, 1, 2 become 1, 2, 3; the sort is
                // stable, so equal values keep their load order.
                return t1.getSortOrder() - t2.getSortOrder();
            }
        });
    }

    public String getOverlayImage(int width, int height) {
        if (overlayImages == null) {
            return null;
        }

        // An unmatched size returns null before the map is consulted.
        OverlayType overlayType = getOverlayType(width, height);
        if (overlayType == null) {
            return null;
        }

        return overlayImages.get(overlayType);
    }
}
