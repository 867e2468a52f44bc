/*
 * Extends the shared template with a CaptionSlot, parsed once in the constructor from
 * "caption_slot". CaptionSlot always fills its text fields, using defaults when the slot or a key
 * is missing. It keeps the optional render options as a string map that it hands out only as
 * copies.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A greeting card design: besides the common fields, the slot its greeting text is rendered into
 * (prints.text_rendering takes the slot's options).
 */
public class MDHolidayCardTemplate extends MDBaseHolidayTemplate {
    private final CaptionSlot captionSlot;

    public MDHolidayCardTemplate(JSONObject json) {
        super(json);
        // A missing "caption_slot" yields null here, and CaptionSlot swaps that for an empty
        // object, so every template gets a slot with default values.
        captionSlot = new CaptionSlot(json.optJSONObject("caption_slot"));
    }

    public CaptionSlot getHolidayCardTemplateCaptionSlot() {
        return captionSlot;
    }

    public static class CaptionSlot {
        public String align;
        public String fontName;
        public String kerning;
        public String leading;
        public String defaultText;
        private HashMap<String, String> optionsMap;

        CaptionSlot(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            // Defaults are center alignment, an empty font and default text, and "0" for kerning
            // and leading, all kept as strings.
            align = json.optString("align", "center");
            fontName = json.optString("font", "");
            kerning = json.optString("kerning", "0");
            leading = json.optString("leading", "0");
            defaultText = json.optString("default_text", "");
            JSONObject options = json.optJSONObject("options");
            if (options != null) {
                optionsMap = new HashMap<>();
                for (Iterator<String> it = options.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // Each value is stored as a string, so a numeric option 12 becomes "12".
                    optionsMap.put(key, options.optString(key));
                }
            }
        }

        /**
         * A copy of the slot's render options, null when the design gives none.
         */
        public HashMap<String, String> getOptionsMap() {
            return optionsMap == null ? null : new HashMap<>(optionsMap);
        }
    }
}
