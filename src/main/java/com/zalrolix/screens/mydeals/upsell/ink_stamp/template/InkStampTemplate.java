package com.zalrolix.screens.mydeals.upsell.ink_stamp.template;

import com.zalrolix.mydeaslib.R;
import com.zalrolix.screens.mydeals.upsell.base.holiday.MDBaseHolidayTemplate;

import java.util.List;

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

    /**
     * The text rules of a stamp of this design: at least one line, no more lines than it prints,
     * none longer than it allows. Lines are trimmed and blank ones dropped. Returns the string id of
     * the broken rule, or 0 when the lines can be printed.
     */
    public int checkLines(List<String> lines) {
        int count = 0;
        for (String line : lines) {
            String text = line == null ? "" : line.trim();
            if (text.isEmpty()) {
                continue;
            }
            count++;
            if (text.length() > maxLineLength) {
                return R.string.self_ink_stamp_line_too_long;
            }
        }
        if (count == 0) {
            return R.string.self_ink_stamp_no_text;
        }
        if (count > lineCount) {
            return R.string.self_ink_stamp_too_many_lines;
        }
        return 0;
    }
}
