/*
 * Reads a text slot's layout and caption defaults from a JSON config. It fills the inherited
 * MaskSlot fields plus its own width limit, default font and color list. All parsing happens in
 * the constructor, and a null config leaves every field at its initial value.
 */
package com.alnoro.jallator.workflow.pages.edit.slot;

import com.alnoro.jallator.tools.LegacyUtils;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskSlot;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextSlotConfig extends MaskSlot {
    public float maxWidth = 0.0f;
    public int[] colorList;
    public String defaultFont;

    public TextSlotConfig(JSONObject data) {
        parseSlotArea(data);
    }

    private void parseSlotArea(JSONObject configData) {
        if (configData == null) {
            return;
        }
        // Without slot_area the position and size keep their prior values; a slot_area lacking a
        // key gives NaN for that value.
        JSONObject area = configData.optJSONObject("slot_area");
        if (area != null) {
            this.x = (float) area.optDouble("x");
            this.y = (float) area.optDouble("y");
            this.width = (float) area.optDouble("w");
            this.height = (float) area.optDouble("h");
        }
        // Example: max_h 0.6 gives a verticalOffset of 0.2, while a max_h of 1 or more leaves the
        // offset unchanged.
        this.maxHeight = (float) configData.optDouble("max_h", 1.0d);
        this.lineSpacing = (float) configData.optDouble("line_spacing_android", 0.0d);
        this.currentMaxHeight = this.maxHeight;
        if (this.maxHeight < 1.0f) {
            // Center the text vertically in the unused height
            this.verticalOffset = (1.0f - this.maxHeight) / 2.0f;
        }
        // No default is given, so a missing max_width yields NaN.
        this.maxWidth = (float) configData.optDouble("max_width");
        this.defaultFont = configData.optString("default_font");
        // The defaults a new caption starts with: font size as a share of the photo area's height,
        // line and letter spacing, at most max_lines lines (0: any number) and the placeholder.
        this.defaultFontSize = (float) configData.optDouble("default_font_size", 0.0d);
        this.defaultLineSpacing = (float) configData.optDouble("default_line_spacing", 0.0d);
        this.defaultLetterSpacing = (float) configData.optDouble("default_letter_spacing", 0.0d);
        // maxLines starts out equal to defaultMaxLines.
        this.maxLines = this.defaultMaxLines = configData.optInt("max_lines", 0);
        this.verticalPadding = (float) configData.optDouble("vertical_padding", 0.0d);
        this.defaultText = configData.optString("default_text");
        JSONArray colors = configData.optJSONArray("color_list");
        // colorList stays null when color_list is missing or empty; otherwise it holds one parsed
        // int per entry, in order.
        if (colors != null && colors.length() > 0) {
            this.colorList = new int[colors.length()];
            int len = colors.length();
            for (int i = 0; i < len; i++) {
                String colorHex = colors.optString(i);
                this.colorList[i] = LegacyUtils.colorWithHexString(colorHex);
            }
        }
    }
}
