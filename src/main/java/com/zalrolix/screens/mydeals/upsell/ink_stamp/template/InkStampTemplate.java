package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;

import org.json.JSONObject;

/**
 * A self-inking stamp design: besides the common fields, how many text lines it prints and how
 * long a line may be.
 */
public class InkStampTemplate extends MDBaseHolidayTemplate {
    private final int lineCount;
    private final int maxLineLength;

    public InkStampTemplate(JSONObject json) {
        super(json);
        lineCount = json.optInt("line_count", 3);
        maxLineLength = json.optInt("max_line_length", 30);
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }
}
