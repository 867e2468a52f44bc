/*
 * Holds the stamp designs in one shared instance, keyed by template id in the order load()
 * received them; each load replaces the whole set, and callers then look a design up by id or take
 * a copy of the list.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The self-inking stamp designs, filled from the "stamps" list of the design server's template
 * answer (MDHolidayCardTemplateManager loads it).
 */
public class InkStampTemplates {
    private static final InkStampTemplates instance = new InkStampTemplates();
    private final LinkedHashMap<String, InkStampTemplate> templates = new LinkedHashMap<>();

    public static InkStampTemplates getInstance() {
        return instance;
    }

    /**
     * A null array leaves the set empty; entries that are not JSON objects are skipped, and a
     * repeated id keeps its first position but takes the later design.
     */
    public void load(JSONArray stamps) {
        templates.clear();
        for (int i = 0; stamps != null && i < stamps.length(); i++) {
            JSONObject json = stamps.optJSONObject(i);
            if (json != null) {
                InkStampTemplate template = new InkStampTemplate(json);
                templates.put(template.getTemplateId(), template);
            }
        }
    }

    public InkStampTemplate getInkStampTemplate(String templateId) {
        return templateId == null ? null : templates.get(templateId);
    }

    public List<InkStampTemplate> getTemplates() {
        return new ArrayList<>(templates.values());
    }
}
